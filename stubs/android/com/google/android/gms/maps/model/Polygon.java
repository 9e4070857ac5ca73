/*
 * Stand-in for com.google.android.gms.maps.model.Polygon of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. The app never calls it; the KML layer stand-in draws each KML Polygon
 * with it.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/** A filled shape on a {@link GoogleMap}, made by {@code GoogleMap.addPolygon}. */
public final class Polygon {
    private final GoogleMap mMap;
    private final List<LatLng> mPoints;

    /** Made only by {@code GoogleMap.addPolygon}. */
    public Polygon(GoogleMap map, PolygonOptions options) {
        mMap = map;
        mPoints = new ArrayList<>(options.getPoints());
    }

    /** A copy of the outline's points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    /** Takes the shape off the map. */
    public void remove() {
        mMap.quita(this);
    }
}
