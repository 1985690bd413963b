/*
 * A fixed, read-only catalog of in-app help topics, defined entirely as data with no behaviour.
 * Each topic bundles a title, an icon key, a colour, a one-line intro, an ordered list of steps
 * and a label for its action. The list is built once, when the object is first accessed, and keeps
 * the declared order of its seven topics (Alarms, Sleep, Missions, Focus, Tools, Stats, Settings)
 * and of each topic's steps.
 */
package com.ixdalio

/**
 * Kotlin object, so one shared instance holds topics for the whole process and nothing in it can
 * be changed after initialization.
 */
object FeatureGuide {
    /**
     * Each steps Pair puts a short heading first and its longer instruction text second, written
     * with the infix to operator, so order within a pair matters. As a data class, two topics with
     * equal fields compare equal and copy() can derive variants. icon is only a string key here.
     * The only field that is not a string or list of strings is tint.
     */
    data class Topic(val title: String, val icon: String, val tint: Int, val intro: String, val steps: List<Pair<String, String>>, val action: String)

    /**
     * Tint literals such as 0xFFFFC38A exceed Int.MAX_VALUE, so Kotlin types them as Long; toInt()
     * keeps the low 32 bits in ARGB layout with full alpha, and because the top bit is set the
     * result is negative, here -15478. Adding a topic needs all six constructor arguments, and the
     * steps list may hold any number of pairs, including none.
     */
    val topics = listOf(
        Topic("Alarms", "alarm", 0xFFFFC38A.toInt(), "Set a reliable wake-up in a few taps.", listOf(
            "Create an alarm" to "Tap + Add, select a time, choose the repeat days and save.",
            "Check reliability" to "Enable exact alarm access and notifications. Try the one-minute test with the screen locked.",
            "Choose a sound" to "Select a local tone, ramp volume and vibration. A wake-up mission is optional.",
            "Manage alarms" to "Use the switch to enable or disable each alarm. Open its menu to edit, duplicate or delete."
        ), "Open alarms"),
        Topic("Sleep", "sleep", 0xFFC3A6F4.toInt(), "Turn your bedtime routine into a useful morning report.", listOf(
            "Before bed" to "Open Sleep → Bedtime & wake plan. Set your preferred bedtime and wake time. Start the sleep journal when getting into bed.",
            "Choose optional trackers" to "Start phone motion if desired and place the phone safely nearby, without covering it. Start microphone recording only if you want local sound clips and everyone nearby agrees.",
            "Connect sleep stages" to "Open the morning sleep report and tap Connect sleep data. A compatible Health Connect app or watch must supply REM, deep, light and awake stages. Phone-only movement cannot distinguish these stages.",
            "When you wake" to "Finish the journal. Rate how rested you feel and optionally record factors such as exercise or late caffeine.",
            "Read your morning report" to "Compare the logged window, provider stages, routine match, movement and clips. The date selector shows previous days; trends improve with more check-ins.",
            "Set useful prompts" to "Enable Morning sleep report reminder and set a bedtime reminder. Notification actions open the relevant screen, and you can turn prompts off anytime.",
            "Keep it private" to "Journals, clips, motion and reports stay on this phone. Disable modules or delete local history whenever you wish."
        ), "Open sleep overview"),
        Topic("Missions", "mission", 0xFFF2B4D0.toInt(), "Choose a challenge that helps you get out of bed.", listOf(
            "Try a challenge" to "Open Alarms → More alarm tools → Missions and practise first.",
            "Attach to an alarm" to "Create or edit an alarm, choose the mission type and difficulty, and save.",
            "Photo or QR" to "Set a reference in Settings before selecting a camera-based mission.",
            "Safety" to "Emergency dismiss remains available. Test the mission before relying on it."
        ), "Open missions"),
        Topic("Focus", "focus", 0xFFEAC091.toInt(), "Make a focused work session easy to start.", listOf(
            "Choose a session" to "Select one of the suggested focus lengths, or enter your own duration.",
            "Take a break" to "Use a short break timer after a session.",
            "Review active timers" to "Pause, resume or end scheduled timers from Tools. They stay available even if Focus is hidden."
        ), "Open focus"),
        Topic("Tools", "tools", 0xFF8FDABE.toInt(), "Keep useful everyday tools together.", listOf(
            "Timers and stopwatch" to "Start a countdown for any activity or record stopwatch laps.",
            "Routines & plan" to "Create daily habits, tasks and calendar reminders.",
            "Clocks & notes" to "Add city time zones, convert times, or keep private quick notes.",
            "Morning and evening" to "Use the Morning studio, Evening reset and optional breathing timer. Check off habits yourself or create a reminder.",
            "Customize tools" to "Enable or disable optional modules in Settings. Disabled screens are hidden, but saved data is kept."
        ), "Open tools"),
        Topic("Stats", "stats", 0xFF9CCDF4.toInt(), "Understand your alarm and productivity activity.", listOf(
            "See trends" to "Choose a time period in Stats and inspect local history.",
            "Review your records" to "Export or clear the local alarm history if you choose.",
            "Sleep-specific analytics" to "Open Sleep → View morning sleep report for the detailed morning report."
        ), "Open stats"),
        Topic("Settings", "settings", 0xFFB9C4F3.toInt(), "Make IxdaLio yours.", listOf(
            "Choose your appearance" to "Preview 15 coordinated themes in the gallery, select dark or light mode, language and text size.",
            "Feature modules" to "Enable only the optional tools you use. Core alarms and timers remain accessible.",
            "Optional member account" to "Sign in to save and restore supported preferences and favorite messages on your own server.",
            "Privacy and permissions" to "Manage sharing choices, recording permissions and app data. Sign-in is not required for alarms or reports."
        ), "Open settings")
    )
}
