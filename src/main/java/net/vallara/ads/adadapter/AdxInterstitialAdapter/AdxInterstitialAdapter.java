/*
 * Ad Exchange interstitial adapter that keeps all loading and showing behaviour of
 * DfpInterstitialAdapter and overrides only SDK startup, the initialized check and the default
 * config. The library availability check is delegated to the DFP adapter. Initialization and its
 * state go through AdmobSdkHelper.
 */
package net.vallara.ads.adadapter.AdxInterstitialAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.DfpInterstitialAdapter.DfpInterstitialAdapter;
import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.ThreadManager;

public class AdxInterstitialAdapter extends DfpInterstitialAdapter {
    public AdxInterstitialAdapter(Context context, VendorConfig adSpace) {
        super(context, adSpace);
    }

    public static boolean initSDK(final Context context) {
        return DfpInterstitialAdapter.initSDK(context);
    }

    public static void initializeSDK(final Application application, final Runnable initializeRunnable) {
        AdmobSdkHelper.initialize(application, initializeRunnable, ThreadManager.getInstance().getWorkHandler());
    }


    @Override
    protected boolean isSdkInitialized() {
        return AdmobSdkHelper.isInitialized();
    }



    @Override
    public void configure() {
        // Defaults are 3600 (1 * 60 * 60), 100 and 5, replacing those the DFP parent's configure
        // would apply.
        vendorConfig.setDefaults(1 * 60 * 60, 100, 5);
    }
}
