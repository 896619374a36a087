/*
 * Starts the AppLovin SDK once per process. initialize runs the callback at once when the SDK is
 * started or no key is configured. Otherwise it queues the start on the background handler and
 * posts the callback back to the caller's thread once the start call returns, which can be before
 * the SDK reports ready. Two flags under the class lock track progress: initializing while the SDK
 * works, and initialized once its listener fires. getErrorMessage turns load error codes into log
 * text.
 */
package net.vallara.ads.adadapter;

import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinSdk;
import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.base.stats.FirebaseTraceManager;
import net.vallara.ads.common.util.Logger;

/**
 * Starts the AppLovin SDK at most once per process with the key in adAdapter/applovinbanner/sdkkey,
 * on the MoPub helper's pattern: initialized becomes true when the SDK reports it is ready.
 */
public class ApplovinSdkHelper {
    private static boolean initialized = false;
    /**
     * Set after the start call and cleared when the SDK's listener fires; while it is set, other
     * queued tasks skip the start.
     */
    private static boolean initializing = false;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void initialize(final Application application, final Runnable callback, Handler backgroundHandler) {
        final String sdkKey = ConfigManager.getString("", new String[]{"adAdapter", "applovinbanner", "sdkkey"});
        // With no key, the callback runs at once and initialized stays false, so each call
        // rechecks the config.
        if (initialized || TextUtils.isEmpty(sdkKey)) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        // Bound to the caller's Looper, so the calling thread needs one.
        final Handler callerHandler = new Handler();
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (ApplovinSdkHelper.class) {
                        if (!initialized && !initializing) {
                            String traceId = FirebaseTraceManager.startTraceWithAttribute("adapter_init", "vendor", "APPLOVIN");
                            try {
                                AppLovinSdk.getInstance(sdkKey, application).initializeSdk(new AppLovinSdk.SdkInitializationListener() {
                                    @Override
                                    public void onSdkInitialized() {
                                        synchronized (ApplovinSdkHelper.class) {
                                            // The flag takes the SDK's own readiness. A start that
                                            // ends without the SDK being ready leaves initialized
                                            // false and, with initializing cleared, lets a later
                                            // call try again.
                                            initialized = AppLovinSdk.isReady();
                                            initializing = false;
                                        }
                                    }
                                });
                            } finally {
                                FirebaseTraceManager.endTrace(traceId);
                            }
                            initializing = true;
                        }
                    }
                } catch (Throwable e) {
                    Logger.info("ApplovinAdCommon", "init exception: " + Log.getStackTraceString(e));
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable ignored) {
                    }
                } finally {
                    // Posted on success and on failure alike, so callers always get their
                    // callback; it may arrive before onSdkInitialized.
                    if (callback != null) {
                        callerHandler.post(callback);
                    }
                }
            }
        });
    }

    /**
     * Text for an AppLovin load error code.
     */
    public static String getErrorMessage(int errorCode) {
        // Codes other than the two known ones keep their number in the text; for example, 42 gives
        // "Unknown error 42".
        switch (errorCode) {
            case AppLovinErrorCodes.NO_FILL:
                return "No fill";
            case AppLovinErrorCodes.SDK_DISABLED:
                return "SDK not initialized";
            default:
                return "Unknown error " + errorCode;
        }
    }
}
