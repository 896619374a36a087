/*
 * Runs under Robolectric against the app's shipped config. One test reads ConfigManager values and
 * BaseApplication's version info; the other counts SESSION_START events as activities start and
 * stop.
 */
package com.tormerio.app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormerio.app.framework.activity.BaseActivity;
import com.tormerio.commons.config.ConfigManager;
import com.tormerio.commons.event.EventManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void readsShippedConfigAndVersions() {
        assertEquals("http://127.0.0.1:8090", ConfigManager.getString("libAccount", "ServiceConfig", "AccountUrl"));
        // This getInt overload takes the path as an array and has no default.
        assertEquals(1, ConfigManager.getInt(new String[]{"libAccount", "ServiceConfig", "AppID"}));
        assertEquals(500, ConfigManager.getInt(0, "Application", "RestartAd", "Interval"));
        assertTrue(ConfigManager.getSection("libAccount", "ServiceConfig").containsKey("Referral"));
        // missing keys and a section asked for as a value give the defaults
        assertEquals(7, ConfigManager.getInt(7, "Application", "Nope"));
        // "Banner" holds a section, so asking it for a value returns the default "d".
        assertEquals("d", ConfigManager.getValue("d", "Application", "Banner"));
        // The reverse case: "Enable" holds a value, so asking it for a section gives an empty map.
        assertTrue(ConfigManager.getSection("Application", "Banner", "Enable").isEmpty());

        assertEquals(1, BaseApplication.getCurrentInfo().code);
        assertEquals("1.0", BaseApplication.getCurrentInfo().versionName);
        // On a fresh install no version info has been stored yet.
        assertNull(BaseApplication.getStoredInfo());
    }

    @Test
    public void postsSessionStartOncePerForegroundSession() {
        final List<String> events = new ArrayList<>();
        EventManager.register("hs.app.session.SESSION_START", (name, bundle) -> events.add(name));
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
        // A second activity started in the same foreground session posts no new event.
        Robolectric.buildActivity(BaseActivity.class).setup();
        assertEquals(1, events.size());
        // The second activity is still resumed, so stopping the first doesn't end the session.
        first.pause().stop();
        assertEquals(1, events.size());
    }
}
