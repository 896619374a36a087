/*
 * Single-method contract for handling an Intent along with its Context.
 */
package h5adapter.receiver;

import android.content.Context;
import android.content.Intent;

public interface ActionReceiver {

    void onReceive(Context context, Intent intent);
}
