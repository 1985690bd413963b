/*
 * Opens a MediaPlayer for an alarm's tone using alarm-usage audio attributes. Bundled tone names
 * map to raw resources, and "Random shuffle" picks one of three on each call. "Device ringtone"
 * uses the alarm's customTone URI or the system default alarm sound. Any other value, a null alarm
 * included, uses the system default. If none of these yields a player, the bundled rise tone is
 * tried last, and the caller receives the player to start and release.
 */
package com.ixdalio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri

object AlarmSounds {
    val names = listOf("Default", "Rise", "Bright", "Calm", "Random shuffle", "Device ringtone")
    fun open(c: Context, a: Alarm?): MediaPlayer? {
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        fun player(id: Int) = MediaPlayer.create(c, id, attrs, AudioManager.AUDIO_SESSION_ID_GENERATE)
        // Returns null (and frees the player) when the uri cannot be prepared
        fun uriPlayer(uri: Uri): MediaPlayer? {
            val p = MediaPlayer()
            return try {
                p.setAudioAttributes(attrs); p.setDataSource(c, uri); p.prepare()
                p
            } catch (_: Exception) {
                p.release()
                null
            }
        }
        // A null alarm gives a null tone, which maps to id 0 and reaches the system-default
        // branch.
        val tone = if (a?.tone == "Random shuffle") listOf("Rise", "Bright", "Calm").random() else a?.tone
        val id = when(tone){
            "Rise" -> R.raw.rise
            "Bright" -> R.raw.bright
            "Calm" -> R.raw.calm
            else -> 0
        }
        return try {
            val p = when {
                // Any tone outside the three bundled names, such as "Default", leaves id at 0 and
                // takes the URI branches below.
                id != 0 -> player(id)
                tone == "Device ringtone" -> {
                    // A blank or missing customTone falls back to the default alarm URI.
                    val u = a?.customTone?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) } ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    u?.let { uriPlayer(it) }
                }
                else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)?.let { uriPlayer(it) }
            }
            // A null result from either path falls back to the rise resource, which may itself be
            // null.
            p ?: player(R.raw.rise)
        } catch (_: Exception) {
            // Any exception triggers one retry with rise; if that throws too, null is returned.
            try { player(R.raw.rise) } catch (_: Exception) { null }
        }
    }
}
