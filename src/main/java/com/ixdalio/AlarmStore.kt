package com.ixdalio

import android.content.Context
import org.json.JSONArray

/**
 * Alarms kept as Alarm.json() in device-protected storage, so they can ring before the first
 * unlock. An entry that no longer decodes is skipped.
 */
class AlarmStore(c: Context) {
    private val prefs = c.createDeviceProtectedStorageContext().getSharedPreferences("alarms", Context.MODE_PRIVATE)

    fun all(): List<Alarm> = synchronized(lock) {
        val a = JSONArray(prefs.getString("alarms", "[]"))
        (0 until a.length()).mapNotNull { try { Alarm.decode(a.getJSONObject(it)) } catch (_: Exception) { null } }
    }

    fun find(id: Int) = all().firstOrNull { it.id == id }

    /** Replaces the alarm with the same id, or adds it at the end. */
    fun save(a: Alarm) = synchronized(lock) {
        val list = all()
        write(if (list.any { it.id == a.id }) list.map { if (it.id == a.id) a else it } else list + a)
    }

    fun update(id: Int, change: (Alarm) -> Alarm) = synchronized(lock) { find(id)?.let { save(change(it)) } }

    fun remove(id: Int) = synchronized(lock) { write(all().filter { it.id != id }) }

    /** Ids start at 1 and are never reused, so a stale PendingIntent cannot reach a new alarm. */
    fun newId(): Int = synchronized(lock) {
        val id = maxOf(prefs.getInt("next_id", 1), (all().maxOfOrNull { it.id } ?: 0) + 1)
        prefs.edit().putInt("next_id", id + 1).commit()
        id
    }

    private fun write(list: List<Alarm>) {
        prefs.edit().putString("alarms", JSONArray().apply { list.forEach { put(it.json()) } }.toString()).commit()
    }

    companion object { private val lock = Any() }
}
