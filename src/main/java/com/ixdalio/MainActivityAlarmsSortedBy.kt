/*
 * Orders alarms earliest first by minutes after midnight, so 7:30 counts as 450.
 */
package com.ixdalio

class MainActivityAlarmsSortedBy : Comparator<Alarm> {
    override fun compare(a: Alarm, b: Alarm): Int {
        return compareValues(a.hour * 60 + a.minute, b.hour * 60 + b.minute)
    }
}
