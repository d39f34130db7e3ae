package com.dramelio.j.data

import android.content.Context

/**
 * Keeps the refresh token and a pending browser sign-in's PKCE verifier in the app's private
 * preferences.
 */
class SessionVault(context: Context) {
    private val prefs = context.getSharedPreferences("j_session", Context.MODE_PRIVATE)

    fun readRefreshToken(): String? = prefs.getString(REFRESH_TOKEN, null)

    fun saveRefreshToken(token: String) = prefs.edit().putString(REFRESH_TOKEN, token).apply()

    fun saveBrowserVerifier(verifier: String) = prefs.edit().putString(BROWSER_VERIFIER, verifier).apply()

    /** Gives the saved verifier once: a code can be redeemed with it only one time. */
    fun takeBrowserVerifier(): String? =
        prefs.getString(BROWSER_VERIFIER, null)?.also { prefs.edit().remove(BROWSER_VERIFIER).apply() }

    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val REFRESH_TOKEN = "refresh_token"
        const val BROWSER_VERIFIER = "browser_verifier"
    }
}
