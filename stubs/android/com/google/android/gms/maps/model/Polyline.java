/*
 * Stand-in for com.google.android.gms.maps.model.Polyline of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. Only what the app calls is here, plus getters tests read back.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/** A line on a {@link GoogleMap}, made by {@code GoogleMap.addPolyline}. */
public final class Polyline {
    private final GoogleMap mMap;
    private List<LatLng> mPoints;
    private final boolean mClickable;

    /** Made only by {@code GoogleMap.addPolyline}. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        mMap = map;
        mPoints = new ArrayList<>(options.getPoints());
        mClickable = options.isClickable();
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    /** A copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public boolean isClickable() {
        return mClickable;
    }

    /** Takes the line off the map. */
    public void remove() {
        mMap.quita(this);
    }
}
