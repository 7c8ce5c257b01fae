package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import ads.AdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the app: an Activity creates AdsManager with the config check and uses its ads. Not a
 * test, it asserts nothing: start it with `mvn -q test -Dtest=ExampleRun`.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws InterruptedException {
        // Sends log output to the console, so the run shows AdsManager's log lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsManager ads = new AdsManager(activity, AdsManager.BannerType.BOTTOM,
                AdsManager.InterstitialType.MANUALSHOW, AdsManager.RewardedVideoType.NORMAL,
                true, true);

        // The config fetch runs in the background; once it fails here the ads start and load.
        while (!ads.interstitialAdReady()) {
            // The sleep gives the background fetch time; idle() then runs its result and the ad
            // loads posted on the main thread.
            Thread.sleep(50);
            idle();
        }

        ads.hideBannerAd();
        idle();
        ads.showBannerAd();
        idle();
        ads.showInterstitialAd(() -> System.out.println("Example: interstitial closed"));
        idle();
        ads.showRewardedVideoAd(amount -> System.out.println("Example: reward of " + amount));
        idle();

        ads.pause();
        ads.resume();
        ads.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
