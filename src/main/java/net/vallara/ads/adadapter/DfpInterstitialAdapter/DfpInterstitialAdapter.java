/*
 * Adds no behavior of its own: the constructor hands the context and vendor entry to the Admob
 * interstitial adapter, which does all the loading and showing.
 */
package net.vallara.ads.adadapter.DfpInterstitialAdapter;

import android.content.Context;

import net.vallara.ads.adadapter.AdmobInterstitialAdapter.AdmobInterstitialAdapter;
import net.vallara.ads.base.VendorConfig;

/**
 * Ad Manager (DFP) interstitials load through the Google Mobile Ads SDK exactly as the Admob
 * interstitial adapter loads them; ADX builds on this adapter.
 */
public class DfpInterstitialAdapter extends AdmobInterstitialAdapter {

    public DfpInterstitialAdapter(Context context, VendorConfig config) {
        super(context, config);
    }
}
