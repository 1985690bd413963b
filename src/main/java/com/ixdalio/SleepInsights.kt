/*
 * Turns raw sleep records into daily summaries. Journals and provider sessions are first screened
 * for plausible timing, then reduced to one record per local calendar day of their end time.
 * stages() flattens overlapping stage segments into one gap-free timeline, and StageReport derives
 * its totals and percentages from that timeline. routine() scores a journal against its planned
 * bed and wake times, and patterns() compares ratings with and without each tag. motion()
 * collapses motion bins to one per minute.
 */
package com.ixdalio

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.SortedMap
import kotlin.math.abs
import kotlin.math.roundToInt

object SleepInsights {
    /**
     * rested counts as a rating only when it is in 1..5, so the default 0 means unrated. bedtime
     * and wake are minutes of the day, and the default -1 makes routine() return null.
     */
    data class Journal(
        val start: Long,
        val end: Long,
        val rested: Int = 0,
        val bedtime: Int = -1,
        val wake: Int = -1,
        val tags: Set<String> = emptySet(),
    ) { val duration: Long get() = end - start }

    data class Segment(val name: String, val start: Long, val end: Long) {
        val duration: Long get() = end - start
    }

    data class ProviderSession(
        val provider: String,
        val start: Long,
        val end: Long,
        val stages: List<Segment>,
    ) { val duration: Long get() = end - start }

    data class StageReport(val session: ProviderSession, val segments: List<Segment>) {
        fun duration(name: String) = segments.filter { it.name == name }.sumOf { it.duration }
        val knownAsleep get() = segments.filter { it.name in asleep }.sumOf { it.duration }
        /**
         * stages() covers the whole session without gaps, so this is the time during which exactly
         * one recognised stage was open.
         */
        val classified get() = session.duration - duration(UNKNOWN)
        val fullyClassified get() = classified == session.duration
        val classifiedPercent get() = percent(classified, session.duration)
        val asleepPercent get() = if (fullyClassified) percent(knownAsleep, session.duration) else null
        /**
         * Unspecified sleep counts in the denominator but not as a named stage. For example, 60
         * min Light plus 60 min unspecified sleep gives a Light share of 50.
         */
        fun stageShare(name: String) = if (knownAsleep <= 0 || duration(LIGHT) + duration(DEEP) + duration(REM) <= 0) null else percent(duration(name), knownAsleep)
        /**
         * stages() merges neighbouring segments that share a name, so each Awake segment between
         * the first and last sleep segment is a separate episode.
         */
        val wakeEpisodes get() = segments.indexOfFirst { it.name in asleep }.let { first -> val last = segments.indexOfLast { it.name in asleep }; if (first < 0 || last < first || !fullyClassified) null else segments.subList(first, last + 1).count { it.name == AWAKE } }
        val awakeBetweenSleep get() = segments.indexOfFirst { it.name in asleep }.let { first -> val last = segments.indexOfLast { it.name in asleep }; if (first < 0 || last < first || !fullyClassified) null else segments.subList(first, last + 1).filter { it.name == AWAKE }.sumOf { it.duration } }
        /**
         * Returns null if anything other than Awake, such as Unknown, comes before the first sleep
         * segment.
         */
        val reportedOnset get() = segments.indexOfFirst { it.name in asleep }.takeIf { it >= 0 && segments.take(it).all { p -> p.name == AWAKE } }?.let { segments[it].start - session.start }
    }

    data class MotionBin(val session: Long, val end: Long, val category: String, val samples: Int)
    data class MotionReport(val bins: List<MotionBin>) {
        val quiet get() = bins.count { it.category == "quiet" }
        val restless get() = bins.count { it.category == "restless" }
        val active get() = bins.count { it.category == "active" }
        /**
         * Counts bins labelled "unknown" together with any category outside the three named ones.
         */
        val unknown get() = bins.size - quiet - restless - active
        val observed get() = bins.size - unknown
    }

    data class Routine(val score: Int, val durationPoints: Int, val bedtimePoints: Int, val wakePoints: Int, val plannedMinutes: Int)

    data class Pattern(val tag: String, val withCount: Int, val withoutCount: Int, val withMean: Double, val withoutMean: Double)

