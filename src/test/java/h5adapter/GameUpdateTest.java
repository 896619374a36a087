/*
 * Checks start-up features other than ads: hot update into the app's HotUpdateSearchPaths folder,
 * install referrer broadcasts saved in shared preferences, the Facebook bind activity, and crash
 * reporting started by privacy consent. The server comes from GameTest.startServer and is shared
 * by the class. setUp empties the recorded JavaScript and nulls the HotUpdateManager singleton.
 * Background work is waited for with GameTest.await. awaitDownloads reads DownloadManager's
 * private executor to wait for queued downloads. Several tests change private static fields by
 * reflection and set them back to null afterwards.
 */
package h5adapter;

import static h5adapter.GameTest.await;
import static h5adapter.GameTest.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.spear.jewelbreaker.R;
import com.tormerio.app.framework.BaseApplication;
import com.tormerio.app.framework.Privacy;
import com.tormerio.commons.config.ConfigManager;

import gameserver.AccountServer;

import h5adapter.account.status.AccountManager;
import h5adapter.account.status.AccountProvider.AccountKind;
import h5adapter.callback.DownloadManager;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Hot update, attribution, the Facebook bind screen and crash-reporting consent, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class GameUpdateTest {

    /**
     * Uses the same port 8090 as GameTest's server, so startServer's retry waits while that one is
     * still bound.
     */
    static AccountServer server;
    Context context;

    @BeforeClass
    public static void setUpClass() throws Exception {
        server = GameTest.startServer();
    }

    @AfterClass
    public static void tearDownClass() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        context = BaseApplication.getContext();
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        GameTest.fresh(HotUpdateManager.class, "instance");
    }

    /** Waits until the downloads queued so far have ended, with what their callbacks do (two may copy to the hot folder). */
    static void awaitDownloads() throws Exception {
        // The executor is private, so it is read by reflection from the singleton.
        Field field = DownloadManager.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor downloads = (ThreadPoolExecutor) field.get(DownloadManager.getInstance());
        // Snapshots the tasks queued so far. With 3 queued, the wait ends once 3 have completed,
        // even if a callback has meanwhile queued a fourth.
        long queued = downloads.getTaskCount();
        await(() -> downloads.getCompletedTaskCount() >= queued);
    }

    @Test
    public void hotUpdateAtStart() throws Exception {
        // The folder the updated files are copied into, under the app's files directory.
        File hot = new File(context.getFilesDir(), "HotUpdateSearchPaths");
        HotUpdateManager update = HotUpdateManager.getInstance();
        CCNativeAPIProxy.updateFiles();
        // Reaching version 1.0.1 is not taken to mean the files are written, so the queued
        // downloads are awaited next.
        await(() -> "1.0.1".equals(update.getHotVersion()));
        awaitDownloads();
        assertTrue(new File(hot, "src/main.js").isFile() && new File(hot, "levels.json").isFile());
        assertTrue(update.isUpToDate());
        // The cached levels.json must pass the manager's own check for that item.
        assertTrue(update.verifyFile(update.getCacheFile("levels.json"), "levels.json"));
        assertFalse(new File(hot, "scripts").exists());
    }

    @Test
    public void failedDownloadKeepsTheOldStateAndUpgradeClearsTheHotFolder() throws Exception {
        File hot = new File(context.getFilesDir(), "HotUpdateSearchPaths");
        HotUpdateManager update = HotUpdateManager.getInstance();
        CCNativeAPIProxy.updateFiles();
        await(() -> "1.0.1".equals(update.getHotVersion()));
        awaitDownloads();
        // The config section is changed in place, so HotUpdateManager sees the new url at once, as
        // the next two assertions show.
        Map<String, Object> item = (Map<String, Object>) ConfigManager.getSection("Application", "Resource", "Items", "levels.json");
        item.put("url", server.getUrl() + "/missing.json");
        assertFalse(update.isUpToDate());
        assertFalse(update.verifyFile(update.getCacheFile("levels.json"), "levels.json"));
        // A download from that url follows; afterwards the hot copy of levels.json and version
        // 1.0.1 must both still be there.
        update.downloadFile(update.getCacheFile("levels.json"), "levels.json");
        awaitDownloads();
        assertTrue(new File(hot, "levels.json").isFile());
        assertEquals("1.0.1", update.getHotVersion());

        // With the stored app info as it is, onUpgrade leaves the hot folder in place.
        update.onUpgrade();
        assertTrue(hot.exists());
        // AppInfo's constructor is private; a stored info of version 0.9 makes the running build
        // look like an upgrade, and onUpgrade then deletes the hot folder.
        Constructor<BaseApplication.AppInfo> info = BaseApplication.AppInfo.class.getDeclaredConstructor(int.class, String.class, String.class);
        info.setAccessible(true);
        Field stored = BaseApplication.class.getDeclaredField("storedInfo");
        stored.setAccessible(true);
        stored.set(null, info.newInstance(0, "0.9", ""));
        update.onUpgrade();
        // Set back to null before the assertion, so a failing check can't leave the 0.9 info for
        // later tests.
        stored.set(null, null);
        assertFalse(hot.exists());
    }

    @Test
    public void attributionKeepsOlderValuesForEmptyFields() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("h5_game_prefer", Context.MODE_PRIVATE);
        // With no referrer received yet, start-up records the install as ORGANIC.
        await(() -> "ORGANIC".equals(prefs.getString("key_istall_type", "")));
        // A full referrer switches the install to NON_ORGANIC and fills campaign, campaign id,
        // agency, adset and adset id.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "pid=fb_ads&c=spring&af_c_id=42&af_prt=agency&af_adset=gems&af_adset_id=7"));
        await(() -> "NON_ORGANIC".equals(prefs.getString("key_istall_type", "")));
        // A second referrer with only pid changes the media source to "search". Its missing fields
        // must not blank the first referrer's, giving "spring 42 agency gems 7".
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "pid=search"));
        await(() -> "search".equals(prefs.getString("key_media_source", "")));
        assertEquals("spring 42 agency gems 7", prefs.getString("key_campaign", "") + " " + prefs.getString("key_campaign_id", "")
                + " " + prefs.getString("key_agency", "") + " " + prefs.getString("key_adset", "") + " " + prefs.getString("key_adsetID", ""));
    }

    @Test
    public void facebookBindScreen() throws Exception {
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        await(() -> !server.received("/account/v1/signup").isEmpty());
        // the start's own sign-in ends before the tap
        Field accounts = h5adapter.account.core.AccountManager.class.getDeclaredField("handler");
        accounts.setAccessible(true);
        CountDownLatch signedIn = new CountDownLatch(1);
        ((android.os.Handler) accounts.get(AccountManager.getInstance())).post(signedIn::countDown);
        assertTrue(signedIn.await(10, TimeUnit.SECONDS));
        ActivityController<FacebookBindActivity> bind = Robolectric.buildActivity(FacebookBindActivity.class).setup();
        ImageView button = bind.get().findViewById(R.id.facebook_login_btn);
        // performClick returns true only when a click listener ran, and the tap finishes the bind
        // activity at once.
        assertTrue(button.performClick());
        assertTrue(bind.get().isFinishing());
        // Done when the bind request has reached the server and the account holds a Facebook
        // sub-account.
        await(() -> !server.received("/account/bind").isEmpty() 
                && AccountManager.getInstance().getAccount().getAccounts().stream().anyMatch(a -> a.getAccountType() == AccountKind.FACEBOOK));
        assertTrue(js().contains("onFacebookLogin ="));
        // A tap on a second bind screen, with Facebook already bound, only shows a toast.
        Robolectric.buildActivity(FacebookBindActivity.class).setup().get().findViewById(R.id.facebook_login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Facebook is signed in already", ShadowToast.getTextOfLatestToast());
        // binds of this device's Facebook user only: another build's app may reach the same port
        String user = AccessToken.getCurrentAccessToken().getUserId();
        List<JSONObject> binds = server.received("/account/bind");
        // Counts the binds whose JSON text carries this token's user_id; exactly one is expected,
        // and the full list is the failure message.
        assertEquals(binds.toString(), 1, binds.stream().filter(b -> b.toString().contains("\"user_id\":\"" + user + "\"")).count());
    }

    @Test
    public void crashReportingWaitsForConsent() throws Exception {
        // Fabric's current field stays null until crash reporting starts. Declining consent keeps
        // it null, and accepting fills it.
        Field current = Fabric.class.getDeclaredField("current");
        current.setAccessible(true);
        assertNull(current.get(null));
        Privacy.setConsentState(Privacy.ConsentState.DECLINED);
        assertNull(current.get(null));
        Privacy.setConsentState(Privacy.ConsentState.ACCEPTED);
        assertTrue(current.get(null) != null);
        // Cleared at the end so a later test again finds crash reporting not started.
        current.set(null, null);
    }
}
