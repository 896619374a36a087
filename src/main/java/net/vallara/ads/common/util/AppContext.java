package net.vallara.ads.common.util;

import android.content.Context;

/**
 * The application context the SDK was started with (null until SdkManager.init).
 */
public class AppContext {
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContext.context = context == null ? null : context.getApplicationContext();
    }
}
