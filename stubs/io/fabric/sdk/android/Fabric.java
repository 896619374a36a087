// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts the crash reporter: records the
// kits and settings it was started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric current;
    private final Context context;
    private final List<Kit> kits;
    private final boolean debuggable;

    private Fabric(Context context, List<Kit> kits, boolean debuggable) {
        this.context = context;
        this.kits = kits;
        this.debuggable = debuggable;
    }

    /**
     * Only stores and returns the given instance, unlike Fabric, which also starts the instance's
     * kits.
     */
    public static synchronized Fabric with(Fabric fabric) {
        current = fabric;
        return fabric;
    }

    public static class Builder {
        private final Context context;
        private List<Kit> kits = Arrays.asList();
        private boolean debuggable;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder kits(Kit... kits) {
            this.kits = Arrays.asList(kits);
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(context, kits, debuggable);
        }
    }
}
