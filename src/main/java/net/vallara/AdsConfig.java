/*
 * Singleton reading string settings from the config's adsConfig section, returning an empty string
 * when a key is missing.
 */
package net.vallara;

import net.vallara.ads.base.config.ConfigManager;

/**
 * The SDK's own settings, from the config's "adsConfig" section.
 */
public class AdsConfig {
    private static final AdsConfig instance = new AdsConfig();

    public static AdsConfig getInstance() {
        return instance;
    }

    public String getAppName() {
        return ConfigManager.getString("", "adsConfig", "appName");
    }

    /**
     * The Slack webhook that warnings go to; empty keeps them off.
     */
    public String getSlackUrl() {
        return ConfigManager.getString("", "adsConfig", "slackUrl");
    }
}
