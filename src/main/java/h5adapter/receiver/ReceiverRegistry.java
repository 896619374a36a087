package h5adapter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

import h5adapter.core.SafeReceiver;

/**
 * Registers an ActionReceiver for broadcasts; it hears them on the main thread.
 */
public class ReceiverRegistry {
    private static final Map<ActionReceiver, BroadcastReceiver> registered = new HashMap<>();

    public static void register(Context context, final ActionReceiver receiver, IntentFilter filter) {
        BroadcastReceiver broadcastReceiver = new SafeReceiver() {
            @Override
            protected void handleIntent(Context context, Intent intent) {
                receiver.onReceive(context, intent);
            }
        };
        synchronized (registered) {
            registered.put(receiver, broadcastReceiver);
        }
        context.registerReceiver(broadcastReceiver, filter);
    }

    public static void unregister(Context context, ActionReceiver receiver) {
        BroadcastReceiver broadcastReceiver;
        synchronized (registered) {
            broadcastReceiver = registered.remove(receiver);
        }
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
        }
    }
}
