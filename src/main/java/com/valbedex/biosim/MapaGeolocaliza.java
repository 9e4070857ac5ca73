/*
 * Lets the user pin an address on a map and sends its coordinates back to the caller. onCreate
 * shows the address, seeds latitud/longitud from the newest last-known fix and only then asks for
 * the map. onMapReady places the marker if a position exists and listens for taps that move it.
 * Those three fields are shared by the seed step, the tap listener and the button, and hayPosicion
 * decides whether a result may be returned.
 */
package com.valbedex.biosim;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Ubica en el mapa la direccion de un doctor (AltaDoctoresFDDireccion, request code 1). El
 * marcador empieza en la ultima ubicacion conocida del telefono y se mueve donde el usuario toca el
 * mapa; el boton devuelve RESULT_OK con "lat" y "lon" (double).
 */
public class MapaGeolocaliza extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady; ponMarcador is only reached from there or from the tap listener, both
     * after it is set.
     */
    private GoogleMap mMap;
    /**
     * Created on the first placement and then only moved, so there is never more than one marker.
     */
    private Marker marcador;
    private String CBX_us = "0";
    private String direccion = "";
    private double latitud = 0;
    private double longitud = 0;
    /**
     * The 0,0 defaults are not a real reading; this flag is what marks latitud and longitud as
     * usable.
     */
    private boolean hayPosicion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_geolocaliza);
        // The intent must carry extras; getExtras() is null otherwise and this line throws.
        CBX_us = getIntent().getExtras().getString("id");
        direccion = getIntent().getExtras().getString("direccion");
        Log.d("CBX_debug", "Geolocaliza direccion para usuario " + CBX_us);

        ((TextView) findViewById(R.id.tvMapaGeoDireccion)).setText("" + direccion);

        // Runs before getMapAsync, so the seed position is already set when onMapReady runs.
        obtenUltimaUbicacion();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        Button aceptar = (Button) findViewById(R.id.btnMapaGeoAceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                regresaCoordenadas();
            }
        });
    }

    /**
     * La mas reciente de los proveedores activos; sin permiso o sin lectura, el usuario debe tocar
     * el mapa.
     */
    private void obtenUltimaUbicacion() {
        // Either permission suffices; without both, only a hint is shown and the user must tap the
        // map.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Toca el mapa para marcar la ubicacion", Toast.LENGTH_LONG).show();
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location mejor = null;
        // Keeps the fix with the largest getTime: gps at 1000 ms and network at 2000 ms picks
        // network; providers with no fix are skipped.
        for (String proveedor : lm.getProviders(true)) {
            Location loc = lm.getLastKnownLocation(proveedor);
            if (loc != null && (mejor == null || loc.getTime() > mejor.getTime())) {
                mejor = loc;
            }
        }
        if (mejor != null) {
            latitud = mejor.getLatitude();
            longitud = mejor.getLongitude();
            hayPosicion = true;
        } else {
            Toast.makeText(this, "Toca el mapa para marcar la ubicacion", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (hayPosicion) {
            ponMarcador(new LatLng(latitud, longitud));
        }
        // A tap replaces any seed position and also sets hayPosicion, so a user without a location
        // fix can still return a result.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                latitud = latLng.latitude;
                longitud = latLng.longitude;
                hayPosicion = true;
                ponMarcador(latLng);
            }
        });
    }

    /**
     * The first placement adds a marker titled with the address and zooms to level 16; later
     * placements only move it and leave the camera where the user left it.
     */
    private void ponMarcador(LatLng pos) {
        if (marcador == null) {
            marcador = mMap.addMarker(new MarkerOptions().position(pos).title("" + direccion));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16));
        } else {
            marcador.setPosition(pos);
        }
    }

    private void regresaCoordenadas() {
        // Without a seed fix or a tap nothing is returned and the screen stays open.
        if (!hayPosicion) {
            Toast.makeText(this, "Toca el mapa para marcar la ubicacion", Toast.LENGTH_LONG).show();
            return;
        }
        Intent data = new Intent();
        // Stored as doubles under "lat" and "lon", then RESULT_OK and finish end the screen.
        data.putExtra("lat", latitud);
        data.putExtra("lon", longitud);
        setResult(RESULT_OK, data);
        finish();
    }
}