    const val UNKNOWN = "Unknown"
    const val ASLEEP = "Sleep (stage unspecified)"
    const val AWAKE = "Awake"
    const val LIGHT = "Light"
    const val DEEP = "Deep"
    const val REM = "REM"
    const val MINUTE = 60_000L
    val stageNames = listOf(AWAKE, LIGHT, DEEP, REM, ASLEEP, UNKNOWN)
    private val asleep = setOf(LIGHT, DEEP, REM, ASLEEP)
    val tags = listOf("Late caffeine", "Late screen time", "Exercise", "Stress", "Late meal", "Daytime nap")

    fun day(epoch: Long, zone: ZoneId): LocalDate = Instant.ofEpochMilli(epoch).atZone(zone).toLocalDate()
    fun percent(n: Long, d: Long) = if (d > 0) (n * 100.0 / d).roundToInt().coerceIn(0, 100) else 0

    /**
     * A record must start at a positive time, end after it starts, end no later than now and last
     * at most 24 hours.
     */
    private fun valid(start: Long, end: Long, now: Long) = start > 0 && end > start && end <= now && end - start <= 24 * 60 * MINUTE
    /**
     * For each day, keeps the longest record, and on equal length the one that ends later. groupBy
     * never produces an empty group, so the !! always finds a value.
     */
    fun journals(data: List<Journal>, zone: ZoneId, now: Long) = data.filter { valid(it.start, it.end, now) }
        .groupBy { day(it.end, zone) }
        .mapValues { (_, rows) -> rows.maxWithOrNull(compareBy<Journal> { it.duration }.thenBy { it.end })!! }

    fun providers(data: List<ProviderSession>, provider: String, zone: ZoneId, now: Long) = data
        .filter { it.provider == provider && valid(it.start, it.end, now) }
        .groupBy { day(it.end, zone) }
        .mapValues { (_, rows) -> rows.maxWithOrNull(compareBy<ProviderSession> { it.duration }.thenBy { it.end })!! }

    /**
     * Returns the days oldest first. For example, count 3 gives end-2, end-1 and end, and count 0
     * gives an empty list.
     */
    fun dates(end: LocalDate, count: Int) = (0 until count).map { end.minusDays((count - 1 - it).toLong()) }
    /**
     * Counts consecutive days going back from end, and returns 0 when end itself is missing from
     * the set.
     */
    fun streak(days: Set<LocalDate>, end: LocalDate): Int {
        var count = 0
        var day = end
        while (day in days) { count++; day = day.minusDays(1) }
        return count
    }

    fun stages(s: ProviderSession): StageReport {
        if (s.duration <= 0) return StageReport(s, emptyList())
        // Sweep line: each time point maps to per-stage changes in open counts. The session bounds
        // are added so the output starts at s.start and ends at s.end.
        val events = sortedMapOf<Long, MutableMap<String, Int>>()
        events[s.start] = mutableMapOf()
        events[s.end] = mutableMapOf()
        s.stages.forEach { segment ->
            val start = segment.start.coerceAtLeast(s.start)
            val end = segment.end.coerceAtMost(s.end)
            if (end > start) {
                // Unrecognised stage names are treated as Unknown.
                val name = segment.name.takeIf { it in stageNames } ?: UNKNOWN
                events.change(start, name, 1)
                events.change(end, name, -1)
            }
        }
        val active = linkedMapOf<String, Int>()
        val output = mutableListOf<Segment>()
        var cursor = s.start
        events.forEach { (point, starts) ->
            if (point > cursor) {
                // The interval up to point takes the one stage open in it; overlapping stages or
                // no open stage give Unknown. For example, a session 0–20 with Light 0–10 and REM
                // 5–15 gives Light 0–5, Unknown 5–10, REM 10–15, Unknown 15–20.
                val name = active.keys.singleOrNull() ?: UNKNOWN
                if (output.lastOrNull()?.name == name) output[output.lastIndex] = output.last().copy(end = point)
                else output += Segment(name, cursor, point)
            }
            // Counts change only after the interval ending at point has been emitted, so a change
            // at point applies to the following interval. Names whose count reaches zero are
            // removed, so the keys hold only open stages.
            starts.forEach { (name, delta) ->
                val count = (active[name] ?: 0) + delta
                if (count <= 0) active.remove(name) else active[name] = count
            }
            cursor = point
        }
        return StageReport(s, output)
    }

