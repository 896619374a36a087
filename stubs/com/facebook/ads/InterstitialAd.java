package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.facebook.bidding.FBAdBidResponse;

import java.util.EnumSet;

/**
 * Stand-in for Facebook Audience Network's InterstitialAd. A load for its placement id, or from a
 * bid payload made for that placement, answers on the main looper. Show puts the ad up full
 * screen and reports it displayed and its impression; a tap is a click; it is dismissed after
 * DISPLAY_MILLIS or when closed.
 */
public class InterstitialAd implements Ad {
    public static final long DISPLAY_MILLIS = 5000;

    private final Context context;
    private final String placementId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener adListener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(EnumSet<CacheFlag> cacheFlags) {
        // Any non-empty placement id loads at once here, with no network request and the cache
        // flags ignored; the real SDK fetches an ad and can fail, for instance with no fill.
        answer(TextUtils.isEmpty(placementId) ? "No placement id" : null);
    }

    public void loadAdFromBid(String bidPayload) {
        answer(FBAdBidResponse.isBidFor(bidPayload, placementId) ? null : "Invalid bid payload");
    }

    private void answer(final String errorMessage) {
        mainHandler.post(() -> {
            if (destroyed || adListener == null) {
                return;
            }
            loaded = errorMessage == null;
            if (loaded) {
                adListener.onAdLoaded(this);
            } else {
                adListener.onError(this, new AdError(errorMessage));
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        final Dialog screen = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        View creative = new View(context);
        creative.setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdClicked(this);
            }
        });
        screen.setContentView(creative);
        screen.setOnDismissListener(dialog -> {
            if (adListener != null) {
                adListener.onInterstitialDismissed(this);
            }
        });
        screen.show();
        mainHandler.post(() -> {
            if (adListener != null) {
                adListener.onInterstitialDisplayed(this);
                adListener.onLoggingImpression(this);
            }
        });
        mainHandler.postDelayed(screen::dismiss, DISPLAY_MILLIS);
        return true;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        adListener = null;
    }
}
