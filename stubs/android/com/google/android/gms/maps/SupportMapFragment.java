/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps SDK.
 * The real SDK draws the map through Google Play services on a device, which the build and
 * test machines lack. This fragment shows a plain placeholder instead of map tiles and hands
 * getMapAsync callbacks a GoogleMap stand-in that keeps what the app adds to it.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPendientes = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mVistaCreada;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        FrameLayout marco = new FrameLayout(inflater.getContext());
        marco.setBackgroundColor(Color.rgb(0xE8, 0xEE, 0xE4));
        TextView texto = new TextView(inflater.getContext());
        texto.setText("Mapa");
        marco.addView(texto, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return marco;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVistaCreada = true;
        for (OnMapReadyCallback callback : mPendientes) {
            entrega(callback);
        }
        mPendientes.clear();
    }

    @Override
    public void onDestroyView() {
        mVistaCreada = false;
        super.onDestroyView();
    }

    /**
     * Hands {@code callback} the map on the main thread, as a later message. Callbacks given
     * before the fragment's view exists wait until it is created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        // Unlike the SDK, which throws when called off the main thread, any thread may call this.
        if (mVistaCreada) {
            entrega(callback);
        } else {
            mPendientes.add(callback);
        }
    }

    private void entrega(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVistaCreada) {
                    callback.onMapReady(mMap);
                } else {
                    // The view went away before the message ran: wait for the next one.
                    mPendientes.add(callback);
                }
            }
        });
    }

    /** Test accessor (not in the real SDK): this fragment's map, ready or not. */
    public GoogleMap getMapa() {
        return mMap;
    }
}
