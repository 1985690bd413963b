/*
 * Counts app events, errors, feedback and experiment exposure in SharedPreferences, and uploads
 * them in TelemetryWorker runs queued through WorkManager. It has two tracks: an anonymous track,
 * on by default, that keeps daily counts tagged with a random per-day nonce plus a one-time
 * first-launch report, and a consented track that creates a random token and install id, then
 * registers, fetches flags and an experiment, and posts exposures, feedback and count batches. A
 * separate link store holds the public notice and guest feedback. Local edits run under a shared
 * lock, and network calls run outside it, so each sender re-reads the store after a post before
 * removing the item it sent. sync runs the four senders in order, and no upload happens unless the
 * API base is https.
 */
package com.ixdalio

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.UserManager
import android.util.Base64
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object Telemetry {
    /** BuildConfig.API_BASE, unless the JVM property api_base points elsewhere (this machine's stand-in). */
    private val PUBLIC_API_BASE = System.getProperty("api_base") ?: BuildConfig.API_BASE
    /**
     * Guards read-modify-write of the stored JSON values, which is shared by app threads and the
     * worker; every request call in this object happens outside it.
     */
    private val lock = Any()
    /**
     * Serializes whole sync runs so two runs never post the same queue head at once.
     */
    private val syncLock = Any()
    /**
     * Only these event names reach the anonymous daily counts; other names are counted locally
     * and, with consent, in the consented counts.
     */
    private val anonymousEvents = setOf(
        "app_opened", "alarm_created", "alarm_dismissed", "mission_completed",
        "timer_completed", "focus_completed", "routine_completed"
    )
    private fun analyticsPrefs(c: Context) = c.getSharedPreferences("analytics", Context.MODE_PRIVATE)
    private fun localPrefs(c: Context) = c.getSharedPreferences("local_counts", Context.MODE_PRIVATE)
    private fun anonymousPrefs(c: Context) = c.getSharedPreferences("anonymous_activity", Context.MODE_PRIVATE)

    /**
     * Anonymous counting stays on until setAnonymous(false) has been stored.
     */
    fun anonymousEnabled(c: Context): Boolean = anonymousPrefs(c).getBoolean("enabled", true)

    fun setAnonymous(c: Context, enabled: Boolean) {
        synchronized(lock) {
            val p = anonymousPrefs(c).edit()
            // Turning it off drops anonymous counts and any unsent first-launch nonce, and marks
            // the launch finished, so re-enabling never sends a late first-launch report.
            if (!enabled) p.remove("counts").remove("launch_day").remove("launch_nonce").putBoolean("launch_finished", true)
            p.putBoolean("enabled", enabled).commit()
        }
        if (enabled) kick(c)
    }

    fun observeLaunch(c: Context) {
        if (!PUBLIC_API_BASE.startsWith("https://")) return
        val ready = synchronized(lock) {
            val p = anonymousPrefs(c)
            // This return sits inside the inline synchronized lambda, so it exits observeLaunch
            // entirely.
            if (!anonymousEnabled(c) || p.getBoolean("launch_finished", false)) return
            // A stored nonce means an earlier launch recorded the day but the report was not yet
            // confirmed, so the job is queued again with the same nonce.
            if (p.contains("launch_nonce")) return@synchronized true
            // commit's result becomes ready, so if the write fails no job is queued.
            p.edit()
                .putString("launch_day", LocalDate.now(ZoneOffset.UTC).toString())
                .putString("launch_nonce", UUID.randomUUID().toString()).commit()
        }
        // KEEP leaves an already queued job with this name in place instead of adding a second
        // one.
        if (ready) WorkManager.getInstance(c).enqueueUniqueWork("anonymous_first_launch", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<TelemetryWorker>().setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    }

    /**
     * True means nothing is left to send or the report was accepted, and false asks for a retry;
     * the returns inside the lambda exit this function with true.
     */
    private fun sendFirstLaunch(c: Context): Boolean { return try {
        val e = synchronized(lock) {
            val p = anonymousPrefs(c)
            if (!anonymousEnabled(c) || p.getBoolean("launch_finished", false)) return true
            val nonce = p.getString("launch_nonce", null) ?: return true
            val day = p.getString("launch_day", null) ?: return true
            day to nonce
        }
        // A launch recorded more than seven days ago is marked done without a request: recorded
        // day D and today D+8 gives D before D+1, so it is old.
        val old = LocalDate.parse(e.first).isBefore(LocalDate.now(ZoneOffset.UTC).minusDays(7))
        val code = if (old) 200 else request("/v1/anonymous/activity", "POST", JSONObject()
            .put("day", e.first).put("nonce", e.second).put("counts", JSONObject().put("first_launch", 1))).first
        // A 409 counts as done, the same as any 2xx.
        if (code in 200..299 || code == 409) {
            synchronized(lock) {
                val p = anonymousPrefs(c)
                // The launch is cleared only if the nonce did not change while the request was in
                // flight.
                if (p.getString("launch_nonce", null) == e.second)
                    p.edit().remove("launch_day").remove("launch_nonce").putBoolean("launch_finished", true).commit()
            }
            true
        } else false
    } catch (_: Exception) {
        false
    } }

    /**
     * Today's entry gets a fresh random nonce the first time it is touched, and each key is capped
     * at 500 per day.
     */
    private fun anonymousCount(c: Context, key: String) {
        if (key !in anonymousEvents || !PUBLIC_API_BASE.startsWith("https://")) return
        synchronized(lock) {
            if (!anonymousEnabled(c)) return
            val p = anonymousPrefs(c)
            val root = JSONObject(p.getString("counts", "{}"))
            val day = LocalDate.now(ZoneOffset.UTC)
            val item = root.optJSONObject(day.toString()) ?: JSONObject()
                .put("nonce", UUID.randomUUID().toString()).put("counts", JSONObject()).also { root.put(day.toString(), it) }
            val counts = item.getJSONObject("counts")
            counts.put(key, (counts.optInt(key) + 1).coerceAtMost(500))
            // Day keys are ISO yyyy-MM-dd strings, so string order is date order; with today D,
            // the days D-7 through D are kept.
            root.keys().asSequence().filter { it < day.minusDays(7).toString() }.toList().forEach(root::remove)
            p.edit().putString("counts", root.toString()).apply()
        }
    }

    private fun sendAnonymous(c: Context): Boolean { return try {
        val today = LocalDate.now(ZoneOffset.UTC).toString()
        val rows = synchronized(lock) {
            if (!anonymousEnabled(c)) return true
            val root = JSONObject(anonymousPrefs(c).getString("counts", "{}"))
            // Today's row is still growing, so only earlier days are sent, oldest first, at most
            // seven per run.
            root.keys().asSequence().filter { it < today }.sorted().take(7)
                .map { it to root.getJSONObject(it) }.toList()
        }
        for ((day, row) in rows) {
            // This is re-checked before each post, so turning the track off in the middle of a run
            // stops any further uploads.
            if (!anonymousEnabled(c)) return true
            val code = request("/v1/anonymous/activity", "POST", JSONObject()
                .put("day", day).put("nonce", row.getString("nonce"))
                .put("counts", row.getJSONObject("counts"))).first
            // 422 and 409 drop the row as if it were sent; any other failure returns false and
            // leaves this row and the later ones for the next run.
            if (code !in 200..299 && code != 422 && code != 409) return false
            synchronized(lock) {
                val p = anonymousPrefs(c)
                // The stored root is re-read because anonymousCount may have changed it during the
                // request.
                val root = JSONObject(p.getString("counts", "{}"))
                root.remove(day)
                p.edit().putString("counts", root.toString()).commit()
            }
        }
        true
    } catch (_: Exception) {
        false
    } }
    private fun linkPrefs(c: Context) = c.getSharedPreferences("server_link", Context.MODE_PRIVATE)
    fun lastLink(c: Context) = linkPrefs(c).getLong("last_ok", 0L)
    /**
     * The body is returned only while expires_at, an ISO instant, lies in the future and the body
     * is not blank; any parse failure gives null.
     */
    fun notice(c: Context): String? = try { JSONObject(linkPrefs(c).getString("notice", "{}")).let { if (it.has("expires_at") && Instant.parse(it.getString("expires_at")).toEpochMilli() > System.currentTimeMillis()) it.optString("body").ifBlank { null } else null } } catch (_: Exception) { null }

    private fun syncPublic(c: Context): Boolean { return try {
        // The notice is refetched at most once per three hours (10,800,000 ms) after the last
        // success.
        if (System.currentTimeMillis() - lastLink(c) > 3 * 60 * 60 * 1000L) {
            val r = request("/v1/notice")
            if (r.first !in 200..299) return false
            val n = JSONObject(r.second).optJSONObject("notice")
            // last_ok is stamped only after a 2xx; a response without a notice stores {}, which
            // clears the previous one.
            linkPrefs(c).edit().putLong("last_ok", System.currentTimeMillis())
                .putString("notice", n?.toString() ?: "{}").commit()
        }
        while (true) {
            // Guest feedback is sent one item at a time from the head. Unlike consented feedback,
            // a failure here fails the whole public sync. A client error other than 408 or 429 is
            // final, so that item is dropped like a sent one.
            val item = synchronized(lock) { JSONArray(linkPrefs(c).getString("guest_feedback", "[]")).let { if (it.length() > 0) it.getJSONObject(0) else null } } ?: break
            val code = request("/v1/feedback/guest", "POST", item).first
            if (code !in 200..299 && (code !in 400..499 || code == 408 || code == 429)) return false
            synchronized(lock) {
                val a = JSONArray(linkPrefs(c).getString("guest_feedback", "[]"))
                if (a.length() > 0 && a.getJSONObject(0).optString("feedback_id") == item.optString("feedback_id")) a.remove(0)
                linkPrefs(c).edit().putString("guest_feedback", a.toString()).commit()
            }
        }
        true
    } catch (_: Exception) { false } }

    /**
     * Clearing last_ok forces the next syncPublic to fetch the notice again.
     */
    fun refreshLink(c: Context) { linkPrefs(c).edit().remove("last_ok").apply(); kick(c) }
    fun opted(c: Context) = analyticsPrefs(c).getBoolean("enabled", false)
    fun deletionPending(c: Context) = analyticsPrefs(c).getBoolean("delete_pending", false)

    fun consent(c: Context, enabled: Boolean) {
        synchronized(lock) {
            val p = analyticsPrefs(c)
            // Consent cannot be turned back on until syncInternal has finished the pending server
            // deletion and cleared these preferences.
            if (enabled && deletionPending(c)) return
            val e = p.edit().putBoolean("enabled", enabled)
            // On the first opt-in, 32 random bytes become a 43-character URL-safe unpadded token,
            // alongside a random UUID install id; both survive later toggles until deletion clears
            // them.
            if (enabled && !p.contains("token")) e.putString("token", Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)).putString("id", UUID.randomUUID().toString())
            // Opting out wipes all queued consented data, and it requests server deletion only if
            // a token was ever created.
            if (!enabled) e.remove("counts").remove("pending").remove("feedback").remove("exposures").remove("experiment").remove("flags").putBoolean("delete_pending", p.contains("token"))
            e.commit()
        }
        if (enabled) { Acquisition.capture(c); count(c, "events", "app_opened") }
        kick(c)
    }

    fun event(c: Context, event: String) {
        if (!c.getSystemService(UserManager::class.java).isUserUnlocked) return
        synchronized(lock) {
            val p = localPrefs(c)
            // The stored value is clamped to 999,999 before the increment, so the total tops out
            // at 1,000,000.
            p.edit().putInt(event, (p.getInt(event, 0).coerceAtMost(999_999) + 1)).apply()
        }
        // The same event feeds all three stores: local totals, anonymous counts and consented
        // counts, and each store applies its own gate.
        anonymousCount(c, event)
        count(c, "events", event)
    }
    fun error(c: Context, code: String) { if (c.getSystemService(UserManager::class.java).isUserUnlocked) count(c, "errors", code) }
    fun total(c: Context, key: String) = localPrefs(c).getInt(key, 0)

    /**
     * The counts are nested as UTC day, then type, then key; errors cap at 100 and other types at
     * 500, and days older than 14 are pruned.
     */
    private fun count(c: Context, type: String, key: String) {
        synchronized(lock) {
            if (!opted(c)) return
            val p = analyticsPrefs(c)
            val root = JSONObject(p.getString("counts", "{}"))
            val day = LocalDate.now(ZoneOffset.UTC).toString()
            val today = root.optJSONObject(day) ?: JSONObject().also { root.put(day, it) }
            val values = today.optJSONObject(type) ?: JSONObject().also { today.put(type, it) }
            values.put(key, (values.optInt(key) + 1).coerceAtMost(if (type == "errors") 100 else 500))
            root.keys().asSequence().filter { it < LocalDate.now(ZoneOffset.UTC).minusDays(14).toString() }.toList().forEach(root::remove)
            p.edit().putString("counts", root.toString()).apply()
        }
    }

    /**
     * UPDATE applies this six-hour request, with a one-hour flex window, to an already enqueued
     * periodic job instead of adding a duplicate.
     */
    fun boot(c: Context) {
        val req = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        WorkManager.getInstance(c).enqueueUniquePeriodicWork("analytics_daily", ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<TelemetryWorker>(6, TimeUnit.HOURS, 1, TimeUnit.HOURS).setConstraints(req).build())
        kick(c)
    }
    /**
     * Because of KEEP, repeated kicks while a run is still pending fold into that one run.
     */
    fun kick(c: Context) {
        WorkManager.getInstance(c).enqueueUniqueWork("analytics_now", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<TelemetryWorker>().setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    }

    fun flag(c: Context, name: String, fallback: Boolean = true): Boolean {
        val p = analyticsPrefs(c)
        // Cached flags count only while the user is opted in and within 24 hours of the last
        // config fetch; otherwise the fallback is returned.
        if (!opted(c) || System.currentTimeMillis() - p.getLong("flags_at", 0L) > 24L * 60 * 60 * 1000) return fallback
        return JSONObject(p.getString("flags", "{}")).optBoolean(name, fallback)
    }

    private fun assignment(c: Context): Pair<String, String>? {
        val p = analyticsPrefs(c)
        if (!opted(c) || System.currentTimeMillis() - p.getLong("flags_at", 0L) > 24L * 60 * 60 * 1000) return null
        val e = JSONObject(p.getString("experiment", "{}"))
        val id = e.optString("id")
        val install = p.getString("id", null) ?: return null
        // Only an experiment whose flag is onboarding_variant and whose id is not blank produces
        // an assignment.
        if (id.isBlank() || e.optString("flag") != "onboarding_variant") return null
        // Stable bucket 0..99 derived from the install id and the experiment id
        val digest = MessageDigest.getInstance("SHA-256").digest((install + id).toByteArray())
        // The first four digest bytes are read as eight hex digits, giving an unsigned 32-bit
        // value taken mod 100; bytes 00 00 01 2c give 300, so bucket 0, which falls under
        // treatment when rollout is 30.
        val bucket = digest.take(4).joinToString("") { "%02x".format(it.toInt() and 255) }.toLong(16) % 100
        return id to if (bucket < e.optInt("rollout")) "treatment" else "control"
    }

    /**
     * A valid assignment decides the variant; without one, the cached flag decides, with false as
     * the default.
     */
    fun onboardingVariant(c: Context) = assignment(c)?.second == "treatment" || assignment(c) == null && flag(c, "onboarding_variant", false)
    fun exposure(c: Context) {
        val a = assignment(c) ?: return
        synchronized(lock) {
            val p = analyticsPrefs(c)
            val root = JSONObject(p.getString("exposures", "{}"))
            // A later exposure for the same experiment id overwrites the earlier one; syncInternal
            // posts these and removes each after it is accepted.
            root.put(a.first, a.second)
            p.edit().putString("exposures", root.toString()).commit()
        }
        kick(c)
    }

    fun feedback(c: Context, input: String): Boolean {
        // The message is trimmed and cut to 1,000 characters, and each queue holds at most 10
        // items, returning false once full.
        val message = input.trim().take(1_000)
        if (message.isBlank() || !PUBLIC_API_BASE.startsWith("https://")) return false
        // Without consent, the message joins the guest queue in the link store, which has no
        // category and no install token.
        if (!opted(c)) {
            synchronized(lock) {
                val p = linkPrefs(c)
                val a = JSONArray(p.getString("guest_feedback", "[]"))
                if (a.length() >= 10) return false
                a.put(JSONObject().put("feedback_id", UUID.randomUUID().toString()).put("message", message))
                p.edit().putString("guest_feedback", a.toString()).commit()
            }
            kick(c)
            return true
        }
        synchronized(lock) {
            val p = analyticsPrefs(c)
            val a = JSONArray(p.getString("feedback", "[]"))
            if (a.length() >= 10) return false
            a.put(JSONObject().put("feedback_id", UUID.randomUUID().toString()).put("category", "general").put("message", message))
            p.edit().putString("feedback", a.toString()).commit()
        }
        // Only the consented path records feedback_submitted, which goes to the local and
        // consented counts but not the anonymous ones.
        event(c, "feedback_submitted")
        kick(c)
        return true
    }

    /**
     * Returns the status and, only for a 2xx, the body text; redirects are not followed, so a 3xx
     * comes back as its status, and any exception passes up to the caller's catch.
     */
    private fun request(path: String, method: String = "GET", body: JSONObject? = null, token: String? = null): Pair<Int, String> {
        val base = PUBLIC_API_BASE.trimEnd('/')
        // A non-https base throws IllegalArgumentException, which the callers' catch blocks turn
        // into false.
        require(base.startsWith("https://"))
        val con = (URL(base + path).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 10_000; instanceFollowRedirects = false
            requestMethod = method; setRequestProperty("Accept", "application/json")
            if (token == null) setRequestProperty("User-Agent", "IxdaLio-public")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        try {
            if (body != null) { con.doOutput = true; con.setRequestProperty("Content-Type", "application/json"); con.outputStream.use { it.write(body.toString().toByteArray()) } }
            val code = con.responseCode
            val text = if (code in 200..299) con.inputStream.bufferedReader().use { it.readText() } else ""
            return code to text
        } finally { con.disconnect() }
    }

    /**
     * Every step runs even when an earlier one fails, and the result is true only if all four
     * succeed.
     */
    fun sync(c: Context): Boolean = synchronized(syncLock) {
        val secure = PUBLIC_API_BASE.startsWith("https://")
        val first = if (secure) sendFirstLaunch(c) else true
        val link = if (secure) syncPublic(c) else true
        val anonymous = if (secure) sendAnonymous(c) else true
        val internal = syncInternal(c)
        first && link && anonymous && internal
    }

    private fun syncInternal(c: Context): Boolean {
        if (!PUBLIC_API_BASE.startsWith("https://")) return true
        val p = analyticsPrefs(c)
        // With no token or id there is nothing consented to send, so the run counts as a success.
        val token = p.getString("token", null) ?: return true
        val id = p.getString("id", null) ?: return true
        try {
            if (deletionPending(c)) {
                val code = request("/v1/install/data", "DELETE", token = token).first
                // A 401 also counts as done; clear() removes the token, id and delete_pending,
                // which lets consent start over with new credentials.
                if (code in 200..299 || code == 401) {
                    synchronized(lock) { if (deletionPending(c)) p.edit().clear().commit() }
                    return true
                }
                return false
            }
            if (!opted(c)) return true
            val reg = JSONObject().put("install_id", id).put("token", token)
                .put("consent_version", 1).put("version", "0.7.1-debug")
                .put("os_api", Build.VERSION.SDK_INT).put("model", Build.MODEL.take(64))
                .put("language", Locale.getDefault().language)
                .put("source", Acquisition.source(c))
            // If consent was withdrawn while the payload was being built, the run stops, and the
            // next run sends the deletion instead.
            synchronized(lock) { if (!opted(c)) return false }
            if (request("/v1/install/register", "POST", reg).first !in 200..299) return false
            val config = request("/v1/config", token = token)
            // The config is stored only for a 200 while still opted in; a missing flags object
            // throws and the run ends false, while a missing experiment is stored as {}.
            if (config.first == 200 && opted(c)) {
                val body = JSONObject(config.second)
                p.edit().putString("flags", body.getJSONObject("flags").toString())
                    .putString("experiment", (body.optJSONObject("experiment") ?: JSONObject()).toString())
                    .putLong("flags_at", System.currentTimeMillis()).apply()
            }
            synchronized(lock) { if (!opted(c)) return false }
            val exposure = JSONObject(p.getString("exposures", "{}"))
            for (key in exposure.keys().asSequence().toList()) {
                if (!opted(c)) return false
                val code = request("/v1/experiments/exposure", "POST", JSONObject()
                    .put("experiment_id", key).put("variant", exposure.getString(key)), token).first
                // 404 and 422 drop the exposure; any other failure keeps it and moves on to the
                // next key.
                if (code in 200..299 || code == 404 || code == 422) synchronized(lock) {
                    val latest = JSONObject(p.getString("exposures", "{}"))
                    latest.remove(key)
                    p.edit().putString("exposures", latest.toString()).commit()
                }
            }
            while (opted(c)) {
                val item = synchronized(lock) { JSONArray(p.getString("feedback", "[]")).let { if (it.length() > 0) it.getJSONObject(0) else null } } ?: break
                // A failed feedback post stops only the feedback loop, and count batches are still
                // sent. A client error other than 401, 408 or 429 is final, so that item is dropped.
                val code = request("/v1/feedback", "POST", item, token).first
                if (code !in 200..299 && (code !in 400..499 || code == 401 || code == 408 || code == 429)) break
                synchronized(lock) { val a = JSONArray(p.getString("feedback", "[]")); if (a.length() > 0 && a.getJSONObject(0).optString("feedback_id") == item.optString("feedback_id")) { a.remove(0); p.edit().putString("feedback", a.toString()).commit() } }
            }
            // Turn the daily counts into pending batches, dropping those older than 14 days
            synchronized(lock) {
                // Each day's counts become one batch per type with a fresh batch_id, so a day with
                // events and errors yields two batches.
                if (!opted(c)) return false
                val pending = JSONArray(p.getString("pending", "[]"))
                val counts = JSONObject(p.getString("counts", "{}"))
                for (day in counts.keys()) {
                    val dayCounts = counts.getJSONObject(day)
                    for (type in dayCounts.keys()) pending.put(JSONObject().put("batch_id", UUID.randomUUID().toString()).put("day", day).put(type, dayCounts.getJSONObject(type)))
                }
                val retained = JSONArray()
                val oldest = LocalDate.now(ZoneOffset.UTC).minusDays(14).toString()
                // Batches whose day is older than 14 days are discarded, including ones left
                // pending from earlier runs.
                for (i in 0 until pending.length()) pending.getJSONObject(i).takeIf { it.getString("day") >= oldest }?.let(retained::put)
                // The counts are removed in the same commit, so no day is ever batched twice.
                p.edit().putString("pending", retained.toString()).remove("counts").commit()
            }
            while (true) {
                val item = synchronized(lock) {
                    if (!opted(c)) return false
                    val a = JSONArray(p.getString("pending", "[]"))
                    // An empty queue is the only successful exit from this loop.
                    if (a.length() == 0) return true
                    a.getJSONObject(0)
                }
                // A batch with an events key goes to analytics, and every other batch goes to
                // errors.
                val path = if (item.has("events")) "/v1/analytics/batch" else "/v1/errors/batch"
                // Any non-2xx response stops the run and keeps the head batch for the next run, so
                // batches go out one at a time and in order.
                if (request(path, "POST", item, token).first !in 200..299) return false
                synchronized(lock) {
                    val a = JSONArray(p.getString("pending", "[]"))
                    if (a.length() > 0 && a.getJSONObject(0).getString("batch_id") == item.getString("batch_id")) { a.remove(0); p.edit().putString("pending", a.toString()).commit() }
                }
            }
        } catch (_: Exception) { return false }
    }
}
