/*
 * Calls DebugLog.setDebugConfig twice with different flags. After the MainThread handler has
 * drained each time, it checks whether a debug message reaches the captured log and what
 * TraceLog.assertEnabled becomes.
 */
package net.vallara.autopilot.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.vallara.autopilot.AutopilotSdk;
import net.vallara.autopilot.core.MainThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    /**
     * Returns once the MainThread handler has run what was posted before, so a config change
     * applied there is in place.
     */
    private static void flush() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        MainThread.getHandler().post(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void debugConfigReachesTheProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AutopilotSdk.initialize(app);

        DebugLog.setDebugConfig(app, true, false, false);
        flush();
        DebugLog.debug("ApTest", "shown");
        assertFalse(TraceLog.assertEnabled);

        // With the first flag false the next message is dropped, and the third flag turns
        // TraceLog.assertEnabled on.
        DebugLog.setDebugConfig(app, false, false, true);
        flush();
        DebugLog.debug("ApTest", "hidden");
        assertEquals(1, ShadowLog.getLogsForTag("ApTest").size());
        assertEquals("shown", ShadowLog.getLogsForTag("ApTest").get(0).msg);
        assertTrue(TraceLog.assertEnabled);
    }
}
