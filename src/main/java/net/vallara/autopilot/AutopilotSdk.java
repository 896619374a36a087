/*
 * Stores the application context in ContextHolder, then initializes ResourceManager with that same
 * context, so the holder is already set when ResourceManager starts.
 */
package net.vallara.autopilot;

import android.content.Context;

import net.vallara.autopilot.core.ContextHolder;
import net.vallara.autopilot.core.resource.ResourceManager;

/**
 * Entry point of the Autopilot SDK, called once from the application's onCreate.
 */
public class AutopilotSdk {

    public static void initialize(Context context) {
        // The application context, not the one passed in, so holding it statically never keeps an
        // Activity alive.
        ContextHolder.setContext(context.getApplicationContext());
        ResourceManager.getInstance().init(context.getApplicationContext());
    }
}
