// Stand-in for Google Play services FusedLocationProviderApi: fixes come from the host's LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A missing location permission gives null here, while the library throws
            // SecurityException.
            return null;
        }
        return best;
    }

    /** High accuracy listens to GPS and network, other priorities to network; fixes stop when the client disconnects. */
    public synchronized void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        final LocationManager manager = manager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener hostListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // PRIORITY_NO_POWER also listens to the network provider here, while the library only
        // passes on fixes that other apps asked for.
        String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.NETWORK_PROVIDER};
        try {
            for (String provider : providers) {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, request.interval, 0f, hostListener,
                            Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            manager.removeUpdates(hostListener);
            throw e;
        }
        registered.put(listener, hostListener);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener hostListener = registered.remove(listener);
        if (hostListener != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE))
                    .removeUpdates(hostListener);
        }
    }
}
