/*
 * Stores one fingerprint per camera-checked mission kind in private shared preferences and later
 * compares a fresh camera image against it. A caller opens the camera with launch, reads the
 * returned thumbnail with bitmap, then passes that image to save when setting a reference or to
 * verify when checking one. QR images are reduced to a digest of their decoded text. Photos are
 * reduced to a 64-bit brightness-gradient string that tolerates small differences.
 */
package com.ixdalio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.os.UserManager
import android.provider.MediaStore
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.security.MessageDigest

object MissionReferences {
    const val REQUEST = 402
    val kinds = listOf("QR code", "Photo match")

    private fun preferences(c: Context): SharedPreferences =
        c.getSharedPreferences("mission_references", Context.MODE_PRIVATE)

    /**
     * The && short-circuits, so preferences are opened only after the user has unlocked the
     * device, when credential-encrypted storage is readable.
     */
    fun configured(c: Context, kind: String) =
        c.getSystemService(UserManager::class.java).isUserUnlocked && preferences(c).contains(kind)

    fun launch(a: Activity, onFailure: () -> Unit) {
        try {
            // Without an output location, the capture activity returns only a small thumbnail in
            // the result extras, which bitmap reads.
            a.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST)
        } catch (_: Exception) {
            onFailure()
        }
    }
    fun bitmap(data: Intent?) =
        @Suppress("DEPRECATION")
        data?.getParcelableExtra<Bitmap>("data")

    // SHA-256 hex digest of the decoded QR text
    private fun qr(b: Bitmap): String? = try {
        val pixels = b.width * b.height
        // Images with no pixels or over eight million pixels give null before any array is
        // allocated; decode failures also end as null through the catch.
        if (pixels <= 0 || pixels > 8_000_000) null else {
            val values = IntArray(pixels)
            b.getPixels(values, 0, b.width, 0, 0, b.width, b.height)
            val text = QRCodeReader()
                .decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, values)))).text
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 255) }
        }
    } catch (_: Exception) {
        null
    }

    // 64-bit difference hash of a 9x8 grayscale thumbnail; null for images with too little contrast
    private fun photo(b: Bitmap): String? {
        val small = Bitmap.createScaledBitmap(b, 9, 8, true)
        // Weights are tenths: pure white (255,255,255) gives (765+1530+255)/10 = 255.
        val gray = IntArray(72) { i ->
            val p = small.getPixel(i % 9, i / 9)
            (Color.red(p) * 3 + Color.green(p) * 6 + Color.blue(p)) / 10
        }
        if (small != b) small.recycle()
        // Returning null here makes save and verify fail for nearly uniform frames, such as a
        // covered lens.
        if ((gray.maxOrNull() ?: 0) - (gray.minOrNull() ?: 0) < 35) return null
        return (0 until 64).joinToString("") { i ->
            val x = i % 8
            val y = i / 8
            // Bit i compares a pixel with its right neighbour, so i = 9 compares gray[10] with
            // gray[11]; the ninth column exists only as the last right neighbour.
            if (gray[y * 9 + x] > gray[y * 9 + x + 1]) "1" else "0"
        }
    }

    private fun fingerprint(kind: String, b: Bitmap) = when (kind) {
        "QR code" -> qr(b)
        "Photo match" -> photo(b)
        else -> null
    }

    fun save(c: Context, kind: String, b: Bitmap) =
        kind in kinds && fingerprint(kind, b)?.let { preferences(c).edit().putString(kind, it).apply(); true } == true

    fun verify(c: Context, kind: String, b: Bitmap): Boolean {
        if (!configured(c, kind)) return false
        val reference = preferences(c).getString(kind, null) ?: return false
        val current = fingerprint(kind, b) ?: return false
        if (kind == "QR code") return MessageDigest.isEqual(reference.toByteArray(), current.toByteArray())
        // Photos pass when at most 10 of the 64 bits differ.
        return reference.length == 64 && current.length == 64 &&
            reference.zip(current).count { it.first != it.second } <= 10
    }

    /**
     * After removal, configured reports false for this kind.
     */
    fun delete(c: Context, kind: String) = preferences(c).edit().remove(kind).apply()
}
