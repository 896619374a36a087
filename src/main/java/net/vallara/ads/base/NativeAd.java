/*
 * Base for native ads, whose vendor subclasses supply texts and image urls and may override the
 * hooks that NativeAdContainer.bind calls. Those hooks are fillPrimaryView, hasMissingViews,
 * registerClickableViews, buildAdView and registerContainer. By default they load the main image
 * from its url, accept any container, make each asset view report a click, and keep the app's
 * content view as the shown view. Option bits are kept in options and changed through
 * applyOptions.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

import java.util.List;

import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.NativeAdContainer;

/**
 * An ad delivered as assets (texts and image urls) that the app lays out itself.
 */
public abstract class NativeAd extends Ad {
    /**
     * Option bits the vendor's ad applies itself.
     */
    protected int extraOption;
    /**
     * Bit set of the options turned on through applyOptions; starts at 0.
     */
    private int options;
    private Listener updateListener;

    public NativeAd(VendorConfig config) {
        super(config);
    }

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getBody();

    public abstract String getIconUrl();

    public abstract String getImageUrl();

    public abstract String getCallToAction();

    /**
     * Whether the ad can be shown in an app layout of the vendor's own views.
     */
    public boolean supportsCustomLayout() {
        return false;
    }

    /**
     * Who placed the ad ("" when the vendor does not say).
     */
    public String getAdvertiser() {
        return "";
    }

    public boolean isValid() {
        // Valid until the ad is released.
        return !isReleased();
    }

    /**
     * Fetches the media ahead of showing, for vendors that hold it themselves.
     */
    public void preloadMedia() {
    }

    /**
     * Turns option bits on or off and tells the listener the options now on.
     */
    public void applyOptions(int options, boolean enabled, OptionsListener listener) {
        // Example: with options 0b01, applying 0b10 enabled gives 0b11, and then applying 0b01
        // disabled gives 0b10.
        this.options = enabled ? this.options | options : this.options & ~options;
        if (listener != null) {
            // The listener gets the full set now on, not only the bits just changed.
            listener.onOptionsApplied(this.options);
        }
    }

    /**
     * Resume and pause of the ad's media, for vendors that play it themselves.
     */
    protected void handleResume() {
    }

    protected void handlePause() {
    }

    protected boolean useDefaultLayout(NativeAdContainer container) {
        // The default layout is used exactly when the ad does not support a custom one.
        return !supportsCustomLayout();
    }

    /**
     * True when the container lacks a view the vendor requires; such an ad is not bound.
     */
    public boolean hasMissingViews(NativeAdContainer container) {
        // False by default, so bind goes on to register the clicks and the ad view.
        return false;
    }

    /**
     * Shows the main image; vendors with a media view of their own attach it instead.
     */
    protected void fillPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {
        primaryView.loadImage(getImageUrl());
    }

    /**
     * A tap on any of the views is the ad's click.
     */
    protected void registerClickableViews(View containerView, List<View> clickableViews) {
        for (View view : clickableViews) {
            // setOnClickListener replaces any listener the view had, so a view that already
            // handled taps now only reports the ad click.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyClicked();
                }
            });
        }
    }

    /**
     * The view that the container shows: the content view, or the vendor's view wrapping it.
     */
    public View buildAdView(NativeAdContainer container, Context context, View contentView) {
        // Returning contentView unchanged means bind adds the app's content view back at index 0.
        return contentView;
    }

    /**
     * Called once the container shows the ad, for vendors that track the view.
     */
    protected void registerContainer(NativeAdContainer container) {
    }

    /**
     * Undoes registerContainer's tracking.
     */
    public void unregisterViews() {
    }

    public void setListener(Listener listener) {
        updateListener = listener;
    }

    public interface OptionsListener {
        void onOptionsApplied(int options);
    }

    public interface Listener {
        void onAdUpdated(Ad ad);
    }
}
