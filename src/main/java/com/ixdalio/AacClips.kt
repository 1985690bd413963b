/*
 * Turns a PCM clip into a self-contained ADTS AAC-LC byte stream in one blocking call. encode sets
 * up a platform AAC encoder, then runs one loop that alternately feeds PCM chunks and drains
 * encoded frames, putting a 7-byte ADTS header before each frame. Each call creates and releases
 * its own codec, so calls share no state. Any exception, timeout or too-short output gives null.
 */
package com.ixdalio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.SystemClock
import java.io.ByteArrayOutputStream

/**
 * ADTS-AAC voice-clip encoder built on the platform MediaCodec AAC-LC encoder.
 */
object AacClips {

    /**
     * Encode 16-kHz mono 16-bit little-endian [pcm] to raw ADTS AAC-LC, or null on any
     * failure. Capped at 2^13-1 bytes per frame — the ADTS frame-length field.
     */
    fun encode(pcm: ByteArray): ByteArray? {
        // Held outside the try so the finally block can stop and release whatever was created,
        // even if configure or start throws.
        var codec: MediaCodec? = null
        try {
            val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec = c
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)
            }
            c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            c.start()

            val out = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            var inOff = 0
            var inDone = false
            var outDone = false
            // One 5-second budget covers the whole clip; if end-of-stream has not come out by
            // then, outDone stays false and the result is null.
            val deadline = SystemClock.elapsedRealtime() + 5_000
            // Input and output are handled in the same pass so the encoder can drain frames while
            // it waits for free input buffers.
            while (!outDone && SystemClock.elapsedRealtime() < deadline) {
                if (!inDone) {
                    val idx = c.dequeueInputBuffer(2000)
                    if (idx >= 0) {
                        val buf = c.getInputBuffer(idx)!!
                        buf.clear()
                        // Cap at PCM16 sample boundaries (even byte counts).
                        val chunk = (minOf(buf.remaining(), pcm.size - inOff) and 1.inv())
                        if (chunk > 0) {
                            buf.put(pcm, inOff, chunk)
                            // The timestamp in microseconds comes from the byte offset at 32,000
                            // bytes per second, e.g. inOff 8192 gives 256,000.
                            val pts = inOff * 1_000_000L / (16_000L * 2)
                            c.queueInputBuffer(idx, 0, chunk, pts, 0)
                            inOff += chunk
                        } else {
                            c.queueInputBuffer(idx, 0, 0, inOff * 1_000_000L / (16_000L * 2),
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inDone = true
                        }
                    }
                }
                val oi = c.dequeueOutputBuffer(info, 2000)
                if (oi >= 0) {
                    // Config buffers and empty buffers get no header and are not written out.
                    if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        val buf = c.getOutputBuffer(oi)!!
                        buf.position(info.offset)
                        buf.limit(info.offset + info.size)
                        val aac = ByteArray(info.size)
                        buf.get(aac)
                        // ADTS header per frame: AAC-LC, 16 kHz (idx 8), mono.
                        val len = aac.size + 7
                        // Example: a 300-byte frame gives len 307, and the three header bytes
                        // below hold 307 shr 11 = 0, 307 shr 3 = 38, and (307 and 7) shl 5 = 96 or
                        // 0x1F. A failed require throws, and the catch turns that into null.
                        require(len < 8192)
                        val hdr = byteArrayOf(
                            0xFF.toByte(), 0xF1.toByte(),
                            0x60.toByte(),                                  // profile LC, freq idx 8, private 0, ch hi-bit 0
                            (0x40 or (len shr 11)).toByte(),                // ch mono (cont.), frame-len hi
                            (len shr 3).toByte(),                           // frame-len mid
                            (((len and 7) shl 5) or 0x1F).toByte(),         // frame-len lo, buffer-fullness hi
                            0xFC.toByte()                                   // buffer-fullness lo, 1 raw block
                        )
                        out.write(hdr)
                        out.write(aac)
                        aac.fill(0)                                         // zero the PCM-derived copy
                    }
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true
                    // Every dequeued output buffer is returned here, including skipped ones, so
                    // the codec does not run out of output buffers.
                    c.releaseOutputBuffer(oi, false)
                }
            }
            return if (outDone && out.size() > 44) out.toByteArray() else null
        } catch (_: Exception) {
            return null
        } finally {
            // Each call has its own try so that release still runs if stop throws, for example
            // when start was never reached.
            try { codec?.stop() } catch (_: Exception) { }
            try { codec?.release() } catch (_: Exception) { }
        }
    }
}
