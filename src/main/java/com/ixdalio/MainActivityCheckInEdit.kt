/*
 * Turns a one-argument string callback into a call to MainActivity.applyCheckInEdit, passing the
 * entered note after the rating, factors, tags, date, time, zone, views and journal captured at
 * construction.
 */
package com.ixdalio

import android.widget.LinearLayout
import java.time.LocalDate
import java.time.ZoneId

/**
 * Every invoke reuses the same captured values, so only the note differs from one call to the
 * next.
 */
class MainActivityCheckInEdit(private val activity: MainActivity, private val rating: Int, private val layout: LinearLayout, private val factors: List<String>, private val zone: ZoneId, private val time: Long, private val tags: List<String>, private val date: LocalDate, private val ui: SleepReportUi, private val innerLayout: LinearLayout, private val journal: SleepInsights.Journal) : (String) -> Any? {
    override fun invoke(note: String): Any? {
        // Forwards every captured value plus the note to applyCheckInEdit.
        return MainActivity.applyCheckInEdit(activity, rating, layout, factors, zone, time, tags, date, ui, innerLayout, journal, note)
    }
}
