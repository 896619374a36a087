package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' NativeContentAdView, named j as the first commit names it.
 */
public class j extends NativeAdView {
    private View logoView;

    public j(Context context) {
        super(context);
    }

    public void setLogoView(View view) {
        logoView = view;
    }

    public void setNativeAd(i ad) {
        bind(ad);
    }
}
