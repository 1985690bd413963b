/*
 * Checks jobs that reach device services: Health Connect sleep data, microphone recording in
 * SleepService, Google sign-in, the install referrer and phone motion in SleepMotionService.
 * Inputs are set through system properties, Device hooks or stored preferences, and the app is
 * then driven through its screens. Permission prompts are answered by granting the permission and
 * calling onRequestPermissionsResult by hand. Services are built with Robolectric from the intent
 * the app started and are given onStartCommand directly, so each test controls when they run.
 */
package com.ixdalio

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.ixdalio.host.Device
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs that reach the device's services: banner, Google sign-in, keystore, Health Connect, referrer, sensors. */
class DeviceJobsTest : AppTest() {
    /**
     * Both system properties that single tests set are removed after every test.
     */
    @After fun clear() { System.clearProperty("health_sleep"); System.clearProperty("install_referrer") }

    /** A night's end: [ago] before now, or today's midnight if that is yesterday, so the night ends today at any hour. */
    private fun endingToday(ago: Duration): Instant = maxOf(Instant.now().minus(ago), LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant())

    @Test fun connectSleepDataShowsTheStageAnalysisOfTheProvider() {
        val end = endingToday(Duration.ofMinutes(30))
        // at(30) equals end and at(480) falls 450 minutes before it, which gives the 7h 30m
        // asserted below.
        fun at(minutes: Long) = end.plus(Duration.ofMinutes(30 - minutes)).toString()
        val file = File.createTempFile("sleep", ".json").apply { deleteOnExit() }
        file.writeText(JSONArray().put(JSONObject().put("provider", "com.example.watch").put("start", at(480)).put("end", at(30)).put("stages", JSONArray()
            .put(JSONObject().put("type", 1).put("start", at(480)).put("end", at(460)))
            .put(JSONObject().put("type", 4).put("start", at(460)).put("end", at(300)))
            .put(JSONObject().put("type", 5).put("start", at(300)).put("end", at(200)))
            .put(JSONObject().put("type", 6).put("start", at(200)).put("end", at(30))))).toString())
        // The JSON file's path is passed through a system property, which clear() removes.
        System.setProperty("health_sleep", file.path)
        launch("report"); tap("Connect sleep data")
        val asked = shadowOf(activity).lastRequestedPermission
        // The request must ask for the single READ permission under HealthSleep.REQUEST.
        assertEquals(listOf(HealthSleep.REQUEST, HealthSleep.READ), listOf(asked.requestCode, asked.requestedPermissions.single()))
        shadowOf(app).grantPermissions(HealthSleep.READ)
        // Robolectric does not answer permission prompts, so the grant is made and the result
        // delivered by hand.
        activity.onRequestPermissionsResult(HealthSleep.REQUEST, arrayOf(HealthSleep.READ), intArrayOf(PackageManager.PERMISSION_GRANTED)); idle()
        assertTrue(shows("Sleep stage analysis") && shows("Source: com.example.watch") && shows("7h 30m"))
        assertTrue(shows("Your connected sleep patterns"))
    }

