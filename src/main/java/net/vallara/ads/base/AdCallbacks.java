/*
 * Declares the two sides of a shared-placement vendor's callbacks: adapters that wait for a
 * placement to be ready and then create the ad, and the ads that get that placement's display,
 * click, finish and close events. The adapter side has the same signatures as AdAdapter's
 * getVendorConfig, notifyAdsLoaded and notifyLoadFailed, so an AdAdapter subclass can implement it
 * with no extra code for those.
 */
package net.vallara.ads.base;

import java.util.List;

import net.vallara.ads.common.util.AdError;

/**
 * Callbacks between a vendor SDK that serves several placements at once (Unity) and the adapters
 * and ads waiting on one of its placements.
 */
public class AdCallbacks {

    /**
     * A shown ad, told of the events of its placement.
     */
    public interface AdListener {
        void onAdDisplayed();

        void onAdClicked();

        void onAdFinished();

        void onAdClosed();
    }

    /**
     * An adapter waiting for its placement to be ready. createAd makes the ad once it is; the
     * other members are the adapter base's.
     */
    public interface AdapterListener {
        AdListener createAd(VendorConfig config);

        VendorConfig getVendorConfig();

        void notifyAdsLoaded(List<? extends Ad> ads);

        void notifyLoadFailed(AdError error);
    }
}
