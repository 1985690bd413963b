package com.ixdalio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.text.DateFormat
import java.util.Date

/** Home-screen widget with the next alarm and shortcuts into MainActivity. */
class AlarmWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) = update(c)

    companion object {
        /** The next ring and its alarm; a pending snooze counts as well as an armed alarm. */
        fun next(c: Context) = AlarmStore(c).all().flatMap { a -> listOf(a.snoozeEpoch, if (a.enabled) a.scheduledEpoch else 0L).filter { it > 0 }.map { it to a } }.minByOrNull { it.first }

        fun update(c: Context) {
            val manager = AppWidgetManager.getInstance(c) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(c, AlarmWidget::class.java))
            if (ids.isEmpty()) return
            val next = next(c)
            val views = RemoteViews(c.packageName, R.layout.alarm_widget)
            views.setTextViewText(R.id.widget_next, next?.let { (epoch, a) -> "Next alarm · ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(epoch))} · ${a.label}" } ?: "No alarm set")
            fun open(code: Int, entry: String?) = PendingIntent.getActivity(c, code,
                Intent(c, MainActivity::class.java).apply { entry?.let { putExtra("entry", it) } }
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.widget_root, open(610, null))
            views.setOnClickPendingIntent(R.id.widget_add, open(611, "add"))
            views.setOnClickPendingIntent(R.id.widget_tools, open(612, "tools"))
            manager.updateAppWidget(ids, views)
        }
    }
}
