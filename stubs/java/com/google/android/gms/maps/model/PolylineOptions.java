package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Play services' PolylineOptions: the points of a new line (the map stand-in draws
 * nothing, so width and colour are not kept).
 */
public final class PolylineOptions {
    private final List<LatLng> mPoints = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}
