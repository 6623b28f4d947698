package com.google.android.gms.maps.model;

/**
 * STAND-IN for Play services' Marker: a marker the map keeps, with the object the app tags it with.
 */
public final class Marker {
    private final MarkerOptions mOptions;
    private Object mTag;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    /**
     * Run member: the image the marker shows.
     */
    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }
}
