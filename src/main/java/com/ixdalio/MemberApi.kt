/*
 * Talks to a JSON account service over HTTPS and converts the app's saved settings and message
 * favourites to and from JSON. call builds an endpoint under /v1/account/ from the configured
 * base, sends an optional JSON body with an optional bearer token, and wraps the status and parsed
 * body in a Reply. preferences reads the settings store into a JSON object with the same keys that
 * restore reads. restore checks every field before it writes anything, then commits the settings
 * and only afterwards stores the favourites.
 */
package com.ixdalio

import android.content.Context
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object MemberApi {
    /**
     * Code 0 means no request was made; a non-2xx reply carries an empty body.
     */
    data class Reply(val code: Int, val body: JSONObject = JSONObject())

    fun configured(): Boolean = base().startsWith("https://")

    /** BuildConfig.API_BASE, unless the JVM property api_base points elsewhere (this machine's stand-in). */
    private fun base(): String = System.getProperty("api_base") ?: BuildConfig.API_BASE

    /**
     * Blocks the calling thread for the round trip. A trailing slash on the base is trimmed, so
     * path profile becomes base/v1/account/profile. Network errors, a non-object body and bodies
     * over the size limit throw; only non-2xx statuses come back as a Reply.
     */
    fun call(path: String, method: String = "GET", payload: JSONObject? = null, session: MemberVault.Session? = null): Reply {
        if (!configured()) return Reply(0)
        val endpoint = URL(base().trimEnd('/') + "/v1/account/$path")
        val connection = endpoint.openConnection() as HttpsURLConnection
        // Redirects are not followed, so a 3xx status comes back as a Reply with an empty body.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        // Without a session the request carries no Authorization header.
        if (session != null) connection.setRequestProperty("Authorization", "Bearer ${session.token}")
        try {
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            // Error statuses skip reading the body, so the Reply holds an empty JSONObject.
            if (code !in 200..299) return Reply(code)
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                val builder = StringBuilder()
                // Reads 2,048 chars at a time and checks the total before each append, counted in
                // decoded chars: a 65,536-char body passes, and one more char throws.
                val buffer = CharArray(2_048)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // Refuse response bodies larger than 64 KiB.
                    require(builder.length + read <= 65_536)
                    builder.appendRange(buffer, 0, read)
                }
                // An empty body or one that is not a JSON object makes this constructor throw, so
                // call returns no Reply.
                JSONObject(builder.toString())
            }
            return Reply(code, body)
        } finally {
            // Runs on every path, including early returns and thrown errors.
            connection.disconnect()
        }
    }

    /**
     * Keys that were never saved fall back to theme 0, Dark, English and Standard text and
     * contrast. A stored theme index outside LiftThemes.all is clamped to the nearest valid index.
     */
    fun preferences(c: Context): JSONObject {
        val settings = c.getSharedPreferences("settings", Context.MODE_PRIVATE)
        return JSONObject()
            .put("theme", settings.getInt("theme", 0).coerceIn(LiftThemes.all.indices))
            .put("display_mode", settings.getString("display_mode", "Dark"))
            .put("language", settings.getString("language", "English"))
            .put("ui_text", settings.getString("ui_text", "Standard"))
            .put("ui_contrast", settings.getString("ui_contrast", "Standard"))
            .put("message_category", MessagePreferences.category(c))
            .put("message_location", MessagePreferences.location(c))
            .put("favorites", JSONArray(MessageFavorites.ids(c)))
    }

    /**
     * Every check runs before the first write, so a rejected payload leaves stored settings as
     * they were. Any exception, including a failed commit, yields false.
     */
    fun restore(c: Context, data: JSONObject): Boolean = try {
        val theme = data.getInt("theme")
        require(theme in LiftThemes.all.indices)
        // Each string field must be one of its allowed values: language Hindi is kept, but any
        // other language throws. The resulting map keeps the accepted values for writing.
        val text = mapOf(
            "display_mode" to listOf("Dark", "Light", "System"),
            "language" to listOf("English", "Hindi"),
            "ui_text" to listOf("Standard", "Large", "Extra large"),
            "ui_contrast" to listOf("Standard", "High"),
            "message_category" to DailyMessages.categories,
            "message_location" to MessagePreferences.locations
        ).mapValues { (key, allowed) -> data.getString(key).also { value -> require(value in allowed) } }
        val favoritesArray = data.getJSONArray("favorites")
        val favorites = List(favoritesArray.length()) { favoritesArray.getInt(it) }
        // Allows at most 56 favourites, each an index into DailyMessages.all(); duplicates are not
        // rejected here.
        require(favorites.size <= 56 && favorites.all { it in DailyMessages.all().indices })
        val edit = c.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("theme", theme)
            .remove("message_shuffle")
        for ((key, value) in text) edit.putString(key, value)
        // commit writes synchronously and returns false on failure; check turns that into an
        // exception, which the catch converts into false.
        check(edit.commit())
        // Favourites are stored only after the settings commit has succeeded.
        MessageFavorites.set(c, favorites)
        true
    } catch (e: Exception) {
        false
    }
}
