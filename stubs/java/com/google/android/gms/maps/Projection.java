package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * STAND-IN for Play services' Projection. The camera looks straight down (no tilt, no bearing), so
 * the visible region is the view's rectangle around the camera target in web-mercator pixels: the
 * world is 256 dp wide at zoom 0 and twice as wide at each zoom step.
 */
public final class Projection {
    private final CameraPosition mCamera;
    private final double mWidth;
    private final double mHeight;
    private final double mWorld;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorld = 256 * density * Math.pow(2, camera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        double x = (mCamera.target.longitude + 180) / 360 * mWorld;
        double sin = Math.sin(Math.toRadians(mCamera.target.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorld;
        double left = x - mWidth / 2, right = x + mWidth / 2, top = y - mHeight / 2, bottom = y + mHeight / 2;
        return new VisibleRegion(point(left, bottom), point(right, bottom), point(left, top), point(right, top));
    }

    private LatLng point(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mWorld)))), x / mWorld * 360 - 180);
    }
}
