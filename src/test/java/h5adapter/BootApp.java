package h5adapter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.spear.jewelbreaker.R;
import com.tormerio.commons.config.ConfigManager;

import gameserver.AccountServer;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric creates the app from the manifest and launches the game's activity; this
 * class plays the game's JavaScript and prints what reaches it and the analytics.
 * Run with: mvn -q test -Dtest=BootApp
 */
@RunWith(RobolectricTestRunner.class)
public class BootApp {

    static AccountServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameTest.startServer();
    }

    @Test
    public void boot() throws Exception {
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        System.out.println("BOOT app=" + RuntimeEnvironment.getApplication().getClass().getName() + " activity="
                + game.get().getClass().getName() + " server=" + server.getUrl());
        File hot = new File(game.get().getFilesDir(), "HotUpdateSearchPaths");
        GameTest.await(() -> "1.0.1".equals(HotUpdateManager.getInstance().getHotVersion()));
        GameUpdateTest.awaitDownloads();
        System.out.println("HOT version=" + HotUpdateManager.getInstance().getHotVersion() + " files=" + list(hot, ""));

        // The shipped config keeps the banner off; a banner build's config turns it on.
        ((Map<String, Object>) ConfigManager.getSection("Application", "Banner")).put("Enable", true);
        BannerAdManager.getInstance().onGuideComplete();
        BannerAdManager.getInstance().onSplashComplete();
        BannerAdManager.getInstance().loadBanner();

        RewardVideoManager videos = RewardVideoManager.getInstance();
        videos.loadAd();
        GameTest.await(videos::isReady);
        videos.showAd("revive");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        InterstitialAdManager interstitials = InterstitialAdManager.getInstance();
        GameTest.await(interstitials::isInterstitialReady);
        interstitials.showInterstitial("Interstitial", true);
        game.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowDialog.getLatestDialog().dismiss();
        game.resume();

        Robolectric.buildActivity(FacebookBindActivity.class).setup().get().findViewById(R.id.facebook_login_btn).performClick();
        GameTest.await(() -> !server.received("/account/bind").isEmpty());
        System.out.println("SERVER bind=" + server.received("/account/bind"));

        for (String event : GameTest.js()) {
            System.out.println("JS " + event);
        }
        for (String event : GameTest.analytics()) {
            System.out.println("ANALYTICS " + event);
        }
        server.stop();
    }

    private static String list(File dir, String prefix) {
        StringBuilder files = new StringBuilder();
        for (File file : dir.listFiles()) {
            files.append(file.isDirectory() ? list(file, prefix + file.getName() + "/") : prefix + file.getName() + " ");
        }
        return files.toString();
    }
}
