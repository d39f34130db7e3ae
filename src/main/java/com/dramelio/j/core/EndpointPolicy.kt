package com.dramelio.j.core

import java.net.URI

/**
 * The rules that decide which addresses and sign-in input the app accepts.
 */
object EndpointPolicy {
    private val appLink = URI("https://auth.example/mobile/auth/complete")

    private fun parse(url: String) = try { URI(url) } catch (_: Exception) { null }

    /** The J base URL: an absolute https URL with a host and no user info. */
    fun isTrustedHttps(url: String): Boolean {
        val uri = parse(url) ?: return false
        return uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null
    }

    /** The browser sign-in's redirect_uri, whatever its query carries. */
    fun isExactAppLink(uri: String): Boolean {
        val link = parse(uri) ?: return false
        return link.scheme == appLink.scheme && link.host == appLink.host && link.port == appLink.port &&
            link.path == appLink.path && link.rawUserInfo == null
    }

    /** The login holds a non-space character and the password is not empty. */
    fun validLogin(identifier: String, password: String) = identifier.isNotBlank() && password.isNotEmpty()
}
