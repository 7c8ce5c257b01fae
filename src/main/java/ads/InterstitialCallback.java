package ads;

/**
 * Implemented by the app: closeCallback() runs when the interstitial shown by
 * AdsManager.showInterstitialAd(callback) is closed.
 */
public interface InterstitialCallback {
    /**
     * Not called when no interstitial was loaded to show.
     */
    void closeCallback();
}
