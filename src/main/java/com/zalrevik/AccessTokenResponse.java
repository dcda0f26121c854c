package com.zalrevik;

public class AccessTokenResponse extends JsonModel {
    /**
     * Has no setter, so it is null unless filled by deserialization.
     */
    String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
