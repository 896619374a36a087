package net.vallara.ads.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

import h5adapter.receiver.ActionReceiver;

/**
 * Registers ActionReceivers for broadcasts with the SDK's application context.
 */
public class ReceiverRegistry {
    private static final Map<ActionReceiver, BroadcastReceiver> receivers = new HashMap<>();

    public static synchronized void register(final ActionReceiver receiver, IntentFilter filter) {
        unregister(receiver);
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(context, intent);
            }
        };
        receivers.put(receiver, broadcastReceiver);
        AppContext.getContext().registerReceiver(broadcastReceiver, filter);
    }

    public static synchronized void unregister(ActionReceiver receiver) {
        BroadcastReceiver broadcastReceiver = receivers.remove(receiver);
        if (broadcastReceiver != null) {
            AppContext.getContext().unregisterReceiver(broadcastReceiver);
        }
    }
}
