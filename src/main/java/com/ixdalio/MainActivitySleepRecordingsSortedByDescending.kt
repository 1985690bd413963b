/*
 * Orders files newest first by swapping the operands; files whose time reads 0, such as missing
 * ones, sort last.
 */
package com.ixdalio

import java.io.File

class MainActivitySleepRecordingsSortedByDescending : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
