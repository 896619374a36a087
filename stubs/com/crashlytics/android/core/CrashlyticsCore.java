// Stand-in for the Crashlytics crash reporter (com.crashlytics.android.core.CrashlyticsCore): records the
// exceptions it is given instead of sending them.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.List;

public class CrashlyticsCore {
    private static final CrashlyticsCore instance = new CrashlyticsCore();
    private final List<Throwable> loggedExceptions = new ArrayList<>();

    public static CrashlyticsCore getInstance() {
        return instance;
    }

    public synchronized void logException(Throwable throwable) {
        loggedExceptions.add(throwable);
    }

}
