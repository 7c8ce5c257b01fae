/*
 * Loads and shows AdMob banner, interstitial and rewarded-video ads, with an optional remote check
 * that can turn them off. Most constructors fetch a JSON file with AsyncHttpTask. A body of
 * exactly "1" sets bBlock and skips setup; any other body, a non-200 status or an exception leads
 * to initAdsManager. That method builds a Handler and the requested ad types. A shared Timer then
 * posts numbered messages to reload or auto-show ads, skipping ticks while paused. Public show and
 * hide calls post the same messages, so every ad call runs on the handler's thread, and pause,
 * resume and destroy let the host stop ticks and release views.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class AdsManager {
    /**
     * App id passed to MobileAds.initialize; the three ids below are the ad units that the banner,
     * interstitial and rewarded video load.
     */
    private final String adsId = "YOUR_ADMOB_APP_ID";
    private final String bannerId = "YOUR_BANNER_AD_UNIT_ID";
    private final String interstitialId =
            "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private final String rewardedVideoId =
            "YOUR_REWARDED_VIDEO_AD_UNIT_ID";

    /**
     * Timer periods in milliseconds: 180000 ms is 3 minutes between interstitial reload attempts,
     * 600000 ms is 10 minutes between automatic show attempts, and rewarded-video reloads also
     * repeat every 3 minutes.
     */
    private final long interstitialRefresh = 180000L;   // 3分
    private final long interstitialDelay = 600000L;  // 10分
    private final long rewardedVideoRefresh = 180000L; // 3分

    /**
     * Config files are fetched from this base followed by a file name; most constructors use the
     * package name plus ".json".
     */
    private final String baseUrl = "https://ads-config.example/";

    private Context mContext;
    /**
     * When false, the first interstitial that loads is shown at once and the flag flips to true;
     * after that, loads only set interstitialAdReady.
     */
    private boolean interstitialInitShow = false;
    /**
     * Set when an ad finishes loading and cleared when it is shown; while set, the periodic reload
     * messages 3 and 5 request no further ad.
     */
    private boolean interstitialAdReady = false;
    private boolean rewardedVideoAdReady = false;
    /**
     * Written by pause and resume and read on the Timer thread, hence volatile; while true, ticks
     * post nothing, and missed ticks are not replayed later.
     */
    private volatile boolean isPause = false;

    /**
     * A single Timer runs every refresh and auto-show task; it is created in initAdsManager and
     * cancelled in destroy.
     */
    private Timer adTimer = null;

    private AdView mBannerAd = null;
    private InterstitialAd mInterstitialAd = null;
    private RewardedVideoAd mRewardedVideoAd = null;

    private InterstitialCallback mInterstitialCallback = null;
    private RewardCallback mRewardCallback = null;

    public enum BannerType {
        NONE,
        TOP,
        BOTTOM
    }

    private BannerType mBannerType = BannerType.NONE;

    public enum InterstitialType {
        NONE,
        AUTOSHOW,
        MANUALSHOW
    }

    private InterstitialType mInterstitialType = InterstitialType.NONE;

    public enum RewardedVideoType {
        NONE,
        NORMAL
    }

    private  RewardedVideoType mRewardedVideoType = RewardedVideoType.NONE;

    /**
     * Empty subclass; initAdsManager uses an anonymous subclass of it to dispatch the message
     * codes.
     */
    private static class MyHandler extends Handler {
    }

    /**
     * Stays null until initAdsManager runs, so every public show or hide call does nothing before
     * setup or after a check that blocked ads.
     */
    private MyHandler adHandler = null;

    /**
     * Set by the background HTTP task when the config body is exactly "1"; while true, the public
     * show and hide methods return without posting.
     */
    private boolean bBlock = false;
    /**
     * When non-null, the banner is laid out next to this view instead of in a separate window.
     */
    private View webView = null;

    /**
     * Always runs the remote check; no rewarded video, and the first interstitial is shown as soon
     * as it loads.
     */
    public AdsManager(Context context, BannerType bannerType, InterstitialType interstitialType) {
        mContext = context;
        mBannerType = bannerType;
        mInterstitialType = interstitialType;

        String url = baseUrl + mContext.getPackageName() + ".json";

        new AsyncHttpTask().execute(url);
    }

    /**
     * With check false, ads are set up at once on the calling thread, which needs a Looper for the
     * Handler created there.
     */
    public AdsManager(Context context, BannerType bannerType, InterstitialType interstitialType,
                      RewardedVideoType rewardedVideoType, boolean check) {
        mContext = context;
        mBannerType = bannerType;
        mInterstitialType = interstitialType;
        mRewardedVideoType = rewardedVideoType;

        if (check) {
            String url = baseUrl + mContext.getPackageName() + ".json";

            new AsyncHttpTask().execute(url);
        } else {
            bBlock = false;
            initAdsManager();
        }
    }

    /**
     * Like the previous constructor, but the banner shares a layout with the given view, and the
     * check fetches a fixed file name rather than one built from the package name.
     */
    public AdsManager(Context context, BannerType bannerType, InterstitialType interstitialType,
                      RewardedVideoType rewardedVideoType, boolean check, View view) {
        mContext = context;
        mBannerType = bannerType;
        mInterstitialType = interstitialType;
        mRewardedVideoType = rewardedVideoType;
        webView = view;

        if (check) {
            String url = baseUrl + "yakukuas.json";

            new AsyncHttpTask().execute(url);
        } else {
            bBlock = false;
            initAdsManager();
        }
    }

    /**
     * The show flag seeds interstitialInitShow: true suppresses the immediate show of the first
     * loaded interstitial.
     */
    public AdsManager(Context context, BannerType bannerType, InterstitialType interstitialType,
                      RewardedVideoType rewardedVideoType, boolean show, boolean check) {
        mContext = context;
        mBannerType = bannerType;
        mInterstitialType = interstitialType;
        mRewardedVideoType = rewardedVideoType;
        interstitialInitShow = show;

        if (check) {
            String url = baseUrl + mContext.getPackageName() + ".json";

            new AsyncHttpTask().execute(url);
        } else {
            bBlock = false;
            initAdsManager();
        }
    }

    /**
     * Always runs the remote check, with no rewarded video; show works as in the constructor
     * above.
     */
    public AdsManager(Context context, BannerType bannerType, InterstitialType interstitialType, boolean show) {
        mContext = context;
        mBannerType = bannerType;
        mInterstitialType = interstitialType;
        interstitialInitShow = show;

        String url = baseUrl + mContext.getPackageName() + ".json";

        new AsyncHttpTask().execute(url);
    }

    /**
     * Sets up only interstitials; the banner and rewarded types keep their NONE defaults.
     */
    public AdsManager(Context context, InterstitialType interstitialType) {
        mContext = context;
        mInterstitialType = interstitialType;

        String url = baseUrl + mContext.getPackageName() + ".json";

        new AsyncHttpTask().execute(url);
    }

    /**
     * The handler created here binds to the calling thread's Looper; in the checked path that is
     * onPostExecute on the UI thread, so the SDK calls made here and in handleMessage run there.
     */
    private void initAdsManager() {
        // Initialize the Mobile ads SDK.
        MobileAds.initialize(mContext, adsId);

        adTimer = new Timer();
        adHandler = new MyHandler() {
            public void handleMessage(Message msg) {
                // Message codes: 1 and 2 show and hide the banner, 3 and 5 reload an interstitial
                // or rewarded video unless one is already waiting, and 4 and 6 show one if the SDK
                // reports it loaded, then clear the ready flag.
                switch (msg.what) {
                    case 1:
                        if (mBannerAd != null) {
                            mBannerAd.setVisibility(View.VISIBLE);
                            Log.v("AdsManager", "showBannerAd");
                        }
                        break;
                    case 2:
                        if (mBannerAd != null) {
                            mBannerAd.setVisibility(View.GONE);
                            Log.v("AdsManager", "hideBannerAd");
                        }
                        break;
                    case 3:
                        if (mInterstitialAd != null && !interstitialAdReady) {
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            Log.v("AdsManager", "loadInterstitialAd");
                        }
                        break;
                    case 4:
                        // isLoaded comes from the SDK, so a show request works whether or not the
                        // local ready flag was set.
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            interstitialAdReady = false;
                        }
                        break;
                    case 5:
                        if (mRewardedVideoAd != null && !rewardedVideoAdReady) {
                            mRewardedVideoAd.loadAd(rewardedVideoId, new AdRequest.Builder().build());
                        }
                        break;
                    case 6:
                        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
                            mRewardedVideoAd.show();
                            rewardedVideoAdReady = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // The banner goes into the web view's layout when a view was given, otherwise into its own
        // window.
        if (mBannerType != BannerType.NONE) {
            if (webView != null) {
                initWebViewBannerAd();
            } else {
                initBannerAd();
            }
        }

        if (mInterstitialType != InterstitialType.NONE) {
            initInterstitialAd();
        }

        if (mRewardedVideoType != RewardedVideoType.NONE) {
            initRewardedVideoAd();
        }
    }

    private void initBannerAd() {
        // Create an ad.
        mBannerAd = new AdView(mContext);
        mBannerAd.setAdUnitId(bannerId);
        mBannerAd.setAdSize(AdSize.BANNER);
        mBannerAd.loadAd(new AdRequest.Builder().build());

        mBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.v("AdsManager", "BannerAd Loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.v("AdsManager", "BannerAd Failed To Load. errorCode: " + errorCode);
                // Only internal errors trigger an immediate reload, with no retry limit; other
                // error codes are only logged.
                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    mBannerAd.loadAd(new AdRequest.Builder().build());
                }
            }
        });

        // The banner gets its own panel window that wraps its content and never takes key focus,
        // placed at the top or bottom edge by gravity.
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.flags = mLayoutParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        if (mBannerType == BannerType.TOP) {
            mLayoutParams.gravity = Gravity.TOP;
        } else if (mBannerType == BannerType.BOTTOM) {
            mLayoutParams.gravity = Gravity.BOTTOM;
        }

        WindowManager mWm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        // destroy removes this window only when no web view was given, which matches this path.
        mWm.addView(mBannerAd, mLayoutParams);

        Log.v("AdsManager", "initBannerAd");
    }

    private void initWebViewBannerAd() {
        // Create an ad.
        mBannerAd = new AdView(mContext);
        mBannerAd.setAdUnitId(bannerId);
        mBannerAd.setAdSize(AdSize.BANNER);
        mBannerAd.loadAd(new AdRequest.Builder().build());

        mBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.v("AdsManager", "BannerAd Loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.v("AdsManager", "BannerAd Failed To Load. errorCode: " + errorCode);
                if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    mBannerAd.loadAd(new AdRequest.Builder().build());
                }
            }
        });

        // mContext must be an Activity here, because the new layout replaces the activity's
        // content view.
        Activity activity = (Activity) mContext;
        ViewGroup wvParentView = (ViewGroup) webView.getParent();
        ViewGroup parentView = new LinearLayout(mContext);

        // Since parentView was just created, this branch runs whenever the web view already has a
        // parent: the view moves into a vertical LinearLayout, where its weight of 1 takes the
        // space the banner leaves.
        if (wvParentView != null && wvParentView != parentView) {
            wvParentView.removeView(webView);

            ((LinearLayout) parentView).setOrientation(LinearLayout.VERTICAL);
            parentView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0.0f));
            webView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1.0f));

            parentView.addView(webView);
            activity.setContentView(parentView);
        }

        // Index 0 puts the banner above the web view; appending puts it below.
        if (mBannerType == BannerType.TOP) {
            parentView.addView(mBannerAd, 0);
        } else if (mBannerType == BannerType.BOTTOM) {
            parentView.addView(mBannerAd);
        }

        Log.v("AdsManager", "initBannerAd");
    }

    private void initInterstitialAd() {
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(interstitialId);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Example: with interstitialInitShow false, the first onAdLoaded shows the ad and
                // sets the flag; each later load, from the 3-minute refresh, only marks it ready
                // for message 4.
                if (interstitialInitShow) {
                    interstitialAdReady = true;
                } else {
                    mInterstitialAd.show();
                    interstitialInitShow = true;
                }
            }

            @Override
            public void onAdClosed() {
                // The callback from the last showInterstitialAd(callback) call stays stored, so it
                // also fires when later auto-shown ads close.
                if (mInterstitialCallback != null) {
                    mInterstitialCallback.closeCallback();
                }
            }
        });

        // Both tasks run on the Timer thread and only post messages, leaving the SDK calls to the
        // handler's thread.
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                if (!isPause) {
                    Message msg = adHandler.obtainMessage();
                    msg.what = 3;
                    adHandler.sendMessage(msg);
                }
            }
        };

        TimerTask showTask = new TimerTask() {
            @Override
            public void run() {
                if (!isPause) {
                    Message msg = adHandler.obtainMessage();
                    msg.what = 4;
                    adHandler.sendMessage(msg);
                }
            }
        };

        // The first reload attempt comes after 3 minutes, then every 3; with AUTOSHOW, show
        // attempts come at 10, 20, 30 minutes and so on, and one does nothing if no ad is loaded
        // then.
        adTimer.schedule(refreshTask, interstitialRefresh, interstitialRefresh);

        if (mInterstitialType == InterstitialType.AUTOSHOW) {
            adTimer.schedule(showTask, interstitialDelay, interstitialDelay);
        }

        Log.v("AdsManager", "initInterstitialAd");
    }

    private void initRewardedVideoAd() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
        mRewardedVideoAd.loadAd(rewardedVideoId, new AdRequest.Builder().build());

        // Only the load and reward events are handled; after a failed load the ready flag stays
        // false, so the next 3-minute tick requests again.
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                rewardedVideoAdReady = true;
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {

            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The reward amount goes to the callback from the last showRewardedVideoAd call.
                if (mRewardCallback != null) {
                    mRewardCallback.getReward(rewardItem.getAmount());
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {

            }
        });

        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                if (!isPause) {
                    Message msg = adHandler.obtainMessage();
                    msg.what = 5;
                    adHandler.sendMessage(msg);
                }
            }
        };

        adTimer.schedule(refreshTask, rewardedVideoRefresh, rewardedVideoRefresh);

        Log.v("AdsManager", "initRewardedVideoAd");
    }

    /**
     * Posts a message rather than touching the view, so it may be called from any thread.
     */
    public void showBannerAd() {
        if (!bBlock && adHandler != null) {
            Message msg = adHandler.obtainMessage();
            msg.what = 1;
            adHandler.sendMessage(msg);
        }
    }

    public void hideBannerAd() {
        if (!bBlock && adHandler != null) {
            Message msg = adHandler.obtainMessage();
            msg.what = 2;
            adHandler.sendMessage(msg);
        }
    }

    /**
     * If nothing is loaded when message 4 is handled, no ad shows and no close callback fires.
     */
    public void showInterstitialAd() {
        if (!bBlock && adHandler != null) {
            Message msg = adHandler.obtainMessage();
            msg.what = 4;
            adHandler.sendMessage(msg);
        }
    }

    public void showInterstitialAd(InterstitialCallback callback) {
        if (!bBlock && adHandler != null) {
            // The callback is stored before posting, so it is in place when the ad closes; it
            // replaces any earlier one.
            mInterstitialCallback = callback;

            Message msg = adHandler.obtainMessage();
            msg.what = 4;
            adHandler.sendMessage(msg);
        }
    }

    public void showRewardedVideoAd(RewardCallback callback) {
        if (!bBlock && adHandler != null) {
            // Stored before posting, replacing any earlier callback, so onRewarded reports to this
            // one.
            mRewardCallback = callback;

            Message msg = adHandler.obtainMessage();
            msg.what = 6;
            adHandler.sendMessage(msg);
        }
    }

    /**
     * Reports the flag set by onAdLoaded; it stays false for an ad that was shown at once on its
     * first load.
     */
    public boolean interstitialAdReady() {
        return interstitialAdReady;
    }

    /**
     * Clears the pause flag after resuming the SDK views, so timer ticks post messages again.
     */
    public void resume() {
        if (mBannerAd != null) {
            mBannerAd.resume();
        }

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.resume(mContext);
        }

        isPause = false;
    }

    /**
     * Pauses the SDK views, then stops timer ticks from posting until resume.
     */
    public void pause() {
        if (mBannerAd != null) {
            mBannerAd.pause();
        }

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.pause(mContext);
        }

        isPause = true;
    }

    /**
     * The timer is cancelled, so its thread ends and later ticks post nothing.
     */
    public void destroy() {
        // The window removal applies only to initBannerAd's path; a banner placed in the web view
        // layout stays in that layout.
        if (mBannerAd != null) {
            mBannerAd.destroy();
            if (webView == null) {
                ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).removeView(mBannerAd);
            }
        }

        if (adTimer != null) {
            adTimer.cancel();
        }

        // Drops messages already queued but not yet handled, so no show or reload runs after
        // destroy.
        if (adHandler != null) {
            adHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Async Task to make http call
     */
    public class AsyncHttpTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Stays 0 unless a 200 response is read in full; any other status or an exception
            // returns 0.
            Integer result = 0;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestMethod("GET");

                int statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());

                    String response = convertInputStreamToString(inputStream);
                    Log.v("AdsManager", response);

                    // Only a body that is exactly "1" after the lines are joined blocks ads: "1\n"
                    // becomes "1" and blocks, while " 1" or "true" does not.
                    if (response.equals("1")) {
                        bBlock = true;
                    } else {
                        bBlock = false;
                    }

                    result = 1; // Successful
                } else {
                    result = 0;
                }
            } catch (Exception e) {
                // getLocalizedMessage() can be null for some exceptions, and Log throws on a null
                // message.
                Log.d("AdsManager", String.valueOf(e.getLocalizedMessage()));
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A successful check that blocked ads leaves the manager without a handler; a failed
            // check falls back to setting ads up.
            if (result == 1) {
                if (!bBlock) {
                    initAdsManager();
                }
            } else {
                bBlock = false;
                initAdsManager();
            }
        }

        /**
         * readLine drops line terminators, so lines are joined with nothing between them: "a\nb"
         * becomes "ab".
         */
        private String convertInputStreamToString(InputStream inputStream) throws IOException {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            String result = "";
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }

            if (inputStream != null) {
                inputStream.close();
            }

            return result;
        }
    }
}
