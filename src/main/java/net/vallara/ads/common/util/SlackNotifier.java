/*
 * Builds a one-attachment JSON warning and posts it to the webhook URL held in AdsConfig, logging
 * how the request ended. sendWarning picks the severity. sendMessage assembles the payload, using
 * a title prefixed with the configured app name. postToWebhook sends it as a POST and does nothing
 * when no URL is configured. Each call makes its own request.
 */
package net.vallara.ads.common.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlackNotifier {

    public static void sendWarning(String warning) {
        sendMessage(warning, Severity.AD_CHANCE_WARNING);
    }
    
    /**
     * The payload has the shape {"attachments":[{"title":…,"color":…,"text":…}]}. For example, app
     * name "Foo" and message "low fill" produce the title "Foo - GoldenEye ad chance warning" with
     * "low fill" as the text.
     */
    private static void sendMessage(String message, Severity severity) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONArray attachments = new JSONArray();
            JSONObject warning = new JSONObject();
            warning.put("title", getTitlePrefix() + severity.getTitle());
            warning.put("color", severity.getColor());
            warning.put("text", message);
            attachments.put(warning);
            json.put("attachments", attachments);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postToWebhook(json.toString());
    }

    /**
     * Each constant holds the attachment title and the color string that sendMessage copies into
     * the payload.
     */
    private enum Severity {
        AD_CHANCE_WARNING("GoldenEye ad chance warning", "0xffff0000");

        String title;
        String color;
        
        Severity(String title, String color) {
            this.title = title;
            this.color = color;
        }

        private String getColor() {
            return color;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Returns "" when the configured app name is null or empty, and otherwise the name followed by
     * " - ". The title therefore reads either "Name - title" or the bare severity title.
     */
    private static String getTitlePrefix() {
        String appName = net.vallara.AdsConfig.getInstance().getAppName();
        if (TextUtils.isEmpty(appName)) {
            return "";
        } else {
            return appName + " - ";
        }
    }

    /**
     * Returns without sending when the configured URL is null or empty. Otherwise the JSON text
     * becomes the POST body, with 60-second connect and read timeouts.
     */
    private static void postToWebhook(final String message) {
        if (TextUtils.isEmpty(net.vallara.AdsConfig.getInstance().getSlackUrl())) {
            return;
        }
        net.vallara.ads.common.http.HttpConnection msgRequest = new net.vallara.ads.common.http.HttpConnection(net.vallara.AdsConfig.getInstance().getSlackUrl(), com.tormerio.commons.http.base.HttpMethods.Method.POST);
        msgRequest.setRequestBody(message);
        msgRequest.setConnectTimeout(60000);
        msgRequest.setReadTimeout(60000);
        msgRequest.setListener(new net.vallara.ads.common.http.HttpConnection.Listener() {
            @Override
            public void onConnectionFinished(net.vallara.ads.common.http.HttpConnection request) {
                // The response message, code and body are joined into one log line. Only code 200
                // is logged as info, so any other completed response, even 204, is logged as an
                // error.
                String info = "getResponseMessage = " + request.getResponseMessage() +", getResponseCode = " + request.getResponseCode() +", getBodyString = " + request.getBodyString();
                if (request.getResponseCode() == 200) {
                    Logger.info("GESlackUtils", info);
                } else {
                    Logger.error("GESlackUtils", info);
                }
            }

            @Override
            public void onConnectionFailed(net.vallara.ads.common.http.HttpConnection request, AdError error) {
                String info = "getResponseMessage = " + request.getResponseMessage() +", getResponseCode = " + request.getResponseCode() +", getBodyString = " + request.getBodyString();
                Logger.error("GESlackUtils", info + ", error = " + error.toString());
            }
        });
            
        // startAsync is given a Handler bound to the main looper, whatever thread called
        // sendWarning.
        msgRequest.startAsync(new Handler(Looper.getMainLooper()));
    }
}
