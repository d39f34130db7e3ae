// Stand-in for the Android host's part around the app, where Robolectric plays the device: it
// starts the J backend stand-in (stubs/backend) once for this JVM when the build points
// J_API_BASE_URL at this machine, starts each run as a new app process, and takes the device's
// Credential Manager service away, so that androidx.credentials falls back to the provider named
// in stubs/android/AndroidManifest.xml.
package stubs.host

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.dramelio.j.BuildConfig
import java.io.File
import java.net.URI
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

object Host {
    private var backend: Process? = null

    /**
     * Runs before the activity starts (the app's HTTP client reads the trust store as it is made)
     * and gives each run a new app process. As on a device, an exception that nothing catches on
     * the main thread ends the run.
     */
    val rule = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                startBackend()
                newProcess()
                var crash: Throwable? = null
                Thread.currentThread().setUncaughtExceptionHandler { _, exception -> crash = exception }
                base.evaluate()
                crash?.let { throw it }
            }
        }
    }

    /**
     * Robolectric keeps library statics from run to run, where a device starts a new process: the
     * process-wide AndroidViewModelFactory would still hold the previous run's Application.
     */
    private fun newProcess() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @Synchronized
    private fun startBackend() {
        if (backend != null || BuildConfig.J_API_BASE_URL.isBlank()) return
        // The clients trust the certificate that the stand-in makes in the trust store's folder.
        val tls = File(System.getProperty("javax.net.ssl.trustStore")).parent
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/backend/JBackend.java",
            URI(BuildConfig.J_API_BASE_URL).port.toString(), tls, "stubs/backend/accounts.tsv",
            BuildConfig.GOOGLE_WEB_CLIENT_ID,
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // The stand-in stops when this JVM ends and its standard input closes.
        val first = process.inputStream.bufferedReader().readLine()
        check(first == "ready") { "The J backend stand-in did not start" }
        backend = process
    }

    /** Runs block with the backend stand-in stopped, as on a device that is offline, then starts it again. */
    fun offline(block: () -> Unit) {
        backend?.run { destroy(); waitFor() }
        backend = null
        try { block() } finally { startBackend() }
    }

    fun removeCredentialService(activity: Activity) {
        Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
    }
}
