// Stand-in for Firebase Analytics, a remote reporting service that can't be had here: nothing is
// sent; each call writes one Log line under the tag "FirebaseAnalytics" saying what would be sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String SCORE = "score";
    }

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored here, while Firebase's own getInstance uses it to reach the app.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params);
    }
}
