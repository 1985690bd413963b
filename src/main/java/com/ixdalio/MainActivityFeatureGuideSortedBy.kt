/*
 * Moves topics whose title equals the initial title to the front; all other topics compare equal,
 * so a stable sort keeps their order.
 */
package com.ixdalio

class MainActivityFeatureGuideSortedBy(private val initial: String) : Comparator<FeatureGuide.Topic> {
    override fun compare(a: FeatureGuide.Topic, b: FeatureGuide.Topic): Int {
        return compareValues(if (a.title != initial) 1 else 0, if (b.title != initial) 1 else 0)
    }
}
