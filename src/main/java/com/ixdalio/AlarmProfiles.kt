/*
 * Supplies alarm templates: a fixed list of built-in profiles plus custom ones stored as a JSON
 * array under "profiles" in the "alarm_profiles" preferences. all decodes the stored entries and
 * appends them after the built-ins. save and remove both rebuild the custom list from all and hand
 * it to write, which replaces the stored array in one go. Alarms pass through draft before saving,
 * so templates carry no scheduling state.
 */
package com.ixdalio

import android.content.Context

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object AlarmProfiles {
    data class Profile(val id: String, val name: String, val alarm: Alarm, val builtIn: Boolean = false)

    val builtIn = listOf(
        Profile("student", "Student", Alarm(id = 0, hour = 6, minute = 30, label = "Study morning", days = 31, mission = "Math", tone = "Calm"), true),
        Profile("office", "Office", Alarm(id = 0, hour = 7, minute = 0, label = "Workday", days = 31, tone = "Rise"), true),
        Profile("shift", "Shift worker", Alarm(id = 0, hour = 6, minute = 0, label = "Shift start", days = 0, tone = "Bright", cycleOn = 6, cycleLength = 10), true),
        Profile("weekend", "Weekend", Alarm(id = 0, hour = 8, minute = 30, label = "Weekend", days = 96, snooze = 30, tone = "Calm"), true),
        Profile("heavy", "Heavy sleeper", Alarm(id = 0, hour = 6, minute = 30, label = "Morning", days = 127, mission = "Chain", tone = "Bright", chain = "Math,Shake", difficulty = 2, backupMinutes = 15), true)
    )

    fun all(c: Context): List<Profile> {
        /**
         * Decoded entries get no builtIn flag, so they default to false; a malformed entry makes
         * the org.json getters throw out of all.
         */
        val saved = JSONArray(c.getSharedPreferences("alarm_profiles", Context.MODE_PRIVATE).getString("profiles", "[]")).let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }.map { Profile(it.getString("id"), it.getString("name"), Alarm.decode(it.getJSONObject("alarm"))) }
        }
        /**
         * Built-ins always come first and are never written, since save and remove filter them
         * out.
         */
        return builtIn + saved
    }

    fun save(c: Context, name: String, a: Alarm) {
        val custom = all(c).filterNot { it.builtIn }
        // Custom profiles are capped at 30; a further save is silently ignored.
        if (custom.size >= 30) return
        // The name is trimmed and cut to 80 characters, and a blank one becomes "Custom profile".
        // Each profile gets a fresh random UUID, so duplicate names are kept as separate entries.
        write(c, custom + Profile(UUID.randomUUID().toString(), name.trim().take(80).ifBlank { "Custom profile" }, draft(a)))
    }

    /**
     * Keeps every custom profile whose id differs; passing a built-in id leaves the stored list
     * unchanged.
     */
    fun remove(c: Context, id: String) = write(c, all(c).filter { !it.builtIn && it.id != id })
    private fun write(c: Context, profiles: List<Profile>) {
        val array = JSONArray().apply { profiles.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("alarm", it.alarm.json())) } }
        c.getSharedPreferences("alarm_profiles", Context.MODE_PRIVATE).edit().putString("profiles", array.toString()).apply()
    }

    // Clears the per-instance scheduling state so the alarm can be kept as a template
    fun draft(a: Alarm): Alarm = a.copy(
        id = 0, enabled = true, fixedEpoch = 0L, kind = "alarm", skipDate = "", snoozeEpoch = 0L,
        scheduledEpoch = 0L, snoozeUsed = 0, backupEpoch = 0L, backupForEpoch = 0L, preEpoch = 0L
    )
}
