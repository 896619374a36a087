/*
 * Feeds AudienceFilter.selectCases one fixed device and a set of entries, each with a
 * max_test_user_ratio, an optional audience of per-field rules and a list of cases. The test
 * expects back the one case of the entry that fits, or an empty object. json() turns single quotes
 * into double quotes before parsing.
 */
package net.vallara.autopilot.internal;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudienceFilterTest {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    private static final JsonObject DEVICE = json("{'ap_segment': 20, 'time_zone': 8, 'bundle_id': 'com.spear.jewelbreaker',"
            + " 'region': 'US', 'platform': 'android', 'device_type': 'phone', 'device_brand': 'Pixel',"
            + " 'device_model': 'P7', 'app_version': '1.10.0', 'os_version': '13'}");

    private static String select(String rooms) {
        return AudienceFilter.selectCases(RuntimeEnvironment.getApplication(), DEVICE, json(rooms)).toString();
    }

    @Test
    public void picksTheCaseWhoseAudienceMatches() {
        // Each decoy fails on one field. Time zone 8 is not 9 or more, and US is not de or fr.
        // Compared part by part, 1.10.0 is above 1.9 (10 > 9), though a plain string compare would
        // call it lower. The segment entry, with no audience, is expected not to win at ratio 20
        // against ap_segment 20.
        String rooms = "{"
                + "'segment': {'max_test_user_ratio': 20, 'cases': [{'id': 'segment'}]},"
                + "'zone': {'max_test_user_ratio': 50, 'audience': {'time_zone': {'values': [{'op': 'ge', 'value': 9}]}},"
                + "  'cases': [{'id': 'zone'}]},"
                + "'region': {'max_test_user_ratio': 50, 'audience': {'region': {'values': [{'op': 'in', 'value': ['de', 'fr']}]}},"
                + "  'cases': [{'id': 'region'}]},"
                + "'version': {'max_test_user_ratio': 50, 'audience': {'app_version': {'values': [{'op': 'lt', 'value': '1.9'}]}},"
                + "  'cases': [{'id': 'version'}]},"
                + "'match': {'max_test_user_ratio': 50, 'audience': {"
                + "  'time_zone': {'values': [{'op': 'gt', 'value': 7}, {'op': 'le', 'value': 8}]},"
                + "  'region': {'operation': 'or', 'values': [{'op': 'eq', 'value': 'de'}, {'op': 'in', 'value': ['gb', 'us']}]},"
                + "  'device_brand': {'values': [{'op': 'ne', 'value': 'samsung'}, {'op': 'ni', 'value': ['lg']}]},"
                + "  'app_version': {'values': [{'op': 'gt', 'value': '1.9.5'}, {'op': 'eq', 'value': '1.10'}]}},"
                + "  'cases': [{'id': 'match'}]}}";
        // match fits on every field. Time zone 8 is above 7 and at most 8. US passes the or-joined
        // 'in' gb, us, so case must not matter. Pixel is neither samsung nor lg. 1.10.0 is above
        // 1.9.5 and is expected to equal 1.10.
        assertEquals("{\"id\":\"match\"}", select(rooms));
    }

    @Test
    public void noMatchOrBadRuleGivesNoCase() {
        // os_version 13 fails ge 14, and a one-rule or changes nothing.
        assertEquals("{}", select("{'x': {'max_test_user_ratio': 50, 'audience':"
                + " {'os_version': {'operation': 'or', 'values': [{'op': 'ge', 'value': '14'}]}}, 'cases': [{'id': 'x'}]}}"));
        // An 'in' rule on time_zone is expected to give no case even though its list holds the
        // device's 8.
        assertEquals("{}", select("{'x': {'max_test_user_ratio': 50, 'audience':"
                + " {'time_zone': {'values': [{'op': 'in', 'value': [8]}]}}, 'cases': [{'id': 'x'}]}}"));
    }

    @Test
    public void debugModePicksFromEntriesWithCases() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // In a debuggable app, ratio 0 does not exclude an entry; the entry without cases is
        // passed over and any is picked.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            assertEquals("{\"id\":\"any\"}", select("{'none': {'max_test_user_ratio': 0},"
                    + " 'any': {'max_test_user_ratio': 0, 'cases': [{'id': 'any'}]}}"));
        } finally {
            info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }
}
