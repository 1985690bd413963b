/*
 * Reads the last 30 days of sleep sessions from the platform Health Connect service and passes
 * them to a callback as plain Session and Stage values with epoch-millisecond times. read enters
 * the API 34 code only when the SDK is at least 34 and READ is held. Api34.read fixes the time
 * window and starts readPage, which fetches pages of 100 records on the main executor into one
 * shared list and chains further pages. Every path ends in one call to done, carrying either the
 * sessions or an error message.
 */
package com.ixdalio

import android.content.Context
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.datatypes.SleepSessionRecord
import android.os.Build
import android.os.OutcomeReceiver
import androidx.annotation.RequiresApi
import java.time.Instant
import java.time.temporal.ChronoUnit

object HealthSleep {
    const val READ = "android.permission.health.READ_SLEEP"
    const val REQUEST = 120

    /**
     * provider is the package name of the app that wrote the record, and stages keep the record's
     * own order.
     */
    data class Session(val provider: String, val start: Long, val end: Long, val stages: List<Stage>)
    data class Stage(val name: String, val start: Long, val end: Long)

    /**
     * The version check runs first, so Api34 is never reached below API 34; a null service also
     * counts as unsupported.
     */
    fun supported(c: Context): Boolean = Build.VERSION.SDK_INT >= 34 && Api34.available(c)
    fun granted(c: Context): Boolean = c.checkSelfPermission(READ) == PackageManager.PERMISSION_GRANTED

    fun read(c: Context, done: (List<Session>?, String?) -> Unit) {
        if (Build.VERSION.SDK_INT >= 34 && granted(c)) Api34.read(c, done)
        else done(null, "Health Connect access is unavailable")
    }

    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private object Api34 {
        fun available(c: Context): Boolean = c.getSystemService(HealthConnectManager::class.java) != null

        fun read(c: Context, done: (List<Session>?, String?) -> Unit) {
            val manager = c.getSystemService(HealthConnectManager::class.java)
                ?: return done(null, "Health Connect is unavailable")
            // The window ends at the moment of the call and starts 30 days earlier, and the same
            // filter is reused for every page, so all pages query one range.
            val end = Instant.now()
            val filter = TimeInstantRangeFilter.Builder()
                .setStartTime(end.minus(30, ChronoUnit.DAYS))
                .setEndTime(end).build()
            val sessions = ArrayList<Session>()
            // -1 marks the first request, for which no page token is set.
            readPage(c, done, filter, manager, sessions, -1)
        }

        private fun readPage(
            c: Context,
            done: (List<Session>?, String?) -> Unit,
            filter: TimeInstantRangeFilter,
            manager: HealthConnectManager,
            sessions: MutableList<Session>,
            token: Long) {
            // Permission is checked again before each page and in each result, since it can be
            // revoked while pages are being chained.
            if (!granted(c)) return done(null, "Sleep permission is no longer granted")
            try {
            val builder = ReadRecordsRequestUsingFilters.Builder(SleepSessionRecord::class.java)
                .setTimeRangeFilter(filter)
                .setPageSize(100)
            if (token != -1L) builder.setPageToken(token)
            manager.readRecords(builder.build(), c.mainExecutor, object :
                OutcomeReceiver<ReadRecordsResponse<SleepSessionRecord>, HealthConnectException> {
                override fun onResult(result: ReadRecordsResponse<SleepSessionRecord>) {
                    if (!granted(c)) return done(null, "Sleep permission is no longer granted")
                    result.records.forEach { r ->
                        val provider = r.metadata.dataOrigin.packageName
                        val start = r.startTime.toEpochMilli()
                        val end = r.endTime.toEpochMilli()
                        sessions += Session(provider, start, end, r.stages.map { s ->
                            Stage(when (s.type) {
                                SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_DEEP -> "Deep"
                                SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_LIGHT -> "Light"
                                SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING_REM -> "REM"
                                // All three awake variants share one label, and any stage type not
                                // listed here becomes Unknown.
                                SleepSessionRecord.StageType.STAGE_TYPE_AWAKE,
                                SleepSessionRecord.StageType.STAGE_TYPE_AWAKE_OUT_OF_BED,
                                SleepSessionRecord.StageType.STAGE_TYPE_AWAKE_IN_BED -> "Awake"
                                SleepSessionRecord.StageType.STAGE_TYPE_SLEEPING -> "Sleep (stage unspecified)"
                                else -> "Unknown"
                            }, s.startTime.toEpochMilli(), s.endTime.toEpochMilli())
                        })
                    }
                    // Keep the most recent 30 days across all providers within a bounded cap.
                    if (result.nextPageToken != -1L && result.nextPageToken != token && sessions.size < 3000) {
                        // The 3000 cap is checked before a page is added, so the list can reach
                        // 3099 (2999 plus a full page of 100); take(3000) then keeps the 3000 with
                        // the latest end times. A token equal to the current one also stops
                        // paging.
                        readPage(c, done, filter, manager, sessions, result.nextPageToken)
                    } else done(sessions.sortedByDescending { it.end }.take(3000), null)
                }
                override fun onError(error: HealthConnectException) =
                    done(null, "Health Connect could not return records. Check access and try again.")
            }) } catch (e: SecurityException) {
                // The try covers only building and submitting the request; onResult and onError
                // run later on the main executor, outside it.
                done(null, "Sleep permission is no longer granted")
            } catch (e: Exception) {
                done(null, "Health Connect could not read sleep data")
            }
        }
    }
}
