/*
 * Draws a timeline with one horizontal lane per stage. Labels and lane tracks are painted first,
 * then each segment becomes a rounded bar placed by its start and end times. A vertical connector
 * joins the previous segment's lane to the new one at each change. Time maps linearly from the
 * session start across the width to the right of the label column.
 */
package com.ixdalio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Renders the ordered stage sequence: stable horizontal lanes plus change connectors. */
internal class StageChart(
    context: Context,
    private val report: SleepInsights.StageReport,
    private val colors: Map<String, Int>,
    private val trackColor: Int,
    private val labelColor: Int,
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val session = report.session
        // A zero duration would divide by zero in xFor, and an unmeasured view has no area to draw
        // in.
        if (session.duration <= 0 || width <= 0 || height <= 0) return

        val stages = listOf("Awake", "REM", "Light", "Deep", "Sleep (stage unspecified)", "Unknown")
        val rowHeight = height.toFloat() / stages.size
        val labelWidth = 62f * resources.displayMetrics.density

        fun xFor(time: Long): Float {
            val usable = (width.toFloat() - labelWidth).coerceAtLeast(1f)
            // Example: width 400, labelWidth 62, duration 100, time at start+50 gives 62 + 338 ×
            // 0.5 = 231. The clamp keeps times outside the session inside the track area.
            return (labelWidth + usable * (time - session.start).toDouble() / session.duration).toFloat()
                .coerceIn(labelWidth, width.toFloat().coerceAtLeast(labelWidth))
        }

        fun yFor(stage: String): Float {
            // A name missing from stages falls back to lane 0, the Awake row.
            val lane = stages.indexOf(stage).coerceAtLeast(0)
            return rowHeight * (lane + 0.5f)
        }

        paint.style = Paint.Style.FILL
        // Indexes match stages one to one, so the unspecified-sleep lane is labelled Other.
        val labels = listOf("Awake", "REM", "Light", "Deep", "Other", "Unknown")
        paint.textSize = 11f * resources.displayMetrics.scaledDensity
        // Capped at 70% of a row so the label fits its lane on short views.
        paint.textSize = paint.textSize.coerceAtMost(rowHeight * 0.70f)
        stages.forEachIndexed { index, stage ->
            paint.color = labelColor
            // The 0.32 × textSize offset lowers the baseline so the text sits roughly centred on
            // the lane's midline.
            canvas.drawText(UiLocale.text(context, labels[index]), 0f, yFor(stage) + paint.textSize * 0.32f, paint)
            paint.color = trackColor
            val top = index * rowHeight + rowHeight * 0.18f
            canvas.drawRoundRect(labelWidth, top, width.toFloat(), (index + 1) * rowHeight - rowHeight * 0.18f, rowHeight * 0.14f, rowHeight * 0.14f, paint)
        }

        var previous: SleepInsights.Segment? = null
        report.segments.forEach { segment ->
            val color = colors[segment.name] ?: trackColor
            val y = yFor(segment.name)
            val left = xFor(segment.start)
            val right = xFor(segment.end)
            // The connector sits at the new segment's left edge and is skipped whenever either
            // neighbour is Unknown.
            previous?.let { before ->
                if (before.name != "Unknown" && segment.name != "Unknown") {
                    paint.color = color
                    paint.strokeWidth = resources.displayMetrics.density
                    canvas.drawLine(left, yFor(before.name), left, y, paint)
                }
            }
            paint.color = color
            canvas.drawRoundRect(left, y - rowHeight * 0.30f, right, y + rowHeight * 0.30f, rowHeight * 0.10f, rowHeight * 0.10f, paint)
            previous = segment
        }
    }
}
