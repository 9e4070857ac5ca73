/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. Only what the app calls is here.
 */
package com.google.android.gms.maps;

/** Told by {@link SupportMapFragment#getMapAsync} when the map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
