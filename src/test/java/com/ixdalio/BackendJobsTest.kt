/*
 * Walks the member account screen and telemetry sync end to end, checking both what
 * AccountActivity shows and what the backend held by Device records. The account tests open
 * AccountActivity from Settings with the intent MainActivity started for a result. They then fill
 * the form and use await for replies that arrive off the main thread. The telemetry tests toggle
 * analytics sharing, send feedback and call runWork to release queued uploads before they inspect
 * the backend's installs, anonymous counts and guest feedback.
 */
package com.ixdalio

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import com.ixdalio.host.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The member account and telemetry sync against the backend stand-in. */
class BackendJobsTest : AppTest() {
    private lateinit var account: AccountActivity
    private lateinit var opened: android.content.Intent
    /**
     * Like root(), but it falls back to the account window, because the account screen is a
     * separate activity from activity.
     */
    private fun accountRoot() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: account.window.decorView
    private fun press(label: String) { view(label, accountRoot()).performClick(); idle() }
    /**
     * Status texts appear only after a network reply, so this waits for them instead of checking
     * once.
     */
    private fun status(text: String) = await("\"$text\"") { shows(text, account.window.decorView) }
    private fun dialogText() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message).text.toString()
    private fun dialogButton(which: Int) { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick(); idle() }
    /**
     * Reset fills a New password field and every other action fills a Password field. The action
     * label is pressed after both fields are filled.
     */
    private fun form(name: String, password: String, action: String) {
        field("Username", account.window.decorView).setText(name)
        field(if (action == "Reset password") "New password" else "Password", account.window.decorView).setText(password)
        press(action)
    }

    private fun openAccount() {
        launch(); tap("Settings"); tap("Open member account")
        // The intent MainActivity started for a result is kept so the result can later be
        // delivered back to it.
        opened = shadowOf(activity).nextStartedActivityForResult.intent
        account = Robolectric.buildActivity(AccountActivity::class.java, opened).setup().get(); idle()
    }

    @Test fun memberSignsUpBacksUpRestoresRecoversAndDeletes() {
        openAccount()
        press("Create a free account")
        form("ana.k", "short", "Create account")
        // A password that is too short is refused at once, with no wait.
        assertTrue(shows("Check username and password length.", account.window.decorView))
        form("ana.k", "correct horse battery", "Create account")
        await("recovery code") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The recovery code is the last line of the dialog message, and it is kept for the
        // password reset later on.
        val code = dialogText().substringAfterLast("\n").trim()
        assertEquals(43, code.length)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(shows("@ana.k", account.window.decorView))
        press("Verify account connection"); status("Account connection verified")

        val settings = app.getSharedPreferences("settings", 0)
        // commit writes at once, so the backup reads these values.
        settings.edit().putInt("theme", 1).putString("language", "Hindi").commit(); MessageFavorites.set(app, listOf(3, 9))
        press("Back up preferences & inspiration"); dialogButton(DialogInterface.BUTTON_POSITIVE)
        await("backup") { ShadowToast.getTextOfLatestToast() == "Cloud backup saved" }
        // The local values change after the backup so the restore can be seen to bring back theme
        // 1, Hindi and favourites 3 and 9.
        settings.edit().putInt("theme", 0).putString("language", "English").commit(); MessageFavorites.set(app, emptyList())
        press("Restore saved preferences")
        await("restore prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true && ShadowDialog.getLatestDialog() != null }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // Restoring sets RESULT_OK on the account screen for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        assertEquals(listOf(1, "Hindi", listOf(3, 9)), listOf(settings.getInt("theme", 0), settings.getString("language", ""), MessageFavorites.ids(app)))
        // Delivering that result to MainActivity makes it re-render, and Hindi text on screen
        // shows that the restored language took effect.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null); idle()
        assertTrue(shows("अलार्म"))

        // Opens a fresh account screen without the launch intent while the member is still signed
        // in.
        account = Robolectric.buildActivity(AccountActivity::class.java).setup().get(); idle()
        press("Sign out")
        await("sign-out") { MemberVault.read(app) == null }
        // English is restored and the screen re-rendered so the English labels and hints used
        // below can be found.
        settings.edit().putString("language", "English").commit()
        account.render(); idle()
        form("ana.k", "wrong password here", "Sign in")
        status("Sign-in credentials were not accepted.")
        press("Forgot password / use recovery code")
        field("Recovery code", account.window.decorView).setText(code)
        form("ana.k", "a brand new passphrase", "Reset password")
        // Waits for a dialog with a code other than the old one, because the earlier recovery
        // dialog may still be the latest.
        await("new recovery code") { ShadowDialog.getLatestDialog()?.isShowing == true && dialogText().substringAfterLast("\n").trim() != code }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        press("Delete member account")
        // The deletion dialog's first EditText takes the current password, which is the one set by
        // the reset.
        views(accountRoot()).filterIsInstance<android.widget.EditText>().first().setText("a brand new passphrase")
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        await("deletion") { MemberVault.read(app) == null }
        assertNull(Device.backend().users["ana.k"])
    }

    @Test fun accountShowsTheServersRefusals() {
        openAccount(); press("Create a free account")
        form("taken_name", "correct horse battery", "Create account")
        await("sign-up") { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        press("Sign out"); await("sign-out") { MemberVault.read(app) == null }
        account.render(); idle()
        // A second sign-up with the same name is refused by the server.
        form("taken_name", "another long password", "Create account")
        status("That username is unavailable.")
        press("Back to sign in")
        // Each of five wrong passwords is refused, and render resets the form between tries.
        repeat(5) { form("taken_name", "not the password!", "Sign in"); status("Sign-in credentials were not accepted."); account.render(); idle() }
        // The sixth try uses the right password but is still refused with the attempt-limit
        // message.
        form("taken_name", "correct horse battery", "Sign in")
        status("Too many attempts. Try again later.")
    }

    @Test fun consentedSyncDeliversAndRevokingDeletesTheServerData() {
        // Share analytics turns consent on, so the feedback below goes out with this install's
        // telemetry.
        launch(); tap("Settings"); tap("Share analytics")
        type("Feedback", "Love the missions"); tap("Send feedback")
        runWork()
        // The install token saved in the analytics preferences is the key under which the backend
        // stores this install.
        val token = app.getSharedPreferences("analytics", 0).getString("token", null)!!
        val install = Device.backend().installs.getValue(token)
        assertEquals(listOf("Love the missions"), install.feedback.map { it.getString("message") })
        // One uploaded batch must carry the single app_opened event counted at launch.
        assertTrue(install.batches.values.any { it.optJSONObject("events")?.optInt("app_opened") == 1 })
        assertTrue(Device.backend().anonymous.values.any { it.getJSONObject("counts").optInt("first_launch") == 1 })
        // Tapping again revokes consent. The work that follows must delete the install on the
        // server and leave no deletion pending.
        tap("Share analytics")
        runWork()
        assertFalse(Device.backend().installs.containsKey(token))
        assertFalse(Telemetry.deletionPending(app))
    }

    @Test fun guestFeedbackIsDeliveredWithoutConsentAndTheNoticeShows() {
        // The notice expires an hour from now, so it is still current when the home screen loads.
        Device.backend().notice = org.json.JSONObject().put("body", "Maintenance tonight").put("expires_at", java.time.Instant.now().plusSeconds(3600).toString())
        // Feedback is sent without turning on analytics sharing.
        launch(); tap("Settings"); type("Feedback", "Please add a dark widget"); tap("Send feedback")
        runWork()
        assertTrue(Device.backend().guestFeedback.any { it.getString("message") == "Please add a dark widget" })
        // A lastLink above zero shows that the app reached the backend.
        assertTrue(Telemetry.lastLink(app) > 0)
        tap("Alarms")
        // The Alarms tab shows the backend's notice body under Notice.
        assertTrue(shows("Notice") && shows("Maintenance tonight"))
        Device.backend().notice = null
    }
}
