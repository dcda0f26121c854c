/*
 * Holds the access_token field that Gson fills from an OAuth token reply.
 */
package com.zalrevik;

import com.google.gson.annotations.SerializedName;

public class AccessTokenResponse extends JsonModel {
    @SerializedName("access_token")
    String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
