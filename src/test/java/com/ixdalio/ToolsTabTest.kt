/*
 * Covers the Focus and Tools tabs: pomodoro, timer and stopwatch, habits, world clocks, agenda,
 * notes and the morning studio. Timed features are checked by the alarm they save to the store and
 * arm with the alarm manager. Firing the armed intent through AlarmReceiver by hand must add one
 * completion to Telemetry.
 */
package com.ixdalio

import android.content.Intent
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Focus and Tools tabs. */
class ToolsTabTest : AppTest() {
    @Test fun pomodoroPausesResumesAndRings() {
        launch(); tap("Focus"); tap("Pomodoro")
        // A pomodoro saves one focus alarm lasting 25 minutes, and the countdown already shows
        // 24:5x.
        val a = store().all().single()
        assertEquals(listOf("focus", 25), listOf(a.kind, a.durationMinutes))
        assertTrue(shows("Pomodoro · 25 min") && shows("24:5"))
        tap("Pause")
        // Pausing cancels the armed alarm, and a boot while paused must not bring it back.
        assertEquals(0, alarms().scheduledAlarms.size); assertTrue(shows("Paused"))
        // A reboot while paused arms nothing.
        RestoreReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(0, alarms().scheduledAlarms.size)
        tap("Resume")
        val armed = alarms().peekNextScheduledAlarm()!!
        // The resumed trigger must fall 24 to 25 minutes ahead, in line with the time left on the
        // countdown.
        assertTrue(armed.triggerAtTime - System.currentTimeMillis() in 24 * 60_000L..25 * 60_000L)
        AlarmReceiver().onReceive(app, shadowOf(armed.operation).savedIntent)
        assertEquals(1, Telemetry.total(app, "focus_completed"))
    }

    @Test fun timerAndStopwatch() {
        launch("tools"); type("Minutes", "3"); tap("Start timer")
        assertEquals("timer", store().all().single().kind)
        AlarmReceiver().onReceive(app, shadowOf(alarms().peekNextScheduledAlarm()!!.operation).savedIntent)
        assertEquals(1, Telemetry.total(app, "timer_completed"))
        tap("Start / pause"); assertTrue(LocalTools.stopwatchRunning(app))
        tap("Lap"); assertTrue(shows("Lap 1 · "))
        // Reset must clear the laps and set the stopwatch's elapsed time to 0.
        tap("Reset stopwatch"); assertFalse(shows("Lap 1 · ")); assertEquals(0L, LocalTools.stopwatch(app))
    }

    @Test fun habitCheckedTodayHasAStreakAndAReminder() {
        launch("tools"); tap("Routines")
        type("Habit", "Stretch")
        val weekday = LocalDate.now().dayOfWeek.value
        // ISO day values run 1 for Monday to 7 for Sunday, the order of these labels. Index i + 1
        // therefore skips only today's chip.
        listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su").forEachIndexed { i, d -> if (i + 1 != weekday) tap(d) }
        tap("Add habit"); tap("Done today")
        assertTrue(shows("Streak: 1"))
        tap("Add reminder"); time(7, 30)
        // The reminder is one stored habit alarm with one armed trigger. Removing the habit must
        // delete both.
        assertEquals("habit", store().all().single().kind); assertEquals(1, alarms().scheduledAlarms.size)
        assertTrue(shows("Reminder · 07:30"))
        tap("Remove")
        assertTrue(LocalTools.habits(app).isEmpty()); assertEquals(0, alarms().scheduledAlarms.size)
    }

    @Test fun worldClockAddsKnownZonesOnly() {
        launch("tools"); tap("Clocks")
        type("Time zone, e.g. Europe/Paris", "Mars/Base"); tap("Add time zone")
        // An id the time-zone database does not know, such as Mars/Base, is not stored.
        assertFalse(LocalTools.zones(app).contains("Mars/Base"))
        type("Time zone, e.g. Europe/Paris", "Europe/Paris"); tap("Add time zone")
        assertTrue(shows("Europe/Paris"))
        tap("Remove Europe/Paris"); assertFalse(shows("Europe/Paris"))
        tap("Open night clock"); assertTrue(shows("Close"))
    }

    @Test fun agendaOrdersTasksAndReminders() {
        launch("tools"); tap("Plan")
        type("Task", "Pay rent"); tap("Add task")
        type("Reminder", "Call mom"); tap("Add reminder"); time(23, 59)
        val agenda = texts().dropWhile { !it.startsWith("Agenda") }
        val task = agenda.indexOfFirst { it.contains("Pay rent") }; val call = agenda.indexOfFirst { it.contains("Call mom") }
        // The task must come before the 23:59 reminder in the texts that follow the Agenda
        // heading.
        assertTrue(task in 0 until call)
        assertEquals("reminder", store().all().single().kind)
    }

    @Test fun notesSaveEditDelete() {
        launch("tools"); tap("Notes")
        type("Title", "Idea"); type("Note", "Solar lamp"); tap("Save note")
        tap("Edit note"); type("Note", "Solar lamp v2"); tap("Save note")
        // Editing replaces the note's text instead of adding a second note.
        assertEquals(listOf("Solar lamp v2"), LocalTools.notes(app).map { it.getString("text") })
        tap("Delete note"); assertTrue(LocalTools.notes(app).isEmpty())
    }

    @Test fun morningStudioResetAndBreathing() {
        LocalTools.addHabit(app, "Drink water", 127, "Morning")
        LocalTools.addTask(app, "Pack bag", LocalDate.now().toString())
        launch("briefing")
        // The opening quote mark stands for the daily message. Turning the messages module off and
        // reopening Morning must remove it.
        assertTrue(shows("Morning studio") && shows("Drink water") && shows("Pack bag") && shows("“"))
        tap("Drink water")
        assertEquals(1, Telemetry.total(app, "routine_completed"))
        FeatureModules.set(app, "messages", false); tap("Morning")
        assertFalse(shows("“"))
        tap("Reset"); tap("Dim the lights")
        assertEquals(setOf("Dim the lights"), LocalTools.resetItems(app, LocalDate.now()))
        // One checked item out of six gives the counter text.
        assertTrue(shows("1 of 6 done tonight"))
        tap("Breathe"); tap("Start breathing"); assertTrue(shows("Breathe in"))
        tap("Stop breathing"); assertTrue(shows("Ready"))
    }
}
