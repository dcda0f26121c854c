// Stand-in for Google Play services SettingsApi: checks the host's LocationManager providers (0 = on, 6 = off, resolved in system settings).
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

    public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client,
            LocationSettingsRequest request) {
        return new PendingResult<LocationSettingsResult>() {
            @Override
            protected LocationSettingsResult result() {
                Context context = client.getContext();
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean gps = manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                Status status = (gps || network)
                        ? new Status(0, null)
                        : new Status(6, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return new LocationSettingsResult(status, new LocationSettingsStates(gps, network));
            }
        };
    }
}
