/*
 * Lazily created singleton that routes Unity Ads events by placement id. Load waiters are removed
 * when their placement turns ready or fails, so each waits for exactly one result. Registered ads
 * stay until removed and receive start, click and finish events. Each routing step copies its list
 * under the instance lock and calls out only after the lock is released, so callbacks may add or
 * remove listeners safely.
 */
package net.vallara.ads.adadapter.unity;

import android.app.Application;
import android.os.Handler;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.adadapter.UnityAdsHelper;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdCallbacks;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.common.util.AppContext;

/**
 * Starts Unity Ads through UnityAdsHelper and routes its events per placement: a ready placement
 * becomes an ad for each adapter waiting on it, and show events go to the ads registered for it.
 */
public class UnityAdsManager {
    private static UnityAdsManager instance;

    /**
     * Adapters waiting for a load, per placement id.
     */
    private final Map<String, List<AdCallbacks.AdapterListener>> adapters = new HashMap<>();
    /**
     * Ads that receive show events, per placement id; they stay until removeListener drops them.
     */
    private final Map<String, List<AdCallbacks.AdListener>> ads = new HashMap<>();

    private final IUnityAdsListener unityListener = new IUnityAdsListener() {
        @Override
        public void onUnityAdsReady(String placementId) {
            // Every adapter waiting on the placement gets its own ad, built from its own vendor
            // entry and delivered as a list of one.
            for (AdCallbacks.AdapterListener adapter : takeAdapters(placementId)) {
                Ad ad = (Ad) adapter.createAd(adapter.getVendorConfig());
                adapter.notifyAdsLoaded(Collections.singletonList(ad));
            }
        }

        @Override
        public void onUnityAdsError(String placementId, String message) {
            for (AdCallbacks.AdapterListener adapter : takeAdapters(placementId)) {
                adapter.notifyLoadFailed(AdErrors.of("Unity", message));
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            for (AdCallbacks.AdListener ad : adsOf(placementId)) {
                ad.onAdDisplayed();
            }
        }

        @Override
        public void onUnityAdsClick(String placementId) {
            for (AdCallbacks.AdListener ad : adsOf(placementId)) {
                ad.onAdClicked();
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId) {
            // A finish is reported as finished and then closed, in that order, to every registered
            // ad.
            for (AdCallbacks.AdListener ad : adsOf(placementId)) {
                ad.onAdFinished();
                ad.onAdClosed();
            }
        }
    };

    /**
     * Created on first use; synchronized so that two first calls share one instance.
     */
    public static synchronized UnityAdsManager getInstance() {
        if (instance == null) {
            instance = new UnityAdsManager();
        }
        return instance;
    }

    /**
     * Unity starts only with an activity on screen, so it is started when there is one.
     */
    public void initialize(final Application application, final Handler handler, final Runnable callback) {
        // The listener is added at once, while the start waits until an activity is available.
        UnityAds.addListener(unityListener);
        AppContext.runWithActivity(new Runnable() {
            @Override
            public void run() {
                UnityAdsHelper.initialize(application, callback, handler);
            }
        });
    }

    public boolean isInitialized() {
        return UnityAdsHelper.isInitialized();
    }

    /**
     * The adapter waits for the placement, which is loaded now.
     */
    public void addListener(String placementId, AdCallbacks.AdapterListener adapter) {
        // The adapter is registered before UnityAds.load is called, so a ready event that arrives
        // during the load still finds it. The load runs outside the lock.
        synchronized (this) {
            listOf(adapters, placementId).add(adapter);
        }
        UnityAds.load(placementId);
    }

    public synchronized void removeListener(String placementId, AdCallbacks.AdapterListener adapter) {
        listOf(adapters, placementId).remove(adapter);
    }

    public synchronized void addListener(String placementId, AdCallbacks.AdListener ad) {
        listOf(ads, placementId).add(ad);
    }

    public synchronized void removeListener(String placementId, AdCallbacks.AdListener ad) {
        listOf(ads, placementId).remove(ad);
    }

    /**
     * Copies and then drops the placement's waiters, so a second ready or error event for the same
     * placement reaches nobody.
     */
    private synchronized List<AdCallbacks.AdapterListener> takeAdapters(String placementId) {
        List<AdCallbacks.AdapterListener> waiting = new ArrayList<>(listOf(adapters, placementId));
        adapters.remove(placementId);
        return waiting;
    }

    private synchronized List<AdCallbacks.AdListener> adsOf(String placementId) {
        return new ArrayList<>(listOf(ads, placementId));
    }

    /**
     * An unknown placement gets an empty list, which is stored, so callers never see null.
     */
    private static <T> List<T> listOf(Map<String, List<T>> map, String placementId) {
        List<T> list = map.get(placementId);
        if (list == null) {
            list = new ArrayList<>();
            map.put(placementId, list);
        }
        return list;
    }
}
