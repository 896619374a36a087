package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for Google Mobile Ads' NativeContentAd; its logo is the shared icon image.
 */
public class NativeContentAd extends NativeAd {

    public NativeContentAd(String adUnitId, AdListener adListener) {
        super(adUnitId, "Open", adListener);
    }

    public NativeAd.Image getLogo() {
        return icon;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
