/*
 * Shows the full-screen ringing screen for one alarm id over the lock screen and turns the user's
 * taps into commands for RingService. Each incoming intent is rendered from scratch. The alarm is
 * looked up by its id extra, then a header is built, followed by either a plain dismiss card or a
 * MissionPanel, with a fixed bottom bar for snooze and emergency dismiss. Buttons never stop the
 * sound themselves; command sends the action and id to the service, and the activity finishes only
 * when the service broadcasts RING_CLOSED for the same id. Camera missions go through
 * captureMission, whose callback is parked until onActivityResult answers it.
 */
package com.ixdalio

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.view.Gravity
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextClock
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.util.Locale

class RingActivity : Activity() {
    /**
     * Id of the alarm on screen, -1 until render reads the extra; the receiver compares closing
     * broadcasts against it.
     */
    private var id = -1
    private lateinit var root: LinearLayout
    /**
     * Callback and kind of the pending camera mission, held between captureMission and
     * onActivityResult.
     */
    private var cameraResult: ((Boolean) -> Unit)? = null
    private var cameraKind = ""
    private var missionPanel: MissionPanel? = null
    /**
     * SNOOZE_FAILED only shows a toast and keeps the screen up, because the service keeps ringing.
     * RING_CLOSED finishes only on a matching id, so closing alarm 7 while alarm 3 is shown leaves
     * this screen open.
     */
    private val closed = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (i.action == "com.ixdalio.SNOOZE_FAILED") {
                Toast.makeText(c, "Snooze unavailable. Alarm is still ringing.", Toast.LENGTH_LONG).show()
            } else if (i.getIntExtra("id", -1) == id) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the activity methods; older versions need the equivalent window
        // flags to show over the keyguard and wake the display.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Registered as not exported, so only broadcasts from inside the app reach it; the service
        // sets its own package on both intents.
        ContextCompat.registerReceiver(this, closed, IntentFilter("com.ixdalio.RING_CLOSED").apply { addAction("com.ixdalio.SNOOZE_FAILED") }, ContextCompat.RECEIVER_NOT_EXPORTED)
        render(intent)
    }

    /**
     * A new ring delivered to this activity replaces the stored intent and rebuilds the whole
     * screen for the new id.
     */
    override fun onNewIntent(i: Intent) { super.onNewIntent(i); intent = i; render(i) }

    /**
     * The mission panel is disposed here and at the start of every render, so only the one built
     * for the current id stays live.
     */
    override fun onDestroy() { missionPanel?.dispose(); unregisterReceiver(closed); super.onDestroy() }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MissionReferences.REQUEST) {
            val done = cameraResult
            // The callback is cleared before it is invoked, so each capture answers it at most
            // once.
            cameraResult = null
            // A cancelled capture yields no bitmap and counts as a failed mission without calling
            // verify.
            val bitmap = if (resultCode == Activity.RESULT_OK) MissionReferences.bitmap(data) else null
            done?.invoke(bitmap != null && MissionReferences.verify(this, cameraKind, bitmap))
        }
    }

    /**
     * The lambda handed to launch, when run, clears the parked callback and reports failure at
     * once, so the mission is not left waiting on a result that never comes.
     */
    private fun captureMission(kind: String, done: (Boolean) -> Unit) {
        cameraKind = kind
        cameraResult = done
        MissionReferences.launch(this) {
            cameraResult = null
            done(false)
        }
    }

    private fun render(i: Intent) {
        missionPanel?.dispose()
        id = i.getIntExtra("id", -1)
        // An id that no longer matches a stored alarm closes the screen instead of rendering it.
        val a = AlarmStore(this).find(id) ?: return finish()
        val ui = LiftThemes.ui(this)
        val screen = ui.column().apply {
            setBackgroundColor(ui.background)
            fitsSystemWindows = true
        }
        root = ui.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(ui.dp(20), ui.dp(18), ui.dp(20), ui.dp(12))
        }
        val scroller = ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(root, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // The scroller takes all remaining height (height 0, weight 1), so the action bar added
        // later stays pinned below it.
        screen.addView(scroller, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val hero = FrameLayout(this).apply { background = ui.heroBackground("sun") }
        val heroContent = ui.column().apply {
            setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(14))
            minimumHeight = ui.dp(205)
            gravity = Gravity.CENTER
        }
        heroContent.addView(ui.text("IT'S TIME TO RISE", 13f, true, 0xFFE1CEFF.toInt()).apply { letterSpacing = .09f })
        heroContent.addView(TextClock(this).apply {
            format12Hour = "h:mm a"
            format24Hour = "HH:mm"
            textSize = 42f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        })
        // Before the user first unlocks the device, the stored label and message are not shown; a
        // generic title is used and the message block is skipped.
        heroContent.addView(ui.text(if (getSystemService(UserManager::class.java).isUserUnlocked) a.label else "IxdaLio alarm", 19f, true, Color.WHITE).apply { gravity = Gravity.CENTER })
        if (getSystemService(UserManager::class.java).isUserUnlocked) MessagePreferences.current(this, true)?.let { msg ->
            heroContent.addView(ui.text(msg.category.uppercase(Locale.ROOT), 11f, true, 0xFFE0C6FF.toInt()).apply { gravity = Gravity.CENTER; letterSpacing = .08f })
            heroContent.addView(ui.text(msg.text, 15f, false, 0xFFF4EAFF.toInt()).apply { gravity = Gravity.CENTER })
        }
        hero.addView(heroContent, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        root.addView(hero, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(ui.gap(18))

        // With no missions the card dismisses directly; otherwise dismissal comes only from the
        // panel's completion callback.
        val missions = Missions.selection(a)
        if (missions.isEmpty()) {
            val card = ui.card()
            card.addView(ui.text("Good morning", 24f, true))
            card.addView(ui.text("Take a breath and start your day.", 15f, false, ui.muted))
            card.addView(ui.button("Dismiss alarm", true) { command("dismiss") })
            root.addView(card)
        } else {
            val missionCard = ui.card()
            root.addView(missionCard)
            missionPanel = MissionPanel(this, missionCard, missions, a.difficulty, ::captureMission) {
                Telemetry.event(this, "mission_completed")
                command("dismiss")
            }.also { it.start() }
        }

        val actions = ui.column().apply {
            background = ui.round(ui.surface, 0, ui.stroke)
            setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8))
        }
        // A snoozeLimit of 0 means unlimited; with a limit of 3 and 3 used, the button is disabled
        // and its label changes.
        val canSnooze = a.snoozeLimit == 0 || a.snoozeUsed < a.snoozeLimit
        val snooze = ui.button(if (canSnooze) "Snooze ${a.snooze} minutes" else "Snooze limit reached") { command("snooze") }
        snooze.isEnabled = canSnooze
        actions.addView(snooze)
        // Sends the same dismiss command as finishing a mission, skipping any missions.
        actions.addView(ui.button("Emergency dismiss") { command("dismiss") }.apply { setTextColor(ui.warning) })
        screen.addView(actions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(screen)
        // On API 35 and later the window is drawn edge to edge, so system bar insets are applied
        // as padding to keep content and the action bar out from under the bars.
        if (Build.VERSION.SDK_INT >= 35) {
            screen.setOnApplyWindowInsetsListener { v, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
            screen.requestApplyInsets()
        }
    }

    /**
     * Only sends an intent; the screen stays up until the service confirms with RING_CLOSED.
     */
    private fun command(action: String) {
        startService(Intent(this, RingService::class.java).setAction(action).putExtra("id", id))
    }
}
