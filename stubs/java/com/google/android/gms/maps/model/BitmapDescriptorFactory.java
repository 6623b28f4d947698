package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * STAND-IN for Play services' BitmapDescriptorFactory (the real one needs the Play services app).
 */
public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
