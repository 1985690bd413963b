/*
 * Builds per-day report rows over a trailing window of 1 to 30 days that ends on a given date, and
 * keeps no state between calls. dates builds that window, oldest day first, and both wakes and
 * habits emit one row per day in it. wakes groups events by their local date in the given zone and
 * counts them by action. habits counts the habits due and done on each day. fraction turns such
 * counts into a rounded percentage.
 */
package com.ixdalio

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Pure Report calculations. */
internal object ReportMetrics {
    data class Event(val at: Long, val kind: String, val action: String)
    data class WakeDay(
        val date: LocalDate,
        val firstAlarm: Long?,
        val rings: Int,
        val dismissed: Int,
        val snoozes: Int,
        val failures: Int,
    )
    data class Habit(
        val id: String,
        val title: String,
        val mask: Int,
        val since: LocalDate,
        val completed: Set<LocalDate>,
    )
    data class HabitDay(
        val date: LocalDate,
        val scheduled: Int,
        val completed: Int,
    )

    private val wakeKinds = setOf("alarm", "smart_wake")
    private val ringActions = setOf("ring", "backup_ring", "smart_ring")

    fun dates(end: LocalDate, count: Int): List<LocalDate> {
        /**
         * Counts of zero or less yield only end, and counts above 30 are capped at 30.
         */
        val span = count.coerceIn(1, 30)
        /**
         * Index 0 is end minus (span - 1) days, and the last index is end itself.
         */
        return List(span) { end.minusDays((span - 1 - it).toLong()) }
    }

    fun wakes(
        events: List<Event>,
        end: LocalDate,
        count: Int,
        zone: ZoneId,
    ): List<WakeDay> {
        // Events whose timestamp is zero or negative are dropped.
        val grouped = events
            .filter { it.at > 0L && it.kind in wakeKinds }
            .groupBy { event -> Instant.ofEpochMilli(event.at).atZone(zone).toLocalDate() }
        return dates(end, count).map { day ->
            val rows = grouped[day].orEmpty()
            val rings = rows.filter { it.action in ringActions }
            WakeDay(
                date = day,
                firstAlarm = rings.minOfOrNull { it.at },
                rings = rings.size,
                dismissed = rows.count { it.action == "dismiss" },
                snoozes = rows.count { it.action == "snooze" },
                failures = rows.count {
                    it.action in setOf("missed", "missed_snooze", "delivery_error", "safety_timeout")
                },
            )
        }
    }

    fun scheduled(h: Habit, date: LocalDate): Boolean =
        date >= h.since && (h.mask and (1 shl (date.dayOfWeek.value - 1))) != 0

    fun habits(habits: List<Habit>, end: LocalDate, count: Int): List<HabitDay> =
        dates(end, count).map { date ->
            val rows = habits.filter { scheduled(it, date) }
            HabitDay(
                date = date,
                scheduled = rows.size,
                completed = rows.count { date in it.completed },
            )
        }

    /** Rounded percentage, or null when nothing is scheduled. */
    fun fraction(completed: Int, scheduled: Int): Int? =
        if (scheduled <= 0) null
        else ((completed * 100L + scheduled / 2) / scheduled).toInt().coerceIn(0, 100)
}
