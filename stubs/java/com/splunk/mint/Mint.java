// Stand-in for Splunk Mint: starts a session and logs uncaught crashes locally.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {
    private static final String TAG = "Mint";
    private static boolean started;

    private Mint() {
    }

    /** Remembers the key once and logs every uncaught exception before the previous handler runs. */
    public static synchronized void initAndStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started for " + context.getPackageName() + " with key " + apiKey);
        if (started) {
            return;
        }
        started = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e(TAG, "crash in thread " + thread.getName(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
