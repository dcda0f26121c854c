/*
 * Lazily builds one Retrofit RestAdapter and one token service from it, keeps both in static
 * fields and reuses them on later calls. The service posts the authorization-code exchange to
 * /oauth/token and sends every value as a query parameter rather than in a form body.
 */
package com.zalrevik;

import com.utilities.AppLogger;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.UrlConnectionClient;
import retrofit.http.POST;
import retrofit.http.Query;

public class UberAuthTokenClient {
    private static UberAuthTokenInterface tokenService;
    private static RestAdapter restAdapter;

    public static UberAuthTokenInterface getTokenService() {
        if (tokenService == null) {
            if (restAdapter ==  null) {
            	restAdapter = new RestAdapter.Builder()
                .setEndpoint(com.utilities.AppConfig.url("https://login.uber.com/"))
                .setClient(new UrlConnectionClient()) // OkHttp 2 refuses a POST without a body
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setLog(new RestAdapter.Log() {
                    // With LogLevel NONE, Retrofit passes nothing to this logger until the level
                    // is raised.
                    @Override
                    public void log(String msg) {
                        AppLogger.logWithTag("** ServiceClient ** ", msg);
                    }
                })
                .build();
            }
            tokenService = restAdapter.create(UberAuthTokenInterface.class);
        }

        return tokenService;
    }

    public interface UberAuthTokenInterface {
        /**
         * The request has no body, and the result arrives asynchronously through the Callback.
         */
        @POST("/oauth/token")
        void getAuthToken(@Query("client_secret") String clientSecret, @Query("client_id") String clientId,
                          @Query("grant_type") String grantType, @Query("code") String authCode,
                          @Query("redirect_uri") String redirectUri, Callback<AccessTokenResponse> cb);
    }
}
