package com.unity3d.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Unity Ads. initialize with a game id starts it; load(placement) answers on the main
 * looper with ready; show puts the ad up full screen over the activity and reports start, a tap
 * is a click, and it finishes after DISPLAY_MILLIS or when dismissed. Events go to every listener.
 */
public class UnityAds {
    public static final long DISPLAY_MILLIS = 5000;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final List<IUnityAdsListener> listeners = new ArrayList<>();
    private static final Set<String> readyPlacements = new HashSet<>();
    private static boolean initialized;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        initialize(activity, gameId, listener, false);
    }

    /**
     * testMode is ignored here; Unity Ads serves only test ads when it is true.
     */
    public static synchronized void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        if (listener != null) {
            addListener(listener);
        }
        initialized = !TextUtils.isEmpty(gameId);
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void addListener(IUnityAdsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(IUnityAdsListener listener) {
        listeners.remove(listener);
    }

    public static void load(final String placementId) {
        mainHandler.post(() -> {
            if (!isInitialized() || TextUtils.isEmpty(placementId)) {
                for (IUnityAdsListener listener : listeners()) {
                    listener.onUnityAdsError(placementId, "Unity Ads is not initialized or the placement is empty");
                }
                return;
            }
            synchronized (UnityAds.class) {
                readyPlacements.add(placementId);
            }
            for (IUnityAdsListener listener : listeners()) {
                listener.onUnityAdsReady(placementId);
            }
        });
    }

    public static synchronized boolean isReady(String placementId) {
        return readyPlacements.contains(placementId);
    }

    public static void show(Activity activity, final String placementId) {
        synchronized (UnityAds.class) {
            if (!readyPlacements.remove(placementId)) {
                return;
            }
        }
        final Dialog screen = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        View creative = new View(activity);
        creative.setOnClickListener(v -> {
            for (IUnityAdsListener listener : listeners()) {
                listener.onUnityAdsClick(placementId);
            }
        });
        screen.setContentView(creative);
        screen.setOnDismissListener(dialog -> {
            for (IUnityAdsListener listener : listeners()) {
                listener.onUnityAdsFinish(placementId);
            }
        });
        screen.show();
        mainHandler.post(() -> {
            for (IUnityAdsListener listener : listeners()) {
                listener.onUnityAdsStart(placementId);
            }
        });
        // Ends by itself after DISPLAY_MILLIS; a Unity ad stays up until the user closes it.
        mainHandler.postDelayed(screen::dismiss, DISPLAY_MILLIS);
    }

    private static synchronized List<IUnityAdsListener> listeners() {
        return new ArrayList<>(listeners);
    }
}
