/*
 * Builds and runs the member account screen: a sign-in, register or recover form when no session
 * is stored, or a profile dashboard when one is. Every change of state calls render(), which
 * throws away the whole view tree and rebuilds it from the current mode and the session in
 * MemberVault. Network work goes through async(), which runs MemberApi calls on a plain thread and
 * hands the Reply back on the main thread. The busy flag stops a second request from starting,
 * blocks Back and makes buttons ignore taps. Google sign-in chains a server challenge, a
 * Credential Manager request and a second async call.
 */
package com.ixdalio

import android.app.AlertDialog
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.lifecycleScope

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * The full-screen sign-in/profile UI. Network calls run on background
 * threads; a successful restore is reported via setResult(RESULT_OK).
 */
class AccountActivity : ComponentActivity() {
    /**
     * Created in onCreate before the first render(); every view builder in this class depends on
     * it.
     */
    private lateinit var ui: LiftUi
    /**
     * Replaced by a fresh column on each render(), so views added to an earlier layout are
     * discarded.
     */
    private lateinit var layout: LinearLayout
    /**
     * Recreated on each render(), so any message it showed before a re-render is lost.
     */
    private lateinit var status: TextView
    // Transport-in-flight flag: blocks back and debounces buttons.
    private var busy = false
    /**
     * Keeps the busy flag and the Back guard in step; callers switch both through this method and
     * never set busy directly.
     */
    fun setBusy(v: Boolean) {
        busy = v
        busyBackGuard.isEnabled = v
    }

