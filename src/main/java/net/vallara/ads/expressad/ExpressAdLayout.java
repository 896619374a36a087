/*
 * RelativeLayout container for an express ad's view; the constructor passes only the context to
 * its superclass.
 */
package net.vallara.ads.expressad;

import android.content.Context;
import android.widget.RelativeLayout;

import net.vallara.ads.base.VendorConfig;

/**
 * The container an express ad's view is shown in while ExpressAdManager is enabled.
 */
public class ExpressAdLayout extends RelativeLayout {

    public ExpressAdLayout(Context context, VendorConfig config) {
        super(context);
    }
}
