/*
 * Starts the shared AccountServer once and launches AppActivity, then walks one test through the
 * game's flow in order. It covers the hot update, the banner, the reward video and the
 * interstitial, then the restart interstitial through Home and back, saving and querying user
 * data, and the Facebook bind. Each step waits with GameTest.await for its effect before the next
 * one begins.
 */
package h5adapter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.spear.jewelbreaker.R;

import gameserver.AccountServer;

import java.io.File;
import java.time.Duration;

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
        // Started once for the class; the test itself stops it at the end.
        server = GameTest.startServer();
    }

    @Test
    public void boot() throws Exception {
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        System.out.println("BOOT app=" + RuntimeEnvironment.getApplication().getClass().getName() + " activity="
                + game.get().getClass().getName() + " server=" + server.getUrl());
        // The hot update's directory, listed once the update has landed.
        File hot = new File(game.get().getFilesDir(), "HotUpdateSearchPaths");
        // Waits for hot version 1.0.1, then for its downloads to finish.
        GameTest.await(() -> "1.0.1".equals(CCNativeAPIProxy.getHotVersion()));
        GameUpdateTest.awaitDownloads();
        System.out.println("HOT version=" + CCNativeAPIProxy.getHotVersion() + " files=" + list(hot, ""));

        // The game's JavaScript calls its native API's static methods.
        CCNativeAPIProxy.onGuideComplete();
        CCNativeAPIProxy.onSplashComplete();
        CCNativeAPIProxy.loadBanner();
        GameTest.await(() -> GameTest.js().contains("onBannerShown ="));

        CCNativeAPIProxy.loadRewardVideo();
        GameTest.await(CCNativeAPIProxy::isRewardVideoReady);
        CCNativeAPIProxy.showRewardVideo("revive");
        // Advances the main looper clock by 16 s so that delayed tasks posted around the reward
        // video run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        GameTest.await(CCNativeAPIProxy::isInterstitialReady);
        CCNativeAPIProxy.showInterstitial("Interstitial", true);
        // Pausing matches the interstitial covering the game, which AppActivity.onPause reacts to;
        // 5 s of looper time pass before its dialog is dismissed.
        game.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // If no dialog had been shown, getLatestDialog would be null and this line would throw.
        ShadowDialog.getLatestDialog().dismiss();
        game.resume();

        // A round played, Home and back: the restart interstitial.
        CCNativeAPIProxy.enableRound();
        // Waits for a loaded interstitial and for more than 500 ms since the last one closed, so
        // the restart ad's interval doesn't hold it back.
        GameTest.await(() -> CCNativeAPIProxy.isInterstitialReady()
                && System.currentTimeMillis() - CCNativeAPIProxy.getLastClosedTime() > 500);
        // Sends the homekey broadcast first, then pause and stop, in the same order as pressing
        // Home.
        game.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // Bringing the activity back calls AppActivity.onResume, which asks for the restart
        // interstitial.
        game.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowDialog.getLatestDialog().dismiss();

        // The game saves its user data, then asks for it and for the ranking.
        CCNativeAPIProxy.updateTokenInfo("{\"info\":{\"level\":3},\"score\":42}");
        GameTest.await(() -> !server.received("/user/update").isEmpty());
        CCNativeAPIProxy.logOut();
        CCNativeAPIProxy.updatePermissions("[\"score\"]");
        // The JS log holds the data as an escaped JSON string, so the match looks for \"info\"
        // with backslashes.
        GameTest.await(() -> GameTest.js().toString().contains("onQueryResult data={\\\"info\\\":{\\\"level\\\":3}")
                && GameTest.js().toString().contains("onRankingResult"));

        CCNativeAPIProxy.openFacebookBind();
        // openFacebookBind started an activity. Its intent is replayed into a real
        // FacebookBindActivity, whose login button is then clicked.
        Intent bind = shadowOf(game.get()).getNextStartedActivity();
        Robolectric.buildActivity(FacebookBindActivity.class, bind).setup().get().findViewById(R.id.facebook_login_btn).performClick();
        GameTest.await(() -> !server.received("/account/bind").isEmpty());
        System.out.println("SERVER bind=" + server.received("/account/bind"));

        for (String event : GameTest.js()) {
            System.out.println("JS " + event);
        }
        for (String event : GameTest.analytics()) {
            System.out.println("ANALYTICS " + event);
        }
        // Stopped here because the @BeforeClass start has no matching @AfterClass.
        server.stop();
    }

    private static String list(File dir, String prefix) {
        StringBuilder files = new StringBuilder();
        // listFiles returns null for a missing directory, which throws here. For a.js and
        // res/b.png the result is "a.js res/b.png " in listFiles order.
        for (File file : dir.listFiles()) {
            files.append(file.isDirectory() ? list(file, prefix + file.getName() + "/") : prefix + file.getName() + " ");
        }
        return files.toString();
    }
}
