/*
 * Base class for the UI tests. It runs under Robolectric, sets up WorkManager and the device
 * before each test, and offers helpers that find views by the text, hint or content description a
 * user would see. Most helpers search root(), which is the showing dialog if there is one and
 * otherwise the activity window. Each action ends with idle(), so posted main-thread work has run
 * before the next step. launch() must come before any helper that reads activity, and pick, time
 * and confirm need the matching dialog to be the latest one.
 */
package com.ixdalio

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixdalio.host.Device
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

/** Drives the app as a user would: launches MainActivity, reads what it shows and taps labels. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: Application
    lateinit var activity: MainActivity
    lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>

    @Before fun device() {
        app = RuntimeEnvironment.getApplication()
        // Work runs on the test thread once its constraints are met (runWork).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Device.install(app)
    }

    /** Runs the telemetry work the app has enqueued, as WorkManager would with a network. */
    fun runWork() {
        // The test driver exists only after device() has set up the test WorkManager.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        listOf("anonymous_first_launch", "analytics_now").forEach { name ->
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }.forEach { driver.setAllConstraintsMet(it.id) }
        }
    }

    /** Waits for work on other threads (network replies) to reach the main thread. */
    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms and runs the main looper each time, so posted replies are handled.
        // After 10 seconds check throws with the name of what was awaited.
        while (!done()) { check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }; Thread.sleep(20); idle() }
    }

    fun launch(entry: String? = null): MainActivity {
        // setup() takes the activity through create, start and resume, and the entry extra is
        // added only when one is given.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).apply { entry?.let { putExtra("entry", it) } }).setup()
        activity = controller.get()
        idle(); return activity
    }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * A dismissed dialog can still be the latest one, so a dialog is used only while it is
     * showing.
     */
    fun root(): View = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView) ?: activity.window.decorView
    /**
     * Lists v and all its descendants depth first, each parent before its children.
     */
    fun views(v: View = activity.window.decorView): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Views that are not shown are dropped. A view without a parent is still kept, because isShown
     * is false for it.
     */
    fun texts(v: View = activity.window.decorView) = views(v).filterIsInstance<TextView>().filter { it.isShown || it.parent == null }.map { it.text.toString() }
    /**
     * Matches a substring of any visible text, so shows("Gym") also matches "Gym · Weekdays".
     */
    fun shows(text: String, v: View = activity.window.decorView) = texts(v).any { it.contains(text) }
    /** The view labelled [label]: an exact label before a prefix, a control before plain text. */
    fun view(label: String, v: View = root()): TextView = views(v).filterIsInstance<TextView>().sortedBy { !it.isClickable }.let { all ->
        all.firstOrNull { it.text.toString() == label || it.contentDescription == label } ?: all.firstOrNull { it.text.toString().startsWith(label) }
    } ?: error("No \"$label\" in ${texts(v)}")
    fun tap(label: String, v: View = root()) { view(label, v).performClick(); idle() }
    /**
     * first throws if no EditText has exactly this hint.
     */
    fun field(hint: String, v: View = root()) = views(v).filterIsInstance<EditText>().first { it.hint?.toString() == hint }
    /**
     * Always searches root(), so while a dialog is showing it writes into that dialog.
     */
    fun type(hint: String, text: String) = field(hint).setText(text)
    /** Picks [label] in the open single- or multi-choice list. */
    fun pick(label: String) {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val list = d.listView
        // Items are matched by their toString, and first throws if none equals label.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // performItemClick runs the list's click handling as a touch would, so the dialog's choice
        // listener is called.
        list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i)); idle()
    }
    /**
     * updateTime sets the picker, and the positive button then hands the time to the app's
     * listener.
     */
    fun time(h: Int, m: Int) { (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(h, m); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }; idle() }
    fun confirm() { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }
    fun alarms(): ShadowAlarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
    fun store() = AlarmStore(app)
}
