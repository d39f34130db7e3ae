package com.dramelio.j.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramelio.j.data.JWatch

private val panel = Color(0xFF1D1E2B)
private val secondaryText = Color(0xFFB6B8C9)

/**
 * The row only displays the watch and reports taps to its callbacks.
 */
@Composable
private fun WatchRow(watch: JWatch, onToggle: () -> Unit, onDelete: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        colors = CardDefaults.cardColors(containerColor = panel),
    ) {
        Row(
            modifier = Modifier.padding(15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column all width left over after the buttons, so a long
            // query wraps within two lines and never pushes the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(watch.query, fontWeight = FontWeight.SemiBold, maxLines = 2)
                // A watch with no platform is shown as "Web".
                Text(
                    "${watch.platform ?: "Web"}  •  ${if (watch.active) "Active" else "Paused"}",
                    color = secondaryText,
                    fontSize = 11.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                TextButton(onClick = onToggle) {
                    // The label names the action a tap performs, so it is the opposite of the
                    // current state.
                    ToggleLabel(watch)
                }
                TextButton(onClick = onDelete) {
                    DeleteLabel()
                }
            }
        }
    }
}

@Composable
private fun ToggleLabel(watch: JWatch) {
    Text(if (watch.active) "Pause" else "Resume", color = Color(0xFF8BBA6B))
}

@Composable
private fun DeleteLabel() {
    Text("Delete", color = Color(0xFFE3706D))
}
