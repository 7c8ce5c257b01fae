// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: only the members
// that ads.AdsManager calls. Results come later on the main thread, never inside the call.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
