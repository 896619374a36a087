package com.unity3d.ads;

/**
 * Stand-in for Unity Ads' listener: per placement, ready to show, show started, clicked, show
 * finished, and errors.
 */
public interface IUnityAdsListener {
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsClick(String placementId);

    /**
     * Unity Ads' finish also passes a FinishState result.
     */
    void onUnityAdsFinish(String placementId);

    void onUnityAdsError(String placementId, String message);
}
