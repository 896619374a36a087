/*
 * Shows short or long text toasts from any thread through one shared Toast. The first call creates
 * it with the application context. Later calls update its text and duration and show it again, so
 * a new message replaces the current one instead of queuing behind it.
 */
package h5adapter.core;

import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.tormerio.app.framework.BaseApplication;

public class ToastUtils {

    private static Toast toast;

    public static void showToast(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(int resId, int duration) {
        // The string is resolved with the application context before any switch to the main
        // thread.
        String message = BaseApplication.getContext().getString(resId);
        showToast(message, duration);
    }

    public static void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public static void showToast(final String message, final int duration) {

        ThreadUtils.runOnUiThreadIfNeeded(new Runnable() {
            @Override
            public void run() {
                // The shared toast is read and written only inside this runnable, on the main
                // thread, so it needs no locking.
                if (toast == null) {
                    toast = Toast.makeText(BaseApplication.getContext(), message, duration);
                    // Text toasts of apps targeting Android 11 and later have no view.
                    TextView messageView = toast.getView() == null ? null
                            : toast.getView().findViewById(android.R.id.message);
                    if (messageView != null) {
                        // Centering is applied only once, when the toast is first created.
                        messageView.setGravity(Gravity.CENTER);
                    }

                }

                toast.setDuration(duration);
                toast.setText(message);
                try {
                    // Exceptions from show are printed rather than passed back to the caller.
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
