// Stand-in for Google Play services LocationRequest (old build: o = setInterval, p = setFastestInterval, cW = setPriority).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = 102;

    /** setInterval(millis). */
    public LocationRequest o(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval(millis). */
    public LocationRequest p(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setPriority(priority). */
    public LocationRequest cW(int priority) {
        this.priority = priority;
        return this;
    }
}
