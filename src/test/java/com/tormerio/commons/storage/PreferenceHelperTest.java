/*
 * Writes one key into a named store and one into the default store. It then checks that the values
 * stay apart and that an observer on the named file and key fires exactly once.
 */
package com.tormerio.commons.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.ContentObserver;

import com.tormerio.app.framework.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    @Test
    public void defaultAndNamedStoresAndObserver() {
        final int[] changes = {0};
        PreferenceHelper named = PreferenceHelper.create(BaseApplication.getContext(), "h5_game_prefer");
        // Registered for one file and one key only.
        PreferenceHelper.registerObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        }, "h5_game_prefer", "key_campaign");

        named.putString("key_campaign", "spring");
        PreferenceHelper.getInstance().putInt("count", 3);

        assertEquals("spring", named.getString("key_campaign", null));
        // The default store is a different file, so the named store's key is absent there.
        assertFalse(PreferenceHelper.getInstance().containsKey("key_campaign"));
        assertEquals(3, PreferenceHelper.getInstance().getInt("count", 0));
        assertEquals(0, named.getInt("count", 0));
        // Only the key_campaign write to the named file matches the observer; the count write to
        // the default store doesn't.
        assertEquals(1, changes[0]);
    }
}
