/*
 * Express ad with no vendor behind it. Each getView call builds a new centered TextView labelled
 * with the placement name from the vendor config.
 */
package net.vallara.ads.fake;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.base.VendorConfig;

/**
 * The fake express ad: a view naming the placement.
 */
public class FakeAd extends ExpressAd {

    public FakeAd(VendorConfig config) {
        super(config);
    }

    @Override
    public View getView(Context context) {
        // A new view on every call, so two calls give two separate views, and each can have its
        // own parent.
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText("Test Ad: " + config.getPlacementName());
        return view;
    }
}
