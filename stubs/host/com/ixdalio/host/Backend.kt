/*
 * Stand-in for the app's backend server (member accounts and telemetry), which cannot be had here.
 * A small HTTPS server on loopback that does the work from what the client sends: accounts with
 * hashed passwords and one-time recovery codes, bearer sessions, preference backups, a Google
 * sign-in that accepts an ID token only for a nonce this server issued, and the telemetry
 * endpoints, which keep what they receive. Its self-signed certificate is made with the JDK's
 * keytool; trust() lets this JVM's HTTPS clients accept it.
 */
package com.ixdalio.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class Backend(private val keystore: File = File(System.getProperty("java.io.tmpdir"), "ixdalio-backend.p12")) {
    class User(val name: String, var salt: ByteArray, var hash: ByteArray, var recovery: ByteArray?, val provider: String, val google: String? = null) {
        var preferences: JSONObject? = null
        var updated = 0L
    }
    class Install(val id: String, val body: JSONObject) {
        val exposures = mutableMapOf<String, String>()
        val feedback = mutableListOf<JSONObject>()
        val batches = mutableMapOf<String, JSONObject>()
    }

    val users = ConcurrentHashMap<String, User>()
    val sessions = ConcurrentHashMap<String, String>()
    val installs = ConcurrentHashMap<String, Install>()
    val anonymous = ConcurrentHashMap<String, JSONObject>()
    val guestFeedback = mutableListOf<JSONObject>()
    /** The operator's notice, or null for none. */
    @Volatile var notice: JSONObject? = null
    /** What /v1/config answers; the onboarding experiment's rollout is a percentage. */
    @Volatile var config: JSONObject = JSONObject().put("flags", JSONObject().put("onboarding_variant", false))
        .put("experiment", JSONObject().put("id", "onboarding-1").put("flag", "onboarding_variant").put("rollout", 50))
    private val nonces = ConcurrentHashMap<String, Long>()
    private val failures = ConcurrentHashMap<String, MutableList<Long>>()
    private val random = SecureRandom()
    private lateinit var server: HttpsServer
    val port get() = server.address.port
    val base get() = "https://localhost:$port"

    fun start(port: Int = 0): Backend {
        if (!keystore.exists()) {
            val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "backend", "-keyalg", "EC",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", keystore.path, "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start()
            check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(context())
        server.createContext("/v1/") { x -> try { handle(x) } catch (e: Exception) { reply(x, 500, JSONObject().put("error", e.toString())) } }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun context(): SSLContext {
        val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASS.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS.toCharArray()) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    /** Makes this JVM's HTTPS clients trust the server's certificate and sends the app to it. */
    fun trust(): Backend {
        HttpsURLConnection.setDefaultSSLSocketFactory(context().socketFactory)
        System.setProperty("api_base", base)
        return this
    }

    private fun token(bytes: Int = 32) = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))
    private fun hash(secret: String, salt: ByteArray) = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(secret.toCharArray(), salt, 20_000, 256)).encoded
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

    private fun reply(x: HttpExchange, code: Int, body: JSONObject = JSONObject()) {
        val bytes = body.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(code, bytes.size.toLong()); x.responseBody.use { it.write(bytes) }
    }

    private fun session(name: String, provider: String) = token().also { sessions[it] = name }.let { JSONObject().put("username", name).put("token", it).put("provider", provider) }

    /** Five failed sign-ins within 15 minutes lock the name for the rest of that time. */
    private fun limited(name: String) = failures[name.lowercase()]?.let { l -> synchronized(l) { l.removeIf { it < System.currentTimeMillis() - 15 * 60_000L }; l.size >= 5 } } == true
    private fun fail(name: String) = failures.getOrPut(name.lowercase()) { mutableListOf() }.let { synchronized(it) { it += System.currentTimeMillis() } }

    private fun handle(x: HttpExchange) {
        val path = x.requestURI.path
        val body = x.requestBody.readBytes().let { if (it.isEmpty()) JSONObject() else try { JSONObject(String(it)) } catch (_: Exception) { return reply(x, 422) } }
        val bearer = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val method = x.requestMethod
        if (path.startsWith("/v1/account/")) return account(x, method, path.removePrefix("/v1/account/"), body, bearer)
        val install = bearer?.let { installs[it] }
        when ("$method $path") {
            "GET /v1/notice" -> reply(x, 200, JSONObject().put("notice", notice ?: JSONObject.NULL))
            "POST /v1/anonymous/activity" -> {
                val nonce = body.optString("nonce")
                if (nonce.isBlank() || body.optString("day").isBlank() || body.optJSONObject("counts") == null) return reply(x, 422)
                if (anonymous.putIfAbsent(nonce, body) != null) return reply(x, 409)
                reply(x, 200)
            }
            "POST /v1/feedback/guest" -> {
                if (body.optString("message").isBlank()) return reply(x, 422)
                synchronized(guestFeedback) { if (guestFeedback.none { it.optString("feedback_id") == body.optString("feedback_id") }) guestFeedback += body }
                reply(x, 200)
            }
            "POST /v1/install/register" -> {
                val t = body.optString("token"); val id = body.optString("install_id")
                if (t.length < 43 || id.isBlank()) return reply(x, 422)
                installs.compute(t) { _, old -> if (old != null && old.id == id) old.also { it.body.put("source", body.optString("source")) } else Install(id, body) }
                reply(x, 200)
            }
            "GET /v1/config" -> if (install == null) reply(x, 401) else reply(x, 200, config)
            "POST /v1/experiments/exposure" -> when {
                install == null -> reply(x, 401)
                body.optString("experiment_id") != config.optJSONObject("experiment")?.optString("id") -> reply(x, 404)
                body.optString("variant") !in setOf("control", "treatment") -> reply(x, 422)
                else -> { install.exposures[body.getString("experiment_id")] = body.getString("variant"); reply(x, 200) }
            }
            "POST /v1/feedback" -> when {
                install == null -> reply(x, 401)
                body.optString("message").isBlank() -> reply(x, 422)
                else -> { synchronized(install) { if (install.feedback.none { it.optString("feedback_id") == body.optString("feedback_id") }) install.feedback += body }; reply(x, 200) }
            }
            "POST /v1/analytics/batch", "POST /v1/errors/batch" -> when {
                install == null -> reply(x, 401)
                body.optString("batch_id").isBlank() || (body.optJSONObject("events") ?: body.optJSONObject("errors")) == null -> reply(x, 422)
                synchronized(install) { install.batches.putIfAbsent(body.getString("batch_id"), body) } != null -> reply(x, 409)
                else -> reply(x, 200)
            }
            "DELETE /v1/install/data" -> if (bearer == null || installs.remove(bearer) == null) reply(x, 401) else reply(x, 200)
            else -> reply(x, 404)
        }
    }

    private fun account(x: HttpExchange, method: String, path: String, body: JSONObject, bearer: String?) {
        val name = body.optString("username"); val password = body.optString("password")
        val valid = Regex("[a-zA-Z0-9_.-]{3,32}").matches(name) && password.length in 12..128
        val me = bearer?.let { sessions[it] }?.let { users[it.lowercase()] }
        when ("$method $path") {
            "POST register" -> {
                if (!valid) return reply(x, 422)
                val recovery = token()
                val salt = ByteArray(16).also(random::nextBytes)
                if (users.putIfAbsent(name.lowercase(), User(name, salt, hash(password, salt), sha(recovery), "password")) != null) return reply(x, 409)
                reply(x, 200, session(name, "password").put("recovery", recovery))
            }
            "POST login" -> {
                if (!valid) return reply(x, 422)
                if (limited(name)) return reply(x, 429)
                val u = users[name.lowercase()]
                if (u == null || u.provider != "password" || !MessageDigest.isEqual(u.hash, hash(password, u.salt))) { fail(name); return reply(x, 401) }
                reply(x, 200, session(u.name, "password"))
            }
            "POST recover" -> {
                val code = body.optString("recovery")
                if (!valid || !Regex("[A-Za-z0-9_-]{43}").matches(code)) return reply(x, 422)
                if (limited(name)) return reply(x, 429)
                val u = users[name.lowercase()]
                if (u?.recovery == null || !MessageDigest.isEqual(u.recovery, sha(code))) { fail(name); return reply(x, 401) }
                // The code is spent: a new one replaces it, and every session is revoked.
                val next = token()
                synchronized(u) { u.salt = ByteArray(16).also(random::nextBytes); u.hash = hash(password, u.salt); u.recovery = sha(next) }
                sessions.values.removeIf { it.equals(u.name, true) }
                reply(x, 200, session(u.name, "password").put("recovery", next))
            }
            "GET me" -> if (me == null) reply(x, 401) else reply(x, 200, JSONObject().put("username", me.name).put("provider", me.provider))
            "POST logout" -> if (bearer == null || sessions.remove(bearer) == null) reply(x, 401) else reply(x, 200)
            "POST delete" -> when {
                me == null -> reply(x, 401)
                me.provider != "password" || !MessageDigest.isEqual(me.hash, hash(password, me.salt)) -> reply(x, 401)
                else -> { remove(me); reply(x, 200) }
            }
            "PUT preferences" -> if (me == null) reply(x, 401) else {
                me.preferences = body; me.updated = Instant.now().epochSecond
                reply(x, 200, JSONObject().put("updated", me.updated))
            }
            "GET preferences" -> if (me == null) reply(x, 401) else reply(x, 200, JSONObject().put("preferences", me.preferences ?: JSONObject.NULL).put("updated", me.updated))
            "POST google/challenge" -> {
                val nonce = token(24); nonces[nonce] = System.currentTimeMillis()
                reply(x, 200, JSONObject().put("nonce", nonce).put("client_id", GOOGLE_CLIENT))
            }
            "POST google/login", "POST google/delete" -> {
                val subject = google(body) ?: return reply(x, 401)
                if (path == "google/delete") {
                    if (me == null || me.google != subject) return reply(x, 401)
                    remove(me); return reply(x, 200)
                }
                val u = users.values.firstOrNull { it.google == subject } ?: User("g_" + subject.takeLast(12), ByteArray(0), ByteArray(0), null, "google", subject).also { users[it.name.lowercase()] = it }
                reply(x, 200, session(u.name, "google"))
            }
            else -> reply(x, 404)
        }
    }

    private fun remove(u: User) { users.remove(u.name.lowercase()); sessions.values.removeIf { it.equals(u.name, true) } }

    /**
     * The subject of a Google ID token, when its signature holds, it is meant for this server's
     * client id, and it carries a nonce this server issued within ten minutes and not yet used.
     */
    private fun google(body: JSONObject): String? {
        val nonce = body.optString("nonce")
        val parts = body.optString("id_token").split('.')
        if (parts.size != 3) return null
        // Checks an HmacSHA256 tag under a shared key. Real Google ID tokens are RS256-signed and
        // checked against Google's public keys, with issuer and expiry also verified, and this
        // check reads neither.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(GOOGLE_KEY.toByteArray(), "HmacSHA256")) }.doFinal("${parts[0]}.${parts[1]}".toByteArray())
        if (!MessageDigest.isEqual(mac, try { Base64.getUrlDecoder().decode(parts[2]) } catch (_: Exception) { return null })) return null
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (claims.optString("aud") != GOOGLE_CLIENT || claims.optString("nonce") != nonce) return null
        val issued = nonces.remove(nonce) ?: return null
        if (issued < System.currentTimeMillis() - 10 * 60_000L) return null
        return claims.optString("sub").ifBlank { null }
    }

    companion object {
        const val PASS = "ixdalio-stand-in"
        const val GOOGLE_CLIENT = "ixdalio-test.apps.googleusercontent.com"
        /** The key this stand-in shares with the Google sign-in stand-in, in place of Google's keys. */
        const val GOOGLE_KEY = "google-stand-in-signing-key"

        @JvmStatic fun main(args: Array<String>) {
            val b = Backend().start(args.firstOrNull()?.toInt() ?: 8443)
            println("Backend stand-in listening on ${b.base}")
        }
    }
}
