/*
 * Base for ads that give the app a view, made for the given context, to place inside its own
 * layout.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

/**
 * An ad shown as a view inside the app's layout (banners and native ads bound to a layout).
 */
public abstract class ExpressAd extends Ad {

    public ExpressAd(VendorConfig config) {
        super(config);
    }

    public abstract View getView(Context context);
}
