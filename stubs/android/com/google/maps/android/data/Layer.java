/*
 * Stand-in for com.google.maps.android.data.Layer of android-maps-utils.
 * The real library draws on the Google Maps SDK, which needs Google Play services on a device;
 * these machines lack it, so the map and this layer are stand-ins. Only what the app calls.
 */
package com.google.maps.android.data;

/** A set of shapes drawn together on a map. */
public abstract class Layer {

    /** Called when the user taps one of the layer's shapes. */
    public interface OnFeatureClickListener {
        void onFeatureClick(Feature feature);
    }

    private OnFeatureClickListener mFeatureClickListener;

    /**
     * Keeps the listener. The stand-in never calls it: it would need the map's click
     * listeners, and the layer leaves those as the app set them.
     */
    public void setOnFeatureClickListener(OnFeatureClickListener listener) {
        mFeatureClickListener = listener;
    }
}
