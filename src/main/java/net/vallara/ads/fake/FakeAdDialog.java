/*
 * Builds and shows a plain alert dialog with the placement name as its message. The OK button only
 * closes it, and every way of closing it, whether OK, back or cancel, runs the dismiss listener
 * the fake full-screen ads use to report closing.
 */
package net.vallara.ads.fake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The full-screen stand-in a fake ad shows: a dialog naming the placement.
 */
class FakeAdDialog {

    static void show(Activity activity, String placementName, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(activity)
                .setTitle("Test Ad")
                .setMessage(placementName)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }
}
