/*
 * Holds one alarm's schedule, ringing options and snooze/backup state, and converts it to and from
 * org.json objects. json writes every property under its own name, and decode reads them back.
 * decode requires id, hour and minute, and fills in defaults and clamps for the rest. repeats and
 * next answer scheduling questions, with next handing the real work to ScheduleRules.
 */
package com.ixdalio

import java.time.ZonedDateTime
import org.json.JSONException
import org.json.JSONObject

/**
 * The type is immutable, so changes go through copy. The constructor does no range checks, and
 * only decode clamps values. Most constructor defaults match the fallbacks decode uses for missing
 * keys, such as snooze 5, ramp 15 and volume 100.
 */
data class Alarm(
    val id: Int,
    val hour: Int,
    val minute: Int,
    val label: String,
    val days: Int,
    val enabled: Boolean = true,
    val snooze: Int = 5,
    val mission: String = "None",
    val fixedEpoch: Long = 0,
    val tone: String = "Default",
    val vibration: Boolean = true,
    val ramp: Int = 15,
    val difficulty: Int = 1,
    val rounds: Int = 1,
    val chain: String = "",
    val skipDate: String = "",
    val kind: String = "alarm",
    val scheduledEpoch: Long = 0,
    val snoozeEpoch: Long = 0,
    val pausedMillis: Long = 0,
    val startDate: String = "",
    val endDate: String = "",
    val cycleLength: Int = 1,
    val cycleOn: Int = 1,
    val indiaHolidays: Boolean = false,
    val holidayDates: String = "",
    val volume: Int = 100,
    val snoozeLimit: Int = 0,
    val snoozeUsed: Int = 0,
    val preMinutes: Int = 0,
    val backupMinutes: Int = 0,
    val backupEpoch: Long = 0,
    val backupForEpoch: Long = 0,
    val preEpoch: Long = 0,
    val durationMinutes: Int = 0,
    val customTone: String = ""
) {
    /**
     * Any nonzero fixedEpoch makes the alarm one-off. Otherwise it repeats if any weekday bit is
     * set or the cycle is longer than one day. Example: days 0, cycleLength 3 and fixedEpoch 0
     * give true, while days 5 and fixedEpoch 1 give false.
     */
    fun repeats() = fixedEpoch == 0L && (days != 0 || cycleLength > 1)

    /**
     * The result is nullable. Whether a next occurrence exists is decided by ScheduleRules.next,
     * not here.
     */
    fun next(after: ZonedDateTime): ZonedDateTime? = ScheduleRules.next(this, after)

    /**
     * Key names match the ones decode reads, so json followed by decode round-trips valid values.
     * Out-of-range values come back clamped; for example, a volume of 5 returns as 10, and a
     * 100-character label returns cut to 80.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("hour", hour).put("minute", minute)
        .put("label", label).put("days", days).put("enabled", enabled).put("snooze", snooze)
        .put("mission", mission).put("fixedEpoch", fixedEpoch).put("tone", tone)
        .put("vibration", vibration).put("ramp", ramp).put("difficulty", difficulty)
        .put("rounds", rounds).put("chain", chain).put("skipDate", skipDate).put("kind", kind)
        .put("scheduledEpoch", scheduledEpoch).put("snoozeEpoch", snoozeEpoch)
        .put("pausedMillis", pausedMillis).put("startDate", startDate).put("endDate", endDate)
        .put("cycleLength", cycleLength).put("cycleOn", cycleOn)
        .put("indiaHolidays", indiaHolidays).put("holidayDates", holidayDates)
        .put("volume", volume).put("snoozeLimit", snoozeLimit).put("snoozeUsed", snoozeUsed)
        .put("preMinutes", preMinutes).put("backupMinutes", backupMinutes)
        .put("backupEpoch", backupEpoch).put("backupForEpoch", backupForEpoch)
        .put("preEpoch", preEpoch).put("durationMinutes", durationMinutes)
        .put("customTone", customTone)

    companion object {
        // getInt makes a missing or non-integer id, hour or minute throw JSONException, while
        // every other key falls back to a default. days keeps only the low seven bits, so 200
        // becomes 72. cycleOn is limited to 1 through the clamped cycleLength: with cycleLength 40
        // and cycleOn 35, both become 31. snoozeUsed is only floored at zero.
        @Throws(JSONException::class)
        fun decode(j: JSONObject): Alarm = Alarm(
            id = j.getInt("id"),
            hour = j.getInt("hour").coerceIn(0, 23),
            minute = j.getInt("minute").coerceIn(0, 59),
            label = j.optString("label", "Alarm").take(80),
            // one bit per weekday
            days = j.optInt("days") and 0b1111111,
            enabled = j.optBoolean("enabled", true),
            snooze = j.optInt("snooze", 5).coerceIn(1, 60),
            mission = j.optString("mission", "None"),
            fixedEpoch = j.optLong("fixedEpoch"),
            tone = j.optString("tone", "Default"),
            vibration = j.optBoolean("vibration", true),
            ramp = j.optInt("ramp", 15).coerceIn(0, 60),
            difficulty = j.optInt("difficulty", 1).coerceIn(1, 3),
            rounds = j.optInt("rounds", 1).coerceIn(1, 5),
            chain = j.optString("chain"),
            skipDate = j.optString("skipDate"),
            kind = j.optString("kind", "alarm"),
            scheduledEpoch = j.optLong("scheduledEpoch"),
            snoozeEpoch = j.optLong("snoozeEpoch"),
            pausedMillis = j.optLong("pausedMillis"),
            startDate = j.optString("startDate"),
            endDate = j.optString("endDate"),
            cycleLength = j.optInt("cycleLength", 1).coerceIn(1, 31),
            cycleOn = j.optInt("cycleOn", 1).coerceIn(1, j.optInt("cycleLength", 1).coerceIn(1, 31)),
            indiaHolidays = j.optBoolean("indiaHolidays"),
            holidayDates = j.optString("holidayDates").take(3000),
            volume = j.optInt("volume", 100).coerceIn(10, 100),
            snoozeLimit = j.optInt("snoozeLimit", 0).coerceIn(0, 10),
            snoozeUsed = j.optInt("snoozeUsed", 0).coerceAtLeast(0),
            preMinutes = j.optInt("preMinutes", 0).coerceIn(0, 60),
            backupMinutes = j.optInt("backupMinutes", 0).coerceIn(0, 60),
            backupEpoch = j.optLong("backupEpoch"),
            backupForEpoch = j.optLong("backupForEpoch"),
            preEpoch = j.optLong("preEpoch"),
            durationMinutes = j.optInt("durationMinutes", 0).coerceIn(0, 1440),
            customTone = j.optString("customTone")
        )
    }
}
