/*
 * Sends app events to Firebase Analytics and error reports to Crashlytics through one lazily
 * created shared instance. initialize must run first: it stores the opt-out flag, sets up
 * analytics with the device id as user id, and starts Fabric with Crashlytics. The crash methods
 * check that setup through Fabric.isInitialized. The event methods build a Bundle of parameters
 * and pass it to analytics, and the string and int logCustomEvent overloads also mirror the event
 * to the Crashlytics log and may add a supported-phone event. Crashlytics logging, report and key
 * calls run only when BUILD_TYPE is release, so with the shown BuildConfig value of sdk they
 * return early.
 */
package com.dratavia.gollum.api.gollumandroidlib;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dratavia.gollum.api.gollumandroidlib.utils.LogcatReporter;
import com.dratavia.gollum.api.gollumandroidlib.utils.UtilsAndroidLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Single holder for the analytics and crash-report calls. Every instance method except log, and
 * logSupportedUsbPhoneEvent's first logcat line, stops early when the user opted out. Static
 * methods work without an instance.
 */
public class GollumFirebase {

    //Key events list
    public static final String KEY_PLATFORM_ABI = "platform_abi";
    public static final String KEY_CONNECTION_STATUS = "connection_status";
    public static final String KEY_BONDING_STATUS = "bonding_status";
    public static final String KEY_DEV_MODE_STATUS = "dev_mod_status";

    //Only events registered in this ArrayList will check supported phone when called.
    private static ArrayList<String> supportedEvents = new ArrayList<String>(){
        {
            // trackSupportedPhone matches these names exactly through contains, so a custom event
            // with either name also sends pd_supported_phone.
            add("pd_cc1111_register_read_success");
            add("pd_cc1111_build_type_read_success");
        }
    };

    /**
     * Lazily created without a lock, so the first getInstance calls must not race.
     */
    private static GollumFirebase instance = null;

    /**
     * Returns the same object until deleteInstance clears it, and that object still needs
     * initialize before any event method is called.
     */
    public static GollumFirebase getInstance() {
        if (instance == null) {
            instance = new GollumFirebase();
        }
        return instance;
    }

    /**
     * The next getInstance builds a new object with initialized false and no opt-out value, so
     * initialize must run again; the analytics and Fabric setup done earlier is not undone here.
     */
    public static void deleteInstance() {
        instance = null;
    }

    //Firebase Analytics declarations
    private FirebaseAnalytics analytics;
    /**
     * Set once setup has run, so a second initialize does not rebuild analytics or call
     * Fabric.with again.
     */
    private boolean initialized = false;
    /**
     * Boxed flag read by every event method; it stays unset until initialize runs.
     */
    private Boolean optedOut;


    //Constructor
    private GollumFirebase() {
    }

    public void initialize(Context context){
        // Defaults to not opted out, so the first call of this overload performs the full setup.
        this.initialize(context, Boolean.FALSE);
    }

