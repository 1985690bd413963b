/*
 * Turns a string callback into a call to MainActivity.applyReportChoice, passing the chosen name
 * after the index, count, habits, events, date, time, zone and layout captured at construction.
 */
package com.ixdalio

import android.widget.LinearLayout
import java.time.LocalDate
import java.time.ZoneId

internal class MainActivityReportChoice(private val activity: MainActivity, private val index: Int, private val layout: LinearLayout, private val habits: List<ReportMetrics.Habit>, private val zone: ZoneId, private val time: Long, private val date: LocalDate, private val count: Int, private val events: List<ReportMetrics.Event>) : (String) -> Any? {
    override fun invoke(name: String): Any? {
        return MainActivity.applyReportChoice(activity, index, layout, habits, zone, time, date, count, events, name)
    }
}
