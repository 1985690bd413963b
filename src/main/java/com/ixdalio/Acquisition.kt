package com.ixdalio

import android.content.Context
import android.net.Uri
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * Attribution: which channel an install came through, derived from the install referrer
 * and stored locally. Captured once per install.
 */
object Acquisition {

    /** Source bucket: unknown | organic | referral | campaign. */
    fun source(c: Context): String =
        c.getSharedPreferences("analytics", Context.MODE_PRIVATE)
            .getString("source", "unknown") ?: "unknown"

    /**
     * Read the install referrer once and overwrite the "unknown" placeholder.
     *
     * Only runs when the user has opted in and the source is still "unknown"; an
     * already captured value is left alone.
     */
    fun capture(c: Context) {
        if (!Telemetry.opted(c) || source(c) != "unknown") return
        // The application context keeps the async callback from holding an Activity.
        val app = c.applicationContext
        try {
            val client = InstallReferrerClient.newBuilder(app).build()
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(code: Int) {
                    try {
                        // Opt-in is checked again because the user may opt out before the callback
                        // arrives.
                        if (code == InstallReferrerClient.InstallReferrerResponse.OK && Telemetry.opted(app)) {
                            // The referrer is a bare query string, and the placeholder base lets
                            // Uri parse its parameters. For example, "utm_medium=cpc" gives
                            // "campaign".
                            val u = Uri.parse("https://local.invalid/?" + client.installReferrer.installReferrer)
                            val medium = (u.getQueryParameter("utm_medium") ?: "").lowercase()
                            // Order matters: a referral parameter wins over any medium. With no
                            // medium, "unknown" is written, so a later call tries again.
                            val src = when {
                                u.getQueryParameter("referral") != null || medium == "referral" -> "referral"
                                medium == "organic" -> "organic"
                                medium.isNotBlank() -> "campaign"
                                else -> "unknown"
                            }
                            app.getSharedPreferences("analytics", Context.MODE_PRIVATE)
                                .edit().putString("source", src).apply()
                        }
                    } catch (_: Exception) {
                    } finally {
                        // Every setup result ends the connection, so each capture uses one
                        // connection.
                        client.endConnection()
                    }
                }
                // There is no reconnect. The source stays "unknown" and the next capture call
                // retries.
                override fun onInstallReferrerServiceDisconnected() {
                    try { client.endConnection() } catch (_: Exception) {}
                }
            })
        } catch (_: Exception) {
            // Referrer service unavailable — the source stays "unknown".
        }
    }
}
