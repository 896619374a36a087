package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

import java.util.List;

import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.NativeAdContainer;

/**
 * An ad delivered as assets (texts and image urls) that the app lays out itself. Binding it to a
 * NativeAdContainer goes through the hooks below, which the vendors' ads override.
 */
public abstract class NativeAd extends Ad {
    /**
     * Option bits the vendor's ad handles itself.
     */
    protected int extraOption;
    private int options;

    public NativeAd(VendorConfig config) {
        super(config);
    }

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getBody();

    public abstract String getIconUrl();

    public abstract String getImageUrl();

    public abstract String getCallToAction();

    public String getAdvertiser() {
        return "";
    }

    public boolean isValid() {
        return !isReleased();
    }

    /**
     * Whether the vendor lays the app's own layout out in its ad view (buildAdView).
     */
    public boolean supportsCustomLayout() {
        return false;
    }

    protected boolean useDefaultLayout(NativeAdContainer container) {
        return !supportsCustomLayout();
    }

    /**
     * The view that shows the ad: the vendors that need their own view wrap the content in it.
     */
    public View buildAdView(NativeAdContainer container, Context context, View contentView) {
        return contentView;
    }

    /**
     * Puts the vendor's media into the primary view; by default the primary view shows the image.
     */
    protected void fillPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {
    }

    public void preloadMedia() {
    }

    public boolean isMissingRequiredViews(NativeAdContainer container) {
        return false;
    }

    protected void registerContainer(NativeAdContainer container) {
    }

    /**
     * A tap on one of the clickable views is a click on the ad.
     */
    protected void registerViewForInteraction(View containerView, List<View> clickableViews) {
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyClicked();
                }
            });
        }
    }

    public void unregisterViews() {
    }

    /**
     * Turns option bits on or off and tells the listener.
     */
    public void applyOptions(int options, boolean enabled, OptionsListener listener) {
        this.options = enabled ? this.options | options : this.options & ~options;
        if (listener != null) {
            listener.onOptionsApplied(this.options);
        }
    }

    protected void handleResume() {
    }

    protected void handlePause() {
    }

    public interface OptionsListener {
        void onOptionsApplied(int options);
    }
}
