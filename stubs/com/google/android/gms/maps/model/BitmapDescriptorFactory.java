/*
 * Stand-in for the maps library's BitmapDescriptorFactory in this project (see ../MapView).
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class BitmapDescriptorFactory
{
    private BitmapDescriptorFactory()
    {
    }

    /**
     * The default marker in the colour of hue, in degrees from 0 (red) to 360.
     */
    public static BitmapDescriptor defaultMarker(float hue)
    {
        return new BitmapDescriptor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
    }
}
