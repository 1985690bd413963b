/*
 * Plays a foreground sleep mix of looping rain, wind and wave recordings plus generated noise,
 * each at a volume taken from intent extras, and stops on a timer. Each start releases the
 * previous mix, then requests audio focus before building the new one. Focus loss, the Stop
 * action, an empty mix, any setup exception and the timer all end in stopSelf, and onDestroy's
 * release frees the players, tracks, focus and pending timer.
 */
package com.ixdalio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class SoundscapeService : Service() {
    /**
     * A main-looper handler that holds only the auto-stop timer, which release cancels.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val players = mutableListOf<MediaPlayer>()
    private val noises = mutableListOf<AudioTrack>()
    private var focus: AudioFocusRequest? = null

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "stop") { stopSelf(); return START_NOT_STICKY }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("soundscape", "Sleep sound mixer", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 721, Intent(this, SoundscapeService::class.java).setAction("stop"), PendingIntent.FLAG_IMMUTABLE)
        startForeground(73, Notification.Builder(this, "soundscape").setSmallIcon(R.drawable.ic_alarm)
            .setContentTitle("IxdaLio sound mixer").setContentText("Local sounds • tap Stop at any time").setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Stop", stop).build()).build())
        // Releasing first makes a repeated start replace the running mix and timer instead of
        // stacking them.
        release()
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        try {
            // Only a permanent or transient loss stops playback; other focus changes leave it
            // running.
            focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setOnAudioFocusChangeListener { if (it == AudioManager.AUDIOFOCUS_LOSS || it == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) stopSelf() }.build()
            if (getSystemService(AudioManager::class.java).requestAudioFocus(focus!!) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { stopSelf(); return START_NOT_STICKY }
            listOf("rain" to R.raw.rain, "wind" to R.raw.wind, "waves" to R.raw.waves).forEach { (key, id) ->
                val percent = intent?.getIntExtra(key, 0)?.coerceIn(0, 100) ?: 0
                // A percentage is scaled to at most 0.55, so 60 gives 0.33. Noise uses 0.45 as its
                // ceiling.
                val volume = percent / 100f * 0.55f
                // A null result from create is skipped, so that sound is left out of the mix.
                if (volume > 0f) MediaPlayer.create(this, id, attrs, 0)?.apply {
                    isLooping = true; setVolume(volume, volume); start(); players += this
                }
            }
            listOf("White noise", "Pink noise", "Brown noise").forEach { name ->
                val percent = intent?.getIntExtra(name, 0)?.coerceIn(0, 100) ?: 0
                val volume = percent / 100f * 0.45f
                if (volume > 0f) noises += NoiseLoops.player(name, volume, attrs)
            }
            // If every level is zero or failed to load, nothing plays, so the service stops.
            if (players.isEmpty() && noises.isEmpty()) { stopSelf(); return START_NOT_STICKY }
            playing = true
        } catch (_: Exception) { stopSelf(); return START_NOT_STICKY }
        // The default is 30 minutes, clamped to 1–120. For example, 45 becomes a 2,700,000 ms
        // delay.
        val minutes = intent?.getIntExtra("minutes", 30)?.coerceIn(1, 120) ?: 30
        handler.postDelayed({ stopSelf() }, minutes * 60_000L)
        return START_NOT_STICKY
    }
    private fun release() {
        playing = false
        handler.removeCallbacksAndMessages(null)
        players.forEach { try { it.release() } catch (_: Exception) {} }; players.clear()
        noises.forEach { try { it.release() } catch (_: Exception) {} }; noises.clear()
        focus?.let { getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) }; focus = null
    }
    override fun onDestroy() { release(); super.onDestroy() }
    /**
     * playing is true only between a successful start and the next release.
     */
    companion object { @Volatile private var playing = false; fun isPlaying() = playing }
}
