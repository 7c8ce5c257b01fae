// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: only the members
// that ads.AdsManager calls. Results come later on the main thread, never inside the call.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
