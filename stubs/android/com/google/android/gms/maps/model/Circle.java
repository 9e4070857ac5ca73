/*
 * Stand-in for com.google.android.gms.maps.model.Circle of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. Only what the app calls is here, plus getters tests read back.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A circle on a {@link GoogleMap}, made by {@code GoogleMap.addCircle}. */
public final class Circle {
    private final GoogleMap mMap;
    private final LatLng mCenter;
    private final double mRadius;
    private final int mStrokeColor;
    private final int mFillColor;

    /** Made only by {@code GoogleMap.addCircle}. */
    public Circle(GoogleMap map, CircleOptions options) {
        mMap = map;
        mCenter = options.getCenter();
        mRadius = options.getRadius();
        mStrokeColor = options.getStrokeColor();
        mFillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return mCenter;
    }

    /** Radius in metres. */
    public double getRadius() {
        return mRadius;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public int getFillColor() {
        return mFillColor;
    }

    /** Takes the circle off the map. */
    public void remove() {
        mMap.quita(this);
    }
}
