/*
 * Starts the attribution library and, when conversion data arrives, stores it as one JSON string
 * in the appsflyer_result preferences and broadcasts inside the app. Readers then call getResult,
 * which parses that string into an AttributionResult whose getters each read one field. init must
 * run before any result can exist; getResult does not wait for it.
 */
package com.tormerio.commons.attribution.appsflyer;

import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.tormerio.app.framework.AppPermissions;
import com.tormerio.commons.storage.PreferenceHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the install's attribution from AppsFlyer and tells the app with the broadcast
 * "hs.app.appsflyer.result", which only holders of the app's receiver permission receive.
 */
public class AppsFlyerHelper {

    public enum InstallType {
        ORGANIC, NON_ORGANIC
    }

    public static class AttributionResult {
        /**
         * Holds the parsed conversion data; the getters use optString, so a missing field reads as
         * an empty string.
         */
        private final JSONObject data;

        AttributionResult(JSONObject data) {
            this.data = data;
        }

        public InstallType getInstallType() {
            // Only the exact value Non-organic counts; a missing or any other af_status, such as
            // Organic, yields ORGANIC.
            return "Non-organic".equals(data.optString("af_status")) ? InstallType.NON_ORGANIC : InstallType.ORGANIC;
        }

        public String getMediaSource() {
            return data.optString("media_source");
        }

        public String getCampaignId() {
            return data.optString("campaign_id");
        }

        public String getCampaign() {
            return data.optString("campaign");
        }

        public String getAgency() {
            return data.optString("agency");
        }

        public String getAdset() {
            return data.optString("adset");
        }

        public String getAdsetId() {
            return data.optString("adset_id");
        }

        @Override
        public String toString() {
            return data.toString();
        }
    }

    public static void init(final Context context) {
        AppsFlyerLib.getInstance().start(context, new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Stored before broadcasting, so a receiver that calls getResult already finds the
                // new data; each success replaces the previous result.
                PreferenceHelper.create(context, "appsflyer_result").putString("result", new JSONObject(conversionData).toString());
                // setPackage keeps the intent inside this app, and the permission argument limits
                // receivers to those holding the app's receiver permission.
                context.sendBroadcast(new Intent("hs.app.appsflyer.result").setPackage(context.getPackageName()),
                        AppPermissions.getReceiverPermission(context));
            }
        });
    }

    /**
     * The attribution kept from the last conversion data, or null before any arrived.
     */
    public static AttributionResult getResult(Context context) {
        // The empty default means nothing was stored yet, which returns null; a stored string that
        // is not valid JSON also returns null.
        String result = PreferenceHelper.create(context, "appsflyer_result").getString("result", "");
        try {
            return result.isEmpty() ? null : new AttributionResult(new JSONObject(result));
        } catch (JSONException e) {
            return null;
        }
    }
}
