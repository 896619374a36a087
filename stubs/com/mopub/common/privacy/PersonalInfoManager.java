package com.mopub.common.privacy;

/**
 * Stand-in for MoPub's PersonalInfoManager: the user's consent. The stand-in has no location
 * service, so it treats every user as one the GDPR applies to.
 */
public class PersonalInfoManager {
    private boolean consentGranted;

    public Boolean gdprApplies() {
        return Boolean.TRUE;
    }

    /**
     * Always works; MoPub's ignores it for non-whitelisted publishers.
     */
    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }

    public boolean canCollectPersonalInformation() {
        return consentGranted;
    }

    public ConsentData getConsentData() {
        return new ConsentData();
    }
}
