/*
 * Loads Facebook banners either directly by placement ID or from a bid fetched earlier. requestBid
 * maps the configured banner size to a bid format and starts a timeout timer. A successful
 * response is stored in bidResponse and its price reported, and a second timer later reports a
 * loss if it goes unused. onLoad creates an AdView and, when bidding is enabled, consumes that
 * stored response; adListener turns the result into a FacebookBannerAd or a failure. release
 * destroys a view still held and reports a loss for an unused bid.
 */
package net.vallara.ads.adadapter.FacebookBannerAdapter;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.BidListener;
import net.vallara.ads.base.BidNotifier;
import net.vallara.ads.base.BiddingAdapter;
import net.vallara.ads.base.NetworkUtils;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.timer.DelayTimer;
import net.vallara.ads.common.util.Logger;

public class FacebookBannerAdapter extends AdAdapter implements BiddingAdapter {
    private AdView adView = null;
    /**
     * Set only by a successful bid callback and cleared when onLoad consumes it, when the expiry
     * timer fires, or in release, so a non-null value means an unused bid.
     */
    private FBAdBidResponse bidResponse;
    /**
     * Copied from the response before it is cleared, because onAdLoaded needs the price after
     * bidResponse is already null.
     */
    private double bidPrice;
    private boolean isBidding = false;
    private String requestKey;
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 15) {
            Logger.error("Failed to Create Ad, The Android version wasn't supported! Mopub support version is 16");
            return false;
        }
        return true;
    }

    /**
     * Marks the load start and opens a trace whose key is kept in requestKey so the error callback
     * can close it.
     */
    private void prepareRequest() {
        markLoadStart();
        requestKey = FirebaseTraceManager.startTraceWithAttribute("adapter_request_async", "vendor", "FACEBOOKBIDBANNER");
    }
    private AdListener adListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            FirebaseTraceManager.endTrace(requestKey);
            Logger.debug(FacebookBannerAdapter.class.getName(), "adLoader onFailure : " + adError.getErrorMessage());
            notifyLoadFailed(AdErrors.of("Facebook Banner", adError.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // The adapter must still hold the view and the SDK must pass an ad; otherwise the load
            // is reported as failed instead of producing an empty wrapper.
            if (adView != null && ad != null) {
                Logger.info("FacebookBannerAdapter", "onAdLoaded(), Load Success, Facebook!");
                FacebookBannerAd bannerAd = new FacebookBannerAd(vendorConfig, adView);
                if (isBidding) {
                    bannerAd.setBidPrice((float) bidPrice);
                }
                List adList = new ArrayList<>();
                adList.add(bannerAd);
                // The view now belongs to the wrapper, so the field is cleared before notifying
                // and release will not destroy a view that was handed out.
                adView = null;
                notifyAdsLoaded(adList);
            } else {
                Logger.info("FacebookBannerAdapter", "onAdLoaded(), Load Success, But The ad is Null, Return!");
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
    public  FacebookBannerAdapter(Context context, VendorConfig request) {
        super(context, request);
    }

    @Override
    public void configure() {
        vendorConfig.setBannerDefaults(3600, 20, 5, 30);
    }

    @Override
    public void onLoad() {
        // Placement ID 0 is the ad unit for non-bid loads; ID 1, if present and non-empty, is
        // registered as a test device only in debug builds.
        if (vendorConfig.getPlacementIds().length < 1) {
            Logger.error("FacebookBanner Adapter onLoad() must have PlacementId");
            notifyLoadFailed(AdErrors.of(15));
            return;
        }
        if (NetworkUtils.isNetworkAllowed(context, vendorConfig.getNetworkRequirement())) {
            VendorConfig.Size size = vendorConfig.getBannerSize();
            AdSize facebookAdSize;
            // Only 300x250 and 320x50 map to Facebook sizes; any other size, e.g. 728x90, fails
            // before a view is created.
            if (size.getWidth() == 300 && size.getHeight() == 250) {
                facebookAdSize = AdSize.RECTANGLE_HEIGHT_250;
            } else if (size.getWidth() == 320 && size.getHeight() == 50){
                facebookAdSize = AdSize.BANNER_HEIGHT_50;
            } else {
                notifyLoadFailed(AdErrors.of(16));
                return;
            }
            try {
                isBidding = vendorConfig.isBidEnabled();
                // With bidding on, a load needs a response from an earlier successful requestBid,
                // and the placement ID then comes from that response rather than from config.
                if (isBidding && bidResponse == null) {
                    notifyLoadFailed(AdErrors.of("FacebookBidBanner", "facebook bid response is null"));
                    return;
                }
                adView = new AdView(context, isBidding ? bidResponse.getPlacementId() : vendorConfig.getPlacementIds()[0], facebookAdSize);
                adView.setAdListener(adListener);
                // Runs after the listener is attached and before the load call, so requestKey is
                // set by the time the SDK is asked to load.
                prepareRequest();
                if (Logger.isDebug() && vendorConfig.getPlacementIds().length > 1 && !TextUtils.isEmpty(vendorConfig.getPlacementIds()[1])) {
                    AdSettings.addTestDevice(vendorConfig.getPlacementIds()[1]);
                }
                if (isBidding) {
                    // The price is saved and the win reported before loading, then the response is
                    // cleared, so one bid feeds at most one load and the expiry timer finds
                    // nothing to report as lost.
                    bidPrice = bidResponse.getPrice();
                    bidResponse.notifyWin();
                    adView.loadAdFromBid(bidResponse.getPayload());
                    bidResponse = null;
                } else {
                    adView.loadAd();
                }
            } catch (Throwable e) {
                // Any exception, including one from the AdView constructor, becomes a load failure
                // carrying the stack trace.
                notifyLoadFailed(AdErrors.of(9, "Unexpected exception " + (e == null ? "exception=null" : Log.getStackTraceString(e))));
            }
        } else {
            notifyLoadFailed(AdErrors.of(14));
        }
    }

    @Override
    public void release() {
        super.release();
        // Only a view whose load has not completed is still held here; a view already wrapped was
        // cleared in onAdLoaded.
        if (adView != null) {
            adView.destroy();
            adView.setAdListener(null);
            adView = null;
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
        // The bidding app ID comes from remote config; an empty value or no placement ID fails the
        // bid at once.
        String placementId = ConfigManager.getString("", new String[]{"adAdapter", "facebookbanner", "appid"});
        if (TextUtils.isEmpty(placementId) || vendorConfig.getPlacementIds().length <= 0) {
            adCallback.notifyBidFailed(this, AdErrors.of(15));
            return;
        }
        FBAdBidFormat fbAdBidFormat;
        VendorConfig.Size size = vendorConfig.getBannerSize();
        if (size.getWidth() == 300 && size.getHeight() == 250) {
            fbAdBidFormat = FBAdBidFormat.BANNER_HEIGHT_250;
        } else if (size.getWidth() == 320 && size.getHeight() == 50){
            fbAdBidFormat = FBAdBidFormat.BANNER_HEIGHT_50;
        } else {
            adCallback.notifyBidFailed(this, AdErrors.of(16));
            return;
        }
        // Cancels any earlier timer so a stale timeout cannot fail this new bid.
        if (bidTimer != null) {
            bidTimer.cancel();
        }
        bidTimer = new DelayTimer();
        // Reports the bid as failed if no response arrives within getBidTimeout; the response
        // callback cancels this timer first.
        bidTimer.start(new Runnable() {
            @Override
            public void run() {
                adCallback.notifyBidFailed(FacebookBannerAdapter.this, AdErrors.of(19));
            }
        }, getBidTimeout());

        FBAdBidRequest fbAdBidRequest = new FBAdBidRequest(context, placementId, vendorConfig.getPlacementIds()[0], fbAdBidFormat);
        // Bound to the calling thread's looper; the expiry timer later runs its loss report
        // through it.
        final Handler handler = new Handler();
        fbAdBidRequest.getFBBid(new FBAdBidRequest.BidResponseCallback() {
            @Override
            public void handleBidResponse(FBAdBidResponse fbAdBidResponse) {
                if (bidTimer != null) {
                    bidTimer.cancel();
                    bidTimer = null;
                }
                if (!fbAdBidResponse.isSuccess()) {
                    adCallback.notifyBidFailed(FacebookBannerAdapter.this, AdErrors.of(vendorConfig.getVendorName(), "bid Fail"));
                    return;
                }
                bidResponse = fbAdBidResponse;
                adCallback.notifyBidSucceeded(FacebookBannerAdapter.this, bidResponse.getPrice());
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
                }, handler, ConfigManager.getInt(1800000, new String[]{"adAdapter", "facebookbidbanner", "bidresponseexpiretime"}));
            }
        });
    }

    @Override
    public double getBidPrice() {
        // -1 means no unused bid response is held, e.g. before any bid or after onLoad consumed
        // it.
        return bidResponse == null ? -1 : bidResponse.getPrice();
    }
}
