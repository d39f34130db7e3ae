package com.dramelio.j

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.host.Host

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsTheLoginScreen() {
        listOf("Your AI, everywhere.", "Login", "Password", "Sign in", "Continue with Google", "Continue with Facebook")
            .forEach { app.onNodeWithText(it).assertExists() }
        if (!app.state.api.configured) {
            app.onNodeWithText("Development backend not connected yet", substring = true).assertExists()
            listOf("Sign in", "Continue with Google", "Continue with Facebook").forEach { app.onNodeWithText(it).assertIsNotEnabled() }
        }
    }

    @Test
    fun offlinePreview() {
        // A build with a backend has no preview button: the test opens it as the button does.
        if (app.state.api.configured) app.runOnUiThread { app.state.openPreview() } else app.click("Open the visual preview")
        app.onNodeWithText("Offline preview · No AI connection").assertExists()
        app.onNodeWithText("OFFLINE PREVIEW — not connected to J's AI").assertExists()
        app.onNodeWithText("Offline interface preview. Sign in", substring = true).assertExists()
        app.onNodeWithText("Send").assertIsNotEnabled()
        app.runOnUiThread { app.state.send("hello") }
        app.onNodeWithText("Offline preview only. No AI request was sent.").assertExists()
        app.onNodeWithText("Watches").performClick()
        app.onNodeWithText("Offline preview: watches and alerts are not live.").assertExists()
        app.onNodeWithText("Settings").performClick()
        app.onNodeWithText("Offline interface preview").assertExists()
        app.click("Exit preview")
        app.onNodeWithText("Your AI, everywhere.").assertExists()
    }

    @Test
    fun errorShowsUntilDismissed() {
        // The keyboard's Done submits without the button's checks: a blank login fails.
        app.onNodeWithText("Password").performTextInput("secret")
        app.onNodeWithText("Password").performImeAction()
        app.waitForText("Sign-in could not be completed: Enter an email/username and password")
        app.onNodeWithText("Dismiss").performClick()
        app.onNodeWithText("Sign-in could not be completed", substring = true).assertDoesNotExist()
    }
}
