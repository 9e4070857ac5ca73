/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. Only what the app calls is here, plus getters tests read back.
 */
package com.google.android.gms.maps.model;

/** A marker icon. The stand-in only keeps the hue of a default marker. */
public final class BitmapDescriptor {
    private final float mTono;

    BitmapDescriptor(float tono) {
        mTono = tono;
    }

    /** Test accessor (not in the real SDK): the hue given to defaultMarker(float). */
    public float getTono() {
        return mTono;
    }
}
