/*
 * Stand-in for the phone around the app under Robolectric (the app's host here): installs the
 * device services that Robolectric does not provide, as a phone would have them, and starts the
 * backend stand-in on loopback.
 */
package com.ixdalio.host

import android.Manifest
import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer

object Device {
    @Volatile private var server: Backend? = null

    /** The backend stand-in, started once per JVM, with the app pointed at it. */
    fun backend(): Backend = server ?: synchronized(this) { server ?: Backend().start().trust().also { server = it } }

    fun install(app: Application) {
        AndroidKeyStoreStandIn.install()
        backend().trust()
        // On a phone the androidx.startup provider initialises WorkManager before the app runs.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // The user grants notifications and exact alarms, as Alarm reliability asks.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The app's sounds are short clips the media player can open.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }
}
