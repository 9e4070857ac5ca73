/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. The app never reads it; GoogleMap.getCameraPosition() returns it so
 * tests can check where the camera went.
 */
package com.google.android.gms.maps.model;

/** Where the camera looks: what {@code GoogleMap.getCameraPosition()} returns. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
