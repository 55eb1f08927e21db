// Stand-in for Fabric (a remote crash-report service that can't be had here): it only records that
// it was started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static volatile boolean initialized = false;

    /**
     * Starts none of the kits, which Fabric's own with initializes.
     */
    public static void with(Context context, Kit... kits) {
        Log.i("Fabric", "with " + kits.length + " kits");
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
