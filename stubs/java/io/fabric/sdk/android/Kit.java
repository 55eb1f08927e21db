// Stand-in for Fabric's Kit (a remote crash-report service that can't be had here): a part that
// Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
