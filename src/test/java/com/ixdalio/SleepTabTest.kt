/*
 * Drives the Sleep tab through the running activity by tapping visible labels. Each test then
 * checks what reached storage, the alarm manager, notifications or the sound service, through
 * shown text, stored objects or Robolectric shadows. Receivers and SoundscapeService are run by
 * hand with the intents the tab produced, including a boot replay that must re-arm the bedtime
 * alarm.
 */
package com.ixdalio

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaPlayer
import android.widget.SeekBar
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Sleep tab's journal, plan and prompts, report and sound mixer. */
class SleepTabTest : AppTest() {
    /**
     * The journal's start time is kept here under sleep_start, so a test can backdate a night
     * instead of waiting.
     */
    private fun daily() = app.getSharedPreferences("daily_tools", 0)

    @Test fun journalCheckInShowsInTheMorningReport() {
        launch(); tap("Sleep"); tap("Start sleep journal")
        assertTrue(shows("Session active since "))
        // The night began seven hours and forty minutes ago.
        daily().edit().putLong("sleep_start", System.currentTimeMillis() - (7 * 60 + 40) * 60_000L).commit()
        tap("End sleep journal"); tap("4"); tap("Exercise"); type("Note", "Slept well"); confirm()
        assertTrue(shows("4/5") && shows("Exercise") && shows("Slept well") && shows("7h 40m"))
        assertTrue(shows("Sleep plan match"))
        tap("Edit sleep check-in"); tap("2"); confirm()
        assertTrue(shows("2/5"))
        tap("Overview"); tap("Clear sleep data"); confirm()
        assertTrue(LocalTools.sessions(app).isEmpty())
    }

    @Test fun bedtimeReminderArmsPostsAndComesBackAfterBoot() {
        launch(); tap("Sleep"); tap("Set bedtime"); time(22, 45)
        assertTrue(shows("Planned in-bed window: 22:45 → 06:30"))
        tap("Set wake alarm")
        // Set wake alarm must save exactly one alarm, labelled Wake up, at the plan's 06:30 on all
        // seven days (127).
        assertEquals(listOf("Wake up", 6, 30, 127), store().all().single().let { listOf(it.label, it.hour, it.minute, it.days) })
        // Disarms everything first, so the only armed alarm after the switch is the bedtime
        // reminder.
        alarms().scheduledAlarms.toList().forEach { app.getSystemService(android.app.AlarmManager::class.java).cancel(it.operation!!) }
        tap("Bedtime reminder")
        val armed = alarms().scheduledAlarms.single()
        val at = java.time.Instant.ofEpochMilli(armed.triggerAtTime).atZone(java.time.ZoneId.systemDefault())
        assertEquals(listOf(22, 45), listOf(at.hour, at.minute))
        // Hands the armed intent straight to the receiver, as the alarm manager would at 22:45.
        BedtimeNotifications().onReceive(app, shadowOf(armed.operation).savedIntent)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(R.drawable.ic_bedtime_notification, n.smallIcon.resId)
        assertEquals("journal_start", shadowOf(n.actions.single().actionIntent).savedIntent.getStringExtra("entry"))
        // A reboot forgets armed alarms and their PendingIntents.
        alarms().scheduledAlarms.toList().forEach { app.getSystemService(android.app.AlarmManager::class.java).cancel(it.operation!!); it.operation!!.cancel() }
        RestoreReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarms().scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == BedtimeNotifications.BEDTIME })
    }

    @Test fun reportNavigatesDays() {
        launch("report")
        val today = LocalDate.now()
        tap("‹")
        assertTrue(shows("Your sleep history"))
        tap("›")
        assertTrue(shows("Your night, understood"))
        assertEquals(today, LocalDate.now())
    }

    @Test fun mixerPlaysRecordingsAndNoiseWithTheLevelsAndStopsThem() {
        launch(); tap("Sleep"); tap("Sounds")
        // Each SeekBar is found by its content description, the sound's name, and set directly.
        mapOf("rain" to 40, "Pink noise" to 30, "Brown noise" to 20).forEach { (k, v) -> views().filterIsInstance<SeekBar>().first { it.contentDescription == k }.progress = v }
        assertTrue(shows("40%"))
        type("Minutes (1 to 120)", "45"); tap("Play local sound mix")
        val start = shadowOf(app).nextStartedService
        // -1 is the fallback for a missing extra, so wind reading 0 shows the start intent carries
        // unset sounds as 0.
        assertEquals(listOf(40, 30, 20, 45, 0), listOf(start.getIntExtra("rain", -1), start.getIntExtra("Pink noise", -1), start.getIntExtra("Brown noise", -1), start.getIntExtra("minutes", -1), start.getIntExtra("wind", -1)))
        val service = Robolectric.buildService(SoundscapeService::class.java, start).create().startCommand(0, 1)
        // Reads the service's private players and noises lists by reflection: one MediaPlayer for
        // the recording and one AudioTrack for each of the two noises.
        fun <T> held(name: String) = SoundscapeService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service.get()) as List<T>
        val player = held<MediaPlayer>("players").single(); val tracks = held<AudioTrack>("noises").toList()
        assertTrue(SoundscapeService.isPlaying() && player.isPlaying)
        assertEquals(listOf(AudioTrack.PLAYSTATE_PLAYING, AudioTrack.PLAYSTATE_PLAYING), tracks.map { it.playState })
        tap("Stop sound mix")
        val stop = shadowOf(app).nextStartedService
        assertEquals("stop", stop.action)
        // The stop intent goes to the same service instance with a new start id. The service must
        // stop itself, and destroy must then end the player and uninitialize both tracks.
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertTrue(!SoundscapeService.isPlaying() && shadowOf(player).state == org.robolectric.shadows.ShadowMediaPlayer.State.END)
        assertEquals(listOf(AudioTrack.STATE_UNINITIALIZED, AudioTrack.STATE_UNINITIALIZED), tracks.map { it.state })
    }
}
