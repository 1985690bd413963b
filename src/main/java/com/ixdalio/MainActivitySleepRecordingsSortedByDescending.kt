package com.ixdalio

import java.io.File

class MainActivitySleepRecordingsSortedByDescending : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Comparing b before a sorts newest first; missing files report 0 and sort last.
        return compareValues((b as File).lastModified(), (a as File).lastModified())
    }
}
