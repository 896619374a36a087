package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.common.privacy.PersonalInfoManager;

/**
 * Stand-in for MoPub's SDK entry point: initialisation with an ad unit id, answered on the main
 * looper, and the personal-information manager that holds the user's consent.
 */
public class MoPub {
    private static boolean sdkInitialized;
    private static PersonalInfoManager personalInfoManager;

    public static void initializeSdk(Context context, final SdkConfiguration configuration, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!TextUtils.isEmpty(configuration.adUnitId)) {
                sdkInitialized = true;
                if (personalInfoManager == null) {
                    personalInfoManager = new PersonalInfoManager();
                }
            }
            if (listener != null) {
                listener.onInitializationFinished();
            }
        });
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    public static boolean canCollectPersonalInformation() {
        return personalInfoManager != null && personalInfoManager.canCollectPersonalInformation();
    }
}
