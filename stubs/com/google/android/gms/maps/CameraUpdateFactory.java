/*
 * Stand-in for the maps library's CameraUpdateFactory in this project (see MapView).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    /**
     * Centres on latLng at zoom (0 shows the whole world across 256 dp; each step doubles it).
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
    {
        return new CameraUpdate(latLng, zoom, null, 0);
    }

    /**
     * Centres on bounds at the largest zoom that shows all of it, padding pixels inside each edge of
     * the map. Only for a map that has been laid out.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
    {
        return new CameraUpdate(null, Float.NaN, bounds, padding);
    }

    public static CameraUpdate zoomTo(float zoom)
    {
        return new CameraUpdate(null, zoom, null, 0);
    }
}
