package com.dramelio.j.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramelio.j.JViewModel
import com.dramelio.j.data.JAlert
import com.dramelio.j.data.JWatch

// This file holds one slice of the JAppKt class: the chat draft helpers and
// the watches screen. The listed members below are declared in other slices
// and are used by the code here:
//   @Composable private fun EmptyPanel(title: String, detail: String)
//   by name only: WatchRow
private val panel = Color(0xFF1D1E2B)
private val accent = Color(0xFFA8A2FF)
private val secondaryText = Color(0xFFB6B8C9)

private fun chatDraft(draft: MutableState<String>): String = draft.value

private fun setChatDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

// Sends the current draft and clears the input.
private fun chatSendAndClear(state: JViewModel, draft: MutableState<String>) {
    // The draft must be read before it is cleared; swapping these two calls would send an empty
    // string.
    state.send(chatDraft(draft))
    setChatDraft(draft, "")
}

@Composable
fun WatchesScreen(state: JViewModel) {
    val query = remember { mutableStateOf("") }
    // The default "Web" matches the first chip, so one chip is always selected.
    val platform = remember { mutableStateOf("Web") }
    val notify = remember { mutableStateOf(false) }
    val deleteCandidate = remember { mutableStateOf<JWatch?>(null) }
    // Reading the state once into a local lets the dialog and its confirm action use one non-null
    // watch, so the delete targets the same watch the dialog was opened for.
    val candidate = deleteCandidate.value
    if (candidate != null) {
        // Dismissing the dialog or pressing its dismiss button only clears the candidate;
        // deleteWatch runs only from the confirm button.
        AlertDialog(
            onDismissRequest = { deleteCandidate.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.deleteWatch(candidate.id)
                        deleteCandidate.value = null
                    }
                ) {
                    ComposableSingletons.JAppKt.lambda_505783695_app_debug()
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteCandidate.value = null }) {
                    ComposableSingletons.JAppKt.lambda_661764237_app_debug()
                }
            },
            title = ComposableSingletons.JAppKt.lambda_1428210808_app_debug,
            text = ComposableSingletons.JAppKt.lambda_1350220537_app_debug,
        )
    }
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Text(
            "Monitor & track",
            fontWeight = FontWeight.Bold,
            fontSize = 25.sp
        )
        Text(
            "Follow changes across public websites and indexed social results.",
            color = secondaryText, fontSize = 13.sp,
            modifier = Modifier.padding(vertical = 8.dp)
        )
        // This banner appears only in preview mode. The controls below stay enabled and depend
        // only on signedIn.
        if (state.preview) {
            Text(
                "Offline preview: watches and alerts are not live.",
                color = Color(0xFFFFD49E), fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(18.dp))
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(panel),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text("New watch", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(10.dp))
                // Input is capped at 300 characters, so longer pasted text is truncated rather
                // than rejected.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it.take(300) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = ComposableSingletons.JAppKt.lambda_1473017101_app_debug,
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    for (value in listOf("Web", "Reddit", "Instagram", "X")) {
                        FilterChip(
                            selected = platform.value == value,
                            onClick = { platform.value = value },
                            label = { Text(value) }
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(notify.value, onCheckedChange = { notify.value = it })
                    Text("Notify me of newly indexed changes", fontSize = 12.sp)
                }
                Text(
                    "Monitoring checks no more often than hourly. Public index coverage may be incomplete.",
                    color = secondaryText, fontSize = 11.sp,
                )
                Spacer(Modifier.height(10.dp))
                // "Web" is sent as a null platform; the other chips are sent lowercased, so
                // "Reddit" becomes "reddit" and "X" becomes "x".
                Button(
                    onClick = {
                        state.addWatch(
                            query.value,
                            if (platform.value == "Web") null else platform.value.lowercase(),
                            notify.value
                        )
                        query.value = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.signedIn && query.value.isNotBlank(),
                ) { ComposableSingletons.JAppKt.lambda_393855100_app_debug() }
            }
        }
        Spacer(Modifier.height(24.dp))
        Text("Your watches", fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
        Spacer(Modifier.height(10.dp))
        // For an empty list the placeholder is shown, and the loop below draws nothing.
        if (state.watches.isEmpty()) {
            EmptyPanel("No watches loaded", "Create a watch after connecting your J account.")
        }
        state.watches.forEach { watch ->
            WatchRow(
                watch,
                onSelect = { state.selectWatch(watch) },
                onDelete = { deleteCandidate.value = watch },
            )
        }
        Spacer(Modifier.height(22.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "In-app alerts",
                fontWeight = FontWeight.SemiBold, fontSize = 17.sp,
                modifier = Modifier.weight(1f)
            )
            // Reloading alerts is disabled while signed out.
            TextButton(
                onClick = { state.loadAlerts() },
                enabled = state.signedIn
            ) { ComposableSingletons.JAppKt.lambda_1028808563_app_debug() }
        }
        // For an empty list the placeholder is shown, and the loop below draws nothing.
        if (state.alerts.isEmpty()) {
            EmptyPanel("No alerts yet", "The first check creates a baseline without alerts.")
        }
        state.alerts.forEach { alert ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp),
                colors = CardDefaults.cardColors(panel)
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(alert.title, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    // Underscores in the alert kind are shown as spaces, so "new_result" reads
                    // "new result".
                    Text(
                        alert.kind.replace('_', ' '),
                        color = secondaryText,
                        fontSize = 12.sp
                    )
                    if (alert.sourceUrl.startsWith("https://")) {
                        // The visible text is cut to 100 characters, but a tap opens the full URL.
                        Text(
                            alert.sourceUrl.take(100),
                            color = accent,
                            fontSize = 11.sp,
                            modifier = Modifier.clickable {
                                uriHandler.openUri(
                                    alert.sourceUrl
                                )
                            },
                        )
                    }
                    // Acknowledgement is keyed by the alert's eventId, not by its position in the
                    // list.
                    TextButton({ state.acknowledgeAlert(alert.eventId) }) {
                        ComposableSingletons.JAppKt.lambda_118002705_app_debug()
                    }
                }
            }
        }
    }
}
