/*
 * Runs a sequence of small challenges inside the given LinearLayout, one for each entry of tasks,
 * and calls completed once the last one is passed. show() rebuilds root for the current index, and
 * each challenge wires its widgets so that a correct answer calls pass(), which moves index
 * forward and calls show() again. Delayed steps run on the main-thread handler, and this object
 * also listens to the accelerometer for the Shake task. clear() cancels both before each rebuild.
 * start() shows the first task, and dispose() sets a flag that the callbacks check.
 */
package com.ixdalio

import android.content.Context
import android.content.res.ColorStateList
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlin.math.sqrt
import kotlin.random.Random

class MissionPanel(
    private val c: Context,
    private val root: LinearLayout,
    private val tasks: List<String>,
    private val difficulty: Int,
    private val camera: ((String, (Boolean) -> Unit) -> Unit)? = null,
    private val completed: () -> Unit
) : SensorEventListener {
    /**
     * The handler carries every delayed step, so removeCallbacksAndMessages(null) in clear(),
     * dispose() and the Hold release cancels all of them at once.
     */
    private val ui = LiftThemes.ui(c)
    private val handler = Handler(Looper.getMainLooper())
    private val sensorManager = c.getSystemService(SensorManager::class.java)
    private var index = 0
    private var shakes = 0
    private var shakeTarget = 0
    private var lastShake = 0L
    /**
     * Non-null only while a Shake task is on screen, because clear() resets it. onSensorChanged
     * uses it as its gate.
     */
    private var shakeText: TextView? = null
    /**
     * Once true, pass(), show(), the button() wrapper and the delayed callbacks all stop acting,
     * so a disposed panel cannot advance or call completed again.
     */
    private var disposed = false

    fun start() = show()

    fun dispose() {
        disposed = true
        handler.removeCallbacksAndMessages(null)
        sensorManager.unregisterListener(this)
    }

    /**
     * Called at the start of every show() and by both alternatives, so timers and the sensor
     * listener from the previous challenge cannot fire into the new views.
     */
    private fun clear() {
        handler.removeCallbacksAndMessages(null)
        sensorManager.unregisterListener(this)
        shakeText = null
        root.removeAllViews()
    }

    /**
     * Adds each label straight to root at full width with wrapped height. The third argument to
     * ui.text is true for sizes of 24 and up.
     */
    private fun text(v: String, size: Float = 20f) = ui.text(v, size, size >= 24f).also {
        it.gravity = Gravity.CENTER
        it.setPadding(ui.dp(6), ui.dp(12), ui.dp(6), ui.dp(12))
        root.addView(it, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * The wrapper drops clicks after dispose. Tasks that later call setOnClickListener replace
     * this action, so their own lambdas do the work.
     */
    private fun button(v: String, action: () -> Unit) = ui.button(v, v in listOf("Check", "Tap now", "Hold here")) {
        if (!disposed) action()
    }.also(root::addView)
    /**
     * The only way forward: it increments index and rebuilds, and show() detects when the list is
     * finished.
     */
    private fun pass() { if (disposed) return; index++; show() }

    private fun numeric(prompt: String, expected: Int) = answer(prompt, expected.toString(), true)

    private fun answer(prompt: String, expected: String, number: Boolean = false) {
        text(prompt, 25f)
        val input = EditText(c).apply {
            hint = UiLocale.text(c, "Your answer"); isSingleLine = true
            inputType = if (number) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
            ui.field(this)
        }
        root.addView(input)
        // Trims whitespace and ignores case, so " RATS " matches the expected "rats". Number
        // inputs compare the digits as text.
        button("Check") { if (input.text.toString().trim().equals(expected, true)) pass() else input.error = UiLocale.text(c, "Try again") }
    }

    private fun choice(prompt: String, answer: String, values: List<String>) {
        text(prompt, 25f)
        // distinct() removes duplicate options, such as the repeated "12:00" that Clock reading
        // can produce. shuffled() changes the order on each display.
        values.distinct().shuffled().forEach { choice ->
            button(choice) { if (choice == answer) pass() else Toast.makeText(c, UiLocale.text(c, "Try another"), Toast.LENGTH_SHORT).show() }
        }
    }

    private fun show() {
        if (disposed) return
        clear()
        // An index past the end means every task was passed. The panel disposes before calling
        // completed, so no timer or sensor is still active when the host reacts.
        if (index >= tasks.size) {
            dispose()
            completed()
            return
        }
        val kind = tasks[index]
        // Difficulty values outside 1 to 3 are clamped, so every range below stays valid. For
        // example, 5 behaves as 3.
        val d = difficulty.coerceIn(1, 3)
        text("Mission ${index + 1} of ${tasks.size} · $kind", 17f)
        root.addView(ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = tasks.size; progress = index; progressTintList = ColorStateList.valueOf(ui.accent)
            contentDescription = UiLocale.text(c, "Mission progress")
        }, LinearLayout.LayoutParams(-1, ui.dp(8)))
        when (kind) {
            "Math" -> { val x = Random.nextInt(3, d * 10 + 10); val y = Random.nextInt(3, d * 10 + 10); numeric("$x + $y = ?", x + y) }
            "Multiply" -> { val x = Random.nextInt(2, d * 5 + 3); val y = Random.nextInt(2, d * 5 + 3); numeric("$x × $y = ?", x * y) }
            "Subtract" -> { val x = Random.nextInt(15, d * 30 + 20); val y = Random.nextInt(1, x); numeric("$x − $y = ?", x - y) }
            "Next number" -> { val x = Random.nextInt(1, 12); val s = Random.nextInt(2, d + 4); numeric("$x, ${x + s}, ${x + 2 * s}, ?", x + 3 * s) }
            "Memory" -> {
                // d + 3 digits, for example 6 digits at d = 3. Leading zeros are kept because the
                // comparison below is on the string.
                val code = (1..d + 3).map { Random.nextInt(0, 10) }.joinToString("")
                val t = text("Remember: $code", 30f)
                val input = EditText(c).apply { hint = UiLocale.text(c, "Number"); inputType = InputType.TYPE_CLASS_NUMBER; isEnabled = false; ui.field(this) }
                root.addView(input)
                val check = button("Check") { if (input.text.toString() == code) pass() else input.error = UiLocale.text(c, "Try again") }.apply { isEnabled = false }
                // The input and Check button stay disabled until the code has been shown for 4.5
                // seconds. Then the prompt text replaces the code.
                handler.postDelayed({
                    if (!disposed) {
                        t.text = UiLocale.text(c, "Enter the number"); input.isEnabled = true; check.isEnabled = true
                    }
                }, 4_500L)
            }
            "Reaction" -> {
                val prompt = text("Wait for GO")
                val b = button("Wait…") {}
                b.isEnabled = false
                // GO appears after a random delay of 1.5 to 3.5 seconds. Only then does the button
                // get a click handler that passes.
                handler.postDelayed({
                    if (!disposed) {
                        prompt.text = UiLocale.text(c, "GO"); b.text = UiLocale.text(c, "Tap now"); b.isEnabled = true; b.setOnClickListener { pass() }
                    }
                }, Random.nextLong(1_500, 3_500))
            }
            "Tap" -> { var count = 0; val target = d * 10; val b = button("Tap 0 / $target") {}; b.setOnClickListener { count++; b.text = UiLocale.text(c, "Tap $count / $target"); if (count >= target) pass() } }
            "Hold" -> {
                text("Press and hold gently for ${d + 2} seconds")
                val b = button("Hold here") {}
                var start = 0L
                b.setOnTouchListener { v, e -> when (e.actionMasked) {
                    // pass() fires only if the finger is still down when the timer runs out. The
                    // start > 0 check and the release branch both stop an early lift from
                    // counting.
                    MotionEvent.ACTION_DOWN -> { start = SystemClock.elapsedRealtime(); handler.postDelayed({ if (start > 0 && !disposed) { start = 0; pass() } }, (d + 2) * 1_000L) }
                    // Release clears every pending callback on the handler, which cancels the hold
                    // timer. Returning true consumes the touch, and performClick reports the tap
                    // as a click.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { start = 0; handler.removeCallbacksAndMessages(null); v.performClick() }
                }; true }
            }
            "Shake" -> {
                // Three shakes are needed per difficulty level, so d = 2 needs 6. The counters are
                // reset here because the fields outlive each task.
                shakeTarget = d * 3; shakes = 0; lastShake = 0L; shakeText = text("Gently shake: 0 / $shakeTarget")
                val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                // If there is no accelerometer or registration fails, the task stays open and the
                // tap alternative below is the way to finish.
                if (accelerometer == null || !sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)) {
                    shakeText?.text = UiLocale.text(c, "Sensor unavailable. Use alternate below.")
                }
                button("Use accessible tap alternative") {
                    // Unregisters and clears the screen, then rebuilds it as a Tap task with the
                    // same d × 10 target.
                    sensorManager.unregisterListener(this); clear(); var count = 0; val b = button("Tap 0 / ${d * 10}") {}
                    b.setOnClickListener { count++; b.text = UiLocale.text(c, "Tap $count / ${d * 10}"); if (count >= d * 10) pass() }
                }
            }
            "Pattern" -> { val token = listOf("▲", "●", "■").shuffled(); choice("${token[0]} ${token[1]} ${token[2]} ${token[0]} ${token[1]} ?", token[2], token) }
            "Color match" -> {
                val colors = listOf("Purple", "Green", "Orange", "Blue"); val v = colors.random()
                val mapByColor = mapOf("Purple" to 0xFFAA88FF.toInt(), "Green" to 0xFF6EE7A0.toInt(), "Orange" to 0xFFFFA040.toInt(), "Blue" to 0xFF66BAFF.toInt())
                text("■ $v", 32f).setTextColor(mapByColor.getValue(v))
                colors.shuffled().forEach { option -> button(option) { if (v == option) pass() else Toast.makeText(c, UiLocale.text(c, "Try again"), Toast.LENGTH_SHORT).show() } }
            }
            "QR code", "Photo match" -> {
                text(if (kind == "QR code") "Capture your registered QR code" else "Photograph your registered object")
                text("Camera matching is local. If locked, unavailable or inaccurate, use the accessible alternative.", 14f)
                val capture = camera
                // The camera button appears only when a capture callback was supplied and
                // MissionReferences reports a reference for this kind. Otherwise a hint is shown.
                if (capture != null && MissionReferences.configured(c, kind)) button("Open camera") {
                    capture(kind) { recognised -> if (!disposed) if (recognised) pass() else Toast.makeText(c, UiLocale.text(c, "Not matched. Try again or use the alternative."), Toast.LENGTH_LONG).show() }
                } else text("Set up a reference in Settings first.", 14f)
            }
            "Reverse word" -> { val w = listOf("star", "rise", "dawn", "cloud", "light").random(); answer("Reverse: $w", w.reversed()) }
            "Count symbols" -> { val stars = Random.nextInt(3, d + 7); val symbols = (List(stars) { "★" } + List(d + 5) { "●" }).shuffled().joinToString(" "); numeric("Count stars only:\n$symbols", stars) }
            "Word copy" -> { val w = listOf("sunrise", "morning", "mountain", "bright", "horizon", "liftup").random(); answer("Type: $w", w) }
            "Sort numbers" -> {
                // d + 3 distinct values are taken from 1..30 and sorted. remaining is consumed
                // from the front, so each tap must match the current smallest value.
                val values = (1..30).shuffled().take(d + 3).sorted(); val remaining = values.toMutableList()
                val status = text("Tap numbers smallest to largest")
                val grid = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }; root.addView(grid)
                values.shuffled().forEach { value ->
                    val b = ui.button(value.toString()) {}
                    b.setOnClickListener { if (remaining.firstOrNull() == value) { remaining.removeAt(0); b.isEnabled = false; status.text = UiLocale.text(c, "Remaining: ${remaining.size}"); if (remaining.isEmpty()) pass() } else status.text = UiLocale.text(c, "Find the smallest remaining number") }
                    grid.addView(b)
                }
            }
            "Clock reading" -> { val h = Random.nextInt(1, 13); val m = listOf(15, 30, 45).random(); val words = mapOf(15 to "quarter past", 30 to "half past", 45 to "45 minutes past"); val correct = "%02d:%02d".format(h, m); choice("Choose the time: ${words.getValue(m)} $h", correct, listOf(correct, "%02d:%02d".format(h, (m + 15) % 60), "%02d:%02d".format(h, 0), "%02d:%02d".format(h % 12 + 1, m))) }
            "Odd one out" -> { val base = Random.nextInt(1, 7) * 2; val odd = base + 3; choice("Which number is odd?", odd.toString(), listOf(base, base + 2, base + 4, odd).map(Int::toString)) }
            "Compare numbers" -> { val nums = (10..d * 30 + 99).shuffled().take(4); val answer = nums.maxOrNull().toString(); choice("Choose the largest number", answer, nums.map(Int::toString)) }
            else -> numeric("7 + 6 = ?", 13)
        }
        // Shake has its own alternative above. This fallback clears the screen and replaces the
        // task with a fixed sum, and since clear() removes this button too, the fallback is
        // offered only once per task.
        if (kind != "Shake") button("Use accessible alternative") { clear(); numeric("Accessible alternative: 2 + 3 = ?", 5) }
    }

    override fun onSensorChanged(e: SensorEvent?) {
        if (disposed || shakeText == null || e == null) return
        val x = e.values[0]; val y = e.values[1]; val z = e.values[2]
        val now = SystemClock.elapsedRealtime()
        // Counts a shake when the acceleration magnitude exceeds 16 and at least 450 ms have
        // passed since the last counted shake. This keeps one motion from counting several times.
        if (sqrt(x * x + y * y + z * z) > 16f && now - lastShake > 450L) {
            lastShake = now; shakes++; shakeText?.text = UiLocale.text(c, "Gently shake: $shakes / $shakeTarget"); if (shakes >= shakeTarget) pass()
        }
    }
    override fun onAccuracyChanged(s: Sensor?, a: Int) = Unit
}
