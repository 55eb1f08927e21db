/*
 * Installs a process-wide default uncaught-exception handler. When a thread dies, it dumps the
 * logcat buffer, forwards each line to GollumFirebase.log, and then passes the exception to
 * whatever default handler was set before install. Calling install twice chains two reporters, so
 * the dump is sent twice.
 */
package com.dratavia.gollum.api.gollumandroidlib.utils;

import android.util.Log;

import com.dratavia.gollum.api.gollumandroidlib.GollumFirebase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * When a thread dies, sends the process's logcat through GollumFirebase.log, then hands the
 * exception on to the handler that was installed before.
 */
public class LogcatReporter {

    private static final String TAG = "LogcatReporter";

    public static void install() {
        // Captured once at install time; a handler that someone sets later replaces this one
        // rather than being chained to it.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    // With -d, logcat prints the buffer and exits, so the read loop below ends at
                    // end of stream instead of blocking.
                    Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            GollumFirebase.getInstance().log(line);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Can't read logcat", e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
}
