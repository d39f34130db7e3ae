/*
 * Draws the whole J Android interface in Jetpack Compose. Everything it shows is read from one
 * JViewModel, and most user actions go back to it as method calls. JApp applies the dark colour
 * scheme and hands off to JAppContent. JAppContent shows an error banner, then either the login
 * screen or the top bar, the selected tab's screen and the tab bar. Typed input such as the login
 * fields, the chat draft and the watch form lives in remembered Compose state inside each screen.
 * Messages, watches, alerts, the busy and preview flags and the active tab are held by the view
 * model, while Google and Facebook sign-in are callbacks supplied by the caller.
 */
package com.dramelio.j.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramelio.j.BuildConfig
import com.dramelio.j.JViewModel
import com.dramelio.j.data.JAlert
import com.dramelio.j.data.JWatch

/**
 * Shared palette. Canvas fills the app background, panel backs cards, bars and empty panels, and
 * outline draws dividers and button borders. The internal values are visible to the rest of the
 * module.
 */
private val canvas = Color(0xFF11121B)
internal val panel = Color(0xFF1D1E2B)
internal val accent = Color(0xFFA8A2FF)
private val outline = Color(0xFF343548)
internal val secondaryText = Color(0xFFB6B8C9)

/**
 * Dark Material scheme built from the palette. MaterialTheme.colorScheme lookups below, such as
 * onPrimary on the top-bar badge and error on the banner, resolve to these values.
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

/**
 * Root composable. onGoogle and onFacebook are passed unchanged down to the login screen's
 * buttons; nothing here calls them itself.
 */
@Composable
fun JApp(state: JViewModel, onGoogle: () -> Unit, onFacebook: () -> Unit) {
    MaterialTheme(colorScheme = jColors) { Surface(Modifier.fillMaxSize(), color = canvas) { JAppContent(state, onGoogle, onFacebook) } }
}

/**
 * Header shown above every tab once the user is signed in or in preview. The subtitle switches to
 * the offline notice in preview, and a small spinner appears while the view model is busy.
 */
@Composable
internal fun TopBar(state: JViewModel) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).background(accent, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            Text("J", color = MaterialTheme.colorScheme.onPrimary, fontSize = 25.sp, fontWeight = FontWeight.Black)
        }
        // The weighted column takes all width left after the badge, which pushes the busy spinner
        // to the far right edge.
        Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) {
            Text("J Assistant", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(if (state.preview) "Offline preview · No AI connection" else "Your workspace", color = secondaryText, fontSize = 11.sp)
        }
        if (state.busy) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
    }; HorizontalDivider(color = outline)
}

/**
 * Sign-in form with a password path and two social buttons. The typed login and password stay in
 * this composable and reach the view model only through passwordLogin, from the Done key or the
 * Sign in button. Every real sign-in button is disabled until the API reports it is configured,
 * and while a request is busy.
 */