    @Test fun recordingFromLoudMicrophoneIsStoredEncryptedListedPlayedAndExported() {
        // Ten seconds of a loud 200 Hz tone, then quiet.
        Device.microphone { i -> if (i < 160_000) (8000 * kotlin.math.sin(i * 2 * Math.PI * 200 / 16_000)).toInt().toShort() else 0 }
        launch(); tap("Sleep"); tap("Recordings"); tap("Start local recording")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The result is delivered under MainActivity.RECORD after RECORD_AUDIO is granted, and the
        // app then starts its recording service.
        activity.onRequestPermissionsResult(MainActivity.RECORD, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED)); idle()
        val start = shadowOf(app).nextStartedService
        // The service is built from the intent the app started, and its start command is called
        // directly.
        val service = Robolectric.buildService(SleepService::class.java, start).create().get()
        service.onStartCommand(start, 0, 1)
        val dir = SleepService.clips(app)
        // Clips are written off the main thread, so the test waits for an .alc file to appear.
        await("a clip") { dir.listFiles()?.any { it.extension == "alc" } == true }
        // The stop action ends recording, and the clip already written stays in place.
        service.onStartCommand(Intent(app, SleepService::class.java).setAction("stop"), 0, 2)
        val clip = dir.listFiles()!!.single { it.extension == "alc" }
        // Stored encrypted: the file is not the audio it decrypts to.
        assertTrue(SleepClipVault.read(clip).size > 1000 && !clip.readBytes().copyOfRange(16, 40).contentEquals(SleepClipVault.read(clip).copyOfRange(0, 24)))
        tap("Refresh recordings")
        // The list must show the clip count and the clip's label.
        assertTrue(shows("1 clips") && shows(SleepClipVault.label(clip)))
        tap("Play")
        tap("Export")
        val out = File.createTempFile("clip", ".wav").apply { deleteOnExit() }
        // Export sends a create-document request, which is answered with the Uri of a temp file.
        val export = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.action)
        shadowOf(activity).receiveResult(export.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out))); idle()
        // The exported file must match the decrypted audio byte for byte.
        assertTrue(SleepClipVault.read(clip).contentEquals(out.readBytes()))
        assertEquals("Exported", ShadowToast.getTextOfLatestToast())
        tap("Delete all recordings")
        assertTrue(shows("0 clips"))
    }

    @Test fun googleSignInAndDeletionReachTheBackend() {
        launch(); tap("Settings"); tap("Open member account")
        val account = Robolectric.buildActivity(AccountActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get(); idle()
        view("Sign in with Google", account.window.decorView).performClick()
        // Sign-in completes off the main thread, and the wait ends once the vault holds a member
        // and the profile screen shows.
        await("Google sign-in") { MemberVault.read(app) != null && shows("Your member profile", account.window.decorView) }
        assertEquals("google", MemberVault.read(app)!!.provider)
        val name = MemberVault.read(app)!!.username
        // The backend keys users by the lowercased username.
        assertTrue(Device.backend().users.containsKey(name.lowercase()))
        view("Delete member account", account.window.decorView).performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("Google deletion") { MemberVault.read(app) == null }
        assertTrue(!Device.backend().users.containsKey(name.lowercase()))
    }

    @Test fun consentWithACampaignReferrerRegistersThatSource() {
        // The referrer string comes from this property, and with a utm_source present the app must
        // class the install as campaign.
        System.setProperty("install_referrer", "utm_source=ads&utm_medium=cpc")
        launch(); tap("Settings"); tap("Share analytics")
        assertEquals("campaign", Acquisition.source(app))
        runWork()
        val token = app.getSharedPreferences("analytics", 0).getString("token", null)!!
        // Once the work runs, the source reaches the backend in the body of the install's
        // registration.
        assertEquals("campaign", Device.backend().installs.getValue(token).body.getString("source"))
    }

    @Test fun phoneMotionStoresMinutesAndAnAdaptiveWakeRingsEarly() {
        launch(); tap("Sleep"); tap("Set adaptive wake")
        // The deadline is 20 minutes away, which is inside the 30-minute window picked next.
        val deadline = java.time.LocalTime.now().plusMinutes(20)
        time(deadline.hour, deadline.minute); pick("30 minutes")
        assertTrue(shows("Adaptive wake deadline: ") && shows("30-minute window"))
        tap("Start phone motion")
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(SleepMotionService::class.java, start).create().get()
        service.onStartCommand(start, 0, 1)
        // Each simulated minute sends 60 readings. Readings at even indexes below moves are 11 and
        // the rest 9.8, so minute(2) gives one jolt and minute(20) gives ten, and then the main
        // looper advances one minute.
        fun minute(moves: Int) { repeat(60) { i -> Device.accelerometer(app, 0f, 0f, if (i < moves && i % 2 == 0) 11f else 9.8f) }; shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)) }
        minute(0); minute(2); minute(20)
        // There is one bin per minute: no jolts reads quiet, one jolt restless and ten jolts
        // active.
        assertEquals(listOf("quiet", "restless", "active"), SleepMotionService.bins(app).map { it.category })
        // A fourth minute, while the adaptive window is already open, must arm an alarm with the
        // SMART action.
        minute(20)
        assertTrue(alarms().scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == "com.ixdalio.SMART" })
        service.onDestroy()
    }

    @Test fun reportMovementCardCountsTheNightsMinutes() {
        val end = endingToday(Duration.ofMinutes(1)).toEpochMilli()
        val start = end - 8 * 3_600_000L
        // The bins' second value steps from three minutes before end up to end. Their categories
        // give two quiet, one restless and one active, which the card must count.
        listOf("quiet", "quiet", "restless", "active").forEachIndexed { i, c -> SleepMotionService.append(app, SleepInsights.MotionBin(start, end - (3 - i) * 60_000L, c, 60)) }
        // A stored sleep session over the same eight hours gives the report a night to show.
        app.getSharedPreferences("daily_tools", 0).edit().putString("sleep_sessions", JSONArray().put(JSONObject().put("start", start).put("end", end).put("rested", 3).put("plan_bed", -1).put("plan_wake", -1).put("factors", JSONArray())).toString()).commit()
        launch("report")
        assertTrue(shows("4 sampled movement minutes") && shows("Quiet: 2 · Restless: 1 · Active: 1 · Unknown: 0"))
    }
}
