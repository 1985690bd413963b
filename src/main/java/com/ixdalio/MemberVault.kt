/*
 * Keeps one member session in private "member_vault" preferences. save writes it from a sign-in
 * reply and read rebuilds it. clear removes all of it, and acknowledgeRecovery removes only its
 * recovery value.
 */
package com.ixdalio

import android.content.Context
import org.json.JSONObject

/** The signed-in member session, kept in private app storage. */
object MemberVault {
    data class Session(val username: String, val token: String, val provider: String, val recovery: String?)

    private fun prefs(c: Context) = c.getSharedPreferences("member_vault", Context.MODE_PRIVATE)

    fun read(c: Context): Session? {
        val p = prefs(c)
        /**
         * A missing username or token reads as no session, and a missing provider reads as
         * "password".
         */
        val username = p.getString("username", null) ?: return null
        val token = p.getString("token", null) ?: return null
        return Session(username, token, p.getString("provider", "password") ?: "password", p.getString("recovery", null))
    }

    /** Stores the session a sign-in reply carries; true only when it was written. */
    fun save(c: Context, reply: JSONObject): Boolean {
        val username = reply.optString("username")
        val token = reply.optString("token")
        if (username.isBlank() || token.isBlank()) return false
        // Old keys are cleared first, so no earlier recovery value survives, and save returns the
        // result of the synchronous commit.
        return prefs(c).edit().clear().putString("username", username).putString("token", token)
            .putString("provider", reply.optString("provider").ifBlank { "password" })
            .apply { reply.optString("recovery").takeIf { it.isNotBlank() }?.let { putString("recovery", it) } }
            .commit()
    }

    fun clear(c: Context) { prefs(c).edit().clear().commit() }

    fun acknowledgeRecovery(c: Context) { prefs(c).edit().remove("recovery").commit() }
}
