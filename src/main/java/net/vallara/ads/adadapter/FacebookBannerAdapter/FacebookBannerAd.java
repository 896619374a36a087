/*
 * Wraps a loaded Facebook AdView as an ExpressAd. The constructor replaces the loading listener
 * with one that forwards clicks and impressions, getView hands out the view, and release destroys
 * it on the main thread.
 */
package net.vallara.ads.adadapter.FacebookBannerAdapter;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;

import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.common.util.Logger;

public class FacebookBannerAd extends ExpressAd {
    private com.facebook.ads.AdView adView;

    public FacebookBannerAd(VendorConfig request, com.facebook.ads.AdView adView) {
        super(request);
        this.adView = adView;
        this.adView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {
                notifyClicked();
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                notifyDisplayed();
            }
        });
    }

    @Override
    public View getView(Context context) {
        return adView;
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        // Posted to the main handler so teardown runs on that thread whichever thread calls
        // release; the null check makes a repeated release a no-op.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView.destroy();
                    adView.setAdListener(null);
                    adView = null;
                }
            }
        });
    }

    @Override
    public boolean isExpired() {
        Logger.debug("AcbFacebookBannerAd", "ad is invalidated " + (adView != null && adView.isAdInvalidated()));
        // Expired when the SDK reports the view invalidated or the base rule says so; after
        // release the view is null and only the base rule applies.
        return adView != null ? (adView.isAdInvalidated() || super.isExpired()) : super.isExpired();
    }
}
