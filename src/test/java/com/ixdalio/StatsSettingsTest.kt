/*
 * Exercises the Stats and Settings tabs end to end. Some tests seed state directly (history
 * records, habit JSON in preferences, settings keys), then read it back through shown text, toasts
 * and Robolectric shadows. Activity results are replayed by hand for the document picker, the
 * camera and the account screen. The QR test carries a reference captured in Settings over to a
 * RingActivity built for a QR mission alarm.
 */
package com.ixdalio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Stats and Settings tabs. */
class StatsSettingsTest : AppTest() {
    @Test fun activityAndWakeReportCountRingsAndSnoozes() {
        val a = Alarm(1, 6, 30, "Run", 127)
        // Two rings, one snooze and one dismiss are recorded. The Stats tab shows each count as
        // the text just before its label, so the view order matters to the check.
        listOf("ring", "ring", "snooze", "dismiss").forEach { AlarmHistory.record(app, a, it) }
        launch(); tap("Stats")
        assertEquals(listOf("2", "1", "1"), listOf("Rings", "Dismissed", "Snoozed").map { label -> texts()[texts().indexOf(label) - 1] })
        tap("Wake report")
        assertTrue(shows("First wake alarm of each day"))
        assertEquals("2", texts()[texts().indexOf("Rings") - 1])
        tap("Export alarm history")
        val out = java.io.File.createTempFile("history", ".json").apply { deleteOnExit() }
        // Plays the file picker's answer with a temp file, which the export then fills.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(out))); idle()
        // The export lists entries newest first, the reverse of the order they were recorded in.
        assertEquals(listOf("dismiss", "snooze", "ring", "ring"), JSONArray(out.readText()).let { h -> (0 until h.length()).map { h.getJSONObject(it).getString("action") } })
        assertEquals("Exported", ShadowToast.getTextOfLatestToast())
        tap("Clear alarm history"); confirm()
        assertTrue(AlarmHistory.entries(app).isEmpty())
    }

    @Test fun habitReportGivesTheCompletedShare() {
        val today = LocalDate.now()
        // A daily habit created two days ago and done on both earlier days but not today: 2 of 3
        // days is 66.7%, shown as 67%.
        app.getSharedPreferences("daily_tools", 0).edit().putString("habits", JSONArray().put(JSONObject().put("id", "h").put("title", "Read").put("days", 127)
            .put("period", "Evening").put("created", today.minusDays(2).toString()).put("completed", JSONArray().put(today.minusDays(2).toString()).put(today.minusDays(1).toString()))).toString()).commit()
        launch(); tap("Stats"); tap("Habit report")
        assertTrue(shows("67%"))
        // The earlier period shows a dash in place of a share.
        tap("‹"); assertTrue(shows("—"))
    }

    @Test fun themeModeAndLanguageRedrawTheApp() {
        launch(); tap("Settings"); tap("Theme gallery"); tap("Ocean Blue")
        tap("Display mode"); pick("Light")
        tap("Language"); pick("Hindi")
        // Ocean Blue is gallery index 1. Theme and mode are read back from the app context, not
        // from the screen.
        assertEquals(1, LiftThemes.index(app)); assertTrue(LiftThemes.light(app))
        assertTrue(shows("अलार्म") && shows("सेटिंग्स"))
        tap("अलार्म"); assertTrue(shows("अलार्म टूल्स"))
        // The root view must carry the same home background LiftThemes works out, which shows the
        // redraw used the new theme and mode.
        assertEquals(activity.ui.background, LiftThemes.homeBackground(app))
    }

    @Test fun turningAModuleOffRemovesItsTool() {
        launch(); tap("Settings"); tap("Routines & habits")
        tap("Tools")
        // With the routines module off, the Tools tab drops Routines while the other entries, such
        // as Timers, stay.
        assertFalse(shows("Routines")); assertTrue(shows("Timers"))
    }

