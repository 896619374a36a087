package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd. A load for an ad unit id answers on the main
 * looper; show puts the ad up full screen, reports opened and impression, a tap on it leaves the
 * application (the click) and it closes after DISPLAY_MILLIS or when dismissed.
 */
public class InterstitialAd {
    public static final long DISPLAY_MILLIS = 5000;
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(final AdRequest request) {
        Log.i("Ads", "Ad request for " + adUnitId + ": " + request);
        mainHandler.post(() -> {
            // Any non-empty ad unit id loads here with no request sent; the real SDK can fail, for
            // instance with no fill.
            loaded = !TextUtils.isEmpty(adUnitId);
            if (adListener == null) {
                return;
            }
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        final Dialog screen = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        View creative = new View(context);
        creative.setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdLeftApplication();
            }
        });
        screen.setContentView(creative);
        screen.setOnDismissListener(dialog -> {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
        screen.show();
        mainHandler.post(() -> {
            if (adListener != null) {
                adListener.onAdOpened();
                adListener.onAdImpression();
            }
        });
        mainHandler.postDelayed(screen::dismiss, DISPLAY_MILLIS);
    }
}
