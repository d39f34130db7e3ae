package com.dramelio.j.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * An RFC 7636 pair: the verifier stays on the device, the S256 challenge goes to the backend.
 */
class Pkce(val verifier: String, val challenge: String) {
    companion object {
        private val random = SecureRandom()
        private val encoder = Base64.getUrlEncoder().withoutPadding()

        fun create(): Pkce {
            // 32 random bytes encode to a 43-character URL-safe verifier.
            val verifier = encoder.encodeToString(ByteArray(32).also(random::nextBytes))
            val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
            return Pkce(verifier, encoder.encodeToString(digest))
        }
    }
}
