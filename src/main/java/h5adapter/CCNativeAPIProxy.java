package h5adapter;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormerio.app.framework.BaseApplication;
import com.tormerio.commons.config.ConfigManager;

import java.util.Map;

/**
 * The native calls that are not ads: analytics events and the game's resource files.
 */
public class CCNativeAPIProxy {

    /**
     * Logs an event with its key/value pairs to the app's analytics. The two flags are the
     * callers' own; every event is logged.
     */
    public static void logEvent(String name, boolean a, boolean b, String... kv) {
        Bundle params = new Bundle();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            params.putString(kv[i], kv[i + 1]);
        }
        FirebaseAnalytics.getInstance(BaseApplication.getContext()).logEvent(name, params);
    }

    /**
     * Downloads each item of Application/Resource/Items that is not up to date into the cache.
     */
    public static void updateFiles() {
        Map items = ConfigManager.getSection("Application", "Resource", "Items");
        for (Object name : items.keySet()) {
            HotUpdateManager.getInstance().downloadFile(HotUpdateManager.getInstance().getCacheFile((String) name), (String) name);
        }
    }
}
