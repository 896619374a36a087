/*
 * Static holder of the application context and of the activity now resumed. setContext stores the
 * application context and registers lifecycle callbacks that track which activity is resumed.
 * runWithActivity either runs a task at once or queues it until the next onActivityResumed, which
 * drains the queue. Tracking therefore starts only after setContext is given a context whose
 * application context is an Application.
 */
package net.vallara.ads.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The application context the SDK was started with (null until SdkManager.init), and the
 * activity the user sees now (null while none is resumed).
 */
public class AppContext {
    private static volatile Context context;
    private static volatile Activity activity;
    /**
     * Guarded by its own lock; tasks wait here while no activity is resumed.
     */
    private static final List<Runnable> activityTasks = new ArrayList<>();

    private static final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(Activity resumed) {
            activity = resumed;
            List<Runnable> tasks;
            synchronized (activityTasks) {
                // Copied and cleared under the lock, then run outside it; a task that calls
                // runWithActivity then runs at once, because activity is already set.
                tasks = new ArrayList<>(activityTasks);
                activityTasks.clear();
            }
            for (Runnable task : tasks) {
                task.run();
            }
        }

        @Override
        public void onActivityPaused(Activity paused) {
            // Only the paused activity itself clears the field, so a late pause of an older
            // activity does not clear a newer one that is resumed.
            if (activity == paused) {
                activity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity created, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity started) {
        }

        @Override
        public void onActivityStopped(Activity stopped) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity destroyed) {
        }
    };

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Runs the task now when an activity is resumed, else when the next one is.
     */
    public static void runWithActivity(Runnable task) {
        // With an activity resumed, the task runs on the caller's thread; a queued task runs later
        // on the main thread, where lifecycle callbacks are delivered.
        if (activity == null) {
            synchronized (activityTasks) {
                activityTasks.add(task);
            }
            return;
        }
        task.run();
    }

    public static void setContext(Context context) {
        AppContext.context = context == null ? null : context.getApplicationContext();
        // Unregistering first keeps repeated setContext calls from registering the tracker twice.
        if (AppContext.context instanceof Application) {
            ((Application) AppContext.context).unregisterActivityLifecycleCallbacks(activityTracker);
            ((Application) AppContext.context).registerActivityLifecycleCallbacks(activityTracker);
        }
    }
}
