// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics) that the app hands to Fabric.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Empty here, while the real kit offers static calls such as logException.
 */
public class Crashlytics extends Kit {
}
