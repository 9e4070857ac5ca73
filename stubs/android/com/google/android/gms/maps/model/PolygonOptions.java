/*
 * Stand-in for com.google.android.gms.maps.model.PolygonOptions of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. The app never calls it; the KML layer stand-in draws each KML Polygon
 * with it.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> mPoints = new ArrayList<>();

    public PolygonOptions() {
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng punto : points) {
            mPoints.add(punto);
        }
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}
