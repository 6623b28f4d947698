package com.google.android.gms.maps;

/**
 * STAND-IN for Play services' UiSettings: the map stand-in draws no buttons.
 */
public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
