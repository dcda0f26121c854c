// Stand-in for Google Maps MapFragment: a framework Fragment holding one GoogleMap, drawn as a plain grid with markers and my-location.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapFragment extends Fragment {
    private GoogleMap map;

    public GoogleMap getMap() {
        if (map == null && getActivity() != null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(getActivity(), getMap());
        map.view = surface;
        return surface;
    }

    @Override
    public void onDestroy() {
        if (map != null) {
            map.setMyLocationEnabled(false);
            map.view = null;
        }
        super.onDestroy();
    }

    /** Draws the map in Web Mercator pixels around the camera target. */
    private static final class MapSurface extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            density = context.getResources().getDisplayMetrics().density;
        }

        private float[] project(LatLng point, double worldSize) {
            double x = (point.longitude + 180.0) / 360.0 * worldSize;
            double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, point.latitude))));
            double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
            return new float[] {(float) x, (float) y};
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xEC, 0xE8, 0xDF));
            if (map.camera.target == null) {
                return;
            }
            double worldSize = 256.0 * density * Math.pow(2, map.camera.zoom);
            float[] center = project(map.camera.target, worldSize);
            float dx = getWidth() / 2f - center[0];
            float dy = getHeight() / 2f - center[1];
            float step = 64f * density;
            paint.setColor(Color.rgb(0xD6, 0xD0, 0xC4));
            paint.setStrokeWidth(density);
            for (float x = ((dx % step) + step) % step; x < getWidth(); x += step) {
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
            for (float y = ((dy % step) + step) % step; y < getHeight(); y += step) {
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
            for (MarkerOptions marker : map.markers) {
                if (marker.getPosition() == null) {
                    continue;
                }
                float[] p = project(marker.getPosition(), worldSize);
                Bitmap icon = marker.getIcon() == null ? null
                        : BitmapFactory.decodeResource(getResources(), marker.getIcon().getResourceId());
                if (icon != null) {
                    canvas.drawBitmap(icon, p[0] + dx - icon.getWidth() / 2f, p[1] + dy - icon.getHeight(), null);
                } else {
                    // A marker without an icon is drawn as a plain circle here, where the real map
                    // draws its default pin.
                    paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
                    canvas.drawCircle(p[0] + dx, p[1] + dy, 8 * density, paint);
                }
            }
            if (map.myLocation != null) {
                float[] p = project(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()), worldSize);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(p[0] + dx, p[1] + dy, 9 * density, paint);
                paint.setColor(Color.rgb(0x42, 0x85, 0xF4));
                canvas.drawCircle(p[0] + dx, p[1] + dy, 7 * density, paint);
            }
        }
    }
}
