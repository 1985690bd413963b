/*
 * Color helpers on ARGB ints: opaque blending, WCAG-style contrast ratios, and choosing text and
 * pressed colors that reach a set contrast.
 */
package com.ixdalio

import kotlin.math.max
import kotlin.math.min

object InteractionColors {
    private val black = 0xFF000000.toInt()
    private val white = 0xFFFFFFFF.toInt()

    fun mix(a: Int, b: Int, f: Float): Int {
        val t = f.coerceIn(0f, 1f)
        fun ch(s: Int) =
            (((a shr s) and 255) * (1f - t) + ((b shr s) and 255) * t).toInt().coerceIn(0, 255) shl s
        // Input alpha is dropped, so results are always opaque; mix(black, white, .5f) gives
        // 0xFF7F7F7F, since 127.5 truncates to 127.
        return black or ch(16) or ch(8) or ch(0)
    }

    private fun Int.linear(s: Int): Double {
        val v = ((this shr s) and 255) / 255.0
        return if (v <= 0.04045) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
    }

    private fun luminance(color: Int) =
        0.2126 * color.linear(16) + 0.7152 * color.linear(8) + 0.0722 * color.linear(0)

    fun contrast(a: Int, b: Int): Double {
        val x = luminance(a)
        val y = luminance(b)
        // Ranges from 1 for equal luminance up to 21 for black against white.
        return (max(x, y) + 0.05) / (min(x, y) + 0.05)
    }

    fun readable(preferred: Int, background: Int, minimum: Double = 4.5): Int {
        if (contrast(preferred, background) >= minimum) return preferred
        val endpoint = if (contrast(white, background) >= contrast(black, background)) white else black
        // Moves 1% per step toward whichever of white or black contrasts more; at step 100 the
        // blend equals the endpoint exactly.
        for (step in 1..100) {
            val candidate = mix(preferred, endpoint, step / 100f)
            if (contrast(candidate, background) >= minimum) return candidate
        }
        return endpoint
    }

    fun pressed(base: Int, accent: Int, foreground: Int): Int {
        val fixed = if (contrast(base, accent) >= 1.25) accent else if (luminance(foreground) < 0.3) black else white
        val wash = if (luminance(foreground) < 0.3) white else black
        // Tries 48% down to 6%, so the strongest blend that keeps 4.8:1 against the foreground
        // wins, with fixed tried before wash.
        for (endpoint in listOf(fixed, wash)) for (step in 48 downTo 6 step 2) {
            val candidate = mix(base, endpoint, step / 100f)
            if (candidate != base && contrast(candidate, foreground) >= 4.8) return candidate
        }
        return base
    }
}
