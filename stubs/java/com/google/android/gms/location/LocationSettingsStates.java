// Stand-in for Google Play services LocationSettingsStates: which location providers were usable when the settings were checked.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    final boolean gpsUsable;
    final boolean networkLocationUsable;

    LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }
}
