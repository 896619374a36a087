package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for Google Mobile Ads' MobileAds: starting the SDK with the app's AdMob app id.
 */
public class MobileAds {
    private static String applicationId;

    /** Returns whether the SDK started: it needs an app id. */
    public static synchronized boolean initialize(Context context, String appId) {
        // The real initialize returns void, not this flag.
        if (!TextUtils.isEmpty(appId)) {
            applicationId = appId;
        }
        return applicationId != null;
    }
}
