// Stand-in for Google Play services SettingsApi: checks the host's LocationManager providers (0 = on, 6 = off, resolved in system settings; 8502 = settings change unavailable, the host has no GPS or network provider to turn on).
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    /**
     * The request is ignored here: any enabled GPS or network provider counts as success, whereas
     * Play services checks the settings against the requested priority and always-show flag.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client,
            LocationSettingsRequest request) {
        return new PendingResult<LocationSettingsResult>() {
            @Override
            protected LocationSettingsResult result() {
                Context context = client.getContext();
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gps = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean present = manager != null && (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                        || manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER));
                Status status = (gps || network)
                        ? new Status(0, null)
                        : present ? new Status(6, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        : new Status(8502, null);
                return new LocationSettingsResult(status, new LocationSettingsStates(gps, network));
            }
        };
    }
}
