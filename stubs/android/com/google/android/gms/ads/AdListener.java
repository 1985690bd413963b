// Stand-in for the Google Mobile Ads SDK (AdMob), which no registry here serves: only the members
// the app calls. A banner load answers through this listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(LoadAdError error) {}
}
