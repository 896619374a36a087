/*
 * Creates one view for each asset slot and adds it to a vertical, centered column in slot order.
 * Each view is handed to the matching NativeAdContainer setter. The column is then put in as
 * content, and the ad is bound under its vendor name.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.NativeAdContainer;
import net.vallara.ads.base.NativeAd;

/**
 * A full-screen layout of a native ad: icon, title, subtitle, body, main image and the call to
 * action, bound to the ad as the express path binds its container, so the ad tracks its taps.
 */
public class NativeInterstitialView extends NativeAdContainer {
    private final LinearLayout content;

    public NativeInterstitialView(Context context, NativeAd ad) {
        super(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // add returns its argument, so each view is put in the column and registered in one step.
        // Top to bottom the order is icon, title, subtitle, body, primary, action, ad-choice.
        setAdIconView(add(new AcbNativeAdIconView(context)));
        setAdTitleView(add(new TextView(context)));
        setAdSubTitleView(add(new TextView(context)));
        setAdBodyView(add(new TextView(context)));
        setAdPrimaryView(add(new AcbNativeAdPrimaryView(context)));
        setAdActionView(add(new Button(context)));
        setAdChoiceView(add(new FrameLayout(context)));
        addContentView(content);
        // Bound last, once every slot is set and the content is in place.
        bind(ad, ad.getConfig().getVendorName());
    }

    /**
     * Generic, so the returned view keeps its own type, such as Button, for the typed setters.
     */
    private <T extends View> T add(T view) {
        content.addView(view);
        return view;
    }
}
