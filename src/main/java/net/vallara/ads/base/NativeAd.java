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

    protected boolean useDefaultLayout(NativeAdContainer container) {
        return !supportsCustomLayout();
    }

    /**
     * True when the container lacks a view the vendor requires; such an ad is not bound.
     */
    public boolean hasMissingViews(NativeAdContainer container) {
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
        return contentView;
    }

    /**
     * Called once the container shows the ad, for vendors that track the view.
     */
    protected void registerContainer(NativeAdContainer container) {
    }

    public void setListener(Listener listener) {
        updateListener = listener;
    }

    /**
     * Tells the listener that the ad's assets changed.
     */
    protected void notifyAdUpdated() {
        if (updateListener != null) {
            updateListener.onAdUpdated(this);
        }
    }

    public interface Listener {
        void onAdUpdated(Ad ad);
    }
}
