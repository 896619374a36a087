/*
 * Reads the push token stored under push_token in the default preferences; null when none is
 * stored.
 */
package com.tormerio.app.push;

import com.tormerio.commons.storage.PreferenceHelper;

public class PushManager {

    /**
     * The push token last stored, or null while there is none.
     */
    public static String getToken() {
        return PreferenceHelper.getInstance().getString("push_token", null);
    }
}