@Composable
internal fun LoginScreen(
  state: JViewModel,
  onGoogle: () -> Unit,
  onFacebook: () -> Unit,
) {
  // Held with remember, so the text survives recomposition but resets whenever LoginScreen leaves
  // the composition, for example when sign-in or preview replaces it.
  var login: String by remember { mutableStateOf("") }
  var password: String by remember { mutableStateOf("") }
  // verticalScroll lets the form scroll when it is taller than the visible area, such as with the
  // keyboard open.
  Column(
    Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 26.dp),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.Start,
  ) {
    Spacer(Modifier.height(40.dp))
    Box(Modifier.size(68.dp).background(accent, RoundedCornerShape(22.dp)), contentAlignment = Alignment.Center) {
      Text("J", color = Color(0xFF15122C), fontSize = 43.sp, fontWeight = FontWeight.Black)
    }
    Spacer(Modifier.height(22.dp))
    Text(
      text = "Your AI, everywhere.",
      fontSize = 31.sp,
      lineHeight = 38.sp,
      fontWeight = FontWeight.Bold,
    )
    Text(
      text = "One J account across Android, desktop, web and iPhone.",
      Modifier.padding(top = 8.dp, bottom = 26.dp),
      color = secondaryText,
      fontSize = 14.sp,
    )
    // ImeAction.Next makes the keyboard's action key move on to the password field instead of
    // submitting.
    OutlinedTextField(
      value = login,
      onValueChange = { login = it },
      Modifier.fillMaxWidth(),
      singleLine = true,
      label = { Text("Login") },
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
      shape = RoundedCornerShape(14.dp),
    )
    Spacer(Modifier.height(12.dp))
    // The password is masked on screen, and the keyboard's Done key submits the form.
    OutlinedTextField(
      value = password,
      onValueChange = { password = it },
      Modifier.fillMaxWidth(),
      singleLine = true,
      label = { Text("Password") },
      visualTransformation = PasswordVisualTransformation(),
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
      keyboardActions = KeyboardActions(onDone = {
        state.passwordLogin(login, password)
      }),
      shape = RoundedCornerShape(14.dp),
    )
    Spacer(Modifier.height(16.dp))
    // The login must contain a non-space character, but the password only has to be non-empty. A
    // login of "  " keeps the button disabled, while a password of " " enables it.
    Button(
      onClick = { state.passwordLogin(login, password) },
      Modifier.fillMaxWidth().height(52.dp),
      enabled = state.api.configured && login.isNotBlank() && password.isNotEmpty() && !state.busy,
      shape = RoundedCornerShape(14.dp),
    ) {
      Text("Sign in", fontWeight = FontWeight.SemiBold)
    }
    Text(
      text = "or continue with",
      Modifier.fillMaxWidth().padding(vertical = 16.dp),
      color = secondaryText,
      fontSize = 12.sp,
      textAlign = TextAlign.Center,
    )
    OutlinedButton(
      onClick = onGoogle,
      Modifier.fillMaxWidth().height(50.dp),
      // A blank GOOGLE_WEB_CLIENT_ID in the build keeps Google sign-in disabled.
      enabled = state.api.configured && !BuildConfig.GOOGLE_WEB_CLIENT_ID.isBlank() && !state.busy,
      shape = RoundedCornerShape(14.dp),
      border = BorderStroke(1.dp, outline),
    ) { Text("Continue with Google") }
    Spacer(Modifier.height(10.dp))
    // Unlike Google, Facebook has no build-time switch and needs only a configured API and an idle
    // state.
    OutlinedButton(
      onClick = onFacebook,
      Modifier.fillMaxWidth().height(50.dp),
      enabled = state.api.configured && !state.busy,
      shape = RoundedCornerShape(14.dp),
      border = BorderStroke(1.dp, outline),
    ) { Text("Continue with Facebook") }
    Spacer(Modifier.height(20.dp))
    // From this screen, preview can be reached only through this link, which appears only while
    // the API is unconfigured.
    if (!state.api.configured) {
      Text(
        text = "Development backend not connected yet. Real sign-in stays disabled until J's secure mobile endpoints are ready.",
        color = Color(0xFFFFD49E),
        fontSize = 12.sp,
        lineHeight = 18.sp,
      )
      TextButton(onClick = state::openPreview, Modifier.fillMaxWidth()) { Text("Open the visual preview") }
    }
    Spacer(Modifier.height(35.dp))
  }
}

/**
 * Plain accessors over a MutableState holder. The login and password pairs read and write the
 * holder's value in the same way.
 */
private fun readLogin(state: MutableState<String>): String {
    return state.value
}

