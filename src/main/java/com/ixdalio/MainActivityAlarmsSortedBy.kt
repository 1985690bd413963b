package com.ixdalio

class MainActivityAlarmsSortedBy : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Orders alarms by minutes since midnight, so 7:30 becomes 450.
        return compareValues(((a as Alarm).hour * 60 + (a as Alarm).minute), ((b as Alarm).hour * 60 + (b as Alarm).minute))
    }
}
