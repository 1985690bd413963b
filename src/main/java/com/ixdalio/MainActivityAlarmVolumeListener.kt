/*
 * Keeps a text label in step with an alarm volume seek bar; the touch callbacks do nothing.
 */
package com.ixdalio

import android.widget.SeekBar
import android.widget.TextView

class MainActivityAlarmVolumeListener(private val volumeText: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
        // The label is progress plus ten, so progress 0 shows 10% and progress 50 shows 60%.
        volumeText.text = "Sound volume · ${value + 10}%"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