private fun writeLogin(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPassword(state: MutableState<String>): String {
    return state.value
}

private fun writePassword(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Reads both holders at the moment of the click and passes their current text to passwordLogin.
 */
private fun onLoginButtonClick(
    viewModel: JViewModel,
    login: MutableState<String>,
    password: MutableState<String>,
) {
    viewModel.passwordLogin(
        readLogin(login),
        readPassword(password),
    )
}

/**
 * Makes the same passwordLogin call as onLoginButtonClick, reading both holders when the keyboard
 * action fires.
 */
private fun onLoginKeyboardAction(
    viewModel: JViewModel,
    login: MutableState<String>,
    password: MutableState<String>,
    keyboardActionScope: KeyboardActionScope,
) {
    viewModel.passwordLogin(
        readLogin(login),
        readPassword(password),
    )
}

// ---------------------------------------------------------------------------
// Chat

@Composable
private fun ChatScreen(state: JViewModel) {
    // Chat tab: an optional preview banner, a message list that follows the newest entry, and an
    // input row. The draft lives here and is cleared after each send, while messages and the busy
    // flag come from the view model.
    var draft by remember { mutableStateOf("") }
    // The same list state is given to the LazyColumn and used by the effect below, so the effect
    // can scroll the visible list.
    val scroll = rememberLazyListState()
    // Keep the newest message in view whenever the message count changes.
    LaunchedEffect(state.messages.size) {
        // EmptyState is added only when there are no messages, so whenever this scrolls, item
        // indices equal message indices. With 5 messages, lastIndex is 4 and the list animates to
        // item 4. The effect is keyed on the count, so a change to the last message's text alone
        // does not scroll.
        if (state.messages.isNotEmpty()) scroll.animateScrollToItem(state.messages.lastIndex)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Banner across the top of the chat, shown only in preview.
        if (state.preview) {
            Text(
                "OFFLINE PREVIEW — not connected to J's AI",
                color = Color(0xFFE3DEFF), fontSize = 11.sp, textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF322E49))
                    .padding(10.dp),
            )
        }

        // weight(1f) gives the list all the height left above the divider and input row, so the
        // input stays pinned at the bottom.
        LazyColumn(
            state = scroll,
            verticalArrangement = Arrangement.spacedBy(15.dp),
            contentPadding = PaddingValues(horizontal = 15.dp, vertical = 22.dp),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            if (state.messages.isEmpty()) {
                item { EmptyState() }
            }
            // J replies are limited to 86% of the screen width, e.g. a 400 dp wide screen gives
            // 344 dp.
            items(state.messages) { msg ->
                MessageBubble(msg, maxWidth = LocalConfiguration.current.screenWidthDp.dp * 0.86f)
            }
        }

        HorizontalDivider(color = outline)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            // Typing is blocked while a request is busy and in preview. The field grows up to four
            // lines.
            OutlinedTextField(
                value = draft,
                // Input longer than the limit is truncated.
                onValueChange = { draft = it.take(6000) },
                enabled = !state.busy && !state.preview,
                placeholder = { Text("Talk to J…") },
                maxLines = 4,
                shape = RoundedCornerShape(17.dp),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(10.dp))
            // While busy, Cancel replaces Send, so this row cannot start a second send before
            // cancelChat or completion clears busy.
            if (state.busy) {
                TextButton(onClick = { state.cancelChat() }) { Text("Cancel") }
            } else {
                // send receives the draft before it is cleared; the text is not trimmed here. A
                // blank draft, or preview mode, disables the button.
                Button(
                    onClick = {
                        state.send(draft)
                        draft = ""
                    },
                    enabled = draft.isNotBlank() && !state.preview,
                    shape = RoundedCornerShape(13.dp),
                    contentPadding = PaddingValues(horizontal = 15.dp),
                ) { Text("Send") }
            }
        }
    }
}

@Composable
private fun EmptyState() {
    // Placeholder shown as the only list item when there are no messages: the mascot on a gradient
    // tile, a title and a short introduction.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth().padding(top = 44.dp),
    ) {
        // clip comes before background so the gradient is painted inside the rounded shape; in the
        // other order the square corners would show.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(76.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(JBrush),
        ) { Mascot(size = 40.dp) }
        Spacer(Modifier.height(14.dp))
        Text(
            "Meet J",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFFF9FAFB),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Your personal super-agent for life. Ask anything — J,\njournal, gaming, thinking, or learning. Just talk like a\nfriend.",
            fontSize = 13.sp,
            color = DIM,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Lays out one message by role. The user's text is right-aligned across the full width, Meta lines
 * are small dim text, and J replies are a width-limited column with a header row and the message
 * blocks.
 */
