/*
 * Counts started activities through the Application's lifecycle callbacks to tell when the app
 * comes to the foreground and when it leaves it. init registers one instance for the whole
 * process. Each change of the count from 0 to 1 broadcasts the start action, and each change from
 * 1 to 0 the end action, sent only to this app's package. isSessionActive reads the same count
 * under the class lock.
 */
package net.vallara.ads.common.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tracks the app session: it starts when the first activity of the app starts and ends when the
 * last one stops. Each change is broadcast within the app as SESSION_START / SESSION_END.
 */
public class SessionManager implements Application.ActivityLifecycleCallbacks {
    public static final String ACTION_SESSION_START = "net.acb.diverse.session.SESSION_START";
    public static final String ACTION_SESSION_END = "net.acb.diverse.session.SESSION_END";

    private static SessionManager instance;
    private final Context context;
    private int startedActivities;

    private SessionManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Application application) {
        // Repeated init calls are ignored, so the callbacks are registered once.
        if (instance == null) {
            instance = new SessionManager(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static synchronized boolean isSessionActive() {
        return instance != null && instance.startedActivities > 0;
    }

    private void broadcast(String action) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (SessionManager.class) {
            // Post-increment: only the call that finds 0 goes on to broadcast; e.g. two activities
            // starting give counts 1 and 2, and only one broadcast.
            if (startedActivities++ > 0) {
                return;
            }
        }
        broadcast(ACTION_SESSION_START);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (SessionManager.class) {
            // A stop that finds the count already 0 is ignored rather than making it negative;
            // otherwise only the decrement that reaches 0 broadcasts the end.
            if (startedActivities == 0 || --startedActivities > 0) {
                return;
            }
        }
        broadcast(ACTION_SESSION_END);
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
}
