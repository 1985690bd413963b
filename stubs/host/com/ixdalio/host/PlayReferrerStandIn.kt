/*
 * Stand-in for the Play Store's install referrer service, which is not on this host: the Play
 * Store package and its referrer service, answering with the referrer string of the JVM property
 * install_referrer (organic when unset), as the store would for this install.
 */
package com.ixdalio.host

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object PlayReferrerStandIn {
    private val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")

    fun install(app: Application) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = service.packageName; @Suppress("DEPRECATION") versionCode = 83_000_000; longVersionCode = 83_000_000 })
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle = Bundle().apply {
                putString("install_referrer", System.getProperty("install_referrer") ?: "utm_source=google-play&utm_medium=organic")
                putLong("referrer_click_timestamp_seconds", 0); putLong("install_begin_timestamp_seconds", 0)
            }
        })
    }
}
