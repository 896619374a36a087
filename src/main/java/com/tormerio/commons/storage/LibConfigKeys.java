/*
 * Lazily loads one asset-backed config map and exposes six string lookups from it, each under the
 * "libCommons" section. Every getter calls loadAssetConfig, so whichever getter runs first pays
 * the load cost, and later calls reuse the cached map.
 */
package com.tormerio.commons.storage;

import java.util.Map;

import com.tormerio.app.framework.BaseApplication;
import com.tormerio.commons.utils.Logger;

import net.vallara.common.utils.AssetConfigLoader;
import net.vallara.common.utils.ConfigMapUtils;

public class LibConfigKeys {
    /**
     * Volatile so that the unlocked null check in loadAssetConfig only sees the map after another
     * thread has fully assigned it.
     */
    private static volatile Map<String, ?> assetConfig;

    /**
     * Double-checked locking: the second check inside the lock stops two threads that both saw
     * null from loading twice. The elapsed load time in milliseconds is logged once, on the first
     * load.
     */
    private static Map<String, ?> loadAssetConfig() {
        if (assetConfig == null) {
            synchronized (LibConfigKeys.class) {
                if (assetConfig == null) {
                    long t = System.currentTimeMillis();
                    assetConfig = AssetConfigLoader.load(BaseApplication.getContext().getAssets(), "9d4b749d32898add");
                    Logger.log("LibStorageUtils", "" + (System.currentTimeMillis() - t));
                }
            }
        }
        return assetConfig;
    }

    public static String getPlistServerSigKeyName() {
        // Prefixes the stored value with "remoteconfig_", so a stored "sigA" yields
        // "remoteconfig_sigA".
        return "remoteconfig_"
                + ConfigMapUtils.getString(loadAssetConfig(), "libCommons", "RemoteConfig", "PlistServerSigKey");
    }

    public static String getPlistServerHashKey() {
        return ConfigMapUtils.getString(loadAssetConfig(), "libCommons", "RemoteConfig", "PlistServerHashKey");
    }

    public static String getPlistServerEncryptionKey() {
        return ConfigMapUtils.getString(loadAssetConfig(), "libCommons", "RemoteConfig", "PlistServerEncryptionKey");
    }

    public static String getPlistServerEncryptionKeyVersion() {
        return ConfigMapUtils.getString(loadAssetConfig(), "libCommons", "RemoteConfig", "PlistServerEncryptionKeyVersion");
    }

    public static String getIPLocaleServerUrl() {
        return ConfigMapUtils.getString(loadAssetConfig(), "libCommons", "IPLocaleManager", "IPLocaleServerURL");
    }

    public static String getIPLocaleKey() {
        return ConfigMapUtils.getString(loadAssetConfig(), "libCommons", "IPLocaleManager", "IPLocaleKey");
    }

}
