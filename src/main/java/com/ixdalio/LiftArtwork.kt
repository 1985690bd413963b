/*
 * Paints a decorative card scaled to the drawable bounds and clipped to a rounded rectangle. The
 * layers are a tinted diagonal backdrop, a radial glow, small dots, a circle with rings when kind
 * is "sun" or a crescent otherwise, three curved bands, and a shade on the left. One Paint is
 * reused for every layer, so each step sets its shader, color, style or alpha and clears the
 * shader afterward. Most sizes come from the bounds height through a body radius of .22 of the
 * height. Only stroke widths, dot sizes and the corner radius use density pixels.
 */
package com.ixdalio

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class LiftArtwork(c: Context, private val kind: String, private val accent: Int) : Drawable() {
    private val density = c.resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The alpha from setAlpha is applied in draw as one offscreen layer, not on the paint, so
     * overlapping layers fade together.
     */
    private var drawableAlpha = 255
    private fun pixels(n: Int) = n * density

    override fun setAlpha(alpha: Int) { drawableAlpha = alpha.coerceIn(0, 255); invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        val rawW = bounds.width().toFloat()
        val rawH = bounds.height().toFloat()
        // Empty bounds return before the save, so there is nothing to restore.
        if (rawW <= 0f || rawH <= 0f) return
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // The layer is opened after the translate, so the final restoreToCount(save) closes both.
        if (drawableAlpha < 255) canvas.saveLayerAlpha(0f, 0f, rawW, rawH, drawableAlpha)
        val radius = pixels(22)
        val mask = Path().apply { addRoundRect(RectF(0f, 0f, rawW, rawH), radius, radius, Path.Direction.CW) }
        canvas.clipPath(mask)
        paint.alpha = 255
        val backdrop = LinearGradient(
            0f, 0f, rawW, rawH,
            intArrayOf(LiftUi.mix(0xFF0C1425.toInt(), accent, .12f),
                LiftUi.mix(0xFF192039.toInt(), accent, .24f),
                LiftUi.mix(0xFF182137.toInt(), accent, .38f)),
            null, Shader.TileMode.CLAMP)
        paint.shader = backdrop
        canvas.drawRect(0f, 0f, rawW, rawH, paint)
        paint.shader = null

        val focusX = 0.80f * rawW
        val focusY = 0.35f * rawH
        // The glow is centred on the body and fades from partly opaque accent to fully transparent
        // accent at a radius of .473 of the height (.22 × 2.15).
        paint.shader = RadialGradient(
            focusX, focusY, 0.22f * rawH * 2.15f,
            intArrayOf((accent and 0xFFFFFF) or 0x58000000,
                (accent and 0xFFFFFF) or 0x19000000,
                accent and 0xFFFFFF),
            null, Shader.TileMode.CLAMP
        )
        canvas.drawCircle(focusX, focusY, 0.22f * rawH * 2.15f, paint)
        paint.shader = null

        // Setting color also sets the paint's alpha to 0x99, so alpha has to be reset to 255
        // before the body is drawn.
        paint.color = 0x99E5D8FF.toInt()
        for (i in 0 until 16) {
            val largeStar = i % 5 == 0
            // Positions come from fixed modular arithmetic and are the same on every draw: i = 1
            // gives x = .93 of the width (37 % 43 = 37) and y = .26 of the height (17 % 50 = 17).
            // Dots 0, 5, 10 and 15 get one dp plus .65px of radius, and the rest get .65px.
            val x = rawW * (.56f + (i * 37 % 43) / 100f)
            val y = rawH * (.09f + (i * 17 % 50) / 100f)
            canvas.drawCircle(x, y, pixels(if (largeStar) 1 else 0) + .65f, paint)
        }

        // The central body is an opaque paint-like mark. The wide outer ring is translucent,
        // producing the luminous edge over the darker respective background.
        paint.alpha = 255
        if (kind == "sun") {
            paint.shader = LinearGradient(
                focusX, focusY - .22f * rawH, focusX, focusY + .22f * rawH,
                0xFFFFF1CF.toInt(), accent, Shader.TileMode.CLAMP)
            canvas.drawCircle(focusX, focusY, .22f * rawH, paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = pixels(1)
            paint.color = 0x75000000 or (accent and 0xFFFFFF)
            // Two translucent 1dp rings sit at 1.30 and 1.57 times the body radius, and the outer
            // one is fainter.
            canvas.drawCircle(focusX, focusY, .22f * rawH * 1.30f, paint)
            paint.color = 0x33000000 or (accent and 0xFFFFFF)
            canvas.drawCircle(focusX, focusY, .22f * rawH * 1.57f, paint)
            paint.style = Paint.Style.FILL
        } else {
            paint.shader = LinearGradient(
                focusX - .22f * rawH, focusY - .22f * rawH, focusX + .22f * rawH, focusY + .22f * rawH,
                intArrayOf(0xFFF5E9FF.toInt(), accent,
                    LiftUi.mix(0xFF332E55.toInt(), accent, .35f)), null, Shader.TileMode.CLAMP)
            val body = Path().apply { addCircle(focusX, focusY, .22f * rawH, Path.Direction.CW) }
            val bite = Path().apply {
                addCircle(focusX - .43f * (.22f * rawH), focusY - .40f * (.22f * rawH), .95f * (.22f * rawH),
                    Path.Direction.CW)
            }
            // Subtracting a circle of .95 of the radius, centred up and to the left of the body,
            // leaves a crescent on the lower-right side.
            body.op(bite, Path.Op.DIFFERENCE)
            canvas.drawPath(body, paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.color = 0x90C5A8FF.toInt()
            paint.strokeWidth = pixels(1)
            val save = canvas.save()
            // The oval is tilted -18 degrees about a point half a radius below the centre. The
            // nested save is restored straight after, so the rotation does not reach the bands.
            canvas.rotate(-18f, focusX, focusY + .5f * (.22f * rawH))
            canvas.drawOval(focusX - .22f * rawH * 1.65f, focusY + .25f * (.22f * rawH),
                focusX + 1.65f * (.22f * rawH), focusY + 1.1f * (.22f * rawH), paint)
            canvas.restoreToCount(save)
            paint.style = Paint.Style.FILL
        }
        paint.alpha = 255

        // Band tops sit at .69, .79 and .89 of the height, and each band is filled down to the
        // bottom, so later bands cover the lower part of earlier ones. Their mix factors grow by
        // .07 and .16 per band.
        repeat(3) { band ->
            val top = rawH * (.69f + band * .10f)
            val path = Path().apply {
                moveTo(0f, top + rawH * .1f)
                cubicTo(rawW * .28f, top - rawH * .19f, rawW * .42f, top + rawH * .20f,
                    rawW * .68f, top)
                cubicTo(rawW * .82f, top - rawH * .13f, rawW * .94f, top - rawH * .20f, rawW, top - rawH * .05f)
                lineTo(rawW, rawH); lineTo(0f, rawH); close()
            }
            paint.shader = LinearGradient(0f, top, rawW, rawH,
                LiftUi.mix(0xFF151932.toInt(), accent, .10f + band * .07f),
                LiftUi.mix(0xFF2D215A.toInt(), accent, .17f + band * .16f),
                Shader.TileMode.CLAMP)
            canvas.drawPath(path, paint)
            paint.shader = null
        }

        // The shade runs from dark at the left edge to nearly clear at 90% of the width, and CLAMP
        // keeps that last faint color over the remaining strip.
        paint.shader = LinearGradient(0f, 0f, rawW * .90f, 0f,
            intArrayOf(0xC20B1020.toInt(), 0x8C0B1020.toInt(), 0x100B1020), floatArrayOf(0f, .48f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, rawW, rawH, paint)
        paint.shader = null
        // Restores the count taken before the translate, which undoes the translate, the alpha
        // layer and the clip together.
        canvas.restoreToCount(save)
    }
}
