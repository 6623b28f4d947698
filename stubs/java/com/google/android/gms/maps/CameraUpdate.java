package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * STAND-IN for Play services' CameraUpdate: the position a camera move goes to.
 */
public final class CameraUpdate {
    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
