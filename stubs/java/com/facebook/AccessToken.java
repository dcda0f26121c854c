// Stand-in for the Facebook Android SDK 4.x (com.facebook.AccessToken): the token a login gives, carrying the account it was issued for.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    /** The account's Graph "me" object; read by the GraphRequest stand-in. */
    final JSONObject graphUser;

    public AccessToken(String token, String userId, JSONObject graphUser) {
        this.token = token;
        this.userId = userId;
        this.graphUser = graphUser;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // The token is only kept in memory here, while the SDK also caches the current token and
        // broadcasts the change.
        currentAccessToken = accessToken;
    }
}
