/*
 * Builds an eight-second looping noise track in memory and starts it. Samples are computed up
 * front from a generator seeded with the kind name, so a given kind always produces the same loop.
 * The complete buffer is written to a static AudioTrack, which loops until stopped. The caller
 * owns the returned track and must release it.
 */
package com.ixdalio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.random.Random

object NoiseLoops {
    fun player(kind: String, level: Float, attrs: AudioAttributes): AudioTrack {
        val rate = 16_000
        // 16000 samples per second times 8 seconds gives 128,000 mono samples, or 256,000 bytes.
        val size = rate * 8
        val random = Random(kind.hashCode())
        var brown = 0.0
        var pink0 = 0.0
        var pink1 = 0.0
        var pink2 = 0.0
        var pink3 = 0.0
        val data = ShortArray(size) { i ->
            val source = random.nextDouble(-1.0, 1.0)
            // A leaky running sum of white noise, clamped so it cannot drift past ±0.9.
            brown = (brown * 0.992 + source * 0.055).coerceIn(-0.9, 0.9)
            pink0 = pink0 * 0.997 + source * 0.029
            pink1 = pink1 * 0.970 + source * 0.075
            pink2 = pink2 * 0.800 + source * 0.180
            pink3 = pink3 * 0.400 + source * 0.350
            // Pink noise is approximated by summing four one-pole filters with different decay
            // rates plus a direct share of the source.
            val pink = ((pink0 + pink1 + pink2 + pink3 + source * 0.200) * 0.45)
                .coerceIn(-0.95, 0.95)
            val value = when (kind) {
                "Brown noise" -> brown
                "Pink noise" -> pink
                else -> source * 0.45
            }
            // Fade in and out over 240 samples so the loop seam does not click
            val edge = min(1.0, min(i / 240.0, (size - 1 - i) / 240.0)).coerceAtLeast(0.0)
            (value * edge * 18_000).roundToInt().toShort()
        }
        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(data.size * Short.SIZE_BYTES)
            .build()
        try {
            // In static mode, all data must be written before play.
            check(track.write(data, 0, data.size) == data.size)
            // Loop count -1 repeats the whole buffer indefinitely.
            check(track.setLoopPoints(0, data.size, -1) == AudioTrack.SUCCESS)
            track.setVolume(level)
            track.play()
            return track
        } catch (failure: Exception) {
            // Releasing here frees the native track before the error propagates, since the caller
            // never receives it.
            track.release()
            throw failure
        }
    }
}
