/*
 * Stores the consent state as its enum name in the default preferences and tells registered
 * listeners of each real change, passing the old and new states.
 */
package com.tormerio.app.framework;

import com.tormerio.commons.storage.PreferenceHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's privacy consent, kept in the default preferences; listeners hear each change.
 */
public class Privacy {
    private static final String PREF_CONSENT_STATE = "privacy_consent_state";
    /**
     * Copy-on-write, so a listener can be added while a change is being delivered without
     * disturbing that delivery.
     */
    private static final List<ConsentListener> listeners = new CopyOnWriteArrayList<>();

    public enum ConsentState {
        UNKNOWN, ACCEPTED, DECLINED
    }

    public interface ConsentListener {
        void onConsentChanged(ConsentState oldState, ConsentState newState);
    }

    public static ConsentState getConsentState() {
        // A missing preference reads as UNKNOWN.
        return ConsentState.valueOf(PreferenceHelper.getInstance()
                .getString(PREF_CONSENT_STATE, ConsentState.UNKNOWN.name()));
    }

    public static void setConsentState(ConsentState state) {
        ConsentState oldState = getConsentState();
        // Setting the current state again writes nothing and notifies no one.
        if (oldState == state) {
            return;
        }
        // Stored before listeners run, so a listener that calls getConsentState already sees the
        // new state.
        PreferenceHelper.getInstance().putString(PREF_CONSENT_STATE, state.name());
        for (ConsentListener listener : listeners) {
            // Listeners run synchronously on the caller's thread in the order they were added; one
            // added twice is called twice.
            listener.onConsentChanged(oldState, state);
        }
    }

    public static void addConsentListener(ConsentListener listener) {
        listeners.add(listener);
    }
}
