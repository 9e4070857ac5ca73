/*
 * Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. Only what the app calls is here, plus getters tests read back.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker on a {@link GoogleMap}, made by {@code GoogleMap.addMarker}. */
public final class Marker {
    private final GoogleMap mMap;
    private LatLng mPosition;
    private final String mTitle;
    private String mSnippet;
    private final BitmapDescriptor mIcon;
    private Object mTag;
    private boolean mInfoWindowShown;

    /** Made only by {@code GoogleMap.addMarker}. */
    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /** Shows this marker's info window; the map shows one at a time. */
    public void showInfoWindow() {
        for (Marker otro : mMap.getMarkers()) {
            otro.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    /** Takes the marker off the map. */
    public void remove() {
        mInfoWindowShown = false;
        mMap.quita(this);
    }

    /** Test accessor (not in the real SDK): the icon given in the options, null = default pin. */
    public BitmapDescriptor getIcono() {
        return mIcon;
    }
}
