/*
 * Hands out Retrofit 1 service proxies from one shared instance. The first getService call builds
 * a RestAdapter on baseUrl with full request and response logging sent to AppLogger. Later calls
 * reuse that adapter, and each interface's proxy is created once and then cached.
 */
package com.network;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.utilities.AppLogger;

import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class MapsServiceClient {

    private static MapsServiceClient instance;
    private Map<String, Object> serviceCache = new HashMap<>();
    private RestAdapter restAdapter;
    private String baseUrl = com.utilities.AppConfig.url("http://maps.googleapis.com/maps/api/");

    private MapsServiceClient() {
    }

    public static MapsServiceClient getInstance() {
        if (instance == null) {
            instance = new MapsServiceClient();
        }
        return instance;
    }

    public <T> T getService(Context context, Class<T> serviceClass) {

        if (restAdapter == null) {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(baseUrl)
                    .setClient(new OkClient(new OkHttpClient()))
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setLog(new RestAdapter.Log() {
                        // FULL level passes every request and response line, headers and bodies
                        // included, through here under one fixed tag.
                        @Override
                        public void log(String message) {
                            AppLogger.logWithTag("** ServiceClient ** ", message);
                        }
                    })
                    .build();
        }
        // The cache is keyed by canonical class name, so a second request for the same interface
        // returns the proxy made on the first call instead of calling create again.
        T service = (T) serviceCache.get(serviceClass.getCanonicalName());

        if (service == null) {
            service = restAdapter.create(serviceClass);
            serviceCache.put(serviceClass.getCanonicalName(), service);
        }

        return service;
    }

}
