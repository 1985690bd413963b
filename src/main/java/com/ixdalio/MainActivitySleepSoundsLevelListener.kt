/*
 * Mirrors a sleep sounds seek bar's raw progress in a label, so progress 40 shows 40%; the touch
 * callbacks do nothing.
 */
package com.ixdalio

import android.widget.SeekBar
import android.widget.TextView

class MainActivitySleepSoundsLevelListener(private val percentage: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar, value: Int, byUser: Boolean) {
        percentage.text = "${value}%"
    }

    override fun onStartTrackingTouch(bar: SeekBar) {
    }

    override fun onStopTrackingTouch(bar: SeekBar) {
    }
}
