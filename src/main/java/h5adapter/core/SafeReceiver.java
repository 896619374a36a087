/*
 * A broadcast receiver base class that passes each intent to handleIntent through a post to the
 * main looper. onReceive therefore returns at once, and handling runs in a later main-thread
 * message.
 */
package h5adapter.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class SafeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                handleIntent(context, intent);
            }
        });
    }

    protected abstract void handleIntent(Context context, Intent intent);

}
