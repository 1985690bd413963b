/*
 * Runs Telemetry.sync as background work and asks WorkManager to retry whenever it reports
 * failure.
 */
package com.ixdalio

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class TelemetryWorker(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
    override fun doWork(): Result = if (Telemetry.sync(applicationContext)) Result.success() else Result.retry()
}
