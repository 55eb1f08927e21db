/*
 * Reads the device's ANDROID_ID from secure settings through the context's content resolver, with
 * no caching, so every call queries settings.
 */
package com.dratavia.gollum.api.gollumandroidlib.utils;

import android.content.Context;
import android.provider.Settings;

public class UtilsAndroidLib {

    /**
     * The device's Android ID, used as the analytics user id and the Crashlytics user identifier.
     */
    public static String getDeviceUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
