/*
 * Writes info-level Android log lines, under a fixed tag or the caller's tag, only while
 * AppConfig.loggingEnabled is true.
 */
package com.utilities;

import android.util.Log;

public class AppLogger {

    // Logs out a message
    public static void logDebug(String message) {
        if (AppConfig.loggingEnabled)
            Log.i("Acmeride", message);
    }

    public static void logWithTag(String tag, String message) {
        if (AppConfig.loggingEnabled)
            Log.i(tag, message);
    }
}
