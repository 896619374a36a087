/*
 * Checks an interstitial placement's load strategy: tier order by priority, parallelCount vendors
 * at a time, the tier timeout, extra rounds after a gap, and preemption against the best pooled
 * cpm. It reuses AdPlacementTest's static helpers and Result listener. setUp initialises the SDK
 * without a callback, installs an empty config provider and clears TestAdapter.started, so each
 * test sees only its own vendor starts.
 */
package net.vallara.ads.placement;

import static net.vallara.ads.placement.AdPlacementTest.advance;
import static net.vallara.ads.placement.AdPlacementTest.placement;
import static net.vallara.ads.placement.AdPlacementTest.tier;
import static net.vallara.ads.placement.AdPlacementTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.SdkManager;
import net.vallara.ads.adadapter.TestAdapter.TestAdapter;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.goldeneye.config.RemoteConfig;
import net.vallara.ads.fake.FakeInterstitialAd;
import net.vallara.ads.interstitialad.InterstitialAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StrategyTest {

    @Before
    public void setUp() {
        SdkManager.getInstance().init(RuntimeEnvironment.getApplication(), null);
        // placements of other tests stay live in the managers: each test starts from its own config
        ConfigManager.setProvider(new RemoteConfig(new HashMap<String, Object>()));
        TestAdapter.started.clear();
    }

    /**
     * Makes name the only interstitial placement, activates it and returns its controller once the
     * manager has one.
     */
    private PlacementController activate(String name, Map<String, Object> config) {
        ConfigManager.setValue("interstitialAds", Map.of(name, config));
        InterstitialAdManager.getInstance().activate(name);
        waitUntil(() -> InterstitialAdManager.getInstance().getAd(RuntimeEnvironment.getApplication(), name) != null);
        return InterstitialAdManager.getInstance().getAd(RuntimeEnvironment.getApplication(), name);
    }

    @Test
    public void tiersLoadByPriorityParallelCountAtATimeWithinTimeoutThenExtraRound() {
        // The priority 0 tier is listed second but runs first; at most one extra round follows,
        // 3000 ms after the first round ends.
        activate("T1", placement(Map.of("loadStrategy", Map.of("maxExtraRound", 1, "roundGapInMillisecond", 3000)),
                tier(1, 2, 1000, "wait-a1", "wait-a2", "wait-a3"),
                tier(0, 1, -1, "fail-b1", "fail-b2")));
        AdPlacementTest.Result result = new AdPlacementTest.Result();
        InterstitialAdManager.getInstance().createLoader("T1").loadAd(1, result);
        waitUntil(() -> TestAdapter.started.size() == 4);
        // Priority 0 tries fail-b1 and then fail-b2, after which priority 1 starts two vendors at
        // once; wait-a3 is held back by parallelCount 2.
        assertEquals(List.of("fail-b1", "fail-b2", "wait-a1", "wait-a2"), TestAdapter.started);

        // the timed-out tier ends without its third vendor; the extra round waits for its gap
        advance(1000);
        // The gap is counted from the 1000 ms timeout: at 3900 ms nothing new has started, and at
        // 4000 ms the round repeats the same four starts.
        advance(2900);
        assertEquals(4, TestAdapter.started.size());
        advance(100);
        waitUntil(() -> TestAdapter.started.size() == 8);
        assertEquals(TestAdapter.started.subList(0, 4), TestAdapter.started.subList(4, 8));
        assertFalse(result.done);

        // The extra round's tier times out too, and with maxExtraRound 1 the load ends with code
        // 15.
        advance(1000);
        waitUntil(() -> result.done);
        assertEquals(15, result.ends.get(0).getCode());
    }

    @Test
    public void preemptionLoadsOnlyVendorsAboveTheBestPooledCpm() {
        Map<String, Object> tier = Map.of("priority", 0, "parallelCount", 2, "idsList", List.of(
                Map.of("vendor", "Test", "ids", List.of("fill-low"), "cpm", 1.0),
                Map.of("vendor", "Test", "ids", List.of("fill-high"), "cpm", 3.0)));
        PlacementController controller = activate("P1",
                placement(Map.of("preemption", Map.of("enable", true, "maxRetryNumber", 0)), tier));
        // With preemption on, activation itself starts no vendor.
        assertTrue(TestAdapter.started.isEmpty());

        VendorConfig pooled = VendorConfig.create(Map.of("vendor", "Test", "cpm", 2.0), "P1", null);
        controller.addAds(List.of(new FakeInterstitialAd(pooled)));
        // The pooled cpm of 2.0 skips fill-low at 1.0, so only fill-high at 3.0 is loaded. The
        // pool then holds two ads, and the highest cpm is 3.0.
        waitUntil(() -> controller.getPoolSize() == 2);
        assertEquals(List.of("fill-high"), TestAdapter.started);
        assertEquals(3.0f, controller.getHighestCpm(), 0);
    }
}
