/*
 * Retrofit callback base whose success does nothing and whose failure prints the error's stack
 * trace; subclasses override either one.
 */
package com.zalrevik;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoggingCallback<T> implements Callback<T> {
    public LoggingCallback() {
        super();
    }

    @Override
    public void success(T t, Response response) {
    }

    @Override
    public void failure(RetrofitError error) {
        error.printStackTrace();
    }
}
