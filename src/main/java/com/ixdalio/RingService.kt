/*
 * Rings one alarm at a time as a foreground service, combining looping sound with a volume ramp,
 * vibration, a full-screen notification that opens RingActivity, a wake lock and a ten-minute
 * safety stop. Start intents carrying an id either begin ringing or, while another alarm rings,
 * join a first-in-first-out queue. Dismiss and snooze actions end the current ring through
 * finishRing. That method applies the alarm's follow-up rules, records history and releases every
 * resource through cleanup. It then broadcasts RING_CLOSED and either begins the next queued id or
 * stops the service. current marks which id owns the sound, and null means idle.
 */
package com.ixdalio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.UserManager
import android.os.VibrationEffect
import android.os.Vibrator

class RingService : Service() {
    /**
     * Ramp ticks get their own handler so cleanup can drop all of them with
     * removeCallbacksAndMessages(null), while the safety stop is removed by reference.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val rampHandler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var wake: PowerManager.WakeLock? = null
    private var current: Int? = null
    private val queue = ArrayDeque<Int>()
    private var focus: AudioFocusRequest? = null
    /**
     * Fires ten minutes after begin and ends the ring as a timeout, which skips follow-up actions
     * and telemetry but still records history.
     */
    private val safetyStop = Runnable { finishRing(snooze = false, timeout = true) }

