package com.ixdalio

import java.time.ZonedDateTime

class MainActivityPlanningSortedBy : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Orders pairs by their ZonedDateTime first element, earliest first; the second element is
        // ignored.
        return compareValues((a as Pair<*, *>).first as ZonedDateTime, (b as Pair<*, *>).first as ZonedDateTime)
    }
}
