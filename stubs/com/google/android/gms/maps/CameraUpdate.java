/*
 * Stand-in for the maps library's CameraUpdate in this project (see MapView): a move of the
 * camera, made by CameraUpdateFactory and carried out by GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate
{
    private final LatLng target;         // null keeps the camera's target
    private final float zoom;            // NaN keeps the camera's zoom
    private final LatLngBounds bounds;   // when set, target and zoom are worked out to show it
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding)
    {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    void applyTo(GoogleMap map)
    {
        if (bounds != null)
        {
            if (map.view.getWidth() <= 0 || map.view.getHeight() <= 0)
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
            int iWidth = map.view.getWidth() - 2 * padding;
            int iHeight = map.view.getHeight() - 2 * padding;

            double dWest = GoogleMap.x(bounds.southwest.longitude);
            double dWidth = GoogleMap.x(bounds.northeast.longitude) - dWest;
            if (dWidth < 0)
                dWidth += 1; // the box crosses longitude 180
            double dNorth = GoogleMap.y(bounds.northeast.latitude);
            double dHeight = GoogleMap.y(bounds.southwest.latitude) - dNorth;

            double dTile = GoogleMap.TILE_SIZE * map.view.getResources().getDisplayMetrics().density;
            double dScale = Math.min(Math.max(iWidth, 1) / (dWidth * dTile), Math.max(iHeight, 1) / (dHeight * dTile));
            map.zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.log(dScale) / Math.log(2)));
            map.target = GoogleMap.latLng(dWest + dWidth / 2, dNorth + dHeight / 2);
        }
        if (target != null)
            map.target = target;
        if (!Float.isNaN(zoom))
            map.zoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
    }
}
