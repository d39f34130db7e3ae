// Starts J as a device would, with Robolectric as the device: the host's part (stubs/android/Host.kt),
// then MainActivity, the launcher activity of the manifest; prints the texts of its first screen.
// Run through the README's start command.
package stubs.host

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.dramelio.j.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule(order = 0) val host = Host.rule
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        Host.removeCredentialService(app.activity)
        app.waitForIdle()
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("J | ${it.text}") }
    }
}
