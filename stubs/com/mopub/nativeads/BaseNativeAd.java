package com.mopub.nativeads;

import android.view.View;

/**
 * Stand-in for MoPub's BaseNativeAd: the ad behind a NativeAd, which tells its listener of
 * impressions and clicks on the view it was prepared on.
 */
public abstract class BaseNativeAd {
    protected NativeEventListener nativeEventListener;

    public void setNativeEventListener(NativeEventListener listener) {
        nativeEventListener = listener;
    }

    public interface NativeEventListener {
        void onAdImpressed(View view);

        void onAdClicked(View view);
    }
}
