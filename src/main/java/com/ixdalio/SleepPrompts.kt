/*
 * Posts either the bedtime reminder or the morning report notification, and each one opens
 * MainActivity with an "entry" extra naming the screen. Posting does nothing when the prompts
 * module is off or, from API 33, when notification permission is missing. cancel removes both
 * prompts and also those of BedtimeNotifications.
 */
package com.ixdalio

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/** The bedtime and morning notifications, whose actions open MainActivity's sleep screens. */
object SleepPrompts {
    /**
     * Each request code yields its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extra.
     * SINGLE_TOP with CLEAR_TOP reuses a MainActivity already in the task instead of stacking a
     * new one.
     */
    private fun open(c: Context, code: Int, entry: String) = PendingIntent.getActivity(c, code,
        Intent(c, MainActivity::class.java).putExtra("entry", entry).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun post(c: Context, bedtime: Boolean) {
        if (!FeatureModules.enabled(c, "prompts")) return
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("sleep_prompts", "Sleep prompts", NotificationManager.IMPORTANCE_DEFAULT))
        val n = Notification.Builder(c, "sleep_prompts").setSmallIcon(R.drawable.ic_bedtime_notification).setAutoCancel(true)
        if (bedtime) n.setContentTitle("Bedtime reminder").setContentText("Time to wind down. Start your sleep journal when you get into bed.")
            .setContentIntent(open(c, 531, "journal"))
            .addAction(Notification.Action.Builder(null, "Start sleep journal", open(c, 532, "journal_start")).build())
        else n.setContentTitle("Your morning report").setContentText("Rate how rested you feel and see last night's activity.")
            .setContentIntent(open(c, 533, "report"))
            .addAction(Notification.Action.Builder(null, "Rate your morning", open(c, 534, "checkin")).build())
        // The tag "sleep_prompt" with id 1 for bedtime and 2 for morning means a new post replaces
        // only the same kind. A SecurityException drops the notification silently.
        try { nm.notify("sleep_prompt", if (bedtime) 1 else 2, n.build()) } catch (_: SecurityException) { }
    }

    fun cancel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.cancel("sleep_prompt", 1); nm.cancel("sleep_prompt", 2)
        BedtimeNotifications.cancel(c)
    }
}
