package com.ixdalio

import android.widget.LinearLayout
import java.time.LocalDate
import java.time.ZoneId

class MainActivityLambda200(private val activity: MainActivity, private val index: Int, private val layout: LinearLayout, private val items: List<Any?>, private val zone: ZoneId, private val time: Long, private val date: LocalDate, private val count: Int, private val extra: List<Any?>) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // The argument must be a String; null or any other type throws ClassCastException before
        // applyLambda200 runs.
        return MainActivity.applyLambda200(activity, index, layout, items, zone, time, date, count, extra, p1 as String)
    }
}
