package com.ixdalio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Restores alarm and bedtime schedules and refreshes the widget. */
class RestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A manual clock change is handled the same way as a timezone change.
        val tzChanged = intent.action == Intent.ACTION_TIMEZONE_CHANGED ||
            intent.action == Intent.ACTION_TIME_CHANGED
        AlarmEngine.restore(context, tzChanged)
        BedtimeNotifications.restore(context, tzChanged)
        // Widget refresh failures are ignored.
        try {
            // This runs after both restores, so a widget failure cannot stop rescheduling.
            AlarmWidget.update(context)
        } catch (_: Exception) {
        }
    }
}
