/*
 * Static helpers for connectivity, activity state and ad lookup; AdLoader uses containsAd to check
 * its recorded ads.
 */
package net.vallara.ads.placement;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.base.Ad;
import net.vallara.ads.common.util.AppContext;

import java.util.List;

public class NetworkUtils {
    public static boolean isNetworkAvailable() {
        return isConnected(getActiveNetwork());
    }

    public static boolean isActivityFinishing(Activity activity) {
        if (activity == null) {
            return false;
        }
        // isDestroyed exists only from API 17, so older devices check isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed() || activity.isFinishing();
        }
        return activity.isFinishing();
    }

    public static boolean isConnected(NetworkInfo info) {
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Any failure while getting the service is sent to Crashlytics and returns null, which
     * isConnected treats as offline; a failure in that logging is ignored.
     */
    public static NetworkInfo getActiveNetwork() {
        try {
            ConnectivityManager connManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context
                    .CONNECTIVITY_SERVICE);
            return connManager.getActiveNetworkInfo();

        } catch (Throwable e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
            return null;
        }
    }

    public static boolean isChinaBuild() {
        // The region name is fixed at build time
        return "global".equals("china");
    }

    /**
     * Matches with equals and returns false for a null list or a null ad.
     */
    public static boolean containsAd(List<Ad> ads, Ad ad) {
        if (ads == null || ad == null) {
            return false;
        }

        for (Ad tempAd : ads) {
            if (tempAd.equals(ad)) {
                return true;
            }
        }

        return false;
    }
}
