/*
 * Sends close-system-dialogs broadcasts through the application context and checks that a
 * registered HomeKeyListener turns the reasons "homekey" and "recentapps" into its two callbacks
 * and ignores any other reason. Calling register twice must still give one callback per broadcast,
 * since the expected list holds each entry only once.
 */
package h5adapter.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tormerio.app.framework.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeKeyListenerTest {

    @Test
    public void registryDeliversHomeAndRecentsOnMainThread() {
        Context context = BaseApplication.getContext();
        final List<String> got = new ArrayList<>();
        HomeKeyListener listener = new HomeKeyListener(context);
        listener.setListener(new HomeKeyListener.Listener() {
            @Override
            public void onHomePressed() {
                got.add("home");
            }

            @Override
            public void onRecentAppsPressed() {
                got.add("recents");
            }
        });
        listener.register();
        listener.register();
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "lock"));
        // Broadcasts are queued on the main looper; running it until idle delivers them before the
        // assertion, in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[home, recents]", got.toString());
    }
}
