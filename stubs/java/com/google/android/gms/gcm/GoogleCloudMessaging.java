// Stand-in for Google Cloud Messaging: registration ids are kept per install and sender in a private prefs file; message types come from the intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFS = "gcm_stand_in";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new GoogleCloudMessaging(app != null ? app : context);
    }

    /** Returns this install's registration id for the sender, made once and then kept. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
            throw new IOException("INVALID_SENDER");
        }
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Only the first sender is used, while the library registers for every sender given.
            String key = "registration_id:" + senderIds[0];
            String id = prefs.getString(key, null);
            if (id == null) {
                // The id is a random UUID made on the device, while the library gets it from the
                // GCM servers and refuses to run on the main thread.
                id = UUID.randomUUID().toString();
                if (!prefs.edit().putString(key, id).commit()) {
                    throw new IOException("SERVICE_NOT_AVAILABLE");
                }
            }
            return id;
        }
    }

    /** The intent's "message_type" extra; a plain downstream message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
