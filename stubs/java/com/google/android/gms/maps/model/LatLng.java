package com.google.android.gms.maps.model;

/**
 * STAND-IN for Play services' LatLng (the map library can't run here): a point in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
