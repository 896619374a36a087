package com.mopub.common.privacy;

/**
 * Stand-in for MoPub's ConsentData. The stand-in has no privacy policy or vendor list to link to,
 * so both links are empty.
 */
public class ConsentData {
    /**
     * MoPub's returns its current policy page URL instead.
     */
    public String getCurrentPrivacyPolicyLink() {
        return "";
    }

    public String getCurrentVendorListLink() {
        return "";
    }
}
