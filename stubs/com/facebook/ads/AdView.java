package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.facebook.bidding.FBAdBidResponse;

/**
 * Stand-in for Facebook Audience Network's banner AdView. A load for its placement id, or from a
 * bid payload made for that placement, answers on the main looper; the view then logs an
 * impression, posted to the main looper, once it is attached to a window and reports a click
 * when tapped.
 */
public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loaded;
    private boolean impressionLogged;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight((int) (adSize.height * context.getResources().getDisplayMetrics().density));
        setOnClickListener(v -> {
            if (loaded && adListener != null) {
                adListener.onAdClicked(this);
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Makes no network request: only an empty placement id fails. The real view fetches from
     * Audience Network and can fail for no fill.
     */
    public void loadAd() {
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

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mainHandler.post(() -> {
            if (loaded && !impressionLogged && adListener != null) {
                impressionLogged = true;
                adListener.onLoggingImpression(this);
            }
        });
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
