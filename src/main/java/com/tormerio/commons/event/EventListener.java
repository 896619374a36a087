/*
 * Receives an event posted on the bus, with its name and payload.
 */
package com.tormerio.commons.event;

public interface EventListener {
    void onEvent(String name, Bundle bundle);
}
