/*
 * Joins targeting entries in the map's iteration order: {age=30, g=m} gives "age:30,g:m", and a
 * null or empty map gives an empty string.
 */
package net.vallara.ads.base;

import java.util.Map;

/**
 * Targeting as a keywords string: "key:value,key:value".
 */
public class KeywordsUtils {

    public static String toKeywords(Map<String, ?> targeting) {
        StringBuilder keywords = new StringBuilder();
        if (targeting != null) {
            for (Map.Entry<String, ?> entry : targeting.entrySet()) {
                if (keywords.length() > 0) {
                    keywords.append(',');
                }
                // Values are appended in their string form, so a null value appears as "null".
                keywords.append(entry.getKey()).append(':').append(entry.getValue());
            }
        }
        return keywords.toString();
    }
}
