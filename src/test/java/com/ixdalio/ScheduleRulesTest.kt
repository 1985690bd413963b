/*
 * Checks how ScheduleRules.next picks an alarm's next ring time and how ScheduleRules.date reads
 * dates. Each case builds an Alarm, asks for its next time after a fixed Monday 08:00 in one zone,
 * and compares the answer as local date-time text. A case with no next time compares as null.
 */
package com.ixdalio

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules ScheduleRules.next reads from an alarm's fields. */
class ScheduleRulesTest {
    private val zone = ZoneId.of("Asia/Kolkata")
    // Monday 2027-01-04, 08:00.
    private val monday = ZonedDateTime.of(2027, 1, 4, 8, 0, 0, 0, zone)
    /**
     * Reduces the result to LocalDateTime text, which leaves out seconds when they are zero.
     * 07:00:00 therefore reads "2027-01-05T07:00", and a null result stays null.
     */
    private fun next(a: Alarm, after: ZonedDateTime = monday) = ScheduleRules.next(a, after)?.toLocalDateTime()?.toString()

    @Test fun weekdayBitsAndClockTime() {
        assertEquals("2027-01-05T07:00", next(Alarm(1, 7, 0, "", 0b11)))          // Mon, Tue; 07:00 has passed today
        assertEquals("2027-01-04T09:00", next(Alarm(1, 9, 0, "", 0b1)))           // later today
        assertEquals("2027-01-09T07:00", next(Alarm(1, 7, 0, "", 0b100000)))      // bit 5 is Saturday
        assertEquals("2027-01-05T07:00", next(Alarm(1, 7, 0, "", 0)))             // once, the next time 07:00 comes
    }

    /**
     * At 08:00 the fixed instant 08:30 is still ahead, so it comes back unchanged even with all
     * seven day bits set (127). From 09:00 it is past, and no later time is given.
     */
    @Test fun fixedEpochIsOneShot() {
        val at = monday.plusMinutes(30).toInstant().toEpochMilli()
        assertEquals(monday.plusMinutes(30), ScheduleRules.next(Alarm(1, 0, 0, "", 127, fixedEpoch = at), monday))
        assertNull(ScheduleRules.next(Alarm(1, 0, 0, "", 127, fixedEpoch = at), monday.plusHours(1)))
    }

    @Test fun cycleCountsFromTheStartDate() {
        val shift = Alarm(1, 6, 0, "", 0, cycleLength = 4, cycleOn = 2, startDate = "2027-01-02")
        // Jan 2 and 3 on, 4 and 5 off, 6 and 7 on.
        assertEquals("2027-01-06T06:00", next(shift))
    }

    /**
     * Every case starts Monday 08:00 with all days on (127), so Tuesday 07:00 is the baseline that
     * each field moves. An end date of today leaves nothing, since today's 07:00 has passed.
     * Without the India switch the same alarm rings on Jan 26.
     */
    @Test fun dateLimitsSkipAndHolidays() {
        assertEquals("2027-01-10T07:00", next(Alarm(1, 7, 0, "", 127, startDate = "2027-01-10")))
        assertNull(next(Alarm(1, 7, 0, "", 127, endDate = "2027-01-04")))
        assertEquals("2027-01-06T07:00", next(Alarm(1, 7, 0, "", 127, skipDate = "2027-01-05")))
        // The holiday list is comma-separated and still parses the second date after the space, so
        // both Jan 5 and Jan 6 drop out.
        assertEquals("2027-01-07T07:00", next(Alarm(1, 7, 0, "", 127, holidayDates = "2027-01-05, 2027-01-06")))
        val republicDay = ZonedDateTime.of(2027, 1, 25, 8, 0, 0, 0, zone)
        assertEquals("2027-01-27T07:00", next(Alarm(1, 7, 0, "", 127, indiaHolidays = true), republicDay))
        assertEquals("2027-01-26T07:00", next(Alarm(1, 7, 0, "", 127), republicDay))
    }

    @Test fun dateParsesIsoOrGivesNull() {
        // Surrounding spaces are trimmed, and an impossible day such as Feb 30 gives null rather
        // than a rolled-over date.
        assertEquals(LocalDate.of(2027, 2, 28), ScheduleRules.date(" 2027-02-28 "))
        assertNull(ScheduleRules.date("2027-02-30"))
        assertNull(ScheduleRules.date(""))
    }
}
