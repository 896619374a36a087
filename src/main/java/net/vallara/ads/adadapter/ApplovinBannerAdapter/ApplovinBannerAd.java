/*
 * Holds one loaded AppLovin banner view as an ExpressAd. The constructor attaches a click listener
 * that forwards clicks to notifyClicked. getView returns that same view on every call, whatever
 * context is passed. releaseResources detaches the listener and destroys the view, so the view is
 * not usable after release.
 */
package net.vallara.ads.adadapter.ApplovinBannerAdapter;

import android.content.Context;
import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;

import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.Logger;

public class ApplovinBannerAd extends ExpressAd {
    private AppLovinAdView adView;

    public ApplovinBannerAd(VendorConfig config, AppLovinAdView adView) {
        super(config);
        this.adView = adView;

        // The listener is attached at construction, so clicks are reported from the moment the
        // adapter wraps the loaded view.
        adView.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                Logger.debug("AcbApplovinBannerAd", "Banner Clicked");
                notifyClicked();
            }
        });
    }

    @Override
    public View getView(Context context) {
        return adView;
    }

    @Override
    protected void releaseResources(){
        super.releaseResources();
        // The listener is cleared before destroy, so the destroyed view no longer holds a callback
        // into this ad.
        if (adView != null) {
            adView.setAdClickListener(null);
            adView.destroy();
        }
    }
}
