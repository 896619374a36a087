/*
 * Checks under Robolectric, with no setup, that three LibConfigKeys getters return the values
 * shipped in its asset.
 */
package com.tormerio.commons.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibConfigKeysTest {

    @Test
    public void answersFromItsAsset() {
        assertEquals("remoteconfig_local_sig", LibConfigKeys.getPlistServerSigKeyName());
        assertEquals("1", LibConfigKeys.getPlistServerEncryptionKeyVersion());
        assertEquals("http://127.0.0.1:8091/iplocale", LibConfigKeys.getIPLocaleServerUrl());
    }
}
