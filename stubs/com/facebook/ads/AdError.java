package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError: why a load failed.
 */
public class AdError {
    /**
     * Only a message is held; the real AdError also carries an error code.
     */
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
