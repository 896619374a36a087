package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

/**
 * Stand-in for Google Mobile Ads' NativeContentAd, named i as the first commit names it:
 * e() logo, h() video controller, i() destroy.
 */
public class i extends NativeAd {

    public i(String adUnitId, AdListener adListener) {
        super(adUnitId, "Open", adListener);
    }

    public NativeAd.Image e() {
        return icon;
    }

    public VideoController h() {
        return videoController;
    }

    public void i() {
        destroy();
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(i ad);
    }
}
