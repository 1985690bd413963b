/*
 * Stand-in for the device's speaker behind AudioTrack. Robolectric's own shadow takes byte and
 * ByteBuffer writes only; this one adds the 16-bit write: it takes the samples as a device does
 * (little-endian PCM, handed on to the byte write the shadow counts) and answers the number of
 * samples written. Registered in robolectric.properties.
 */
package com.ixdalio.host

import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class SpeakerStandIn : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(data, offset, size) }.array()
        return native_write_byte(bytes, 0, bytes.size, AudioFormat.ENCODING_PCM_16BIT, blocking).let { if (it < 0) it else it / 2 }
    }
}
