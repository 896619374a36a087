/*
 * Analytics helpers for ad placements. Per-placement ad counts persist in PreferenceHelper under
 * AdsCount_<name>. updateAdsCount records the current count, and reportDeadAds later turns a
 * nonzero stored count into that many ad_discard events and resets it. logRepeatedly sends events
 * on the work handler thread, and placementParams builds the shared placement_name, vendor,
 * ad_type and id fields that event calls here and in RewardedVideoManager reuse. The
 * bucketDuration methods turn a millisecond duration into a text range label.
 */
package net.vallara.ads.base.stats;

import android.widget.Toast;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.VendorConfig;
import com.tormerio.commons.storage.PreferenceHelper;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.SlackNotifier;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.placement.PlacementConfig;

public class AdStatsReporter {

    /**
     * Keyed by chance name; reportAdChances reports and then clears every entry.
     */
    private static Map<String, AdChanceInfo> chances = new HashMap<>();

    /**
     * Does nothing unless Logger is in debug mode. In debug mode it shows a short toast, prints
     * the text and sends it through SlackNotifier.sendWarning.
     */
    public static void debugLog(String text) {
        if (Logger.isDebug()) {
            showToast(text);
            SlackNotifier.sendWarning(text);
        }
    }

    private static void showToast(String text) {
        Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
        Logger.print(text);
    }

    public static void reportDeadAds(PlacementConfig placementConfig) {
        String key = "AdsCount_" + placementConfig.getName();
        // A stored count of 3 logs ad_discard three times with reason dead and then stores 0; a
        // stored 0 does nothing.
        Integer dead = PreferenceHelper.getInstance().getInt(key, 0);
        if (dead != 0) {
            Logger.log("AcbAdPlacementController_AdsCount", "Dead Ads: " + dead);
            Map<String, String> params = new HashMap<>();
            params.put("placement_name", placementConfig.getName());
            params.put("reason", "dead");
            logRepeatedly("ad_discard", params, dead);
            PreferenceHelper.getInstance().putInt(key, 0);
        }
    }

    public static void updateAdsCount(PlacementConfig placementConfig, int adsCount) {
        String key = "AdsCount_" + placementConfig.getName();
        // Writes only when the count changed, so repeated equal counts cause no preference write
        // and no log.
        int oldCount = PreferenceHelper.getInstance().getInt(key, 0);
        if (oldCount != adsCount) {
            Logger.log("AcbAdPlacementController_AdsCount", "Count changed: " + oldCount + " to " + adsCount);
            PreferenceHelper.getInstance().putInt(key, adsCount);
        }
    }

    public static void reportAdChances() {
        if (!chances.isEmpty()) {
            for (Map.Entry<String, AdChanceInfo> entry : chances.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                String chance = entry.getKey();
                AdChanceInfo adChanceInfo = entry.getValue();

                // Time since the chance was started, in milliseconds, measured at report time
                // rather than at any end call.
                long duration = System.currentTimeMillis() - adChanceInfo.startTime;

                debugLog("请确保 logAdChanceStart、logAdChanceEnd 成对调用！AD Chance => " + chance);

                // Packs chance and duration into one param joined by $&; a chance named main with
                // 1500 ms gives main$&1500.
                String param = chance + "$&" + duration;
                AnalyticsLogger.logEvent("AcbAds_AdChance", "ad_chance", param);

                AdEventTracker.getInstance().logEvent("ad_chance", chanceParams(adChanceInfo), chanceDurationValue(duration));

            }
            // Cleared after the loop, so each stored chance is reported at most once.
            chances.clear();
        }
    }

    private static Map<String, String> chanceParams(AdChanceInfo adChanceInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("ad_type", adChanceInfo.adType);
        params.put("ad_chance", adChanceInfo.adChance);
        return params;
    }

    private static JsonObject chanceDurationValue(long duration) {
        JsonObject params = new JsonObject();
        params.addProperty("chance_duration", duration);
        return params;
    }

    /**
     * Posts a single task that logs the event times times; times of zero or less logs nothing.
     * Each event is skipped while AppContext.getContext() is null. The same params map is used for
     * every event.
     */
    public static void logRepeatedly(final String event, final Map<String, String> params, final int times) {
        ThreadManager.getInstance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < times; i++) {
                    if (AppContext.getContext() != null) {
                        AnalyticsLogger.logEvent(event, params);
                    }
                }
            }
        });
    }

    public static void reportShowFailed(VendorConfig placement) {
        logRepeatedly("ad_show_failed", placementParams(placement), 1);
    }

    public static Map<String, String> placementParams(VendorConfig config) {
        Map<String, String> params = new HashMap<>();
        params.put("placement_name", config.getPlacementName());
        params.put("vendor", config.getVendor().getName());
        params.put("ad_type", config.getAdType());
        putIdParams(params, config.getPlacementIds());
        return params;
    }

    /**
     * The first three ids go under id0, id1 and id2, and a null or empty array yields id0 =
     * defaultId.
     */
    public static void putIdParams(Map<String, String> params, String[] placementIds) {
        if (placementIds != null && placementIds.length > 0) {
            for (int i = 0; i < placementIds.length; i++) {
                if (i == 0) {
                    params.put("id0", placementIds[0]);
                } else if (i == 1) {
                    params.put("id1", placementIds[1]);
                } else {
                    params.put("id2", placementIds[2]);
                }
            }
        } else {
            params.put("id0", "defaultId");
        }
    }

    /**
     * Walks the buckets [0, size), [size, 2*size) and so on below max, returning the first that
     * holds f. Values at or above max, or negative ones, get max followed by s-. For example, 3.7
     * with size 0.5 returns 3.5-4.0s, and 12 with max 10 returns 10.0s-.
     */
    private static String formatRange(double f, double max, double bucketSize) {
        for (double i = 0; i < max; i += bucketSize) {
            if (f >= i && f < i + bucketSize) {
                return i + "-" + (i + bucketSize) + "s";
            }
        }
        return max + "s-";
    }

    public static String bucketDurationUpTo10s(long milliSeconds) {
        return formatRange(milliSeconds / 1000.0f, 10.0, 0.5);
    }

    public static String bucketDurationUpTo30s(long milliSeconds) {
        // Two-second buckets below 30 s; 5000 ms gives 4.0-6.0s.
        return formatRange(milliSeconds / 1000.0f, 30.0, 2.0);
    }

    public static String bucketDurationUpTo60s(long milliSeconds) {
        return formatRange(milliSeconds / 1000.0f, 60.0, 2.0);
    }
}
