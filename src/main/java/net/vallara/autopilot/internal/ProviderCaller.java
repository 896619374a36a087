/*
 * Calls a content provider method through the application context's ContentResolver and retries
 * while it answers null. The async variant posts the same call to the main-thread handler and
 * drops the result.
 */
package net.vallara.autopilot.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.core.MainThread;

public class ProviderCaller {

    public static Bundle callProvider(final Context context, final Uri uri, final String method,
                               final String arg, final Bundle extra) {
        // Without a context or uri no call is made and null is returned.
        if (context == null || uri == null) {
            return null;
        }

        try {
            // Up to three attempts, sleeping about 3 ms after each null result, then a fourth call
            // whose result, null or not, is returned.
            for (int i = 0; i < 3; ++ i ) {
                Bundle resultBundle = context.getApplicationContext().getContentResolver().call(uri, method, arg, extra);
                if (resultBundle != null) {
                    return resultBundle;
                } else {
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return context.getApplicationContext().getContentResolver().call(uri, method, arg, extra);

        } catch (SecurityException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void callProviderAsync(final Context context, final Uri uri, final String method,
                                  final String arg, final Bundle extra) {
        // The call, including its retry sleeps, runs on the main thread.
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                callProvider(context, uri, method, arg, extra);
            }
        });
    }
}
