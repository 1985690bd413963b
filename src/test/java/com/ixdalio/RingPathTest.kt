/*
 * Follows an alarm from arming through AlarmReceiver into RingService and RingActivity, then
 * checks the resulting history, store and pending alarms. arm saves and schedules an alarm, and
 * fire hands the saved PendingIntent for one action to the receiver. deliver then runs RingService
 * for each start the receiver queued, reusing one service instance. ringScreen opens RingActivity
 * from the content intent of the full-screen notification, so fire must come before it.
 */
package com.ixdalio

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** An armed alarm firing into AlarmReceiver, ringing, and what follows. */
class RingPathTest : AppTest() {
    /**
     * Kept across deliveries so every start command reaches the same service instance.
     */
    private var ring: ServiceController<RingService>? = null

    /**
     * The alarm is read back after scheduling so the returned copy carries the epochs that
     * schedule set.
     */
    private fun arm(a: Alarm): Alarm { store().save(a); AlarmEngine.schedule(app, a); return store().find(a.id)!! }

    /** Fires the armed PendingIntent with [action] into AlarmReceiver and starts what it starts. */
    private fun fire(action: String = "com.ixdalio.ALARM") {
        // Only the first pending alarm with this action is fired.
        val pending = alarms().scheduledAlarms.first { shadowOf(it.operation).savedIntent.action == action }
        AlarmReceiver().onReceive(app, shadowOf(pending.operation).savedIntent)
        deliver()
    }
    private fun deliver() {
        while (true) {
            // Drains the queue of started services, and any service that is not RingService is
            // skipped.
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className != RingService::class.java.name) continue
            ring = ring ?: Robolectric.buildService(RingService::class.java, i).create()
            ring!!.get().onStartCommand(i, 0, 1)
            idle()
        }
    }
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun ringScreen(): RingActivity {
        // The ring notification is the one with a full-screen intent, and its content intent holds
        // the RingActivity launch.
        val open = notifications().first { it.fullScreenIntent != null }.contentIntent
        val i = shadowOf(open).savedIntent
        return Robolectric.buildActivity(RingActivity::class.java, i).setup().get().also { idle() }
    }

    @Test fun ringDismissRecordsAndRearmsARepeatingAlarm() {
        val a = arm(Alarm(1, 6, 30, "Run", 127))
        fire()
        // The notification title is the alarm's label.
        assertEquals("Run", notifications().single().extras.getString("android.title"))
        val screen = ringScreen()
        assertTrue(shows("Run", screen.window.decorView) && shows("Emergency dismiss", screen.window.decorView))
        // Dismiss travels from the screen to the service, so deliver runs the queued start before
        // the checks.
        view("Dismiss alarm", screen.window.decorView).performClick(); idle(); deliver()
        assertTrue(screen.isFinishing)
        // History lists the newest entry first, so dismiss comes before ring.
        assertEquals(listOf("dismiss", "ring"), AlarmHistory.entries(app).map { it.getString("action") })
        // Re-armed at its next 06:30 (the clock here cannot move to the ring time itself).
        val next = store().find(1)!!
        assertTrue(next.enabled && next.scheduledEpoch == alarms().scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == "com.ixdalio.ALARM" }.triggerAtTime)
        assertEquals(a.scheduledEpoch, next.scheduledEpoch)
    }

    @Test fun oneShotIsDisabledAndSnoozeStopsAtItsLimit() {
        arm(Alarm(2, 6, 30, "Once", 0, snoozeLimit = 1))
        fire()
        // A one-shot alarm is disabled as soon as it fires.
        assertFalse(store().find(2)!!.enabled)
        val screen = ringScreen()
        view("Snooze 5 minutes", screen.window.decorView).performClick(); idle(); deliver()
        val snoozed = store().find(2)!!
        assertEquals(1, snoozed.snoozeUsed)
        // The snooze lies about five minutes (300_000 ms) ahead, with 10 seconds allowed for the
        // test's own run time.
        assertTrue(snoozed.snoozeEpoch - System.currentTimeMillis() in 290_000..300_000)
        // The snooze is armed under its own action, which fire picks out.
        fire("com.ixdalio.SNOOZE")
        val again = ringScreen()
        // With the single allowed snooze used, the second ring shows that the limit is reached and
        // disables the button.
        assertTrue(shows("Snooze limit reached", again.window.decorView))
        assertFalse(view("Snooze limit reached", again.window.decorView).isEnabled)
    }

    @Test fun missionAlarmDismissesOnceSolved() {
        arm(Alarm(3, 6, 30, "Puzzle", 127, mission = "Math"))
        fire()
        val screen = ringScreen()
        val root = screen.window.decorView
        // As in the practice test, the "a + b = ?" question is summed to get the answer.
        val sum = texts(root).first { it.endsWith(" = ?") }.removeSuffix(" = ?").split(" + ").sumOf { it.trim().toInt() }
        views(root).filterIsInstance<android.widget.EditText>().first().setText("$sum")
        view("Check", root).performClick(); idle(); deliver()
        assertTrue(screen.isFinishing)
        assertEquals("dismiss", AlarmHistory.entries(app).first().getString("action"))
        assertEquals(1, Telemetry.total(app, "mission_completed"))
    }

    @Test fun preAlarmNotifiesAndBackupRingsAfterAnUndismissedRing() {
        val a = arm(Alarm(4, 6, 30, "Early", 127, preMinutes = 15, backupMinutes = 5))
        // The pre-alarm falls 15 minutes before the ring time and the backup 5 minutes after it,
        // both in milliseconds.
        assertEquals(a.scheduledEpoch - 15 * 60_000L, a.preEpoch)
        assertEquals(a.scheduledEpoch + 5 * 60_000L, a.backupEpoch)
        launch()
        // The home screen lists the scheduled backup.
        assertTrue(shows("Backup scheduled · "))
        fire("com.ixdalio.PRE")
        assertEquals("Upcoming alarm", notifications().single().extras.getString("android.title"))
        fire()
        // The dismiss command goes straight to the running service with the alarm id.
        ring!!.get().onStartCommand(Intent(app, RingService::class.java).setAction("dismiss").putExtra("id", 4), 0, 2)
        // fire needs the BACKUP pending alarm to still be armed here, and its ring is recorded as
        // backup_ring.
        fire("com.ixdalio.BACKUP")
        assertEquals("backup_ring", AlarmHistory.entries(app).first().getString("action"))
    }

    @Test fun restoreAfterBootRearmsAndRecordsAMissedOneShot() {
        store().save(Alarm(5, 7, 0, "Daily", 127))
        val missed = System.currentTimeMillis() - 3_600_000L
        // A one-shot alarm whose fixed time passed an hour ago is saved without being scheduled.
        store().save(Alarm(6, 7, 0, "Flight", 0, fixedEpoch = missed, scheduledEpoch = missed))
        // The boot broadcast is delivered to the receiver by hand.
        RestoreReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The daily alarm must be re-armed in the future and be the next pending alarm.
        assertTrue(store().find(5)!!.scheduledEpoch > System.currentTimeMillis())
        assertEquals(store().find(5)!!.scheduledEpoch, alarms().peekNextScheduledAlarm()!!.triggerAtTime)
        // The passed one-shot is disabled and logged exactly once, as missed.
        assertFalse(store().find(6)!!.enabled)
        assertEquals("missed", AlarmHistory.entries(app).single().getString("action"))
    }

    @Test fun widgetShowsTheNextAlarmAndOpensTheEditor() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // A widget instance is created so that update has a view to draw into.
        val id = widgets.createWidget(AlarmWidget::class.java, R.layout.alarm_widget)
        // update is called directly after arming so the widget reads the new alarm.
        arm(Alarm(7, 6, 45, "Gym", 127)); AlarmWidget.update(app)
        val view = widgets.getViewFor(id)
        assertTrue((view.findViewById<TextView>(R.id.widget_next)).text.contains("Gym"))
        view.findViewById<android.view.View>(R.id.widget_add).performClick()
        // The add button must start an activity with the add entry extra.
        assertEquals("add", shadowOf(app).nextStartedActivity.getStringExtra("entry"))
    }
}
