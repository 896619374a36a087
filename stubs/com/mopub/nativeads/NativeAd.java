package com.mopub.nativeads;

import android.view.View;

/**
 * Stand-in for MoPub's NativeAd: a loaded ad with its BaseNativeAd, whose impressions and clicks
 * it passes on to its MoPubNativeEventListener.
 */
public class NativeAd {
    private final BaseNativeAd baseNativeAd;
    private MoPubNativeEventListener eventListener;

    NativeAd(BaseNativeAd baseNativeAd) {
        this.baseNativeAd = baseNativeAd;
        baseNativeAd.setNativeEventListener(new BaseNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed(View view) {
                if (eventListener != null) {
                    eventListener.onImpression(view);
                }
            }

            @Override
            public void onAdClicked(View view) {
                if (eventListener != null) {
                    eventListener.onClick(view);
                }
            }
        });
    }

    public BaseNativeAd getBaseNativeAd() {
        return baseNativeAd;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        eventListener = listener;
    }

    public void destroy() {
        // Leaves the base ad alive; MoPub's destroy also destroys its BaseNativeAd.
        eventListener = null;
    }

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);
    }
}
