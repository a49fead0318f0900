/*
 * Stand-in for the maps library's Marker in this project (see ../MapView): a marker placed on the
 * map by GoogleMap.addMarker.
 */
package com.google.android.gms.maps.model;

public final class Marker
{
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final int color;

    public Marker(MarkerOptions options)
    {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        color = options.icon.color;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSnippet()
    {
        return snippet;
    }

    /**
     * The colour the stand-in map draws the marker in.
     */
    public int getColor()
    {
        return color;
    }
}
