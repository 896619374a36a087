/*
 * Singleton placement base for the EXPRESS ad type that hands out ExpressAd loaders by placement
 * name. Its convertAds override always returns a new empty list.
 */
package net.vallara.ads.expressad;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.placement.AdType;

/**
 * ExpressAd的入口
 */
public class ExpressAdManager extends net.vallara.ads.placement.AdPlacementBase {

    /**
     * Synchronized, so concurrent first calls construct only one instance.
     */
    public static synchronized ExpressAdManager getInstance() {
        if (instance == null) {
            instance = new ExpressAdManager();
        }
        return instance;
    }

    private static ExpressAdManager instance;
    private boolean enabled;

    private ExpressAdManager() {
        super(AdType.EXPRESS);
    }

    /**
     * Each call returns a new loader; loaders are not cached here.
     */
    public ExpressAd newAd(String placementName) {
        return new ExpressAd(placementName);
    }

    public boolean isEnabled() {
        return enabled;
    }


    @Override
    protected <T extends Ad> List<T> convertAds(List<Ad> ads) {
        return new ArrayList<>();
    }
}
