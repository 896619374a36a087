/*
 * Keeps one ad placement's inventory of loaded ads in adPool, ordered by cpm from highest to
 * lowest, and hands ads out through fetchAd. Three strategies fill the pool: the load strategy,
 * the preload strategy and the preemption strategy. They report back through onAdsLoaded and
 * onLoadFinished, and each refresh re-decides which of them runs. Screen, connectivity and session
 * broadcasts, along with LoadWatcher's startLoad, decide when automatic preloading is allowed.
 * Most state changes are posted to the main handler, while pool access is synchronized on the
 * controller, so callers on other threads see a consistent pool.
 */
package net.vallara.ads.placement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.stats.AdStatsReporter;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.session.SessionManager;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.LoadTask;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.placement.strategy.LoadStrategy;
import net.vallara.ads.placement.strategy.PreemptionStrategy;
import net.vallara.ads.placement.strategy.PreloadStrategy;
import net.vallara.ads.placement.strategy.Strategy;

import com.tormerio.commons.storage.PreferenceHelper;

import h5adapter.receiver.ActionReceiver;
import h5adapter.receiver.ReceiverRegistry;

public class PlacementController implements Strategy.Listener, ActionReceiver, LoadTask {
    /**
     * Last network availability seen by onReceive; a connectivity broadcast triggers checkAndLoad
     * only when this value changes.
     */
    private boolean networkAvailable;
    /**
     * Set when startLoad left a strategy running; LoadWatcher must then be told the load finished,
     * either in onLoadFinished or in destroy.
     */
    private boolean freeLoadPending;
    /**
     * True when an automatic load was requested while the network met the preload rules;
     * updateLoadStrategy needs it, plus a positive loadCount, before starting without loader
     * requests.
     */
    private boolean loadPending;
    private PlacementManager owner;
    private LoadStrategy loadStrategy;
    private PreloadStrategy preloadStrategy;
    private AdError loadError;
    private PreemptionStrategy preemptionStrategy;
    private List<Strategy> strategies;
    /**
     * Loaders still waiting for ads; while any exist, the load strategy keeps running with source
     * "loader".
     */
    private List<AdLoader> initiativeRequests = new ArrayList<>();
    /**
     * Inventory ordered by compareAds from highest cpm to lowest, so the head is the best ad;
     * guarded by this object's lock.
     */
    private LinkedList<Ad> adPool = new LinkedList<>();
    /**
     * Number of ads a preload still wants; -1 after resetPreload. It is reduced by the net number
     * of ads each addAds call adds.
     */
    private int preloadCount = 0;
    private boolean destroyed = false;
    private final ArrayList<PriorityListener> listeners = new ArrayList<>();
    private int callFetchCount = 0;
    private int fetchSuccessCount = 0;
    /**
     * Cpm a preload must beat when the pool already holds enough ads; -1 means no target.
     */
    private float preloadCpm = -1;
    private PlacementConfig placementConfig;
    private Context context;
    private ConnectivityManager connectivityManager;
    /**
     * Instance counter; each controller takes the next value as loadOrder, so the first controller
     * gets 0.
     */
    private static int createdCount;
    private final int loadOrder = createdCount++;

