/*
 * Builds a VendorConfig for the given placement whose only vendor setting is vendor=Fake; the
 * singleton map cannot be modified.
 */
package net.vallara.ads.fake;

import java.util.Collections;

import net.vallara.ads.base.VendorConfig;

/**
 * The vendor entry of the fake ads that the debug switches hand out.
 */
public class FakeAdFactory {

    public static VendorConfig create(String placementName) {
        return VendorConfig.create(Collections.singletonMap("vendor", "Fake"), placementName, null);
    }
}
