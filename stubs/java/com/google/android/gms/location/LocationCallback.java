package com.google.android.gms.location;

/**
 * STAND-IN for Play services' LocationCallback.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
