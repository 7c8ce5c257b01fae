/*
 * Robolectric tests of AdsManager. Each test builds it on a live Activity, then runs the main
 * looper with idle() so that posted hide/show work and the ad SDK listener calls are delivered,
 * and checks the result through views added to the window manager, the "AdsManager" log, and the
 * callbacks given to the show methods. The config check runs in AsyncHttpTask, and
 * ShadowPausedAsyncTask.overrideExecutor either holds its work or runs it on the calling thread.
 * Its result reaches the manager only after idle().
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ads.AdsManager.BannerType;
import ads.AdsManager.InterstitialType;
import ads.AdsManager.RewardedVideoType;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    /**
     * A fresh resumed Activity per test, so its window manager and content view are ready to
     * receive the banner.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Runs every task queued on the main looper. The ad classes post their load, close and reward
     * results there, so without this no listener would run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The banner that AdsManager added to the Activity's window manager, or null. */
    private AdView windowBanner() {
        // The window manager's shadow records each view added to it, which shows whether
        // AdsManager put a banner in its own window.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        for (View view : wm.getViews()) {
            if (view instanceof AdView) {
                return (AdView) view;
            }
        }
        return null;
    }

    /**
     * Counts successful banner loads by their log line. It counts every matching line logged under
     * the "AdsManager" tag since the log was last cleared.
     */
    private static int bannerLoads() {
        return (int) ShadowLog.getLogsForTag("AdsManager").stream()
                .filter(log -> log.msg.equals("BannerAd Loaded")).count();
    }

    /** Creates AdsManager with the check while its own fetch is held, then runs the fetch of url. */
    private AdsManager checkedAgainst(String url) {
        // An executor that drops its task, so the fetch started by the constructor never runs and
        // this helper picks which URL is checked.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AdsManager manager = new AdsManager(activity, BannerType.TOP, InterstitialType.NONE,
                RewardedVideoType.NONE, true);
        // Runs the next task's background work inline. Its result is still posted to the main
        // looper, hence the idle() below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        manager.new AsyncHttpTask().execute(url);
        idle();
        return manager;
    }

    // The config host does not resolve here, so the fetch fails and the ads start.
    @Test
    public void failedConfigFetchStartsAds() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new AdsManager(activity, BannerType.BOTTOM, InterstitialType.NONE);
        idle();
        assertNotNull(windowBanner());
    }

    @Test
    public void configBodyOfOneKeepsAdsOffAndOthersStartThem() throws Exception {
        // Port 0 lets the system pick a free port, so parallel runs don't clash.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The response body is built from the path: "/1nl" gives "1\n", "/0" gives "0", and
            // "/missing" gives "missing".
            byte[] body = path.substring(1).replace("nl", "\n").getBytes(StandardCharsets.UTF_8);
            // Only "/missing" answers 404, which tests a failed check apart from a body of other
            // content.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // A body of "1" with a newline is expected to keep the ads off. No banner is added, no
            // init or banner log line is written, and the later show and hide calls are ignored.
            AdsManager blocked = checkedAgainst(base + "1nl");
            blocked.showBannerAd();
            blocked.hideBannerAd();
            idle();
            assertNull(windowBanner());
            assertTrue(ShadowLog.getLogsForTag("AdsManager").stream()
                    .noneMatch(log -> log.msg.startsWith("init") || log.msg.endsWith("BannerAd")));

            checkedAgainst(base + "0");
            assertNotNull(windowBanner());

            // Clears the recorded windows so the next check must add a new banner of its own.
            ShadowWindowManagerImpl.reset();
            assertNull(windowBanner());
            checkedAgainst(base + "missing");
            assertNotNull(windowBanner());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void callsBeforeTheAdsStartAreDropped() {
        // With the fetch held, the ads have not started, so the hide call below comes too early.
        // The test expects it to be dropped and the banner to be visible once the ads start.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AdsManager manager = new AdsManager(activity, BannerType.TOP, InterstitialType.NONE, false);
        manager.hideBannerAd();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The reserved .example domain does not resolve, so this fetch fails and the ads start.
        manager.new AsyncHttpTask().execute("http://ads-config.example/none.json");
        idle();
        assertEquals(View.VISIBLE, windowBanner().getVisibility());
    }

    // Without the check the banner is in its window at once.
    @Test
    public void bannerInItsOwnWindowShowsAndHides() {
        AdsManager manager = new AdsManager(activity, BannerType.BOTTOM, InterstitialType.NONE,
                RewardedVideoType.NONE, false);
        AdView banner = windowBanner();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) banner.getLayoutParams();
        // A panel window attached to the Activity, placed at the bottom. FLAG_NOT_FOCUSABLE keeps
        // key input going to the Activity.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, params.type);
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        // Hide and show take effect only after idle(), so each is checked after running the
        // looper.
        manager.hideBannerAd();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        manager.showBannerAd();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void onlyAnInternalErrorReloadsTheBanner() {
        new AdsManager(activity, BannerType.TOP, InterstitialType.NONE, RewardedVideoType.NONE, false);
        idle();
        AdView banner = windowBanner();
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(1, bannerLoads());

        // AdRequest.ERROR_CODE_INTERNAL_ERROR is 0. The load fails, the manager is expected to
        // reload, and that reload fills because failNextLoad applies to one load only, so the
        // count goes from 1 to 2.
        banner.failNextLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        banner.loadAd(new AdRequest.Builder().build());
        idle();
        assertEquals(2, bannerLoads());

        // Any other code is expected to cause no reload, so the count stays at 2.
        banner.failNextLoad(2);
        banner.loadAd(new AdRequest.Builder().build());
        idle();
        assertEquals(2, bannerLoads());
    }

    @Test
    public void bannerBesideWebViewGoesFirstForTopAndLastForBottom() {
        for (BannerType type : new BannerType[] {BannerType.TOP, BannerType.BOTTOM}) {
            View webView = new View(activity);
            FrameLayout frame = new FrameLayout(activity);
            frame.addView(webView);
            // Each pass replaces the content view, so the TOP and BOTTOM runs start from a fresh
            // frame.
            activity.setContentView(frame);

            new AdsManager(activity, type, InterstitialType.NONE, RewardedVideoType.NONE, false,
                    webView);
            LinearLayout layout = (LinearLayout) webView.getParent();
            FrameLayout content = activity.findViewById(android.R.id.content);
            assertSame(layout, content.getChildAt(0));
            assertEquals(LinearLayout.VERTICAL, layout.getOrientation());
            // Weight 1 gives the web view all the height the banner leaves.
            assertEquals(1.0f, ((LinearLayout.LayoutParams) webView.getLayoutParams()).weight, 0f);
            // The expected banner index is 0 for TOP and 1 for BOTTOM. The web view takes the
            // other slot.
            int bannerAt = type == BannerType.TOP ? 0 : 1;
            assertTrue(layout.getChildAt(bannerAt) instanceof AdView);
            assertSame(webView, layout.getChildAt(1 - bannerAt));
        }
    }

    @Test
    public void readyInterstitialIsShownWithItsCallback() {
        // With the fifth argument true, the loaded interstitial is kept until showInterstitialAd
        // is called. show() clears isLoaded at once and posts onAdClosed, which runs the callback.
        AdsManager manager = new AdsManager(activity, BannerType.NONE, InterstitialType.MANUALSHOW,
                RewardedVideoType.NONE, true, false);
        idle();
        assertTrue(manager.interstitialAdReady());

        // One-element arrays let the lambdas record a result, because locals they capture must be
        // effectively final.
        boolean[] closed = {false};
        manager.showInterstitialAd(() -> closed[0] = true);
        idle();
        assertTrue(closed[0]);
        assertFalse(manager.interstitialAdReady());
    }

    @Test
    public void withoutTheShowOptionTheFirstInterstitialIsShownAtOnce() {
        AdsManager manager = new AdsManager(activity, BannerType.NONE, InterstitialType.MANUALSHOW,
                RewardedVideoType.NONE, false, false);
        idle();
        assertFalse(manager.interstitialAdReady());

        // The first ad was used up by the automatic show, so there is none left to show.
        boolean[] closed = {false};
        manager.showInterstitialAd(() -> closed[0] = true);
        idle();
        assertFalse(closed[0]);
    }

    @Test
    public void rewardedVideoHandsTheRewardToItsCallback() {
        // Static and read when show() builds the RewardItem, so it must be set before the video is
        // shown.
        RewardedVideoAd.rewardAmount = 7;
        AdsManager manager = new AdsManager(activity, BannerType.NONE, InterstitialType.NONE,
                RewardedVideoType.NORMAL, false);
        idle();
        int[] reward = {0};
        manager.showRewardedVideoAd(amount -> reward[0] = amount);
        idle();
        assertEquals(7, reward[0]);
    }

    @Test
    public void destroyDropsPendingShowAndHideAndEndsTheTimer() throws InterruptedException {
        // Threads that exist before construction, so the new "Timer-" thread can be found. That
        // prefix is java.util.Timer's default thread name.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AdsManager manager = new AdsManager(activity, BannerType.TOP, InterstitialType.NONE,
                RewardedVideoType.NONE, false);
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-"))
                .findFirst().get();
        AdView banner = windowBanner();
        manager.pause();
        manager.resume();
        // The hide is queued but destroy() comes before idle(). A visible banner afterwards shows
        // that destroy drops the pending call.
        manager.hideBannerAd();
        manager.destroy();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Waits at most five seconds, so a timer that never stops fails the test without hanging
        // it.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }
}
