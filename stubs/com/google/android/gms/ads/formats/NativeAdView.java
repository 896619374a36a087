package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Mobile Ads' NativeAdView: the frame that holds a native ad's asset views and
 * the ad bound to them.
 */
public abstract class NativeAdView extends FrameLayout {
    protected View headlineView;
    protected View bodyView;
    protected View callToActionView;
    protected MediaView mediaView;
    protected NativeAd nativeAd;

    NativeAdView(Context context) {
        super(context);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    /** Binds the ad: a tap on one of its asset views is its click, reported to its loader's AdListener. */
    void bind(NativeAd ad) {
        nativeAd = ad;
        // Only clicks are wired here; the real view also records the ad's impression.
        for (View view : new View[]{headlineView, bodyView, callToActionView, mediaView}) {
            if (view != null) {
                view.setOnClickListener(v -> nativeAd.adListener.onAdClicked());
            }
        }
    }
}
