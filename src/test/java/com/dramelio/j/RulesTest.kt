package com.dramelio.j

import android.content.Intent
import android.net.Uri
import com.dramelio.j.auth.BrowserOAuth
import com.dramelio.j.core.EndpointPolicy
import com.dramelio.j.core.Pkce
import com.dramelio.j.data.JApi
import java.security.MessageDigest
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val link = "https://auth.example/mobile/auth/complete"

    @Test
    fun endpointPolicy() {
        assertTrue(EndpointPolicy.isTrustedHttps("https://j.example:8443"))
        listOf("http://j.example", "https://user@j.example", "https:///path", "j.example", "").forEach {
            assertFalse(it, EndpointPolicy.isTrustedHttps(it))
        }
        assertThrows(IllegalArgumentException::class.java) { JApi("http://j.example") }

        assertTrue(EndpointPolicy.isExactAppLink("$link?code=abc"))
        listOf("https://other.example/mobile/auth/complete", "http://auth.example/mobile/auth/complete",
            "https://auth.example:444/mobile/auth/complete", "https://auth.example/mobile/auth/complete/x",
            "https://user@auth.example/mobile/auth/complete").forEach {
            assertFalse(it, EndpointPolicy.isExactAppLink("$it?code=abc"))
        }

        assertTrue(EndpointPolicy.validLogin("ada", " "))
        assertFalse(EndpointPolicy.validLogin(" ", "secret"))
        assertFalse(EndpointPolicy.validLogin("ada", ""))
    }

    @Test
    fun pkceChallengeIsTheS256OfItsVerifier() {
        val pkce = Pkce.create()
        assertTrue(pkce.verifier.matches(Regex("[A-Za-z0-9_-]{43,128}")))
        val digest = MessageDigest.getInstance("SHA-256").digest(pkce.verifier.toByteArray())
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), pkce.challenge)
        assertNotEquals(pkce.verifier, Pkce.create().verifier)
    }

    @Test
    fun readCallbackTakesOneCodeFromTheAppLinkOnly() {
        fun read(uri: String, action: String = Intent.ACTION_VIEW) = BrowserOAuth.readCallback(Intent(action, Uri.parse(uri)))
        val code = "c".repeat(20)
        assertEquals(code, read("$link?code=$code"))
        assertNull(read("https://other.example/mobile/auth/complete?code=$code"))
        assertNull(read(link))
        assertNull(read("$link?code=$code&code=$code"))
        assertNull(read("$link?code=${code.drop(1)}"))
        assertNull(read("$link?code=$code", Intent.ACTION_MAIN))
    }
}
