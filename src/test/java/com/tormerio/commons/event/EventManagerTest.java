/*
 * Checks that post reaches only the listeners registered under the posted name, in registration
 * order, and passes the bundle's values.
 */
package com.tormerio.commons.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventManagerTest {

    @Test
    public void postReachesListenersOfThatNameOnly() {
        final List<Object> got = new ArrayList<>();
        EventManager.register("test.A", (name, bundle) -> got.add(name + "=" + bundle.get("k")));
        EventManager.register("test.A", (name, bundle) -> got.add("second"));
        EventManager.register("test.B", (name, bundle) -> got.add("wrong"));
        // This Bundle is this package's class, since android.os.Bundle isn't imported.
        Bundle bundle = new Bundle();
        bundle.put("k", 5);
        EventManager.post("test.A", bundle);
        EventManager.post("test.C", new Bundle());
        // test.B is never posted and test.C has no listener, so only the two test.A entries
        // arrive.
        assertEquals(2, got.size());
        assertEquals("test.A=5", got.get(0));
        assertEquals("second", got.get(1));
    }
}
