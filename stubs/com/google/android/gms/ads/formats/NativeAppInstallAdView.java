package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' NativeAppInstallAdView.
 */
public class NativeAppInstallAdView extends NativeAdView {
    private View iconView;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setIconView(View view) {
        // The icon view gets no click listener here, unlike the real view's assets.
        iconView = view;
    }

    public void setNativeAd(NativeAppInstallAd ad) {
        bind(ad);
    }
}
