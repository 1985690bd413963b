/*
 * Builds the card views of a sleep report screen from manual journal check-ins, provider stage
 * reports, phone motion reports and sound-clip labels. Each public method returns a new
 * LinearLayout card assembled from LiftUi factories, and the caller places it. The only shared
 * state is the stageColors map, built once per instance. The stage breakdown, the donut and
 * timeline views, the legend rows and the seven-day bars all read that map, so one stage keeps one
 * color everywhere. Navigation and editing are handed back to the caller through callbacks, and
 * the formatting helpers turn null into a dash instead of a zero.
 */
package com.ixdalio

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.text.DateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * LiftUi supplies the context, dp conversion, theme colors and view factories. Every card is
 * rebuilt on each call, and nothing but the color map is kept between calls.
 */
class SleepReportUi(private val ui: LiftUi) {
    private val context = ui.context
    private fun dp(value: Int) = ui.dp(value)

    /**
     * Uses integer division, so minutes are truncated and hours do not wrap at 24. For example,
     * 27_900_000 ms gives 7 whole hours, and 465 minutes mod 60 gives 45, so the result is "7h
     * 45m".
     */
    fun duration(millis: Long?): String {
        if (millis == null) return "—"
        return "${millis / 3_600_000L}h ${millis / 60_000L % 60L}m"
    }

    /**
     * Rounds to one decimal with the device locale's separator, so 3.666 becomes "3.7", or "3,7"
     * in locales that use a comma.
     */
    fun oneDecimal(value: Double?): String =
        value?.let { String.format(Locale.getDefault(), "%.1f", it) } ?: "—"

    /**
     * Short date and time in the default locale and the JVM default time zone. Any ZoneId passed
     * to other methods here does not affect it, and the same applies to clock below.
     */
    fun date(epoch: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(epoch))

