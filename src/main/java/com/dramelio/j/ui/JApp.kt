package com.dramelio.j.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramelio.j.JViewModel

private val canvas = Color(0xFF11121B)
internal val panel = Color(0xFF1D1E2B)
internal val accent = Color(0xFFA8A2FF)
private val outline = Color(0xFF343548)
internal val secondaryText = Color(0xFFB6B8C9)

/**
 * Dark scheme only; the accent, panel and secondary text colors are internal so other composables
 * in this module can share them.
 */
private val jColors = darkColorScheme(
    primary = accent,
    onPrimary = Color(0xFF161329),
    secondary = Color(0xFFCDC9FF),
    background = canvas,
    onBackground = Color.White,
    surface = panel,
    onSurface = Color(0xFFFAFAFF),
    surfaceVariant = Color(0xFF282938),
    onSurfaceVariant = secondaryText,
    error = Color(0xFFFFA4AE),
    outline = outline,
)

@Composable
fun JApp(state: JViewModel, onGoogle: () -> Unit, onFacebook: () -> Unit) {
    // The Surface color equals the scheme's background, so Material3 gives its content the
    // onBackground color (white) by default.
    MaterialTheme(colorScheme = jColors) { Surface(Modifier.fillMaxSize(), color = canvas) { JAppContent(state, onGoogle, onFacebook) } }
}

@Composable
internal fun TopBar(state: JViewModel) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).background(accent, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            // Same color as onPrimary, so the letter reads against the accent badge.
            Text("J", color = Color(0xFF161329), fontSize = 25.sp, fontWeight = FontWeight.Black)
        }
        // weight(1f) makes the title column take the leftover width, which pushes the busy spinner
        // to the far end.
        Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) {
            Text("J Assistant", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // The subtitle tells the user when the app runs without an AI connection.
            Text(if (state.preview) "Offline preview · No AI connection" else "Your workspace", color = secondaryText, fontSize = 11.sp)
        }
        if (state.busy) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
    }; HorizontalDivider(color = outline)
}
