package com.ixdalio

class MainActivityFeatureGuideSortedBy(private val initial: String) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // The topic whose title equals initial maps to 0 and sorts first; all other topics compare
        // equal.
        return compareValues(if ((a as FeatureGuide.Topic).title != initial) 1 else 0, if ((b as FeatureGuide.Topic).title != initial) 1 else 0)
    }
}
