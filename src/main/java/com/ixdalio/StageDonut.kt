/*
 * Draws a full ring in the track color, then stacks one arc per stage in stageNames order,
 * clockwise from the top. Each arc's sweep is proportional to that stage's share of the session
 * duration.
 */
package com.ixdalio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Colored ring showing the proportional summary. */
internal class StageDonut(
    context: Context,
    private val report: SleepInsights.StageReport,
    private val colors: Map<String, Int>,
    private val track: Int,
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val side = minOf(width, height).toFloat()
        val pad = side * 0.15f
        val cx = width / 2f
        val cy = height / 2f
        val radius = (side / 2 - pad).coerceAtLeast(1f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = side * 0.13f
        paint.color = track
        canvas.drawCircle(cx, cy, radius, paint)

        // An angle of -90 degrees is the top of the circle, where the first arc begins.
        var start = -90f
        if (report.session.duration > 0) {
            for (stage in SleepInsights.stageNames) {
                // Example: 120 of 480 minutes gives 0.25 × 360 = 90 degrees.
                val sweep = (report.duration(stage).toDouble() / report.session.duration).toFloat() * 360f
                if (sweep > 0f) {
                    // getValue throws if colors lacks a stage that has positive time.
                    paint.color = colors.getValue(stage)
                    canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, start, sweep, false, paint)
                    // Each arc starts where the previous one ended, so the arcs tile the ring
                    // without overlapping.
                    start += sweep
                }
            }
        }
        paint.style = Paint.Style.FILL
    }
}
