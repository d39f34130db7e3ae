/*
 * Wraps the J backend's JSON API for sign-in, token refresh and logout, streamed chat, and watch
 * and alert management. Each public suspend method moves to Dispatchers.IO and calls a path under
 * baseUrl, which must pass EndpointPolicy.isTrustedHttps. request and requestArray turn a non-2xx
 * status into IOException and parse the body as JSON. Sign-in results go through parseSession.
 * sendChat uses a second client and stores its Call in activeStream, so cancelChat can abort it
 * from another thread.
 */
package com.dramelio.j.data

import com.dramelio.j.core.EndpointPolicy
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class JApi(base: String) {
    /**
     * Trailing slashes are stripped so that url can append paths beginning with '/' without
     * doubling the slash.
     */
    private val baseUrl = base.trimEnd('/')
    /**
     * False for a blank base, so later calls to request fail with IllegalArgumentException instead
     * of sending anything.
     */
    val configured = baseUrl.isNotBlank() && EndpointPolicy.isTrustedHttps(baseUrl)
    /**
     * With redirects off, a 3xx reply counts as unsuccessful, so request throws instead of
     * following it.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    // Streamed chat responses have no read timeout.
    private val streamingHttp = http.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * A blank base gives an unconfigured instance; a non-blank base that fails the policy throws
     * here, at construction.
     */
    init { require(baseUrl.isBlank() || configured) { "J backend must use trusted HTTPS" } }

    private fun url(path: String) = baseUrl + path

    /**
     * Sends a POST when a payload is given and a GET otherwise; a null or blank bearer adds no
     * Authorization header.
     */
    private fun request(path: String, payload: JSONObject? = null, bearer: String? = null): JSONObject {
        require(configured) { "J staging backend is not connected yet" }
        val request = Request.Builder().url(url(path)).header("Accept", "application/json")
            .also { builder -> bearer?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") } }
            .let { payload?.let { body -> it.post(body.toString().toRequestBody(jsonType)) } ?: it.get() }
            .build()
        return http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("J backend returned HTTP ${response.code}")
            // A blank body becomes an empty object; a body that is not JSON throws from the
            // JSONObject constructor.
            JSONObject(body.ifBlank { "{}" })
        }
    }

    /**
     * Requires both tokens; display_name falls back to "" when the user object or the field is
     * missing.
     */
    private fun parseSession(obj: JSONObject): JSession {
        val access = obj.optString("access_token")
        val refresh = obj.optString("refresh_token")
        if (access.isBlank() || refresh.isBlank()) throw IOException("Incomplete J sign-in session")
        return JSession(access, refresh, obj.optJSONObject("user")?.optString("display_name").orEmpty())
    }

    suspend fun signInPassword(identifier: String, password: String) = withContext(Dispatchers.IO) {
        // Fails with IllegalStateException before any network call; only the identifier is
        // trimmed, and the password is sent unchanged.
        check(EndpointPolicy.validLogin(identifier, password)) { "Enter an email/username and password" }
        parseSession(request(
            path = "/api/mobile/auth/password",
            payload = JSONObject().put("login", identifier.trim()).put("password", password),
        ))
    }

    suspend fun signInGoogle(idToken: String, nonce: String) = withContext(Dispatchers.IO) {
        parseSession(request(
            path = "/api/mobile/auth/google",
            payload = JSONObject().put("id_token", idToken).put("nonce", nonce),
        ))
    }

    /**
     * Sends the challenge whose verifier browserRedeem later sends with the returned code, then
     * vets the authorization URL the backend returns before handing it back.
     */
    suspend fun browserStart(challenge: String): String = withContext(Dispatchers.IO) {
        val authorizationUrl = request(
            path = "/api/mobile/auth/browser/start",
            payload = JSONObject().put("provider", "facebook")
                .put("code_challenge", challenge)
                .put("redirect_uri", "https://auth.example/mobile/auth/complete"),
        ).optString("authorization_url")
        // A missing authorization_url yields "", which parses with a null scheme and so fails the
        // https check below.
        val authorization = java.net.URI(authorizationUrl)
        if (
            authorization.scheme != "https" ||
            authorization.host.isNullOrBlank() ||
            authorization.userInfo != null
        ) throw IOException("Invalid authorization redirect")
        authorizationUrl
    }

    suspend fun browserRedeem(code: String, verifier: String) = withContext(Dispatchers.IO) {
        parseSession(request(
            path = "/api/mobile/auth/browser/redeem",
            payload = JSONObject().put("code", code).put("code_verifier", verifier),
        ))
    }

    suspend fun refresh(refreshToken: String) = withContext(Dispatchers.IO) {
        parseSession(request("/api/mobile/auth/refresh", JSONObject().put("refresh_token", refreshToken)))
    }

    suspend fun revoke(refreshToken: String) = withContext(Dispatchers.IO) {
        // Returns the raw response object; unlike refresh, no session is parsed.
        request("/api/mobile/auth/logout", JSONObject().put("refresh_token", refreshToken))
    }

    suspend fun sendChat(token: String, sessionId: String, message: String, onToken: suspend (String) -> Unit) = withContext(Dispatchers.IO) {
        // A fresh random request_id is generated on every call.
        val payload = JSONObject().put("session_id", sessionId).put("request_id", java.util.UUID.randomUUID().toString()).put("message", message)
        val call = streamingHttp.newCall(Request.Builder().url(url("/api/chat/stream")).post(payload.toString().toRequestBody(jsonType))
            .header("Authorization", "Bearer $token").header("Accept", "text/event-stream").build())
        // Set before execute so cancelChat can reach the call while it is blocked; the finally
        // block clears it on success, error or cancel.
        activeStream = call
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("Chat HTTP ${response.code}")
                val source = response.body?.source() ?: throw IOException("Empty J stream")
                while (!source.exhausted()) {
                    // Each line is one frame: "data: {"type":"delta","text":"Hi"}" yields
                    // onToken("Hi"). Lines that do not start with '{' once trimmed, or that are
                    // not valid JSON, are skipped, and types other than delta and error are
                    // ignored.
                    val frame = source.readUtf8Line() ?: break
                    val text = if (frame.startsWith("data:")) frame.removePrefix("data:").trim() else frame.trim()
                    if (!text.startsWith("{")) continue
                    val obj = try { JSONObject(text) } catch (_: Exception) { continue }
                    when (obj.optString("type")) {
                        "delta" -> onToken(obj.optString("text"))
                        "error" -> throw IOException("J returned a stream error")
                    }
                }
            }
        } finally {
            activeStream = null
        }
    }

    /**
     * Volatile so that a write by sendChat on an IO thread is seen by cancelChat called from
     * another thread.
     */
    @Volatile private var activeStream: Call? = null

    fun cancelChat() {
        // Cancelling makes the blocked read in sendChat throw; with no active stream this does
        // nothing.
        activeStream?.cancel()
    }

    private fun requestArray(path: String, bearer: String): JSONArray {
        require(configured)
        val call = http.newCall(Request.Builder().url(url(path)).header("Accept", "application/json")
            .header("Authorization", "Bearer $bearer").get().build())
        return call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("J backend returned HTTP ${response.code}")
            // Only an empty body becomes "[]"; a whitespace-only body reaches the JSONArray
            // constructor and throws.
            JSONArray(response.body?.string().orEmpty().ifEmpty { "[]" })
        }
    }

    suspend fun watches(token: String) = withContext(Dispatchers.IO) {
        requestArray("/api/watch/v1/watches", token).let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // A blank platform or the literal text "null" maps to Kotlin null; active is true
                // only when status is exactly "active".
                JWatch(item.optString("watch_id"), item.optString("query"),
                    item.optString("platform").takeIf { it.isNotBlank() && it != "null" },
                    item.optString("status") == "active", item.optBoolean("alerts_opt_in"))
            }
        }
    }

    suspend fun alerts(token: String) = withContext(Dispatchers.IO) {
        requestArray("/api/watch/v1/alerts", token).let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // A missing event_id reads as 0 through optLong.
                JAlert(item.optLong("event_id"), item.optString("title"), item.optString("url"), item.optString("kind"))
            }
        }
    }

    suspend fun createWatch(token: String, query: String, platform: String?, alerts: Boolean) =
        withContext(Dispatchers.IO) {
            // The interval is fixed at 3600 seconds and consent is always true; a null platform is
            // sent as JSON null.
            request("/api/watch/v1/watches", JSONObject().put("query", query)
                .put("platform", platform ?: JSONObject.NULL)
                .put("interval_seconds", 3600).put("consent", true)
                .put("alerts_opt_in", alerts), token)
        }

    suspend fun setWatchStatus(token: String, id: String, active: Boolean) = withContext(Dispatchers.IO) {
        // matches needs the whole id to fit, so "watch-" followed by 29 hex digits fails with
        // IllegalArgumentException before any request is made.
        require(id.matches(Regex("watch-[a-f0-9]{30}")))
        // The empty JSON object makes request send a POST instead of a GET.
        request("/api/watch/v1/watches/$id/${if (active) "resume" else "pause"}", JSONObject(), token)
    }

    suspend fun deleteWatch(token: String, id: String) = withContext(Dispatchers.IO) {
        require(id.matches(Regex("watch-[a-f0-9]{30}")))
        // Built by hand because request has no DELETE form; the response body is ignored and only
        // the status is checked.
        http.newCall(Request.Builder().url(url("/api/watch/v1/watches/$id"))
            .header("Authorization", "Bearer $token").delete().build())
            .execute().use { response ->
                if (!response.isSuccessful) throw IOException("Watch deletion HTTP ${response.code}")
            }
    }

    suspend fun acknowledgeAlert(token: String, eventId: Long) = withContext(Dispatchers.IO) {
        // An eventId of zero or below is rejected before the request.
        require(eventId > 0)
        request("/api/watch/v1/alerts/$eventId/acknowledge", JSONObject(), token)
    }
}
