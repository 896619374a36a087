package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' AdRequest: the content URL, test devices and per-network extras
 * of one request.
 */
public class AdRequest {
    final String contentUrl;
    final List<String> testDevices;
    final Map<Class<?>, Bundle> networkExtras;

    protected AdRequest(String contentUrl, List<String> testDevices, Map<Class<?>, Bundle> networkExtras) {
        this.contentUrl = contentUrl;
        this.testDevices = testDevices;
        this.networkExtras = networkExtras;
    }

    /** What the request sends, as the ad server log line shows it. */
    @Override
    public String toString() {
        StringBuilder extras = new StringBuilder();
        for (Map.Entry<Class<?>, Bundle> entry : networkExtras.entrySet()) {
            for (String key : entry.getValue().keySet()) {
                extras.append(' ').append(key).append('=').append(entry.getValue().get(key));
            }
        }
        return "contentUrl=" + contentUrl + " testDevices=" + testDevices + " extras:" + extras;
    }

    public static class Builder {
        private String contentUrl;
        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /**
         * Any class is accepted as the key here, whereas Google Mobile Ads takes only mediation
         * extras receiver classes.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        /**
         * Null, empty or over-long URLs are kept here, whereas Google Mobile Ads throws for them.
         */
        public Builder setContentUrl(String url) {
            contentUrl = url;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(contentUrl, testDevices, networkExtras);
        }
    }
}
