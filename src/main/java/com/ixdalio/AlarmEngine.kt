/*
 * Schedules each alarm's exact system alarms and mirrors their times into AlarmStore so they can
 * be rebuilt later. schedule and snooze go through at, which records the epoch and then arms an
 * alarm clock. For the main alarm, at also calls auxFor, which arms a pre-alarm before it and a
 * backup after it through armAux. Every system alarm is a broadcast to AlarmReceiver keyed by
 * alarm id and action, so re-arming an action replaces its trigger and cancelIntent removes it.
 * restore reads stored epochs back and re-arms, reschedules or marks each alarm missed.
 */
package com.ixdalio

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.ZonedDateTime

object AlarmEngine {
    /**
     * Ten minutes in milliseconds (600000); restore still fires a trigger that passed no longer
     * ago than this.
     */
    private const val GRACE = 10 * 60 * 1000L
    private const val SNOOZE = "com.ixdalio.SNOOZE"
    private const val MAIN = "com.ixdalio.ALARM"
    const val PRE = "com.ixdalio.PRE"
    const val BACKUP = "com.ixdalio.BACKUP"
    const val SMART = "com.ixdalio.SMART"

    /**
     * Below API 31 exact alarms need no special access; from 31 on, the user's exact-alarm grant
     * decides.
     */
    fun allowed(c: Context) = Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * The request code is the alarm id and the action differs per role, so each id has one
     * PendingIntent per role; extras do not affect matching, so epoch only travels with the latest
     * FLAG_UPDATE_CURRENT.
     */
    private fun pending(c: Context, id: Int, action: String, flags: Int, epoch: Long = 0L): PendingIntent? =
        PendingIntent.getBroadcast(c, id, Intent(c, AlarmReceiver::class.java).setAction(action).putExtra("id", id).putExtra("epoch", epoch), flags or PendingIntent.FLAG_IMMUTABLE)

    /**
     * FLAG_NO_CREATE yields null when nothing was armed. Cancelling the PendingIntent too makes
     * later NO_CREATE lookups return null.
     */
    private fun cancelIntent(c: Context, id: Int, action: String) {
        pending(c, id, action, PendingIntent.FLAG_NO_CREATE)?.let {
            c.getSystemService(AlarmManager::class.java).cancel(it)
            it.cancel()
        }
    }

    /**
     * Clears the pre-alarm and optionally the backup, both in AlarmManager and in the stored
     * epochs, so restore will not re-arm them.
     */
    private fun cancelAux(c: Context, id: Int, backup: Boolean = true) {
        cancelIntent(c, id, PRE)
        if (backup) cancelIntent(c, id, BACKUP)
        AlarmStore(c).update(id) {
            it.copy(
                preEpoch = 0, backupEpoch = if (backup) 0L else it.backupEpoch,
                backupForEpoch = if (backup) 0L else it.backupForEpoch
            )
        }
    }

    /**
     * A snoozed cancel touches only the snooze trigger and resets the snooze count; otherwise the
     * main, auxiliary and smart triggers all go.
     */
    fun cancel(c: Context, id: Int, snoozed: Boolean = false) {
        cancelIntent(c, id, if (snoozed) SNOOZE else MAIN)
        if (!snoozed) { cancelAux(c, id); cancelIntent(c, id, SMART) }
        AlarmStore(c).update(id) {
            if (snoozed) it.copy(snoozeEpoch = 0, snoozeUsed = 0) else it.copy(scheduledEpoch = 0)
        }
    }

    /**
     * Existing triggers are cleared first, so a disabled alarm or one with no next occurrence is
     * left with nothing armed; keepBackup preserves a backup still pending for an earlier ring.
     */
    fun schedule(c: Context, a: Alarm, keepBackup: Boolean = false): Boolean {
        cancelIntent(c, a.id, MAIN); cancelAux(c, a.id, !keepBackup)
        if (!a.enabled) {
            AlarmStore(c).update(a.id) { it.copy(scheduledEpoch = 0) }
            return true
        }
        val next = a.next(ZonedDateTime.now()) ?: run {
            AlarmStore(c).update(a.id) { it.copy(scheduledEpoch = 0) }
            return false
        }
        return at(c, a.id, next.toInstant().toEpochMilli(), false, keepBackup)
    }

