/*
 * Reports presses of the Home and Recent Apps keys by listening for the system close-dialogs
 * broadcast and reading its reason extra. setListener must be called before register, because
 * setListener creates the receiver that register hands to ReceiverRegistry. Calling register with
 * no listener set does nothing.
 */
package h5adapter.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import h5adapter.receiver.ActionReceiver;
import h5adapter.receiver.ReceiverRegistry;

public class HomeKeyListener {

    private Listener listener;
    private Context context;
    private IntentFilter filter;
    private CloseDialogReceiver receiver;
    private boolean registered = false;


    public interface Listener {
        void onHomePressed();
        void onRecentAppsPressed();
    }

    public HomeKeyListener(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        this.receiver = new CloseDialogReceiver();
    }

    public void register() {
        // Registers at most once per instance, so later calls are ignored, including calls made
        // after a new setListener.
        if (!(receiver == null || registered)) {
            registered = true;
            ReceiverRegistry.register(context, receiver, filter);
        }
    }

    class CloseDialogReceiver implements ActionReceiver {

        final String reasonKey = "reason";
        final String recentAppsValue = "recentapps";
        final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                // The receiver reads the outer listener field at each broadcast, so it always uses
                // the latest listener set. Broadcasts with no reason are ignored, as are reasons
                // other than homekey and recentapps.
                if (reason == null || listener == null) {
                    return;
                }
                if (reason.equals(homeKeyValue)) {
                    listener.onHomePressed();
                } else if (reason.equals(recentAppsValue)) {
                    listener.onRecentAppsPressed();
                }
            }
        }
    }
}
