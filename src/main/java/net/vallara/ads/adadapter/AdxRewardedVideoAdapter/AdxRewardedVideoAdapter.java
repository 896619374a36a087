/*
 * Ad Exchange rewarded-video adapter that keeps DfpRewardedVideoAdapter's loading and showing,
 * overriding only SDK startup, the initialized check and the default config. The availability
 * check goes to the DFP adapter, while initialization and its state use AdmobSdkHelper.
 */
package net.vallara.ads.adadapter.AdxRewardedVideoAdapter;

import android.app.Application;
import android.content.Context;

import net.vallara.ads.adadapter.DfpRewardedVideoAdapter.DfpRewardedVideoAdapter;
import net.vallara.ads.adadapter.AdmobSdkHelper;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.ThreadManager;

public class AdxRewardedVideoAdapter extends DfpRewardedVideoAdapter {

    public AdxRewardedVideoAdapter(Context context, VendorConfig adSpace) {
        super(context, adSpace);
    }

    public static boolean initSDK(final Context context) {
        return DfpRewardedVideoAdapter.initSDK(context);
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
        // Defaults are 1800 (30 * 60), -1 and -1, matching the AdMob rewarded adapter.
        vendorConfig.setDefaults(30 * 60, -1, -1);
    }

}
