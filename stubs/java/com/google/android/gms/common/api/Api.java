// Stand-in for Google Play services Api: names a service a GoogleApiClient connects to; a subclass may refuse the connection.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    /** Called when a client connects; null means connected, otherwise the reason it failed. */
    protected ConnectionResult connect(Context context) {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
