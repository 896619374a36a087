package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' NativeContentAdView.
 */
public class NativeContentAdView extends NativeAdView {
    private View logoView;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setLogoView(View view) {
        // The logo view gets no click listener here, unlike the real view's assets.
        logoView = view;
    }

    public void setNativeAd(NativeContentAd ad) {
        bind(ad);
    }
}
