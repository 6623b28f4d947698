package com.google.android.gms.maps;

/**
 * STAND-IN for Play services' OnMapReadyCallback.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
