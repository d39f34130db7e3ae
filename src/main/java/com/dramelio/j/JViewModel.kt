/*
 * Holds the Compose-observable state of the J client and runs every backend call through JApi on
 * viewModelScope. The password, Google and browser sign-in paths finish in setSession through
 * launchAuth, while beginFacebook only prepares the browser step that completeBrowser later
 * redeems. Later requests read the in-memory access token and do nothing while it is null, and
 * preview mode answers locally instead of calling the server. Failures are reported through the
 * single error field, and logout clears local state before revoking the saved refresh token in the
 * background.
 */
package com.dramelio.j

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dramelio.j.auth.BrowserOAuth
import com.dramelio.j.data.JAlert
import com.dramelio.j.data.JApi
import com.dramelio.j.data.JMessage
import com.dramelio.j.data.JSession
import com.dramelio.j.data.JWatch
import com.dramelio.j.data.SessionVault
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JViewModel(application: Application) : AndroidViewModel(application) {
    val api = JApi(BuildConfig.J_API_BASE_URL)
    private val vault = SessionVault(application)

    /**
     * Only the refresh token is persisted in the vault; this token lives in memory, and null makes
     * every token-gated method below return early.
     */
    private var accessToken: String? = null
    var displayName by mutableStateOf("J"); private set
    var signedIn by mutableStateOf(false); private set
    var preview by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var activeTab by mutableStateOf("Chat")

    val messages = mutableStateListOf<JMessage>()
    val watches = mutableStateListOf<JWatch>()
    val alerts = mutableStateListOf<JAlert>()
    /**
     * One random id per ViewModel instance, sent with every chat request, so it survives
     * setSession and logout for as long as this instance lives.
     */
    val chatSessionId: String = UUID.randomUUID().toString()

    init {
        // Restore a saved session; a refresh that the backend refuses wipes the stored credentials,
        // while a network failure keeps them for the next launch.
        viewModelScope.launch {
            val refresh = vault.readRefreshToken()
            if (api.configured && refresh != null) {
                try {
                    setSession(api.refresh(refresh))
                } catch (exception: Exception) {
                    // The refusal test matches the exception text, so "J backend returned HTTP
                    // 401" clears the vault while an HTTP 503 or a socket error does not.
                    if (exception.message.orEmpty().startsWith("J backend returned HTTP 4")) vault.clear()
                }
            }
        }
    }

    /**
     * Saves the refresh token before updating memory and empties all three lists, so no chat,
     * watch or alert from a previous account stays visible.
     */
    private fun setSession(session: JSession) {
        vault.saveRefreshToken(session.refreshToken)
        accessToken = session.accessToken
        displayName = session.displayName.ifBlank { "J user" }
        signedIn = true
        preview = false
        error = null
        messages.clear(); watches.clear(); alerts.clear()
    }

    /**
     * Shares the busy flag with send, so a chat cannot start while sign-in is running. The failure
     * text falls back to "try again" when the exception has no message.
     */
    private fun launchAuth(block: suspend () -> JSession) {
        viewModelScope.launch {
            busy = true; error = null
            try {
                setSession(block())
            } catch (exception: Exception) {
                error = "Sign-in could not be completed: ${exception.message ?: "try again"}"
            } finally {
                busy = false
            }
        }
    }

    fun passwordLogin(identifier: String, password: String) {
        launchAuth { api.signInPassword(identifier, password) }
    }

    fun completeGoogle(idToken: String, nonce: String) {
        launchAuth { api.signInGoogle(idToken, nonce) }
    }

    /**
     * The PKCE verifier is stored only after browserStart succeeds and before the browser opens,
     * so completeBrowser can pair it with the returned code.
     */
    fun beginFacebook(openBrowser: (String) -> Unit) {
        viewModelScope.launch {
            busy = true; error = null
            try {
                val pkce = BrowserOAuth.newPkce()
                val link = api.browserStart(pkce.challenge)
                vault.saveBrowserVerifier(pkce.verifier)
                openBrowser(link)
            } catch (exception: Exception) {
                error = "Facebook login unavailable: ${exception.message}"
            } finally {
                busy = false
            }
        }
    }

    fun completeBrowser(code: String) {
        val verifier = vault.takeBrowserVerifier()
        // With no stored verifier, the code cannot be redeemed, and the error is set without any
        // network call.
        if (verifier == null) {
            error = "Sign-in session expired. Please try again."
            return
        }
        launchAuth { api.browserRedeem(code, verifier) }
    }

    fun openPreview() {
        signedIn = false
        preview = true
        activeTab = "Chat"
        messages.clear()
        messages += JMessage("assistant", "Offline interface preview. Sign in to a configured J development server to use real J capabilities.")
    }

    fun send(text: String) {
        val prompt = text.trim()
        // Blank input or an in-flight request, whether chat or sign-in, is ignored silently.
        if (prompt.isBlank() || busy) return
        if (preview) {
            error = "Offline preview only. No AI request was sent."
            return
        }
        // Without a token nothing is appended, so the list never holds an unanswered prompt.
        val token = accessToken ?: return
        messages += JMessage("user", prompt)
        messages += JMessage("assistant", "")
        // The placeholder is the last entry: if the list held 2 messages, the prompt lands at
        // index 2 and target is 3.
        val target = messages.lastIndex
        viewModelScope.launch {
            busy = true; error = null
            try {
                api.sendChat(
                    token = token,
                    sessionId = chatSessionId,
                    message = prompt,
                    onToken = { chunk ->
                        withContext(Dispatchers.Main) {
                            // Deltas are applied on the main thread because the state list backs
                            // the UI. Each chunk is appended to the placeholder at the index
                            // captured before launch, unless sign-out or preview has emptied the list.
                            if (target < messages.size) messages[target] = messages[target].copy(body = messages[target].body + chunk)
                        }
                    },
                )
                // A stream that ends without any text replaces the empty placeholder, so the
                // bubble is never left blank.
                if (target < messages.size && messages[target].body.isBlank()) messages[target] = messages[target].copy(body = "No response received")
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that a cleared viewModelScope is not reported as a
                // connection failure.
                throw exception
            } catch (exception: Exception) {
                // Any partial streamed text is replaced by the failure notice.
                if (target < messages.size) messages[target] = messages[target].copy(body = "Response stopped or unavailable.")
                error = exception.message ?: "Connection failed"
            } finally {
                busy = false
            }
        }
    }

    fun cancelChat() {
        api.cancelChat()
    }

    fun loadWatches() {
        val token = accessToken ?: return
        viewModelScope.launch {
            try {
                // The list is replaced only after the fetch succeeds, so a failure keeps the
                // previous watches on screen.
                val next = api.watches(token)
                watches.clear(); watches.addAll(next)
            } catch (exception: Exception) {
                error = "Watch API not connected: ${exception.message}"
            }
        }
    }

    fun loadAlerts() {
        val token = accessToken ?: return
        viewModelScope.launch {
            try {
                // The list is cleared only after the fetch returns, because its arguments are
                // evaluated first, so a failed fetch keeps the old alerts.
                alerts.clear(); alerts.addAll(api.alerts(token))
            } catch (exception: Exception) {
                error = "Alerts not available: ${exception.message}"
            }
        }
    }

    fun addWatch(query: String, platform: String?, notify: Boolean) {
        val token = accessToken ?: return
        viewModelScope.launch {
            try {
                api.createWatch(token, query, platform, notify)
                // The reload runs in its own coroutine and reports its own error, so a successful
                // save with a failed reload still shows an error.
                loadWatches()
            } catch (exception: Exception) {
                error = "Watch not saved: ${exception.message}"
            }
        }
    }

    fun changeWatch(id: String, active: Boolean) {
        val token = accessToken ?: return
        viewModelScope.launch {
            try {
                api.setWatchStatus(token, id, active)
                loadWatches()
            } catch (exception: Exception) {
                error = "Watch update failed: ${exception.message}"
            }
        }
    }

    fun deleteWatch(id: String) {
        val token = accessToken ?: return
        viewModelScope.launch {
            try {
                api.deleteWatch(token, id)
                // Both lists are reloaded independently, and either reload can fail on its own.
                loadWatches(); loadAlerts()
            } catch (exception: Exception) {
                error = "Unable to delete watch: ${exception.message}"
            }
        }
    }

    fun acknowledgeAlert(id: Long) {
        val token = accessToken ?: return
        viewModelScope.launch {
            try {
                api.acknowledgeAlert(token, id)
                loadAlerts()
            } catch (exception: Exception) {
                error = "Unable to acknowledge alert: ${exception.message}"
            }
        }
    }

    fun logout() {
        // The token is read before clear wipes it. The revoke call runs after local state is
        // reset, and runCatching discards its failure, so logout never raises an error.
        val saved = vault.readRefreshToken()
        vault.clear()
        accessToken = null; signedIn = false; preview = false; displayName = "J"
        messages.clear(); watches.clear(); alerts.clear()
        if (saved != null && api.configured) viewModelScope.launch { runCatching { api.revoke(saved) } }
    }

    fun clearError() { error = null }
    /**
     * Lets the UI report its own failures through the same field that clearError resets.
     */
    fun reportError(message: String) { error = message }
}