    override fun onBind(i: Intent?): Nothing? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("alarm", "Alarm ringing", NotificationManager.IMPORTANCE_HIGH).apply {
                // Channel sound is off because the MediaPlayer supplies the audio.
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
    }

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        val id = i?.getIntExtra("id", -1) ?: -1
        if (i?.action == "dismiss" || i?.action == "snooze") {
            // A command for an id that is not ringing is ignored. When nothing rings, the service
            // stops and still broadcasts RING_CLOSED, so a stale ring screen for that id closes.
            if (current == id) finishRing(i?.action == "snooze")
            else if (current == null) {
                stopSelf()
                sendBroadcast(Intent("com.ixdalio.RING_CLOSED").setPackage(packageName).putExtra("id", id))
            }
            return START_NOT_STICKY
        }
        // A start without a valid id stops the service only when it is idle and never interrupts a
        // ring.
        if (id < 0) {
            if (current == null) stopSelf()
            return START_NOT_STICKY
        }
        // Alarms that fire while another one rings wait their turn
        if (current == null) begin(id)
        else if (id != current && !queue.contains(id)) queue.add(id)
        return START_NOT_STICKY
    }

    private fun begin(id: Int) {
        current = id
        val a = AlarmStore(this).find(id)
        // Request codes equal the alarm id, so each alarm gets its own PendingIntents, and
        // UPDATE_CURRENT refreshes their extras.
        val open = PendingIntent.getActivity(this, id, Intent(this, RingActivity::class.java).putExtra("id", id)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, id, Intent(this, RingService::class.java).setAction("dismiss").putExtra("id", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(this, "alarm").setSmallIcon(R.drawable.ic_alarm)
            .setContentTitle(if (getSystemService(UserManager::class.java).isUserUnlocked) a?.label ?: "IxdaLio" else "IxdaLio alarm")
            .setContentText("Tap to open alarm • emergency stop always available")
            .setCategory(Notification.CATEGORY_ALARM).setOngoing(true).setContentIntent(open).setFullScreenIntent(open, true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(Notification.Action.Builder(null, "Emergency stop", stop).build()).build()
        // Every ring uses notification id 41, so the next queued alarm replaces the previous
        // notification.
        startForeground(41, n)
        wake = getSystemService(PowerManager::class.java).run { newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IxdaLio:Ring") }
        // The wake lock times out after ten minutes, matching the safety stop.
        wake?.acquire(10 * 60_000L)
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // A failed focus request is ignored, so ringing goes on without focus.
        try {
            focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attrs).setOnAudioFocusChangeListener {}.build()
            getSystemService(AudioManager::class.java).requestAudioFocus(focus!!)
        } catch (_: Exception) { }
        player = AlarmSounds.open(this, a)?.apply { isLooping = true }
        try {
            // Ramp seconds are clamped to 0–60 and volume to 10–100 percent; a missing alarm uses
            // 15 seconds at full volume.
            val ramp = (a?.ramp ?: 15).coerceIn(0, 60)
            val target = (a?.volume ?: 100).coerceIn(10, 100) / 100f
            val start = if (ramp == 0) target else target * .12f
            player?.setVolume(start, start); player?.start()
            if (ramp > 0) {
                val begun = SystemClock.elapsedRealtime()
                // Raises the volume from 12% to the target over the ramp seconds
                val tick = object : Runnable {
                    override fun run() {
                        // Progress grows linearly from 0.12 to 1. For a 10 s ramp with target 0.8,
                        // after 5 s progress is 0.44 + 0.12 = 0.56, giving volume 0.448, and it
                        // reaches 0.8 at 10 s. Ticks repeat every 500 ms until full or until the
                        // player is gone.
                        val progress = ((SystemClock.elapsedRealtime() - begun) * 0.88f / (ramp * 1000f) + 0.12f).coerceAtMost(1f)
                        try { player?.setVolume(target * progress, target * progress) } catch (_: Exception) {}
                        if (progress < 1f && player != null) rampHandler.postDelayed(this, 500)
                    }
                }
                rampHandler.post(tick)
            }
            if (player == null) Telemetry.error(this, "playback_error")
        } catch (_: Exception) { Telemetry.error(this, "playback_error") }
        // A missing alarm still vibrates. The waveform has no delay, then 450 ms on and 550 ms
        // off, repeating from index 0 until cancelled.
        if (a == null || a.vibration) try {
            getSystemService(Vibrator::class.java).vibrate(VibrationEffect.createWaveform(longArrayOf(0, 450, 550), 0))
        } catch (_: Exception) { }
        // Caps the ring at ten minutes even if no one responds.
        handler.postDelayed(safetyStop, 10 * 60_000L)
    }

    private fun finishRing(snooze: Boolean, timeout: Boolean = false) {
        // Returns when nothing rings, so repeated commands have no effect.
        val id = current ?: return
        // If the snooze cannot be scheduled, the ring continues untouched and only SNOOZE_FAILED
        // is broadcast, for the activity's toast.
        if (snooze && AlarmStore(this).find(id)?.let { AlarmEngine.snooze(this, it) } != true) {
            sendBroadcast(Intent("com.ixdalio.SNOOZE_FAILED").setPackage(packageName))
            return
        }
        // Follow-up work runs only on a real dismiss. A smart_wake alarm is cancelled with and
        // without the extra true flag, disabled, and SleepMotionService is stopped; any other kind
        // goes to settleBackup.
        if (!timeout && !snooze) {
            val ringingAlarm = AlarmStore(this).find(id)
            if (ringingAlarm?.kind == "smart_wake") {
                AlarmEngine.cancel(this, id)
                AlarmEngine.cancel(this, id, true)
                AlarmStore(this).update(id) { it.copy(enabled = false) }
                stopService(Intent(this, SleepMotionService::class.java))
            } else AlarmEngine.settleBackup(this, id)
            // Only alarm and smart_wake kinds post the briefing and the morning prompt, and
            // bedtime posts the other prompt.
            if (ringingAlarm?.kind in listOf("alarm", "smart_wake")) {
                notifyBriefing()
                try { SleepPrompts.post(this, false) } catch (_: Exception) { }
            }
            if (ringingAlarm?.kind == "bedtime") try { SleepPrompts.post(this, true) } catch (_: Exception) { }
        }
        AlarmStore(this).find(id)?.let { AlarmHistory.record(this, it, if (timeout) "safety_timeout" else if (snooze) "snooze" else "dismiss") }
        AlarmWidget.update(this)
        if (!timeout) Telemetry.event(this, if (snooze) "alarm_snoozed" else "alarm_dismissed")
        // cleanup runs before the broadcast and before the next begin, so a queued ring starts
        // with a fresh player, focus, wake lock and safety timer.
        cleanup()
        sendBroadcast(Intent("com.ixdalio.RING_CLOSED").setPackage(packageName).putExtra("id", id))
        // current is cleared before dequeuing because begin sets it to the next id.
        current = null
        if (queue.isNotEmpty()) begin(queue.removeFirst()) else { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
    }

    /**
     * Posts a low-importance briefing notification only when the user is unlocked, the
     * morning_briefing setting is on, and, on API 33 and later, notification permission is
     * granted. The fixed tag and id replace any earlier briefing.
     */
    private fun notifyBriefing() {
        if (!getSystemService(UserManager::class.java).isUserUnlocked) return
        if (!getSharedPreferences("settings", MODE_PRIVATE).getBoolean("morning_briefing", false)) return
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("briefing", "Morning briefing", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 503, Intent(this, MainActivity::class.java)
            .putExtra("entry", "briefing")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try { nm.notify("briefing", 1, Notification.Builder(this, "briefing").setSmallIcon(R.drawable.ic_alarm)
            .setContentTitle("Morning briefing").setContentText("View today's local tasks and routines.")
            .setContentIntent(open).setAutoCancel(true).build()) } catch (_: SecurityException) { }
    }

    /**
     * Every step tolerates already-released state, so onDestroy can run it again after finishRing
     * has.
     */
    private fun cleanup() {
        handler.removeCallbacks(safetyStop)
        rampHandler.removeCallbacksAndMessages(null)
        try { focus?.let { getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) } } catch (_: Exception) { }
        focus = null
        try { player?.release() } catch (_: Exception) { }
        player = null
        try { getSystemService(Vibrator::class.java).cancel() } catch (_: Exception) { }
        wake?.takeIf { it.isHeld }?.release(); wake = null
    }

    override fun onDestroy() {
        cleanup()
        super.onDestroy()
    }
}
