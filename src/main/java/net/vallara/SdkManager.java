/*
 * Starts the ads SDK. init stores the context and copies the ads sections of the app's config into
 * this SDK's ConfigManager. It then starts session tracking and the SDK of each vendor that some
 * placement names, and finally calls the listener. Each vendor's adapter class is started by
 * reflection. Separately, an app-set EventListener receives analytics events through
 * dispatchEvent; events sent while no listener is set are dropped. init must run before any load,
 * since AdSwitch refuses loads until the context is set.
 */
package net.vallara;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.vallara.ads.base.AdAdapter;
import net.vallara.ads.base.config.ConfigManager;
import net.vallara.ads.common.session.SessionManager;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.MapUtils;
import net.vallara.ads.placement.AdType;
import net.vallara.goldeneye.config.RemoteConfig;

/**
 * Starts the ads SDK and hands its analytics events to the app.
 */
public class SdkManager {
    private static final String TAG = "SdkManager";
    /**
     * The sections of the app config that configure the SDK.
     */
    private static final String[] CONFIG_SECTIONS = {"interstitialAds", "rewardedAds", "expressAds", "nativeAds",
            "splashAds", "adAdapter", "segmentId", "adSwitch", "adsConfig"};
    private static final SdkManager instance = new SdkManager();
    /**
     * Volatile so that a listener set on one thread is seen by dispatchEvent on another.
     */
    private volatile EventListener eventListener;

    public static SdkManager getInstance() {
        return instance;
    }

    /**
     * Sets the SDK's context, gives ConfigManager the ads sections of the app config, starts the
     * session tracking and the SDKs of the vendors the placements name, then reports back.
     */
    public void init(Context context, InitListener listener) {
        AppContext.setContext(context);
        // Debug logging follows whether the app is built debuggable.
        Logger.setDebug((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        Map<String, Object> values = new HashMap<>();
        for (String section : CONFIG_SECTIONS) {
            Object value = com.tormerio.commons.config.ConfigManager.getSection(section);
            // An empty section is read again in its string form; whichever value is non-null is
            // kept under the section's name.
            if (((Map<?, ?>) value).isEmpty()) {
                value = com.tormerio.commons.config.ConfigManager.getString(section);
            }
            if (value != null) {
                values.put(section, value);
            }
        }
        // Everything the SDK later reads through ConfigManager comes from these values, gathered
        // once here.
        ConfigManager.setProvider(new RemoteConfig(values));
        Application application = (Application) context.getApplicationContext();
        SessionManager.init(application);
        // Vendors start only after the provider is set, because getConfiguredVendors reads the
        // placements through it.
        for (String vendor : getConfiguredVendors()) {
            startVendorSdk(application, vendor);
        }
        if (listener != null) {
            listener.onInitialized();
        }
    }

    /**
     * Collects vendor names from every ad type's placements: each placement map's mixingPool list,
     * then each tier's idsList, then each entry's vendor string. Non-map items, missing lists and
     * empty names are skipped. The LinkedHashSet drops duplicates and keeps first-seen order, so a
     * vendor named by several placements is started once.
     */
    private Set<String> getConfiguredVendors() {
        Set<String> vendors = new LinkedHashSet<>();
        for (AdType adType : AdType.values()) {
            Map<String, ?> placements = ConfigManager.getConfigMap(adType.getConfigKey());
            for (Object placement : placements.values()) {
                List<?> pool = placement instanceof Map ? MapUtils.getList(asMap(placement), "mixingPool") : null;
                for (Object tier : pool == null ? Collections.emptyList() : pool) {
                    List<?> entries = tier instanceof Map ? MapUtils.getList(asMap(tier), "idsList") : null;
                    for (Object entry : entries == null ? Collections.emptyList() : entries) {
                        String vendor = entry instanceof Map ? MapUtils.getString(asMap(entry), "", "vendor") : "";
                        if (!vendor.isEmpty()) {
                            vendors.add(vendor);
                        }
                    }
                }
            }
        }
        return vendors;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> asMap(Object value) {
        return (Map<String, ?>) value;
    }

    /**
     * Calls the adapter's static initializeSDK(Application, Runnable) when its SDK can run here
     * (AdAdapter.canRun).
     */
    private void startVendorSdk(Application application, final String vendor) {
        // A vendor without an adapter class is skipped without logging.
        Class<?> adapterClass = AdAdapter.findAdapterClass(vendor);
        if (adapterClass == null) {
            return;
        }
        try {
            if (!AdAdapter.canRun(adapterClass, application)) {
                return;
            }
            // The method is static, so invoke gets null as its target; the Runnable only logs once
            // the vendor reports that it has started.
            Method initialize = adapterClass.getMethod("initializeSDK", Application.class, Runnable.class);
            initialize.invoke(null, application, new Runnable() {
                @Override
                public void run() {
                    Logger.info(TAG, vendor + " sdk initialized");
                }
            });
        } catch (NoSuchMethodException e) {
            // An adapter without initializeSDK is expected and only logged at debug level. Any
            // other failure, including one thrown inside initializeSDK, is logged as an error and
            // does not stop the remaining vendors.
            Logger.debug(TAG, vendor + " has no sdk to start");
        } catch (Throwable e) {
            Logger.error(TAG, "can not start " + vendor + " sdk: " + e);
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Gives one analytics event to the app's listener.
     */
    public void dispatchEvent(String event, Bundle params) {
        // Reading the field once means the null check and the call see the same listener, even if
        // setEventListener runs in between.
        EventListener listener = eventListener;
        if (listener != null) {
            listener.onEvent(event, params);
        }
    }

    public interface InitListener {
        void onInitialized();
    }

    public interface EventListener {
        void onEvent(String event, Bundle params);
    }
}
