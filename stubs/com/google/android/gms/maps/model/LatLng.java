/*
 * Stand-in for the maps library's LatLng in this project: the maps library needs Google's services
 * app and servers, so the project draws its map with plain stand-ins (see ../MapView). A point
 * given as latitude and longitude in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
