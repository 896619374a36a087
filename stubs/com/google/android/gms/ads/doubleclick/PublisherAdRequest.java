package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' PublisherAdRequest (Ad Manager request).
 */
public class PublisherAdRequest extends AdRequest {

    PublisherAdRequest(String contentUrl, List<String> testDevices, Map<Class<?>, Bundle> networkExtras) {
        super(contentUrl, testDevices, networkExtras);
    }

    public static class Builder {
        private String contentUrl;
        private final List<String> testDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /**
         * Null, empty or over-long URLs are kept here; Google Mobile Ads throws for them.
         */
        public Builder setContentUrl(String url) {
            contentUrl = url;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(contentUrl, testDevices, networkExtras);
        }
    }
}
