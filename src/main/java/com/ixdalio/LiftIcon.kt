/*
 * Draws small line icons chosen by name on a 24×24 coordinate grid that is stretched to the view's
 * current size. Each draw resets the paint, scales the canvas and branches on the icon name. The
 * branches trace the shapes with lines, circles, paths, arcs and rounded rectangles, and the
 * canvas state is restored afterwards.
 */
package com.ixdalio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * The name and color are fixed at construction, so showing a different icon or tint needs a new
 * view.
 */
internal class LiftIcon(c: Context, private val name: String, private val color: Int) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private fun line(canvas: Canvas, a: Float, b: Float, x: Float, y: Float) = canvas.drawLine(a, b, x, y, paint)
    private fun circle(canvas: Canvas, x: Float, y: Float, r: Float) = canvas.drawCircle(x, y, r, paint)
    /**
     * Reads the varargs as x,y pairs: the first pair starts the path and each later pair adds a
     * straight segment. It needs an even count of at least two, because an odd count reads past
     * the end at p[i + 1].
     */
    private fun points(canvas: Canvas, vararg p: Float) = canvas.drawPath(Path().apply { moveTo(p[0], p[1]); var i = 2; while (i < p.size) { lineTo(p[i], p[i + 1]); i += 2 } }, paint)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Saving here and restoring at the end keeps the scale from leaking into drawing that
        // follows on the same canvas.
        canvas.save()
        // The axes scale on their own, so a non-square view stretches the icon; with width 48, g =
        // 2 and the 1.7 stroke becomes 3.4 px wide.
        val g = width / 24f
        canvas.scale(g, height / 24f)
        // Paint settings are reapplied on every draw because the "more" branch switches the style
        // to FILL, which would otherwise carry over.
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.7f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        when (name) {
            "alarm" -> {
                circle(canvas, 12f, 13f, 7.4f)
                points(canvas, 12f, 8.5f, 12f, 13f, 15f, 15f)
                line(canvas, 4f, 3f, 1.7f, 6f)
                line(canvas, 20f, 3f, 22.3f, 6f)
                line(canvas, 7f, 19f, 4.5f, 22f)
                line(canvas, 17f, 19f, 19.5f, 22f)
            }
            "calendar" -> {
                canvas.drawRoundRect(3f, 5f, 21f, 21f, 2f, 2f, paint)
                line(canvas, 3f, 10f, 21f, 10f)
                line(canvas, 8f, 3f, 8f, 7f)
                line(canvas, 16f, 3f, 16f, 7f)
            }
            "stats" -> {
                line(canvas, 5f, 21f, 5f, 13f)
                line(canvas, 12f, 21f, 12f, 8f)
                line(canvas, 19f, 21f, 19f, 3f)
            }
            "tools" -> {
                // Draws four 7×7 squares with their corners at (3,3), (3,14), (14,3) and (14,14),
                // leaving a 4-unit gap between them.
                listOf(3f, 14f).forEach { x -> listOf(3f, 14f).forEach { y -> canvas.drawRoundRect(x, y, x + 7f, y + 7f, 1.4f, 1.4f, paint) } }
            }
            "settings" -> {
                circle(canvas, 12f, 12f, 7.4f)
                circle(canvas, 12f, 12f, 2.9f)
                // Adds eight ticks 45° apart, each running from the outer circle's radius of 7.4
                // out to 10; for i = 2, a = π/2, giving a tick from (12, 19.4) to (12, 22).
                repeat(8) { i -> val a = i * Math.PI / 4.0; line(canvas, (12 + 7.4 * kotlin.math.cos(a)).toFloat(), (12 + 7.4 * kotlin.math.sin(a)).toFloat(), (12 + 10 * kotlin.math.cos(a)).toFloat(), (12 + 10 * kotlin.math.sin(a)).toFloat()) }
            }
            "shield" -> {
                // Repeats the starting point (12, 2) at the end to close the outline, since points
                // never calls close.
                points(canvas, 12f, 2f, 21f, 6f, 20f, 14f, 17f, 18f, 12f, 22f, 7f, 18f, 4f, 14f, 3f, 6f, 12f, 2f)
                points(canvas, 8f, 12f, 11f, 15f, 16f, 9f)
            }
            "sun" -> {
                // Sweeps 180° starting at 180°, which draws only the upper half of the oval.
                canvas.drawArc(3f, 3.5f, 21f, 21.5f, 180f, 180f, false, paint)
                points(canvas, 3.5f, 18f, 12f, 9.5f, 20.5f, 18f)
                line(canvas, 12f, 10f, 12f, 22f)
                line(canvas, 12f, .8f, 12f, 1.8f)
            }
            "help" -> {
                circle(canvas, 12f, 12f, 9f)
                canvas.drawPath(Path().apply { moveTo(9f, 9f); cubicTo(9f, 5.5f, 15.8f, 5.5f, 15.8f, 9f); cubicTo(15.8f, 11.2f, 12f, 11.3f, 12f, 14.2f) }, paint)
                circle(canvas, 12f, 17.5f, .6f)
            }
            "sleep" -> canvas.drawPath(Path().apply {
                moveTo(19.7f, 15.3f)
                cubicTo(9f, 18f, 6f, 9f, 11f, 2.5f)
                cubicTo(.5f, 3f, -.5f, 19f, 11.5f, 21f)
                cubicTo(15.5f, 21.7f, 19f, 18.5f, 19.7f, 15.3f)
            }, paint)
            "check" -> points(canvas, 4f, 12f, 9f, 17f, 20f, 5f)
            "plus" -> {
                line(canvas, 12f, 4f, 12f, 20f)
                line(canvas, 4f, 12f, 20f, 12f)
            }
            "back" -> {
                points(canvas, 14f, 5f, 7f, 12f, 14f, 19f)
                line(canvas, 7f, 12f, 21f, 12f)
            }
            "chevron" -> points(canvas, 9f, 5f, 16f, 12f, 9f, 19f)
            "more" -> {
                // The switch to FILL lasts only until the next onDraw, which sets STROKE again.
                paint.style = Paint.Style.FILL
                listOf(5f, 12f, 19f).forEach { x -> canvas.drawCircle(x, 12f, 1.7f, paint) }
            }
            "mission" -> {
                circle(canvas, 11f, 13f, 8f)
                circle(canvas, 11f, 13f, 4.5f)
                points(canvas, 11f, 13f, 20f, 4f, 20f, 9f)
                line(canvas, 20f, 4f, 15f, 4f)
            }
            "note" -> {
                canvas.drawRoundRect(4f, 3f, 20f, 21f, 2f, 2f, paint)
                line(canvas, 8f, 8f, 16f, 8f)
                line(canvas, 8f, 12f, 16f, 12f)
                line(canvas, 8f, 16f, 14.5f, 16f)
            }
            "focus" -> {
                points(canvas,
                    13f, 2f, 4f, 14f, 10f, 14f, 9f, 22f, 20f, 10f,
                    13f, 10f, 13f, 2f)
            }
            else -> circle(canvas, 12f, 12f, 8f)
        }
        canvas.restore()
    }
}
