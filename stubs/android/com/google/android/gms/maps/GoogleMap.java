/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. This one draws nothing: it keeps what the app adds (markers, polylines,
 * polygons, circles), the camera position and the listeners, so tests can read them back and
 * tap the map as a user would. Only the members the app calls, plus the test accessors below.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the SDK, which throws when called off the main thread, no method here checks the thread.
 */
public class GoogleMap {

    /** Called when the user taps the map (not a marker). */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /** Called when the user taps a marker; returning true skips the default behaviour. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Supplies the view of a marker's info window. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Polygon> mPolygons = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    // The world view the real map opens with.
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private boolean mMyLocationEnabled;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;

    /** The real map is only handed out by the fragment; tests may build one directly. */
    public GoogleMap() {
    }

    /**
     * Unlike the SDK, which throws when the options have no position, this adds a marker with a
     * null position.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        mPolylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        mPolygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        mCircles.add(circle);
        return circle;
    }

    /** Takes every marker, polyline, polygon and circle off the map. Listeners stay. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mPolygons.clear();
        mCircles.clear();
    }

    /** Called by {@code remove()} of a shape; not part of the SDK's public API. */
    public void quita(Object shape) {
        mMarkers.remove(shape);
        mPolylines.remove(shape);
        mPolygons.remove(shape);
        mCircles.remove(shape);
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = CameraPosition.fromLatLngZoom(update.mTarget, update.mZoom);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Unlike the SDK, which throws a SecurityException without a location permission, this only
     * keeps the flag.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    // ---- Test accessors (not in the real SDK) ----

    /** The markers now on the map, in the order they were added. A copy. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** The polylines now on the map, in the order they were added. A copy. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    /** The polygons now on the map (the KML layer adds these), in order. A copy. */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(mPolygons);
    }

    /** The circles now on the map, in the order they were added. A copy. */
    public List<Circle> getCircles() {
        return new ArrayList<>(mCircles);
    }

    /** The adapter last given to {@link #setInfoWindowAdapter}, or null. */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    /** A user tap on the map at {@code punto}: calls the OnMapClickListener, if one is set. */
    public void simulaClick(LatLng punto) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(punto);
        }
    }

    /**
     * A user tap on {@code marcador}: calls the OnMarkerClickListener, if one is set. When there
     * is none or it returns false, does what the map does by default: shows the marker's info
     * window and centres the camera on it. Returns what the listener returned (false if none).
     */
    public boolean simulaClickMarcador(Marker marcador) {
        boolean consumido = mOnMarkerClickListener != null
                && mOnMarkerClickListener.onMarkerClick(marcador);
        if (!consumido) {
            marcador.showInfoWindow();
            mCameraPosition = CameraPosition.fromLatLngZoom(marcador.getPosition(),
                    mCameraPosition.zoom);
        }
        return consumido;
    }
}
