package com.ixdalio

import java.time.Instant
import java.time.LocalDate
import java.time.MonthDay
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/** When an alarm rings next, from the rules its fields hold. */
object ScheduleRules {
    /** India's fixed-date national holidays: Republic Day, Independence Day, Gandhi Jayanti. */
    private val india = setOf(MonthDay.of(1, 26), MonthDay.of(8, 15), MonthDay.of(10, 2))

    /** An ISO date (2026-12-31), or null for blank or bad text. */
    fun date(text: String?): LocalDate? = text?.trim()?.takeIf { it.isNotEmpty() }?.let {
        try { LocalDate.parse(it) } catch (_: Exception) { null }
    }

    fun holidays(a: Alarm) = a.holidayDates.split(',', ';', ' ', '\n').mapNotNull(::date).toSet()

    /** Whether the alarm's weekday bits and shift cycle let it ring on this day. */
    fun rings(a: Alarm, day: LocalDate, anchor: LocalDate): Boolean {
        val weekday = a.days == 0 || (a.days and (1 shl (day.dayOfWeek.value - 1))) != 0
        val cycle = a.cycleLength <= 1 || Math.floorMod(ChronoUnit.DAYS.between(anchor, day), a.cycleLength.toLong()) < a.cycleOn
        return weekday && cycle
    }

    /** The next ring strictly after [after], or null when none is left. */
    fun next(a: Alarm, after: ZonedDateTime): ZonedDateTime? {
        if (a.fixedEpoch > 0) return Instant.ofEpochMilli(a.fixedEpoch).atZone(after.zone).takeIf { it.isAfter(after) }
        val start = date(a.startDate)
        val end = date(a.endDate)
        val skip = date(a.skipDate)
        val holidays = holidays(a)
        val anchor = start ?: LocalDate.now(after.zone)
        var day = after.toLocalDate()
        // A year and a cycle ahead covers every weekday, cycle and holiday combination.
        repeat(400) {
            if (end != null && day > end) return null
            val time = day.atTime(a.hour, a.minute).atZone(after.zone)
            if (time.isAfter(after) && (start == null || day >= start) && rings(a, day, anchor) && day != skip &&
                day !in holidays && !(a.indiaHolidays && MonthDay.from(day) in india)) return time
            day = day.plusDays(1)
        }
        return null
    }
}
