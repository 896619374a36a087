package net.vallara.ads.base;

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
