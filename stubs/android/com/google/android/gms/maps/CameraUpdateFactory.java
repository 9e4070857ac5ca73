/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. Only what the app calls is here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centres the camera on {@code latLng} at the given zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Unlike the SDK, works without MapsInitializer.
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return new CameraUpdate(latLng, zoom);
    }
}
