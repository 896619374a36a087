/*
 * Forwards a load to MopubSdkHelper.loadBidding with this adapter and its vendor entry, then
 * starts the bidding adapters; all the loading work lives in those calls.
 */
package net.vallara.ads.adadapter.MopubInterstitialAdapter;

import android.content.Context;

import net.vallara.ads.adadapter.MopubSdkHelper;
import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.VendorConfig;

/**
 * A MoPub interstitial placement filled by the bidding vendors listed in its "biddingIds" extras: the
 * first ad one of them loads is this adapter's result.
 */
public class MopubInterstitialAdapter extends AdAdapter {

    public MopubInterstitialAdapter(Context context, VendorConfig config) {
        super(context, config);
    }

    @Override
    protected void onLoad() {
        MopubSdkHelper.loadBidding(context, vendorConfig, this);
        loadBiddingAdapters();
    }
}
