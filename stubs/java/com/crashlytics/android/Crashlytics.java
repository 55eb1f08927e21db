// Stand-in for Crashlytics, a remote crash-report service that can't be had here: nothing is sent;
// each call writes one Log line under the tag "Crashlytics" saying what would be sent.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static class Builder {
        /**
         * The core kit is ignored here, so a disabled CrashlyticsCore has no effect, whereas
         * Crashlytics' own builder builds with that core.
         */
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "setUserIdentifier " + identifier);
    }

    public static void log(String msg) {
        Log.i(TAG, "log " + msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.i(TAG, "log " + priority + " " + tag + " " + msg);
    }

    public static void logException(Throwable throwable) {
        Log.i(TAG, "logException " + throwable);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, "setString " + key + " " + value);
    }

    public static void setBool(String key, boolean value) {
        Log.i(TAG, "setBool " + key + " " + value);
    }

    public static void setInt(String key, int value) {
        Log.i(TAG, "setInt " + key + " " + value);
    }
}
