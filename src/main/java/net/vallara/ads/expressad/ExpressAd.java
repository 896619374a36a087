/*
 * Loads express ads for one placement and hands them to its own Listener as
 * net.vallara.ads.base.ExpressAd instances. It resolves the placement's controller from the
 * ExpressAdManager singleton and supplies a FakeAd from createAd. loadAds posts the inherited load
 * call to the main handler and adapts the generic LoadListener callbacks. Each non-null loaded ad
 * is wrapped using the controller's PlacementConfig, and that controller is fetched once and
 * reused.
 */
package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.NativeAd;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.expressad.nativead.NativeAdBinder;
import net.vallara.ads.fake.FakeAd;
import net.vallara.ads.fake.FakeAdFactory;
import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.PlacementConfig;
import net.vallara.ads.placement.PlacementController;

/**
 * 请求广告的入口
 */
public class ExpressAd extends AdLoader{

    public ExpressAd(String placementName) {
        super(placementName);
    }

    /**
     * 获取并更新当前ad的manager
     */
    @Override
    protected synchronized PlacementController getManager() {
        // The controller is fetched on first use from the inherited context and placementName. The
        // method is synchronized so that concurrent first calls share a single fetch. If getAd
        // returns null, the fetch is attempted again on the next call.
        if (manager == null) {
            ExpressAdManager expressAdManager = ExpressAdManager.getInstance();
            manager = expressAdManager.getAd(context, placementName);
        }
        return manager;
    }

    @Override
    protected Ad createAd() {
        return new FakeAd(FakeAdFactory.create(placementName));
    }

    /**
     * Null entries are skipped. An ad that wrapAd cannot convert still adds a null element to the
     * result.
     */
    private List<net.vallara.ads.base.ExpressAd> wrapAds(List<Ad>
            ads) {
        List<net.vallara.ads.base.ExpressAd> result = new ArrayList<>();
        for (Ad ad : ads) {
            if (ad != null) {
                result.add(wrapAd(ad, getManager().getConfig()));
            }
        }
        return result;
    }

    /**
     * Checks run in order: an ad that already is a base ExpressAd is returned unchanged, even if
     * it is also a NativeAd. Otherwise a NativeAd is wrapped in a NativeAdBinder with the
     * placement config. Anything else, or null, gives null.
     */
    static net.vallara.ads.base.ExpressAd wrapAd(Ad ad, PlacementConfig placementConfig) {
        if (ad != null) {
            if (ad instanceof net.vallara.ads.base.ExpressAd) {
                return (net.vallara.ads.base.ExpressAd) ad;
            } else if (ad instanceof NativeAd) {
                return new NativeAdBinder((NativeAd) ad, placementConfig);
            }
        }
        return null;
    }

    public interface Listener {
        void onAdsLoaded(ExpressAd ad, List<net.vallara.ads.base.ExpressAd> ads);
        void onAdsFailed(ExpressAd ad, AdError error);
    }

    /**
     * Loading is posted to the main thread rather than run on the caller's thread. A null listener
     * means load gets a null LoadListener and nothing is reported back.
     */
    public void loadAds(final int count, final Listener listener) {
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The adapter casts the loader back to ExpressAd and passes the ad list through
                // wrapAds before it reaches the caller's Listener.
                LoadListener loadListener = listener != null ? new LoadListener() {
                    @Override
                    public void onAdsLoaded(AdLoader ad, List<Ad> ads) {
                        listener.onAdsLoaded((ExpressAd) ad, wrapAds(ads));
                    }

                    @Override
                    public void onAdsFailed(AdLoader ad, AdError error) {
                        listener.onAdsFailed((ExpressAd) ad, error);
                    }
                } : null;
                ExpressAd.this.load(count, loadListener);
            }
        });
    }
}
