package com.mopub.nativeads;

import android.net.Uri;
import android.view.View;

import java.util.EnumSet;

/**
 * Stand-in for MoPub's StaticNativeAd: the assets a request asked for, served for its ad unit.
 * prepare(view) tracks the view: an impression once it is on a window, a click when tapped;
 * clear(view) stops that.
 */
public class StaticNativeAd extends BaseNativeAd {
    private final String title;
    private final String text;
    private final String mainImageUrl;
    private final String iconImageUrl;
    private final String callToAction;
    private final String privacyClickThroughUrl;
    private boolean impressed;
    private boolean destroyed;

    private final View.OnAttachStateChangeListener impressionTracker = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            recordImpression(view);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
        }
    };

    StaticNativeAd(String adUnitId, EnumSet<RequestParameters.NativeAdAsset> assets) {
        // Assets are made up from the ad unit id here; MoPub's come from the ad response.
        String base = "https://ads.invalid/" + Uri.encode(adUnitId) + "/";
        title = assets.contains(RequestParameters.NativeAdAsset.TITLE) ? "Ad of " + adUnitId : null;
        text = assets.contains(RequestParameters.NativeAdAsset.TEXT) ? "Served for the ad unit " + adUnitId : null;
        mainImageUrl = assets.contains(RequestParameters.NativeAdAsset.MAIN_IMAGE) ? base + "image.png" : null;
        iconImageUrl = assets.contains(RequestParameters.NativeAdAsset.ICON_IMAGE) ? base + "icon.png" : null;
        callToAction = assets.contains(RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT) ? "Learn more" : null;
        privacyClickThroughUrl = base + "privacy";
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /** The stand-in has no privacy icon of its own: callers show MoPub's bundled one. */
    public String getPrivacyInformationIconImageUrl() {
        return null;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return privacyClickThroughUrl;
    }

    public void prepare(final View view) {
        view.setOnClickListener(v -> {
            if (!destroyed && nativeEventListener != null) {
                nativeEventListener.onAdClicked(v);
            }
        });
        view.addOnAttachStateChangeListener(impressionTracker);
        if (view.isAttachedToWindow()) {
            recordImpression(view);
        }
    }

    /**
     * An impression counts once the view is on a window; MoPub waits until half the view has been
     * visible for a second.
     */
    private void recordImpression(View view) {
        if (!impressed && !destroyed && nativeEventListener != null) {
            impressed = true;
            nativeEventListener.onAdImpressed(view);
        }
    }

    public void clear(View view) {
        view.setOnClickListener(null);
        view.removeOnAttachStateChangeListener(impressionTracker);
    }

    public void destroy() {
        destroyed = true;
        nativeEventListener = null;
    }
}
