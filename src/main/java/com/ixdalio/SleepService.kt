/*
 * Runs a foreground service that listens to the microphone at 16 kHz mono and saves loud stretches
 * as ten-second clips inside the app's private files. onStartCommand checks the permission, posts
 * an ongoing notification, takes a partial wake lock and starts a worker thread that runs record.
 * A Stop action, onDestroy or deleteAll clears the shared running flag, and the recording loop
 * checks it on every buffer. Clip writing, pruning and deleting all synchronize on fileLock so
 * they never interleave, and the companion tracks the recording instance and the retention
 * setting.
 */
package com.ixdalio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt

class SleepService : Service() {
    /**
     * This is the one stop signal shared by the main thread and the worker, and every loop pass
     * and every clip write checks it.
     */
    private val running = AtomicBoolean(false)
    /**
     * Volatile because the worker assigns it while stopRecording and onDestroy call stop on it
     * from the main thread.
     */
    @Volatile private var recorder: AudioRecord? = null
    private var wake: PowerManager.WakeLock? = null
    private var worker: Thread? = null

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // This action comes from the Stop button's PendingIntent in the notification.
        if (i?.action == "stop") { stopRecording(); return START_NOT_STICKY }
        // A second start during a session is ignored, so only one worker ever records.
        if (running.get()) return START_NOT_STICKY
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { stopSelf(); return START_NOT_STICKY }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("sleep", "Local sound recording", NotificationManager.IMPORTANCE_LOW))
        // 71 is only the PendingIntent request code, and 72 below is the notification id.
        val stop = PendingIntent.getService(this, 71, Intent(this, SleepService::class.java).setAction("stop"), PendingIntent.FLAG_IMMUTABLE)
        try {
            // If startForeground throws a SecurityException, the service reports it and stops
            // instead of crashing.
            startForeground(72, Notification.Builder(this, "sleep")
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle("Sleep sound recording active")
                .setContentText("Sound-triggered clips are stored only on this device.")
                .setOngoing(true)
                .addAction(Notification.Action.Builder(null, "Stop", stop).build())
                .build())
        } catch (_: SecurityException) {
            Telemetry.error(this, "recording_error")
            stopSelf()
            return START_NOT_STICKY
        }
        // The flag is set before the worker starts because record returns at once when it is
        // false.
        running.set(true)
        active = this
        wake = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IxdaLio:Sleep")
        // The timeout is 480 × 60,000 ms, which is eight hours and matches the recording loop's
        // time limit.
        wake?.acquire(480*60_000L)
        worker = Thread(::record).apply { start() }
        return START_NOT_STICKY
    }

    /**
     * Records until one of these happens: a stop, eight hours pass, 100 clips are saved, free
     * space drops to 50 MB or less, or the permission is revoked. Every exit, including an early
     * return or an exception, runs finishRecording.
     */
    private fun record() {
        try {
            val rate = 16_000
            val dir = clips(this)
            dir.mkdirs()
            // Pruning before recording migrates old files and trims by age and size.
            prune(this)
            val minimum = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            check(minimum > 0)
            // The permission and the running flag are checked again after setup, because a stop
            // may have arrived meanwhile.
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || !running.get()) return
            // rate × 2 is 32,000 bytes, one second of 16-bit mono audio, unless the device minimum
            // is larger.
            val requested = maxOf(minimum, rate * 2)
            @Suppress("MissingPermission")
            val ar = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, requested)
            recorder = ar
            check(ar.state == AudioRecord.STATE_INITIALIZED)
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || !running.get()) return
            ar.startRecording()
            // 1600 samples is 100 ms at 16 kHz.
            val b = ShortArray(1600)
            var clip: ByteArrayOutputStream? = null
            val limit = SystemClock.elapsedRealtime() + 480*60_000L
            var events = 0
            while (running.get() && SystemClock.elapsedRealtime() < limit && events < 100 && dir.usableSpace > 50_000_000L &&
                checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                val n = ar.read(b, 0, b.size)
                // A read of zero or an error code counts as a failure while running; after a stop
                // it just ends the loop.
                if (n <= 0) { if (running.get()) throw IOException("Audio unavailable"); break }
                // A clip starts once the RMS level of a buffer passes the trigger threshold
                if (clip == null && sqrt(b.take(n).sumOf { it.toDouble() * it } / n) > 1_800) clip = ByteArrayOutputStream(rate * 20)
                // Once a clip is open, every buffer is appended as little-endian bytes, low byte
                // first. For example, -2 (0xFFFE) becomes 0xFE then 0xFF.
                clip?.let { out ->
                    for (k in 0 until n) { val v = b[k].toInt(); out.write(v and 255); out.write(v shr 8 and 255) }
                    // 16,000 × 2 × 10 = 320,000 bytes, which is ten seconds. That is 100 buffers
                    // of 3,200 bytes, counting the one that triggered the clip.
                    if (out.size() >= rate * 2 * 10) {
                        val pcm = out.toByteArray(); val aac = AacClips.encode(pcm)
                        val name = "clip-${System.currentTimeMillis()}-${SleepClipVault.pattern(pcm)}${if (aac != null) "-aac" else ""}"
                        val tmp = File(dir, "$name.tmp")
                        // Holding fileLock keeps deleteAll and prune out during the write.
                        // Checking running inside the lock skips writing a clip once deleteAll has
                        // cleared the flag.
                        synchronized(fileLock) {
                            if (running.get()) try {
                                val encoded = aac ?: SleepClipVault.wave(pcm)
                                // The clip is written to .tmp and then renamed, so a listing never
                                // sees a half-written .alc. The encoded bytes are zeroed either
                                // way.
                                try { SleepClipVault.write(tmp, encoded); check(tmp.renameTo(File(dir, "$name.alc"))) } finally { encoded.fill(0) }
                            } finally { tmp.delete(); pcm.fill(0) }
                        }
                        // events counts saved clips toward the 100 limit, and each save prunes
                        // again to enforce retention and the size cap.
                        events++; clip = null; prune(this)
                    }
                }
            }
        } catch (_: SecurityException) {
            // Failures are reported only while running, since a stop can make the read fail on
            // purpose.
            if (running.get()) Telemetry.error(this, "recording_error")
        } catch (_: Exception) {
            if (running.get()) Telemetry.error(this, "recording_error")
        } finally {
            finishRecording()
        }
    }

    /**
     * Runs on the worker thread and is the only place the recorder is released. The wake lock is
     * released later in onDestroy, which stopSelf triggers.
     */
    private fun finishRecording() {
        try { recorder?.stop() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        running.set(false)
        if (active === this) active = null
        stopSelf()
    }


    /**
     * Only stops the recorder so a blocked read returns; the worker's finishRecording then
     * releases it.
     */
    private fun stopRecording() {
        running.set(false)
        try { recorder?.stop() } catch (_: Exception) {}
        stopSelf()
    }

    override fun onDestroy() {
        running.set(false)
        try { recorder?.stop() } catch (_: Exception) {}
        if (wake?.isHeld == true) wake?.release()
        wake = null
        super.onDestroy()
    }

    companion object {
        /**
         * Set only while this instance is recording, and cleared by finishRecording.
         */
        @Volatile private var active: SleepService? = null
        private val fileLock = Any()
        fun isSessionActive() = active?.running?.get() == true
        /**
         * Only 7, 15 or 30 are accepted, and any other stored value reads back as 7.
         */
        fun retentionDays(c: Context) = c.getSharedPreferences("settings", MODE_PRIVATE).getInt("clip_retention_days", 7).takeIf { it in listOf(7, 15, 30) } ?: 7
        fun setRetentionDays(c: Context, days: Int) { if (days in listOf(7, 15, 30)) c.getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("clip_retention_days", days).apply() }
        /**
         * The flag is cleared first so an in-flight clip write inside the lock skips its file.
         * Then everything in the folder is deleted and the service is stopped.
         */
        fun deleteAll(c: Context) { active?.running?.set(false); synchronized(fileLock) { clips(c).listFiles()?.forEach { it.delete() } }; c.stopService(Intent(c, SleepService::class.java)) }
        fun clips(c: Context) = File(c.filesDir, "sleep_clips")
        /**
         * Migrates .wav files to .alc, deletes files older than the retention period, then deletes
         * the oldest clips until they total at most 150,000,000 bytes.
         */
        fun prune(c: Context) { synchronized(fileLock) {
            // Move plain .wav clips into vault .alc files
            clips(c).listFiles()?.filter { it.extension == "wav" }?.forEach { wav ->
                val enc = File(wav.parentFile, "${wav.nameWithoutExtension}.alc")
                val tmp = File(wav.parentFile, "${wav.nameWithoutExtension}.migrate")
                try {
                    val pcm = SleepClipVault.read(wav)
                    // An existing .alc is kept, and the .wav is deleted only if the .alc reads
                    // back identical. On any exception the .wav stays and is retried on the next
                    // prune.
                    if (!enc.exists()) { SleepClipVault.write(tmp, pcm); check(tmp.renameTo(enc)) }
                    // Copying the timestamp makes retention count from the original recording, not
                    // from the migration.
                    if (pcm.contentEquals(SleepClipVault.read(enc))) { enc.setLastModified(wav.lastModified()); wav.delete() }
                    pcm.fill(0)
                } catch (_: Exception) {} finally { tmp.delete() }
            }
            // With 7 days, the cutoff is now minus 604,800,000 ms, and it applies to every file in
            // the folder.
            val cutoff = System.currentTimeMillis() - retentionDays(c) * 86_400_000L
            clips(c).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
            var total = clips(c).listFiles()?.filter(SleepClipVault::isClip)?.sortedBy { it.lastModified() }?.sumOf { it.length() } ?: 0L
            // Walks from the oldest clip and subtracts a size only when its delete succeeds. For
            // example, 160 MB in total with a 12 MB oldest clip drops to 148 MB, and later clips
            // are kept.
            clips(c).listFiles()?.filter(SleepClipVault::isClip)?.sortedBy { it.lastModified() }?.forEach { f -> if (total > 150_000_000L) { val n = f.length(); if (f.delete()) total -= n } } 
        } }
    }
}
