// Stand-in for Crashlytics' native crash kit (a remote crash-report service that can't be had here).
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
