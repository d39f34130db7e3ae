package com.dramelio.j;

/**
 * Resource identifiers.
 */
public final class R {
  private R() {
  }

  public static final class string {
    public static int app_name = 2131623966;

    private string() {
    }
  }

  public static final class drawable {
    public static int ic_j_foreground = 2131230843;

    private drawable() {
    }
  }

  public static final class color {
    public static int icon_background = 2131099717;

    private color() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 2131820544;

    private xml() {
    }
  }
}
