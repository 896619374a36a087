package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for Google Mobile Ads' NativeAppInstallAd.
 */
public class NativeAppInstallAd extends NativeAd {

    /**
     * Constructible here; the library's class is abstract.
     */
    public NativeAppInstallAd(String adUnitId, AdListener adListener) {
        super(adUnitId, "Install", adListener);
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
