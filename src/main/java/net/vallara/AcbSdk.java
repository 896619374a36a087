/*
 * Singleton that answers consent and content-rating questions from the framework's privacy state
 * and the config, computing each answer anew on every call.
 */
package net.vallara;

import com.tormerio.app.framework.Privacy;

import net.vallara.ads.base.config.ConfigManager;

/**
 * What the ad requests need to know about the user: consent (the framework's Privacy) and the
 * maximum content rating ("unknow" when none is configured).
 */
public class AcbSdk {
    public static final int CONSENT_GRANTED = 1;
    public static final int CONSENT_NOT_GRANTED = 0;
    private static final AcbSdk instance = new AcbSdk();

    public static AcbSdk getInstance() {
        return instance;
    }

    public boolean isGdprConsented() {
        return Privacy.getConsentState() == Privacy.ConsentState.ACCEPTED;
    }

    /**
     * Maps the consent check onto the two numeric constants: an ACCEPTED state gives 1, any other
     * state gives 0.
     */
    public int getGdprConsentStatus() {
        return isGdprConsented() ? CONSENT_GRANTED : CONSENT_NOT_GRANTED;
    }

    public String getContentRating() {
        return ConfigManager.getString("unknow", "adsConfig", "maxAdContentRating");
    }
}
