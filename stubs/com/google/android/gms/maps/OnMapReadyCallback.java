/*
 * Stand-in for the maps library's OnMapReadyCallback in this project (see MapView): told of the
 * GoogleMap once MapView.getMapAsync has it ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
