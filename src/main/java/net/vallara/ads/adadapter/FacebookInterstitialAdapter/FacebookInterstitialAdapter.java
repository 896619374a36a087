/*
 * Loads Facebook interstitials either directly by placement ID or from a bid obtained earlier.
 * requestBid starts a timeout timer, asks the bidding SDK for an interstitial bid, and on success
 * keeps the response in bidResponse, reports its price, and arms a second timer that reports a
 * loss if the response goes unused. onLoad consumes that response when bidding is enabled,
 * reporting the win and loading from its payload, or otherwise loads by the first placement ID
 * with all cache flags. adListener wraps the loaded ad in a FacebookInterstitialAd, and release
 * destroys any held ad and reports a loss for an unused bid.
 */
package net.vallara.ads.adadapter.FacebookInterstitialAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.BidListener;
import net.vallara.ads.base.BidNotifier;
import net.vallara.ads.base.BiddingAdapter;
import net.vallara.ads.base.NetworkUtils;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.timer.DelayTimer;
import net.vallara.ads.common.util.Logger;

public class FacebookInterstitialAdapter extends AdAdapter implements BiddingAdapter {
    private com.facebook.ads.InterstitialAd interstitialAd;
    /**
     * Non-null only between a successful bid response and its use by onLoad, its expiry, or
     * release.
     */
    private FBAdBidResponse bidResponse;
    private boolean isBidding;
    /**
     * Kept separately because bidResponse is cleared right after the load starts, before
     * onAdLoaded reads the price.
     */
    private double bidPrice;
    private String requestKey;
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 15) {
            Logger.info("FacebookInterstitialAdapter", "create Ad, FACEBOOK, SDK_INT < ICE_CREAM_SANDWICH_MR1, Return false!");
            return false;
        }
        return true;
    }

    /**
     * Marks the load start and opens a trace; both onError and onAdLoaded end it through
     * requestKey.
     */
    private void prepareRequest() {
        markLoadStart();
        requestKey = FirebaseTraceManager.startTraceWithAttribute("adapter_request_async", "vendor", "FACEBOOKINTERSTITIAL");
    }

    private InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {

        }

        @Override
        public void onError(Ad ad, AdError adError) {
            FirebaseTraceManager.endTrace(requestKey);
            notifyLoadFailed(AdErrors.of("Facebook Interstitial", adError.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(Ad ad) {
            FirebaseTraceManager.endTrace(requestKey);
            if (Logger.isDebug()) {
                Logger.info("FacebookInterstitialAdapter", "onAdLoaded(), ad = " + ad);
            }
            // A missing ad, or a field already cleared, turns the load into a failure rather than
            // handing out an empty wrapper.
            if (ad != null && interstitialAd != null) {
                Logger.info("FacebookInterstitialAdapter", "onAdLoaded(), Load Success, Facebook!");
                FacebookInterstitialAd interstitialAd_ = new FacebookInterstitialAd(vendorConfig, interstitialAd);
                if (isBidding) {
                    interstitialAd_.setBidPrice((float) bidPrice);
                }
                List adList = new ArrayList<>();
                adList.add(interstitialAd_);
                // Ownership passes to the wrapper, so the field is cleared and release no longer
                // destroys the ad being shown.
                interstitialAd = null;
                notifyAdsLoaded(adList);
            } else {
                Logger.info("FacebookInterstitialAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");
                notifyLoadFailed(AdErrors.of(20));
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    };
    public FacebookInterstitialAdapter(Context context, VendorConfig placementAdRequest) {
        super(context, placementAdRequest);
    }

    @Override
    public void configure() {
        vendorConfig.setDefaults(3600, 100, 5);
    }

    @Override
    public void onLoad() {
        // Checked before the bid branch, so even a bid load needs a configured placement ID.
        if (vendorConfig.getPlacementIds().length <= 0){
            Logger.error("Facebook Interstitial Adapter onLoad() must have plamentId");
            notifyLoadFailed(AdErrors.of(15));
            return;
        }
        if (NetworkUtils.isNetworkAllowed(context, vendorConfig.getNetworkRequirement())) {
            try {
                isBidding = vendorConfig.isBidEnabled();
                // Bid loads require a response from an earlier successful requestBid; without one
                // the load fails before any ad is created.
                if (isBidding && bidResponse == null) {
                    notifyLoadFailed(AdErrors.of("FacebookBidInterstitial", "facebook bid response is null"));
                    return;
                }
                interstitialAd = new InterstitialAd(context, isBidding ? bidResponse.getPlacementId() : vendorConfig.getPlacementIds()[0]);
                interstitialAd.setAdListener(adListener);
                prepareRequest();
                if (isBidding) {
                    // The price is saved and the win reported before loading, then the response is
                    // cleared so it serves one load only and the expiry timer finds nothing to
                    // report.
                    bidPrice = bidResponse.getPrice();
                    bidResponse.notifyWin();
                    interstitialAd.loadAdFromBid(bidResponse.getPayload());
                    bidResponse = null;
                } else {
                    interstitialAd.loadAd(CacheFlag.ALL);
                }

            } catch (Throwable e) {
                // Any exception from creating or loading the ad is reported as a load failure with
                // its stack trace.
                notifyLoadFailed(AdErrors.of(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
            }
        } else {
            notifyLoadFailed(AdErrors.of(14));
        }
    }

    @Override
    public void release() {
        super.release();
        if (interstitialAd != null) {
            // Only an ad not yet handed to a wrapper is still held here.
            interstitialAd.destroy();
        }
        if (bidResponse != null) {
            bidResponse.notifyLoss();
            bidResponse = null;
        }
    }

    private BidNotifier adCallback = new BidNotifier();
    @Override
    public void setBidListener(BidListener event) {
        adCallback.setListener(event);
    }

    @Override
    public void requestBid() {
        markBidStart();
        String placementId = ConfigManager.getString("", new String[]{"adAdapter", "facebookinterstitial", "appid"});
        // The bidding app ID comes from remote config; an empty value or no placement ID fails the
        // bid before any timer starts.
        if (TextUtils.isEmpty(placementId) || vendorConfig.getPlacementIds().length <= 0) {
            adCallback.notifyBidFailed(this, AdErrors.of(15));
            return;
        }
        if (bidTimer != null) {
            bidTimer.cancel();
        }
        bidTimer = new DelayTimer();
        // Bound to the caller's looper; the expiry timer later runs its loss report through it.
        final Handler handler = new Handler();
        // Fails the bid with a timeout if no response arrives within getBidTimeout; the response
        // callback cancels it first.
        bidTimer.start(new Runnable() {
            @Override
            public void run() {
                adCallback.notifyBidFailed(FacebookInterstitialAdapter.this, AdErrors.of(19));
            }
        }, getBidTimeout());
        FBAdBidRequest fbAdBidRequest = new FBAdBidRequest(context, placementId, vendorConfig.getPlacementIds()[0], FBAdBidFormat.INTERSTITIAL);
        fbAdBidRequest.getFBBid(new FBAdBidRequest.BidResponseCallback() {
            @Override
            public void handleBidResponse(FBAdBidResponse fbAdBidResponse) {
                if (bidTimer != null) {
                    bidTimer.cancel();
                    bidTimer = null;
                }
                if (!fbAdBidResponse.isSuccess()) {
                    adCallback.notifyBidFailed(FacebookInterstitialAdapter.this, AdErrors.of(vendorConfig.getVendorName(), "bid Fail"));
                    return;
                }
                bidResponse = fbAdBidResponse;
                adCallback.notifyBidSucceeded(FacebookInterstitialAdapter.this, bidResponse.getPrice());
                // Report a loss if the bid response is still unused when it expires
                bidTimer = new DelayTimer();
                bidTimer.startOn(new Runnable() {
                    @Override
                    public void run() {
                        if (bidResponse != null) {
                            bidResponse.notifyLoss();
                            bidResponse = null;
                        }
                    }
                }, handler, ConfigManager.getInt(1800000, new String[]{"adAdapter", "facebookbidinterstitial", "bidresponseexpiretime"}));
            }
        });
    }

    @Override
    public double getBidPrice() {
        // -1 means no unused bid response is held.
        return bidResponse == null ? -1 : bidResponse.getPrice();
    }
}
