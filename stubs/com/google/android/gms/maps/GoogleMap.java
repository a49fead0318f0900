/*
 * Stand-in for the maps library's GoogleMap in this project. The maps library needs Google's
 * services app and servers, which the app cannot have here, so this map is plain: it keeps its
 * markers and its camera (a target point and a zoom, on the Web Mercator projection) and its
 * MapView draws the markers as dots on a plain ground, with no tiles, no roads and no location
 * layer. It is had from MapView.getMapAsync.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** Width of the whole world at zoom 0, in dp. */
    static final int TILE_SIZE = 256;

    /**
     * Told once the map has been laid out and can show a camera move.
     */
    public interface OnMapLoadedCallback
    {
        void onMapLoaded();
    }

    /**
     * Makes the window shown over a tapped marker: getInfoWindow the whole window, or, when it
     * returns null, getInfoContents what goes inside the map's own frame.
     */
    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    final MapView view;
    final List<Marker> markers = new ArrayList<Marker>();
    LatLng target = new LatLng(0, 0);
    float zoom = MIN_ZOOM;
    InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView view)
    {
        this.view = view;
    }

    /**
     * The stand-in draws one plain kind of map whatever the type.
     */
    public void setMapType(int type)
    {
    }

    /**
     * The stand-in has no location layer, so this changes nothing and getMyLocation stays null.
     */
    public void setMyLocationEnabled(boolean enabled)
    {
    }

    /**
     * Null: the stand-in has no location fix of its own.
     */
    public Location getMyLocation()
    {
        return null;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback)
    {
        view.whenLaidOut(new Runnable() {
            @Override
            public void run()
            {
                callback.onMapLoaded();
            }
        });
    }

    public void moveCamera(CameraUpdate update)
    {
        update.applyTo(this);
        view.cameraMoved();
    }

    /** Web Mercator: longitude to 0..1 from west to east. */
    static double x(double longitude)
    {
        return (longitude + 180) / 360;
    }

    /** Web Mercator: latitude to 0..1 from north to south. */
    static double y(double latitude)
    {
        double dSin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + dSin) / (1 - dSin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y)
    {
        double dLongitude = x * 360 - 180;
        if (dLongitude > 180)
            dLongitude -= 360;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), dLongitude);
    }
}
