package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

/**
 * Stand-in for Google Mobile Ads' NativeAppInstallAd, named g as the first commit names it:
 * e() icon, j() video controller, k() destroy.
 */
public class g extends NativeAd {

    public g(String adUnitId, AdListener adListener) {
        super(adUnitId, "Install", adListener);
    }

    public NativeAd.Image e() {
        return icon;
    }

    public VideoController j() {
        return videoController;
    }

    public void k() {
        destroy();
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(g ad);
    }
}
