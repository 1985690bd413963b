/*
 * Draws single-choice list rows so that only the row at the fixed selected index uses the
 * activity's selected ink and surface, while every other row gets the normal ink, a muted check
 * mark and the plain surface.
 */
package com.ixdalio

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

class MainActivityChoiceRowThemedAdapter(private val activity: MainActivity, labels: List<String>, private val selected: Int) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, labels) {
    override fun getView(index: Int, reusable: View?, parent: ViewGroup): View {
        val view = super.getView(index, reusable, parent) as CheckedTextView
        // A selected index outside the list leaves every row drawn as unselected.
        val active = index == selected
        val ink = if (active) activity.ui.selectedInk else activity.ui.ink
        view.setTextColor(ink)
        view.checkMarkTintList = ColorStateList.valueOf(if (active) activity.ui.selectedInk else activity.ui.muted)
        // Only the selected row passes a non-null third argument to ripple: the accent colour
        // passed through InteractionColors.readable against the selected surface with 3.0.
        view.background = activity.ui.ripple(if (active) activity.ui.selectedSurface else activity.ui.surface, 10, if (active) InteractionColors.readable(activity.ui.accent, activity.ui.selectedSurface, 3.0) else null, ink)
        return view
    }
}
