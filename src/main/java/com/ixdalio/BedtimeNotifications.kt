package com.ixdalio

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager
import java.time.ZonedDateTime

/** Arms the bedtime and morning report reminders; when one fires, SleepPrompts posts it. */
class BedtimeNotifications : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        SleepPrompts.post(c, i.action == BEDTIME)
        restore(c, true)
    }

    companion object {
        const val BEDTIME = "com.ixdalio.BEDTIME_PROMPT"
        const val MORNING = "com.ixdalio.MORNING_PROMPT"

        private fun pending(c: Context, action: String, flags: Int) = PendingIntent.getBroadcast(c, if (action == BEDTIME) 541 else 542,
            Intent(c, BedtimeNotifications::class.java).setAction(action), flags or PendingIntent.FLAG_IMMUTABLE)

        /** With recompute false, a reminder still armed keeps its time. */
        fun restore(c: Context, recompute: Boolean) {
            // The plan lives in credential-protected settings; after a locked boot the reminders
            // are restored by BOOT_COMPLETED, once the user has unlocked.
            if (!c.getSystemService(UserManager::class.java).isUserUnlocked) return
            val s = c.getSharedPreferences("settings", Context.MODE_PRIVATE)
            arm(c, BEDTIME, s.getBoolean("bedtime_reminder", false), s.getInt("bedtime_plan", 22 * 60 + 30), recompute)
            arm(c, MORNING, s.getBoolean("morning_reminder", false), s.getInt("wake_plan", 6 * 60 + 30), recompute)
        }

        private fun arm(c: Context, action: String, on: Boolean, minutes: Int, recompute: Boolean) {
            val am = c.getSystemService(AlarmManager::class.java)
            if (!on || !FeatureModules.enabled(c, "prompts")) {
                pending(c, action, PendingIntent.FLAG_NO_CREATE)?.let { am.cancel(it); it.cancel() }
                return
            }
            if (!recompute && pending(c, action, PendingIntent.FLAG_NO_CREATE) != null) return
            val now = ZonedDateTime.now()
            var at = now.toLocalDate().atTime(minutes / 60, minutes % 60).atZone(now.zone)
            if (!at.isAfter(now)) at = at.plusDays(1)
            val pi = pending(c, action, PendingIntent.FLAG_UPDATE_CURRENT)
            if (AlarmEngine.allowed(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(), pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(), pi)
        }

        fun cancel(c: Context) = listOf(BEDTIME, MORNING).forEach { action ->
            pending(c, action, PendingIntent.FLAG_NO_CREATE)?.let { c.getSystemService(AlarmManager::class.java).cancel(it); it.cancel() }
        }
    }
}
