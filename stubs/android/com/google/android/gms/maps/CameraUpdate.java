/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. Only what the app calls is here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move made by {@link CameraUpdateFactory} and applied by {@link GoogleMap#moveCamera}. */
public final class CameraUpdate {
    final LatLng mTarget;
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
