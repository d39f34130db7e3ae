/*
 * Opens authorization URLs in a Custom Tab and pulls the authorization code from the redirect
 * intent. newPkce hands out new Pkce values.
 */
package com.dramelio.j.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.dramelio.j.core.EndpointPolicy
import com.dramelio.j.core.Pkce

object BrowserOAuth {
    fun newPkce() = Pkce.create()

    fun launch(activity: Activity, url: String) {
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(activity, Uri.parse(url))
    }

    fun readCallback(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val uri = intent.data ?: return null
        if (!EndpointPolicy.isExactAppLink(uri.toString())) return null
        val codes = uri.getQueryParameters("code")
        // Returns null unless the URI has exactly one code of 20 to 1024 characters.
        if (codes.size != 1) return null
        return codes[0].takeIf { it.length in 20..1024 }
    }
}
