package com.dramelio.j;

/**
 * Auto-generated build constants for app configuration.
 *
 * <p>
 * They expose runtime configuration like API endpoints and OAuth client IDs to the
 * application without hardcoding them in source.
 * </p>
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.dramelio.j.debug";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "0.1.0-dev-debug";

  public static final String GOOGLE_WEB_CLIENT_ID = "${google.web.client.id}";

  public static final String J_API_BASE_URL = "${j.api.base.url}";
}
