package com.google.android.gms.location;

import android.app.Activity;

/**
 * STAND-IN for Play services' LocationServices.
 */
public final class LocationServices {
    /**
     * Only the Activity overload exists here; Play services also takes a Context.
     */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
