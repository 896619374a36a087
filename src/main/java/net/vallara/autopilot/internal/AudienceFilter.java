/*
 * Picks one test case for a device from a JSON object whose entries each carry
 * "max_test_user_ratio", optional "audience" rules and a "cases" array. selectCases chooses the
 * path: in debug mode collectCases pools every entry's cases and ignores all rules, and otherwise
 * matchCases keeps only the entries that pass both the device's "ap_segment" check and every
 * audience rule. The static matchers map ties each device field key to a ValueMatcher, which pulls
 * the device's value and tests it against one rule condition as an integer, a case-insensitive
 * string or a dotted version. The result is one case chosen at random from the pooled cases, or an
 * empty object when none qualify or input is malformed.
 */
package net.vallara.autopilot.internal;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AudienceFilter {

    /**
     * extract turns the device's JSON field into T, and matches tests that T against one condition
     * object holding "op" and "value".
     */
    private static interface ValueMatcher<T> {
        boolean matches(T value, JsonObject rule);

        T extract(JsonElement jsonElement);
    }

    private static final List<String> timeZoneKeys = Collections.singletonList("time_zone");
    private static final List<String> deviceKeys = Arrays.asList("bundle_id", "region",
            "platform", "device_type", "device_brand", "device_model");
    private static final List<String> versionKeys = Arrays.asList("app_version", "os_version");

    /**
     * LinkedHashMap keeps insertion order, so rules are checked time zone first, then the device
     * keys, then the version keys; matchCases stops calling matchesRule after the first failure.
     */
    private static final Map<String, ValueMatcher> matchers = new LinkedHashMap<>();

    static {
        // getAsInt throws NumberFormatException on a non-numeric device value, and selectCases
        // catches it.
        ValueMatcher<Integer> intMatcher = new ValueMatcher<Integer>() {
            @Override
            public boolean matches(Integer value, JsonObject rule) {
                return matchInt(value, rule);
            }

            @Override
            public Integer extract(JsonElement jsonElement) {
                return asInt(jsonElement);
            }
            
            public Integer asInt(JsonElement jsonElement) {
                return jsonElement.getAsInt();
            }
            
            public boolean matchInt(Integer value, JsonObject rule) {
                return AudienceFilter.matchInt(value, rule);
            }
        };

        ValueMatcher<String> stringMatcher = new ValueMatcher<String>() {
            @Override
            public boolean matches(String value, JsonObject rule) {
                return matchString(value, rule);
            }

            @Override
            public String extract(JsonElement jsonElement) {
                return asString(jsonElement);
            }
            
            public String asString(JsonElement jsonElement) {
                return jsonElement.getAsString();
            }
            
            public boolean matchString(String value, JsonObject rule) {
                return AudienceFilter.matchString(value, rule);
            }
        };

        // Extracts the same way as stringMatcher but compares by numeric dot-separated segments
        // instead of by text.
        ValueMatcher<String> versionMatcher = new ValueMatcher<String>() {
            @Override
            public boolean matches(String value, JsonObject rule) {
                return matchVersion(value, rule);
            }

            @Override
            public String extract(JsonElement jsonElement) {
                return asString(jsonElement);
            }
            
            public String asString(JsonElement jsonElement) {
                return jsonElement.getAsString();
            }
            
            public boolean matchVersion(String value, JsonObject rule) {
                return AudienceFilter.matchVersion(value, rule);
            }
        };
        
        for (String key : timeZoneKeys) {
            matchers.put(key, intMatcher);
        }

        for (String key : deviceKeys) {
            matchers.put(key, stringMatcher);
        }

        for (String key : versionKeys) {
            matchers.put(key, versionMatcher);
        }
    }


    /**
     * The caught types are what the Gson getters and matchers raise on missing or mistyped fields,
     * unknown ops or non-numeric versions; e.g. an entry without "max_test_user_ratio" fails with
     * NullPointerException.
     */
    public static JsonObject selectCases(Context context, JsonObject deviceInfo, JsonObject allDcRoom) {
        try {
            if (DebugMode.isEnabled(context)) {
                return collectCases(allDcRoom);
            } else {
                return matchCases(deviceInfo, allDcRoom);
            }
        } catch (NullPointerException | IllegalStateException | ClassCastException
                | AssertionError | NumberFormatException e) {
            if (DebugLog.isEnabled()) {
                e.printStackTrace();
            }
            // When debug mode and TraceLog.assertEnabled are both on, fail throws AssertionError
            // out of this catch block, so the empty object is returned only in the other cases.
            TraceLog.fail(context, e.toString());
            return new JsonObject();
        }
    }


    private static JsonObject collectCases(JsonObject allDcRoom) {
        JsonArray results = new JsonArray();
        for (Map.Entry<String, JsonElement> dcEntry : allDcRoom.entrySet()) {
            // Gson returns null for an absent "cases" member and throws if the entry itself is not
            // an object.
            JsonArray cases = dcEntry.getValue().getAsJsonObject().getAsJsonArray("cases");
            if (cases != null) {
                results.addAll(cases);
            }
        }
        return pickRandom(results);
    }


    public static JsonObject matchCases(JsonObject deviceInfo, JsonObject allDcRoom) {
        JsonArray testCasesResults = new JsonArray();

        for (Map.Entry<String, JsonElement> dcEntry : allDcRoom.entrySet()) {
            JsonObject dcInfo = dcEntry.getValue().getAsJsonObject();
            int maxRatio = dcInfo.get("max_test_user_ratio").getAsInt();
            // Entries admit segments below the ratio: with max 50, ap_segment 30 passes and 50 is
            // skipped.
            if (deviceInfo.get("ap_segment").getAsInt() >= maxRatio) {
                continue;
            }
            // An absent "audience" gives null, which matchesRule treats as no constraints.
            JsonObject rules = dcInfo.getAsJsonObject("audience");

            boolean matched = true;
            for (Map.Entry<String, ValueMatcher> entry : matchers.entrySet()) {
                // Once matched is false the || short-circuits, so the remaining rules are not
                // evaluated for this entry.
                if (matched == false || !matchesRule(entry.getKey(), deviceInfo, rules, entry.getValue())) {
                    matched = false;
                }
            }

            if (matched) {
                // Cases from every matching entry go into one pool, so an entry with more cases is
                // more likely to be picked.
                JsonArray cases = dcInfo.getAsJsonArray("cases");
                if (cases != null) {
                    testCasesResults.addAll(cases);
                }
            }
        }

        return pickRandom(testCasesResults);
    }

    private static JsonObject pickRandom(JsonArray testCases) {
        if (testCases == null || testCases.size() == 0) {
            return new JsonObject();
        }

        // Math.random is in [0,1), so the index runs 0 to size-1; e.g. size 3 and 0.7 give 2.1,
        // index 2.
        return testCases.get((int) (Math.random() * testCases.size())).getAsJsonObject();
    }


    private static <T> boolean matchesRule(String ruleKey, JsonObject deviceInfo, JsonObject rules, ValueMatcher<T> matcher) {
        if (rules == null || rules.isJsonNull()) {
            return true;
        }

        // A key with no rule in the audience passes, so only the keys the audience names are
        // checked.
        JsonObject rule = rules.getAsJsonObject(ruleKey);
        if (rule == null) {
            return true;
        }

        // The device value is read only when a rule exists; a missing device field makes extract
        // throw NullPointerException.
        T deviceValue = matcher.extract(deviceInfo.get(ruleKey));
        JsonArray ruleValues = rule.getAsJsonArray("values");

        JsonElement relationElement = rule.get("operation");
        // Defaults to "and"; any other string behaves as "or".
        String operation = (relationElement == null) ? "and" : relationElement.getAsString();

        for (int i = 0; i < ruleValues.size(); ++i) {
            boolean match = matcher.matches(deviceValue, ruleValues.get(i).getAsJsonObject());
            if (TextUtils.equals(operation, "and")) {
                if (match == false) {
                    return false;
                }
            } else {
                if (match == true) {
                    return true;
                }
            }
        }

        // Reached only without an early return: "and" means every condition passed, including an
        // empty list, while "or" means none did.
        return TextUtils.equals(operation, "and");
    }

    private static boolean matchString(String s, JsonObject rule) {
        // Both sides are lowercased, so "Samsung" eq "samsung" matches.
        s = s.toLowerCase();

        String op = rule.get("op").getAsString();
        JsonElement value = rule.get("value");

        switch (op) {
            case "eq":
                // "eq" and "ne" expect a single string value, while "in" and "ni" expect an array.
                return TextUtils.equals(value.getAsString().toLowerCase(), s);

            case "ne":
                return !TextUtils.equals(value.getAsString().toLowerCase(), s);

            case "in": {
                JsonArray jav = value.getAsJsonArray();
                for (int i = 0; i < jav.size(); ++i) {
                    if (TextUtils.equals(s, jav.get(i).getAsString().toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }

            case "ni": {
                JsonArray jav = value.getAsJsonArray();
                for (int i = 0; i < jav.size(); ++i) {
                    if (TextUtils.equals(s, jav.get(i).getAsString().toLowerCase())) {
                        return false;
                    }
                }
                return true;
            }

            default:
                // Unknown ops raise AssertionError, which selectCases catches.
                throw new AssertionError("Invalid op : " + op);
        }
    }


    private static boolean matchInt(Integer i, JsonObject rule) {
        String op = rule.get("op").getAsString();
        // E.g. time_zone 8 against {op "ge", value 5}: compareTo is positive, so the condition
        // passes.
        Integer value = rule.get("value").getAsInt();

        switch (op) {
            case "eq":
                return (i.compareTo(value) == 0);
            case "ne":
                return (i.compareTo(value) != 0);

            case "gt":
                return (i.compareTo(value) > 0);
            case "ge":
                return (i.compareTo(value) >= 0);

            case "lt":
                return (i.compareTo(value) < 0);
            case "le":
                return (i.compareTo(value) <= 0);

            default:
                throw new AssertionError("Invalid op : " + op);
        }
    }


    private static boolean matchVersion(String version, JsonObject rule) {
        String op = rule.get("op").getAsString();
        JsonElement value = rule.get("value");

        switch (op) {
            case "gt":
                // All ops compare numerically, so "1.10" gt "1.9" holds; "in" and "ni" use the
                // same equality, so "2.0" is in ["2"].
                return compareVersions(version, value.getAsString()) > 0;

            case "ge":
                return compareVersions(version, value.getAsString()) >= 0;

            case "lt":
                return compareVersions(version, value.getAsString()) < 0;

            case "le":
                return compareVersions(version, value.getAsString()) <= 0;

            case "eq":
                return compareVersions(version, value.getAsString()) == 0;

            case "ne":
                return compareVersions(version, value.getAsString()) != 0;

            case "in": {
                JsonArray jav = value.getAsJsonArray();
                for (int i = 0; i < jav.size(); ++i) {
                    if (compareVersions(version, jav.get(i).getAsString()) == 0) {
                        return true;
                    }
                }
                return false;
            }

            case "ni": {
                JsonArray jav = value.getAsJsonArray();
                for (int i = 0; i < jav.size(); ++i) {
                    if (compareVersions(version, jav.get(i).getAsString()) == 0) {
                        return false;
                    }
                }
                return true;
            }

            default:
                throw new AssertionError("Invalid op : " + op);
        }
    }


    public static int compareVersions(String aVer, String bVer) { // aVer > bVer => +
        // Splits on literal dots; the shorter version is padded with zeros, so "1.2" equals
        // "1.2.0".
        String[] avs = aVer.split("\\.");
        String[] bvs = bVer.split("\\.");
        int n = Math.max(avs.length, bvs.length);

        for (int i = 0; i < n; ++i) {
            int an = (i < avs.length) ? Integer.valueOf(avs[i]) : 0;
            int bn = (i < bvs.length) ? Integer.valueOf(bvs[i]) : 0;
            if (an != bn) {
                // Returns the difference of the first differing segment: "1.2.10" vs "1.2.9" gives
                // 1; a non-numeric segment such as "2-beta" throws NumberFormatException.
                return an - bn;
            }
        }
        return 0;
    }

}
