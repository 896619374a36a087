package com.mopub.nativeads;

/**
 * Stand-in for MoPub's NativeErrorCode: why a native request failed.
 */
public enum NativeErrorCode {
    EMPTY_AD_RESPONSE,
    NETWORK_INVALID_STATE,
    NATIVE_RENDERER_CONFIGURATION_ERROR
}
