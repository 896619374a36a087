/*
 * Sets up process-wide state before any component runs: the static context, the loaded config, and
 * the app version of this launch and of the previous one, kept in the framework_app preferences.
 * attachBaseContext must finish before anything calls getContext, ConfigManager or the version
 * getters, since they read the statics it fills. onCreate then counts started activities and posts
 * a session-start event on the event bus whenever the count rises from zero.
 */
package com.tormerio.app.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.event.EventManager;
import com.tormerio.commons.storage.PreferenceHelper;

/**
 * The framework's application: it holds the app context, loads the app config, keeps the app
 * version of this launch and of the previous one, and posts the start of each app session.
 */
public class BaseApplication extends Application {
    /**
     * Package-private so LaunchStats can read the same preferences file and key.
     */
    static final String PREFS_NAME = "framework_app";
    static final String PREF_FIRST_LAUNCH_TIME = "first_launch_time";

    /**
     * Set to the application itself in attachBaseContext, so it stays valid for the whole process;
     * null before that.
     */
    private static Context context;
    private static AppInfo currentInfo;
    /**
     * Read from preferences before they are overwritten with the current version, which is why it
     * holds the previous launch's values.
     */
    private static AppInfo storedInfo;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; changed only from
     * lifecycle callbacks, which run on the main thread.
     */
    private int startedActivities;

    public static class AppInfo {
        public final int code;
        public final String versionName;
        public final String osVersion;

        AppInfo(int code, String versionName, String osVersion) {
            this.code = code;
            this.versionName = versionName;
            this.osVersion = osVersion;
        }
    }

    public static Context getContext() {
        return context;
    }

    /** The version of this launch. */
    public static AppInfo getCurrentInfo() {
        return currentInfo;
    }

    /** The version the previous launch stored, null on the first launch. */
    public static AppInfo getStoredInfo() {
        return storedInfo;
    }

    protected String getConfigFileName() {
        return "config-r.ya";
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set first because ConfigManager.load reads the assets through getContext.
        context = this;
        ConfigManager.load(getConfigFileName());

        PreferenceHelper prefs = PreferenceHelper.create(this, PREFS_NAME);
        // Only an earlier launch writes version_code, so its absence marks the first launch and
        // leaves storedInfo null.
        if (prefs.containsKey("version_code")) {
            storedInfo = new AppInfo(prefs.getInt("version_code", 0), prefs.getString("version_name", ""),
                    prefs.getString("os_version", ""));
        }
        // Kept when the package lookup fails: code 0 and an empty version name.
        int code = 0;
        String versionName = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            code = info.versionCode;
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        currentInfo = new AppInfo(code, versionName, Build.VERSION.RELEASE);
        // Overwrites the stored values only after storedInfo was read above, so the next launch
        // sees this one as its previous launch.
        prefs.putInt("version_code", currentInfo.code);
        prefs.putString("version_name", currentInfo.versionName);
        prefs.putString("os_version", currentInfo.osVersion);
        // Written on the first launch only and never replaced afterwards.
        if (!prefs.containsKey(PREF_FIRST_LAUNCH_TIME)) {
            prefs.putLong(PREF_FIRST_LAUNCH_TIME, System.currentTimeMillis());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An app session starts when the first activity becomes visible after none was.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old count, so only a rise from 0 to 1 starts a
                // session; switching between two activities starts the new one before the old one
                // stops, so the count never drops to 0 and no session is posted.
                if (startedActivities++ == 0) {
                    // The bus delivers the empty payload synchronously to its listeners on this
                    // main thread.
                    EventManager.post("hs.app.session.SESSION_START", new com.tormerio.commons.event.Bundle());
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
