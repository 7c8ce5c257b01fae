// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: only the members
// that ads.AdsManager calls. Results come later on the main thread, never inside the call.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A banner: a plain View of the ad size's dimensions. */
public class AdView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private int nextError = -1;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /** Fills, or fails with the error code that failNextLoad set. */
    public void loadAd(AdRequest request) {
        // Fills unless failNextLoad set a code, used once; the SDK fetches a real ad.
        final int error = nextError;
        nextError = -1;
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (error < 0) {
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(error);
            }
        });
    }

    /** A setting for tests: the next load fails with this error code. */
    public void failNextLoad(int errorCode) {
        nextError = errorCode;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
