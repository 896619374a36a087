package com.mopub.nativeads;

import java.util.EnumSet;

/**
 * Stand-in for MoPub's RequestParameters: the assets a native request asks for and its keywords.
 */
public class RequestParameters {
    final EnumSet<NativeAdAsset> desiredAssets;
    final String keywords;

    RequestParameters(EnumSet<NativeAdAsset> desiredAssets, String keywords) {
        this.desiredAssets = desiredAssets;
        this.keywords = keywords;
    }

    public enum NativeAdAsset {
        TITLE, TEXT, MAIN_IMAGE, CALL_TO_ACTION_TEXT, ICON_IMAGE
    }

    public static class Builder {
        private EnumSet<NativeAdAsset> desiredAssets = EnumSet.allOf(NativeAdAsset.class);
        private String keywords;

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            desiredAssets = EnumSet.copyOf(assets);
            return this;
        }

        public Builder keywords(String keywords) {
            this.keywords = keywords;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(desiredAssets, keywords);
        }
    }
}
