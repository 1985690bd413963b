package com.ixdalio

import android.widget.LinearLayout
import java.time.LocalDate
import java.time.ZoneId

class MainActivityLambda260(private val activity: MainActivity, private val index: Int, private val layout: LinearLayout, private val items: List<Any?>, private val zone: ZoneId, private val time: Long, private val extra: List<Any?>, private val date: LocalDate, private val ui: SleepReportUi, private val innerLayout: LinearLayout, private val journal: SleepInsights.Journal) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Forwards every captured value plus the argument to applyLambda260; a null or non-String
        // argument throws ClassCastException first.
        return MainActivity.applyLambda260(activity, index, layout, items, zone, time, extra, date, ui, innerLayout, journal, p1 as String)
    }
}
