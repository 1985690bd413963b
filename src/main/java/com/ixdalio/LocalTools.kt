/*
 * Keeps daily tasks, habits, a per-day checklist, sleep sessions, quick notes, world-clock zones
 * and a stopwatch in one private SharedPreferences file, with each list stored as a JSON array
 * string. List edits read through objects, change the parsed JSONObjects and save through write,
 * all inside one shared lock so that overlapping edits keep each other's changes. Habit records
 * feed reportHabit, habitScheduled and streak for reporting. beginSleep must run before
 * finishSleep so that a session gets recorded. The zone and stopwatch functions read and write
 * preferences without taking the lock.
 */
package com.ixdalio

import android.content.Context
import android.provider.Settings
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LocalTools {
    /**
     * Single monitor for every synchronized block here; JVM monitors are reentrant, so addTask and
     * addHabit can call tasks or habits while already holding it.
     */
    private val lock = Any()
    
    // SharedPreferences wrapper
    private fun dailyPrefs(c: Context) = c.getSharedPreferences("daily_tools", Context.MODE_PRIVATE)

    /**
     * A missing key parses as "[]" and gives an empty list; a stored value that is not an array of
     * objects throws JSONException.
     */
    private fun objects(c: Context, key: String): List<JSONObject> {
        val a = JSONArray(dailyPrefs(c).getString(key, "[]"))
        return List(a.length()) { a.getJSONObject(it) }
    }

    private fun write(c: Context, key: String, items: List<JSONObject>) {
        val a = JSONArray()
        items.forEach { a.put(it) }
        // commit writes synchronously, so the next objects call inside the same lock sees this
        // list.
        dailyPrefs(c).edit().putString(key, a.toString()).commit()
    }

    // Daily tasks
    fun tasks(c: Context): List<JSONObject> = synchronized(lock) { objects(c, "tasks") }
    fun addTask(c: Context, title: String, due: String = "") = synchronized(lock) {
        // At most 100 tasks; at the cap the call does nothing. The title is trimmed and cut to 100
        // characters, and due is stored unchanged.
        if (tasks(c).size < 100) write(c, "tasks", tasks(c) + JSONObject().put("id", UUID.randomUUID().toString()).put("title", title.trim().take(100)).put("done", false).put("due", due))
    }
    fun taskDone(c: Context, id: String, done: Boolean) = synchronized(lock) {
        // put changes the parsed object in place and returns it, so the mapped list holds the
        // updated entry; getString throws if an entry lacks "id".
        write(c, "tasks", tasks(c).map { if (it.getString("id") == id) it.put("done", done) else it })
    }
    fun removeTask(c: Context, id: String) = synchronized(lock) {
        write(c, "tasks", tasks(c).filter { it.getString("id") != id })
    }

    // Daily habits
    fun habits(c: Context): List<JSONObject> = synchronized(lock) {
        val items = objects(c, "habits")
        var changed = false
        items.forEach {
            // Entries without "created" get the date reportHabit derives: their earliest
            // completion up to today, or today if they have none. The list is saved only when
            // something was filled in.
            if (!it.has("created")) {
                val today = LocalDate.now()
                it.put("created", reportHabit(it, today).since.toString())
                changed = true
            }
        }
        if (changed) write(c, "habits", items)
        items
    }
    fun addHabit(c: Context, title: String, days: Int, period: String = "Morning"): String? = synchronized(lock) {
        val items = habits(c)
        val key = title.trim().take(80)
        // days is a weekday bitmask cut to its low 7 bits, e.g. 31 means Monday to Friday. Returns
        // null when 50 habits exist, the title is blank or no weekday bit is set.
        if (items.size < 50 && key.isNotBlank() && days and 127 != 0) {
            val id = UUID.randomUUID().toString()
            write(c, "habits", items + JSONObject()
                .put("id", id)
                .put("title", key)
                .put("days", days and 127)
                .put("period", period)
                .put("created", LocalDate.now().toString())
                .put("completed", JSONArray()))
            id
        } else null
    }
    
    fun habitReminder(c: Context, id: String, alarmId: Int) = synchronized(lock) {
        // optString means an entry without "id" never matches and does not throw.
        write(c, "habits", habits(c).map { if (it.optString("id") == id) it.put("reminder", alarmId) else it })
    }
    internal fun reportHabit(h: JSONObject, today: LocalDate): ReportMetrics.Habit {
        val a = h.optJSONArray("completed") ?: JSONArray()
        // Completion strings that ScheduleRules.date returns null for are dropped, and so are
        // dates after today.
        val done = (0 until a.length()).mapNotNull { ScheduleRules.date(a.optString(it)) }.filter { it <= today }.toSet()
        // The start date falls back from "created" to the earliest completion and then to today; a
        // missing "days" counts as every day (127).
        val since = ScheduleRules.date(h.optString("created")) ?: done.minOrNull() ?: today
        return ReportMetrics.Habit(h.optString("id"), h.optString("title"), h.optInt("days", 127), since, done)
    }
    // Narrow, independently-retained checklist memory. Old days expire automatically.
    fun resetItems(c: Context, date: LocalDate): Set<String> = synchronized(lock) {
        // One string set per ISO date key such as "reset_" plus the date, copied into a new set.
        dailyPrefs(c).getStringSet("reset_$date", emptySet())?.toSet() ?: emptySet()
    }
    fun resetItem(c: Context, date: LocalDate, id: String, done: Boolean) = synchronized(lock) {
        val updated = resetItems(c, date).toMutableSet()
        if (done) updated.add(id) else updated.remove(id)
        val edit = dailyPrefs(c).edit().putStringSet("reset_$date", updated)
        // ISO dates with four-digit years sort as strings in date order, so the string comparison
        // drops keys more than 30 days before date; the key exactly 30 days back stays.
        val cutoff = date.minusDays(30).toString()
        dailyPrefs(c).all.keys
            .filter { it.startsWith("reset_") && it.removePrefix("reset_") < cutoff }
            .forEach { edit.remove(it) }
        edit.apply()   // synchronized(lock) already guards the read-modify-write
    }

    fun habitDone(c: Context, id: String, day: LocalDate, done: Boolean) = synchronized(lock) {
        val oldestKept = LocalDate.now().minusDays(366).toString()
        write(c, "habits", habits(c).map {
            if (it.getString("id") == id) {
                val a = it.getJSONArray("completed")
                // Removes any existing entry for day, which prevents duplicates, and entries more
                // than 366 days before now, then adds day back only when done. Pruning touches
                // only the habit being edited.
                val set = (0 until a.length()).map { i -> a.getString(i) }
                    .filter { it != day.toString() && it >= oldestKept }.toMutableSet()
                if (done) set.add(day.toString())
                it.put("completed", JSONArray(set.toList()))
            } else it
        })
    }
    fun habitCompleted(h: JSONObject, d: LocalDate): Boolean {
        val a = h.getJSONArray("completed")
        return (0 until a.length()).any { a.getString(it) == d.toString() }
    }
    /**
     * Monday is bit 0 and Sunday bit 6; with days = 96, a Saturday (value 6) tests bit 5 (32),
     * which is set.
     */
    fun habitScheduled(h: JSONObject, d: LocalDate) = (h.optInt("days", 127) and (1 shl (d.dayOfWeek.value - 1))) != 0

    /**
     * Walks back day by day from today for at most 366 days, stopping before the start date.
     * Unscheduled days are skipped, and a missed scheduled day ends the count unless it is today.
     * With daily scheduling and completions yesterday and the day before but not yet today, the
     * result is 2.
     */
    fun streak(h: JSONObject, today: LocalDate): Int {
        var n = 0
        val created = reportHabit(h, today).since
        for (i in 0 until 366) {
            val d = today.minusDays(i.toLong())
            if (d < created) break
            if (habitScheduled(h, d)) {
                if (habitCompleted(h, d)) n++ else if (i > 0) break
            }
        }
        return n
    }

    fun removeHabit(c: Context, id: String) = synchronized(lock) {
        write(c, "habits", habits(c).filter { it.getString("id") != id })
    }

    // Sleep tracker
    fun sleepStart(c: Context): Long = dailyPrefs(c).getLong("sleep_start", 0)
    
    fun beginSleep(c: Context) = synchronized(lock) {
        // Plans are minutes after midnight: defaults 1350 (22:30) and 390 (6:30). A second call
        // while a sleep is running changes nothing.
        if (sleepStart(c) <= 0L) {
            val cfg = c.getSharedPreferences("settings", Context.MODE_PRIVATE)
            dailyPrefs(c).edit()
                .putLong("sleep_start", System.currentTimeMillis())
                // Snapshot intention now so later schedule edits cannot alter this night.
                .putInt("sleep_plan_bed", cfg.getInt("bedtime_plan", 22 * 60 + 30))
                .putInt("sleep_plan_wake", cfg.getInt("wake_plan", 6 * 60 + 30))
                .apply()
        }
    }

    fun finishSleep(c: Context, note: String = "", rested: Int = 0, factors: Set<String> = emptySet()) {
        synchronized(lock) {
            val p = dailyPrefs(c)
            val start = sleepStart(c)
            // This return is inside an inline synchronized block, so it leaves finishSleep without
            // writing anything.
            if (start <= 0L) return
            val end = System.currentTimeMillis()
            // -1 marks a missing snapshot.
            val plannedBed = p.getInt("sleep_plan_bed", -1)
            val plannedWake = p.getInt("sleep_plan_wake", -1)
            // If the wall clock moved back so end is not after start, the open sleep is cleared
            // without saving a session.
            if (end > start) {
                val obj = JSONObject()
                    .put("start", start)
                    .put("end", end)
                    .put("note", note.take(250))
                    .put("rested", rested.coerceIn(0, 5))
                    .put("plan_bed", plannedBed)
                    .put("plan_wake", plannedWake)
                    .put("factors", JSONArray(factors.filter { it == "checked" || it in SleepInsights.tags }))
                // The newest session goes first and only 120 are kept; rested is clamped to 0..5,
                // and factors keep only "checked" or SleepInsights.tags values.
                val array = JSONArray()
                (listOf(obj) + objects(c, "sleep_sessions")).take(120).forEach { array.put(it) }
                p.edit().putString("sleep_sessions", array.toString()).remove("sleep_start")
                    .remove("sleep_plan_bed").remove("sleep_plan_wake").commit()
            } else {
                p.edit().remove("sleep_start").remove("sleep_plan_bed").remove("sleep_plan_wake").commit()
            }
        }
    }

    fun updateSleepCheckIn(
        c: Context, start: Long, end: Long, rating: Int, note: String, factors: Set<String>
    ) = synchronized(lock) {
        write(c, "sleep_sessions", objects(c, "sleep_sessions").map { sleep ->
            if (sleep.optLong("start") == start && sleep.optLong("end") == end) {
                sleep.put("rested", rating.coerceIn(0, 5)).put("note", note.take(250))
                    .put("factors", JSONArray(factors.filter { it == "checked" || it in SleepInsights.tags }))
            } else sleep
        })
    }

    fun sessions(c: Context): List<JSONObject> = synchronized(lock) { objects(c, "sleep_sessions") }

    fun clearSleep(c: Context) = synchronized(lock) {
        dailyPrefs(c).edit()
            .remove("sleep_start").remove("sleep_plan_bed").remove("sleep_plan_wake")
            .remove("sleep_sessions").apply()
    }

    // Quick notes
    fun notes(c: Context): List<JSONObject> = synchronized(lock) { objects(c, "quick_notes") }
    fun saveNote(c: Context, id: String?, title: String, text: String): Boolean = synchronized(lock) {
        val notes = objects(c, "quick_notes")
        // Only new notes (null id) are refused at 100; the saved note moves to the front,
        // replacing any entry with the same id.
        if (id == null && notes.size >= 100) false
        else {
            val note = JSONObject()
                .put("id", id ?: UUID.randomUUID().toString())
                .put("title", title.trim().take(100))
                .put("text", text.take(4000)).put("updated", System.currentTimeMillis())
            write(c, "quick_notes", listOf(note) + notes.filter { it.optString("id") != id })
            true
        }
    }
    fun removeNote(c: Context, id: String) = synchronized(lock) {
        write(c, "quick_notes", objects(c, "quick_notes").filter { it.optString("id") != id })
    }

    // World clocks
    fun zones(c: Context): List<String> {
        // Three default zones are used until the first add or remove stores a list.
        val a = JSONArray(dailyPrefs(c).getString("zones", "[\"Asia/Kolkata\",\"Europe/London\",\"America/New_York\"]"))
        return (0 until a.length()).map { a.getString(it) }
    }
    fun addZone(c: Context, zone: String) {
        if (zone in ZoneId.getAvailableZoneIds()) 
            // Unknown zone IDs are ignored; duplicates collapse and only the first 12 are kept, so
            // once 12 zones exist a new one is dropped.
            dailyPrefs(c).edit().putString("zones", JSONArray((zones(c) + zone).distinct().take(12)).toString()).apply()
    }
    fun removeZone(c: Context, zone: String) {
        dailyPrefs(c).edit().putString("zones", JSONArray(zones(c).filter { it != zone }).toString()).apply()
    }

    // Boot-monotonic stopwatch: SystemClock.elapsedRealtime() contains
    // time-from-boot, so timing can never be disturbed by wall-date changes.
    // If the saved boot has ended, the safely accumulated run is preserved.
    private fun boot(c: Context): Int = Settings.Global.getInt(c.contentResolver, Settings.Global.BOOT_COUNT, 0)
    fun stopwatch(c: Context): Long {
        val p = dailyPrefs(c); val start = p.getLong("sw_start", 0L); val base = p.getLong("sw_accum", 0L)
        if (start <= 0L) return base
        // A different boot count, or elapsedRealtime below the saved start, discards the running
        // segment and keeps only the accumulated total.
        if (p.getInt("sw_boot", -1) != boot(c) || android.os.SystemClock.elapsedRealtime() < start) {
            p.edit().remove("sw_start").apply()
            return base
        }
        // E.g. sw_accum 5000, sw_start 10000, now 12000 gives 7000 ms.
        return android.os.SystemClock.elapsedRealtime() + base - start
    }
    fun stopwatchRunning(c: Context) = dailyPrefs(c).getLong("sw_start", 0L) > 0L &&
        dailyPrefs(c).getInt("sw_boot", -1) == boot(c)
    fun toggleStopwatch(c: Context) {
        // The total is read first; that call may already have removed a stale start, in which case
        // the toggle below starts a new run.
        val p = dailyPrefs(c); val now = stopwatch(c)
        // Stopping folds the total into sw_accum; starting saves it as the base and records the
        // current elapsedRealtime and boot.
        if (stopwatchRunning(c))
            p.edit().putLong("sw_accum", now).remove("sw_start").apply()
        else
            p.edit()
                .putLong("sw_accum", now)
                .putLong("sw_start", android.os.SystemClock.elapsedRealtime())
                .putInt("sw_boot", boot(c))
                .apply()
    }
    fun resetStopwatch(c: Context) {
        dailyPrefs(c).edit().remove("sw_start").remove("sw_accum").remove("laps").apply()
    }
    
    fun laps(c: Context): List<Long> {
        val a = JSONArray(dailyPrefs(c).getString("laps", "[]"))
        return (0 until a.length()).map { a.getLong(it) }
    }
    fun lap(c: Context) {
        // Keeps the last 99 lap totals plus the new one, 100 at most; each lap is the running
        // total, not a split.
        dailyPrefs(c).edit().putString("laps", JSONArray(laps(c).takeLast(99) + stopwatch(c)).toString()).apply()
    }
}
