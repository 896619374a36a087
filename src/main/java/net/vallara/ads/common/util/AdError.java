/*
 * Immutable pair of an error code and a message saying why an ad failed to load or show; e.g. code
 * 3 with "timeout" prints AdError{code=3, message=timeout}.
 */
package net.vallara.ads.common.util;

/**
 * An ad load or show failure: a code (see AdErrors) and a message.
 */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + "}";
    }
}
