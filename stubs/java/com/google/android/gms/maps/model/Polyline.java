package com.google.android.gms.maps.model;

import java.util.List;

/**
 * STAND-IN for Play services' Polyline: a line the map keeps until it is removed or the map cleared.
 */
public final class Polyline {
    private final List<Polyline> mMapLines;
    private final List<LatLng> mPoints;

    /**
     * @param mapLines the lines of the map that shows this one.
     */
    public Polyline(List<Polyline> mapLines, List<LatLng> points) {
        mMapLines = mapLines;
        mPoints = points;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public void remove() {
        mMapLines.remove(this);
    }
}
