// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: only the members
// that ads.AdsManager calls. Results come later on the main thread, never inside the call.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
