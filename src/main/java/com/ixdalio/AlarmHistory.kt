/*
 * Keeps a newest-first log of alarm events as one JSON array string in device-protected
 * preferences, which are readable before the user unlocks the device.
 */
package com.ixdalio

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object AlarmHistory {
    private fun prefs(c: Context): SharedPreferences =
        c.createDeviceProtectedStorageContext().getSharedPreferences("alarm_history", Context.MODE_PRIVATE)

    /**
     * Synchronized, so concurrent records rewrite the array one at a time.
     */
    @Synchronized fun record(c: Context, a: Alarm, action: String) {
        val prefs = prefs(c)
        val previous = JSONArray(prefs.getString("history", "[]"))
        val updated = JSONArray()
        updated.put(JSONObject().put("id", a.id).put("kind", a.kind)
            .put("when", System.currentTimeMillis()).put("action", action)
            .put("duration_minutes", a.durationMinutes))
        // Keeps at most 499 older entries after the new one, so the log holds 500 and drops the
        // oldest.
        for (i in 0 until minOf(previous.length(), 499)) updated.put(previous.getJSONObject(i))
        prefs.edit().putString("history", updated.toString()).apply()
    }

    fun entries(c: Context): List<JSONObject> {
        val items = JSONArray(prefs(c).getString("history", "[]"))
        return List(items.length()) { items.getJSONObject(it) }
    }

    fun clear(c: Context) = prefs(c).edit().clear().apply()
}