    @Test fun messagesFollowCategoryPlaceAndFavourites() {
        launch(); tap("Settings"); tap("Message category"); pick("Calm")
        val first = MessagePreferences.current(app, false)!!
        assertEquals("Calm", first.category)
        tap("New message")
        // New message must replace the current message with a different one.
        assertTrue(MessagePreferences.current(app, false) != first)
        tap("Display messages"); pick("Alarm screen")
        tap("Alarms")
        // Once messages are set for the alarm screen, the home list loses the daily message card.
        // The message for the true case still follows the Calm category.
        assertFalse(shows("DAILY MESSAGE"))
        assertEquals("Calm", MessagePreferences.current(app, true)!!.category)
    }

    /**
     * Draws a 200×200 black-on-white bitmap of the QR code, the form in which ACTION_IMAGE_CAPTURE
     * without an output file returns a thumbnail in the data extra.
     */
    private fun qr(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        return Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { for (x in 0 until 200) for (y in 0 until 200) setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE) }
    }

    @Test fun qrReferenceCapturedByCameraMatchesOnlyTheSameCode() {
        launch(); tap("Settings"); tap("Capture QR reference")
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", qr("bathroom-mirror"))); idle()
        assertTrue(shows("QR code · set"))
        // A QR mission on the ring screen passes only with the same code.
        store().save(Alarm(9, 6, 0, "QR", 127, mission = "QR code"))
        // The ring screen is built for alarm 9, which carries the QR code mission.
        val ring = org.robolectric.Robolectric.buildActivity(RingActivity::class.java, Intent(app, RingActivity::class.java).putExtra("id", 9)).setup().get()
        fun photograph(code: String) {
            view("Open camera", ring.window.decorView).performClick(); idle()
            shadowOf(ring).receiveResult(shadowOf(ring).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", qr(code))); idle()
        }
        photograph("kitchen")
        // A different code keeps the alarm ringing and shows the localized retry toast. Only the
        // stored code starts the service with the dismiss action.
        assertEquals(UiLocale.text(app, "Not matched. Try again or use the alternative."), ShadowToast.getTextOfLatestToast())
        photograph("bathroom-mirror")
        assertEquals("dismiss", shadowOf(app).nextStartedService.action)
        tap("Clear reference"); assertTrue(shows("QR code · not set"))
    }

    @Test fun privacyRefusesBlankFeedbackAndRecordsConsent() {
        launch(); tap("Settings")
        tap("Send feedback")
        // A blank field is refused before anything is sent. Opting in to analytics comes first, so
        // the second send runs with consent recorded.
        assertEquals(UiLocale.text(app, "Write a message first"), ShadowToast.getTextOfLatestToast())
        tap("Share analytics")
        assertTrue(Telemetry.opted(app))
        type("Feedback", "Love the missions"); tap("Send feedback")
        assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast())
    }

    @Test fun accountEntryOpensAccountActivityAndARestoreRedraws() {
        launch(); tap("Settings"); tap("Open member account")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AccountActivity::class.java.name, started.intent.component!!.className)
        // Writing Hindi while the account screen is open plays a restore. The RESULT_OK must make
        // the main screen redraw in that language.
        app.getSharedPreferences("settings", 0).edit().putString("language", "Hindi").commit()
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null); idle()
        assertTrue(shows("अलार्म"))
    }

    @Test fun guideOpenedOnSleepListsItFirstAndItsActionOpensTheSleepTab() {
        launch(); tap("Sleep"); tap("Sleep guide")
        val titles = FeatureGuide.topics.map { it.title }
        // The first guide title shown must be Sleep, so the guide opened from the Sleep tab lists
        // that topic at the top.
        assertEquals("Sleep", texts().first { it in titles })
        tap("Open sleep overview")
        assertTrue(shows("Sleep journal") && shows("Start sleep journal"))
    }

    @Test fun briefingSwitchRetentionAndVersion() {
        launch(); tap("Settings"); tap("Morning briefing")
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("morning_briefing", false))
        tap("Recording retention"); pick("30 days")
        // Picking 30 days must change the retention SleepService reads.
        assertEquals(30, SleepService.retentionDays(app))
        assertTrue(shows("Version 0.7.1-debug"))
    }
}