    public PlacementController(Context context, PlacementConfig config, PlacementManager placementManager) {
        Logger.info("AcbAdPlacementController  construct  " + this);
        // Keeps only the application context, so an Activity passed here is not held by the
        // controller.
        Logger.info("AcbAdPlacementController  construct  isPreload  " +(config != null && config.getPreloadConfig() != null));
        placementConfig = config;
        this.context = context.getApplicationContext();
        owner = placementManager;
        initStrategies();

        // Fetch counters persist in PreferenceHelper across instances, so getFetchSuccessRate covers
        // earlier runs.
        fetchSuccessCount = PreferenceHelper.getInstance().getInt(placementConfig.getName() + "_fetchSuccessCount", 0);
        callFetchCount = PreferenceHelper.getInstance().getInt(placementConfig.getName() + "_callFetchCount", 0);

        // The screen-off action is always received; connectivity, session and screen-on actions
        // are added only for app or session preload.
        AdStatsReporter.reportDeadAds(placementConfig);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        if (placementConfig.isAppPreload() || placementConfig.isSessionPreload()) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            if (placementConfig.isSessionPreload()) {
                filter.addAction(SessionManager.ACTION_SESSION_START);
                filter.addAction(SessionManager.ACTION_SESSION_END);
            }

            if (placementConfig.isAppPreload()) {
                filter.addAction(Intent.ACTION_SCREEN_ON);
            }

            // The first check is posted rather than called directly, so the strategies are chosen
            // on the main handler after construction finishes.
            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    checkAndLoad();
                }
            });
        }
        ReceiverRegistry.register(AppContext.getContext(), this, filter);
    }

    /**
     * Orders by cpm, higher cpm first (returns 1). At equal cpm, a larger sort weight returns -1,
     * which places that ad after the other during insertion. Identical cpm and weight returns 0.
     */
    private int compareAds(Ad ad1, Ad ad2) {
        if (ad1.getCpm() > ad2.getCpm()) {
            return 1;
        }
        else if (ad1.getCpm() < ad2.getCpm()) {
            return -1;
        }
        else {
            if (ad1.getSortWeight() > ad2.getSortWeight()) {
                return -1;
            }
            else if (ad1.getSortWeight() < ad2.getSortWeight()) {
                return 1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Removes the given ad, or the head of the pool when ad is null and the pool is not empty.
     * Clearing both listeners stops later show or close callbacks from removing the ad a second
     * time. Only expired ads are released here, so ads handed out by fetchAd remain usable.
     */
    private synchronized void removeAd(Ad ad) {
        if (ad != null) {
            ad.setShowListener(null);
            ad.setCloseListener(null);
            adPool.remove(ad);
        }
        else if (adPool.size() > 0) {
            ad = adPool.get(0);
            ad.setShowListener(null);
            ad.setCloseListener(null);
            adPool.remove(0);
        }
        else {
            ad = null;
        }
        // Reports the new pool size before the expiry check, so the count also reflects removal of
        // a non-expired ad.
        AdStatsReporter.updateAdsCount(placementConfig, adPool.size());
        if (ad != null && ad.isExpired()) {
            Map<String, String> params = AdStatsReporter.placementParams(ad.getConfig());
            params.put("reason", "expired");
            AdStatsReporter.logRepeatedly("ad_discard", params, 1);
            ad.release();
        }
        if (Logger.isDebug()) {
            Logger.debug("AdPlacementController Inventory", "Ad Inventory : " + adPool.size() + "   :removed");
        }
        // Refresh is posted rather than run inline, so strategy updates happen on the main handler
        // after this locked section ends.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Re-decides every strategy in a fixed order: load, then preload, then preemption.
     */
    private void updateStrategies(boolean shouldLoad) {
        updateLoadStrategy(shouldLoad);
        updatePreloadStrategy(shouldLoad);
        updatePreemptionStrategy(shouldLoad);
    }

    /**
     * Inserts each ad into lookAfterAds at its compareAds position and arranges for the ad to
     * remove itself once it is shown or closed. With deDuplicate, only one ad per group is kept.
     * Ads whose activity is finishing are skipped and get no listeners.
     */
    private synchronized void addAds(boolean deDuplicate, List<Ad> lookAfterAds, List<Ad> ads) {
        int oldCount = lookAfterAds.size();
        for (int i = 0; i < ads.size(); i++) {
            final Ad ad = ads.get(i);
            if (NetworkUtils.isActivityFinishing(ad.getActivity())) {
                continue;
            }
            // Removal is posted to the main handler instead of running inside the ad's callback.
            ad.setShowListener(new Ad.Listener() {
                @Override
                public void onShown(final Ad ad) {
                    ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeAd(ad);
                        }
                    });
                }

                @Override
                public void onHidden(Ad ad) {
                }
            });
            ad.setCloseListener(new Ad.CloseListener() {
                @Override
                public void onClosed(final Ad ad) {
                    ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeAd(ad);
                        }
                    });
                }
            });
            // The ad goes before the first existing ad it does not rank below. Example: with pool
            // cpms 5, 3, 1, a new ad with cpm 4 gets compareAds -1 against 5 and 1 against 3, so
            // index becomes 1 and the pool reads 5, 4, 3, 1.
            int index = -1;
            for (int j = 0; j < lookAfterAds.size(); j++) {
                int diff = compareAds(ad, lookAfterAds.get(j));
                if (diff < 0) {
                    continue;
                }
                else {
                    index = j;
                    break;
                }
            }
            // No existing ad ranks at or below the new one, so it goes at the tail.
            if (index == -1) {
                index = lookAfterAds.size();
                lookAfterAds.add(ad);
            }
            else {
                lookAfterAds.add(index, ad);
            }
            if(Logger.isDebug()){
                Logger.debug("AcdAd-Test","add ad("+ad.getDebugName()+") into inventory");
            }
            if (deDuplicate) {
                // keep only the better ad of a group: drop the old one, or else the one just added
                int removeIndex = -1;
                // Only the first other ad of the same group is considered; the loop breaks after
                // it.
                for (int j = 0; j < lookAfterAds.size(); j++) {
                    Ad tmpAd = lookAfterAds.get(j);
                    if (tmpAd == ad) {
                        continue;
                    }
                    if (ad.isSameGroup(tmpAd)) {
                        // The new ad at index is removed by default, and the old ad at j is
                        // removed instead only when the new one wins. Example: old cpm 2.0, new
                        // cpm 1.5 means the new ad is released and dropped; new cpm 2.5 means the
                        // old one is.
                        removeIndex = index;
                        if (ad.getCpm() > tmpAd.getCpm()) {
                            removeIndex = j;
                        }
                        else if (ad.getCpm() < tmpAd.getCpm()) {
                        }
                        else { // same cpm, fall back to sort weight
                            if (ad.getSortWeight() > tmpAd.getSortWeight()) {
                                removeIndex = j;
                            }
                            else {
                            }
                        }
                        break;
                    }
                }
                if (removeIndex != -1 && lookAfterAds.size() > 0) {
                    // The losing ad is detached and released, not just removed from the list.
                    Ad tmp = lookAfterAds.get(removeIndex);
                    tmp.setShowListener(null);
                    tmp.setCloseListener(null);
                    tmp.release();
                    lookAfterAds.remove(removeIndex);
                    if(Logger.isDebug()){
                        Logger.debug("AcdAd-Test","remove ad("+tmp.getDebugName()+") from inventory");
                    }
                }
            }
        }// add loop

        // Net growth is what lowers preloadCount, so skipped and de-duplicated ads do not count.
        // Example: preloadCount 3 with two ads kept gives 1; a third ad makes it 0, and preloadCpm
        // is reset to -1.
        if (placementConfig.isPreloadEnabled()) {
            preloadCount -= (lookAfterAds.size() - oldCount);
            if (preloadCount < 1) {
                preloadCpm = -1;
            }
        }
        AdStatsReporter.updateAdsCount(placementConfig, adPool.size());
        logInventory();
    }

    /**
     * Treats any failure of the package lookup as not installed, logging the exception to
     * Crashlytics.
     */
    private boolean isPackageInstalled(String packageName) {
       PackageManager packageManager = AppContext.getContext().getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable tr) {
            }
            return false;
        }
    }

    /**
     * A strategy may run only if no strategy before it in the strategies list (load, preload,
     * preemption) is RUNNING. A strategy not found in the list gets index -1, and the result is
     * true.
     */
    private boolean canRunStrategy(Strategy strategy) {
        int index = 0;
        try {
            index = strategies.indexOf(strategy);
        } catch (Throwable tr) {
            try {
                CrashlyticsCore.getInstance().logException(tr);
            } catch (Throwable tr2) {
            }
        }
        for (int i = 0; i < index; i++) {
            if (strategies.get(i).getState() == Strategy.State.RUNNING) {
                return false;
            }
        }
        return true;
    }

    /**
     * loadCount counts ads still wanted from automatic loading. It stays 0 when preload is
     * disabled or a preload cpm target is set, since that case belongs to the preload strategy.
     */
    private void updateLoadStrategy(boolean shouldLoad) {
        int loadCount = 0;
        if (placementConfig.isPreloadEnabled() && !(preloadCpm > 0)) {
            if (preloadCount > 0) {
                loadCount = preloadCount;
            }
            else {
                if (placementConfig.isInitiativePreload()) {
                    loadCount = 0;
                }
                else {
                    // Example: inventory 3 with one ad in the pool gives loadCount 2; a full or
                    // overfull pool gives 0 or less.
                    loadCount = placementConfig.getPreloadConfig().getInventory() - adPool.size();
                }
            }
        }
        // Starts the load strategy when loading is allowed and either a loader request waits, or a
        // preload config exists, loadPending is set and loadCount is positive. Otherwise the load
        // strategy is stopped.
        if (shouldLoad(shouldLoad) && (placementConfig.getPreloadConfig() != null && loadPending && (!loadPending || loadCount > 0) || initiativeRequests.size() != 0)) {
            // pick the load source by request type
            if (initiativeRequests.size() > 0) {
                getLoadStrategy().setSource("loader");
            }else {
                if(preloadCount >0){
                    getLoadStrategy().setSource("preload");
                }else {
                    getLoadStrategy().setSource("auto");
                }
            }


            getLoadStrategy().start();
            if (Logger.isDebug()) Logger.debug("AdPlacementController", "Start AdLoad Strategy");
            return;
        }
        getLoadStrategy().stop();
        if (Logger.isDebug()) Logger.debug("AdPlacementController", "Stop AdLoad Strategy");
    }

    /**
     * Keeps the preload strategy only while a preload target is active, with both preloadCount and
     * preloadCpm positive, and no earlier strategy is running. The target cpm is handed over and
     * the method returns; every other case stops the strategy.
     */
    private void updatePreloadStrategy(boolean shouldLoad) {
        Logger.debug(getClass().getName(), "higherCPMStrategyModified");
        if (shouldLoad(shouldLoad) && placementConfig.isPreloadEnabled() && canRunStrategy(getPreloadStrategy())) {
            if (preloadCount > 0 && preloadCpm > 0) {
                getPreloadStrategy().setTargetCpm(preloadCpm);
                return;
            }
        }
        getPreloadStrategy().stop();
    }

    /**
     * Preemption targets the best unexpired cpm in the pool, so it only looks for ads above what
     * is already held. An empty pool, a disabled config, a running earlier strategy or a
     * disallowed load stops it.
     */
    private void updatePreemptionStrategy(boolean shouldLoad) {
        Logger.debug(getClass().getName(), "preemptionStrategyModified");
        if (shouldLoad(shouldLoad) && getConfig().getPreemptionConfig().isEnable() && canRunStrategy(getPreemptionStrategy())) {
            if (!isPoolEmpty()) {
                getPreemptionStrategy().setTargetCpm(getMaxCpmInPool().floatValue());
                return;
            }
        }
        getPreemptionStrategy().stop();
    }

    /**
     * Highest cpm among the first ad configs of the pool's mixing items, or 0 when every item is
     * empty; used for getPriority and for the preload target check.
     */
    private float getMaxCpm(PlacementConfig vendorAdConfig) {
        float cpm = 0;
        for (int i = 0; i < vendorAdConfig.getPoolConfig().getMixingPoolItems().size(); i++) {
            if (!vendorAdConfig.getPoolConfig().getMixingPoolItems().get(i).getAds().isEmpty()) {
                float tmpCpm = vendorAdConfig.getPoolConfig().getMixingPoolItems().get(i).getAds().get(0).getCpm();
                if (tmpCpm > cpm) {
                    cpm = tmpCpm;
                }
            }

        }
        return cpm;
    }

    /**
     * Passes the caller's decision through, except that China builds are always allowed to load.
     */
    private boolean shouldLoad(boolean shouldLoad) {
        return shouldLoad || NetworkUtils.isChinaBuild();
    }

    /**
     * Checks the preload rules against the active network: preload disabled gives false, no
     * connection gives false, and wifi-only gives true only on wifi. A failure reading the network
     * state counts as not connected.
     */
    private boolean isNetworkReady() {
        if(!placementConfig.isPreloadEnabled()){
            return false;
        }
        NetworkInfo networkInfo = null;
        boolean result=false;
        try {
            // The connectivity service is looked up once and cached.
            if(connectivityManager==null){
                connectivityManager=(ConnectivityManager) AppContext.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            networkInfo=connectivityManager.getActiveNetworkInfo();
        } catch (Throwable tr) {
            try {
                CrashlyticsCore.getInstance().logException(tr);
            } catch (Throwable tr1) {
            }
        }
        if(networkInfo!=null&&networkInfo.isConnected()){// connected, then check the config
            if(placementConfig.isPreloadOnlyInWifi()){// wifi only
                if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI){
                    result=true;
                }
            }else {
                result=true;
            }
        }
        return result;
    }

    /**
     * Applies the preload strategy to the current screen and session state, registering with
     * LoadWatcher or resetting the preload. Initiative preload only resets when the screen is off,
     * since it loads only through preload().
     */
    private void checkAndLoad() {
        final Boolean screenOn = isScreenOn();
        if (placementConfig.getPreloadConfig() != null) {
            switch (placementConfig.getPreloadConfig().getStrategy()) {
                case INITIATIVE:
                    if (!screenOn) {
                        resetPreload();
                    }
                    break;
                case SESSION:
                    if (SessionManager.isSessionActive() && screenOn) {
                        LoadWatcher.addTask(this);
                    }
                    else {
                        LoadWatcher.removeTask(this);
                        resetPreload();
                    }
                    break;
                case APP:
                    if (screenOn) {
                        LoadWatcher.addTask(this);
                    }
                    else {
                        LoadWatcher.removeTask(this);
                        resetPreload();
                    }
                    break;
            }
        }
    }

    /**
     * Returns false when the power service fails, which callers treat as not allowed to load.
     */
    private Boolean isScreenOn() {
        boolean isScreenOn = false;
        try {
            PowerManager powerManager = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
            isScreenOn = powerManager.isScreenOn();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable tr) {
            }
        }
        return isScreenOn;
    }

    /**
     * Because the pool is ordered by cpm from the top, the first unexpired ad holds the highest
     * usable cpm. Float.MAX_VALUE is returned when every ad is expired or the pool is empty.
     */
    private synchronized Float getMaxCpmInPool() {
        for (Ad ad : adPool) {
            if (!ad.isExpired()) {
                Logger.warn("AcbAdPlacementController", "Get Max Cpm In Ad Pool = " + ad.getCpm());
                return ad.getCpm();
            }
        }
        return Float.MAX_VALUE;
    }

    private synchronized boolean isPoolEmpty() {
        return adPool.isEmpty();
    }


    /**
     * The order of this list defines precedence for canRunStrategy.
     */
    private void initStrategies() {
        strategies = new ArrayList<>();
        strategies.add(getLoadStrategy());
        strategies.add(getPreloadStrategy());
        strategies.add(getPreemptionStrategy());
    }

    /**
     * Each strategy getter creates its strategy once under the lock, wires it to the current
     * config and registers this controller as listener.
     */
    private synchronized LoadStrategy getLoadStrategy() {
        if (loadStrategy == null) {
            loadStrategy = new LoadStrategy(placementConfig.getPoolConfig(), placementConfig.getLoadStrategyConfig());
            loadStrategy.setConfig(placementConfig);
            loadStrategy.setListener(this);
        }
        return loadStrategy;
    }

    private synchronized PreloadStrategy getPreloadStrategy() {
        if (preloadStrategy == null) {
            preloadStrategy = new PreloadStrategy(placementConfig.getPoolConfig(), placementConfig.getLoadStrategyConfig());
            preloadStrategy.setConfig(placementConfig);
            preloadStrategy.setListener(this);
        }
        return preloadStrategy;
    }

    private synchronized PreemptionStrategy getPreemptionStrategy() {
        if (preemptionStrategy == null) {
            preemptionStrategy = new PreemptionStrategy(placementConfig.getPoolConfig(), placementConfig.getPreemptionConfig());
            preemptionStrategy.setConfig(placementConfig);
            preemptionStrategy.setListener(this);
        }
        return preemptionStrategy;
    }

    /**
     * Detaches from the owner, releases every pooled ad, settles a pending free load with
     * LoadWatcher and stops receiving broadcasts.
     */
    private synchronized void destroy() {
        Logger.info("AcbAdPlacementController  destory  " + this);
        if (owner != null) {
            owner.removeAd(this);
            owner = null;
        }
        if (adPool != null) {
            for (Ad ad : adPool) {
                if (ad != null) {
                    ad.release();
                }
            }
            adPool.clear();
        }
        if (freeLoadPending) {
            LoadWatcher.onLoadFinished(this);
            freeLoadPending = false;
        }
        LoadWatcher.removeTask(this);
        ReceiverRegistry.unregister(this);
    }

    /**
     * Clears all preload state and refreshes, which stops the preload strategy and also stops the
     * load strategy unless loader requests are waiting.
     */
    private void resetPreload() {
        preloadCount = -1;
        preloadCpm = -1;
        loadPending = false;
        refresh();
    }

    /**
     * The screen state decides whether loading is allowed.
     */
    private void refresh() {
        updateStrategies(isScreenOn());
    }

    /**
     * Builds the inventory line only in debug mode, under the lock so the pool does not change
     * while it is read.
     */
    private synchronized void logInventory() {
        if (Logger.isDebug()) {
            StringBuilder builder = new StringBuilder();
            builder.append("Placement—> ").append(placementConfig.getName()).append(", Ad in pool:{ ");
            for (Ad ad : adPool) {
                builder.append("[ad " + ad.getConfig().getVendorName() + " ], ");
            }
            builder.append("} END");
            Logger.print(builder.toString());
        }
    }

    /**
     * Copies the listeners under their lock, then calls them on the work handler outside the lock.
     * The LinkedHashSet keeps the priority order and drops duplicate registrations.
     */
    private void notifyListeners() {
        ThreadManager.getInstance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                LinkedHashSet<PriorityListener> notifySet = null;
                synchronized (listeners) {
                    notifySet = new LinkedHashSet<>(listeners);
                }
                for (PriorityListener listener : notifySet) {
                    listener.refresh();
                }
            }
        });
    }

    public int getFetchCount() {
        return callFetchCount;
    }

    public synchronized List<Ad> fetchAd(int count, AdLoader loader, String reason) {
        return fetchAd(count, loader, reason, true);
    }

    /**
     * Takes up to count unexpired ads from the pool and removes them from it. fetchStableInOrder
     * walks pool order by cpm; otherwise ads are walked by sort key, highest first. Every call is
     * counted, but a success is counted only when exactly count ads were found.
     */
    public synchronized List<Ad> fetchAd(int count, AdLoader loader, String reason, boolean fetchStableInOrder) {
        String token = FirebaseTraceManager.startTrace("fetchAd");
        // Halving both counters at the int limit avoids overflow and keeps their ratio. Example:
        // 2147483647 calls with 2000000000 successes becomes 1073741823 and 1000000000.
        if (callFetchCount == Integer.MAX_VALUE) {
            callFetchCount = callFetchCount / 2;
            fetchSuccessCount = fetchSuccessCount / 2;
        }
        else {
            ++callFetchCount;
        }
        PreferenceHelper.getInstance().putInt(getConfig().getName() + "_callFetchCount", callFetchCount);
        try {
            List<Ad> fetchAds = new ArrayList<>();
            List<Ad> removeAds = new ArrayList<>();
            // An empty result still counts as a call, because the counter was already raised and
            // saved.
            if (count < 1) {
                return fetchAds;
            }
            if (fetchStableInOrder) {
                for (Ad ad : adPool) {
                    if (!ad.isExpired()) {
                        // With loader de-duplication, an ad matching one already taken in this
                        // call is skipped.
                        if (getConfig().isLoaderDeDuplicate() && NetworkUtils.containsAd(fetchAds, ad)) {
                            if (Logger.isDebug()) {
                                Logger.info("Duplicate ad {" + ad.getDebugName() + "}");
                            }
                            continue;
                        }

                        // An available loader records each ad it receives, and ads it already
                        // holds are skipped, so one loader never gets the same ad twice.
                        if (loader != null && loader.isAvailable()) {
                            if (!loader.containsAd(ad)) {
                                loader.addAd(ad);
                            }
                            else {
                                continue;
                            }
                        }

                        ad.setFetchReason(reason);
                        fetchAds.add(ad);
                    }
                    else {
                        // Expired ads are gathered for removal instead of being returned.
                        removeAds.add(ad);
                    }
                    if (fetchAds.size() == count) {

                        if (fetchSuccessCount == Integer.MAX_VALUE) {
                            callFetchCount = callFetchCount / 2;
                            fetchSuccessCount = fetchSuccessCount / 2;
                        }
                        else {
                            ++fetchSuccessCount;
                        }
                        PreferenceHelper.getInstance().putInt(getConfig().getName() + "_fetchSuccessCount", fetchSuccessCount);
                        break;
                    }
                }
            }
            else {
                // Sorts a copy, so the pool keeps its cpm order; the comparator puts larger sort
                // keys first.
                List<Ad> sortAds = new ArrayList<>(adPool);
                Collections.sort(sortAds, new Comparator<Ad>() {
                    @Override
                    public int compare(Ad lhs, Ad rhs) {
                        if (rhs.getSortKey() == lhs.getSortKey()) {
                            return 0;
                        }
                        else if (rhs.getSortKey() > lhs.getSortKey()) {
                            return 1;
                        }
                        else {
                            return -1;
                        }
                    }
                });
                for (Ad ad : sortAds) {
                    if (!ad.isExpired()) {
                        if (getConfig().isLoaderDeDuplicate() && NetworkUtils.containsAd(fetchAds, ad)) {
                            if (Logger.isDebug()) {
                                Logger.info("Duplicate ad {" + ad.getDebugName() + "}");
                            }
                            continue;
                        }

                        if (loader != null && loader.isAvailable()) {
                            if (!loader.containsAd(ad)) {
                                loader.addAd(ad);
                            }
                            else {
                                continue;
                            }
                        }

                        ad.setFetchReason(reason);
                        fetchAds.add(ad);
                    }
                    else {
                        removeAds.add(ad);
                    }
                    if (fetchAds.size() == count) {

                        if (fetchSuccessCount == Integer.MAX_VALUE) {
                            callFetchCount = callFetchCount / 2;
                            fetchSuccessCount = fetchSuccessCount / 2;
                        }
                        else {
                            ++fetchSuccessCount;
                        }
                        PreferenceHelper.getInstance().putInt(getConfig().getName() + "_fetchSuccessCount", fetchSuccessCount);
                        break;
                    }
                }
            }
            // Taken ads are removed from the pool without release because they are unexpired;
            // expired ones are released by removeAd.
            for (Ad ad : fetchAds) {
                removeAd(ad);
            }
            for (Ad ad : removeAds) {
                removeAd(ad);
            }

            // Fetch stats are logged only for direct calls without a loader. Example: count 3 with
            // one ad found logs 3 fetches, 1 success and 2 failures, tagged by whether the load
            // strategy is still active.
            if (loader == null) {
                Map<String, String> params = new HashMap<>();
                params.put("placement_name", getConfig().getName());
                AdStatsReporter.logRepeatedly("ad_fetch", params, count);
                AdStatsReporter.logRepeatedly("ad_fetch_success", params, fetchAds.size());
                Map<String, String> failparams = new HashMap<>();
                failparams.put("placement_name", getConfig().getName());
                failparams.put("reason",
                        getLoadStrategy().getState() != Strategy.State.IDLE ? "ad_fetch_failed_when_loading" :
                                "ad_fetch_failed_loading_finished");
                AdStatsReporter.logRepeatedly("ad_fetch_failed", failparams, count - fetchAds.size());
            }

            // Refresh is posted, so losing ads can trigger refilling or retargeting after this
            // locked call returns.
            ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
            return fetchAds;
        } finally {
            FirebaseTraceManager.endTrace(token);
        }
    }

    /**
     * Matching ads are collected under the lock first and removed afterwards, because removeAd
     * changes adPool and would break the iteration.
     */
    public void removeAdsForActivity(final Activity activity) {
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Ad> removedAds = null;
                synchronized (PlacementController.this) {
                    for (Iterator<Ad> iterator = adPool.iterator(); iterator.hasNext(); ) {
                        final Ad ad = iterator.next();
                        if (activity == ad.getActivity()) {
                            if (removedAds == null) {
                                removedAds = new ArrayList<>();
                            }
                            removedAds.add(ad);
                        }
                    }
                }
                if (removedAds != null) {
                    for (Ad ad : removedAds) {
                        removeAd(ad);
                    }
                }
            }
        });
    }

    /**
     * Runs an initiative preload for count ads. When the pool is short, only the shortfall is
     * loaded. When it has enough ads and skip-load is on, new ads are sought only above the
     * count-th ad's cpm, and only if the config can offer more.
     */
    public void preload(final Context context, final int count) {
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (placementConfig.isPreloadEnabled()) {
                    Map<String, String> params = new HashMap<>();
                    params.put("placement_name", getConfig().getName());
                    AdStatsReporter.logRepeatedly("ad_preload", params, count);
                    if (count > adPool.size()) {
                        // Example: count 5 with 2 pooled ads gives preloadCount 3 and no cpm
                        // target, so plain loading fills the gap.
                        preloadCount = count - adPool.size();
                        preloadCpm = -1;
                    }
                    else {
                        if (getConfig().isSkipLoad()) {
                            Logger.warn("AcbAdPlacementController", "Start Initiative Preload = " + adPool.get(count - 1).getCpm());
                            // Example: count 2 with pool cpms 5, 3, 1 gives preloadCpm 3. If
                            // getMaxCpm is 8, preloadCount becomes 2 and the preload strategy
                            // looks for ads above 3; if it is 3 or less, nothing can beat the pool
                            // and the preload is cleared.
                            preloadCpm = adPool.get(count - 1).getCpm();
                            if (preloadCpm < getMaxCpm(placementConfig)) {
                                preloadCount = count;
                            }
                            else {
                                preloadCount = -1;
                                preloadCpm = -1;
                                return;
                            }
                        }
                        else {
                            return;
                        }
                    }
                    // A null loader marks this as an automatic load, so loadPending follows the
                    // network rules.
                    loadAdsNow(context, null);
                }
                else {
                    if (Logger.isDebug()) {
                        Logger.info("Controller Preload strategy is not initiative, can't call this function");
                    }
                }
            }
        });
    }

    /**
     * Every broadcast is handled on the main handler, and broadcasts arriving after stop() are
     * ignored.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    boolean availability = NetworkUtils.isNetworkAvailable();
                    // Only a change in availability matters; repeated broadcasts with the same
                    // state do nothing.
                    if (availability != networkAvailable) {
                        checkAndLoad();
                        networkAvailable = availability;
                    }
                }
                else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    // Without preload, screen off stops every strategy unless this is a China
                    // build, where shouldLoad(false) is true and loading continues.
                    if (!placementConfig.isPreloadEnabled()) {
                        if (!shouldLoad(false)) {
                            updateStrategies(false);
                        }
                    }
                    else {
                        checkAndLoad();
                    }
                }
                else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    checkAndLoad();
                }
                else if (SessionManager.ACTION_SESSION_START.equals(action)
                        || SessionManager.ACTION_SESSION_END.equals(action)) {
                    checkAndLoad();
                }
                return;
            }
        });

    }

    public void loadAds(final Context context, final AdLoader loader) {
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                loadAdsNow(context, loader);
            }
        });
    }

    /**
     * A loader becomes a waiting request; without one, loadPending follows isNetworkReady.
     * Exceptions are logged and swallowed, so a failing refresh does not reach the caller.
     */
    private void loadAdsNow(final Context context, final AdLoader loader) {
        final String token = FirebaseTraceManager.startTrace("load_controller_thread");
        try {
            if (loader != null) {
                Logger.debug("AcdAd-Test", loader.placementName + ": initiative request");
                initiativeRequests.add(loader);
            }
            else {
                if(isNetworkReady()){
                    loadPending = true;
                }else {
                    loadPending = false;
                }
            }
            refresh();
        } catch (Exception err) {
            try {
                CrashlyticsCore.getInstance().logException(err);
            } catch (Throwable tr) {
            }
        }
        finally {
            FirebaseTraceManager.endTrace(token);
        }

    }

    /**
     * Externally supplied ads use the placement's de-duplication setting, the same as loaded ads.
     */
    public void addAds(final List<Ad> ads) {
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                addAds(placementConfig.isDeDuplicate(), adPool, ads);
                refresh();
            }
        });
    }

    @Override
    public void onAdsLoaded(Strategy loadStrategy, List<Ad> ads) {
        Logger.debug(getClass().getName(), (loadStrategy == getLoadStrategy() ? "LoadStrategy" : "PreemptionStrategy") + " loaded " + (ads == null ? 0 : ads.size()) + " ads");
        Collections.sort(ads, new AdComparator());
        if (placementConfig.isPackageFilter()) {
            removeInstalledAds(ads);
        }
        addAds(placementConfig.isDeDuplicate(), adPool, ads);
        // Loader requests are checked only while the pool still holds ads; a request whose
        // fillPending returns 0 is removed as satisfied.
        for (Iterator<AdLoader> iterator = initiativeRequests.iterator(); iterator.hasNext() && getPoolSize() != 0; ) {
            final AdLoader request = iterator.next();
            if (request.fillPending() == 0) {
                // request satisfied
                iterator.remove();
            }
        }
        notifyListeners();
        refresh();
    }

    private void removeInstalledAds(List<Ad> list) {
        for (Iterator<Ad> i = list.iterator(); i.hasNext(); ) {
            Ad ad = i.next();
            if(!TextUtils.isEmpty(ad.getPackageName())&&isPackageInstalled(ad.getPackageName())){
                i.remove();
                if(Logger.isDebug()){
                    Logger.debug("AcdAd-Test","Remove ad(packageName="+ad.getPackageName()+") due to filterPackage");
                }
            }
        }
    }

    @Override
    public void onLoadFinished(final Strategy loadStrategy, AdError error) {
        loadError = error;
        if (loadStrategy == getLoadStrategy()) {
            for (final Iterator<AdLoader> iterator = initiativeRequests.iterator(); iterator.hasNext(); ) {
                final AdLoader request = iterator.next();
                // When the load strategy ends, every waiting loader request fails. The error
                // passed in is used, or a default from AdErrors when none is given.
                final AdError err = error != null ? error : AdErrors.of(20);
                request.postError(err);
                iterator.remove();
            }
        }
        // Preemption finishing does not reset the preload; only the load and preload strategies
        // do.
        if (loadStrategy == getLoadStrategy() || loadStrategy == getPreloadStrategy()) {
            if (placementConfig.isPreloadEnabled()) {
                resetPreload();
            }
        }
        if (freeLoadPending) {
            LoadWatcher.onLoadFinished(this);
            freeLoadPending = false;
        }

    }

    /**
     * A null config is ignored. The new config is applied on the main handler: the broadcast
     * filter is rebuilt with the constructor's rules, each strategy gets the new pool and strategy
     * configs, and checkAndLoad re-decides loading.
     */
    public void updateConfig(final PlacementConfig config) {
        if (config == null) {
            return;
        }
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                placementConfig = config;
                ReceiverRegistry.unregister(PlacementController.this);

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                if (placementConfig.isAppPreload() || placementConfig.isSessionPreload()) {
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    if (placementConfig.isSessionPreload()) {
                        filter.addAction(SessionManager.ACTION_SESSION_START);
                        filter.addAction(SessionManager.ACTION_SESSION_END);
                    }
                    if (placementConfig.isAppPreload()) {
                        filter.addAction(Intent.ACTION_SCREEN_ON);
                    }
                }
                ReceiverRegistry.register(AppContext.getContext(), PlacementController.this, filter);

                Logger.info("AcbAdPlacementController  updateConfig  isPreload  " +(config != null && config.getPreloadConfig() != null));
                // A config that turns preload off clears any preload in progress before the
                // strategies are updated.
                if (!placementConfig.isPreloadEnabled()) {
                    resetPreload();
                }
                getLoadStrategy().updateConfig(config.getPoolConfig(), config.getLoadStrategyConfig());
                getLoadStrategy().setConfig(config);
                getPreloadStrategy().updateConfig(config.getPoolConfig(), config.getLoadStrategyConfig());
                getPreloadStrategy().setConfig(config);
                getPreemptionStrategy().updateConfig(config.getPoolConfig(), config.getPreemptionConfig());
                getPreemptionStrategy().setConfig(config);

                checkAndLoad();
            }
        });
    }

    /**
     * Dropping the loader and refreshing lets the load strategy stop when no other reason to load
     * remains.
     */
    void cancelRequest(final AdLoader loader) {
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (loader != null) {
                    Logger.debug("AcdAd-Test", loader.placementName + ": cancelled");
                    initiativeRequests.remove(loader);
                    refresh();
                }
            }
        });

    }

    /**
     * Keeps listeners sorted by priority, highest first. Collections.sort is stable, so equal
     * priorities stay in the order they were added.
     */
    public void addListener(PriorityListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            Collections.sort(listeners, new Comparator<PriorityListener>() {
                @Override
                public int compare(PriorityListener lhs, PriorityListener rhs) {
                    if (rhs.getPriority() == lhs.getPriority()) {
                        return 0;
                    }
                    else if (rhs.getPriority() > lhs.getPriority()) {
                        return 1;
                    }
                    else {
                        return -1;
                    }
                }
            });
        }
    }

    /**
     * Example: 4 calls with 3 full fetches gives 0.75; no calls gives 0 rather than dividing by
     * zero.
     */
    public float getFetchSuccessRate() {
        if (callFetchCount == 0) {
            return 0;
        }
        else {
            return (float)fetchSuccessCount / callFetchCount;
        }
    }

    public void removeListener(PriorityListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public PlacementConfig getConfig() {
        return placementConfig;
    }

    /**
     * Reads the strategy fields directly instead of using the getters, so the check never creates
     * a strategy.
     */
    public boolean isLoading() {
        return (loadStrategy != null && loadStrategy.getState() == Strategy.State.RUNNING) ||
                (preloadStrategy != null && preloadStrategy.getState() == Strategy.State.RUNNING) ||
                (preemptionStrategy != null && preemptionStrategy.getState() == Strategy.State.RUNNING);
    }

    /**
     * The head holds the highest cpm because of the pool order; an empty pool gives 0, and the
     * head may be expired.
     */
    public synchronized float getHighestCpm() {
        return adPool.isEmpty() ? 0 : adPool.getFirst().getCpm();
    }

    /**
     * Entry point for LoadWatcher. It triggers an automatic load and, if a strategy is then
     * running, marks the load as pending so completion is reported later; otherwise completion is
     * reported at once.
     */
    public void startLoad() {
        Logger.warn("LoadWatcher", "freeLoad  " + placementConfig.getName());
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                loadAdsNow(null, null);
                if (isLoading()) {
                    freeLoadPending = true;
                }
                else {
                    LoadWatcher.onLoadFinished(PlacementController.this);
                }
            }
        });
    }

    /**
     * Placements whose pool offers the higher cpm load first.
     */
    @Override
    public float getPriority() {
        // Returns 0 when no mixing pool item has any ads.
        return getMaxCpm(placementConfig);
    }

    /**
     * Among equal priorities, the older controller loads first.
     */
    @Override
    public float getLoadOrder() {
        // Creation order from the static counter, so lower values belong to older controllers.
        return loadOrder;
    }

    /**
     * Shuts down on the main handler. destroyed is set first so late broadcasts are ignored. Each
     * waiting loader is failed with AdErrors.of(2) and the list is cleared, then destroy releases
     * the pool and unregisters.
     */
    public void stop() {
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                destroyed = true;
                getLoadStrategy().release();
                getPreloadStrategy().release();
                for (Iterator<AdLoader> iterator = initiativeRequests.iterator(); iterator.hasNext(); ) {
                    final AdLoader request = iterator.next();
                    request.postError(AdErrors.of(2));
                }
                initiativeRequests.clear();

                getPreemptionStrategy().release();
                destroy();
            }
        });
    }

    public synchronized int getPoolSize() {
        return adPool.size();
    }


    /**
     * Listeners are notified on the work handler after ads load, and higher priority listeners are
     * called first.
     */
    public interface PriorityListener {
        void refresh();

        int getPriority();

    }


    /**
     * Sorts ascending by compareAds, so lower cpm ads come first; used on freshly loaded ads
     * before they are inserted.
     */
    private class AdComparator implements Comparator<Ad> {

        @Override
        public int compare(final Ad lhs, final Ad rhs) {
            return compareAds(lhs, rhs);
        }
    }


}
