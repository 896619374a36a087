// Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit): a component that Fabric starts.
package io.fabric.sdk.android;

/**
 * Declares none of the abstract methods that Fabric's Kit requires.
 */
public abstract class Kit {
}
