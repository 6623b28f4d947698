package com.google.android.gms.location;

/**
 * STAND-IN for Play services' LocationAvailability; the fused location stand-in never reports it.
 */
public final class LocationAvailability {
}
