/*
 * Exercises interstitial and rewarded placements end to end under Robolectric. Each test writes a
 * placement config through ConfigManager, activates the name on a manager singleton and waits for
 * its PlacementController. It then loads through a fresh loader and checks the delivered batches,
 * the single final error and the events the SDK reported. setUp must run before each test: it
 * installs an empty RemoteConfig provider, records every event the SDK reports and clears
 * TestAdapter.started. Background work is awaited by polling while idling the main looper, and
 * timeouts are driven by advancing the looper clock; the static helpers are shared with
 * StrategyTest.
 */
package net.vallara.ads.placement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.vallara.AdSwitch;
import net.vallara.SdkManager;
import net.vallara.ads.adadapter.TestAdapter.TestAdapter;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.InterstitialAd;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.goldeneye.config.RemoteConfig;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.fake.FakeAd;
import net.vallara.ads.fake.FakeAdFactory;
import net.vallara.ads.fake.FakeInterstitialAd;
import net.vallara.ads.fake.FakeRewardedAd;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;
import net.vallara.ads.interstitialad.InterstitialAdLoader;
import net.vallara.ads.interstitialad.InterstitialAdManager;
import net.vallara.ads.rewarded.RewardedPlacement;
import net.vallara.ads.rewarded.RewardedVideoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AdPlacementTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Event names in arrival order, kept in a copy-on-write list so waitUntil conditions can read
     * it while the listener appends.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Only the latest Bundle per event name survives; writes are guarded by synchronizing on this
     * map inside the listener.
     */
    private final Map<String, Bundle> lastEvent = new HashMap<>();
    /**
     * Flipped by the init callback; the first test asserts it is true.
     */
    private boolean initialized;

    @Before
    public void setUp() {
        // init runs before every test; the callback is the only thing that sets initialized.
        SdkManager.getInstance().init(context, () -> initialized = true);
        // placements of other tests stay live in the managers: each test starts from its own config
        ConfigManager.setProvider(new RemoteConfig(new HashMap<String, Object>()));
        // Records each event name together with its params Bundle so tests can assert on both the
        // order and the values.
        SdkManager.getInstance().setEventListener((event, params) -> {
            synchronized (lastEvent) {
                events.add(event);
                lastEvent.put(event, params);
            }
        });
        // debugSwitchesFailOrFakeLoadsUntilTurnedOff disables the switches, so they are re-enabled
        // here for every other test.
        AdSwitch.getInstance().setEnabled(true);
        // started is static and outlives a test, so it is cleared to keep assertions on it local
        // to each test.
        TestAdapter.started.clear();
    }

    /**
     * Builds one mixingPool tier: every id becomes its own "Test" vendor entry at cpm 1.0. For
     * example, tier(0, 1, -1, "a", "b") yields priority 0, parallelCount 1 and two entries in
     * idsList. Map.of rejects null, so the ids must not be null.
     */
    static Map<String, Object> tier(int priority, int parallelCount, int timeoutMs, String... ids) {
        List<Object> entries = new ArrayList<>();
        for (String id : ids) {
            entries.add(Map.of("vendor", "Test", "ids", List.of(id), "cpm", 1.0));
        }
        return Map.of("priority", priority, "parallelCount", parallelCount,
                "loadTimeoutInMillisecond", timeoutMs, "idsList", entries);
    }

    /**
     * Copies extra into a HashMap because Map.of results are immutable and mixingPool still has to
     * be added. Tiers are stored in argument order; StrategyTest shows that execution order
     * follows priority, not this order.
     */
    static Map<String, Object> placement(Map<String, Object> extra, Object... tiers) {
        Map<String, Object> config = new HashMap<>(extra);
        config.put("mixingPool", Arrays.asList(tiers));
        return config;
    }

    /**
     * Polls for up to 5 seconds of wall time. On each pass it idles the main looper so posted
     * callbacks run, then sleeps 5 ms so background threads can progress. The condition is checked
     * before the deadline, so an already true condition returns without idling the looper.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Moves the main looper's clock forward, running every delayed message that comes due within
     * millis, such as tier timeouts and standby delays.
     */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What an interstitial load hands back: the batches, then its one final error (or null). */
    static class Result implements InterstitialAdLoader.LoadListener {
        /**
         * Each onAdLoaded call adds one batch; a single load may deliver several batches.
         */
        final List<List<InterstitialAd>> batches = new CopyOnWriteArrayList<>();
        /**
         * The tests expect exactly one entry here, with null meaning the load finished without
         * error.
         */
        final List<AdError> ends = new CopyOnWriteArrayList<>();
        /**
         * Volatile because it is written from the listener callback and read by waitUntil
         * conditions; it also becomes true when the final error is null.
         */
        volatile boolean done;

        @Override
        public void onAdLoaded(InterstitialAdLoader loader, List<InterstitialAd> ads) {
            batches.add(ads);
        }

        @Override
        public void onAdFailed(InterstitialAdLoader loader, AdError error) {
            ends.add(error);
            done = true;
        }
    }

    /**
     * Makes name the only entry under interstitialAds, activates it and waits until the manager
     * hands back its controller.
     */
    private PlacementController activeController(String name, Map<String, Object> config) {
        ConfigManager.setValue("interstitialAds", Map.of(name, config));
        InterstitialAdManager.getInstance().activate(name);
        waitUntil(() -> InterstitialAdManager.getInstance().getAd(context, name) != null);
        return InterstitialAdManager.getInstance().getAd(context, name);
    }

    /**
     * Uses a fresh loader for every call and returns at once; callers wait on result.done.
     */
    private Result load(String name, int count) {
        Result result = new Result();
        InterstitialAdManager.getInstance().createLoader(name).loadAd(count, result);
        return result;
    }

    @Test
    public void managersActivatePreloadAndDeactivatePlacements() {
        assertTrue(initialized);
        // Strategy "initiative" is the preload setting under test; the single tier holds one
        // vendor that the test expects to fill.
        ConfigManager.setValue("rewardedAds", Map.of("R1", placement(Map.of("preload", Map.of("strategy", "initiative")),
                tier(0, 1, -1, "fill-r"))));
        RewardedVideoManager manager = RewardedVideoManager.getInstance();
        assertNull(manager.getAd(context, "R1"));

        manager.activate("R1");
        waitUntil(() -> manager.getAd(context, "R1") != null);
        PlacementController controller = manager.getAd(context, "R1");
        // Repeated getAd calls return the same controller rather than creating a new one.
        assertSame(controller, manager.getAd(context, "R1"));

        // Preloading one ad should fill the pool from fill-r, so started records exactly that id.
        manager.preload(1, "R1");
        waitUntil(() -> controller.getPoolSize() == 1);
        assertEquals(List.of("fill-r"), TestAdapter.started);

        List<RewardedAd> loaded = new CopyOnWriteArrayList<>();
        List<AdError> ends = new CopyOnWriteArrayList<>();
        // This load is expected to be served from the pooled ad: started stays at one id
        // afterwards, so no second vendor request is made.
        manager.createPlacement("R1").loadAds(1, new RewardedPlacement.LoadCallback() {
            @Override
            public void onAdsLoaded(RewardedPlacement placement, List<RewardedAd> ads) {
                loaded.addAll(ads);
            }

            @Override
            public void onAdsFailed(RewardedPlacement placement, AdError error) {
                ends.add(error);
            }
        });
        waitUntil(() -> ends.size() == 1);
        assertTrue(loaded.get(0) instanceof FakeRewardedAd);
        // A null final error marks success.
        assertNull(ends.get(0));
        assertEquals(1, TestAdapter.started.size());
        waitUntil(() -> events.contains("ad_preload"));

        // Deactivation removes the controller, so getAd returns null again.
        manager.deactivate("R1");
        waitUntil(() -> manager.getAd(context, "R1") == null);
    }

    @Test
    public void loadTakesPooledAdsFirstThenTheControllersAndEndsOnce() {
        PlacementController controller = activeController("L1", placement(Map.of(), tier(0, 1, -1, "fill-1")));
        Ad pooled = new FakeInterstitialAd(FakeAdFactory.create("L1"));
        // Puts an ad straight into the pool without any vendor request.
        controller.addAds(List.of(pooled));
        waitUntil(() -> controller.getPoolSize() == 1);

        // Asking for 2 with one ad pooled gives two batches: the pooled ad first, then one from
        // vendor fill-1. The pool ends empty, and the final error is the single null.
        Result result = load("L1", 2);
        waitUntil(() -> result.done);
        assertEquals(2, result.batches.size());
        assertSame(pooled, result.batches.get(0).get(0));
        assertEquals("fill-1", result.batches.get(1).get(0).getConfig().getPlacementIds()[0]);
        assertEquals(Collections.singletonList(null), result.ends);
        assertEquals(0, controller.getPoolSize());

        // a pool that can not fill the rest ends with the vendor's error after the delivered ads
        PlacementController failing = activeController("L2", placement(Map.of(), tier(0, 1, -1, "fail-1")));
        failing.addAds(List.of(new FakeInterstitialAd(FakeAdFactory.create("L2"))));
        waitUntil(() -> failing.getPoolSize() == 1);
        Result partial = load("L2", 2);
        waitUntil(() -> partial.done);
        assertEquals(1, partial.batches.size());
        assertEquals(1, partial.ends.size());
        assertEquals(15, partial.ends.get(0).getCode());
    }

    @Test
    public void inactiveOrUnconfiguredPlacementFailsWithCode2() {
        // N1 has a config but is never activated, and N2 is activated without any config; both end
        // with code 2 and no vendor is started.
        ConfigManager.setValue("interstitialAds", Map.of("N1", placement(Map.of(), tier(0, 1, -1, "fill-n"))));
        Result inactive = load("N1", 1);
        waitUntil(() -> inactive.done);
        assertEquals(2, inactive.ends.get(0).getCode());

        InterstitialAdManager.getInstance().activate("N2");
        Result unconfigured = load("N2", 1);
        waitUntil(() -> unconfigured.done);
        assertEquals(2, unconfigured.ends.get(0).getCode());
        assertTrue(TestAdapter.started.isEmpty());
    }

    @Test
    public void cancelStopsTheLoadAndTheControllersRequest() {
        // The wait- vendor is expected to keep loading, which leaves the controller busy for the
        // cancel to stop.
        PlacementController controller = activeController("C1", placement(Map.of(), tier(0, 1, -1, "wait-1")));
        InterstitialAdLoader loader = InterstitialAdManager.getInstance().createLoader("C1");
        Result result = new Result();
        loader.loadAd(1, result);
        waitUntil(() -> controller.isLoading());

        // Cancelling is expected to stop the controller's request too and to report ad_load_cancel
        // with the placement name.
        loader.cancel();
        waitUntil(() -> !controller.isLoading());
        waitUntil(() -> events.contains("ad_load_cancel"));
        assertEquals("C1", lastEvent.get("ad_load_cancel").getString("placement_name"));
        // Lets any pending timers fire. The listener still gets no final callback, so a cancelled
        // load never ends through onAdFailed.
        advance(1000);
        assertFalse(result.done);
        assertTrue(result.batches.isEmpty());
    }

    @Test
    public void standbyFillsFromAnotherPlacementAfterItsDelay() {
        PlacementController other = activeController("S2", placement(Map.of(), tier(0, 1, -1, "wait-s2")));
        // Cpm 100 and placement name S2 make this the ad that S1's standby should borrow from S2's
        // pool.
        Ad ready = new FakeInterstitialAd(VendorConfig.create(Map.of("vendor", "Test", "cpm", 100.0), "S2", null));
        other.addAds(List.of(ready));
        waitUntil(() -> other.getPoolSize() == 1);
        // Both placements are written again because setValue replaces the whole interstitialAds
        // map; leaving S2 out would drop its config.
        ConfigManager.setValue("interstitialAds", Map.of("S2", placement(Map.of(), tier(0, 1, -1, "wait-s2")),
                "S1", placement(Map.of("standby", Map.of("enable", true, "loadWaitTimeInMillisecond", 2000)),
                        tier(0, 1, -1, "wait-s1"))));
        InterstitialAdManager.getInstance().activate("S1");
        waitUntil(() -> InterstitialAdManager.getInstance().getAd(context, "S1") != null);

        // S1's own vendor keeps loading, so only the standby path can end this load.
        Result result = load("S1", 1);
        waitUntil(() -> TestAdapter.started.contains("wait-s1"));
        // At 1000 ms the 2000 ms standby wait has not passed; the extra 1500 ms crosses it, and
        // S2's ad is handed out with a null final error.
        advance(1000);
        assertFalse(result.done);
        advance(1500);
        waitUntil(() -> result.done);
        assertSame(ready, result.batches.get(0).get(0));
        assertEquals(Collections.singletonList(null), result.ends);

        // fewer standby ads than wanted: they are handed out and the load ends with the standby error
        other.addAds(List.of(new FakeInterstitialAd(VendorConfig.create(Map.of("vendor", "Test", "cpm", 100.0), "S2", null))));
        waitUntil(() -> other.getPoolSize() == 1);
        TestAdapter.started.clear();
        // Ten ads are wanted but only one standby ad exists: it arrives in one batch, and the load
        // then ends with code 25.
        Result partial = load("S1", 10);
        waitUntil(() -> TestAdapter.started.contains("wait-s1"));
        advance(2500);
        waitUntil(() -> partial.done);
        assertEquals(1, partial.batches.size());
        assertTrue(partial.batches.get(0).size() < 10);
        assertEquals(1, partial.ends.size());
        assertEquals(25, partial.ends.get(0).getCode());
    }

    @Test
    public void listenersAreToldOfLoadedAdsHighestPriorityFirst() {
        // Each listener appends its own priority when refresh is called after the load delivers an
        // ad.
        PlacementController controller = activeController("O1", placement(Map.of(), tier(0, 1, -1, "fill-o")));
        List<Integer> told = new CopyOnWriteArrayList<>();
        for (int priority = 1; priority <= 3; priority++) {
            final int listenerPriority = priority;
            controller.addListener(new PlacementController.PriorityListener() {
                @Override
                public void refresh() {
                    told.add(listenerPriority);
                }

                @Override
                public int getPriority() {
                    return listenerPriority;
                }

                // a hash set would hand these out lowest priority first
                @Override
                public int hashCode() {
                    return listenerPriority;
                }
            });
        }
        load("O1", 1);
        waitUntil(() -> told.size() == 3);
        // Listeners are expected to be told highest priority first, whatever their hash order.
        assertEquals(List.of(3, 2, 1), told);
    }

    @Test
    public void stoppedAppPreloadPlacementLeavesTheLoadWatcher() {
        // the watcher reads this process's cpu time from /proc
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // Both placements use the "app" preload strategy, which queues them with the watcher whose
        // log lines are checked below.
        ConfigManager.setValue("interstitialAds", Map.of(
                "W1", placement(Map.of("preload", Map.of("strategy", "app")), tier(0, 1, -1, "wait-w1")),
                "W2", placement(Map.of("preload", Map.of("strategy", "app")), tier(0, 1, -1, "wait-w2"))));
        InterstitialAdManager.getInstance().activate("W1");
        waitUntil(() -> InterstitialAdManager.getInstance().getAd(context, "W1") != null);
        InterstitialAdManager.getInstance().activate("W2");
        waitUntil(() -> InterstitialAdManager.getInstance().getAd(context, "W2") != null);
        // W1 is deactivated before the watcher reaches it, so it must be dropped from the queue.
        InterstitialAdManager.getInstance().deactivate("W1");
        waitUntil(() -> InterstitialAdManager.getInstance().getAd(context, "W1") == null);

        // the watcher starts its queued placements one per tick, the older W1 before W2; the ticks
        // get real time between them, as the watcher holds back while this process is busy
        waitUntil(() -> {
            advance(1000);
            // Parks for 100 ms of real time so the watcher sees a quiet process between ticks.
            LockSupport.parkNanos(100_000_000L);
            // Matches the exact log text, including its two spaces.
            return loadWatcherLogs().contains("freeLoad  W2");
        });
        assertFalse(loadWatcherLogs().contains("freeLoad  W1"));
        InterstitialAdManager.getInstance().deactivate("W2");
        waitUntil(() -> InterstitialAdManager.getInstance().getAd(context, "W2") == null);
    }

    /**
     * Collects only the message text of ShadowLog entries tagged LoadWatcher.
     */
    private static List<String> loadWatcherLogs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoadWatcher")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void poolTakesAdsOfALiveActivityButNotOfAFinishedOne() {
        PlacementController controller = activeController("A1", placement(Map.of(), tier(0, 1, -1, "wait-a")));
        Activity live = Robolectric.buildActivity(Activity.class).setup().get();
        Activity finished = Robolectric.buildActivity(Activity.class).setup().get();
        // The finished activity's ad should be refused by the pool, leaving a pool size of 1.
        finished.finish();
        Ad liveAd = adOf(live);
        controller.addAds(List.of(liveAd, adOf(finished)));
        waitUntil(() -> controller.getPoolSize() == 1);
        // Asking for 2 returns only the live activity's ad, so fetchAd can return fewer ads than
        // requested.
        assertEquals(List.of(liveAd), controller.fetchAd(2, null, "A1"));
    }

    private static Ad adOf(final Activity activity) {
        // Subclass whose only change is to report the given activity from getActivity.
        return new FakeInterstitialAd(FakeAdFactory.create("A1")) {
            @Override
            public Activity getActivity() {
                return activity;
            }
        };
    }

    @Test
    public void configKeepsItsOtherEntriesWhenOneHasNoVendor() {
        // The first entry has no vendor key; it should be dropped while the "Test" entry is kept.
        Map<String, Object> tier = Map.of("priority", 0, "idsList", List.of(
                Map.of("ids", List.of("no-vendor")), Map.of("vendor", "Test", "ids", List.of("fill-v"))));
        // Builds the config directly, without any manager or controller.
        PlacementConfig config = PlacementConfig.create(AdType.INTERSTITIAL.getTypeId(), "V1", placement(Map.of(), tier));
        List<VendorConfig> ads = config.getPoolConfig().getMixingPoolItems().get(0).getAds();
        assertEquals(1, ads.size());
        assertEquals("fill-v", ads.get(0).getPlacementIds()[0]);
    }

    @Test
    public void debugSwitchesFailOrFakeLoadsUntilTurnedOff() {
        activeController("D1", placement(Map.of(), tier(0, 1, -1, "fail-d")));
        // all_no_fill ends the load with code 26 and no batches, even though the vendor would be
        // requested otherwise.
        ConfigManager.setValue("adSwitch", Map.of("all_no_fill", true));
        Result noFill = load("D1", 1);
        waitUntil(() -> noFill.done);
        assertEquals(26, noFill.ends.get(0).getCode());
        assertTrue(noFill.batches.isEmpty());

        // with fake_when_no_fill on as well, the fakes are still handed out once
        ConfigManager.setValue("adSwitch", Map.of("all_fake", true, "fake_when_no_fill", true));
        Result fake = load("D1", 2);
        waitUntil(() -> fake.done);
        assertEquals(1, fake.batches.size());
        assertEquals(2, fake.batches.get(0).size());
        assertTrue(fake.batches.get(0).get(0) instanceof FakeInterstitialAd);
        assertEquals(Collections.singletonList(null), fake.ends);

        // fake_when_no_fill alone replaces the failing vendor's result with a fake ad.
        ConfigManager.setValue("adSwitch", Map.of("fake_when_no_fill", true));
        Result fallback = load("D1", 1);
        waitUntil(() -> fallback.done);
        assertTrue(fallback.batches.get(0).get(0) instanceof FakeInterstitialAd);
        assertEquals(Collections.singletonList(null), fallback.ends);

        // the app turns the switches off after init: loads go on, through the vendors
        AdSwitch.getInstance().setEnabled(false);
        // With the switches disabled the fail-d vendor is used again, so the load ends with code
        // 15 and no batches.
        Result real = load("D1", 1);
        waitUntil(() -> real.done);
        assertTrue(real.batches.isEmpty());
        assertEquals(15, real.ends.get(0).getCode());
    }

    @Test
    public void loadStatsReachTheAppsEventListener() {
        activeController("E1", placement(Map.of(), tier(0, 1, -1, "fill-e")));
        Result result = load("E1", 1);
        waitUntil(() -> result.done);
        // Event params are Bundles; ad_load carries placement_name, and ad_load_success carries
        // elapsed_time as a string.
        waitUntil(() -> events.containsAll(List.of("ad_load", "ad_load_success")));
        assertEquals("E1", lastEvent.get("ad_load").getString("placement_name"));
        assertNotNull(lastEvent.get("ad_load_success").getString("elapsed_time"));

        activeController("E2", placement(Map.of(), tier(0, 1, -1, "fail-e")));
        Result failed = load("E2", 1);
        waitUntil(() -> failed.done);
        waitUntil(() -> events.contains("ad_load_failed"));
        // A failed vendor load reports reason "no_placement_id" in ad_load_failed.
        assertEquals("no_placement_id", lastEvent.get("ad_load_failed").getString("reason"));
    }

    @Test
    public void configChangeReachesTheLiveController() {
        PlacementController controller = activeController("U1", placement(Map.of(), tier(0, 1, -1, "fail-u")));
        PlacementConfig before = controller.getConfig();
        assertFalse(before.isDeDuplicate());

        // New config turns on deDuplicate and swaps the vendor; the same controller must pick it
        // up instead of being replaced.
        ConfigManager.setValue("interstitialAds", Map.of("U1", placement(Map.of("deDuplicate", true), tier(0, 1, -1, "fill-u"))));
        waitUntil(() -> controller.getConfig() != before);
        assertTrue(controller.getConfig().isDeDuplicate());
        assertSame(controller, InterstitialAdManager.getInstance().getAd(context, "U1"));

        Result result = load("U1", 1);
        waitUntil(() -> result.done);
        // The next load uses only the new vendor id, fill-u.
        assertEquals(List.of("fill-u"), TestAdapter.started);
        assertNotSame(before, controller.getConfig());
    }

    @Test
    public void aConfigProviderNoLongerSetTellsNoListener() {
        RemoteConfig old = new RemoteConfig(new HashMap<String, Object>());
        ConfigManager.setProvider(old);
        List<String> changes = new CopyOnWriteArrayList<>();
        ConfigChangeListener listener = () -> changes.add("changed");
        ConfigManager.addListener(listener);
        // After the provider is unset, changes made on the old provider must not reach listeners
        // registered with ConfigManager.
        ConfigManager.setProvider(null);
        old.setValue("interstitialAds", Map.of());
        ConfigManager.removeListener(listener);
        assertEquals(List.of(), changes);
    }

    @Test
    public void expressAdOfAnInterstitialPlacementShowsFullScreen() {
        PlacementController controller = activeController("X1", placement(Map.of(), tier(0, 1, -1, "fail-x")));
        // A plain FakeAd pooled in an interstitial placement is expected to come back wrapped as
        // an ExpressInterstitialAd.
        controller.addAds(List.of(new FakeAd(FakeAdFactory.create("X1"))));
        waitUntil(() -> controller.getPoolSize() == 1);
        Result result = load("X1", 1);
        waitUntil(() -> result.done);
        InterstitialAd ad = result.batches.get(0).get(0);
        assertTrue(ad instanceof ExpressInterstitialAd);

        List<String> shows = new ArrayList<>();
        ad.setListener(new Ad.ShowListener() {
            @Override
            public void onShown() {
                shows.add("shown");
            }

            @Override
            public void onClicked() {
                shows.add("clicked");
            }

            @Override
            public void onClosed() {
                shows.add("closed");
            }

            @Override
            public void onShowFailed(AdError error) {
                shows.add("failed " + error.getCode());
            }
        });
        // show reports onShown synchronously; onClosed arrives only after the dialog is dismissed
        // and the looper is idled.
        ad.show(Robolectric.buildActivity(Activity.class).setup().get(), "interstitial", false);
        assertEquals(List.of("shown"), shows);
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("shown", "closed"), shows);

        // After release, show produces no further callbacks, so the list stays at two entries.
        ad.release();
        ad.show(Robolectric.buildActivity(Activity.class).setup().get(), "interstitial", false);
        assertEquals(2, shows.size());
    }
}
