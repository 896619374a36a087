/*
 * Base for full-screen ads; each subclass must show itself over the activity it is given.
 */
package net.vallara.ads.base;

import android.app.Activity;

/**
 * A full-screen ad shown over an activity.
 */
public abstract class InterstitialAd extends Ad {

    public InterstitialAd(VendorConfig config) {
        super(config);
    }

    @Override
    protected abstract void show(Activity activity);
}