    /** Back is blocked while a request is in flight. */
    private val busyBackGuard = object : OnBackPressedCallback(false) {
        // Enabled only while busy, so during a request Back shows a toast instead of closing the
        // screen.
        override fun handleOnBackPressed() {
            toast("Connecting securely…")
        }
    }
    /**
     * Every user-facing string, including toast text, goes through this lookup, so callers pass
     * the English text as the key.
     */
    private fun tr(s: String) = UiLocale.text(this, s)
    /**
     * In authForm the mode also serves as the endpoint name passed to MemberApi.call.
     */
    private var mode = "login" // login | register | recover
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is chosen before super.onCreate so that setTheme takes effect before any view
        // is built; the default "Dark" keeps the base theme.
        val theme = getSharedPreferences("settings", MODE_PRIVATE)
            .getString("display_mode", "Dark")
        // For "System", any night mode other than UI_MODE_NIGHT_YES counts as light, including an
        // undefined mode.
        val lightTheme = when (theme) {
            "Light" -> true
            "System" -> (resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) !=
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            else -> false
        }
        if (lightTheme) {
            setTheme(R.style.AppThemeLight)
        }
        super.onCreate(savedInstanceState)
        // The callback is tied to this activity's lifecycle and starts disabled, because it was
        // constructed with false.
        onBackPressedDispatcher.addCallback(this, busyBackGuard)
        // Blocks screenshots and screen capture of the activity window, which shows passwords and
        // recovery codes.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ui = LiftThemes.ui(this)
        render()
    }

    /**
     * Uses LENGTH_LONG, and the message is translated here, so callers must not pass already
     * translated text.
     */
    fun toast(m: String) = Toast.makeText(this, tr(m), Toast.LENGTH_LONG).show()
    /**
     * Builds a styled single-line input; the caps of 128 for secrets and 64 otherwise give an
     * upper bound that the click handler checks again.
     */
    private fun field(hint: String, secret: Boolean = false): EditText = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
        // Password fields mask their input; other fields turn off suggestions.
        inputType = if (secret) InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_PASSWORD
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        filters = arrayOf(InputFilter.LengthFilter(if (secret) 128 else 64))
        ui.field(this)
    }

    /**
     * Rebuilds everything from scratch: a hero card, a benefits card, the status line, then the
     * auth form, the dashboard or a not-configured notice, and finally Close.
     */
    fun render() {
        layout = ui.column().apply {
            setPadding(ui.dp(18), ui.dp(20), ui.dp(18), ui.dp(22))
            setBackgroundColor(ui.background)
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(layout)
            fitsSystemWindows = true
            setBackgroundColor(ui.background)
        }
        setContentView(scroll)
        // From API 35 the scroll view pads itself for the system bars; the bottom uses the larger
        // of the bar and keyboard insets, so with a bar inset of 48 and a keyboard inset of 800 it
        // pads by 800 and keeps fields above the keyboard.
        if (Build.VERSION.SDK_INT >= 35) {
            scroll.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                val ime = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
            // Asks for an inset pass right away, because the listener was attached after
            // setContentView.
            scroll.requestApplyInsets()
        }

        ui.card().apply {
            background = ui.heroBackground("sun")
            addView(ui.text("IXDALIO MEMBERS", 12f, true, 0xFFE9D0FF.toInt()).apply {
                letterSpacing = 0.09f
            })
            addView(ui.icon("shield", 42, 0xFFFFFFFF.toInt()))
            addView(ui.text("Your space, saved", 30f, true, 0xFFFFFFFF.toInt()))
            addView(ui.text(
                "Free membership. Your alarms and sleep reports always work as a guest.",
                14f,
                false,
                0xFFEFE6FF.toInt(),
            ))
        }.also { layout.addView(it) }

        ui.card().apply {
            addView(ui.text("Member benefits", 20f, true))
            // Each Triple is destructured into an icon name, a title and a subtitle and becomes a
            // row followed by a small gap.
            listOf(
                Triple("shield", "Secure profile", "Username/password or Google sign-in"),
                Triple("settings", "Personalization backup", "Save and restore appearance, language and message preferences"),
                Triple("sun", "Saved inspiration", "Keep favorite daily messages across devices with backup and restore"),
            ).forEach { (icon, title, subtitle) ->
                addView(ui.row().apply {
                    addView(ui.icon(icon, 25))
                    addView(ui.column().apply {
                        setPadding(ui.dp(10), 0, 0, 0)
                        addView(ui.text(title, 16f, true))
                        addView(ui.text(subtitle, 13f, false, ui.muted))
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                })
                addView(ui.gap(5))
            }
            addView(ui.text(
                "No subscription, payment or automatic upload of sleep data. Cloud backup is explicit.",
                12f,
                false,
                ui.muted,
            ))
        }.also { layout.addView(it) }

        status = ui.text("", 14f, true, ui.warning)
        layout.addView(status)
        // The vault is read once per render; an unconfigured server wins over a stored session, so
        // the dashboard is hidden in that case.
        val session = MemberVault.read(this)
        when {
            !MemberApi.configured() -> {
                status.text = tr("Member server not configured in this build. Guest tools are available.")
            }
            session == null -> authForm()
            else -> dashboard(session)
        }
        // Ignored while busy, so the activity cannot finish while a worker thread will still post
        // back to it.
        layout.addView(ui.button("Close") { if (!busy) finish() })
        // Show a recovery code the vault still holds until it is acknowledged.
        val pending = session?.recovery
        // true marks the code as held by the vault, so acknowledging it removes it there.
        if (!pending.isNullOrBlank()) showRecovery(pending, true)
    }

    /**
     * Runs [work] off the main thread while input is blocked, then delivers
     * the reply to [done] on the main thread unless the activity is
     * finishing or destroyed.
     */
    fun async(work: () -> MemberApi.Reply, done: (MemberApi.Reply) -> Unit) {
        // A call made while another is in flight is dropped without ever invoking done.
        if (busy) return
        setBusy(true)
        status.text = tr("Connecting securely…")
        // A raw thread is not cancelled with the activity; the finishing check below decides
        // whether its result is used.
        Thread {
            // Any exception thrown by work becomes a Reply with code 0, which error() reports as a
            // connection failure.
            val result = try {
                work()
            } catch (e: Exception) {
                MemberApi.Reply(0)
            }
            runOnUiThread {
                // End the flight FIRST: a follow-up async may deliberately
                // set its own in-flight status right after this.
                setBusy(false)
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The in-progress text is cleared before done runs, so any status that done writes
                // stays on screen.
                status.text = ""
                done(result)
            }
        }.start()
    }

    /**
     * Maps HTTP codes to messages; 0 is the code async() produces on an exception, and any
     * unlisted code, such as 500 or 503, gets the generic message.
     */
    fun error(code: Int) {
        status.text = tr(when (code) {
            401 -> "Sign-in credentials were not accepted."
            409 -> "That username is unavailable."
            422 -> "Check the username, password and fields."
            429 -> "Too many attempts. Try again later."
            0 -> "Could not connect. Check your network and try again."
            else -> "Member service unavailable. Try again later."
        })
    }

    /**
     * Builds one card whose title, fields and buttons depend on mode; only recover mode adds the
     * recovery code field.
     */
    private fun authForm() {
        val card = ui.card()
        card.addView(ui.text(
            when (mode) {
                "register" -> "Create your free account"
                "recover" -> "Recover account"
                else -> "Sign in"
            },
            22f,
            true,
        ))
        card.addView(
            ui.text(
                "Username: 3–32 letters, numbers, dots, underscores or dashes. " +
                    "Password: at least 12 characters. Google sign-in is optional.",
                13f,
                false,
                ui.muted,
            ),
        )
        // This replaces the filter array set by field(), so usernames are capped at 32 characters
        // rather than 64.
        val username = field("Username").apply {
            filters = arrayOf(InputFilter.LengthFilter(32))
        }
        card.addView(username)
        val password = field(
            if (mode == "recover") "New password" else "Password",
            true,
        )
        card.addView(password)
        // recovery is null outside recover mode, which makes the recovery?.let block below a no-op
        // there.
        val recovery = if (mode == "recover") field("Recovery code") else null
        recovery?.let { card.addView(it) }
        if (mode == "register") {
            card.addView(
                ui.text(
                    "Save the one-time recovery code shown after creating your account. " +
                        "Without your password or code, account recovery is unavailable.",
                    13f,
                    false,
                    ui.muted,
                ),
            )
        }
        card.addView(
            ui.button(
                when (mode) {
                    "register" -> "Create account"
                    "recover" -> "Reset password"
                    else -> "Sign in"
                },
                true,
            ) {
                if (busy) return@button
                val name = username.text.toString().trim()
                val pass = password.text.toString()
                // Validate before anything is sent.
                if (!Regex("[a-zA-Z0-9_.-]{3,32}").matches(name) || pass.length !in 12..128) {
                    status.text = tr("Check username and password length.")
                    return@button
                }
                val body = JSONObject().put("username", name).put("password", pass)
                recovery?.let {
                    val code = it.text.toString().trim()
                    // The code must be exactly 43 characters of letters, digits, underscore or
                    // dash; 42 or 44 characters are rejected before anything is sent.
                    if (!Regex("[A-Za-z0-9_-]{43}").matches(code)) {
                        status.text = tr("Enter the complete recovery code.")
                        return@button
                    }
                    body.put("recovery", code)
                    // The field is cleared only after the code is valid, so a rejected code stays
                    // in place for editing.
                    it.text.clear()
                }
                // Clear credentials rendered in the field before the network
                // round-trip so they live minimally in the view hierarchy.
                password.text.clear()
                // mode is copied into a local value so the worker thread uses the endpoint as it
                // was at click time and never reads the mutable field.
                val endpoint = mode
                // Store the session on the worker thread and record whether
                // it was saved locally.
                async({
                    // On a 2xx reply the worker stores the session and puts the Boolean result
                    // into the reply body as local_saved, for the main-thread callback.
                    MemberApi.call(endpoint, "POST", body).let { r ->
                        if (r.code in 200..299) r.body.put(
                            "local_saved", MemberVault.save(applicationContext, r.body))
                        r
                    }
                }) { r ->
                if (r.code !in 200..299) {
                    error(r.code)
                } else {
                    // optBoolean gives false when local_saved is absent, and it is absent on every
                    // non-2xx reply.
                    val saved = r.body.optBoolean("local_saved")
                    val recoveryCode = r.body.optString("recovery")
                    // If the session was saved, render() shows the dashboard and any recovery code
                    // the vault holds. If it was not saved and a code came back, the code is shown
                    // once in a dialog. If neither, the form is rebuilt with a warning.
                    when {
                        // A recovery code that could not be stored locally
                        // is shown right away.
                        !saved && recoveryCode.isNotBlank() -> showRecovery(recoveryCode, false)
                        else -> {
                            render()
                            if (!saved) toast("Secure storage failed. Sign in again.")
                        }
                    }
                }
                }
            },
        )
        // Google sign-in is offered only in login mode.
        if (mode == "login") {
            card.addView(ui.button("Sign in with Google") { if (!busy) googleSignIn() })
            card.addView(
                ui.text(
                    "Google sign-in uses your Google account only to authenticate. " +
                        "IxdaLio does not store your Google email or profile photo.",
                    12f,
                    false,
                    ui.muted,
                ),
            )
        }
        // Each mode-switch button is hidden in its own mode and sets mode before render() rebuilds
        // the form.
        if (mode != "register") card.addView(ui.button("Create a free account") {
            if (!busy) {
                mode = "register"
                render()
            }
        })
        if (mode != "login") card.addView(ui.button("Back to sign in") {
            if (!busy) {
                mode = "login"
                render()
            }
        })
        if (mode != "recover") card.addView(ui.button("Forgot password / use recovery code") {
            if (!busy) {
                mode = "recover"
                render()
            }
        })
        layout.addView(card)
    }

    /**
     * Authenticate (or, with [deleteSession], confirm deletion of) the
     * Google account using a fresh nonce from the member server.
     */
    private fun googleSignIn(deleteSession: MemberVault.Session? = null) {
        // First async step: ask the member server for a nonce and client id, which are bound into
        // the Google credential request.
        async({ MemberApi.call("google/challenge", "POST") }) { challenge ->
            if (challenge.code != 200) {
                // 503 and 404 are read as Google sign-in not being set up on the server; other
                // failures go to error().
                if (challenge.code == 503 || challenge.code == 404) status.text =
                    tr("Google sign-in is not configured yet.")
                else error(challenge.code)
                return@async
            }
            val nonce = challenge.body.optString("nonce")
            val clientId = challenge.body.optString("client_id")
            // A reply with a missing nonce or client id is reported through error(503), which
            // shows the generic unavailable message.
            if (nonce.isBlank() || clientId.isBlank()) return@async error(503)
            // busy is set again for the system credential sheet, because async() released it just
            // before this callback ran.
            setBusy(true)
            status.text = tr("Connecting securely…")
            // lifecycleScope is cancelled with the activity.
            lifecycleScope.launch {
                // proof ends up null when the user cancels or when the credential step fails; only
                // a Google ID token credential yields a proof.
                val proof: JSONObject? = try {
                    val option = GetSignInWithGoogleOption.Builder(clientId)
                        .setNonce(nonce).build()
                    val request = GetCredentialRequest.Builder()
                        .addCredentialOption(option).build()
                    val credential = CredentialManager.create(this@AccountActivity)
                        .getCredential(this@AccountActivity, request)
                    val c = credential.credential
                    if (c is CustomCredential && c.type ==
                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                    ) {
                        JSONObject()
                            .put("nonce", nonce)
                            .put("id_token", GoogleIdTokenCredential.createFrom(c.data).idToken)
                    } else throw IllegalArgumentException("Failed requirement.")
                } catch (e: GetCredentialCancellationException) {
                    // A cancellation is silent; the in-progress status is cleared further down.
                    null
                } catch (e: Exception) {
                    status.text = tr("Google sign-in unavailable. Check Google Play services and try again.")
                    null
                }
                // busy must be released before the next async() call, or its busy guard would
                // return at once and skip the request.
                setBusy(false)
                if (proof == null || isFinishing || isDestroyed) {
                    // The status is cleared only while it still shows the in-progress text, so the
                    // failure message set in the catch stays visible.
                    if (status.text == tr("Connecting securely…")) status.text = ""
                    return@launch
                }
                async({
                    // The same nonce and token proof serves for login or deletion; only deletion
                    // sends the stored session.
                    val target = if (deleteSession == null) "google/login" else "google/delete"
                    MemberApi.call(target, "POST", proof, deleteSession).let { r ->
                        if (deleteSession == null && r.code in 200..299) r.body.put(
                            "local_saved", MemberVault.save(applicationContext, r.body))
                        r
                    }
                }) { r ->
                    when {
                        r.code !in 200..299 -> error(r.code)
                        // After a confirmed deletion the cached Google credential and the local
                        // session are both cleared before the screen is rebuilt.
                        deleteSession != null -> {
                            clearGoogleState()
                            MemberVault.clear(this@AccountActivity)
                            render()
                            toast("Member account deleted")
                        }
                        // Login succeeded but the vault did not store the session: a returned
                        // recovery code is still shown once, otherwise the user is warned.
                        !r.body.optBoolean("local_saved") -> {
                            // A recovery code that could not be stored
                            // locally is shown right away.
                            val recoveryCode = r.body.optString("recovery")
                            if (recoveryCode.isNotBlank()) showRecovery(recoveryCode, false)
                            else toast("Secure storage failed. Sign in again.")
                        }
                        else -> render()
                    }
                }
            }
        }
    }

    /** Best-effort: remove the cached Google credential for this app. */
    fun clearGoogleState() {
        // Runs on the activity's lifecycleScope without touching busy; any failure is swallowed,
        // and the work is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                CredentialManager.create(this@AccountActivity)
                    .clearCredentialState(ClearCredentialStateRequest())
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the positive button is the only way out. With localSaved
     * false the code was never stored, so render() shows the form again after the warning.
     */
    fun showRecovery(code: String, localSaved: Boolean) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(tr("Save your recovery code"))
            .setMessage(
                tr(
                    "Store this code privately. It is removed from this device after " +
                        "you acknowledge it. A new code replaces an old one when you reset your password.",
                ) + "\n\n" + code,
            )
            .setPositiveButton(tr("I saved the code")) { _, _ ->
                if (localSaved) MemberVault.acknowledgeRecovery(this)
                // Re-rendering here refreshes the screen after the vault's recovery code has been
                // acknowledged.
                render()
                if (!localSaved) toast("Secure storage failed. Sign in again.")
            }
            .setCancelable(false)
            .create()
        dialog.show()
        // The dialog has its own window, so the secure flag is set on it as well; the window
        // exists only after show().
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Let the user select and copy the recovery code.
        dialog.findViewById<TextView>(android.R.id.message)
            ?.setTextIsSelectable(true)
    }

    /**
     * Every button in this card sends the same session object, which was read from the vault in
     * render().
     */
    private fun dashboard(session: MemberVault.Session) {
        val c = ui.card()
        c.addView(ui.text("Your member profile", 22f, true))
        c.addView(ui.text("@" + session.username, 24f, true, ui.accent))
        c.addView(
            ui.text(
                "Signed in on this device. Server access is verified on each cloud action.",
                13f,
                false,
                ui.muted,
            ),
        )
        c.addView(ui.button("Verify account connection") {
            // This call has no busy check of its own; async() drops it if another request is in
            // flight. A 401 clears the stored session.
            async({ MemberApi.call("me", session = session) }) { r ->
            when (r.code) {
                200 -> status.text = tr("Account connection verified")
                401 -> {
                    MemberVault.clear(this)
                    render()
                    toast("Session expired. Sign in again.")
                }
                else -> error(r.code)
            }
            }
        })
        // Uploading replaces the cloud copy, so it asks for confirmation first; the body is built
        // on the main thread when the user confirms.
        c.addView(ui.button("Back up preferences & inspiration", true) {
            if (busy) return@button
            AlertDialog.Builder(this)
                .setTitle(tr("Replace your cloud backup?"))
                .setMessage(
                    tr(
                        "Only theme, language, display settings, message choices and " +
                            "original favorite-message IDs will be uploaded. This replaces the previous backup. " +
                            "No sleep data or alarms.",
                    ),
                )
                .setNegativeButton(tr("Cancel"), null)
                .setPositiveButton(tr("Back up")) { _, _ ->
                    val body = MemberApi.preferences(this)
                    async({ MemberApi.call("preferences", "PUT", body, session) }) { r ->
                        onMemberReply(r) { toast("Cloud backup saved") }
                    }
                }
                .show()
        })
        c.addView(ui.button("Restore saved preferences") {
            // Any 2xx reply without a preferences object is treated as having no backup yet.
            async({ MemberApi.call("preferences", session = session) }) { r ->
                onMemberReply(r) {
                    val pref = r.body.optJSONObject("preferences")
                    if (pref == null) toast("No cloud backup yet") else {
                        // updated is read as seconds and turned into milliseconds for Date, so 90
                        // becomes 90000; when it is missing, optLong gives 0.
                        val saved = r.body.optLong("updated") * 1000L
                        AlertDialog.Builder(this)
                            .setTitle(tr("Restore from cloud?"))
                            .setMessage(
                                tr(
                                    "This replaces the supported preferences and saved messages " +
                                        "on this phone.",
                                ) + "\n" +
                                    DateFormat.getDateTimeInstance().format(Date(saved)),
                            )
                            .setNegativeButton(tr("Cancel"), null)
                            .setPositiveButton(tr("Restore")) { _, _ ->
                                if (MemberApi.restore(this, pref)) {
                                    setResult(RESULT_OK)
                                    toast("Preferences restored")
                                    finish()
                                } else {
                                    toast("Cloud backup could not be restored")
                                }
                            }
                            .show()
                    }
                }
            }
        })
        c.addView(ui.button("Sign out") {
            async({ MemberApi.call("logout", "POST", session = session) }) { r ->
            // Only genuine revocation (or an already-invalid session)
            // justifies dropping the local credentials; an outage keeps
            // them and offers an EXPLICIT local-only sign-out.
            val revoked = r.code in 200..299 || r.code == 401
            if (!revoked) {
                AlertDialog.Builder(this)
                    .setTitle(tr("Server could not be reached"))
                    .setMessage(
                        tr(
                            "Sign out locally now? The server session expires automatically; " +
                                "password recovery revokes all sessions.",
                        ),
                    )
                    .setNegativeButton(tr("Cancel"), null)
                    .setPositiveButton(tr("Sign out locally")) { _, _ ->
                        if (session.provider == "google") clearGoogleState()
                        MemberVault.clear(this)
                        render()
                    }
                    .show()
            } else {
                if (session.provider == "google") clearGoogleState()
                MemberVault.clear(this)
                render()
                toast("Signed out")
            }
            }
        })
        // Password accounts confirm deletion with their password; Google accounts go through a
        // fresh Google sign-in instead.
        val deleteButton = ui.button("Delete member account") {
            if (busy) return@button
            // Google re-authentication (fresh nonce + token) before any
            // irreversible action; the local session is dropped ONLY on
            // confirmed server deletion.
            if (session.provider == "google") {
                AlertDialog.Builder(this)
                    .setTitle(tr("Permanently delete member account?"))
                    .setMessage(
                        tr(
                            "This erases cloud preferences and revokes every member session. " +
                                "Local alarms and sleep data stay on this phone. Analytics deletion is managed separately.",
                        ),
                    )
                    .setNegativeButton(tr("Cancel"), null)
                    .setPositiveButton(tr("Delete account")) { _, _ ->
                        googleSignIn(deleteSession = session)
                    }
                    .show()
                return@button
            }
            // A secret field is used so the typed password is masked inside the dialog.
            val password = field("Confirm password", true)
            AlertDialog.Builder(this)
                .setTitle(tr("Permanently delete member account?"))
                .setMessage(
                    tr(
                        "This erases cloud preferences and revokes every member session. " +
                            "Local alarms and sleep data stay on this phone. Analytics deletion is managed separately.",
                    ),
                )
                .setView(password)
                .setNegativeButton(tr("Cancel"), null)
                .setPositiveButton(tr("Delete account")) { _, _ ->
                    val value = password.text.toString()
                    // The password is copied into a local value and the field is cleared before
                    // the request starts.
                    password.text.clear()
                    async({
                        MemberApi.call(
                            "delete",
                            "POST",
                            JSONObject().put("password", value),
                            session,
                        )
                    }) { r ->
                    if (r.code in 200..299) {
                        // The local session is cleared only after the server confirms the deletion
                        // with a 2xx reply.
                        MemberVault.clear(this)
                        render()
                        toast("Member account deleted")
                    } else error(r.code)
                    }
                }
                .show()
        }
        // The destructive action uses the warning color to stand apart from the other buttons.
        deleteButton.setTextColor(ui.warning)
        c.addView(deleteButton)
        layout.addView(c)
    }

    /**
     * Common status handling for authenticated member calls: success runs
     * [ok]; a 401 means the stored session is no longer valid, so clear it
     * and re-render; any other status reports an error.
     */
    private fun onMemberReply(r: MemberApi.Reply, ok: () -> Unit) = when (r.code) {
        in 200..299 -> ok()
        401 -> {
            MemberVault.clear(this)
            render()
            toast("Session expired. Sign in again.")
        }
        else -> error(r.code)
    }
}
