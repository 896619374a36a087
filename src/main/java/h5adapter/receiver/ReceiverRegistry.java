/*
 * Wraps each ActionReceiver in a SafeReceiver and registers the wrapper with the given context.
 * Both the wrapper and the context are remembered under the caller's receiver, so unregister can
 * later find them and detach the wrapper. register must come first. Unregistering a receiver that
 * was never registered, or was already unregistered, does nothing.
 */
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
    /**
     * Both maps are keyed by the caller's receiver and change together under the lock on this map,
     * so a receiver has an entry in both or in neither.
     */
    private static final Map<ActionReceiver, BroadcastReceiver> registered = new HashMap<>();
    private static final Map<ActionReceiver, Context> contexts = new HashMap<>();

    public static void register(Context context, final ActionReceiver receiver, IntentFilter filter) {
        // The context holds this wrapper, not the caller's receiver; the wrapper forwards each
        // intent to the receiver.
        BroadcastReceiver broadcastReceiver = new SafeReceiver() {
            @Override
            protected void handleIntent(Context context, Intent intent) {
                receiver.onReceive(context, intent);
            }
        };
        synchronized (registered) {
            registered.put(receiver, broadcastReceiver);
            contexts.put(receiver, context);
        }
        // The maps are filled before the system registration, so an unregister that follows
        // already finds the wrapper.
        context.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Unregisters from the context the receiver was registered with.
     */
    public static void unregister(ActionReceiver receiver) {
        BroadcastReceiver broadcastReceiver;
        Context context;
        synchronized (registered) {
            // Removing under the lock means that of two concurrent calls only one gets the
            // wrapper; the other sees null and skips the unregister.
            broadcastReceiver = registered.remove(receiver);
            context = contexts.remove(receiver);
        }
        if (broadcastReceiver != null) {
            try {
                context.unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                // the context no longer holds it (its registrations were dropped): nothing to undo
            }
        }
    }
}