    public void initialize(Context context, Boolean isOptedOut){
        optedOut = isOptedOut;
        // The opt-out is stored before this check, so a later call with true turns off events even
        // after setup. An opted-out first call leaves analytics unset, and the event methods rely
        // on their own opt-out check so they never reach it.
        if(isOptedOut) return;
        if(initialized) return;
        Log.v("GollumFirebase", "initialize");
        initialized = true;

        //Firebase Analytics
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(context);
        //Use the device unique id as identifier of user
        String androidId = UtilsAndroidLib.getDeviceUniqueId(context);
        Log.v("GollumFirebase", "Initialized with userId: " + androidId);
        analytics.setUserId(androidId);

        //Crashlytics is only enabled for debug and release builds
        Crashlytics crashlyticsKit;
        // Any other build type gets a disabled core; the shown BUILD_TYPE of sdk takes that
        // branch, and Fabric.with below still runs.
        if(BuildConfig.BUILD_TYPE.equals("debug") || BuildConfig.BUILD_TYPE.equals("release")){
            crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder().disabled(false).build())
                .build();
        } else {
            crashlyticsKit = new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder().disabled(true).build())
                    .build();
        }
        // The static log and key methods test Fabric.isInitialized rather than the instance, so
        // they depend on this call.
        Fabric.with(context, crashlyticsKit, new CrashlyticsNdk());
        Crashlytics.setUserIdentifier(androidId);
        //Install LogCat reporter
        LogcatReporter.install();
    }

    public void log(String msg){
        // Outside release builds the message is dropped without any local log.
        if(!BuildConfig.BUILD_TYPE.equals("release")) return;
        if(Fabric.isInitialized()){
            Crashlytics.log(msg);
        }
    }

    public void log(int priority, String tag, String msg){
        if(!BuildConfig.BUILD_TYPE.equals("release")) return;
        if(Fabric.isInitialized()){
            Crashlytics.log(priority, tag, msg);
            // Log.WARN is 5, so only ERROR (6) and ASSERT (7) messages also become a logged
            // exception; a WARN message is only logged.
            if(priority > Log.WARN){
                Crashlytics.logException(new Throwable(msg));
            }
        }
    }

    private void trackSupportedPhone(String eventName){
        if(optedOut) return;
        // For example, logCustomEvent("pd_cc1111_build_type_read_success", "x") logs its own event
        // and then pd_supported_phone with the device fields below.
        if(supportedEvents.contains(eventName)){
            Log.v("GollumFirebase", "Supported phone detected: "
                    + Build.MANUFACTURER + " " + Build.MODEL
                    + " after event: " + eventName);
            Bundle bundle = new Bundle();
            bundle.putString("param_manufacturer", Build.MANUFACTURER);
            bundle.putString("param_brand", Build.BRAND);
            bundle.putString("param_model", Build.MODEL);
            bundle.putString("param_board", Build.BOARD);
            bundle.putString("param_manufacturer_model", Build.MANUFACTURER + " " + Build.MODEL);
            bundle.putString("param_version_release", Build.VERSION.RELEASE);
            bundle.putString("param_version_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
            analytics.logEvent("pd_supported_phone", bundle);
        }
    }

    public void logSupportedUsbPhoneEvent(String msg){
        // This logcat line runs before the opt-out check, so it appears even when analytics are
        // off.
        Log.v("GollumFirebase", "Supported USB phone detected: "
                + Build.MANUFACTURER + " " + Build.MODEL);
        if(optedOut) return;
        Log.v("GollumFirebase", "logSupportedUsbPhoneEvent: " + msg);
        Bundle bundle = new Bundle();
        bundle.putString("param_manufacturer", Build.MANUFACTURER);
        bundle.putString("param_brand", Build.BRAND);
        bundle.putString("param_model", Build.MODEL);
        bundle.putString("param_board", Build.BOARD);
        bundle.putString("param_manufacturer_model", Build.MANUFACTURER + " " + Build.MODEL);
        bundle.putString("param_version_release", Build.VERSION.RELEASE);
        bundle.putString("param_version_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        analytics.logEvent("pd_supported_usb_phone", bundle);
    }

    public void logCustomEvent(String msg, String param1, String param2){
        if(optedOut) return;
        Log.v("GollumFirebase", "logCustomEvent: " + msg + ", param1: " + param1 + ", param2: " + param2);
        Bundle bundle = new Bundle();
        // param1 goes to ITEM_ID and param2 to ITEM_NAME; the one-string overload below fills only
        // ITEM_NAME.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, param1);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, param2);
        analytics.logEvent(msg, bundle);
        // Mirrors the event to Crashlytics at INFO, which is below WARN, so it never becomes a
        // logged exception; outside release builds the call does nothing.
        log(Log.INFO, "Custom Event", String.format("%s: %s, %s", msg, param1, param2));
        trackSupportedPhone(msg);
    }

    public void logUpdateFwEvent(String msg, int duration, String macAddress){
        if(optedOut) return;
        Log.v("GollumFirebase", "logUpdateFwEvent: " + msg + ", duration: " + duration + ", macAddress: " + macAddress);
        Bundle bundle = new Bundle();
        // Unlike the logCustomEvent overloads, this method neither mirrors to Crashlytics nor
        // checks for a supported phone.
        bundle.putInt("duration", duration);
        bundle.putString("mac_address", macAddress);
        analytics.logEvent(msg, bundle);
    }

    public void logCustomEvent(String msg, String param){
        if(optedOut) return;
        Log.v("GollumFirebase", "logCustomEvent: " + msg + ", param: " + param);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, param);
        analytics.logEvent(msg, bundle);
        log(Log.INFO, "Custom Event", String.format("%s: %s", msg, param));
        trackSupportedPhone(msg);
    }

    public void logCustomEvent(String msg, int param){
        if(optedOut) return;
        Log.v("GollumFirebase", "logCustomEvent: " + msg + ", param: " + param);
        Bundle bundle = new Bundle();
        // The int is widened to long for the SCORE parameter; the %d format below prints the same
        // value.
        bundle.putLong(FirebaseAnalytics.Param.SCORE, param);
        analytics.logEvent(msg, bundle);
        log(Log.INFO, "Custom Event", String.format("%s: %d", msg, param));
        trackSupportedPhone(msg);
    }

    public static void logCrash(int priority, String tag, String msg){
        // Logged with wtf before the release check, so it shows in every build type, while the
        // Crashlytics copy is sent only in release builds.
        Log.wtf(tag, "logCrash: " + priority + ", message: " + msg);
        if(!BuildConfig.BUILD_TYPE.equals("release")) return;
        if(Fabric.isInitialized()){
            Crashlytics.log(priority, tag, msg);
        }
    }

    public static void forceCrashReport(){
        if(!BuildConfig.BUILD_TYPE.equals("release")) return;
        //Sends a dummy exception report
        if(Fabric.isInitialized()){
            // The exception is recorded, not thrown, so the app keeps running.
            Crashlytics.logException(new Exception("Dummy Firebase crash report to import new mapping files for new release"));
        }

    }
    public void logCatchException(Throwable ex, String msg, String className){
        if(optedOut) return;
        Log.v("GollumFirebase", "logCatchException: " + msg);
        // This check comes before the Bundle, so non-release builds send neither the Crashlytics
        // exception nor the pd_catch_exception analytics event. In release the analytics event is
        // sent even if Fabric never started.
        if(!BuildConfig.BUILD_TYPE.equals("release")) return;
        if(Fabric.isInitialized()){
            Crashlytics.logException(ex);
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, msg);
        analytics.logEvent("pd_catch_exception", bundle);
    }

    /**
     * Attaches a custom key-value pair to later Crashlytics reports; like setKeyBool and
     * setKeyInt, it does nothing outside release builds or before Fabric starts.
     */
    public static void setKeyString(String key, String value){
        if(!BuildConfig.BUILD_TYPE.equals("release")) return;
        if(Fabric.isInitialized()){
            Crashlytics.setString(key, value);
        }
    }
    public static void setKeyBool(String key, boolean value){
        if(!BuildConfig.BUILD_TYPE.equals("release")) return;
        if(Fabric.isInitialized()){
            Crashlytics.setBool(key, value);
        }
    }
    public static void setKeyInt(String key, int value){
        if(!BuildConfig.BUILD_TYPE.equals("release")) return;
        if(Fabric.isInitialized()){
            Crashlytics.setInt(key, value);
        }
    }
}
