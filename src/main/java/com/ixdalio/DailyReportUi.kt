/*
 * Builds the pieces of a daily report view from LiftUi helpers: a row of equal-width metric tiles,
 * a card holding a horizontally scrollable bar chart, and a card with an icon beside a title and
 * description. Each method returns a newly built view for the caller to attach. Colors come from
 * ui's surface, raised, ink and muted values. When ui.light is set, values and icons use ink
 * instead of the supplied color.
 */
package com.ixdalio

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class DailyReportUi(private val ui: LiftUi) {
    private val c: Context = ui.context
    private fun Int.dp() = ui.dp(this)

    /**
     * Each triple is label, value and color, and each tile has weight 1, so the tiles split the
     * row width equally with 3dp margins on both sides.
     */
    fun metrics(vararg data: Triple<String, String, Int>) = ui.row().apply {
        gravity = Gravity.TOP
        data.forEach { (label, value, color) ->
            addView(ui.column().apply {
                // The tile background blends 12% of the item color into the surface color.
                background = ui.round(LiftUi.mix(ui.surface, color, .12f), 16, ui.stroke)
                setPadding(10.dp(), 10.dp(), 10.dp(), 10.dp())
                addView(ui.text(value, 24f, true, if (ui.light) ui.ink else color))
                addView(ui.text(label, 12f, false, ui.muted))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = 3.dp(); rightMargin = 3.dp()
            })
        }
    }

    /**
     * A null value means no data for that date, and label is the text drawn above the bar.
     */
    data class Bar(val date: LocalDate, val value: Int?, val label: String)

    fun bars(
        title: String,
        bars: List<Bar>,
        max: Int,
        tint: Int,
        detail: String
    ) = ui.card().apply {
        addView(ui.text(title, 19f, true))
        addView(ui.text(detail, 12f, false, ui.muted))
        val scroller = HorizontalScrollView(c).apply {
            isHorizontalScrollBarEnabled = false
            // Fill viewport lets a short row stretch to the full width of the scroller.
            isFillViewport = true
        }
        val row = ui.row().apply {
            gravity = Gravity.BOTTOM
            setPadding(0, 8.dp(), 0, 0)
        }
        bars.forEach { bar ->
            row.addView(ui.column().apply {
                gravity = Gravity.CENTER
                contentDescription = "${bar.date}: ${bar.label}"
                isFocusable = true
                addView(ui.text(bar.label, 11f, true, ui.ink).apply {
                    gravity = Gravity.CENTER
                })
                addView(FrameLayout(c).apply {
                    background = ui.round(ui.raised, 8)
                    val value = bar.value
                    // Null, zero or negative values leave only the empty 100dp track.
                    if (value != null && value > 0) {
                        // The height is value divided by max as a share of the 100dp track, with
                        // max floored at 1 to avoid division by zero. It is clamped to at least
                        // 3dp so tiny values stay visible and to at most 100dp when value exceeds
                        // max. For example, value 30 with max 120 gives 25dp.
                        val height = (100.dp() * value.toDouble() / max.coerceAtLeast(1))
                            .toInt().coerceIn(3.dp(), 100.dp())
                        addView(View(c).apply {
                            // The fill color is passed through InteractionColors.readable with the
                            // track color and 3.0.
                            background = ui.round(
                                InteractionColors.readable(tint, ui.raised, 3.0), 8
                            )
                        }, FrameLayout.LayoutParams(-1, height, Gravity.BOTTOM))
                    }
                }, LinearLayout.LayoutParams(21.dp(), 100.dp()))
                addView(ui.text(
                    bar.date.format(DateTimeFormatter.ofPattern("d MMM")), 10f, false, ui.muted
                ))
            }, if (bars.size <= 7)
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            else LinearLayout.LayoutParams(54.dp(), ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        /**
         * Wrap content (-2) lets the row be wider than the scroller.
         */
        scroller.addView(row, FrameLayout.LayoutParams(-2, -2))
        addView(scroller)
    }

    /**
     * Puts the icon centered in a 48dp square tinted at 22%, with the title and description taking
     * the remaining width.
     */
    fun note(title: String, description: String, icon: String, tint: Int) = ui.card().apply {
        addView(ui.row().apply {
            addView(FrameLayout(c).apply {
                background = ui.round(LiftUi.mix(ui.surface, tint, .22f), 15)
                addView(ui.icon(icon, 26, if (ui.light) ui.ink else tint),
                    FrameLayout.LayoutParams(26.dp(), 26.dp(), Gravity.CENTER))
            }, LinearLayout.LayoutParams(48.dp(), 48.dp()))
            addView(ui.column().apply {
                setPadding(12.dp(), 0, 0, 0)
                addView(ui.text(title, 17f, true))
                addView(ui.text(description, 13f, false, ui.muted))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
    }
}
