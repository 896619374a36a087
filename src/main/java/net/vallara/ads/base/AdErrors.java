/*
 * Turns error codes into AdError objects with short reason strings: of(int) takes the reason from
 * the table, the other factories take a message from the caller, and vendor failures always use
 * code 3.
 */
package net.vallara.ads.base;

import android.util.SparseArray;

import net.vallara.ads.common.util.AdError;

/**
 * Builds AdErrors. Codes: 1 bad arguments, 2 no placement controller (inactive, unconfigured or
 * stopped), 3 vendor error, 4 timeout, 9 unexpected exception, 14 requirement not met, 15 no
 * placement id, 16 unsupported size, 19 bid timeout, 20 no fill, 25 standby delay reached, 26
 * switch all_no_fill, 27 switch all_fake.
 */
public class AdErrors {
    public static final int VENDOR_ERROR = 3;
    private static final SparseArray<String> REASONS = new SparseArray<>();

    static {
        REASONS.put(1, "invalid_parameter");
        REASONS.put(2, "no_controller");
        REASONS.put(VENDOR_ERROR, "vendor_error");
        REASONS.put(4, "timeout");
        REASONS.put(9, "unexpected_exception");
        REASONS.put(14, "requirement_not_met");
        REASONS.put(15, "no_placement_id");
        REASONS.put(16, "unsupported_size");
        REASONS.put(19, "bid_timeout");
        REASONS.put(20, "no_fill");
        REASONS.put(25, "standby_delay");
        REASONS.put(26, "all_no_fill");
        REASONS.put(27, "all_fake");
    }

    public static AdError of(int code) {
        return new AdError(code, reasonOf(code));
    }

    /**
     * The given message replaces the table reason, but reasonOf still maps by the code.
     */
    public static AdError of(int code, String message) {
        return new AdError(code, message);
    }

    public static AdError of(String vendor, String message) {
        return new AdError(VENDOR_ERROR, vendor + ": " + message);
    }

    public static AdError of(String vendor, int vendorCode) {
        // of("Foo", 7) gives code 3 with message "Foo: error 7".
        return of(vendor, "error " + vendorCode);
    }

    public static String reasonOf(AdError error) {
        // A null error maps to an empty string rather than to a reason.
        return error == null ? "" : reasonOf(error.getCode());
    }

    private static String reasonOf(int code) {
        String reason = REASONS.get(code);
        // Codes not in the table still get a reason; for example 42 gives "error_42".
        return reason != null ? reason : "error_" + code;
    }
}
