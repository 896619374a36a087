/*
 * Shows one ad at a time for a placement inside a RelativeLayout and swaps it for a newer one. Ads
 * arrive by two paths. switchAd runs a one-ad load and parks the result in pendingAd. The
 * controller's refresh() callback pulls a cached ad whose CPM beats the one on screen. Both paths
 * end in displayAd, which wraps the ad view in a container, plays a transition from the previous
 * view or the default view, releases the previous ad, and calls finishSwitch to preload and
 * reschedule the timer. Whether a swap may happen is decided in shouldSwitch from the
 * autoSwitchMode bits, the visibility, and a per-vendor minimum show time.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.AdsMonitor;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.ContainerView;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.base.stats.AnalyticsLogger;
import net.vallara.ads.common.timer.DelayTimer;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.SystemUtils;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.expressad.nativead.NativeAdBinder;
import net.vallara.ads.expressad.switchstyle.SwitchStyle;
import net.vallara.ads.placement.AdType;
import net.vallara.ads.placement.PlacementConfig;
import net.vallara.ads.placement.PlacementController;
import net.vallara.canary.Canary;
import net.vallara.goldeneye.config.ConfigChangeListener;

@SuppressWarnings("unused")
public class ExpressAdView extends RelativeLayout implements VisibilityMonitor.Listener, PlacementController.PriorityListener {

    private static final String TAG = "AcbExpressAdView";

    /**
     * Told of a switch in onShown and of completion when the transition ends; destroy clears it.
     */
    private ExpressAdView.ExpressAdViewListener listener;

    /**
     * Built with this view as both target and listener; monitoring runs only while autoSwitchMode
     * is non-zero.
     */
    private VisibilityMonitor visibilityMonitor;
    /**
     * Placeholder shown before the first ad, and the outgoing view for the first transition.
     */
    private View defaultView;
    /**
     * Set by the first displayAd; after that, setDefaultView stores the view but no longer adds
     * it.
     */
    private boolean adDisplayed;

    /**
     * Non-null while a preemption is waiting to run; refresh() returns early while it is set, and
     * the timer body clears it.
     */
    private DelayTimer preemptTimer = null;
    private DelayTimer refreshTimer;
    /**
     * Non-null while a load is in flight. While set, switchAd starts no second load and refresh()
     * skips preemption.
     */
    private ExpressAd adLoader;

    private final String placementId;
    /**
     * Rebuilt from ConfigManager at construction and on every config change.
     */
    private PlacementConfig adInfo;

    /**
     * Keyed by lowercased vendor name, with "default" as the fallback; only setCustomLayout writes
     * to it here, and only under "default".
     */
    private Map<String, ContainerView.ContentLayout> customLayouts = new HashMap<>();
    /**
     * The ad on screen with its container; replaced in displayAd.
     */
    private ExpressAdView.ShownAd showingAd;
    /**
     * An ad that is ready but not yet displayed; displayAd consumes it and sets it back to null.
     */
    private Ad pendingAd;

    /**
     * Copied into every container that displayAd creates.
     */
    private int gravity = Gravity.CENTER;

    /**
     * Set last in destroy; after that shouldSwitch returns false and prepare and refresh() do
     * nothing.
     */
    private boolean destroyed;
    /**
     * Ordered so that, while switches overlap, the strongest requester is kept;
     * cancelLoading(false) keeps a load that App started.
     */
    private enum TriggerSource {
        None(0), Auto(1), App(2);

        private int priority;

        TriggerSource(int priority) {
            this.priority = priority;
        }

        boolean hasHigherPriorityThan(TriggerSource other) {
            return this.priority > other.priority;
        }
    }
    /**
     * Raised by switchAd, and reset to None once the pending result has been handled.
     */
    private TriggerSource lastTriggerSource = TriggerSource.None;

    /**
     * Reasons above AutoSwitch (VisibilityChange and InitiativeSwitch) may skip the minimum show
     * time when the config does not make it strict.
     */
    private enum SwitchReason {
        None(0), AutoSwitch(1), VisibilityChange(2), InitiativeSwitch(3);

        private int priority;

        SwitchReason(int priority) {
            this.priority = priority;
        }

        boolean hasHigherPriorityThan(SwitchReason other) {
            return this.priority > other.priority;
        }
    }
    /**
     * Highest reason merged since the last display; displayAd receives this merged value, not the
     * latest one.
     */
    private SwitchReason lastSwitchReason = SwitchReason.None;

    /**
     * Re-entry guard for displayAd; it stays true until finishSwitch runs, which may be after a
     * transition.
     */
    private boolean switching = false;

    // Bit flags: 1 = refresh on a timer, 2 = refresh when the view becomes visible
    private int autoSwitchMode = 0;

    /**
     * Passed to native ads when they build their content view.
     */
    private String scene;

    /**
     * One-shot. The next completed switch fires it with either the pending CPM or the load error,
     * then clears it.
     */
    private ShowCallback pendingShowCallback = null;
    private AdChanceListener adChanceListener;

    /**
     * Error from the last load, which fireShowCallback reports when no ad came back.
     */
    private AdError loadResult;
    /**
     * One-shot. Fired only when a pending ad exists, and cleared either way.
     */
    private CpmListener cpmListener;

    /**
     * Posts to the main handler, so adInfo is replaced on the same thread that reads it.
     */
    private ConfigChangeListener configListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged() {
            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    createAdInfo(placementId);
                }
            });
        }
    };
    /**
     * Returned through getPriority to the placement controller.
     */
    private int priority;

    public interface ExpressAdViewListener {
        void onAdSwitching(ExpressAdView acbExpressAdView);

        void onAdShown(ExpressAdView acbExpressAdView);
    }

    /**
     * Uses priority 0.
     */
    public ExpressAdView(Context context, String placementId, String scene) {
        this(context, placementId, scene, 0);
    }

    /**
     * Registers with ConfigManager and with the placement controller; destroy undoes both
     * registrations, so it must be called.
     */
    public ExpressAdView(Context context, String placementId, String scene, int priority) {
        super(context);
        this.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setGravity(Gravity.CENTER);
        this.scene = scene;
        this.placementId = placementId;
        createAdInfo(this.placementId);
        autoSwitchMode = 0;
        visibilityMonitor = new VisibilityMonitor(this, this);
        this.priority = priority;
        ConfigManager.addListener(configListener);
        // With no controller, the view never gets preemption callbacks.
        PlacementController controller = ExpressAdManager.getInstance().getAd(getContext(), placementId);
        if (controller != null) {
            controller.addListener(this);
        }
        Logger.info(TAG, "new AcbExpressAdView");
    }

    /**
     * Always replaces adInfo, even when the config map changed only in part.
     */
    private void createAdInfo(String placementId) {
        Map<String, ?> map = ConfigManager.getConfigMap(AdType.EXPRESS.getConfigKey(), placementId);
        adInfo = PlacementConfig.create(
                AdType.EXPRESS.getTypeId(),
                placementId,
                map
        );
    }

    /**
     * Merges the trigger and the reason into the last* fields first, so a running load completes
     * with the strongest request made during it. An unshown pendingAd is displayed without
     * loading; a pending ad already showing is released. If a load is running, the call does
     * nothing more: the running load's completion uses the merged values.
     */
    private void switchAd(final TriggerSource triggerSource, final SwitchReason switchReason) {

        if (switchReason.hasHigherPriorityThan(lastSwitchReason)) {
            lastSwitchReason = switchReason;
        }
        if (triggerSource.hasHigherPriorityThan(lastTriggerSource)) {
            lastTriggerSource = triggerSource;
        }

        // Callbacks run before displayAd because displayAd nulls pendingAd, and they read its CPM;
        // the reset afterwards starts the next merge window.
        final Runnable finishedRunnable = new Runnable() {
            @Override
            public void run() {
                fireShowCallback();
                fireCpmCallback();
                displayAd(lastSwitchReason);
                lastSwitchReason = SwitchReason.None;
                lastTriggerSource = TriggerSource.None;
            }
        };

        if (pendingAd != null && !pendingAd.isShowing()) {

            // Posting defers the display to a later turn of this thread's looper instead of
            // running it inside the caller.
            new Handler().post(finishedRunnable);
            return;
        } else if (pendingAd != null && pendingAd.isShowing()) {
            pendingAd.release();
            pendingAd = null;
        }

        if (adLoader == null) {
            adLoader = ExpressAdManager.getInstance().newAd(placementId);
            Logger.info(TAG, "start load ad");
            // Asks for one ad. onAdsLoaded only collects the results; completion is handled in
            // onAdsFailed, which gets the error.
            adLoader.loadAds(1, new ExpressAd.Listener() {

                private List<Ad> ads = new ArrayList<>();

                @Override
                public void onAdsLoaded(ExpressAd expressAd, List<net.vallara.ads.base.ExpressAd> loadedAds) {
                    if (loadedAds != null) {
                        ads.addAll(loadedAds);
                    }
                }

                @Override
                public void onAdsFailed(ExpressAd expressAd, AdError error) {
                    Logger.info(TAG, "load ad finished : " + error);
                    loadResult = error;
                    // Cleared before finishedRunnable, so a switch started from its callbacks can
                    // begin a new load.
                    adLoader = null;
                    if (!ads.isEmpty()) {
                        if (Logger.isDebug() && pendingAd != null) {
                            throw new AssertionError("toShowExpressAd should be null");
                        }
                        // Only the first collected ad is used.
                        pendingAd = ads.get(0);
                        logAdState();
                    }
                    // Runs whether or not an ad came back, so the one-shot callbacks learn the
                    // result either way.
                    finishedRunnable.run();
                }
            });
        }
    }

    /**
     * Turns pendingAd into the shown ad. It checks the guard, the pending ad and shouldSwitch,
     * builds the view and container, adds the container on top, records the show, then plays the
     * transition. Every early exit goes through finishSwitch, so the guard is cleared and the
     * timer is rescheduled.
     */
    private void displayAd(SwitchReason reason) {
        if (switching) {
            return;
        }
        switching = true;

        // Nothing to show, but the refresh cycle still restarts.
        if (pendingAd == null) {
            finishSwitch();
            return;
        }

        if (!shouldSwitch(reason)) {
            finishSwitch();
            return;
        }

        // RGB_565 uses two bytes per pixel, half of ARGB_8888. For a 1080-pixel-wide screen at
        // density 2.0, maxHeight is 160, and the last two sizes are 1080 and 568 (1080 / 1.9 =
        // 568.4, cut to an int).
        if (adInfo != null && adInfo.isNeedCompressImage() && pendingAd instanceof NativeAdBinder) {
            ((NativeAdBinder) pendingAd).setBitmapConfig(Bitmap.Config.RGB_565);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int maxWidth = dm.widthPixels;
            int maxHeight = (int) ((80 * dm.density));
            ((NativeAdBinder) pendingAd).setTargetSizesPX(maxHeight, maxHeight, maxWidth, (int) (maxWidth / 1.9));
        }

        final View adView;
        if (pendingAd instanceof NativeAdBinder) {
            // A vendor-specific layout wins over the "default" one; with neither present,
            // customLayout is null.
            ContainerView.ContentLayout customLayout = customLayouts.get(pendingAd.getConfig().getVendor().getName().toLowerCase(Locale.ENGLISH));
            if (customLayout == null) {
                customLayout = customLayouts.get("default");
            }
            adView = ((NativeAdBinder) pendingAd).createContentView(getContext(), customLayout, scene);
        } else {
            adView = ((net.vallara.ads.base.ExpressAd) pendingAd).getView(getContext());
        }

        if (adView == null) {
            pendingAd.release();
            finishSwitch();
            return;
        }

        RelativeLayout container;

        // The container type depends on the manager's enabled flag; both fill this view.
        if (ExpressAdManager.getInstance().isEnabled()) {
            container = new ExpressAdLayout(getContext(), pendingAd.getConfig());
        } else {
            container = new RelativeLayout(getContext());
        }

        container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setGravity(gravity);
        container.addView(adView);

        this.addView(container);

        // Captured before it is overwritten, so the transition can animate it out and the end
        // runnable can release it.
        final ShownAd previous = showingAd;

        showingAd = new ExpressAdView.ShownAd(pendingAd, container);

        List<Ad> adItems = new ArrayList<>();
        adItems.add(pendingAd);

        AdsMonitor.getInstance().reportShow(placementId, adItems);

        // Set after the container is attached. onShown tells the listener, and for vendors whose
        // name ends in "express" or "banner" it logs an event keyed by config key.
        showingAd.ad.setShowListener(new Ad.Listener() {

            @Override
            public void onShown(Ad baseAd) {
                if (listener != null) {
                    listener.onAdSwitching(ExpressAdView.this);
                }
                String platformName = showingAd.ad.getConfig().getVendor().getName().toLowerCase(Locale.ENGLISH);
                if (!TextUtils.isEmpty(platformName) && (platformName.endsWith("express")
                        || platformName.endsWith("banner"))) {
                    Map<String, Object> params = new HashMap<>();
                    params.put(showingAd.ad.getConfig().getConfigKey(), "");
                    AnalyticsLogger.logEvent("lib_3", params);
                    AnalyticsLogger.logEvent("lib_3", (Map<String, Object>) null);
                }
            }

            @Override
            public void onHidden(Ad ad) {
                // Once the ad is closed, isShownLongEnough returns true at once, so the minimum
                // show time no longer holds it.
                showingAd.markUserClosed();
            }
        });
        // Consumed here; from now on, the only reference to this ad is through showingAd.
        pendingAd = null;
        logAdState();
        if (Logger.isDebug()) {
            Toast.makeText(getContext(), "ExpressAd Switching:[" + placementId + "]", Toast.LENGTH_SHORT).show();
        }

        String newPlatformName = showingAd.ad.getConfig().getVendor().getName().toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(newPlatformName) && (newPlatformName.endsWith("express") || newPlatformName.endsWith("banner"))) {
            Map<String, Object> params = new HashMap<>();
            params.put(showingAd.ad.getConfig().getConfigKey(), "");
        }
        // Starts the minimum-show-time clock that isShownLongEnough and getRemainingShowTimeMs
        // read.
        showingAd.markShown();
        adDisplayed = true;
        // adInfo being null passes null to fromValue.
        final SwitchStyle style = SwitchStyle.fromValue(adInfo != null ? adInfo.getSwitchAnimationStyle() : null);

        // The previous ad is released only after the transition, so the outgoing view keeps its
        // content while it animates; finishSwitch last lets the next switch begin.
        final Runnable animationEnd = new Runnable() {
            @Override
            public void run() {
                if (showingAd.ad instanceof NativeAdBinder) {
                    ((NativeAdBinder) showingAd.ad).startBubbleLoop();
                }
                if (previous != null) {
                    previous.ad.release();
                    previous.adView.animate().setListener(null);
                }
                if (listener != null) {
                    listener.onAdShown(ExpressAdView.this);
                }
                finishSwitch();
            }
        };

        // Transitions need measured sizes; before the first layout pass, playback waits for a
        // global-layout callback and then runs once.
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            style.playTransition(this, previous == null ? defaultView : previous.adView, showingAd.adView, animationEnd);
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    //noinspection deprecation
                    if (Build.VERSION.SDK_INT >= 16)
                        showingAd.adView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        showingAd.adView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    style.playTransition(ExpressAdView.this, previous == null ? defaultView : previous.adView, showingAd.adView, animationEnd);
                }
            });
        }
    }

    /**
     * Without force, a load started by the app is kept. Cancelling a load queues a preload so a
     * cached ad is ready later.
     */
    private void cancelLoading(boolean force) {

        if (!force && lastTriggerSource == TriggerSource.App) {
            return;
        }

        if (adLoader != null) {
            adLoader.cancel();
            adLoader = null;
            preloadAd();
        }
    }

    /**
     * Tracks one displayed ad. The minimum show time is the vendor's timeout in seconds, and it is
     * waived once the user closes the ad.
     */
    private class ShownAd {
        private Ad ad;
        private View adView;
        private long shownAtMillis;
        private boolean closedByUser = false;

        private ShownAd(Ad ad, View adView) {
            this.ad = ad;
            this.adView = adView;
            shownAtMillis = -1;
        }

        private void markShown() {
            // Only the first call counts, so showing the same ad again does not restart the clock.
            if (shownAtMillis == -1) {
                shownAtMillis = System.currentTimeMillis();
            }
        }

        private void markUserClosed() {
            closedByUser = true;
        }

        /**
         * With a 30 s timeout, 12 s after markShown this returns false; at 30 s or later, or after
         * a close, it returns true.
         */
        private boolean isShownLongEnough() {
            if (shownAtMillis == -1) {
                return false;
            }

            return closedByUser || System.currentTimeMillis() - shownAtMillis >= ad.getConfig().getVendor().getTimeoutSeconds() * 1000;
        }

        /**
         * With a 30 s timeout and 12 s shown, the result is 18000; after the timeout it goes
         * negative.
         */
        private int getRemainingShowTimeMs() {
            if (shownAtMillis == -1) {
                return ad.getConfig().getVendor().getTimeoutSeconds() * 1000;
            }
            return (int) (ad.getConfig().getVendor().getTimeoutSeconds() * 1000 - (System.currentTimeMillis() - shownAtMillis));
        }
    }

    /**
     * A new ad must beat the shown CPM and also reach shown CPM × multiplier. With shown CPM 2.0
     * and multiplier 1.2, 2.4 passes and 2.3 fails; with nothing shown, anything passes.
     */
    private boolean canPreempt(float newCpm) {
        if (showingAd == null) {
            return true;
        }
        Logger.debug(TAG, "Can Preempt Show Ad = " + showingAd.ad.getCpm());
        if (showingAd.ad.getCpm() < newCpm) {
            if (showingAd.ad.getCpm() * adInfo.getBidPriceMultiplier() <= newCpm) {
                return true;
            }
        }
        Logger.info(TAG, "Can not preempt show because CPM is not high enough");
        return false;
    }

    /**
     * If shouldSwitch refuses, it only restarts the preload and the timer; otherwise it logs the
     * chance, notifies the listener, and starts a switch.
     */
    private void refresh(final TriggerSource triggerSource, final SwitchReason switchReason) {
        if (!shouldSwitch(switchReason)) {
            resetRefresh();
            return;
        } else {
            AnalyticsLogger.logEvent("AcbAds_Info_ExpressAdViewRefresh", "refresh", placementId + "$&" + switchReason.toString());
            if (adChanceListener != null) {
                adChanceListener.onAdChance();
            }
        }

        Logger.info(TAG, "start switchAd");
        switchAd(triggerSource, switchReason);
    }

    /**
     * && binds tighter than ||, so a switch is allowed when (the config is non-strict and the
     * reason is above AutoSwitch) or the minimum show time has passed. In mode 0, only
     * InitiativeSwitch gets as far as that test. In any other mode, the view must be visible
     * unless the reason is InitiativeSwitch.
     */
    private boolean shouldSwitch(SwitchReason switchReason) {
        if (destroyed) {
            Logger.info(TAG, "Already Destroyed, should NOT.");
            return false;
        }

        if (autoSwitchMode != 0) {
            if (!visibilityMonitor.isVisible() && switchReason != SwitchReason.InitiativeSwitch) {
                Logger.info(TAG, "Not visible, should NOT.");
                return false;
            }
            if (showingAd == null) {
                Logger.info(TAG, "No Ads showing, should SWITCH.");
                return true;
            }
            if (adInfo != null && !adInfo.isStrictMinShowTime() && switchReason.hasHigherPriorityThan(SwitchReason.AutoSwitch) || showingAd.isShownLongEnough()) {
                Logger.info(TAG, "ShownLongEnough, should SWITCH.");
                return true;
            } else {
                Logger.info(TAG, "Not ShownLongEnough, should NOT.");
                return false;
            }
        } else {
            if (switchReason != SwitchReason.InitiativeSwitch) {
                Logger.info(TAG, "Not InitiativeRefreshAd, should NOT.");
                return false;
            }

            if (showingAd == null) {
                Logger.info(TAG, "No Ads showing, should SWITCH.");
                return true;
            }

            if (adInfo != null && !adInfo.isStrictMinShowTime() && switchReason.hasHigherPriorityThan(SwitchReason.AutoSwitch) || showingAd.isShownLongEnough()) {
                Logger.info(TAG, "ShownLongEnough, should SWITCH.");
                return true;
            } else {
                Logger.info(TAG, "Not ShownLongEnough, should NOT.");
                return false;
            }
        }
    }

    /**
     * Warms the shared pool only in an auto mode; in mode 0, the view loads only on demand.
     */
    private void preloadAd() {
        if (autoSwitchMode != 0) {
            ExpressAdManager.getInstance().preload(1, placementId);
        }
    }

    private void cancelPreempt() {
        if (preemptTimer != null) {
            preemptTimer.cancel();
            preemptTimer = null;
        }
    }

    /**
     * Needs auto-refresh turned on in the config and bit 1 of autoSwitchMode. It restarts the
     * timer from zero, and the body checks the bit again because the mode can change before the
     * timer fires.
     */
    private void scheduleRefresh() {
        if (adInfo == null || !adInfo.getAutoRefreshConfig().isEnable()) {
            return;
        }

        if ((autoSwitchMode & 1) == 0) {
            return;
        }
        cancelRefresh();
        refreshTimer = new DelayTimer();
        refreshTimer.start(new Runnable() {
            @Override
            public void run() {
                if ((autoSwitchMode & 1) == 0) {
                    return;
                }
                refresh(TriggerSource.Auto, SwitchReason.AutoSwitch);
            }
        }, getRefreshIntervalInMs());
    }

    private void cancelRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Config seconds to milliseconds, e.g. 30 becomes 30000.
     */
    private int getRefreshIntervalInMs() {
        if (adInfo == null) {
            return 0;
        }
        return 1000 * adInfo.getAutoRefreshConfig().getInterval();
    }

    private void logAdState() {
        if (!Logger.isDebug()) {
            return;
        }
        Logger.info(TAG, showingAd != null ? String.format("Showing ad : (vendor = %s, CPM = %f)", showingAd.ad.getConfig().getVendor().getName(), showingAd.ad.getCpm()) : "Showing ad : ");
        Logger.info(TAG, pendingAd != null ? String.format("toShow ad : (vendor = %s, CPM = %f)", pendingAd.getConfig().getVendor().getName(), pendingAd.getCpm()) : "toShow ad : ");
    }

    /**
     * Starts the next cycle: warm the pool, then arm the timer.
     */
    private void resetRefresh() {
        preloadAd();
        scheduleRefresh();
    }

    /**
     * Clears the displayAd guard and starts the next cycle.
     */
    private void finishSwitch() {
        switching = false;
        resetRefresh();
    }

    /**
     * With no controller, the candidate CPM is 0.
     */
    private boolean canPreemptNow() {
        PlacementController controller = ExpressAdManager.getInstance()
                .getAd(getContext(), placementId);
        float highestCached = 0;
        if (controller != null) {
            highestCached = controller.getHighestCpm();
        }
        return canPreempt(highestCached);
    }

    /**
     * Preemption needs a pool config with show preemption turned on.
     */
    private boolean isAutoSwitchAllowed() {
        if (adInfo == null) {
            return false;
        }

        PlacementConfig.PoolConfig poolConfig = adInfo.getPoolConfig();
        return poolConfig != null && poolConfig.getShowPreemption().isEnable();

    }

    /**
     * Reports the CPM when an ad is pending, otherwise the load result; then clears the callback
     * so it fires once.
     */
    private void fireShowCallback() {
        if (pendingShowCallback != null) {
            if (pendingAd != null) {
                pendingShowCallback.onCpmShow(this, pendingAd.getCpm());
            } else {
                pendingShowCallback.onLoadResult(this, loadResult);
            }
            pendingShowCallback = null;
        }
    }

    private void fireCpmCallback() {
        if (cpmListener != null) {
            if (pendingAd != null) {
                cpmListener.onCpmReached(this, pendingAd.getCpm());
            }
            cpmListener = null;
        }
    }

    /**
     * Removes views and stops timers, loads and monitoring first, then releases both ads and
     * unregisters. destroyed is set last, so the view stays unusable from then on.
     */
    public void destroy() {
        removeAllViews();
        cancelRefresh();
        cancelLoading(true);
        visibilityMonitor.stopMonitor();
        visibilityMonitor.release();
        cancelPreempt();
        if (showingAd != null) {
            showingAd.ad.release();
            showingAd.adView.animate().setListener(null);
        }
        if (pendingAd != null) {
            pendingAd.release();
        }
        listener = null;
        ConfigManager.removeListener(configListener);
        PlacementController controller = ExpressAdManager.getInstance().getAd(getContext(), placementId);
        if (controller != null) {
            controller.removeListener(this);
        }
        // runSafely keeps a failure in the leak watcher out of destroy.
        SystemUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                Canary.refWatcher.watch(ExpressAdView.this);
            }
        }, "Canary");
        destroyed = true;
    }

    /**
     * Posts to the main thread, where destroyed is checked, because destroy may run between
     * posting and running; the trace ends on every path.
     */
    public void prepare(final ShowCallback callback) {

        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {

                String traceId = FirebaseTraceManager.startTrace("prepareAd");
                try {
                    if (destroyed) {
                        return;
                    }
                    pendingShowCallback = callback;
                    // In mode 0 with no stronger reason merged, displayAd's shouldSwitch(None)
                    // refuses, so the loaded ad stays pending and is only reported through the
                    // callback.
                    switchAd(TriggerSource.App, SwitchReason.None);
                } finally {
                    FirebaseTraceManager.endTrace(traceId);
                }
            }
        });


    }

    @Override
    public void onVisibilityChanged() {
        // Bit 2 refreshes on each becoming-visible. Bit 1 rearms the timer, and loads at once when
        // nothing is shown.
        if (visibilityMonitor.isVisible()) {
            if ((autoSwitchMode & 2) == 2) {
                refresh(TriggerSource.Auto, SwitchReason.VisibilityChange);
            }
            if ((autoSwitchMode & 1) == 1) {
                scheduleRefresh();
                if (showingAd == null) {
                    refresh(TriggerSource.Auto, SwitchReason.AutoSwitch);
                }
            }
        } else {
            // Hidden: stop the timer and the auto-started loads and drop any waiting preemption.
            cancelRefresh();
            cancelLoading(false);
            cancelPreempt();
        }
    }

    /**
     * Called by the placement controller. It waits out the remaining minimum show time, e.g. 18000
     * ms for a 30 s timeout 12 s in, then tries to show a cached ad. The conditions are checked
     * again when the timer fires, because state may have changed.
     */
    @Override
    public void refresh() {
        if (adLoader != null) {
            Logger.info(TAG, "is loading ad，so not showPreemption");
            return;
        }
        if (destroyed) {
            Logger.info(TAG, "The expressAdView is destroyed, so not showPreemption");
            return;
        }
        if (preemptTimer != null) {
            Logger.info(TAG, "already delay showPreemption");
            return;
        }
        int delayTime;
        if (showingAd == null || showingAd.isShownLongEnough()) {
            delayTime = 0;
        } else {
            delayTime = showingAd.getRemainingShowTimeMs();
        }
        Logger.info(TAG, "delay " + delayTime + "ms to preemptShow");
        preemptTimer = new DelayTimer();
        preemptTimer.startOn(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "try showPreemption");
                preemptTimer = null;
                // Go ahead with no load running, and either nothing shown while visible, or
                // preemption allowed, a switch allowed, and a cached CPM high enough.
                if (adLoader == null && (showingAd == null && visibilityMonitor.isVisible()
                        || isAutoSwitchAllowed() && shouldSwitch(SwitchReason.AutoSwitch) && canPreemptNow())) {
                    PlacementController controller = ExpressAdManager.getInstance()
                            .getAd(getContext(), placementId);
                    List<Ad> ads = null;
                    if (controller != null) {
                        ads = controller.fetchAd(1, null, placementId);
                    }
                    if (ads != null && !ads.isEmpty()) {
                        fireCpmCallback();
                        // Wrapped with the controller's config so displayAd can treat it like a
                        // loaded ad.
                        Ad wrap = ExpressAd.wrapAd(ads.get(0), controller.getConfig());
                        Logger.info(TAG, "Fetch Ad from controller and try showPreemption");
                        Logger.info(TAG, "On New Ads Loaded = " + wrap.getCpm());
                        if (showingAd != null && !canPreempt(wrap.getCpm())) {
                            Logger.info(TAG, "Put ad back into pool");
                            // The fetched ad goes back to the pool, so a refused preemption uses
                            // up nothing.
                            controller.addAds(ads);
                            return;
                        }
                        Logger.info(TAG, "Do showPreemption");
                        // A pending ad already on screen is released; an unshown one goes back to
                        // the pool instead of being lost when it is replaced.
                        if (pendingAd != null) {
                            if (pendingAd.isShowing()) {
                                pendingAd.release();
                            } else {
                                controller.addAds(Collections.singletonList(pendingAd));
                            }
                        }
                        pendingAd = wrap;
                        logAdState();
                        // AutoSwitch is passed directly here, not the merged lastSwitchReason.
                        displayAd(SwitchReason.AutoSwitch);
                    }
                }
            }
        }, ThreadManager.getInstance().getMainHandler(), delayTime);
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the monitor begin tracking once the view has a window.
        visibilityMonitor.onAttached();
    }

    public interface AdChanceListener {
        void onAdChance();
    }

    public void setAdChanceListener(AdChanceListener adChanceListener) {
        this.adChanceListener = adChanceListener;
    }

    /**
     * Bit 1 is timed refresh, bit 2 is refresh on becoming visible; 0 turns both off and stops the
     * visibility monitor. An unchanged mode does nothing.
     */
    public void setAutoSwitchAd(int mode) {
        if (this.autoSwitchMode != mode) {
            this.autoSwitchMode = mode;
            cancelLoading(false);
            if ((this.autoSwitchMode & 1) == 0) {
                cancelRefresh();
            } else {
                scheduleRefresh();
            }
            if (autoSwitchMode == 0) {
                visibilityMonitor.stopMonitor();
            } else {
                visibilityMonitor.startMonitor();
            }
        }
    }

    /**
     * Stored under "default", so it applies to every vendor that has no layout of its own.
     */
    public void setCustomLayout(ContainerView.ContentLayout customLayout) {
        customLayouts.put("default", customLayout);
    }

    /**
     * Added only before the first ad display; it is also the outgoing view of the first
     * transition.
     */
    public void setDefaultView(View defaultView) {
        this.defaultView = defaultView;

        if (!adDisplayed) {
            defaultView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(defaultView);
        }
    }

    public void setExpressAdViewListener(ExpressAdView.ExpressAdViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        this.gravity = gravity;
    }

    public interface CpmListener {
        void onCpmReached(ExpressAdView v, float minCpm);
    }

    public interface ShowCallback {
        void onLoadResult(ExpressAdView v, AdError adError);
        void onCpmShow(ExpressAdView v, float cpm);
    }
}
