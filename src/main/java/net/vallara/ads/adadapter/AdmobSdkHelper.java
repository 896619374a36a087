/*
 * Starts Google Mobile Ads once. If the SDK is already started, initialize runs the callback at
 * once. Otherwise it queues the start on the background handler and posts the callback back
 * afterwards, whether the start worked or not. The initialized flag is guarded by the class lock,
 * which both the static synchronized methods and the background task take.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.MobileAds;

import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.Logger;

/**
 * Starts Google Mobile Ads at most once per process for the Admob, DFP and ADX adapters, which
 * share its state. The app id is read from adAdapter/admob/appid.
 */
public class AdmobSdkHelper {
    /**
     * While set, loads are refused without GDPR consent. Nothing sets it, so it stays false.
     */
    public static boolean huaweiGdprRequired = false;
    private static boolean initialized = false;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * Same callback contract as the MoPub helper: it runs synchronously when already initialized,
     * otherwise it is posted back to the calling thread after the background attempt.
     */
    public static synchronized void initialize(final Application application, final Runnable callback, Handler backgroundHandler) {
        if (initialized) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        final String appId = ConfigManager.getString("", new String[]{"adAdapter", "admob", "appid"});
        // Created on the calling thread, so it binds to that thread's Looper; initialize must be
        // called from a thread that has one.
        final Handler callerHandler = new Handler();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (AdmobSdkHelper.class) {
                        // Checked again under the lock, because several calls made before the
                        // first start finishes each queue a task. With an empty app id nothing is
                        // attempted and the flag stays false, so a later call tries again.
                        if (!initialized && !TextUtils.isEmpty(appId)) {
                            String traceId = FirebaseTraceManager.startTraceWithAttribute("adapter_init", "vendor", "ADMOB");
                            try {
                                // initialized takes whatever the start call returns, and the trace
                                // brackets only that call, ending even if it throws.
                                initialized = MobileAds.initialize(application, appId);
                            } finally {
                                FirebaseTraceManager.endTrace(traceId);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Failures are logged and reported. The report itself is guarded, so it cannot
                    // keep the callback from being posted in the finally block.
                    Logger.info("AdmobAdCommon", "init exception: " + Log.getStackTraceString(e));
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable ignored) {
                    }
                } finally {
                    if (callback != null) {
                        callerHandler.post(callback);
                    }
                }
            }
        });
    }

    /**
     * Called right before an ad of the vendor is shown. Google's ads need nothing prepared.
     */
    public static void prepareShow(VendorConfig config) {
    }
}
