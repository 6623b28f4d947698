package com.google.android.gms.common;

import android.content.Context;

/**
 * STAND-IN for Play services' availability check. The map and fused location stand-ins work in the
 * app itself on top of Android's LocationManager, so the services are there when the device has a
 * location service.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
