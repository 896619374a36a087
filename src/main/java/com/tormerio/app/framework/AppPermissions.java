/*
 * Builds the name of the permission that guards the app's own broadcasts by appending a fixed
 * suffix to the package name.
 */
package com.tormerio.app.framework;

import android.content.Context;

public class AppPermissions {

    /** The signature permission (declared in the manifest) that guards the app's own broadcasts. */
    public static String getReceiverPermission(Context context) {
        return context.getPackageName() + ".permission.APP_RECEIVER";
    }
}
