/*
 * Orders date-and-label pairs by their ZonedDateTime alone, earliest first; the labels never break
 * ties.
 */
package com.ixdalio

import java.time.ZonedDateTime

class MainActivityPlanningSortedBy : Comparator<Pair<ZonedDateTime, String>> {
    override fun compare(a: Pair<ZonedDateTime, String>, b: Pair<ZonedDateTime, String>): Int {
        return compareValues(a.first, b.first)
    }
}