@Composable
private fun MessageBubble(msg: ChatMessage, maxWidth: Dp) {
    when (msg.role) {
        // Only this branch ignores maxWidth; the column fills the row and End alignment pushes the
        // text to the right.
        ChatRole.You -> Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.End,
        ) {
            Text(msg.content, fontSize = 14.sp, color = Color.White, lineHeight = 21.sp)
        }

        ChatRole.Meta -> Text(
            msg.content,
            fontSize = 12.sp,
            color = DIM,
        )

        // widthIn caps the reply at maxWidth but lets short replies stay narrower.
        ChatRole.J -> Column(
            verticalArrangement = Arrangement.spacedBy(7.dp),
            modifier = Modifier.widthIn(max = maxWidth),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Mascot(size = 11.dp)
                Text(
                    "J",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFFBFDBFE),
                )
                (msg as? ChatMessage.JMessage)?.costText?.let {
                    Text(it, fontSize = 10.sp, color = Color(0xFF6B7280))
                }
            }
            (msg as? ChatMessage.JMessage)?.let { j ->
                j.blocks.forEach { block -> BlockView(block) }
            }
        }
    }
}

/**
 * Accessors for a draft holder, matching the login helpers above.
 */
private fun chatDraft(draft: MutableState<String>): String = draft.value

private fun setChatDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

// Sends the current draft and clears the input.
private fun chatSendAndClear(state: JViewModel, draft: MutableState<String>) {
    // The draft is read for send before it is reset, so the message keeps its text.
    state.send(chatDraft(draft))
    setChatDraft(draft, "")
}

/**
 * Watches tab: a form for new watches, the list of watches with pause and delete, and the in-app
 * alerts. Form fields and the pending deletion are local remembered state. Every change to watches
 * or alerts goes through a view-model call, and both lists are read from the view model.
 */
@Composable
fun WatchesScreen(state: JViewModel) {
    val query = remember { mutableStateOf("") }
    // Holds the label of the selected chip; "Web" is the starting choice.
    val platform = remember { mutableStateOf("Web") }
    val notify = remember { mutableStateOf(false) }
    // Non-null exactly while the delete confirmation dialog should be shown.
    val deleteCandidate = remember { mutableStateOf<JWatch?>(null) }
    // Copied into a local val because MutableState.value is a property Kotlin cannot smart-cast
    // after the null check.
    val candidate = deleteCandidate.value
    if (candidate != null) {
        // Dismissing, Cancel and Delete all set the candidate back to null, which removes the
        // dialog on the next recomposition. Only Delete calls deleteWatch, with the candidate's
        // id.
        AlertDialog(
            onDismissRequest = { deleteCandidate.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.deleteWatch(candidate.id)
                        deleteCandidate.value = null
                    }
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteCandidate.value = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete watch?") },
            text = { Text("The watch stops checking and its alerts are removed.") },
        )
    }
    // Read during composition because a CompositionLocal cannot be read inside the clickable
    // lambda where the link is opened.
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
                // Input is cut to 300 characters, so pasting 350 keeps the first 300.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it.take(300) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Topic, brand or phrase to watch") },
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Each chip compares its label with the stored platform string, so exactly one
                    // of the four is selected at a time.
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
                // Web is sent as a null platform, and the other labels are lowercased, e.g.
                // "Reddit" becomes "reddit" and "X" becomes "x". After the call only the query is
                // cleared; platform and notify keep their values. The button needs a signed-in
                // user and a query with a non-space character.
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
                ) { Text("Create watch") }
            }
        }
        Spacer(Modifier.height(24.dp))
        Text("Your watches", fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
        Spacer(Modifier.height(10.dp))
        // The empty panel and the list are alternatives, since forEach draws nothing for an empty
        // list.
        if (state.watches.isEmpty()) {
            EmptyPanel("No watches loaded", "Create a watch after connecting your J account.")
        }
        // onToggle sends the opposite of the active flag this row was drawn with. Delete does not
        // remove anything yet; it opens the confirmation dialog.
        state.watches.forEach { watch ->
            WatchRow(
                watch,
                onToggle = { state.changeWatch(watch.id, !watch.active) },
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
            // Alerts are reloaded only on request here; the button is disabled until the user is
            // signed in.
            TextButton(
                onClick = { state.loadAlerts() },
                enabled = state.signedIn
            ) { Text("Refresh") }
        }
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
                    // Each underscore in the alert kind becomes a space for display.
                    Text(
                        alert.kind.replace('_', ' '),
                        color = secondaryText,
                        fontSize = 12.sp
                    )
                    // Only https links are shown and clickable; any other source URL is left out.
                    // The label is cut to 100 characters, but a click opens the full URL.
                    if (alert.sourceUrl.startsWith("https://")) {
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
                    // Acknowledgement is keyed by the alert's eventId, not by the watch id.
                    TextButton({ state.acknowledgeAlert(alert.eventId) }) {
                        Text("Acknowledge")
                    }
                }
            }
        }
    }
}

