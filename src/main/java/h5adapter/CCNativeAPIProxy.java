/*
 * Exposes the static methods the game's JavaScript calls, each passing straight to a singleton
 * manager: ads, login, hot updates, account queries and flags on JsBridge. The account calls
 * return nothing here; their results reach the game later as events sent through JsBridge. JSON
 * arguments arrive as strings and are parsed here, so malformed JSON throws JSONException back to
 * the caller before any manager is called.
 */
package h5adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.framework.BaseApplication;
import com.tormerio.commons.config.ConfigManager;

import h5adapter.account.status.AccountManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's native API: the static calls its JavaScript makes through the engine's reflection
 * bridge, each handed on to its manager. JSON arguments come as strings.
 */
public class CCNativeAPIProxy {

    /**
     * Logs an event with its key/value pairs to the app's analytics. The two flags are the
     * callers' own; every event is logged.
     */
    public static void logEvent(String name, boolean a, boolean b, String... kv) {
        // The Android Bundle that analytics takes, not the framework's event Bundle.
        Bundle params = new Bundle();
        // Reads the arguments two at a time as key and value; an odd trailing key has no value and
        // is skipped, so three strings give one parameter.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            params.putString(kv[i], kv[i + 1]);
        }
        // The analytics instance comes from the application context, so logging works without an
        // activity.
        FirebaseAnalytics.getInstance(BaseApplication.getContext()).logEvent(name, params);
    }

    /**
     * Downloads each item of Application/Resource/Items that is not up to date into the cache.
     */
    public static void updateFiles() {
        // Only the keys, the item names, are used; an absent section gives an empty map and no
        // downloads.
        Map items = ConfigManager.getSection("Application", "Resource", "Items");
        for (Object name : items.keySet()) {
            // Each item name is passed with the cache file getCacheFile gives for it.
            HotUpdateManager.getInstance().downloadFile(HotUpdateManager.getInstance().getCacheFile((String) name), (String) name);
        }
    }

    public static boolean isRewardVideoReady() {
        return RewardVideoManager.getInstance().isReady();
    }

    public static void loadRewardVideo() {
        RewardVideoManager.getInstance().loadAd();
    }

    public static void showRewardVideo(String name) {
        RewardVideoManager.getInstance().showAd(name);
    }

    public static void grantSupplementaryReward() {
        RewardVideoManager.getInstance().grantSupplementaryReward();
    }

    public static int getLoadedCount() {
        return RewardVideoManager.getInstance().getLoadedCount();
    }

    public static boolean isInterstitialReady() {
        return InterstitialAdManager.getInstance().isInterstitialReady();
    }

    public static void loadInterstitial() {
        InterstitialAdManager.getInstance().loadInterstitial();
    }

    public static void showInterstitial(String placement, boolean notifyJs) {
        InterstitialAdManager.getInstance().showInterstitial(placement, notifyJs);
    }

    public static void enableRound() {
        InterstitialAdManager.getInstance().enableRound();
    }

    public static int getAdCount() {
        return InterstitialAdManager.getInstance().getAdCount();
    }

    public static long getLastClosedTime() {
        return InterstitialAdManager.getInstance().getLastClosedTime();
    }

    public static void onGuideComplete() {
        BannerAdManager.getInstance().onGuideComplete();
    }

    public static void onSplashComplete() {
        BannerAdManager.getInstance().onSplashComplete();
    }

    public static void loadBanner() {
        BannerAdManager.getInstance().loadBanner();
    }

    public static void login() {
        FacebookLoginManager.getInstance().login();
    }

    public static String getHotVersion() {
        return HotUpdateManager.getInstance().getHotVersion();
    }

    /** The user query; its result reaches the game as onQueryResult. */
    public static void logOut() {
        AccountManager.getInstance().queryUserData();
    }

    /** The ranking of the given keys (a JSON array); its result reaches the game as onRankingResult. */
    public static void updatePermissions(String keys) throws JSONException {
        // keys must be the text of a JSON array such as ["a","b"]; anything else throws before any
        // query.
        AccountManager.getInstance().queryRanking(new JSONArray(keys));
    }

    /** Saves the game's user data (a JSON object) on the server. */
    public static void updateTokenInfo(String data) throws JSONException {
        // data must be the text of a JSON object; anything else throws before the update.
        AccountManager.getInstance().updateUserData(new JSONObject(data));
    }

    public static void openFacebookBind() {
        // Requires JsBridge.init to have run, since it sets the activity used here.
        Activity activity = JsBridge.getInstance().getActivity();
        activity.startActivity(new Intent(activity, FacebookBindActivity.class));
    }

    public static void setNewVersion(boolean newVersion) {
        // Writes the field directly; readers use isNewVersion.
        JsBridge.getInstance().newVersion = newVersion;
    }

    public static void setSoundEnabled(boolean soundEnabled) {
        // Writes the field directly; readers use isSoundEnabled.
        JsBridge.getInstance().soundEnabled = soundEnabled;
    }
}
