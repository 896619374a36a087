/*
 * Contract for a deferred load: startLoad begins it, and priority and load order rank it.
 */
package net.vallara.ads.common.util;

/**
 * A background load that LoadWatcher starts when the device has capacity.
 */
public interface LoadTask {
    void startLoad();

    float getPriority();

    float getLoadOrder();
}
