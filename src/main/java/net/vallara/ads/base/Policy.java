/*
 * Wraps a placement's policy map in a holder; create puts an empty map in place of null, so the
 * field never holds null.
 */
package net.vallara.ads.base;

import java.util.Collections;
import java.util.Map;

/**
 * A placement's "policy" section, kept as given.
 */
public class Policy {
    private final Map<String, ?> values;

    private Policy(Map<String, ?> values) {
        this.values = values;
    }

    public static Policy create(Map<String, ?> values) {
        return new Policy(values == null ? Collections.<String, Object>emptyMap() : values);
    }
}
