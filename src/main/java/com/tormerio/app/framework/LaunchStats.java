/*
 * Reads the first-launch time that BaseApplication stores in its preferences file, returning 0 if
 * none was stored.
 */
package com.tormerio.app.framework;

import com.tormerio.commons.storage.PreferenceHelper;

public class LaunchStats {

    /** When the app was first launched, as BaseApplication recorded it. */
    public static long getFirstLaunchTimeMillis() {
        return PreferenceHelper.create(BaseApplication.getContext(), BaseApplication.PREFS_NAME)
                .getLong(BaseApplication.PREF_FIRST_LAUNCH_TIME, 0);
    }
}
