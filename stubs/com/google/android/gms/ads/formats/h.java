package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' NativeAppInstallAdView, named h as the first commit names it.
 */
public class h extends NativeAdView {
    private View iconView;

    public h(Context context) {
        super(context);
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setNativeAd(g ad) {
        bind(ad);
    }
}
