/*
 * Records phone movement during sleep as one stored bin per minute, from a foreground service.
 * onStartCommand posts the ongoing notification, registers for accelerometer events and starts a
 * one-minute tick. onSensorChanged counts samples and movements, and closeMinute turns those
 * counts into a category, appends a bin and resets the counts. After each bin it checks the first
 * enabled smart_wake alarm still ahead and may arm it early. Bins are kept as a JSON array in
 * "sleep_motion" preferences under the companion's lock, and onDestroy stops the tick and the
 * listener.
 */
package com.ixdalio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Samples the accelerometer while the phone lies near the sleeper and stores one bin per minute.
 * With an adaptive wake set (a smart_wake alarm: scheduledEpoch is the deadline, durationMinutes
 * the window before it), it asks SleepMotionLogic each minute whether to ring early.
 */
class SleepMotionService : Service(), SensorEventListener {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock start of the session, written into every bin as its id. Zero means idle:
     * onSensorChanged then ignores events and onStartCommand may begin a session.
     */
    private var session = 0L
    /**
     * Monotonic start time. closeMinute adds the time elapsed since it to session to date each
     * bin.
     */
    private var started = 0L
    private var samples = 0
    private var moved = 0
    /**
     * NaN until the first sample, so the first reading of a session never counts as movement.
     */
    private var last = Float.NaN
    /**
     * Categories since the last successful smart arm, passed to shouldWake as the recent history.
     */
    private val recent = mutableListOf<String>()
    private val tick = object : Runnable {
        override fun run() { closeMinute(); handler.postDelayed(this, SleepInsights.MINUTE) }
    }

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        if (i?.action == "stop") { stopSelf(); return START_NOT_STICKY }
        // A second start during a session is ignored, so the listener and the tick are never
        // doubled.
        if (session > 0) return START_NOT_STICKY
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("motion", "Sleep motion", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 74, Intent(this, SleepMotionService::class.java).setAction("stop"), PendingIntent.FLAG_IMMUTABLE)
        startForeground(75, Notification.Builder(this, "motion").setSmallIcon(R.drawable.ic_bedtime_notification)
            .setContentTitle("Sleep motion active").setContentText("Phone movement is summarised on this device.").setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build()).build())
        val sm = getSystemService(SensorManager::class.java)
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // With no accelerometer, or when registration fails, the service stops before a session
        // begins.
        if (sensor == null || !sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) { stopSelf(); return START_NOT_STICKY }
        session = System.currentTimeMillis(); started = SystemClock.elapsedRealtime()
        running = true
        handler.postDelayed(tick, SleepInsights.MINUTE)
        return START_NOT_STICKY
    }

    override fun onSensorChanged(e: SensorEvent?) {
        if (e == null || session == 0L) return
        val force = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
        // A change of more than 0.5 m/s² between two samples counts as movement.
        if (!last.isNaN() && abs(force - last) > 0.5f) moved++
        last = force; samples++
    }

    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) = Unit

    private fun closeMinute() {
        // Minutes are timed on the monotonic clock from the session start, so a wall-clock change
        // cannot merge or split them.
        val now = session + SystemClock.elapsedRealtime() - started
        val category = SleepMotionLogic.category(samples, moved)
        append(this, SleepInsights.MotionBin(session, now, category, samples))
        samples = 0; moved = 0; recent += category
        // Only the first enabled smart_wake alarm whose deadline is still after this minute is
        // checked. With none, the minute ends here.
        val smart = AlarmStore(this).all().firstOrNull { it.kind == "smart_wake" && it.enabled && it.scheduledEpoch > now } ?: return
        // The history is kept when arming fails, so the next minute decides on it again.
        if (SleepMotionLogic.shouldWake(now, smart.scheduledEpoch, smart.durationMinutes, recent) && AlarmEngine.armSmart(this, smart)) recent.clear()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        getSystemService(SensorManager::class.java).unregisterListener(this)
        // Resetting session turns any late sensor event into a no-op.
        session = 0L; running = false
        super.onDestroy()
    }

    companion object {
        @Volatile private var running = false
        fun isRunning() = running
        private fun prefs(c: Context) = c.getSharedPreferences("sleep_motion", Context.MODE_PRIVATE)

        /** Stored minutes, newest last; bins older than 30 days are dropped. */
        fun bins(c: Context): List<SleepInsights.MotionBin> = synchronized(this) {
            val a = JSONArray(prefs(c).getString("bins", "[]"))
            (0 until a.length()).map { a.getJSONObject(it) }.map { SleepInsights.MotionBin(it.getLong("session"), it.getLong("end"), it.getString("category"), it.getInt("samples")) }
        }

        fun append(c: Context, bin: SleepInsights.MotionBin) = synchronized(this) {
            // Pruning happens here: bins that ended more than 30 days (30 × 86,400,000 ms) ago are
            // dropped before the new bin is added last.
            val cutoff = System.currentTimeMillis() - 30 * 86_400_000L
            val a = JSONArray()
            (bins(c).filter { it.end >= cutoff } + bin).forEach { a.put(JSONObject().put("session", it.session).put("end", it.end).put("category", it.category).put("samples", it.samples)) }
            prefs(c).edit().putString("bins", a.toString()).apply()
        }

        fun clear(c: Context) = prefs(c).edit().clear().apply()
    }
}
