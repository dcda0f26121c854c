/*
 * Reads string values from the application's manifest meta-data and memoizes them per key in a
 * static map. The getters fix the keys for the client ID, client secret and redirect URL. The
 * shared Gson instance also backs JsonModel.toString.
 */
package com.zalrevik;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

/**
 * Uses AndroidManifest meta-data.
 */
public class ManifestConfig {
    public static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    private static HashMap<String, String> cache = new HashMap<String, String>();

    public static String getClientId(Activity activity) {
        return getMetaData(activity, "com.thecabswala.UBER_CLIENT_ID");
    }

    public static String getClientSecret(Activity activity) {
        return getMetaData(activity, "com.thecabswala.UBER_CLIENT_SECRET");
    }

    public static String getRedirectUrl(Activity activity) {
        return getMetaData(activity, "com.thecabswala.UBER_REDIRECT_URL");
    }

    public static String getMetaData(Activity activity, String key) {
        String value = cache.get(key);

        // A missing key caches null, which looks the same as no entry, so absent keys are read
        // again from the PackageManager on every call.
        if (value == null) {
            try {
                ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                value = ai.metaData.getString(key);
                cache.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }
}
