// Stand-in for Google Play services PendingResult: works out its answer on the main thread and hands it to the callback.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R extends Result> {

    /** Computes the answer; runs on the main thread when the callback is due. */
    protected abstract R result();

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result());
            }
        });
    }
}
