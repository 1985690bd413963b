/*
 * Drives MainActivity under Robolectric to check the home screen, the entry extra, and the Alarms
 * tab's editor, list, profiles, reliability screen and mission practice. Each test launches the
 * activity through the AppTest helpers and taps controls by their visible labels. It then reads
 * back what AlarmStore saved, what the shadow AlarmManager holds and what Telemetry counted.
 * createGym builds one alarm through the editor and is shared by two tests, so its entries fix the
 * values those tests assert.
 */
package com.ixdalio

import android.content.Intent
import android.widget.SeekBar
import android.widget.Switch
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Launch, entries and the Alarms tab, from MainActivity. */
class AlarmsTabTest : AppTest() {
    /**
     * Turns an epoch-millisecond trigger time into a date-time in the device's zone, so asserts
     * can compare hour, minute and weekday as the alarm list would show them.
     */
    private fun zoned(epoch: Long) = Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault())

    @Test fun launchShowsHomeCountsTheOpeningAndLoadsTheBanner() {
        launch()
        // The greeting depends on the time of day the test runs, so any of the three is accepted.
        assertTrue(listOf("Good morning", "Good afternoon", "Good evening").any { shows(it) })
        assertTrue(shows("DAILY MESSAGE ·") && shows("Your alarms") && shows("No alarm set"))
        listOf("Alarms", "Sleep", "Focus", "Tools", "Stats", "Settings").forEach { assertTrue(it, shows(it)) }
        // A single launch must count exactly one app_opened event.
        assertEquals(1, Telemetry.total(app, "app_opened"))
        assertTrue(activity.bannerLoaded)
        assertTrue(shows("Welcome to IxdaLio"))
        // Done closes the welcome dialog, because tap searches a showing dialog before the
        // activity window.
        tap("Done")
        assertFalse(shows("Welcome to IxdaLio"))
    }

    @Test fun entryExtraOpensItsScreenAlsoOnNewIntent() {
        launch("briefing")
        assertTrue(shows("Morning studio"))
        // newIntent takes the path of an activity that is already running, and the add entry must
        // switch from the briefing screen to the editor.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("entry", "add")); idle()
        assertTrue(shows("Create alarm"))
    }

    private fun createGym() {
        launch()
        tap("+ Add")
        // The time picker opens as a dialog, and time() sets it and presses its positive button.
        tap("Alarm time"); time(6, 45)
        type("Alarm label", "Gym")
        listOf("Mo", "Tu", "We", "Th", "Fr").forEach { tap(it) }
        tap("Wake-up mission"); pick("Math")
        tap("Rounds"); pick("2")
        type("Snooze limit (0 = none)", "2")
        (view("Sound volume").parent as android.view.ViewGroup).let { g -> views(g).filterIsInstance<SeekBar>().first().progress = 60 }
        // Progress 60 is expected to read as 70%, and 70 is the volume
        // createSavesArmsAndListsTheAlarm checks was saved.
        assertTrue(shows("Sound volume · 70%"))
        tap("Save alarm")
    }

    @Test fun createSavesArmsAndListsTheAlarm() {
        createGym()
        val a = store().all().single()
        // 31 is the days value expected after tapping Mo to Fr, and the other values follow the
        // editor entries in createGym.
        assertEquals(listOf(6, 45, "Gym", 31, "Math", 2, 2, 70), listOf(a.hour, a.minute, a.label, a.days, a.mission, a.rounds, a.snoozeLimit, a.volume))
        val armed = zoned(alarms().peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals(listOf(6, 45), listOf(armed.hour, armed.minute))
        // Only the hour, the minute, a weekday and a future time are checked, because the trigger
        // date depends on the day the test runs.
        assertTrue(armed.dayOfWeek !in listOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY) && armed.isAfter(ZonedDateTime.now()))
        assertTrue(shows("Gym · Weekdays") && shows("Next ring ·"))
        assertEquals(1, Telemetry.total(app, "alarm_created"))
    }

    @Test fun advancedOptionsAreSavedAndHonoured() {
        launch(); tap("+ Add")
        tap("Alarm time"); time(7, 0)
        tap("Alarm sound"); pick("Calm")
        type("Volume ramp seconds", "30")
        tap("Vibration")
        // Chain opens a second choice list, which confirm() closes, and the saved chain is
        // asserted below.
        tap("Wake-up mission"); pick("Chain"); pick("Math"); pick("Tap"); pick("Shake"); pick("Memory"); confirm()
        tap("Difficulty"); pick("Hard")
        type("Snooze minutes", "9"); type("Pre-alarm minutes", "10"); type("Backup minutes", "5")
        val tomorrow = LocalDate.now().plusDays(1)
        // Dates are relative to today, so the start date is always in the future and the end date
        // is thirty days after it.
        type("Start date YYYY-MM-DD", tomorrow.toString()); type("End date YYYY-MM-DD", tomorrow.plusDays(30).toString())
        type("Cycle days", "3"); type("Days on", "2")
        tap("India holidays")
        type("Extra holiday dates, comma separated", tomorrow.toString())
        tap("Save alarm")
        val a = store().all().single()
        assertEquals(listOf("Calm", 30, false, "Chain", "Math,Tap,Shake", 3, 9, 10, 5, 3, 2, true), listOf(a.tone, a.ramp, a.vibration, a.mission, a.chain, a.difficulty, a.snooze, a.preMinutes, a.backupMinutes, a.cycleLength, a.cycleOn, a.indiaHolidays))
        // Round-trips the alarm through its JSON form, and equality means every field set above
        // survives encoding.
        assertEquals(a, Alarm.decode(a.json()))
        // The cycle starts on the start date, which is a holiday, so day 1 of the cycle rings first.
        assertEquals(tomorrow.plusDays(1), zoned(a.scheduledEpoch).toLocalDate())
        // With both pre-alarm and backup minutes set, three pending alarms are expected.
        assertEquals(3, alarms().scheduledAlarms.size)
    }

    @Test fun shiftCycleWithoutAStartDateCountsFromTheDayItIsSaved() {
        launch(); tap("+ Add"); tap("Alarm time"); time(12, 0)
        type("Cycle days", "4"); type("Days on", "2"); tap("Save alarm")
        val a = store().all().single(); val today = LocalDate.now(); val zone = ZoneId.systemDefault()
        var at = today.atStartOfDay(zone)
        // Each call to next starts from the previous result. With a 4-day cycle and 2 days on, the
        // rings fall on day offsets 0, 1, 4 and 5 from today.
        assertEquals(listOf(0L, 1L, 4L, 5L), (1..4).map { at = a.next(at)!!; java.time.temporal.ChronoUnit.DAYS.between(today, at.toLocalDate()) })
        // From day 2, an off day, the next ring passes over day 3 as well and lands on day 4, the
        // first on-day of the next cycle.
        assertEquals(today.plusDays(4), a.next(today.plusDays(2).atStartOfDay(zone))!!.toLocalDate())
        // Saving fills the empty start date with today, which is where the counting above begins.
        assertEquals(today.toString(), a.startDate)
    }

    @Test fun switchEditCopySkipAndDeleteChangeWhatIsArmed() {
        createGym()
        val id = store().all().single().id
        val armed = store().find(id)!!.scheduledEpoch
        // The list switch has no text, so it is found by its content description. Switching it off
        // must leave nothing armed.
        views().filterIsInstance<Switch>().first { it.contentDescription == "Enable Gym" }.performClick(); idle()
        assertEquals(0, alarms().scheduledAlarms.size)
        views().filterIsInstance<Switch>().first { it.contentDescription == "Enable Gym" }.performClick(); idle()
        // Switching back on arms the same trigger time as before.
        assertEquals(armed, alarms().peekNextScheduledAlarm()!!.triggerAtTime)
        // Editing the time must re-arm the alarm at 07:15 without adding a second alarm.
        tap("Edit alarm"); tap("Alarm time"); time(7, 15); tap("Save alarm")
        val edited = zoned(alarms().peekNextScheduledAlarm()!!.triggerAtTime)
        assertEquals(listOf(7, 15, 1), listOf(edited.hour, edited.minute, store().all().size))
        val first = store().find(id)!!.scheduledEpoch
        // Skip next records the date of the upcoming ring and moves scheduledEpoch to a later
        // ring.
        tap("Skip next")
        assertEquals(zoned(first).toLocalDate().toString(), store().find(id)!!.skipDate)
        assertTrue(store().find(id)!!.scheduledEpoch > first)
        tap("Copy")
        assertEquals(2, store().all().size); assertEquals(2, alarms().scheduledAlarms.size)
        // The first Delete opens a confirmation, and the second tap finds Delete inside that
        // dialog because root() prefers a showing dialog.
        tap("Delete"); tap("Delete")
        assertTrue(store().all().isEmpty()); assertEquals(0, alarms().scheduledAlarms.size)
    }

    @Test fun profilesApplySaveAndRemove() {
        launch(); tap("+ Add"); tap("Alarm profiles")
        // Applying the profile fills the editor, which shows in the mission summary and the 06:30
        // time.
        tap("Apply Heavy sleeper")
        assertTrue(shows("Wake-up mission · Chain (Math,Shake)") && shows("06:30"))
        // Save profile stores the editor's current values, here those applied from Heavy sleeper,
        // under the name Mine.
        tap("Alarm profiles"); type("Profile name", "Mine"); tap("Save profile")
        assertEquals("Chain", AlarmProfiles.all(app).last().alarm.mission)
        // Applying Student first changes the form, so seeing Chain again proves that Mine was
        // applied.
        tap("Apply Student"); tap("Alarm profiles"); tap("Apply Mine")
        assertTrue(shows("Wake-up mission · Chain"))
        tap("Alarm profiles"); tap("Remove Mine")
        // Once Mine is removed, only the built-in profiles remain.
        assertFalse(shows("Remove Mine")); assertEquals(AlarmProfiles.builtIn.size, AlarmProfiles.all(app).size)
    }

    @Test fun reliabilityShowsPermissionsAndArmsAOneMinuteTest() {
        launch(); tap("Alarm reliability")
        assertTrue(shows("Exact alarms: allowed") && shows("Notifications: allowed"))
        tap("Set a 1-minute test alarm")
        val test = alarms().peekNextScheduledAlarm()!!
        // The window of 50 to 61 seconds allows for the time between arming the alarm and reading
        // the clock.
        assertTrue(test.triggerAtTime - System.currentTimeMillis() in 50_000..61_000)
        // Delivering the saved intent by hand acts as the alarm firing, and the receiver must then
        // start RingService.
        AlarmReceiver().onReceive(app, shadowOf(test.operation).savedIntent)
        assertEquals(RingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // After exact alarms are refused, the screen is reopened from the Alarms tab so that it
        // reads the new state.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(false)
        tap("Alarms"); tap("Alarm reliability")
        assertTrue(shows("Exact alarms: not allowed"))
    }

    @Test fun missionPractiseCompletes() {
        launch(); tap("Wake-up missions"); tap("Math")
        // The question reads like "a + b = ?". The suffix is stripped, the terms are split on " +
        // " and their sum is the answer.
        val sum = texts().first { it.endsWith(" = ?") }.removeSuffix(" = ?").split(" + ").sumOf { it.trim().toInt() }
        type("Your answer", "$sum"); tap("Check")
        assertTrue(shows("Mission complete"))
        assertEquals(1, Telemetry.total(app, "mission_completed"))
    }
}
