/*
 * Stand-in for the phone around the app under Robolectric (the app's host here): installs the
 * device services that Robolectric does not provide, as a phone would have them, and starts the
 * backend stand-in on loopback.
 */
package com.ixdalio.host

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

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
        PlayReferrerStandIn.install(app)
        HealthConnectStandIn.install()
        // The app's sounds are short clips the media player can open.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val sensors = app.getSystemService(SensorManager::class.java)
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    /** The microphone hears [sample] (the i-th 16-bit sample since recording began). */
    fun microphone(sample: (Long) -> Short) {
        var i = 0L
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (k in 0 until size) data[offset + k] = sample(i++)
                return size
            }
        } }
    }

    /** One accelerometer reading, in m/s², delivered to the app's listeners. */
    fun accelerometer(app: Application, x: Float, y: Float, z: Float) {
        val sensors = app.getSystemService(SensorManager::class.java)
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, y, z)).setTimestamp(System.nanoTime()).build())
    }
}
