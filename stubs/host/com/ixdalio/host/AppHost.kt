/*
 * The start command's host: launches MainActivity under Robolectric, as a phone's launcher would,
 * with the device stand-ins installed; prints the texts the screen shows and writes a PNG of it.
 * Run it with scripts/start.sh [entry]; it is not one of the tests.
 */
package com.ixdalio.host

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ixdalio.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Unlike a launcher's intent, this one is explicit, with no action or category, adding only an
 * "entry" extra from the JVM property; the main looper is idled before texts are printed and the
 * window is drawn to PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppHost {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        Device.install(app)
        val entry = System.getProperty("entry").orEmpty().trim()
        val intent = Intent(app, MainActivity::class.java).apply { if (entry.isNotEmpty()) putExtra("entry", entry) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("---- MainActivity${if (entry.isNotEmpty()) " (entry \"$entry\")" else ""} ----")
        texts(root).forEach(::println)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("screenshot") ?: "screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${out.absolutePath} (${bitmap.width}x${bitmap.height}) ----")
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> listOf("[${v.text.ifEmpty { v.hint ?: "" }}]")
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() }?.let { if (v.isClickable) "($it)" else it })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
