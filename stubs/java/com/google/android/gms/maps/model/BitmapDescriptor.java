package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * STAND-IN for Play services' BitmapDescriptor: the image of a marker.
 */
public final class BitmapDescriptor {
    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Run member: the image the marker shows.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
