/*
 * Wraps a loaded Facebook InterstitialAd so the base interstitial class can show it and receive
 * display, dismiss and click events. The constructor swaps in its own listener, so the SDK's load
 * and error callbacks do nothing here. show checks that the SDK reports the ad loaded before
 * calling it, and isExpired adds the SDK's invalidated flag to the base expiry rule.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.Logger;

public class FacebookInterstitialAd extends net.vallara.ads.base.InterstitialAd {
    private InterstitialAd interstitialAd;
    private InterstitialAdListener interstitialListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            Logger.info("AcbFBInterstitialAd", "onInterstitialDisplayed(), Ad display");
            // notifyDisplayed is also called from onLoggingImpression below.
            notifyDisplayed();
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            Logger.info("AcbFBInterstitialAd", "onInterstitialDismissed(), user closed the Ad");
            notifyClosed();
        }

        @Override
        public void onError(Ad ad, AdError adError) {

        }

        @Override
        public void onAdLoaded(Ad ad) {

        }

        @Override
        public void onAdClicked(Ad ad) {
            Logger.info("AcbFBInterstitialAd", "onAdClicked(), user click the Ad");
            notifyClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            notifyDisplayed();
        }
    };

    public FacebookInterstitialAd(VendorConfig request, InterstitialAd interstitialAd) {
        super(request);
        this.interstitialAd = interstitialAd;
        this.interstitialAd.setAdListener(interstitialListener);
    }

    @Override
    protected void show(Activity activity) {
        Logger.info("AcbFBInterstitialAd", "show(), interstitialAd = " + interstitialAd);
        // A null ad makes show return without any failure notification.
        if (interstitialAd == null) {
            return;
        }

        Logger.info("AcbFBInterstitialAd", "showAd(), interstitialAd.isLoaded() = " + interstitialAd.isAdLoaded());
        try {
            // show() is only called when the SDK reports the ad loaded. Otherwise the show fails.
            if (interstitialAd.isAdLoaded()) {
                interstitialAd.show();
                return;
            }
            // Reached when the SDK says the ad is not loaded, so the caller learns the show did
            // not happen.
            notifyShowFailed(AdErrors.of("Facebook Interstitial", "ad not loaded"));
        } catch (Throwable e) {
            e.printStackTrace();
            notifyShowFailed(AdErrors.of(9));
        }

    }

    @Override
    public boolean isExpired() {
        Logger.debug("AcbFBInterstitialAd", "ad is invalidated " + interstitialAd.isAdInvalidated());
        // Expired if the SDK marks the ad invalidated or the base rule says so.
        return interstitialAd != null ? (interstitialAd.isAdInvalidated() || super.isExpired()) : super.isExpired();
    }
}