/**
 * One watch as a card: query and status on the left, and the toggle and delete actions stacked on
 * the right. Both actions are handed in by the caller.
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
            Column(modifier = Modifier.weight(1f)) {
                Text(watch.query, fontWeight = FontWeight.SemiBold, maxLines = 2)
                // A null platform shows as "Web", matching the null that the form sends for the
                // Web chip.
                Text(
                    "${watch.platform ?: "Web"}  •  ${if (watch.active) "Active" else "Paused"}",
                    color = secondaryText,
                    fontSize = 11.sp,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                TextButton(onClick = onToggle) {
                    ToggleLabel(watch)
                }
                TextButton(onClick = onDelete) {
                    DeleteLabel()
                }
            }
        }
    }
}

/**
 * The label names the action onToggle will take: an active watch offers Pause, a paused one offers
 * Resume.
 */
@Composable
private fun ToggleLabel(watch: JWatch) {
    Text(if (watch.active) "Pause" else "Resume", color = Color(0xFF8BBA6B))
}

@Composable
private fun DeleteLabel() {
    Text("Delete", color = Color(0xFFE3706D))
}

/**
 * Simple titled panel, used for empty lists and for the identity card in Settings.
 */
@Composable private fun EmptyPanel(title:String, detail:String) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = panel) {
        Column(Modifier.padding(20.dp)) { Text(title, fontWeight = FontWeight.Medium); Text(detail, color=secondaryText, fontSize=12.sp, modifier=Modifier.padding(top=5.dp)) }
    }
}

/**
 * Settings tab. It shows the identity line, platform details and backend status, then a single
 * button that calls logout. In preview, that button is labelled Exit preview.
 */
@Composable private fun SettingsScreen(state: JViewModel) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(22.dp)) {
        Text("Your J", fontSize=26.sp, fontWeight=FontWeight.Bold); Spacer(Modifier.height(12.dp))
        // In preview the identity panel shows a fixed label instead of displayName.
        EmptyPanel(if (state.preview) "Offline interface preview" else state.displayName, "Your identity and conversations will sync across authorized J devices.")
        Spacer(Modifier.height(20.dp)); Text("Platform", fontWeight=FontWeight.SemiBold)
        Text("Native Android app • Google Credential Manager • Android Keystore", color=secondaryText, fontSize=12.sp, modifier=Modifier.padding(vertical=9.dp))
        // Both the wording and the colour follow state.api.configured: green-tinted when
        // configured, amber otherwise.
        Text(if (state.api.configured) "Backend configured" else "Backend integration pending", color=Color(if (state.api.configured) 0xFF9AD8BB else 0xFFFFD49E), fontSize=12.sp)
        Spacer(Modifier.height(16.dp)); Text("Account security", fontWeight=FontWeight.SemiBold)
        Text("Google, Facebook, email and username login will share one J account only after server verification and explicit linking.", color=secondaryText, fontSize=12.sp, lineHeight=18.sp, modifier=Modifier.padding(vertical=8.dp))
        Spacer(Modifier.height(25.dp)); OutlinedButton(onClick=state::logout, modifier=Modifier.fillMaxWidth()) { Text(if (state.preview) "Exit preview" else "Sign out") }
    }
}

