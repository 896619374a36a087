/*
 * Loads a requested number of ads for one placement and reports them through a LoadListener. load
 * checks the global AdSwitch, then on the handler's thread takes cached ads from the placement
 * controller, asks it to load the rest and queues timeout and standby errors. Ads that arrive
 * later through fillPending are posted back to the same handler. The counters remaining and
 * pending track how many ads are still owed. dispatchAds lowers remaining, and dispatchError ends
 * the request once, trying fallbacks first and then calling release, which drops the listener and
 * clears every queued callback.
 */
package net.vallara.ads.placement;

import android.content.Context;
import android.os.Handler;

import net.vallara.AdSwitch;
import net.vallara.ads.mediation.MediationManager;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.stats.AdStatsReporter;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AdLoader {
    /**
     * Ads recorded through addAd; containsAd looks them up with equals.
     */
    private CopyOnWriteArrayList<Ad> loadedAds = new CopyOnWriteArrayList<>();
    private boolean loading;
    protected AdLoader.LoadListener listener;
    protected PlacementController manager;
    protected String placementName;

    /**
     * Ads still owed to the listener; it starts at count and drops by the size of each batch given
     * to dispatchAds.
     */
    private int remaining;
    private Handler handler;

    /**
     * Set by release; after that, dispatchError does nothing and dispatchAds hands ads back to the
     * controller instead of the listener.
     */
    private volatile boolean finished;
    /**
     * Ads asked of the controller's background load; it is set from remaining just before loadAds
     * and is reduced by fillPending.
     */
    private volatile int pending;

    private int timeoutMs = 0;
    protected Context context = AppContext.getContext();
    /**
     * Start of the current load in milliseconds, or -1 once a success or failure has been logged,
     * which makes the next log report "invalid_time".
     */
    private long loadStartTime = -1;

    public AdLoader(String placementName) {
        this.placementName = placementName;
    }

    protected abstract PlacementController getManager();

    private void trackLoadStart(int count) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("placement_name", placementName);
        AdStatsReporter.logRepeatedly("ad_load", attributes, count);
    }

    /**
     * Does nothing while a load is in progress or when AdSwitch refuses it; otherwise the work
     * runs later on the handler, so no listener callback comes from inside this call.
     */
    public void load(final int count, LoadListener listener) {
        if (loading) {
            return;
        }

        // new Handler() binds to the calling thread's Looper, so the first call must come from a
        // thread that has one, and every later callback runs on that thread.
        if (handler == null) {
            handler = new Handler();
        }

        if (!AdSwitch.getInstance().canLoad(this, count, listener)) {
            return;
        }

        loading = true;
        remaining = count;
        this.listener = listener;

        handler.post(new Runnable() {
            @Override
            public void run() {
                String traceKey = FirebaseTraceManager.startTrace("load");
                try {
                    trackLoadStart(count);
                    loadStartTime = System.currentTimeMillis();
                    // The timeout error is queued only for a positive timeoutMs; release removes
                    // it if the load ends first.
                    if (timeoutMs > 0) {
                        scheduleError(AdErrors.of(4), timeoutMs);
                    }

                    // In debug builds a bad call fails loudly with an AssertionError; otherwise it
                    // is reported as error 1, which applyFallback never replaces.
                    if (AdLoader.this.listener == null || count <= 0) {
                        if (Logger.isDebug()) {
                            String message = (AdLoader.this.listener == null ? "listener is null" : "count <= 0");
                            Logger.debug("AcdAd-Test", message);
                            throw new AssertionError(message);
                        } else {
                            dispatchError(AdErrors.of(1));
                        }

                        return;
                    }

                    if (getManager() == null) {
                        dispatchError(AdErrors.of(2));
                        return;

                    } else if (AdSwitch.getInstance().isEnabled("all_no_fill")) {
                        dispatchError(AdErrors.of(26));
                        return;

                    } else if (AdSwitch.getInstance().isEnabled("all_fake")) {
                        dispatchError(AdErrors.of(27));
                        return;
                    }

                    // Cached ads are handed over first; for example, count 3 with one cached ad
                    // leaves remaining at 2, and pending is then set to 2 for the background load.
                    List<Ad> loadedAds = getManager().fetchAd(count, AdLoader.this, placementName);
                    dispatchAds(loadedAds);

                    // A null error means the request is complete: dispatchError still calls
                    // onAdsFailed with null and then releases.
                    if (remaining <= 0) {
                        dispatchError(null);
                        return;
                    }

                    pending = remaining;
                    getManager().loadAds(context, AdLoader.this);
                    // With a standby source, error 25 fires after the configured wait so that
                    // applyFallback can fill the gap from the mediation provider.
                    if (hasFallbackSource()) {
                        long delay = getManager().getConfig().getStandbyConfig().getLoadWaitTimeInMillisecond();
                        scheduleError(AdErrors.of(25), delay);
                    }

                } finally {
                    FirebaseTraceManager.endTrace(traceKey);
                }
            }
        });
    }

    void postError(AdError error) {
        scheduleError(error, 0);
    }

    private void scheduleError(final AdError error, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchError(error);
            }
        }, delay);
    }

    /**
     * Runs at most once per request, because release sets finished; a null error passes through
     * applyFallback unchanged, and only non-null errors are logged as failures.
     */
    private void dispatchError(AdError error) {
        if (finished) {
            return;
        }

        if (listener != null) {
            AdError correctedError = applyFallback(error);
            listener.onAdsFailed(AdLoader.this, correctedError);

            if (correctedError != null) {
                trackLoadFailed(correctedError);
                loadStartTime = -1;
            }
        }

        release();
    }

    /**
     * Null, errors 1, 2 and 4, or nothing left to deliver return the error unchanged. Otherwise
     * fake ads, the mediation provider and the "fake_when_no_fill" switch are tried in turn, each
     * only for what is still owed. The result is null when fake ads were made, or when error 25
     * was fully covered by the provider.
     */
    private AdError applyFallback(AdError error) {
        if (!isFallbackError(error) || remaining <= 0) {
            return error;
        }

        // Each dispatch below gets its own list, so no ad is handed out twice
        List<Ad> ads = new ArrayList<>();

        // 27 is the error raised by the "all_fake" switch
        if (error.getCode() == 27) {
            for (int i = 0; i < remaining; i++) {
                ads.add(createAd());
            }

            dispatchAds(ads);
            error = null;
        }

        if (getManager() != null && hasFallbackSource()) {
            ads = new ArrayList<>();
            ads.addAll(MediationManager.getInstance().getProvider().fetch(remaining, AdLoader.this, placementName));
            dispatchAds(ads);
            // 25 is the error posted once the standby delay has passed
            if (error != null && error.getCode() == 25 && remaining <= 0) {
                error = null;
            }
        }

        if (AdSwitch.getInstance().isEnabled("fake_when_no_fill")) {
            ads = new ArrayList<>();
            for (int i = 0; i < remaining; i++) {
                ads.add(createAd());
            }

            dispatchAds(ads);
            error = null;
        }

        return error;
    }

    private void trackLoadCancel() {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("placement_name", placementName);
        AdStatsReporter.logRepeatedly("ad_load_cancel", attributes, remaining);
    }

    private void trackLoadSuccess(List<Ad> loadedAds) {
        String elapsedTime;
        if (loadStartTime == -1) {
            elapsedTime = "invalid_time";
        } else {
            long now = System.currentTimeMillis();
            elapsedTime = AdStatsReporter.bucketDurationUpTo30s(now - loadStartTime);
        }

        Map<String, String> attributes = new HashMap<>();
        attributes.put("placement_name", placementName);
        attributes.put("elapsed_time", elapsedTime);
        AdStatsReporter.logRepeatedly("ad_load_success", attributes, loadedAds.size());
    }

    /**
     * Ads that arrive after release or without a listener go back to the controller through
     * addAds, so they are kept; otherwise success is logged and remaining drops by the batch size.
     */
    private void dispatchAds(final List<Ad> ads) {
        if (ads == null || ads.isEmpty()) {
            return;
        }

        if (listener == null || finished) {
            getManager().addAds(ads);
            return;
        }

        trackLoadSuccess(ads);
        loadStartTime = -1;
        remaining -= ads.size();
        listener.onAdsLoaded(AdLoader.this, ads);
    }

    /**
     * fillPending may run off the handler thread, so both delivery and the completion check are
     * moved onto it.
     */
    private void postAdsOnMain(final List<Ad> ads) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatchAds(ads);
                if (remaining <= 0) {
                    dispatchError(null);
                }
            }
        });
    }

    /**
     * Only null and codes 1, 2 and 4 are excluded from fallback; every other code is treated as
     * recoverable.
     */
    private boolean isFallbackError(AdError error) {

        if (error == null) {
            return false;
        }

        if (error.getCode() == 2 || error.getCode() == 4
                || error.getCode() == 1) {
            return false;
        }

        return true;
    }

    /**
     * Logs one failure for each ad still owed, so the count is remaining at the moment of failure.
     */
    private void trackLoadFailed(AdError error) {
        String elapsedTime;

        if (loadStartTime == -1) {
            elapsedTime = "invalid_time";
        } else {
            long now = System.currentTimeMillis();
            elapsedTime = AdStatsReporter.bucketDurationUpTo30s(now - loadStartTime);
        }

        Map<String, String> attributes = new HashMap<>();
        attributes.put("placement_name", placementName);
        attributes.put("reason", AdErrors.reasonOf(error));
        attributes.put("elapsed_time", elapsedTime);
        AdStatsReporter.logRepeatedly("ad_load_failed", attributes, remaining);
    }

    /**
     * Needs both standby enabled in config and a provider present; getManager() must be non-null
     * when this is called.
     */
    private boolean hasFallbackSource() {
        return getManager().getConfig().getStandbyConfig().isEnable() && MediationManager.getInstance().getProvider() != null;
    }

    /**
     * Logs a cancel only for a request that has not ended, then releases and unregisters from
     * AdSwitch.
     */
    public void cancel() {
        if (!finished) {
            trackLoadCancel();
        }

        release();
        AdSwitch.getInstance().unregister(this);
    }

    boolean containsAd(Ad ad) {
        return NetworkUtils.containsAd(loadedAds, ad);
    }

    protected abstract Ad createAd();

    void addAd(Ad ad) {
        loadedAds.add(ad);
    }

    /**
     * Clearing the handler queue drops pending timeout, standby and delivery runnables, so nothing
     * reaches a released loader.
     */
    private void release() {
        listener = null;
        finished = true;

        if (manager != null) {
            manager.cancelRequest(this);
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Reports the controller config's de-duplicate flag, or false when there is no controller.
     */
    boolean isAvailable() {
        if (getManager() != null) {
            return getManager().getConfig().isLoaderDeDuplicate();
        }
        return false;
    }

    /**
     * Takes up to pending ads from the controller's cache and returns how many are still pending;
     * for example, pending 3 with two ads fetched returns 1, and the two ads are posted to the
     * handler.
     */
    int fillPending() {
        List<Ad> ads = getManager().fetchAd(pending, AdLoader.this, placementName);
        int left = pending -= ads.size();

        if (ads.size() != 0) {
            postAdsOnMain(ads);
        }
        return left;
    }

    public interface LoadListener {
        void onAdsLoaded(AdLoader adLoader, List<Ad> ads);

        void onAdsFailed(AdLoader adLoader, AdError error);
    }
}
