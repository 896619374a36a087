/*
 * Drives each vendor adapter end to end under Robolectric: setUp starts the SDK manager, installs
 * a config holding only the adAdapter section, enables ads and waits until the Admob, AppLovin,
 * MoPub and Unity helpers report initialized. Each test builds a fresh placement through
 * placement(), loads it with the matching manager, shows the ad over the test activity and records
 * the listener callbacks in calls, advancing the main looper so timed events such as a video's end
 * can fire. Log lines under fixed tags are read back to check bidding notices and request
 * parameters, and tearDown resets the process-wide consent and crash-reporting state.
 */
package net.vallara.ads.adadapter;

import static net.vallara.ads.placement.AdPlacementTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mopub.nativeads.BaseNativeAd;
import com.tormerio.app.framework.Privacy;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.AdSwitch;
import net.vallara.SdkManager;
import net.vallara.ads.adadapter.MopubNativeAdapter.MopubNativeAd;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.ContainerView.NativeAdContainer;
import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.base.InterstitialAd;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.expressad.ExpressAdManager;
import net.vallara.ads.expressad.nativead.NativeAdBinder;
import net.vallara.ads.interstitialad.InterstitialAdLoader;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.rewarded.RewardedPlacement;
import net.vallara.ads.rewarded.RewardedVideoManager;
import net.vallara.goldeneye.config.RemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The adapters through the placement engine: a placement whose tier names the vendor, loaded by
 * its manager's loader, over the stand-ins of the vendors' SDKs started by SdkManager.init.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks can append while waitUntil polls it; a copy-on-write list gives every read a whole
     * snapshot.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private Activity activity;
    /**
     * Makes every placement name unique within a test, e.g. "interstitialAds1", then
     * "interstitialAds2".
     */
    private int placements;

    @Before
    public void setUp() {
        SdkManager.getInstance().init(context, null);
        Map<String, Object> values = new HashMap<>();
        // Only the adAdapter section of the current config is carried into the new RemoteConfig,
        // so the test starts with no placements left from earlier config.
        values.put("adAdapter", ConfigManager.getConfigMap("adAdapter"));
        ConfigManager.setProvider(new RemoteConfig(values));
        AdSwitch.getInstance().setEnabled(true);
        // Unity starts once an activity is on screen
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Blocks until all four SDK helpers report initialized, so no test starts a load while one
        // of them is still starting.
        waitUntil(() -> AdmobSdkHelper.isInitialized() && ApplovinSdkHelper.isInitialized()
                && MopubSdkHelper.isInitialized() && UnityAdsHelper.isInitialized());
    }

    @After
    public void tearDown() throws Exception {
        // accepting consent starts crash reporting (H5Application) for the whole process
        Privacy.setConsentState(Privacy.ConsentState.UNKNOWN);
        // Fabric's static current field is cleared by reflection, so the next test does not
        // inherit the instance that crash reporting set up.
        Field current = Fabric.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
    }

    /**
     * Builds one vendor entry. With no ids the list is empty, which
     * vendorEntryWithoutIdFailsWithTheAdaptersError relies on. List.of makes the ids immutable, so
     * a caller that needs a changeable list puts in a new ArrayList, as the bidding test does.
     */
    static Map<String, Object> entry(String vendor, String... ids) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("vendor", vendor);
        entry.put("ids", List.of(ids));
        return entry;
    }

    /** A new active placement of the type whose one tier loads the entries in parallel. */
    private String placement(String typeKey, Object... entries) {
        String name = typeKey + (++placements);
        // parallelCount equals the number of entries, so every entry of the single tier is loaded
        // at the same time.
        Map<String, Object> tier = Map.of("priority", 0, "parallelCount", entries.length,
                "loadTimeoutInMillisecond", -1, "idsList", List.of(entries));
        ConfigManager.setValue(typeKey, Map.of(name, Map.of("mixingPool", List.of(tier))));
        // The type key picks the manager: "rewardedAds" and "expressAds" have their own, and any
        // other key falls to the interstitial manager.
        net.vallara.ads.placement.AdPlacementBase manager = "rewardedAds".equals(typeKey) ? RewardedVideoManager.getInstance()
                : "expressAds".equals(typeKey) ? ExpressAdManager.getInstance() : InterstitialAdManager.getInstance();
        manager.activate(name);
        // Waits until the manager returns a controller for the new name, so the loader created
        // next works on an active placement.
        waitUntil(() -> manager.getAd(context, name) != null);
        return name;
    }

    /** The ads an interstitial loader delivers for the entries, and its final error last. */
    private List<Object> loadInterstitial(Object... entries) {
        // Collects the delivered ads first and then one end marker: "done" when the failure
        // callback gets a null error, otherwise the AdError itself.
        List<Object> result = new CopyOnWriteArrayList<>();
        InterstitialAdManager.getInstance().createLoader(placement("interstitialAds", entries)).loadAd(1, new InterstitialAdLoader.LoadListener() {
            @Override
            public void onAdLoaded(InterstitialAdLoader loader, List<InterstitialAd> ads) {
                result.addAll(ads);
            }

            @Override
            public void onAdFailed(InterstitialAdLoader loader, AdError error) {
                result.add(error == null ? "done" : error);
            }
        });
        // Loading is over once the last element is no longer an Ad, e.g. [ad, "done"] after a fill
        // or [error] after a failure.
        waitUntil(() -> !result.isEmpty() && !(result.get(result.size() - 1) instanceof Ad));
        return result;
    }

    private RewardedAd loadRewarded(Object entry) {
        List<Object> result = new CopyOnWriteArrayList<>();
        RewardedVideoManager.getInstance().createPlacement(placement("rewardedAds", entry)).loadAds(1, new RewardedPlacement.LoadCallback() {
            @Override
            public void onAdsLoaded(RewardedPlacement placement, List<RewardedAd> ads) {
                result.addAll(ads);
            }

            @Override
            public void onAdsFailed(RewardedPlacement placement, AdError error) {
                result.add(error == null ? "done" : error);
            }
        });
        waitUntil(() -> !result.isEmpty() && !(result.get(result.size() - 1) instanceof Ad));
        // Only the first result is returned; if the load ended with just an error, this cast
        // throws and the test fails.
        return (RewardedAd) result.get(0);
    }

    private ExpressAd loadExpress(Object entry) {
        List<Object> result = new CopyOnWriteArrayList<>();
        ExpressAdManager.getInstance().newAd(placement("expressAds", entry)).loadAds(1, new net.vallara.ads.expressad.ExpressAd.Listener() {
            @Override
            public void onAdsLoaded(net.vallara.ads.expressad.ExpressAd ad, List<ExpressAd> ads) {
                result.addAll(ads);
            }

            @Override
            public void onAdsFailed(net.vallara.ads.expressad.ExpressAd ad, AdError error) {
                result.add(error == null ? "done" : error);
            }
        });
        waitUntil(() -> !result.isEmpty() && !(result.get(result.size() - 1) instanceof Ad));
        return (ExpressAd) result.get(0);
    }

    private void show(Ad ad) {
        // One RewardedAd.Listener serves every ad type; only rewarded ads call onRewarded, so the
        // interstitial tests expect no "rewarded" entry.
        ad.setListener(new RewardedAd.Listener() {
            @Override
            public void onShown() {
                calls.add("shown");
            }

            @Override
            public void onClicked() {
                calls.add("clicked");
            }

            @Override
            public void onClosed() {
                calls.add("closed");
            }

            @Override
            public void onShowFailed(AdError error) {
                calls.add("failed " + error);
            }

            @Override
            public void onRewarded(int amount) {
                calls.add("rewarded");
            }
        });
        ad.show(activity, "chance", true);
        // Returns only once the ad has reported onShown.
        waitUntil(() -> calls.contains("shown"));
    }

    /**
     * Clicks the first child of the newest dialog's content, which is where a full-screen ad is
     * shown.
     */
    private static void tapAd() {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    private static void advance(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due;
        // advance(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the string;
     * contentEquals also matches styled CharSequence text.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void rewardedVideosLoadShowRewardAndClose() {
        for (String vendor : new String[]{"AdmobRewardedVideo", "DfpRewardedVideo", "AdxRewardedVideo"}) {
            // Each vendor gets a new placement and a fresh record of callbacks.
            calls.clear();
            RewardedAd ad = loadRewarded(entry(vendor, vendor + "-unit"));
            assertEquals(vendor, ad.getConfig().getVendorName());
            show(ad);
            // Advancing by the video's length lets it finish, after which the ad rewards and then
            // closes, as the expected order shows.
            advance(com.google.android.gms.ads.rewarded.RewardedAd.VIDEO_MILLIS);
            assertEquals(vendor, List.of("shown", "rewarded", "closed"), calls);
        }
    }

    @Test
    public void interstitialsLoadShowClickAndClose() {
        for (String vendor : new String[]{"AdmobInterstitial", "AdxInterstitial", "DfpInterstitial", "FacebookInterstitial", "UnityInterstitial"}) {
            calls.clear();
            List<Object> loaded = loadInterstitial(entry(vendor, vendor + "-unit"));
            // A filled load yields [ad, "done"], so index 1 must be the success marker.
            assertEquals(vendor, "done", loaded.get(1));
            Ad ad = (Ad) loaded.get(0);
            assertEquals(vendor, ad.getConfig().getVendorName());
            show(ad);
            tapAd();
            // The expected list shows that the ad closes by itself within these 5 s after the
            // click.
            advance(5000);
            assertEquals(vendor, List.of("shown", "clicked", "closed"), calls);
        }
        // a native and a banner ad of an interstitial placement show full screen, closed with back
        for (String vendor : new String[]{"DfpNative", "FacebookBanner"}) {
            calls.clear();
            show((Ad) loadInterstitial(entry(vendor, vendor + "-unit")).get(0));
            // A native ad sits in a NativeAdContainer whose action view takes the click; a
            // banner's own view is clicked directly.
            View view = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
            (view instanceof NativeAdContainer ? ((NativeAdContainer) view).getAdActionView() : view).performClick();
            // Dismissing the dialog and then running the tasks that are due delivers onClosed.
            ShadowDialog.getLatestDialog().dismiss();
            advance(0);
            assertEquals(vendor, List.of("shown", "clicked", "closed"), calls);
        }
    }

    @Test
    public void bannersAndNativeAdsLoadAViewToShow() {
        for (String vendor : new String[]{"FacebookBanner", "ApplovinBanner"}) {
            // Banners are shown through the vendor SDK's own view type.
            View view = loadExpress(entry(vendor, vendor + "-unit")).getView(activity);
            assertTrue(vendor, view instanceof com.facebook.ads.AdView || view instanceof com.applovin.adview.AppLovinAdView);
        }
        for (String vendor : new String[]{"MopubNative", "DfpNative"}) {
            // Native vendors' express ads are NativeAdBinders, and their content view shows the
            // text "Ad of <id>" for the entry's id.
            NativeAdBinder binder = (NativeAdBinder) loadExpress(entry(vendor, vendor + "-unit"));
            View view = binder.createContentView(activity, null, vendor);
            assertTrue(vendor, hasText(view, "Ad of " + vendor + "-unit"));
        }
    }

    @Test
    public void aReleasedFacebookBannerAndANonStaticMopubAdWorkWithoutTheirSdkAds() throws Exception {
        ExpressAd banner = loadExpress(entry("FacebookBanner", "released-banner"));
        // After release and one looper pass, the banner still reports that it has not expired.
        banner.release();
        advance(0);
        assertFalse(banner.isExpired());

        // a MoPub ad whose SDK ad is not a static one is bound, then released
        ExpressAd loaded = loadExpress(entry("MopubNative", "mopub-unit"));
        // The MoPub SDK NativeAd is built around an empty BaseNativeAd through its declared
        // constructor, made accessible, so the wrapped SDK ad is not a static one.
        Constructor<com.mopub.nativeads.NativeAd> sdkAd = com.mopub.nativeads.NativeAd.class.getDeclaredConstructor(BaseNativeAd.class);
        sdkAd.setAccessible(true);
        MopubNativeAd ad = new MopubNativeAd(loaded.getConfig(), context, sdkAd.newInstance(new BaseNativeAd() { }));
        // The binder takes its placement config from the controller that the express manager holds
        // for the loaded ad's placement.
        NativeAdBinder binder = new NativeAdBinder(ad, ExpressAdManager.getInstance().getAd(context, loaded.getConfig().getPlacementName()).getConfig());
        assertTrue(binder.createContentView(activity, null, "MopubNative") instanceof NativeAdContainer);
        binder.release();
        assertTrue(ad.isReleased());
    }

    @Test
    public void facebookBiddingLoadsTheWinningBidAndReportsTheOtherLost() {
        Map<String, Object> first = entry("FacebookInterstitial", "bid-a");
        Map<String, Object> second = entry("FacebookInterstitial", "bid-b");
        // "bid" set to true on both entries makes the two ids compete in bidding.
        first.put("bid", true);
        second.put("bid", true);
        List<Object> loaded = loadInterstitial(first, second);

        // The winning ad's first placement id tells which of the two entries won.
        String winner = ((Ad) loaded.get(0)).getConfig().getPlacementIds()[0];
        String loser = winner.equals("bid-a") ? "bid-b" : "bid-a";
        List<String> notices = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FBAdBidding")) {
            // Each FBAdBidding line starts with "win <id>" or "loss <id>" before " price"; cutting
            // at " price" keeps only that notice.
            notices.add(item.msg.substring(0, item.msg.indexOf(" price")));
        }
        assertEquals(List.of("win " + winner, "loss " + loser), notices);
        // the winner is the higher bid, and its price is the ad's cpm
        float price = Float.parseFloat(ShadowLog.getLogsForTag("FBAdBidding").get(0).msg.replaceAll(".*price=", ""));
        float lost = Float.parseFloat(ShadowLog.getLogsForTag("FBAdBidding").get(1).msg.replaceAll(".*price=", ""));
        assertTrue(price >= lost);
        assertEquals(price, ((Ad) loaded.get(0)).getCpm(), 0.001);

        // a MoPub placement loads through the bidding vendors its extras name
        Map<String, Object> bidder = entry("FacebookInterstitial");
        // A bidding entry whose ids list is a mutable list holding only "mopub-bid".
        bidder.put("ids", new ArrayList<>(List.of("mopub-bid")));
        Map<String, Object> mopub = entry("MopubInterstitial", "mopub-unit");
        // The MoPub entry names its bidding vendors under extras.biddingIds.
        mopub.put("extras", Map.of("biddingIds", List.of(bidder)));
        // The delivered ad comes from the Facebook bidder named in the extras, not from MoPub
        // itself.
        assertEquals("FacebookInterstitial", ((Ad) loadInterstitial(mopub).get(0)).getConfig().getVendorName());
    }

    @Test
    public void admobRequestWithoutConsentCarriesNpa() {
        // The consent state is set before each load, so each request is built under its own state.
        Privacy.setConsentState(Privacy.ConsentState.ACCEPTED);
        loadInterstitial(entry("AdmobInterstitial", "consented"));
        Privacy.setConsentState(Privacy.ConsentState.DECLINED);
        loadInterstitial(entry("AdmobInterstitial", "not-consented"));

        // Lines logged under the tag "Ads" come in load order: the consented request first, then
        // the declined one.
        List<ShadowLog.LogItem> requests = ShadowLog.getLogsForTag("Ads");
        assertTrue(requests.get(0).msg.startsWith("Ad request for consented"));
        assertFalse(requests.get(0).msg.contains("npa=1"));
        assertTrue(requests.get(1).msg.contains("npa=1"));
    }

    @Test
    public void vendorEntryWithoutIdFailsWithTheAdaptersError() {
        for (String vendor : new String[]{"AdmobInterstitial", "FacebookInterstitial", "UnityInterstitial"}) {
            List<Object> loaded = loadInterstitial(entry(vendor));
            // A single element means no ad arrived, only the final error.
            assertEquals(vendor, 1, loaded.size());
            // All three adapters report code 15 for an entry without ids.
            assertEquals(vendor, 15, ((AdError) loaded.get(0)).getCode());
        }
    }
}
