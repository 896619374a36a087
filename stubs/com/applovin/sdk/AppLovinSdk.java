package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stand-in for AppLovin's AppLovinSdk: initialisation with an SDK key, answered on the main
 * looper. Ad views load only once an SDK has been initialised with a key.
 */
public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final String sdkKey;
    private boolean initialized;

    private AppLovinSdk(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, Context context) {
        if (instance == null || !TextUtils.equals(instance.sdkKey, sdkKey)) {
            instance = new AppLovinSdk(sdkKey);
        }
        return instance;
    }

    public static synchronized boolean isReady() {
        return instance != null && instance.initialized;
    }

    /**
     * Completes on one main-looper post without contacting AppLovin, and any non-empty key counts
     * as initialised, unlike the real SDK.
     */
    public void initializeSdk(final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = !TextUtils.isEmpty(sdkKey);
            listener.onSdkInitialized();
        });
    }

    public interface SdkInitializationListener {
        void onSdkInitialized();
    }
}
