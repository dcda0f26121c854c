// Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookSdk): SDK initialisation.
package com.facebook;

import android.content.Context;

/**
 * Keeps the application context the SDK was initialised with. The login stand-in refuses to start
 * before this, as the SDK does.
 */
public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        // Only the context is kept, while the SDK also reads the application id from the manifest
        // metadata.
        applicationContext = app != null ? app : context;
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
