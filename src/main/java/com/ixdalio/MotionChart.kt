/*
 * Draws a sleep-motion timeline as a rounded track with one bar per report bin. The horizontal
 * position comes from time, and bar height and colour come from the bin category.
 */
package com.ixdalio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class MotionChart (
    context: Context,
    private val report: SleepInsights.MotionReport,
    private val quiet: Int,
    private val restless: Int,
    private val active: Int,
    private val unknown: Int,
    private val track: Int,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (report.bins.isEmpty()) return
        // Each bin is treated as the 60 seconds that end at its end time.
        val bin = 60_000L
        val start = report.bins.first().end - bin
        val end = report.bins.last().end
        // For bins ending at 60000, 120000 and 180000 ms on a 300-pixel view, the span is 180000,
        // so the second bin spans 100 to 200 pixels.
        val span = (end - start).coerceAtLeast(1)

        paint.color = track
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 5f, 5f, paint)
        report.bins.forEach {
            // Clamping keeps bins that fall outside the first-to-last range within the view.
            val left = (width.toDouble() * (it.end - bin - start) / span).toFloat()
                .coerceIn(0f, width.toFloat())
            val right = (width.toDouble() * (it.end - start) / span).toFloat()
                .coerceIn(0f, width.toFloat())
            // Any other category, including unknown ones, draws a 10% bar in the unknown colour.
            val level = when (it.category) {
                "active" -> 1f
                "restless" -> 0.55f
                "quiet" -> 0.23f
                else -> 0.1f
            }
            paint.color = when (it.category) {
                "active" -> active
                "restless" -> restless
                "quiet" -> quiet
                else -> unknown
            }
            canvas.drawRect(left, height * (1f - level), right, height.toFloat(), paint)
        }
    }
}
