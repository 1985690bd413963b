/*
 * Handles alarm broadcasts: it finds the alarm by its "id" extra and compares the "epoch" extra
 * with the epoch stored for that kind of trigger, so broadcasts for an occurrence that was
 * rescheduled or cleared do nothing. Smart-wake and pre-alarm actions are handled first and return
 * early. Backup, snooze and main triggers update stored state before ringing: they clear the
 * matched epoch, reschedule repeating alarms and disable one-shots. It then starts RingService,
 * records history, refreshes the widget and logs telemetry.
 */
package com.ixdalio

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val id = i.getIntExtra("id", -1)
        val store = AlarmStore(c)
        val a = store.find(id) ?: return
        val epoch = i.getLongExtra("epoch", 0L)
        if (i.action == "com.ixdalio.SMART") {
            // Rings only inside the 45 minutes before the scheduled time. For example, with an
            // epoch of 07:00 the window runs from 06:15 up to just before 07:00. This branch
            // changes no stored fields.
            if (a.kind == "smart_wake" && a.enabled && epoch == a.scheduledEpoch &&
                System.currentTimeMillis() < epoch &&
                System.currentTimeMillis() >= epoch - 45L * 60L * 1000L) try {
                c.startForegroundService(Intent(c, RingService::class.java).putExtra("id", id))
                AlarmHistory.record(c, a, "smart_ring")
            } catch (_: Exception) { Telemetry.error(c, "playback_error") }
            return
        }
        if (i.action == "com.ixdalio.PRE") {
            if (a.enabled && epoch > 0L && epoch == a.preEpoch) {
                // Clearing preEpoch first means a repeated broadcast with the same epoch no longer
                // matches.
                store.update(id) { it.copy(preEpoch = 0L) }
                val n = c.getSystemService(NotificationManager::class.java)
                // On API 33+ the notice is skipped when POST_NOTIFICATIONS is not granted;
                // preEpoch is still cleared.
                if (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    n.createNotificationChannel(NotificationChannel("gentle_pre", "Gentle pre-alarm", NotificationManager.IMPORTANCE_DEFAULT))
                    // The alarm's label is shown only once the user is unlocked; before that the
                    // app name is used.
                    val label = if (c.getSystemService(UserManager::class.java).isUserUnlocked) a.label else "IxdaLio"
                    try {
                        n.notify("pre-alarm", id, Notification.Builder(c, "gentle_pre").setSmallIcon(R.drawable.ic_alarm)
                            .setContentTitle("Upcoming alarm").setContentText("$label \u00b7 in ${a.preMinutes} min").setAutoCancel(true).build())
                    } catch (_: SecurityException) {}
                }
            }
            return
        }
        val backup = i.action == "com.ixdalio.BACKUP"
        val snoozed = i.action == "com.ixdalio.SNOOZE"
        if (backup) {
            // Only the currently stored backup epoch is honoured, and zero never matches.
            if (epoch <= 0L || epoch != a.backupEpoch) return
            store.update(id) { it.copy(snoozeUsed = 0, backupEpoch = 0L, backupForEpoch = 0L) }
            // Reads backupForEpoch from the snapshot taken before the update above, so it still
            // holds the guarded occurrence. If that occurrence is still the scheduled one, the
            // alarm moves on: a repeating alarm is rescheduled, and a one-shot is cancelled and
            // disabled.
            if (a.scheduledEpoch == a.backupForEpoch) {
                if (a.repeats()) AlarmEngine.schedule(c, a, true)
                else { AlarmEngine.cancel(c, id); store.update(id) { it.copy(enabled = false) } }
            }
        } else {
            // A snooze must match snoozeEpoch and a main trigger must match scheduledEpoch; unset
            // (zero) epochs are rejected.
            if (epoch <= 0L || epoch != if (snoozed) a.snoozeEpoch else a.scheduledEpoch) return
            // A pending snooze still rings even when the alarm has been disabled.
            if (!snoozed && !a.enabled) return
            if (snoozed) store.update(id) { it.copy(snoozeEpoch = 0L) }
            else if (a.repeats()) {
                // Resets skipDate and the snooze count for the next occurrence before
                // rescheduling.
                store.update(id) { it.copy(skipDate = "", snoozeUsed = 0) }
                AlarmEngine.schedule(c, a, true)
            } else store.update(id) { it.copy(enabled = false, skipDate = "", scheduledEpoch = 0L, snoozeUsed = 0, preEpoch = 0L) }
        }
        // Stored state has already advanced, so if starting the service throws, the alarm is not
        // retried and the failure is recorded as delivery_error.
        try {
            c.startForegroundService(Intent(c, RingService::class.java).putExtra("id", id))
            AlarmHistory.record(c, a, if (backup) "backup_ring" else "ring")
        } catch (_: Exception) {
            Telemetry.error(c, "playback_error")
            AlarmHistory.record(c, a, "delivery_error")
        }
        // Widget failures are swallowed so the telemetry below still runs.
        try { AlarmWidget.update(c) } catch (_: Exception) {}
        Telemetry.event(c, "alarm_triggered")
        // Timer-like and focus kinds log a completion event in addition to alarm_triggered.
        when (a.kind) {
            "nap", "break", "timer" -> Telemetry.event(c, "timer_completed")
            "focus" -> Telemetry.event(c, "focus_completed")
        }
    }
}
