/*
 * Exercises ExpressAdView over express placements configured through ConfigManager: each test
 * activates a placement, waits for its controller, attaches a view to the activity content,
 * prepares it with a callback and records the listener events in calls. It covers showing the
 * first ad, switching by the auto-refresh timer, replacing the ad on becoming visible, the minimum
 * show time that can hold a switch back, native ads in the default or the app's content layout,
 * switch style parsing and the error for an inactive placement. Ads come either from vendor
 * entries or from FakeAd and AssetAd objects added straight into the controller pool.
 */
package net.vallara.ads.expressad;

import static net.vallara.ads.placement.AdPlacementTest.advance;
import static net.vallara.ads.placement.AdPlacementTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.vallara.AdSwitch;
import net.vallara.SdkManager;
import net.vallara.ads.R;
import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.adadapter.ApplovinSdkHelper;
import net.vallara.ads.adadapter.MopubSdkHelper;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.ContainerView;
import net.vallara.ads.base.NativeAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.expressad.switchstyle.SwitchStyle;
import net.vallara.ads.fake.FakeAd;
import net.vallara.ads.placement.PlacementConfig;
import net.vallara.ads.placement.PlacementController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpressAdViewTest {
    private Activity activity;
    /**
     * The view listener and the show callback write into this one list, so their events form a
     * single timeline.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Holds the AdError of every onLoadResult call, in order.
     */
    private final List<AdError> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        SdkManager.getInstance().init(RuntimeEnvironment.getApplication(), null);
        AdSwitch.getInstance().setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** An express placement with one tier of the given vendor entries. */
    static Map<String, Object> placement(Map<String, Object> extra, Map<String, Object> entry) {
        // extra is copied, so an immutable Map.of can be passed in and still receive the
        // mixingPool key.
        Map<String, Object> config = new HashMap<>(extra);
        // One tier that loads a single entry at a time with a 5000 ms load timeout.
        config.put("mixingPool", List.of(Map.of("priority", 0, "parallelCount", 1,
                "loadTimeoutInMillisecond", 5000, "idsList", List.of(entry))));
        return config;
    }

    private ExpressAdView attachedView(String placementName) {
        ExpressAdView view = new ExpressAdView(activity, placementName, "");
        view.setAutoSwitchAd(3);
        view.setExpressAdViewListener(new ExpressAdView.ExpressAdViewListener() {
            @Override
            public void onAdSwitching(ExpressAdView v) {
                calls.add("switching");
            }

            @Override
            public void onAdShown(ExpressAdView v) {
                calls.add("shown");
            }
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(600, 100));
        return view;
    }

    private ExpressAdView.ShowCallback callback() {
        return new ExpressAdView.ShowCallback() {
            @Override
            public void onLoadResult(ExpressAdView v, AdError adError) {
                // Every onLoadResult is logged as "failed"; the call lists expected after a
                // successful prepare hold none, so it is reached only on errors.
                calls.add("failed");
                errors.add(adError);
            }

            @Override
            public void onCpmShow(ExpressAdView v, float cpm) {
                // onCpmShow is logged as "ready" and comes first in a successful prepare.
                calls.add("ready");
            }
        };
    }

    private static long count(List<String> calls, String call) {
        return calls.stream().filter(call::equals).count();
    }

    /** The ad view inside the one container the express view shows. */
    private static View shownAdView(ExpressAdView view) {
        // The express view must hold exactly one container; its first child is the ad's own view.
        assertEquals(1, view.getChildCount());
        return ((ViewGroup) view.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void bannersAreShownThenSwitchedByTimerAndOnBecomingVisibleUntilDestroyed() {
        // The 2 s refresh interval drives the timer, and timeoutSeconds 0 leaves the banner with
        // no minimum show time that could hold the switch back.
        ConfigManager.setValue("expressAds", Map.of("Banner", placement(
                Map.of("autoRefresh", Map.of("enable", true, "interval", 2)),
                Map.of("vendor", "FacebookBanner", "ids", List.of("banner"), "timeoutSeconds", 0))));
        ExpressAdManager.getInstance().activate("Banner");
        waitUntil(() -> ExpressAdManager.getInstance().getAd(activity, "Banner") != null);

        ExpressAdView view = attachedView("Banner");
        view.prepare(callback());
        waitUntil(() -> calls.contains("shown"));
        // The expected order is the callback's "ready", then the listener's "switching" and
        // "shown".
        assertEquals(List.of("ready", "switching", "shown"), calls);
        View first = shownAdView(view);
        // The ad view sits in the container, and the container sits directly in the express view.
        assertTrue(first.getParent().getParent() == view);

        // the timer switches to a new ad, the old one leaves the view and is released
        advance(2100);
        // The 2100 ms advance passes the 2 s interval with a 100 ms margin, so exactly one switch
        // falls due.
        waitUntil(() -> count(calls, "shown") == 2);
        View second = shownAdView(view);
        assertFalse(second == first);

        // hidden, the timer stops; shown again, a new ad comes at once
        view.setVisibility(View.GONE);
        // While the view is gone, 3000 ms, more than one interval, brings no new "shown".
        advance(3000);
        assertEquals(2, count(calls, "shown"));
        view.setVisibility(View.VISIBLE);
        waitUntil(() -> count(calls, "shown") == 3);
        assertFalse(shownAdView(view) == second);

        view.destroy();
        // destroy removes the container; the following 5 s bring no new ad, and "ready" stays at
        // one because prepare ran only once.
        assertEquals(0, view.getChildCount());
        advance(5000);
        assertEquals(3, count(calls, "shown"));
        assertEquals(1, count(calls, "ready"));
    }

    @Test
    public void bannersAndNativeAdsOfTheVendorsAreShown() {
        Map<String, Object> placements = new HashMap<>();
        for (String vendor : List.of("FacebookBanner", "ApplovinBanner", "MopubNative", "DfpNative")) {
            // Each placement is named after its vendor, so the activation loop below can use the
            // vendor as the placement name.
            placements.put(vendor, placement(Map.of(), Map.of("vendor", vendor, "ids", List.of(vendor + "-unit"))));
        }
        ConfigManager.setValue("expressAds", placements);
        // Waits for the SDK helpers that these vendors load through before any placement is
        // activated.
        waitUntil(() -> AdmobSdkHelper.isInitialized() && ApplovinSdkHelper.isInitialized() && MopubSdkHelper.isInitialized());
        Map<String, Class<?>> shownAs = Map.of("FacebookBanner", com.facebook.ads.AdView.class,
                "ApplovinBanner", com.applovin.adview.AppLovinAdView.class,
                "MopubNative", ContainerView.NativeAdContainer.class, "DfpNative", ContainerView.NativeAdContainer.class);
        for (String vendor : shownAs.keySet()) {
            ExpressAdManager.getInstance().activate(vendor);
            waitUntil(() -> ExpressAdManager.getInstance().getAd(activity, vendor) != null);
            calls.clear();
            ExpressAdView view = attachedView(vendor);
            view.prepare(callback());
            waitUntil(() -> calls.contains("shown"));
            assertEquals(vendor, "ready", calls.get(0));
            View ad = shownAdView(view);
            assertTrue(vendor + " " + ad, shownAs.get(vendor).isInstance(ad));
            if (ad instanceof ContainerView.NativeAdContainer) {
                assertFalse(vendor, ((TextView) ad.findViewById(R.id.ad_title)).getText().toString().isEmpty());
                // the DFP ad lays the content out in its own ad view
                ContainerView.NativeAdContainer container = (ContainerView.NativeAdContainer) ad;
                // The container's first child differs from its content view only for DfpNative;
                // for MopubNative it is the content view.
                assertEquals(vendor, "DfpNative".equals(vendor), container.getChildAt(0) != container.getContentView());
            }
            view.destroy();
        }
    }

    @Test
    public void aShownAdKeepsItsMinimumShowTimeAgainstTheTimerButNotAgainstBecomingVisible() {
        // strictMinShowTime false lets becoming visible override the minimum show time, and "1"
        // picks SwitchStyle2, as the last test shows fromValue doing.
        ConfigManager.setValue("expressAds", Map.of("Rules", placement(
                Map.of("autoRefresh", Map.of("enable", true, "interval", 1), "strictMinShowTime", false,
                        "switchAnimationStyle", "1"),
                Map.of("vendor", "Fake", "ids", List.of("none")))));
        ExpressAdManager.getInstance().activate("Rules");
        waitUntil(() -> ExpressAdManager.getInstance().getAd(activity, "Rules") != null);
        PlacementController controller = ExpressAdManager.getInstance().getAd(activity, "Rules");
        // timeoutSeconds 30 gives these ads a minimum show time well beyond the 1 s refresh
        // interval.
        VendorConfig entry = VendorConfig.create(Map.of("vendor", "Fake", "timeoutSeconds", 30), "Rules", null);
        Ad first = new FakeAd(entry);
        // Ads go straight into the controller's pool; the wait makes sure the first is there
        // before the view asks for one.
        controller.addAds(List.of(first));
        waitUntil(() -> controller.getPoolSize() == 1);

        ExpressAdView view = attachedView("Rules");
        view.prepare(callback());
        waitUntil(() -> calls.contains("shown"));
        View firstView = shownAdView(view);
        Ad second = new FakeAd(entry);
        controller.addAds(List.of(second));
        // Once the first ad is shown, the pool holds the second as the next candidate.
        waitUntil(() -> controller.getPoolSize() == 1);

        // 1500 ms passes the 1 s timer but stays inside the 30 s minimum, so the first ad stays
        // shown and is not released.
        advance(1500);
        assertEquals(1, count(calls, "shown"));
        assertSame(firstView, shownAdView(view));
        assertFalse(first.isReleased());

        view.setVisibility(View.GONE);
        advance(100);
        // Becoming visible again replaces the ad despite its minimum, and the replaced ad is
        // released.
        view.setVisibility(View.VISIBLE);
        waitUntil(() -> count(calls, "shown") == 2);
        assertFalse(shownAdView(view) == firstView);
        assertTrue(first.isReleased());
        // The new view ends at translationX 0 once the switch animation is done.
        assertEquals(0, shownAdView(view).getTranslationX(), 0);
        view.destroy();
        // Destroying the view releases the ad it still shows.
        assertTrue(second.isReleased());
    }

    @Test
    public void aBannerThatReportsItsImpressionKeepsItsStrictMinimumShowTime() {
        // No strictMinShowTime key is given here, unlike the previous test.
        ConfigManager.setValue("expressAds", Map.of("Strict", placement(
                Map.of("autoRefresh", Map.of("enable", true, "interval", 1)),
                Map.of("vendor", "FacebookBanner", "ids", List.of("strict"), "timeoutSeconds", 30))));
        ExpressAdManager.getInstance().activate("Strict");
        waitUntil(() -> ExpressAdManager.getInstance().getAd(activity, "Strict") != null);

        ExpressAdView view = attachedView("Strict");
        view.prepare(callback());
        waitUntil(() -> calls.contains("shown"));
        assertTrue(calls.contains("switching"));
        View first = shownAdView(view);
        // neither the timer nor becoming visible again replaces it within its 30 s
        advance(1500);
        view.setVisibility(View.GONE);
        advance(100);
        view.setVisibility(View.VISIBLE);
        advance(1500);
        // Still a single "shown" after both the timer and the visibility change.
        assertEquals(1, count(calls, "shown"));
        assertSame(first, shownAdView(view));
        view.destroy();
    }

    /** A native ad with fixed assets, as a vendor would deliver it. */
    static class AssetAd extends NativeAd {
        /**
         * Both values are fixed per instance, so a test can check exactly how a blank subtitle or
         * a missing icon url is rendered.
         */
        private final String subtitle;
        private final String iconUrl;

        AssetAd(VendorConfig config, String subtitle, String iconUrl) {
            super(config);
            this.subtitle = subtitle;
            this.iconUrl = iconUrl;
        }

        public String getTitle() { return "Title"; }
        public String getSubtitle() { return subtitle; }
        public String getBody() { return "Body"; }
        public String getIconUrl() { return iconUrl; }
        /**
         * An empty image url means the ad has no main image.
         */
        public String getImageUrl() { return ""; }
        public String getCallToAction() { return "Install"; }
    }

    @Test
    public void nativeAdsAreShownThroughTheDefaultOrTheAppsLayout() throws Exception {
        // A 4 by 4 bitmap compressed to PNG is served at /icon.png, so the icon loader receives
        // real image bytes.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        ConfigManager.setValue("expressAds", Map.of("Native", placement(Map.of(),
                Map.of("vendor", "Fake", "ids", List.of("none")))));
        ExpressAdManager.getInstance().activate("Native");
        waitUntil(() -> ExpressAdManager.getInstance().getAd(activity, "Native") != null);
        PlacementController controller = ExpressAdManager.getInstance().getAd(activity, "Native");
        VendorConfig entry = VendorConfig.create(Map.of("vendor", "Fake"), "Native",
                new PlacementConfig.VendorCommonConfig("expressad", Map.of()));
        // The icon url points at the local server's port, chosen by the system when the server was
        // created.
        controller.addAds(List.of(new AssetAd(entry, "Subtitle",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png")));
        waitUntil(() -> controller.getPoolSize() == 1);

        ExpressAdView view = attachedView("Native");
        view.prepare(callback());
        waitUntil(() -> calls.contains("shown"));
        View ad = shownAdView(view);
        assertTrue(ad instanceof ContainerView.NativeAdContainer);
        assertEquals("Title", ((TextView) ad.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Subtitle", ((TextView) ad.findViewById(R.id.ad_subtitle)).getText().toString());
        assertEquals("Install", ((TextView) ad.findViewById(R.id.ad_call_to_action)).getText().toString());
        // The icon view wraps an ImageView whose drawable appears only after the download
        // completes.
        ImageView iconView = ((ContainerView.AcbNativeAdIconView) ad.findViewById(R.id.ad_icon)).getImageView();
        waitUntil(() -> iconView.getDrawable() != null);
        // The server is stopped only after the icon has loaded.
        server.stop(0);
        view.destroy();

        // the app's layout: a blank subtitle shows the body, no icon url hides the icon
        controller.addAds(List.of(new AssetAd(entry, " ", null)));
        waitUntil(() -> controller.getPoolSize() == 1);
        ExpressAdView custom = attachedView("Native");
        // The content layout binds only the title, subtitle and icon ids; the call-to-action view
        // is left unbound, so its text stays empty.
        custom.setCustomLayout(new ContainerView.ContentLayout(R.layout.acb_expressad_native_layout)
                .setTitleViewId(R.id.ad_title).setSubtitleViewId(R.id.ad_subtitle).setIconViewId(R.id.ad_icon));
        custom.prepare(callback());
        waitUntil(() -> count(calls, "shown") == 2);
        View customAd = shownAdView(custom);
        // The subtitle " " is blank, so the subtitle view shows the body instead.
        assertEquals("Body", ((TextView) customAd.findViewById(R.id.ad_subtitle)).getText().toString());
        assertEquals(View.GONE, customAd.findViewById(R.id.ad_icon).getVisibility());
        assertEquals("", ((TextView) customAd.findViewById(R.id.ad_call_to_action)).getText().toString());
        custom.destroy();
    }

    @Test
    public void switchStyleIsFoundByNameOrOrdinalAndFallsBackToTheFirst() {
        // fromValue accepts the lowercase name, an ordinal as text or as an int (1 gives the
        // second style), and falls back to SwitchStyle1 for the out-of-range 7, an unknown name
        // and null.
        assertSame(SwitchStyle.SwitchStyle2, SwitchStyle.fromValue("switchstyle2"));
        assertSame(SwitchStyle.SwitchStyle2, SwitchStyle.fromValue("1"));
        assertSame(SwitchStyle.SwitchStyle2, SwitchStyle.fromValue(1));
        assertSame(SwitchStyle.SwitchStyle1, SwitchStyle.fromValue(7));
        assertSame(SwitchStyle.SwitchStyle1, SwitchStyle.fromValue("slide"));
        assertSame(SwitchStyle.SwitchStyle1, SwitchStyle.fromValue(null));
    }

    @Test
    public void prepareOfAnInactivePlacementReportsTheError() {
        // Deactivating first makes sure "NewBanner" is inactive even if it was activated earlier
        // in the process.
        ExpressAdManager.getInstance().deactivate("NewBanner");
        ExpressAdView view = attachedView("NewBanner");
        view.prepare(callback());
        waitUntil(() -> calls.contains("failed"));
        // The error code is 2, the view gets no container, and "failed" is the only call recorded.
        assertEquals(2, errors.get(0).getCode());
        assertEquals(0, view.getChildCount());
        assertEquals(List.of("failed"), calls);
    }
}
