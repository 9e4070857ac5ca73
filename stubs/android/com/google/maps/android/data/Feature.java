/*
 * Stand-in for com.google.maps.android.data.Feature of android-maps-utils.
 * The real library draws on the Google Maps SDK, which needs Google Play services on a device;
 * these machines lack it, so the map and this layer are stand-ins. The app uses this class
 * only as the parameter type of Layer.OnFeatureClickListener; the stand-in never makes one.
 */
package com.google.maps.android.data;

/** A shape read from a data layer. */
public class Feature {
    protected Feature() {
    }
}
