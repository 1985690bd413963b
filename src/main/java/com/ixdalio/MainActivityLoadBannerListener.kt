/*
 * Shows or hides the activity's banner container when a banner ad loads or fails, and records
 * whether it loaded.
 */
package com.ixdalio

import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class MainActivityLoadBannerListener(private val activity: MainActivity, private val view: AdView) : AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        // Callbacks from an AdView the activity has since replaced are ignored, so a late result
        // cannot change the current banner.
        if (activity.ad === view) {
            activity.bannerLoaded = false
            activity.banner.visibility = View.GONE
        }
    }

    override fun onAdLoaded() {
        if (activity.ad === view) {
            activity.bannerLoaded = true
            activity.banner.visibility = View.VISIBLE
        }
    }
}
