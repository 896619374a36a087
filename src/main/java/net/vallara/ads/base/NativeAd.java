package net.vallara.ads.base;

/**
 * An ad delivered as assets (texts and image urls) that the app lays out itself.
 */
public abstract class NativeAd extends Ad {

    public NativeAd(VendorConfig config) {
        super(config);
    }

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract String getBody();

    public abstract String getIconUrl();

    public abstract String getImageUrl();

    public abstract String getCallToAction();
}
