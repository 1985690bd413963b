/*
 * Stores favourite message indices as a JSON array in "settings" preferences. Reading and writing
 * both drop any index outside DailyMessages.all(), and writing also removes duplicates.
 */
package com.ixdalio

import android.content.Context
import org.json.JSONArray

/** Favourite messages, as indices into DailyMessages.all(). */
object MessageFavorites {
    private fun prefs(c: Context) = c.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Stored text that cannot be parsed gives an empty list instead of an error.
     */
    fun ids(c: Context): List<Int> = try {
        val a = JSONArray(prefs(c).getString("message_favorites", "[]"))
        (0 until a.length()).map { a.getInt(it) }.filter { it in DailyMessages.all().indices }
    } catch (_: Exception) { emptyList() }

    fun set(c: Context, ids: List<Int>) {
        prefs(c).edit().putString("message_favorites", JSONArray(ids.distinct().filter { it in DailyMessages.all().indices }).toString()).commit()
    }
}
