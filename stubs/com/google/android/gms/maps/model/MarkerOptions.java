/*
 * Stand-in for the maps library's MarkerOptions in this project (see ../MapView): what a marker
 * is made from. Each setter returns the options for chaining.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(0f);

    public MarkerOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title)
    {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet)
    {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.icon = icon;
        return this;
    }
}
