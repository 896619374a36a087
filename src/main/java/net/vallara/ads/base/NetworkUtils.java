/*
 * Decides from the active network, as placement.NetworkUtils reports it, whether a vendor entry
 * may load now: being connected is always required, and a "wifi" requirement also needs a
 * wifi-type network.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a vendor entry's network requirement (VendorConfig.getNetworkRequirement) is met now.
 */
public class NetworkUtils {

    /**
     * False while offline, and on any network but wifi when the requirement is "wifi".
     */
    public static boolean isNetworkAllowed(Context context, String requirement) {
        NetworkInfo info = net.vallara.ads.placement.NetworkUtils.getActiveNetwork();
        if (!net.vallara.ads.placement.NetworkUtils.isConnected(info)) {
            return false;
        }
        // Any requirement other than "wifi" (compared case-insensitively) passes once connected;
        // e.g. "WIFI" on mobile data gives false.
        return !"wifi".equalsIgnoreCase(requirement) || info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
