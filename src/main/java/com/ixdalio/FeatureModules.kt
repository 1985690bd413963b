/*
 * Registry of optional feature modules whose on/off flags are stored as booleans, one per module
 * key, in a private SharedPreferences file. Reads default to enabled. Writes accept only known
 * keys, and disabling certain modules also stops their running services or prompts. Tab-label
 * helpers filter fixed label lists through the same flags.
 */
package com.ixdalio

import android.content.Context
import android.content.Intent

object FeatureModules {
    /**
     * key is the preference name stored on disk, so renaming one orphans its saved flag.
     */
    data class Module(val key: String, val title: String, val description: String, val icon: String, val tint: Int)

    val all = listOf(
        Module("focus", "Focus sessions", "Pomodoro, custom deep-work and breaks", "focus", 0xFFEAB17C.toInt()),
        Module("routines", "Routines & habits", "Habit tracker and daily tasks", "calendar", 0xFF8FDCB2.toInt()),
        Module("clocks", "World clocks & time zones", "City clocks and time converter", "sun", 0xFF8BCDF4.toInt()),
        Module("planning", "Daily planning", "Calendar, reminders and agenda", "calendar", 0xFFC2A6F4.toInt()),
        Module("notes", "Quick notes", "Private offline short notes", "note", 0xFFF2ABC5.toInt()),
        Module("stats", "Activity dashboard", "Alarm and productivity history", "stats", 0xFFA3D6F8.toInt()),
        Module("stages", "Connected sleep stages", "REM, deep, light and awake records from Health Connect", "sleep", 0xFFD5A4ED.toInt()),
        Module("motion", "Sleep motion & adaptive wake", "Optional phone motion and an independent wake deadline", "sleep", 0xFF89D9D1.toInt()),
        Module("sounds", "Sleep sounds", "Offline sound mixer and relaxation", "sleep", 0xFFA5ADF3.toInt()),
        Module("recordings", "Local sound recordings", "Optional microphone-triggered clips", "note", 0xFFF0C29B.toInt()),
        Module("prompts", "Interactive sleep prompts", "Bedtime and morning notification actions", "alarm", 0xFFEAB17C.toInt()),
        Module("messages", "Daily motivation", "Inspiration, calm, confidence and other messages", "sun", 0xFFEFCE8E.toInt()),
        Module("morning", "Morning studio", "Daily checklists, routines and personal review", "sun", 0xFFFFCE78.toInt()),
        Module("habit_library", "Habit library", "Choose ready-to-use routines and reminder templates", "calendar", 0xFF88DFB4.toInt()),
        Module("reports", "Detailed reports", "Separate wake, sleep and habit views with date navigation", "stats", 0xFF9AC6FF.toInt()),
        Module("evening", "Evening reset", "Private daily wind-down checklist", "sleep", 0xFFD9A8FF.toInt()),
        Module("breathe", "Breathing timer", "Optional on-screen paced breathing with a stop control", "focus", 0xFF8EE1DC.toInt())
    )

    /**
     * Fetched on every call rather than cached, so any Context works and all callers share the one
     * named file.
     */
    private fun preferences(c: Context) = c.getSharedPreferences("feature_modules", Context.MODE_PRIVATE)

    /**
     * Default true means a never-set module counts as enabled, and so does any unknown key.
     */
    fun enabled(c: Context, key: String) = preferences(c).getBoolean(key, true)

    fun set(c: Context, key: String, enabled: Boolean) {
        // Guard against stray keys: set(c, "foo", false) writes nothing and has no side effects.
        if (all.none { it.key == key }) return
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate enabled() call already sees the new value.
        preferences(c).edit().putBoolean(key, enabled).apply()
        // Runs after the flag is written. No other module's enabling triggers any call.
        if (enabled && key == "prompts") BedtimeNotifications.restore(c, true)
        if (!enabled) {
            // Only these four keys have teardown. Disabling any other module just stores the flag.
            when (key) {
                "motion" -> c.stopService(Intent(c, SleepMotionService::class.java))
                "sounds" -> c.stopService(Intent(c, SoundscapeService::class.java))
                "prompts" -> SleepPrompts.cancel(c)
                "recordings" -> c.stopService(Intent(c, SleepService::class.java))
            }
        }
    }

    /**
     * Goes through set per key, so disabling all stops three services and calls
     * SleepPrompts.cancel as well.
     */
    fun setAll(c: Context, enabled: Boolean) = all.forEach { set(c, it.key, enabled) }

    /**
     * Timers is unconditional and first. Example: with notes and breathe off, the result is
     * Timers, Routines, Clocks, Plan, Morning, Reset.
     */
    fun tools(c: Context) = listOf("Timers") + listOf(
        "Routines" to "routines", "Clocks" to "clocks", "Plan" to "planning", "Notes" to "notes", "Morning" to "morning", "Reset" to "evening", "Breathe" to "breathe"
    ).filter { enabled(c, it.second) }.map { it.first }

    /**
     * Overview and Activity are fixed. Flags of other sleep modules like stages or motion do not
     * affect these labels.
     */
    fun sleep(c: Context) = listOf("Overview", "Activity") + listOf("Sounds" to "sounds", "Recordings" to "recordings").filter { enabled(c, it.second) }.map { it.first }
}
