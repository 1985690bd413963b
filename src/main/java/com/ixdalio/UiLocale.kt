/*
 * Translates English interface strings into Hindi when the stored "language" setting is exactly
 * "Hindi", and otherwise returns them unchanged. text reads that setting through pref, then tries
 * a fixed order of rules: the snooze pattern, the built-in exact-match table, the asset catalog,
 * the daily-message header and finally the prefix table. The asset catalog is loaded lazily into a
 * shared cache and reused by every later call.
 */
package com.ixdalio

import android.content.Context
import android.os.UserManager

object UiLocale {
    /**
     * Returns the stored string for key, or default when the device is locked, the key is absent
     * or the stored value is null.
     */
    fun pref(c: Context, key: String, default: String): String {
        // The settings prefs live in credential-protected storage, which can't be
        // read before the user unlocks the device, so fall back to the default then.
        val um = c.getSystemService(UserManager::class.java)
        if (!um.isUserUnlocked) return default
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, default) ?: default
    }

    @Volatile private var additional: Map<String, String>? = null
    /**
     * Used only after exact matches fail, and only the matched prefix is translated while the rest
     * stays as is, so "Remaining: 3" becomes "शेष: 3". mapOf keeps insertion order, so if two keys
     * matched, the earlier entry would win.
     */
    private val prefixes = mapOf(
        "Remember: " to "याद रखें: ",
        "Type: " to "लिखें: ",
        "Reverse: " to "उल्टा लिखें: ",
        "Tap " to "टैप ",
        "Remaining: " to "शेष: ",
        "Count stars only:" to "केवल सितारे गिनें:",
        "Gently shake: " to "धीरे हिलाएँ: ",
        "Backup scheduled · " to "बैकअप निर्धारित · ",
        "Session active since " to "सत्र शुरू हुआ: ",
        "Adaptive wake deadline: " to "अनुकूली अलार्म का अंतिम समय: ",
        "Source: " to "स्रोत: ",
        "Snoozed until " to "स्नूज़ का समय: ",
        "Version " to "संस्करण ",
        "Planned in-bed window: " to "बिस्तर पर नियोजित समय: ",
        "Self-reported rested feeling: " to "स्वयं दर्ज आराम का अनुभव: "
    )
    // Extra translations are loaded once from a tab-separated asset; an unreadable asset yields an empty catalog.
    private fun catalog(c: Context): Map<String, String> = additional ?: synchronized(this) {
        // The second null check inside the lock means concurrent first callers load the asset only
        // once. A failed load also caches the empty map, so the asset is not read again.
        additional ?: try {
            // Each line is split at its first tab only, so later tabs stay in the translation.
            // Lines without a tab are dropped, and for duplicate keys toMap keeps the last one.
            c.assets.open("ui_hi.tsv").bufferedReader().useLines { lines ->
                lines.mapNotNull { line -> line.split('\t', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] } }.toMap()
            }
        } catch (_: Exception) { emptyMap<String, String>() }.also { additional = it }
    }
    /**
     * Exact-match table that is checked before the asset catalog, so its entries override catalog
     * entries with the same key.
     */
    private val hindi = mapOf(
        "Alarms" to "अलार्म", "Sleep" to "नींद", "Focus" to "फोकस", "Stats" to "प्रगति", "Reports" to "रिपोर्ट", "Reset" to "रात्रि तैयारी", "Breathe" to "श्वास",
        "Wake report" to "जागने की रिपोर्ट", "Sleep report" to "नींद रिपोर्ट", "Habit report" to "आदत रिपोर्ट", "Theme gallery" to "रंग थीम", "Advanced alarm settings" to "उन्नत अलार्म सेटिंग्स", "Tools" to "टूल्स", "Settings" to "सेटिंग्स",
        "Your alarms" to "आपके अलार्म", "+ Add" to "+ जोड़ें", "Create alarm" to "अलार्म बनाएँ", "Edit alarm" to "अलार्म बदलें", "Save alarm" to "अलार्म सहेजें", "Delete" to "हटाएँ", "Copy" to "कॉपी",
        "Alarm profiles" to "अलार्म प्रोफ़ाइल", "Alarm reliability" to "अलार्म की विश्वसनीयता", "Alarm sound" to "अलार्म ध्वनि", "Alarm label" to "अलार्म का नाम", "Repeat schedule" to "दोहराने का समय", "Wake-up mission" to "जागने का मिशन", "Wake-up missions" to "जागने के मिशन", "Vibration" to "कंपन", "Open settings" to "सेटिंग्स खोलें", "Done" to "हो गया", "Close" to "बंद करें",
        "Good morning" to "सुप्रभात", "Good afternoon" to "शुभ दोपहर", "Good evening" to "शुभ संध्या", "Wake up. Rise higher." to "जागें। आगे बढ़ें।", "Overview" to "सारांश", "Activity" to "गतिविधि", "Sounds" to "ध्वनियाँ", "Recordings" to "रिकॉर्डिंग",
        "Sleep journal" to "नींद डायरी", "Sleep activity" to "नींद गतिविधि", "Start sleep journal" to "नींद डायरी शुरू करें", "End sleep journal" to "नींद डायरी समाप्त करें", "View sleep activity" to "नींद गतिविधि देखें", "Sleep sound mixer" to "नींद ध्वनि मिक्सर",
        "Set bedtime" to "सोने का समय", "Set wake time" to "जागने का समय", "Set wake alarm" to "जागने का अलार्म", "Bedtime reminder" to "सोने का रिमाइंडर", "Play local sound mix" to "ध्वनि मिक्स चलाएँ", "Stop sound mix" to "ध्वनि रोकें", "Start local recording" to "रिकॉर्डिंग शुरू करें", "Stop recording" to "रिकॉर्डिंग रोकें", "Refresh recordings" to "रिकॉर्डिंग अपडेट करें",
        "Start focus" to "फोकस शुरू करें", "Active sessions" to "सक्रिय सत्र", "Pomodoro" to "पोमोडोरो", "Short break" to "छोटा ब्रेक", "Deep work" to "गहरा फोकस", "Pause" to "रोकें", "Resume" to "जारी रखें", "End session" to "सत्र समाप्त करें",
        "Timers" to "टाइमर", "Routines" to "दिनचर्या", "Clocks" to "घड़ियाँ", "Plan" to "योजना", "Start timer" to "टाइमर शुरू करें", "Stopwatch" to "स्टॉपवॉच", "Start / pause" to "शुरू / रोकें", "Lap" to "लैप", "Reset stopwatch" to "स्टॉपवॉच रीसेट करें",
        "Tasks" to "कार्य", "Add task" to "कार्य जोड़ें", "Custom habits" to "आदतें", "Morning" to "सुबह", "Evening" to "शाम", "Daily planning" to "दैनिक योजना", "Add reminder" to "रिमाइंडर जोड़ें", "Routine calendar" to "दिनचर्या कैलेंडर", "World clock" to "विश्व घड़ी", "Night clock" to "रात्रि घड़ी",
        "Your activity" to "आपकी गतिविधि", "Weekly" to "साप्ताहिक", "Monthly" to "मासिक", "Preferences" to "प्राथमिकताएँ", "Theme" to "थीम", "Display mode" to "डिस्प्ले मोड", "Privacy" to "गोपनीयता", "Daily messages" to "दैनिक संदेश", "New message" to "नया संदेश", "Message category" to "संदेश श्रेणी", "Display messages" to "संदेश दिखाएँ",
        "Dismiss alarm" to "अलार्म बंद करें", "Emergency dismiss" to "तुरंत अलार्म बंद करें", "Snooze limit reached" to "स्नूज़ सीमा पूरी", "Set a 1-minute test alarm" to "एक मिनट का परीक्षण अलार्म", "Check" to "जाँचें", "Use accessible alternative" to "सरल विकल्प चुनें", "Morning briefing" to "सुबह का सारांश"
    )

    fun text(c: Context, value: String): String {
        // Any other value, including the "English" default returned while the device is locked,
        // leaves the text in English.
        if (pref(c, "language", "English") != "Hindi") return value
        // This check runs before any table lookup, so "Snooze 10 minutes" becomes "स्नूज़ 10 मिनट"
        // and the number passes through untouched.
        if (value.startsWith("Snooze ") && value.endsWith(" minutes")) return "स्नूज़ " + value.removePrefix("Snooze ").removeSuffix(" minutes") + " मिनट"
        val cat = catalog(c)
        hindi[value]?.let { return it }; cat[value]?.let { return it }
        // The body is normalised before the catalog lookup, so "DAILY MESSAGE · STAY CALM" looks
        // up "Stay calm". If the catalog has no entry, it keeps that recased English text after
        // the translated header.
        if (value.startsWith("DAILY MESSAGE · ")) return "दैनिक संदेश · " + value.substringAfter("· ").lowercase().replaceFirstChar { it.uppercase() }.let { cat[it] ?: it }
        prefixes.entries.firstOrNull { value.startsWith(it.key) }?.let { return it.value + value.removePrefix(it.key) }
        // When no rule matches, the original English string is returned.
        return value
    }
}
