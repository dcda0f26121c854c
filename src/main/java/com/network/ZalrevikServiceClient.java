/*
 * Lazily builds one shared Retrofit RestAdapter against a fixed base URL and hands out one proxy
 * per service interface, cached by canonical class name. Every request goes through
 * HeaderInterceptor, which reads device, version and user values at request time. Those reads use
 * whichever Context was passed to the latest getService call, so all callers share it.
 */
package com.network;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.utilities.AppLogger;
import com.utilities.AppUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class ZalrevikServiceClient {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ZalrevikServiceClient instance;
    /**
     * Proxies keyed by the service interface's canonical name, so each interface is created once.
     */
    private Map<String, Object> serviceCache = new HashMap<>();
    private RestAdapter restAdapter;

    private String baseUrl = com.utilities.AppConfig.url("http://rides.example/app/v4/");

    private ZalrevikServiceClient() {
    }

    public static ZalrevikServiceClient getInstance() {
        if (instance == null) {
            instance = new ZalrevikServiceClient();
        }
        return instance;
    }

    /**
     * Overwritten by every getService call; the interceptor reads it when a request is sent, not
     * when the service was created.
     */
    private Context context;

    public <T> T getService(Context context, Class<T> serviceClass) {

        this.context = context;

        // The adapter, and with it baseUrl and the interceptor, is built only on the first call;
        // later calls reuse it.
        if (restAdapter == null) {
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(baseUrl)
                    .setClient(new OkClient(new OkHttpClient()))
                    // request bodies carry passwords and tokens, so they are not logged
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setLog(new RestAdapter.Log() {
                        @Override
                        public void log(String message) {
                            AppLogger.logWithTag("** ServiceClient ** ", message);
                        }
                    })
                    .setRequestInterceptor(new HeaderInterceptor())
                    .build();
        }

        // The stored object was created from this same interface under this key, so the cast
        // matches.
        T service = (T) serviceCache.get(serviceClass.getCanonicalName());

        if (service == null) {
            service = restAdapter.create(serviceClass);
            serviceCache.put(serviceClass.getCanonicalName(), service);
        }

        return service;
    }

    /**
     * A non-static inner class, so that it can read the outer context field.
     */
    public class HeaderInterceptor implements RequestInterceptor {
        @Override
        public void intercept(RequestFacade requestFacade) {
            requestFacade.addHeader("X-Requested-DeviceType", "android");
            requestFacade.addHeader("X-Requested-DeviceId", AppUtils.getDeviceId(context));
            // Missing preferences are sent as empty header values rather than leaving the header
            // out.
            requestFacade.addHeader("X-Requested-APIVersion", AppUtils.getPreference(context, "HEADER_APPLICATION_VERSION", ""));
            requestFacade.addHeader("X-Requested-User", AppUtils.getPreference(context, "USER_ID", ""));
            requestFacade.addHeader("X-Requested-With", "api.rides.example");
        }
    }
}
