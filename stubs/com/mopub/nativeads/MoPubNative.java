package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mopub.common.MoPub;

/**
 * Stand-in for MoPub's MoPubNative. A request for an ad unit answers on the main looper with a
 * static native ad holding the assets asked for, once the SDK is initialised and a renderer is
 * registered.
 */
public class MoPubNative {
    private final String adUnitId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MoPubNativeNetworkListener listener;
    private MoPubStaticNativeAdRenderer renderer;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    public void makeRequest(final RequestParameters requestParameters) {
        mainHandler.post(() -> {
            if (listener == null) {
                return;
            }
            if (!MoPub.isSdkInitialized()) {
                listener.onNativeFail(NativeErrorCode.NETWORK_INVALID_STATE);
            } else if (renderer == null) {
                listener.onNativeFail(NativeErrorCode.NATIVE_RENDERER_CONFIGURATION_ERROR);
            } else if (TextUtils.isEmpty(adUnitId)) {
                listener.onNativeFail(NativeErrorCode.EMPTY_AD_RESPONSE);
            } else {
                // Serves a made-up ad with no network call and ignores the keywords; MoPub sends
                // them with the request to its ad server, which may have no fill.
                listener.onNativeLoad(new NativeAd(new StaticNativeAd(adUnitId, requestParameters.desiredAssets)));
            }
        });
    }

    public void destroy() {
        listener = null;
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }
}
