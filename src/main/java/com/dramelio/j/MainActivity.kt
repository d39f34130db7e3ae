/*
 * Hosts the Compose UI and routes sign-in into JViewModel: Google through a native credential
 * request, and Facebook through a browser URL the view model builds and this activity opens.
 * Browser redirects come back as intents. Both onCreate and onNewIntent pass them to
 * consumeOAuthIntent, so a code is handled whether it starts the activity or reaches a running
 * one. viewModel is assigned first because the UI and the callback handling both read it.
 */
package com.dramelio.j

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dramelio.j.auth.BrowserOAuth
import com.dramelio.j.auth.GoogleNativeSignIn
import com.dramelio.j.ui.JApp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: JViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[JViewModel::class.java]

        setContent {
            JApp(
                state = viewModel,
                onGoogle = ::signInWithGoogle,
                onFacebook = {
                    viewModel.beginFacebook { url -> BrowserOAuth.launch(this, url) }
                },
            )
        }

        // Covers the case where the redirect itself launched the activity.
        consumeOAuthIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of the activity's intent return this one.
        setIntent(intent)
        consumeOAuthIntent(intent)
    }

    private fun consumeOAuthIntent(intent: Intent?) {
        val code = BrowserOAuth.readCallback(intent) ?: return
        viewModel.completeBrowser(code)
        // Swaps in a plain intent so later reads of the activity's intent no longer carry the used
        // code.
        setIntent(Intent(this, MainActivity::class.java))
    }

    private fun signInWithGoogle() {
        val clientId = BuildConfig.GOOGLE_WEB_CLIENT_ID
        // Stops early with an error if the build has no client ID or the API is not configured.
        if (clientId.isBlank() || !viewModel.api.configured) {
            viewModel.reportError(
                "Native Google login is waiting for the Android OAuth registration and J backend."
            )
            return
        }
        lifecycleScope.launch {
            try {
                val result = GoogleNativeSignIn.request(this@MainActivity, clientId)
                viewModel.completeGoogle(result.idToken, result.nonce)
            } catch (_: Exception) {
                viewModel.reportError("Google sign-in was cancelled or could not be completed.")
            }
        }
    }
}
