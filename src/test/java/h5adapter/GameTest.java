/*
 * Drives the whole app under Robolectric: each test builds AppActivity, waits for start-up work
 * such as the signup request and ad loads, then calls CCNativeAPIProxy the way the game's script
 * would and checks what came back. Results are read from two shared recorders: the scripts
 * collected in Cocos2dxJavascriptJavaBridge.evaluated and the FirebaseAnalytics event list. Before
 * each test, setUp empties both, nulls the ad manager singletons and resets JsBridge's newVersion
 * flag. One AccountServer on port 8090 serves the whole class and is stopped after the last test.
 * Waiting is done by polling: await advances the main looper's clock and sleeps until a condition
 * holds.
 */
package h5adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.spear.jewelbreaker.R;
import com.tormerio.app.framework.BaseApplication;

import gameserver.AccountServer;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.vallara.ads.rewarded.RewardedVideoManager;
import net.vallara.autopilot.core.ContextHolder;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's start and the ads the game asks for, as the game's JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Shared by every test in the class; GameUpdateTest also calls startServer, so the two classes
     * need port 8090 at different times.
     */
    static AccountServer server;
    /**
     * The activity under test, kept so a test can drive pause, stop, restart and resume on it.
     */
    ActivityController<AppActivity> game;

    /** The game server's stand-in on the address the config names (another build may hold it a while). */
    static AccountServer startServer() throws Exception {
        // Retries a bind failure every 100 ms and rethrows the last BindException on attempt 601,
        // after 600 sleeps or about 60 seconds; any other exception ends the loop at once.
        for (int i = 0; ; i++) {
            try {
                return new AccountServer(8090, new File("src/test/resources/gamefiles"));
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Polls up to 200 rounds: each round runs the main-looper tasks due in the next 50 ms of
     * virtual time, then sleeps 25 ms of real time so background threads can progress. A condition
     * therefore gets about 10 simulated seconds and at least 5 real seconds.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // Checks once more after the loop, so a timeout fails the test through an assertion
        // instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /** The events that reached the game's JavaScript, as "name key=value". */
    static List<String> js() {
        // Runs pending main-looper tasks first, so scripts posted to the UI thread are in the list
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        for (String script : Cocos2dxJavascriptJavaBridge.evaluated) {
            // Rewrites each NativeBridge.onEvent call into "name key=value". For example,
            // onEvent("onRewardVideoReward","reward","1") becomes "onRewardVideoReward reward=1",
            // and an event with empty key and value becomes "name =". Scripts of another shape
            // pass through unchanged.
            events.add(script.replaceAll("NativeBridge.onEvent\\(\"(\\w+)\",\"(\\w*)\",\"(.*)\"\\)", "$1 $2=$3"));
        }
        return events;
    }

    /** The game's events whose names match the pattern, without durations. */
    static List<String> js(String names) {
        List<String> events = new ArrayList<>();
        for (String event : js()) {
            // matches() must cover the whole event, and the added group keeps every alternative of
            // the caller's pattern anchored at the start. So
            // "onInterstitialAd(Show|Close)|onMedia" takes onMediaPause and onMediaResume, but no
            // event that only contains "onMedia" later.
            if (event.matches("(" + names + ").*")) {
                // Durations differ from run to run, so "duration=12.5" is cut to "duration" to
                // make the list comparable with a fixed string.
                events.add(event.replaceAll("duration=[0-9.]+", "duration"));
            }
        }
        return events;
    }

    /**
     * Returns the instance's events list itself, so setUp's clear() empties what later calls read;
     * entries compare as "name key=value" strings.
     */
    static List<String> analytics() {
        return FirebaseAnalytics.getInstance(null).events;
    }

    /** Forgets a manager made by an earlier test's app, so this test's app makes its own. */
    static void fresh(Class<?> manager, String field) throws Exception {
        // Reads a possibly private field by reflection. f.set(null, ...) targets the class rather
        // than an instance, so this only works for static fields.
        java.lang.reflect.Field f = manager.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @BeforeClass
    public static void setUpClass() throws Exception {
        server = startServer();
    }

    @AfterClass
    public static void tearDownClass() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // RewardVideoManager keeps its singleton in "instance", the other two in "INSTANCE"; the
        // names must match the declared fields or getDeclaredField throws.
        fresh(RewardVideoManager.class, "instance");
        fresh(InterstitialAdManager.class, "INSTANCE");
        fresh(BannerAdManager.class, "INSTANCE");
        // Clears scripts and analytics so one test's ads and events can't satisfy another test's
        // assertions.
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        analytics().clear();
        // Resets the flag on the shared JsBridge so every test begins with newVersion false,
        // whatever an earlier test set.
        JsBridge.getInstance().newVersion = false;
    }

    @Test
    public void appStart() throws Exception {
        Context context = BaseApplication.getContext();
        game = Robolectric.buildActivity(AppActivity.class).setup();
        // Start-up signs up an account with the server, so this request shows the app's start
        // reached the network.
        await(() -> !server.received("/account/v1/signup").isEmpty());
        // Then waits until both ad libraries hold a loaded ad for the placement names the app
        // uses.
        await(() -> RewardedVideoManager.getInstance().getAd(context, "NewRewardedVideo") != null
                && net.vallara.ads.interstitialad.InterstitialAdManager.getInstance().getAd(context, "Interstitial") != null);
        assertSame(context, ContextHolder.getContext());
        // With the new-version flag on, a reward video load must reach analytics as ad_load with
        // its placement name.
        CCNativeAPIProxy.setNewVersion(true);
        CCNativeAPIProxy.loadRewardVideo();
        await(() -> analytics().contains("ad_load placement_name=NewRewardedVideo"));
    }

    @Test
    public void rewardedVideo() throws Exception {
        game = Robolectric.buildActivity(AppActivity.class).setup();
        await(CCNativeAPIProxy::isRewardVideoReady);
        CCNativeAPIProxy.showRewardVideo("revive");
        // Sixteen simulated seconds with the first ad on screen let it run to its end, which gives
        // reward 1 before the close, as the expected list shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        await(CCNativeAPIProxy::isRewardVideoReady);
        CCNativeAPIProxy.showRewardVideo("revive");
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the second ad's dialog right after it opens closes it early, so the game gets
        // the close first and then reward 0.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(js().contains("onRewardVideoLoad ="));
        // Order is checked across both rounds: a full view rewards before closing, and a dismissed
        // one closes and then reports no reward.
        assertEquals("[onRewardVideoShow =, onRewardVideoReward reward=1, onRewardVideoClose duration, "
                + "onRewardVideoShow =, onRewardVideoClose duration, onRewardVideoReward reward=0]",
                js("onRewardVideo(Show|Reward|Close)").toString());
        assertTrue(analytics().containsAll(Arrays.asList("Reward_Video_Rewarded vendor=AdmobRewardedVideo",
                "Reward_Video_Closed vendor=AdmobRewardedVideo")));
    }

    @Test
    public void interstitial() throws Exception {
        game = Robolectric.buildActivity(AppActivity.class).setup();
        await(CCNativeAPIProxy::isInterstitialReady);
        CCNativeAPIProxy.showInterstitial("Interstitial", true);
        // Pausing the activity while the interstitial is up is what sends onMediaPause to the
        // game.
        game.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(js().contains("onInterstitialAdLoad ="));
        // Before dismissal, only the pause and the show have reached the game.
        assertEquals("[onMediaPause =, onInterstitialAdShow =]", js("onInterstitialAd(Show|Close)|onMedia").toString());
        ShadowDialog.getLatestDialog().dismiss();
        // Closing the dialog and resuming appends the close and onMediaResume after them.
        game.resume();
        assertEquals("[onMediaPause =, onInterstitialAdShow =, onInterstitialAdClose =, onMediaResume =]",
                js("onInterstitialAd(Show|Close)|onMedia").toString());
        assertTrue(analytics().contains("Show_Interstitial_Ad"));

        // an interstitial that never covers the game counts as failed after a second
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        await(CCNativeAPIProxy::isInterstitialReady);
        CCNativeAPIProxy.showInterstitial("Interstitial", true);
        // This round never pauses the activity. Real time passes as well as looper time, so the
        // one-second limit is exceeded whichever clock the app measures it with.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[onMediaPause =, onInterstitialAdShow =, onInterstitialAdClose =, onMediaResume =]",
                js("onInterstitialAd(Show|Close)|onMedia").toString());
        // The vendor's value is not fixed, so only the prefix is looked for in the list's text.
        assertTrue(analytics().toString().contains("Show_Interstitial_Ad_Failed vendor="));
    }

    @Test
    public void restartInterstitialAfterHomeKey() throws Exception {
        game = Robolectric.buildActivity(AppActivity.class).setup();
        await(CCNativeAPIProxy::isInterstitialReady);
        for (int round = 0; round < 2; round++) {
            // The broadcast with reason "homekey" tells the app the user is leaving through the
            // home key, and the activity is then paused and stopped as the system would.
            BaseApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
            game.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            game.restart().resume();
            // not before the game has played a round
            assertEquals(round == 1, analytics().contains("Show_Restart_Interstitial_Ad"));
            // Called after the check, so round 0 comes back without a played round and round 1
            // with one.
            CCNativeAPIProxy.enableRound();
        }
        // The restart ad shows up in analytics only; no interstitial show event reaches the game's
        // script.
        assertFalse(js().contains("onInterstitialAdShow ="));
    }

    @Test
    public void bannerAtTheBottom() throws Exception {
        game = Robolectric.buildActivity(AppActivity.class).setup();
        // Guide and splash both finish before the banner is requested.
        CCNativeAPIProxy.onGuideComplete();
        CCNativeAPIProxy.onSplashComplete();
        CCNativeAPIProxy.loadBanner();
        ViewGroup content = game.get().findViewById(android.R.id.content);
        // The banner container is added as content's second child and holds one ad view once
        // loaded.
        await(() -> content.getChildCount() == 2 && ((ViewGroup) content.getChildAt(1)).getChildCount() == 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getChildAt(1).getLayoutParams();
        // It is placed at the bottom with the height of the banner_ad_height dimension resource.
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(game.get().getResources().getDimensionPixelSize(R.dimen.banner_ad_height), params.height);
        await(() -> js().contains("onBannerShown ="));
        assertTrue(analytics().contains("Banner_Ad_Shown"));
    }
}
