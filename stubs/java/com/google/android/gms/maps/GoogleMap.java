// Stand-in for Google Maps GoogleMap: keeps camera and markers, my-location from the host's LocationManager.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    Location myLocation;
    View view;
    private OnMyLocationChangeListener myLocationListener;
    private OnCameraChangeListener cameraListener;
    private android.location.LocationListener hostListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Follows the GPS and network providers while enabled. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == (hostListener != null)) {
            return;
        }
        LocationManager manager = locationManager();
        if (!enabled) {
            manager.removeUpdates(hostListener);
            hostListener = null;
            myLocation = null;
            redraw();
            return;
        }
        hostListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                setMyLocation(location);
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
        try {
            Location last = null;
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!manager.getAllProviders().contains(provider)) {
                    continue;
                }
                manager.requestLocationUpdates(provider, 1000L, 0f, hostListener, Looper.getMainLooper());
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
            if (last != null) {
                final Location first = last;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hostListener != null && myLocation == null) {
                            setMyLocation(first);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            manager.removeUpdates(hostListener);
            hostListener = null;
            throw e;
        }
    }

    private void setMyLocation(Location location) {
        myLocation = location;
        redraw();
        if (myLocationListener != null) {
            myLocationListener.onMyLocationChange(location);
        }
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.position);
    }

    /** Moves at once; the camera-change listener hears of it as after a move. */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.position);
    }

    private void setCamera(final CameraPosition position) {
        camera = position;
        redraw();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraListener != null) {
                    cameraListener.onCameraChange(position);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The last fix of the my-location layer, or null while it is off or has none. */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void clear() {
        markers.clear();
        redraw();
    }

    /**
     * Returns nothing, unlike the real GoogleMap, whose addMarker returns the Marker it added.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        redraw();
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
