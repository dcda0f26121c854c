// Stand-in for the Facebook Android SDK 4.x (com.facebook.GraphRequest): the "me" request, answered from the account the token was issued for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main thread, as the SDK does: the "me" object limited to the requested
     * "fields" (a field's modifiers such as "picture.type(large)" are ignored), or null without a
     * token.
     */
    public void executeAsync() {
        // No network call is made: the object comes from the account stored in the token.
        final JSONObject me = accessToken == null || accessToken.graphUser == null ? null : select(accessToken.graphUser);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    private JSONObject select(JSONObject user) {
        String fields = parameters.getString("fields");
        if (fields == null) {
            return user;
        }
        JSONObject selected = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                // Only the top-level name counts, so the stored value is copied whole, while the
                // Graph API applies modifiers such as picture.type(large).
                String name = field.trim().split("[.{(]")[0];
                if (user.has(name)) {
                    selected.put(name, user.get(name));
                }
            }
        } catch (JSONException e) {
            return user;
        }
        return selected;
    }
}
