package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * STAND-IN for Play services' CameraUpdateFactory.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        // Works before maps are initialized, unlike Play services, which throws.
        return new CameraUpdate(position);
    }
}