    private fun clock(epoch: Long): String =
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(epoch))

    // Base stage colors, adjusted for readable contrast against the raised surface.
    private val stageColors = mapOf(
        "Awake" to 0xFFFFBC82.toInt(), "Light" to 0xFF74C6E8.toInt(), "Deep" to 0xFF9184EB.toInt(),
        "REM" to 0xFFDCA0DF.toInt(), "Sleep (stage unspecified)" to 0xFF88C4AE.toInt(),
        "Unknown" to ui.stroke
    ).mapValues { (_, color) -> InteractionColors.readable(color, ui.raised, 3.0) }
    /**
     * An unknown name falls back to the raw ui.stroke. That color is not passed through the
     * readable adjustment the map entries get.
     */
    fun stageColor(name: String): Int = stageColors[name] ?: ui.stroke

    /**
     * The date bar calls onDate with the neighbouring day and calls onPick for the middle button.
     * The banner title switches only when day equals today. In the layout params, -2 is
     * WRAP_CONTENT.
     */
    fun header(day: LocalDate, today: LocalDate, onDate: (LocalDate) -> Unit, onPick: () -> Unit): LinearLayout {
        val card = ui.card()
        val banner = ui.column()
        banner.background = ui.heroBackground("moon")
        banner.setPadding(dp(14), dp(15), dp(14), dp(16))
        banner.addView(ui.text("MORNING REPORT", 12f, true, 0xFFE4CCFF.toInt()).apply { letterSpacing = 0.1f })
        banner.addView(ui.text(if (day == today) "Your night, understood" else "Your sleep history", 26f, true, 0xFFFFFFFF.toInt()))
        banner.addView(ui.text("Rest. Reflect. Grow.", 13f, false, 0xFFE8EDFF.toInt()))
        card.addView(banner)
        card.addView(ui.gap(6))
        val nav = ui.row()
        nav.addView(ui.button("‹") { onDate(day.minusDays(1)) }.apply { contentDescription = UiLocale.text(context, "Previous sleep report") }, LinearLayout.LayoutParams(dp(48), -2))
        nav.addView(ui.button(day.format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy"))) { onPick() }, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(6), 0, dp(6), 0) })
        // The click guard repeats the isEnabled rule, so even a click that still reaches a
        // disabled button cannot move past today.
        nav.addView(ui.button("›") { if (day < today) onDate(day.plusDays(1)) }.apply { isEnabled = day < today; contentDescription = UiLocale.text(context, "Next sleep report") }, LinearLayout.LayoutParams(dp(48), -2))
        card.addView(nav)
        card.addView(ui.text("Your data stays on this device. Missing records are never treated as zero sleep.", 12f, false, ui.muted))
        return card
    }

    /**
     * Each tile has width 0 and weight 1, so all tiles in one row share its width equally. The
     * background mixes tint into the surface at 0.10 in the light theme and 0.17 otherwise. The
     * light theme also mixes the value color with ui.ink.
     */
    private fun metric(parent: LinearLayout, title: String, value: String, sub: String? = null, tint: Int = ui.accent) {
        val box = ui.column(); box.setPadding(dp(10), dp(8), dp(10), dp(8))
        box.background = ui.round(LiftUi.mix(ui.surface, tint, if (ui.light) 0.10f else 0.17f), 12)
        box.addView(ui.text(value, 23f, true, if (ui.light) LiftUi.mix(tint, ui.ink, 0.66f) else tint))
        box.addView(ui.text(title, 12f, true))
        sub?.let { box.addView(ui.text(it, 11f, false, ui.muted)) }
        parent.addView(box, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
    }

    /**
     * Shows the check-in times, the logged duration and the rating, then a plan-match section when
     * SleepInsights.routine returns a result for this journal and zone. A rating outside 1..5
     * shows a dash and relabels the button to "Rate your morning".
     */
    fun journal(j: SleepInsights.Journal, zone: ZoneId, note: String, edit: () -> Unit): LinearLayout {
        val card = ui.card(); card.addView(ui.text("Your sleep check-in", 20f, true))
        card.addView(ui.text("${clock(j.start)}  →  ${clock(j.end)}", 15f, false, ui.muted))
        val cards = ui.row(); cards.gravity = android.view.Gravity.TOP
        metric(cards, "Logged time in bed", duration(j.duration), "Manual journal")
        metric(cards, "How rested you felt", if (j.rested in 1..5) "${j.rested}/5" else "—", "Your rating", 0xFF8EDFC4.toInt())
        card.addView(cards)
        if (note.isNotBlank()) card.addView(ui.text(note, 14f))
        // The "checked" tag is a marker, not a factor. The factor line appears only when it is
        // present. Confirmed with no other tags, it reads "No selected sleep factors". Without the
        // marker, any other tags stay hidden.
        val factors = j.tags.filterNot { it == "checked" }.map { UiLocale.text(context, it) }
        if ("checked" in j.tags) card.addView(ui.text(if (factors.isEmpty()) "No selected sleep factors" else factors.joinToString(" · "), 13f, false, ui.muted))
        card.addView(ui.button(if (j.rested in 1..5) "Edit sleep check-in" else "Rate your morning", true, edit))

        val routine = SleepInsights.routine(j, zone)
        if (routine != null) {
            card.addView(ui.divider())
            val score = ui.row()
            score.addView(ui.text(routine.score.toString(), 42f, true, ui.accent)
                .apply { contentDescription = UiLocale.text(context, "Sleep plan match") + " ${routine.score} / 100" })
            val atSide = ui.column(); atSide.setPadding(dp(12), 0, 0, 0)
            atSide.addView(ui.text("Sleep plan match", 17f, true)); atSide.addView(ui.text("/ 100 · non-clinical", 12f, false, ui.muted))
            score.addView(atSide)
            card.addView(score)
            // The maxima 50, 25 and 25 add up to the 100 shown beside the score. Each bar is drawn
            // against its own maximum.
            factor(card, "Planned in-bed duration", routine.durationPoints, 50)
            factor(card, "Bedtime alignment", routine.bedtimePoints, 25)
            factor(card, "Wake-time alignment", routine.wakePoints, 25)
            // A score of 90 or more wins first. Otherwise the lower of the two timing parts picks
            // the tip. For example, bedtime 10 and wake 20 suggest moving bedtime. Equal timing
            // points fall through to the generic line.
            val driver = if (routine.score >= 90) "Your recorded window closely matches your plan."
                else if (routine.bedtimePoints < routine.wakePoints) "If practical, try starting closer to your chosen bedtime."
                else if (routine.wakePoints < routine.bedtimePoints) "Review whether your planned wake time fits tomorrow."
                else "A flexible plan can help you build a routine that suits you."
            card.addView(ui.text(driver, 14f, true, ui.positive))
            card.addView(ui.text("Plan saved at journal start. Duration points are capped at the plan; timing points decline to zero at two hours away. This is routine alignment, not a medical sleep score.", 12f, false, ui.muted))
        } else {
            card.addView(ui.text("Plan match is available for new sessions with a saved bedtime and wake time.", 12f, false, ui.muted))
        }
        return card
    }

    /**
     * The bar is drawn as two weighted children, filled with weight value and empty with weight
     * max - value. So 30/50 splits 3:2. A value of 0 adds only the empty part, and a value at or
     * above max adds only the filled part.
     */
    private fun factor(parent: LinearLayout, name: String, value: Int, max: Int) {
        val header = ui.row(); header.addView(ui.text(name, 13f), LinearLayout.LayoutParams(0, -2, 1f)); header.addView(ui.text("$value/$max", 13f, true, ui.muted)); parent.addView(header)
        // clipToOutline clips the children to the view outline, which by default comes from the
        // rounded background, so the square fill does not poke past the corners.
        val bar = ui.row(); bar.background = ui.round(ui.raised, 6); bar.clipToOutline = true
        if (value > 0) bar.addView(View(context).also { it.setBackgroundColor(ui.accent) }, LinearLayout.LayoutParams(0, dp(7), value.toFloat()))
        if (value < max) bar.addView(View(context), LinearLayout.LayoutParams(0, dp(7), (max - value).toFloat()))
        parent.addView(bar)
    }

    /**
     * Builds the provider breakdown: summary tiles, a donut with coverage, a timeline, one legend
     * row per stage name, and continuity and latency tiles. When no stage time was classified, the
     * method returns right after the summary, so none of the charts are built.
     */
    fun stages(report: SleepInsights.StageReport): LinearLayout {
        val card = ui.card(); val session = report.session
        card.addView(ui.text("Sleep stage analysis", 20f, true))
        card.addView(ui.text("Source: ${session.provider}", 12f, false, ui.muted))
        card.addView(ui.text("${date(session.start)}  →  ${clock(session.end)}", 14f, false, ui.muted))
        val summary = ui.row(); summary.gravity = android.view.Gravity.TOP
        metric(summary, "Recorded sleep window", duration(session.duration), "Connected provider")
        // "Reported asleep" shows a dash unless some time was classified. The subtitle tells
        // whether the provider covered the whole session.
        metric(summary, "Reported asleep", if (report.classified > 0) duration(report.knownAsleep) else "—", if (report.fullyClassified) "Provider classified" else "Known stage time only", 0xFF8EDFC4.toInt())
        card.addView(summary)
        if (report.classified == 0L) {
            card.addView(ui.text("No sleep stages were supplied for this session. Connect a provider that supports stage records.", 14f, false, ui.muted))
            return card
        }
        val chartRow = ui.row()
        // The donut and timeline get the same stageColors map as the legend rows below, so the
        // colors line up.
        chartRow.addView(StageDonut(context, report, stageColors, ui.raised).apply { contentDescription = UiLocale.text(context, "Sleep stage breakdown") }, LinearLayout.LayoutParams(dp(104), dp(104)))
        val share = ui.column(); share.setPadding(dp(12), 0, 0, 0)
        share.addView(ui.text("Stage coverage", 14f, true)); share.addView(ui.text("${report.classifiedPercent}%", 32f, true, ui.accent))
        share.addView(ui.text("Known time in the provider session", 12f, false, ui.muted))
        chartRow.addView(share, LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(chartRow)
        card.addView(ui.text("Sleep timeline", 17f, true))
        card.addView(StageChart(context, report, stageColors, ui.raised, ui.muted).apply { contentDescription = UiLocale.text(context, "Sleep stage timeline; individual durations below") }, LinearLayout.LayoutParams(-1, dp(126)))
        val labels = ui.row()
        labels.addView(ui.text(clock(session.start), 11f, false, ui.muted), LinearLayout.LayoutParams(0, -2, 1f)); labels.addView(ui.text(clock(session.end), 11f, false, ui.muted)); card.addView(labels)
        SleepInsights.stageNames.forEach { stage ->
            val duration = report.duration(stage)
            val row = ui.row()
            row.addView(View(card.context).also { it.background = ui.round(stageColors.getValue(stage), 4) }, LinearLayout.LayoutParams(dp(13), dp(13)).apply { setMargins(0, 0, dp(9), 0) })
            row.addView(ui.text(stage, 14f, true), LinearLayout.LayoutParams(0, -2, 1f))
            // A percentage is added only for Light, Deep and REM with time recorded, and only when
            // stageShare returns a value. For example, "1h 30m · 22%".
            val suffix = if (stage in listOf("Light", "Deep", "REM") && duration > 0) report.stageShare(stage)?.let { " · $it%" } ?: "" else ""
            // Zero time for those three stages reads "Not reported". Other stages with zero time
            // still show "0h 0m".
            row.addView(ui.text(if (duration == 0L && stage in listOf("Light", "Deep", "REM")) "Not reported" else duration(duration) + suffix, 13f, false, ui.muted))
            card.addView(row)
        }
        card.addView(ui.text("Stage percentages use reported asleep time as denominator, including unspecified sleep. Gaps or conflicting stages are unknown. Coverage: ${report.classifiedPercent}%.", 12f, false, ui.muted))
        card.addView(ui.divider())
        val continuity = ui.row(); continuity.gravity = android.view.Gravity.TOP
        // Nullable report values show a dash instead of being counted as zero.
        metric(continuity, "Time classified asleep", report.asleepPercent?.let { "$it%" } ?: "—", "Full coverage required")
        metric(continuity, "Awake intervals", report.wakeEpisodes?.toString() ?: "—", "Between sleep periods", 0xFFFFBC82.toInt())
        card.addView(continuity)
        val latency = ui.row(); latency.gravity = android.view.Gravity.TOP
        metric(latency, "First recorded sleep", duration(report.reportedOnset), "From session start")
        metric(latency, "Awake between sleep", duration(report.awakeBetweenSleep), "Provider reported", 0xFFF0B0DD.toInt())
        card.addView(latency)
        card.addView(ui.text("Sleep stages and awake intervals are estimates supplied by the connected app or watch, not clinical measurements. No target REM percentage or diagnostic score is applied.", 12f, false, ui.muted))
        return card
    }

    /**
     * Days and values are paired with zip, so any extra entries in the longer list are dropped.
     * The scale's maximum has a floor of 1 ms, so a list of only nulls or zeros never divides by
     * zero.
     */
    fun bars(title: String, days: List<LocalDate>, values: List<Long?>, subtitle: String): LinearLayout {
        val card = ui.card(); card.addView(ui.text(title, 18f, true)); card.addView(ui.text(subtitle, 12f, false, ui.muted))
        val max = max(1L, values.filterNotNull().maxOrNull() ?: 0L)
        val graph = ui.row(); graph.gravity = android.view.Gravity.BOTTOM; graph.setPadding(0, dp(8), 0, dp(3))
        days.zip(values).forEach { (day, value) ->
            val bar = ui.column(); bar.gravity = android.view.Gravity.CENTER
            // The accessibility label uses the ISO form of the date and says "No record" for null,
            // not a zero duration.
            bar.contentDescription = "$day: ${value?.let(::duration) ?: "No record"}"
            val track = FrameLayout(card.context).apply { background = ui.round(ui.raised, 6) }
            // The fill height is 87dp scaled by value/max, with at least 3dp so short nights stay
            // visible. With a maximum of 8h, a 6h value fills about 65dp. Null and zero values
            // leave the track empty.
            if (value != null && value > 0) track.addView(View(card.context).also { it.background = ui.round(InteractionColors.readable(ui.accent, ui.raised, 3.0), 6) }, FrameLayout.LayoutParams(-1, maxOf(dp(3), (dp(87).toDouble() * value / max).toInt()), android.view.Gravity.BOTTOM))
            bar.addView(track, LinearLayout.LayoutParams(dp(17), dp(87)))
            // Hours are shown with one decimal, so 27_000_000 ms reads "7.5h". A missing record
            // reads "—" and zero reads "0.0h".
            val hours = value?.let { String.format(Locale.getDefault(), "%.1f", it / 3_600_000.0) + "h" } ?: "—"
            bar.addView(ui.text(hours, 10f, true, ui.muted)); bar.addView(ui.text(day.format(DateTimeFormatter.ofPattern("EEE")), 10f, false, ui.muted))
            graph.addView(bar, LinearLayout.LayoutParams(0, -2, 1f))
        }
        card.addView(graph); return card
    }

    /**
     * Builds seven columns whose heights scale with each session's recorded window against the
     * week's longest. Inside a column, stage segments split the whole bar height by their
     * durations relative to one another. Unclassified time gets no segment of its own. Below the
     * columns come the 30-day record counts and the REM/Deep comparison.
     */
    fun providerWeek(day: LocalDate, days: Map<LocalDate, SleepInsights.ProviderSession>): LinearLayout {
        val card = ui.card(); card.addView(ui.text("Your connected sleep patterns", 20f, true))
        val dates = SleepInsights.dates(day, 7); val reports = dates.map { dayDate -> days[dayDate]?.let(SleepInsights::stages) }
        val max = max(1L, reports.filterNotNull().maxOfOrNull { it.session.duration } ?: 0L)
        val graph = ui.row(); graph.gravity = android.view.Gravity.BOTTOM; graph.setPadding(0, dp(9), 0, dp(5))
        dates.zip(reports).forEach { (date, report) ->
            val column = ui.column(); column.gravity = android.view.Gravity.CENTER
            column.contentDescription = "$date: ${report?.let { "Reported window ${duration(it.session.duration)}, stage coverage ${it.classifiedPercent}%" } ?: "No record"}"
            val frame = FrameLayout(card.context).apply { background = ui.round(ui.raised, 7) }
            if (report != null) {
                val height = maxOf(dp(3), (dp(108).toDouble() * report.session.duration / max).toInt())
                frame.addView(ui.column().apply {
                    background = ui.round(ui.raised, 6); clipToOutline = true
                    SleepInsights.stageNames.forEach { stage ->
                        val duration = report.duration(stage)
                        // Stages with no time are skipped, because a zero-weight child would add
                        // nothing. A column whose stages are all zero shows only its raised
                        // background.
                        if (duration > 0) addView(View(card.context).also { it.setBackgroundColor(stageColors.getValue(stage)) }, LinearLayout.LayoutParams(-1, 0, duration.toFloat()))
                    }
                }, FrameLayout.LayoutParams(-1, height, android.view.Gravity.BOTTOM))
            }
            column.addView(frame, LinearLayout.LayoutParams(dp(22), dp(108)))
            column.addView(ui.text(date.format(DateTimeFormatter.ofPattern("EEE")), 10f, false, ui.muted)); graph.addView(column, LinearLayout.LayoutParams(0, -2, 1f))
        }
        card.addView(graph)
        card.addView(ui.text("Seven-day stage composition. The colors match the timeline above. Bars show recorded windows; gaps stay unknown.", 12f, false, ui.muted))
        // The comparison window is the seven dates anchored one day earlier than day. Only fully
        // classified sessions count there. The current session is day's own session, if any.
        val previous = SleepInsights.dates(day.minusDays(1), 7).mapNotNull { key -> days[key]?.let(SleepInsights::stages) }.filter { it.fullyClassified }; val current = days[day]?.let(SleepInsights::stages)
        val days30 = SleepInsights.dates(day, 30).mapNotNull { key -> days[key]?.let(SleepInsights::stages) }
        val complete = days30.count { it.fullyClassified }
        card.addView(ui.text("30-day records: ${days30.size} · complete stages: $complete", 13f, true, ui.muted))
        // A comparison appears only when today's session is fully classified and at least three
        // prior sessions report that stage. Minutes are truncated by Long division. For example,
        // 95 min against a prior average of 80 min gives "+15 min". A delta of zero also gets "+".
        if (current?.fullyClassified == true) listOf("REM", "Deep").forEach { stage ->
            val value = current.duration(stage)
            val prior = previous.map { it.duration(stage) }.filter { it > 0 }
            if (value > 0 && prior.size >= 3) { val delta = (value - prior.average().toLong()) / 60_000L; val sign = if (delta >= 0) "+" else ""
                card.addView(ui.text("$stage: ${duration(value)} · $sign$delta min vs your prior 7-day recorded average", 14f, true)) }
        }
        card.addView(ui.text("Personal comparisons use at least three complete prior sessions with that stage reported. They do not indicate a medical target or ideal percentage.", 12f, false, ui.muted))
        return card
    }

    /**
     * Collects journals for this week, the seven dates shifted back by seven days, and the last 30
     * dates. Missing days are dropped by mapNotNull, so counts and averages cover logged days
     * only.
     */
    fun journalProgress(day: LocalDate, journals: Map<LocalDate, SleepInsights.Journal>): LinearLayout {
        val card = ui.card(); val week = SleepInsights.dates(day, 7).mapNotNull(journals::get)
        val lastWeek = SleepInsights.dates(day.minusDays(7), 7).mapNotNull(journals::get); val month = SleepInsights.dates(day, 30).mapNotNull(journals::get)
        card.addView(ui.text("Your sleep rhythm", 20f, true))
        val summary = ui.row(); summary.gravity = android.view.Gravity.TOP
        metric(summary, "Days logged this week", "${week.size}/7")
        // The streak counts from day when it is logged, otherwise from the day before. An unlogged
        // morning that is still in progress therefore does not reset the count.
        metric(summary, "Recent consecutive days", SleepInsights.streak(journals.keys, if (journals.containsKey(day)) day else day.minusDays(1)).toString(), tint = 0xFF8EDFC4.toInt())
        card.addView(summary)
        // Averages are null when no day was logged, so the tiles show a dash instead of 0h.
        val averageWeek = week.takeIf { it.isNotEmpty() }?.map(SleepInsights.Journal::duration)?.average()?.toLong()
        val averageMonth = month.takeIf { it.isNotEmpty() }?.map(SleepInsights.Journal::duration)?.average()?.toLong()
        val durations = ui.row(); durations.gravity = android.view.Gravity.TOP
        metric(durations, "7-day in-bed average", duration(averageWeek))
        metric(durations, "30-day in-bed average", duration(averageMonth))
        card.addView(durations)
        val averageRating = SleepInsights.meanRating(week)
        card.addView(ui.text("Average rested feeling: ${averageRating?.let { "${oneDecimal(it)}/5" } ?: "Not rated"}", 15f, true))
        val current = SleepInsights.meanRating(week.filter { it.rested in 1..5 })
        val previous = SleepInsights.meanRating(lastWeek.filter { it.rested in 1..5 })
        // A week-over-week change is shown only when both means exist and each week has at least
        // three ratings within 1..5. "%+.1f" always prints a sign, so 3.8 against 3.2 reads
        // "+0.6".
        if (current != null && previous != null && week.count { it.rested in 1..5 } >= 3 && lastWeek.count { it.rested in 1..5 } >= 3) {
            val delta = current - previous
            val change = String.format(Locale.getDefault(), "%+.1f", delta)
            card.addView(ui.text("Compared with your previous week: $change rating points", 14f, false, ui.muted))
        } else card.addView(ui.text("Rate at least three mornings in each week to compare rested feelings.", 12f, false, ui.muted))
        // Cases are checked from the top. Seven or more logged days gives the full-week line,
        // three or more the building line, and anything fewer the generic line.
        val message = when {
            week.size >= 7 -> "A full week recorded. Notice what works for you."
            week.size >= 3 -> "You are building a useful picture of your routine."
            else -> "Every check-in helps you learn your own patterns."
        }
        card.addView(ui.text(message, 15f, true, ui.positive))
        card.addView(ui.text("Missing days are excluded from averages. Progress rewards logging, not sleeping longer.", 12f, false, ui.muted))
        return card
    }

    fun patternCard(day: LocalDate, journals: Map<LocalDate, SleepInsights.Journal>): LinearLayout {
        val card = ui.card(); card.addView(ui.text("What affects your mornings?", 20f, true))
        // Patterns come from journals in the 30-date window. At most the first four are shown, in
        // the order SleepInsights.patterns returns them.
        val patterns = SleepInsights.patterns(SleepInsights.dates(day, 30).mapNotNull(journals::get))
        if (patterns.isEmpty()) card.addView(ui.text("Optional check-ins can show patterns in your rested ratings. Confirm factors and rate at least three mornings with and three without a factor.", 14f, false, ui.muted))
        else patterns.take(4).forEach { pattern ->
            card.addView(ui.divider()); card.addView(ui.text(pattern.tag, 15f, true))
            // The ${" "} piece inserts a plain space between the count and "days".
            card.addView(ui.text("With: ${oneDecimal(pattern.withMean)}/5 (${pattern.withCount}${" "}days) · Without: ${oneDecimal(pattern.withoutMean)}/5 (${pattern.withoutCount} days)", 14f))
        }
        card.addView(ui.text("30-day personal observations only. Differences do not prove cause and are not health advice.", 12f, false, ui.muted))
        return card
    }

    /**
     * Each section runs only when its flag is set. In each dangling if/else, the else belongs to
     * the inner null or empty check, so a disabled section adds nothing at all.
     */
    fun motionCard(report: SleepInsights.MotionReport?, clips: List<String>?, motionEnabled: Boolean = true, recordingEnabled: Boolean = true): LinearLayout {
        val card = ui.card(); card.addView(ui.text(if (motionEnabled && recordingEnabled) "Movement & sound" else if (motionEnabled) "Movement" else "Sound", 20f, true))
        if (motionEnabled) if (report == null || report.bins.isEmpty()) card.addView(ui.text("No device-motion samples for this report.", 14f, false, ui.muted))
        else {
            card.addView(ui.text("${report.observed} sampled movement minutes", 19f, true, ui.accent))
            card.addView(ui.text("Quiet: ${report.quiet} · Restless: ${report.restless} · Active: ${report.active} · Unknown: ${report.unknown}", 14f))
            val strip = ui.row()
            // Categories with a zero count are filtered out, so the strip divides its width among
            // the present categories by their counts.
            listOf(
                report.quiet to ui.positive, report.restless to ui.accent,
                report.active to ui.warning, report.unknown to ui.stroke
            ).filter { it.first > 0 }.forEach { (weight, color) ->
                strip.addView(View(card.context).also { it.background = ui.round(color, 3) }, LinearLayout.LayoutParams(0, dp(15), weight.toFloat()))
            }
            card.addView(strip)
            card.addView(ui.text("Motion timeline", 15f, true))
            card.addView(MotionChart(context, report, ui.positive, ui.accent, ui.warning, ui.stroke, ui.raised).apply {
                contentDescription = UiLocale.text(context, "Phone movement timeline; durations above")
            }, LinearLayout.LayoutParams(-1, dp(48)))
            val labels = ui.row()
            // The left label is one minute before the first bin's end, and the right label is the
            // last bin's end. first() and last() are reached only after the empty check above.
            labels.addView(ui.text(clock(report.bins.first().end - 60_000L), 11f, false, ui.muted), LinearLayout.LayoutParams(0, -2, 1f)); labels.addView(ui.text(clock(report.bins.last().end), 11f, false, ui.muted)); card.addView(labels)
            card.addView(ui.text("Motion categories describe the phone, not sleep stages or awakenings. Unsampled time is not counted.", 12f, false, ui.muted))
        }
        if (recordingEnabled) if (clips == null) card.addView(ui.text("No completed report window to associate with sound clips.", 12f, false, ui.muted))
        else { card.addView(ui.divider()); card.addView(ui.text("${clips.size} retained sound-triggered clips", 16f, true))
            // Clips are grouped by identical label, and each distinct label gets one row with its
            // count.
            clips.groupingBy { it }.eachCount().forEach { (label, count) -> card.addView(ui.text("$label · $count", 13f, false, ui.muted)) }
            card.addView(ui.text("These are retained clips within the report window, not total noise or confirmed snoring. Zero clips does not prove silence.", 12f, false, ui.muted)) }
        return card
    }
}
