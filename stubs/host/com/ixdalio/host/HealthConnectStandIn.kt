/*
 * Stand-in for Health Connect, the device's health data store, which Robolectric lacks: a shadow
 * of HealthConnectManager whose readRecords answers with the sleep sessions and stages of the
 * JSON file named by the JVM property health_sleep, filtered by the request's time range and paged
 * by its page size. install() puts a health service behind the system's manager, as the device
 * has one.
 * File: [{"provider": "com.example.watch", "start": "2026-12-15T23:00:00Z", "end": "...",
 *         "stages": [{"type": 4, "start": "...", "end": "..."}]}] (type: SleepSessionRecord stage).
 */
package com.ixdalio.host

import android.content.Context
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.SleepSessionRecord
import android.os.OutcomeReceiver
import java.io.File
import java.lang.reflect.Proxy
import java.time.Instant
import java.util.concurrent.Executor
import org.json.JSONArray
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

@Implements(value = HealthConnectManager::class, minSdk = 34, isInAndroidSdk = false)
class HealthConnectStandIn {
    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        val filter = (request as ReadRecordsRequestUsingFilters<T>).timeRangeFilter as? TimeInstantRangeFilter
        val all = sessions().filter { s -> (filter?.startTime == null || s.endTime > filter.startTime) && (filter?.endTime == null || s.startTime < filter.endTime) }
        val from = request.pageToken.takeIf { it > 0 }?.toInt() ?: 0
        val page = all.drop(from).take(request.pageSize)
        val next = if (from + page.size < all.size) (from + page.size).toLong() else -1L
        @Suppress("UNCHECKED_CAST")
        executor.execute { callback.onResult(ReadRecordsResponse(page as List<T>, next)) }
    }

    companion object {
        fun sessions(): List<SleepSessionRecord> {
            val file = System.getProperty("health_sleep")?.let(::File)?.takeIf { it.isFile } ?: return emptyList()
            val a = JSONArray(file.readText())
            return (0 until a.length()).map { a.getJSONObject(it) }.map { s ->
                val stages = s.optJSONArray("stages") ?: JSONArray()
                SleepSessionRecord.Builder(Metadata.Builder().setDataOrigin(DataOrigin.Builder().setPackageName(s.getString("provider")).build()).build(),
                    Instant.parse(s.getString("start")), Instant.parse(s.getString("end")))
                    .setStages((0 until stages.length()).map { stages.getJSONObject(it) }.map { SleepSessionRecord.Stage(Instant.parse(it.getString("start")), Instant.parse(it.getString("end")), it.getInt("type")) })
                    .build()
            }
        }

        /**
         * Puts a health service behind the system's HealthConnectManager entry, as the device's
         * health module does; its calls are answered by this shadow.
         */
        fun install() {
            val service = IHealthConnectService::class.java
            ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, service,
                Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, _, _ -> null } as IHealthConnectService)
        }
    }
}