    /**
     * Adds delta under name at point, so a stage that ends and one that starts at the same time
     * are both recorded.
     */
    private fun SortedMap<Long, MutableMap<String, Int>>.change(point: Long, name: String, delta: Int) {
        val counts = getOrPut(point) { mutableMapOf() }
        counts[name] = (counts[name] ?: 0) + delta
    }

    fun routine(j: Journal, zone: ZoneId): Routine? {
        // Also rejects equal bedtime and wake, which would give a planned length of zero.
        if (j.bedtime !in 0..1439 || j.wake !in 0..1439 || j.bedtime == j.wake || j.duration <= 0) return null
        // Wraps past midnight: bedtime 1380 and wake 420 give floorMod(-960, 1440) = 480 minutes.
        val planned = Math.floorMod(j.wake - j.bedtime, 1440) * MINUTE
        // Scales to at most 50 points; sleeping longer than planned is capped at the full 50.
        val duration = (j.duration.toDouble() / planned).coerceIn(0.0, 1.0) * 50
        fun minuteOfDay(value: Long) = Instant.ofEpochMilli(value).atZone(zone).toLocalTime().let { it.hour * 60 + it.minute }
        fun checkpoint(actual: Int, planned: Int): Int {
            // Gap measured around the clock: actual 10 and planned 1430 give 20. The score falls
            // linearly from 25 to 0 at a 120-minute gap, so a gap of 20 gives 20.83, rounded to
            // 21.
            val gap = minOf(abs(actual - planned), 1440 - abs(actual - planned))
            return ((1.0 - gap / 120.0).coerceIn(0.0, 1.0) * 25).roundToInt()
        }
        val durationPoints = duration.roundToInt()
        val bedtimePoints = checkpoint(minuteOfDay(j.start), j.bedtime)
        val wakePoints = checkpoint(minuteOfDay(j.end), j.wake)
        return Routine(
            score = durationPoints + bedtimePoints + wakePoints,
            durationPoints = durationPoints,
            bedtimePoints = bedtimePoints,
            wakePoints = wakePoints,
            plannedMinutes = ((j.wake - j.bedtime + 1440) % 1440),
        )
    }

    /**
     * Ignores ratings outside 1..5 and returns null when no rating is left.
     */
    fun meanRating(days: Collection<Journal>) = days.map { it.rested }.filter { it in 1..5 }.takeIf { it.isNotEmpty() }?.average()
    /**
     * Uses only rated journals tagged "checked". A tag is reported only when at least 3 journals
     * have it and at least 3 do not, and the largest difference in mean rating comes first.
     */
    fun patterns(days: Collection<Journal>) = days
        .filter { it.rested in 1..5 && "checked" in it.tags }
        .let { checked -> tags.mapNotNull { tag -> val with = checked.filter { tag in it.tags }; val without = checked - with; if (with.size >= 3 && without.size >= 3) Pattern(tag, with.size, without.size, with.map { it.rested }.average(), without.map { it.rested }.average()) else null }.sortedByDescending { abs(it.withMean - it.withoutMean) } }

    /**
     * Keeps bins that end inside (start, end] and whose session value is positive and not after
     * their end, then groups them by the minute of their end.
     */
    fun motion(data: List<MotionBin>, start: Long, end: Long) = MotionReport(data
        .filter { it.end > start && it.end <= end && it.session > 0 && it.end >= it.session }
        .groupBy { it.end / MINUTE }
        .map { (_, candidates) ->
            val dominant = candidates.maxBy { it.samples }
            // A minute keeps its bin with the most samples only if that bin has at least 30
            // samples, every bin in that minute has the same category, and the category is one of
            // the three named ones; otherwise the bin is relabelled unknown.
            if (dominant.samples < 30 || candidates.map { it.category }.distinct().size > 1 || dominant.category !in setOf("quiet", "restless", "active")) dominant.copy(category = "unknown") else dominant
        }
        .sortedBy { it.end })
}
