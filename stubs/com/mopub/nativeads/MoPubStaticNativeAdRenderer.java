package com.mopub.nativeads;

/**
 * Stand-in for MoPub's MoPubStaticNativeAdRenderer: renders static native ads with a ViewBinder.
 */
public class MoPubStaticNativeAdRenderer {
    final ViewBinder viewBinder;

    /**
     * Renders nothing here; MoPub's inflates and fills the bound views.
     */
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
