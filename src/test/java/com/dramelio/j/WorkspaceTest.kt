package com.dramelio.j

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dramelio.j.data.JApi
import com.dramelio.j.data.SessionVault
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.Host

@RunWith(RobolectricTestRunner::class)
class WorkspaceTest {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    private fun signedIn(login: String = "grace", password: String = "cobol-1959") {
        app.signIn(login, password)
        app.waitForText("Your workspace")
    }

    private fun waitGone(text: String) = app.waitUntil(15_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun chatStreamsOneGrowingReply() {
        signedIn()
        app.onNodeWithText("Talk to J…").performTextInput("hello J")
        app.onNodeWithText("Send").performClick()
        app.waitForText("You said: \"hello J\". I am the J backend stand-in and have no AI, so I only repeat it.")
        app.onNodeWithText("hello J").assertExists()
        assertEquals(2, app.state.messages.size)
    }

    @Test
    fun cancelStopsARunningReply() {
        signedIn()
        app.onNodeWithText("Talk to J…").performTextInput("tell me " + "about the sea ".repeat(30))
        app.onNodeWithText("Send").performClick()
        app.waitForText("You said:", substring = true)
        app.onNodeWithText("Cancel").performClick()
        app.waitForText("Response stopped or unavailable.")
    }

    @Test
    fun signOutWhileAReplyStreams() {
        signedIn()
        app.onNodeWithText("Talk to J…").performTextInput("hello J")
        app.onNodeWithText("Send").performClick()
        app.waitForText("You said:", substring = true)
        app.onNodeWithText("Settings").performClick()
        app.click("Sign out")
        // The rest of the reply arrives after sign-out has emptied the conversation.
        app.waitUntil(15_000) { app.waitForIdle(); !app.state.busy }
        app.waitForIdle()
        app.onNodeWithText("Your AI, everywhere.").assertExists()
        assertTrue(app.state.messages.isEmpty())
    }

    @Test
    fun watchesAreCreatedToggledAndDeletedOnConfirm() {
        signedIn()
        app.onNodeWithText("Watches").performClick()
        app.onNodeWithText("Topic, brand or phrase to watch").performTextInput("rust compiler releases")
        app.onNodeWithText("Reddit").performClick()
        app.click("Create watch")
        app.waitForText("reddit  •  Active")
        app.click("Pause")
        app.waitForText("reddit  •  Paused")
        app.click("Resume")
        app.waitForText("reddit  •  Active")
        app.click("Delete")
        app.onNodeWithText("Delete watch?").assertExists()
        app.onNodeWithText("Cancel").performClick()
        app.onNodeWithText("rust compiler releases").assertExists()
        app.click("Delete")
        app.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitGone("rust compiler releases")
    }

    @Test
    fun alertsAfterACheckOpenAndAcknowledge() {
        signedIn("ada@example.com", "analytical-engine")
        app.onNodeWithText("Watches").performClick()
        app.onNodeWithText("Topic, brand or phrase to watch").performTextInput("mars rover")
        app.onNode(isToggleable()).performScrollTo().performClick()
        app.click("Create watch")
        app.waitForText("Web  •  Active")
        // The first check is the baseline; the next one finds the new result.
        app.click("Refresh")
        app.waitForIdle()
        app.click("Refresh")
        app.waitForText("New result for \"mars rover\"")
        app.click("https://search.example/results?q=mars+rover")
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://search.example/results?q=mars+rover", opened.dataString)
        app.click("Acknowledge")
        waitGone("New result for \"mars rover\"")
    }

    @Test
    fun settingsShowTheAccountAndSignOutRevokesTheToken() {
        signedIn()
        app.onNodeWithText("Settings").performClick()
        app.onNodeWithText("Grace Hopper").assertExists()
        app.onNodeWithText("Backend configured").assertExists()
        val refreshToken = SessionVault(app.activity).readRefreshToken()!!
        app.click("Sign out")
        app.onNodeWithText("Your AI, everywhere.").assertExists()
        // The revoke runs in the background; give it time to reach the backend.
        Thread.sleep(1500)
        assertTrue(runBlocking { runCatching { JApi(BuildConfig.J_API_BASE_URL).refresh(refreshToken) } }.isFailure)
    }
}