    /**
     * A snoozeLimit of 0 means unlimited. Example: snooze 5 arms the trigger 300000 ms from now.
     */
    fun snooze(c: Context, a: Alarm): Boolean {
        if (a.snoozeLimit > 0 && a.snoozeUsed >= a.snoozeLimit) return false
        if (!at(c, a.id, System.currentTimeMillis() + a.snooze * 60_000L, snoozed = true)) return false
        AlarmStore(c).update(a.id) { it.copy(snoozeUsed = it.snoozeUsed + 1) }
        // Moves any backup to follow scheduledEpoch rather than the ring just snoozed.
        settleBackup(c, a.id)
        return true
    }

    /**
     * Returns false without arming for a past epoch or missing permission. Callers ignore the
     * result, so a pre-alarm whose time already passed is silently skipped.
     */
    private fun armAux(c: Context, id: Int, action: String, epoch: Long, forEpoch: Long): Boolean {
        if (epoch <= System.currentTimeMillis() || !allowed(c)) return false
        val store = AlarmStore(c)
        return try {
            val am = c.getSystemService(AlarmManager::class.java)
            val pi = pending(c, id, action, PendingIntent.FLAG_UPDATE_CURRENT, epoch)!!
            // The backup is a visible alarm clock; the pre-alarm only uses an idle-allowed exact
            // alarm.
            if (action == BACKUP) {
                val show = PendingIntent.getActivity(
                    c, id, Intent(c, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                am.setAlarmClock(AlarmManager.AlarmClockInfo(epoch, show), pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, epoch, pi)
            }
            store.update(id) {
                if (action == PRE) it.copy(preEpoch = epoch)
                else it.copy(backupEpoch = epoch, backupForEpoch = forEpoch)
            }
            true
        } catch (_: SecurityException) { Telemetry.error(c, "exact_permission"); false }
        catch (_: Exception) { Telemetry.error(c, "schedule_error"); false }
    }

    /**
     * Example: main at 07:00 with preMinutes 15 and backupMinutes 10 arms PRE at 06:45 and BACKUP
     * at 07:10, both remembering 07:00 as their main time.
     */
    private fun auxFor(c: Context, id: Int, epoch: Long, keepBackup: Boolean) {
        val a = AlarmStore(c).find(id) ?: return
        if (a.preMinutes > 0) armAux(c, id, PRE, epoch - a.preMinutes * 60_000L, epoch)
        if (!keepBackup && a.backupMinutes > 0) armAux(c, id, BACKUP, epoch + a.backupMinutes * 60_000L, epoch)
    }

    fun settleBackup(c: Context, id: Int) {
        val store = AlarmStore(c)
        val a = store.find(id) ?: return
        cancelIntent(c, id, BACKUP)
        store.update(id) { it.copy(backupEpoch = 0, backupForEpoch = 0) }
        // Re-arms only while the main time is still ahead; otherwise the backup stays cleared.
        if (a.enabled && a.scheduledEpoch > System.currentTimeMillis() && a.backupMinutes > 0) {
            armAux(c, id, BACKUP, a.scheduledEpoch + a.backupMinutes * 60_000L, a.scheduledEpoch)
        }
    }

    /**
     * Arms the main or snooze trigger as an alarm clock whose show intent opens MainActivity.
     */
    private fun at(c: Context, id: Int, epoch: Long, snoozed: Boolean, keepBackup: Boolean = false): Boolean {
        val store = AlarmStore(c)
        if (!allowed(c)) {
            store.update(id) {
                if (snoozed) it.copy(snoozeEpoch = 0) else it.copy(scheduledEpoch = 0)
            }
            Telemetry.error(c, "exact_permission")
            return false
        }
        return try {
            val am = c.getSystemService(AlarmManager::class.java)
            val show = PendingIntent.getActivity(
                c, id, Intent(c, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The epoch is stored before arming, so the catch below can reset it if arming throws.
            store.update(id) {
                if (snoozed) it.copy(snoozeEpoch = epoch) else it.copy(scheduledEpoch = epoch)
            }
            am.setAlarmClock(
                AlarmManager.AlarmClockInfo(epoch, show),
                pending(c, id, if (snoozed) SNOOZE else MAIN, PendingIntent.FLAG_UPDATE_CURRENT, epoch)!!
            )
            if (!snoozed) auxFor(c, id, epoch, keepBackup)
            true
        } catch (_: Exception) {
            store.update(id) {
                if (snoozed) it.copy(snoozeEpoch = 0) else it.copy(scheduledEpoch = 0)
            }
            Telemetry.error(c, "schedule_error"); false
        }
    }

    /**
     * The alarm clock fires about 1.5 s from now, with the SMART broadcast carrying scheduledEpoch
     * as the latest wake time. Example: at now 1000000 the alarm needs scheduledEpoch above
     * 1006500 to be armed.
     */
    fun armSmart(c: Context, a: Alarm): Boolean {
        val latest = a.scheduledEpoch
        val early = System.currentTimeMillis() + 1500L
        if (a.kind != "smart_wake" || !a.enabled || latest <= early + 5000 || !allowed(c)) return false
        return try {
            c.getSystemService(AlarmManager::class.java).setAlarmClock(
                AlarmManager.AlarmClockInfo(
                    early,
                    PendingIntent.getActivity(
                        c, a.id, Intent(c, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                ),
                pending(c, a.id, SMART, PendingIntent.FLAG_UPDATE_CURRENT, latest)!!
            )
            true
        } catch (_: Exception) { false }
    }

    fun restore(c: Context, recomputeWall: Boolean = false) {
        if (!allowed(c)) return
        val store = AlarmStore(c)
        val now = System.currentTimeMillis()
        store.all().forEach { a ->
            if (a.snoozeEpoch > 0) {
                if (a.snoozeEpoch >= now - GRACE) at(c, a.id, maxOf(now + 1000, a.snoozeEpoch), true)
                else { cancel(c, a.id, true); AlarmHistory.record(c, a, "missed_snooze") }
            }
            // True for a backup still ahead whose main ring has already passed; it is re-armed and
            // then kept by the scheduling below.
            val auxActive = a.backupEpoch > now && a.backupForEpoch > 0 && a.backupForEpoch <= now
            val auxRestored = if (auxActive) armAux(c, a.id, BACKUP, a.backupEpoch, a.backupForEpoch) else false
            if (!a.enabled) {
                if (auxRestored) armAux(c, a.id, BACKUP, a.backupEpoch, a.backupForEpoch)
                return@forEach
            }
            // A fixedEpoch takes precedence over the stored scheduled time.
            val effective = if (a.fixedEpoch > 0) a.fixedEpoch else a.scheduledEpoch
            // A future time is re-armed as is unless wall-clock recomputation was asked for, which
            // only fixed epochs skip.
            if (effective > now && (!recomputeWall || a.fixedEpoch > 0)) {
                cancelAux(c, a.id, !auxRestored)
                at(c, a.id, effective, false, auxRestored)
                return@forEach
            }
            val pinnedPast = effective > 0 && effective <= now
            // Example: effective 08:00 at now 08:05 fires in one second; at 08:15 a one-shot alarm
            // is disabled and logged missed, while a repeating or unscheduled one gets its next
            // occurrence from schedule.
            when {
                pinnedPast && effective >= now - GRACE -> {
                    at(c, a.id, now + 1000, false, auxRestored)
                }
                pinnedPast && !a.repeats() -> {
                    store.update(a.id) { it.copy(enabled = false, scheduledEpoch = 0) }
                    AlarmHistory.record(c, a, "missed")
                }
                else -> schedule(c, a, keepBackup = auxRestored)
            }
        }
    }
}
