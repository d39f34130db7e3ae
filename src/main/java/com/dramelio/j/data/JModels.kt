package com.dramelio.j.data

data class JSession(val accessToken: String, val refreshToken: String, val displayName: String)

/** role is "user" or "assistant". */
data class JMessage(val role: String, val body: String)

/** A null platform is the web. */
data class JWatch(val id: String, val query: String, val platform: String?, val active: Boolean, val alertsOptIn: Boolean)

data class JAlert(val eventId: Long, val title: String, val sourceUrl: String, val kind: String)
