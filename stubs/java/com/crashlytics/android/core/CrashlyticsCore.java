// Stand-in for Crashlytics' core kit (a remote crash-report service that can't be had here).
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public static class Builder {
        /**
         * The flag is ignored here, unlike in Crashlytics' own builder.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