/**
 * The login screen until the user is signed in or in preview, then the active tab's screen between
 * the top bar and the tab bar. An error shows above every screen until it is dismissed.
 */
@Composable
internal fun JAppContent(state: JViewModel, onGoogle: () -> Unit, onFacebook: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // The banner sits above both the login screen and the signed-in layout, and stays until
        // clearError is called.
        state.error?.let { message ->
            Row(Modifier.fillMaxWidth().background(Color(0xFF3A1F29)).padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = state::clearError) { Text("Dismiss") }
            }
        }
        // return@Column ends the column's content early, so the top bar, tabs and navigation bar
        // are not drawn until the user signs in or enters preview.
        if (!state.signedIn && !state.preview) {
            Box(Modifier.weight(1f)) { LoginScreen(state, onGoogle, onFacebook) }
            return@Column
        }
        TopBar(state)
        Box(Modifier.weight(1f)) {
            // Tabs are matched by plain strings. Any value other than "Watches" or "Settings"
            // falls through to Chat. The Watches effect is keyed on Unit, so it does not rerun
            // while the tab stays shown, but it runs again each time the tab is reopened.
            when (state.activeTab) {
                "Watches" -> {
                    // Opening the tab loads the lists; nothing else loads them at first.
                    LaunchedEffect(Unit) { state.loadWatches(); state.loadAlerts() }
                    WatchesScreen(state)
                }
                "Settings" -> SettingsScreen(state)
                else -> ChatScreen(state)
            }
        }
        NavigationBar(containerColor = panel) {
            // These labels must match the strings in the when above. Tapping a tab writes
            // activeTab directly on the view model.
            for (tab in listOf("Chat", "Watches", "Settings")) {
                NavigationBarItem(selected = state.activeTab == tab, onClick = { state.activeTab = tab }, icon = {}, label = { Text(tab) })
            }
        }
    }
}

/**
 * Role selects the layout branch in MessageBubble.
 */
internal enum class ChatRole { You, Meta, J }

/**
 * Base for the chat rows drawn by MessageBubble. Every message has a role and its text; JMessage
 * always takes the J role.
 */
internal sealed class ChatMessage(val role: ChatRole, val content: String) {
    /**
     * Message with any role and no blocks or cost line.
     */
    class Plain(role: ChatRole, content: String) : ChatMessage(role, content)

    /** J's reply, shown as blocks of text with an optional cost line. */
    class JMessage(content: String, val costText: String? = null) : ChatMessage(ChatRole.J, content) {
        /**
         * A single-element list holding the whole content, so each reply renders as one BlockView.
         */
        val blocks = listOf(content)
    }
}

/** The view model's messages: the prompt shows as You, J's streamed body as J's text. */
@Composable
private fun MessageBubble(msg: com.dramelio.j.data.JMessage, maxWidth: Dp) =
    MessageBubble(if (msg.role == "user") ChatMessage.Plain(ChatRole.You, msg.body) else ChatMessage.JMessage(msg.body), maxWidth)

/**
 * One block of a J reply, in the body text size and line height.
 */
@Composable
private fun BlockView(block: String) {
    Text(block, fontSize = 14.sp, color = Color(0xFFF3F4F6), lineHeight = 21.sp)
}

/** J's mascot: a plain light disc that shows on the canvas and on JBrush. */
@Composable
private fun Mascot(size: Dp) {
    Box(Modifier.size(size).background(Color(0xFFF9FAFB), CircleShape))
}

/**
 * Gradient from the accent colour to a dark purple, behind the mascot tile in EmptyState.
 */
private val JBrush = Brush.linearGradient(listOf(accent, Color(0xFF322E49)))

/**
 * Muted grey used for Meta lines and the EmptyState introduction.
 */
private val DIM = Color(0xFF9CA3AF)
