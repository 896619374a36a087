/*
 * Shows a native ad as an interstitial by reusing ExpressInterstitialAd's full-screen dialog and
 * click forwarding, with a NativeInterstitialView built from the ad's assets in place of an
 * express view. The native ad is kept in its own field because the base class holds it only as Ad.
 */
package net.vallara.ads.interstitialad.NativeInterstitial;

import android.app.Activity;

import net.vallara.ads.base.NativeAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeInterstitialView;

/**
 * A native ad shown as an interstitial: its assets laid out by NativeInterstitialView in a
 * full-screen dialog.
 */
public class NativeInterstitialAd extends ExpressInterstitialAd {
    private final NativeAd nativeAd;

    public NativeInterstitialAd(VendorConfig config, NativeAd nativeAd) {
        super(config, nativeAd);
        this.nativeAd = nativeAd;
    }

    @Override
    protected void show(Activity activity) {
        // A fresh layout is built on every show.
        showFullScreen(activity, new NativeInterstitialView(activity, nativeAd));
    }
}
