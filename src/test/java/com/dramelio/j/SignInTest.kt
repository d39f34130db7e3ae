package com.dramelio.j

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.dramelio.j.data.SessionVault
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.google.GoogleSignInStandIn
import stubs.host.Host

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()


    @Test
    fun passwordSignIn() {
        app.signIn("grace", "wrong")
        app.waitForText("Sign-in could not be completed: J backend returned HTTP 401")
        app.signIn("grace", "cobol-1959")
        app.assertSignedInAs("Grace Hopper")
    }

    @Test
    fun googleSignIn() {
        Host.removeCredentialService(app.activity)
        app.click("Continue with Google")
        app.assertSignedInAs("Alan Turing")
    }

    @Test
    fun googleSignInWithoutAnAccountFails() {
        Host.removeCredentialService(app.activity)
        val account = GoogleSignInStandIn.account
        GoogleSignInStandIn.account = null
        try {
            app.click("Continue with Google")
            app.waitForText("Google sign-in was cancelled or could not be completed.")
        } finally {
            GoogleSignInStandIn.account = account
        }
    }

    @Test
    fun sessionRestoresAtTheNextLaunch() {
        app.signIn("grace", "cobol-1959")
        app.waitForText("Your workspace")
        val vault = SessionVault(app.activity)
        val first = vault.readRefreshToken()!!
        val next = JViewModel(app.activity.application)
        app.waitUntil(15_000) { app.waitForIdle(); next.signedIn }
        assertEquals("Grace Hopper", next.displayName)
        // The refresh rotated the token: the old one fails and is wiped.
        vault.saveRefreshToken(first)
        val stale = JViewModel(app.activity.application)
        app.waitUntil(15_000) { app.waitForIdle(); vault.readRefreshToken() == null }
        assertFalse(stale.signedIn)
        // A launch that can't reach the backend keeps the token for the next one.
        vault.saveRefreshToken(first)
        Host.offline {
            val offline = JViewModel(app.activity.application)
            Thread.sleep(1500)
            app.waitForIdle()
            assertEquals(first, vault.readRefreshToken())
            assertFalse(offline.signedIn)
        }
    }
}

/**
 * Runs MainActivity through Robolectric's controller, which hands it the app link as a device
 * does: ActivityScenario loses track of an activity that replaces its intent.
 */
@RunWith(RobolectricTestRunner::class)
class FacebookSignInTest {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val app = createEmptyComposeRule()

    @Test
    fun facebookSignInThroughTheAppLink() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.click("Continue with Facebook")
        var page: Intent? = null
        app.waitUntil(15_000) { app.waitForIdle(); shadowOf(main.get()).nextStartedActivity?.also { page = it } != null }
        assertEquals(Intent.ACTION_VIEW, page!!.action)
        // The test plays the browser: Facebook's page sends it on to the app link.
        val browser = OkHttpClient.Builder().followRedirects(false).build()
        val link = browser.newCall(Request.Builder().url(page!!.dataString!!).build()).execute().use { it.header("Location")!! }
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        main.newIntent(callback)
        app.assertSignedInAs("Ada Lovelace")
        // The verifier is used once: the same link again finds none.
        main.newIntent(callback)
        app.waitForText("Sign-in session expired. Please try again.")
    }
}
