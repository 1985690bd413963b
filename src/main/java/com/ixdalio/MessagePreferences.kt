package com.ixdalio

import android.content.Context
import java.time.LocalDate

/** Which daily message shows, and where. */
object MessagePreferences {
    val locations = listOf("Home and alarm", "Home screen", "Alarm screen")

    private fun settings(c: Context) = c.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun category(c: Context) = settings(c).getString("message_category", null)?.takeIf { it in DailyMessages.categories } ?: DailyMessages.categories[0]
    fun location(c: Context) = settings(c).getString("message_location", null)?.takeIf { it in locations } ?: locations[0]
    fun setCategory(c: Context, value: String) { if (value in DailyMessages.categories) settings(c).edit().putString("message_category", value).apply() }
    fun setLocation(c: Context, value: String) { if (value in locations) settings(c).edit().putString("message_location", value).apply() }

    /** "New message": the next one in the day's order. */
    fun shuffle(c: Context) = settings(c).edit().putInt("message_shuffle", settings(c).getInt("message_shuffle", 0) + 1).apply()

    /** The day's message, or null when messages are off or not shown on this screen. */
    fun current(c: Context, alarmScreen: Boolean): DailyMessages.Message? {
        if (!FeatureModules.enabled(c, "messages")) return null
        if (location(c) == if (alarmScreen) "Home screen" else "Alarm screen") return null
        return DailyMessages.select(category(c), LocalDate.now(), settings(c).getInt("message_shuffle", 0))
    }
}
