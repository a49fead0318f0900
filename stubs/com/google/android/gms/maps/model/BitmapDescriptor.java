/*
 * Stand-in for the maps library's BitmapDescriptor in this project (see ../MapView): how a marker
 * looks. The stand-in map draws each marker as a dot, so a descriptor is the dot's colour.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
    final int color;

    BitmapDescriptor(int color)
    {
        this.color = color;
    }
}
