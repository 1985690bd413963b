/*
 * A fixed catalog of nine ready-made habit templates: five Morning ones, then four Evening ones,
 * listed in order of their time of day.
 */
package com.ixdalio

object HabitLibrary {
    /**
     * hour and minute use a 24-hour clock, e.g. 20 and 30 mean 8:30 pm. period holds "Morning" or
     * "Evening" as plain text.
     */
    data class Template(val title: String, val detail: String, val period: String, val hour: Int, val minute: Int, val tint: Int)
    /**
     * Built once on first access. Tints are ARGB ints converted from Long literals via toInt().
     */
    val all = listOf(
        Template("Rise with intention", "Take a moment to plan your morning.", "Morning", 6, 30, 0xFFFFCF84.toInt()),
        Template("Drink water", "A simple hydration reminder, at your pace.", "Morning", 7, 0, 0xFF81D6F3.toInt()),
        Template("Stretch gently", "Make a little space for movement.", "Morning", 7, 15, 0xFFA1E7BE.toInt()),
        Template("Three gratitudes", "Think of three things you appreciate.", "Morning", 7, 30, 0xFFD6AFF8.toInt()),
        Template("Read a few pages", "Make time for something you enjoy.", "Morning", 8, 0, 0xFFFFB3C0.toInt()),
        Template("Review tomorrow", "Check tomorrow's alarm and priorities.", "Evening", 20, 30, 0xFFA5C9FF.toInt()),
        Template("Screen-free wind-down", "Take a quiet break from your screen.", "Evening", 21, 30, 0xFFB8B4FF.toInt()),
        Template("Reflect on today", "Notice something that went well.", "Evening", 22, 0, 0xFFE6B7F3.toInt()),
        Template("Prepare for bed", "Set up your sleep space.", "Evening", 22, 15, 0xFF95DFD0.toInt())
    )
}
