/*
 * Gets a Google ID token from Credential Manager, bound to a fresh random nonce, and returns both
 * so a server can verify the token and match the nonce. The nonce is 32 SecureRandom bytes in
 * unpadded URL-safe Base64, which is 43 characters. Every failure is thrown, and the caller
 * catches it.
 */
package com.dramelio.j.auth

import android.app.Activity
import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom

object GoogleNativeSignIn {
    private val random = SecureRandom()

    suspend fun request(activity: Activity, webClientId: String): VerifiedOnServerRequired {
        // Throws IllegalArgumentException if the ID lacks the web client suffix.
        require(webClientId.endsWith(".apps.googleusercontent.com")) { "Google Web Client ID not configured" }
        val nonceBytes = ByteArray(32)
        random.nextBytes(nonceBytes)
        val nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val googleOption = GetSignInWithGoogleOption.Builder(webClientId)
            .setNonce(nonce)
            .build()
        val manager = CredentialManager.create(activity)
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleOption)
            .build()
        // Suspends while the user picks an account and throws if they cancel or no credential is
        // available.
        val result = manager.getCredential(activity, request)
        val credential = result.credential as? CustomCredential
            ?: error("Google did not return a supported identity credential")
        // Throws IllegalStateException for any custom credential that is not a Google ID token.
        check(credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
        val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
        return VerifiedOnServerRequired(idToken = idToken, nonce = nonce)
    }

    /**
     * The token is not checked on the device, so the server must verify it.
     */
    data class VerifiedOnServerRequired(val idToken: String, val nonce: String)
}
