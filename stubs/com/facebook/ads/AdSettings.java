package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Facebook Audience Network's AdSettings: the devices that get test ads.
 */
public class AdSettings {
    static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
