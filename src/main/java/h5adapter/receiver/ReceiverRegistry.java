package h5adapter.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import h5adapter.core.SafeReceiver;

/**
 * Registers an ActionReceiver for broadcasts; it hears them on the main thread.
 */
public class ReceiverRegistry {

    public static void register(Context context, final ActionReceiver receiver, IntentFilter filter) {
        context.registerReceiver(new SafeReceiver() {
            @Override
            protected void handleIntent(Context context, Intent intent) {
                receiver.onReceive(context, intent);
            }
        }, filter);
    }
}
