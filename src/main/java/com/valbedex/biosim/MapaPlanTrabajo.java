/*
 * Shows one agenda visit on a map: the destination comes from a web service and the device's own
 * position comes from location updates, and the user can start navigation, open Waze, or send the
 * current coordinates and move on to PlanDeTrabajoGraba2. onCreate reads the "id" and "idAgenda"
 * extras, wires the buttons and starts GPS updates, then asks for the map asynchronously. When the
 * map is ready, CargaLocacion runs a CBXConeccion request whose reply goes to dibujadestino.
 * dibujadestino either forwards to PlanDeTrabajoGraba or draws the destination. Location callbacks
 * update latitud/longitud and call miubicacion, which sets marcadorMiUbicacion, the value
 * guardaGeoUbicacion needs before it will send anything.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapaPlanTrabajo extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Event codes that CBXConeccion.onPostExecute switches on: 1 handles the destination reply and
     * 2 only logs the reply to a coordinate save.
     */
    private int cbx_clickLogin = 1;
    private int cbx_gubicacion = 2;
    private GoogleMap mMap;
    private Conectividad verificaConexion;
    /**
     * Both hold the intent extras once onCreate runs and are sent as "usuario" and "idAgenda" on
     * every request and to the next activity.
     */
    private String CBX_us = "0";
    private String idAgenda = "0";
    /**
     * Set only when the server answers with cbx_res "CBX_OK"; dibujadestino reads just its first
     * row.
     */
    private JSONArray dataG = null;
    private ImageView boton1 = null;
    private ImageView boton2 = null;
    private ImageView boton3 = null;
    private ImageView boton4 = null;
    private ImageView boton5 = null;
    private LinearLayout ly0, ly1;
    private Marker marcadorUbicacion;
    /**
     * Text forms of the destination used in the Waze link; they stay empty until dibujadestino
     * draws a destination.
     */
    private String latD = "", lonD = "";
    private MapHelper mapHelper;
    /**
     * Stays null until miubicacion runs with the map ready and both coordinates nonzero;
     * guardaGeoUbicacion refuses to send while it is null.
     */
    private LatLng marcadorMiUbicacion = null;
    private LatLng marcadorDestino = null;
    private int segundos = 30;
    private boolean guardaC = false;
    /**
     * Zero doubles as "no fix yet": miubicacion draws nothing while either coordinate is 0.
     */
    private double latitud = 0;
    private double longitud = 0;
    private static final long MIN_TIME_BW_UPDATES = 1;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    protected LocationManager mLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_plan_trabajo);
        if (shouldAskPermissions()) {
            askPermissions();
        }
        // The caller must pass both extras; getExtras() is dereferenced directly, so an intent
        // with no extras fails here.
        CBX_us = getIntent().getExtras().getString("id");
        idAgenda = getIntent().getExtras().getString("idAgenda");
        verificaConexion = new Conectividad(this);
        if (!verificaConexion.verificaConexion()) {
            Toast.makeText(this, "Para poder seguir adelante debes tener internet", Toast.LENGTH_LONG).show();
            finish();
        }
        SupportMapFragment mapFragment = null;
        try {
             mapFragment = (SupportMapFragment) getSupportFragmentManager()
                     .findFragmentById(R.id.map);
            // If the map fragment is absent this throws, is only logged, and mMap stays null;
            // miubicacion then draws nothing.
            mapFragment.getMapAsync(this);
        }catch(Exception e){
            e.printStackTrace();
        }
        boton1 =(ImageView)this.findViewById(R.id.btncan);
        boton2 =(ImageView)this.findViewById(R.id.btnnav);
        boton3 =(ImageView)this.findViewById(R.id.btnwaz);
        boton4 =(ImageView)this.findViewById(R.id.btnace);
        boton5 =(ImageView)this.findViewById(R.id.btdom);
        ly0=(LinearLayout)this.findViewById(R.id.lay00);
        ly1=(LinearLayout)this.findViewById(R.id.lay01);
        ly1.setVisibility(View.GONE);
        boton1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                finish();

            }});
        // Starting navigation is one-shot: this button hides itself and reveals boton5, which then
        // runs the same save-and-continue flow as boton4.
        boton2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(verificaConexion.verificaConexion()){
                    Toast.makeText(MapaPlanTrabajo.this,"Navegacion iniciada", Toast.LENGTH_LONG).show();
                    boton2.setVisibility(View.GONE);
                    boton5.setVisibility(View.VISIBLE);
                    guardaC = true;
                }else{
                    Toast.makeText(MapaPlanTrabajo.this,"Para poder seguir adelante debes tener internet", Toast.LENGTH_LONG).show();
                }
            }});
        boton3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                try{
                    String navigation = "waze://?ll="+latD+","+lonD+"&navigate=yes";
                    Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigation));
                    startActivity(navigationIntent);
                }catch(Exception e){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                    startActivity(intent);
                }

            }});
        boton4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(verificaConexion.verificaConexion()){
                    guardaC = true;
                    // guardaGeoUbicacion returns true as soon as the request is queued, not when
                    // the server confirms it, so the activity moves on and finishes right away;
                    // the reply is only logged under event 2.
                    if(guardaGeoUbicacion()){

                        Intent intent2 = new Intent(MapaPlanTrabajo.this, PlanDeTrabajoGraba2.class );
                        intent2.putExtra("id",CBX_us);
                        intent2.putExtra("idAgenda",""+idAgenda);
                        startActivity(intent2);
                        finish();
                    }else{
                        Toast.makeText(MapaPlanTrabajo.this,"No contamos con tus coordenadas actuales reintenta y verifica que tienes activo el GPS", Toast.LENGTH_LONG).show();
                        // Retry path: refresh the network location and try to place the user
                        // marker, so a later tap can find marcadorMiUbicacion set.
                        obtenCoordenadasRecientes();
                        miubicacion();
                    }
                }else{
                    Toast.makeText(MapaPlanTrabajo.this,"Para poder seguir adelante debes tener internet", Toast.LENGTH_LONG).show();
                }
            }});
        boton5.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(verificaConexion.verificaConexion()){
                    guardaC = true;
                    if(guardaGeoUbicacion()){

                        Intent intent2 = new Intent(MapaPlanTrabajo.this, PlanDeTrabajoGraba2.class );
                        intent2.putExtra("id",CBX_us);
                        intent2.putExtra("idAgenda",""+idAgenda);
                        startActivity(intent2);
                        finish();
                    }else{
                        Toast.makeText(MapaPlanTrabajo.this,"No contamos con tus coordenadas actuales reintenta y verifica que tienes activo el GPS", Toast.LENGTH_LONG).show();
                        obtenCoordenadasRecientes();
                        miubicacion();
                    }
                }else{
                    Toast.makeText(MapaPlanTrabajo.this,"Para poder seguir adelante debes tener internet", Toast.LENGTH_LONG).show();
                }
            }});

        mLocationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        // Updates are registered only when at least one location permission is granted; otherwise
        // the user sees a toast and latitud/longitud stay 0.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(MapaPlanTrabajo.this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
        }else{
            obtenCoordenadasRecientes();
            // Takes GPS updates at least 1 ms apart and at least 10 m apart. onDestroy removes this
            // listener.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the GPS listener so it no longer calls miubicacion on a destroyed activity.
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    private void obtenCoordenadasRecientes(){
        // toma la ultima ubicacion conocida del proveedor de red
        if(mLocationManager !=null){
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MapaPlanTrabajo.this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
                return;
            }
            Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // getLastKnownLocation may return null when there is no cached fix; then
            // latitud/longitud keep their previous values, 0 on first start.
            if (location != null) {
                latitud = location.getLatitude();
                longitud = location.getLongitude();

                Log.d("CBX_debug","Arrancamos con coordenadas :O ("+latitud+","+longitud+")");
            }
        }
    }




    @Override
    public void onMapReady(GoogleMap googleMap) {
        try{
            this.mMap = googleMap;
            // The blue my-location layer needs the fine permission; with coarse alone only a toast
            // is shown, although the marker-based position still works.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            } else {
                Toast.makeText(this,"Nececitas activar los permisos en de GPS", Toast.LENGTH_LONG).show();
            }

            // The destination is requested only from here, after mMap is set, because
            // dibujadestino draws on mMap.
            if(verificaConexion.verificaConexion()){
                CargaLocacion();
            }else{
                Toast.makeText(this, "Tenemos problemas con tu internet, no pudimos descargar la ubicacion en el mapa", Toast.LENGTH_LONG).show();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Asks the server for this agenda's destination with a progress dialog; the reply is handled
     * as event 1.
     */
    private void CargaLocacion(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();

        parametros.add(new AbstractMap.SimpleEntry("proceso", "CargaUbicacion"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("idAgenda", ""+idAgenda));
        new CBXConeccion(this, parametros,"Cargando la ubicacion",cbx_clickLogin, true).execute();
    }
    /**
     * Sends the last drawn user position, not the raw latitud/longitud, so nothing is sent until
     * miubicacion has placed the marker.
     */
    private boolean guardaGeoUbicacion(){
        if(marcadorMiUbicacion==null){
            return false;
        }
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();

        parametros.add(new AbstractMap.SimpleEntry("proceso", "guardaGeoUbicacion"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("idAgenda", ""+idAgenda));
        parametros.add(new AbstractMap.SimpleEntry("latitud", ""+marcadorMiUbicacion.latitude));
        parametros.add(new AbstractMap.SimpleEntry("longitud", ""+marcadorMiUbicacion.longitude));
        // Sent silently, with no dialog, as event 2.
        new CBXConeccion(this, parametros,"Localizando",cbx_gubicacion, false).execute();
        return true;
    }
    /**
     * One-shot request: onPreExecute builds the GET URL on the UI thread, doInBackground fetches a
     * JSON array, and onPostExecute acts on it by event code back on the UI thread; build a new
     * instance for every call.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd;
        private JSONArray data;
        private Context context;
        /**
         * Base URL ending in "?"; onPreExecute appends the encoded pairs to it.
         */
        private String url = "https://servicio.example/ws/app/ws.php?";
        private List<AbstractMap.SimpleEntry> parametros;
        private String mensaje;
        private int evento = 0;
        private boolean visible = false;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean visible) {
            this.parametros = parametros;
            pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            if(visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.show();
            }
            // The first pair follows "?" with no "&" and later pairs are joined with "&"; keys and
            // values are URL-encoded and null values become the text "null". For example,
            // proceso=CargaUbicacion and usuario=7 give
            // "...ws.php?proceso=CargaUbicacion&usuario=7".
            for (int i = 0; i < parametros.size(); i++) {
                if (i == 0) {
                    try {
                        url += "" + URLEncoder.encode(parametros.get(i).getKey() + "", "UTF-8") + "=" + URLEncoder.encode(parametros.get(i).getValue() + "", "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        url += "&" + URLEncoder.encode(parametros.get(i).getKey() + "", "UTF-8") + "=" + URLEncoder.encode(parametros.get(i).getValue() + "", "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //ejecuta la comunicacion por su cuenta y termina en "data" el registo con la informacion en JSON
            ConectorHttpJSON conJson = new ConectorHttpJSON(url);
            try {
                // On any failure data stays null, and onPostExecute then does nothing for either
                // event, with no toast.
                data = conJson.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The dialog was only shown when visible is true, so it is only dismissed then.
            if(visible) {
                pd.dismiss();
            }
            switch(evento){
                case 1:
                    try {
                        if (data != null) {
                            // Only the first element is checked. Any answer other than "CBX_OK"
                            // shows its "mensaje", and a missing key throws JSONException, which
                            // leads to the E-001 toast.
                            final JSONObject answer = data.getJSONObject(0);
                            String cbx_res = answer.getString("cbx_res");
                            if (cbx_res.equals("CBX_OK")) {
                                dataG = data;
                                dibujadestino();
                            }else{
                                Toast.makeText(context, "" + answer.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }
                    break;
                // A save reply is only logged; the user has already been sent on.
                case 2: try {
                    if (data != null) {
                        final JSONObject answer = data.getJSONObject(0);
                        Log.d("CBX_debug",""+answer.getString("mensaje"));
                    }
                    } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

                default:
                    break;
            }
            super.onPostExecute(result);
        }
    }
    public class CBXTimmer extends AsyncTask<Void, Void, Void> {
        public CBXTimmer() {

        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

        }
    }
    private void dibujaRuta(){
    }
    /**
     * When stdo is "1", the screen is skipped and PlanDeTrabajoGraba opens instead. Otherwise the
     * destination marker is placed and the camera zooms to 14. Missing keys or a null map are
     * caught and logged, and miubicacion still runs afterwards.
     */
    private void dibujadestino() {
        try {
            final JSONObject row = dataG.getJSONObject(0);
            if(row.getString("stdo").equals("1")){
                finish();
                Intent intent = new Intent(this, PlanDeTrabajoGraba.class );
                intent.putExtra("id",CBX_us);
                intent.putExtra("idAgenda",""+idAgenda);
                startActivity(intent);
            }else{
                marcadorDestino = new LatLng(row.getDouble("lat"), row.getDouble("lon"));
                // These must be set before the user taps Waze; until then the link carries empty
                // coordinates.
                latD = ""+row.getDouble("lat");
                lonD = ""+row.getDouble("lon");
                mMap.addMarker(new MarkerOptions().position(marcadorDestino)
                        .title("Destino"));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marcadorDestino, 14.0f));
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        miubicacion();
    }
    protected boolean shouldAskPermissions() {
        return(true);
    }

    /**
     * requestPermissions exists only from API 23, hence the annotation; the request uses code 200.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.RECORD_AUDIO",
        };
        int requestCode = 200;
        requestPermissions( permissions, requestCode);
    }
    /**
     * Adds the "Mi ubicacion" marker once, then only moves it; every call also recenters the
     * camera at zoom 14. Until onMapReady has set mMap it draws nothing.
     */
    private void miubicacion(){
        if(mMap==null){
            return;
        }
        if(latitud!=0 && longitud!=0){
            Log.d("CBX_debug","Tenemos ubicacion Lat="+latitud+" Lon="+longitud);
            if(marcadorMiUbicacion==null){
                marcadorMiUbicacion = new LatLng(latitud, longitud);
                marcadorUbicacion = mMap.addMarker(new MarkerOptions().position(marcadorMiUbicacion)
                        .title("Mi ubicacion"));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marcadorMiUbicacion, 14.0f));
            }else{
                marcadorMiUbicacion = new LatLng(latitud, longitud);
                // Moving the existing marker avoids adding a new marker on every location update.
                marcadorUbicacion.setPosition(marcadorMiUbicacion);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marcadorMiUbicacion, 14.0f));
            }


        }else{
            Log.d("CBX_debug","No pudimos obtener la ubicacion actual no podemos obtener una ruta");
        }
    }
    private void checaAproximacion(){
        if(marcadorDestino==null){
            return;
        }
        miubicacion();
    }
    /**
     * Every callback ends in miubicacion; status and provider callbacks redraw with the
     * coordinates already held, while onLocationChanged stores the new fix first.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            latitud = location.getLatitude();
            longitud = location.getLongitude();

            Log.d("CBX_debug","LManager ("+latitud+","+longitud+")");
            miubicacion();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("CBX_debug","LManager CH ("+latitud+","+longitud+")");
            miubicacion();
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("CBX_debug","LManager EN ("+latitud+","+longitud+")");
            miubicacion();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("CBX_debug","LManager DIS ("+latitud+","+longitud+")");
            miubicacion();
        }
    };
    /**
     * Great-circle distance by the spherical law of cosines: the central angle is computed in
     * radians and turned back into degrees before conversion.
     */
    public double getDistanceBetweenLatLongs_Kilometers(LatLng marker1,LatLng marker2) {
        double lon1 = marker1.longitude;
        double lon2 = marker2.longitude;
        double lat1 = marker1.latitude;
        double lat2 = marker2.latitude;

        double theta = lon1 - lon2;
        double dist = Math.acos(Math.sin(lat1 * Math.PI / 180.0)
                * Math.sin(lat2 * Math.PI / 180.0) + Math.cos(lat1 * Math.PI
                / 180.0)
                * Math.cos(lat2 * Math.PI / 180.0)
                * Math.cos(theta * Math.PI / 180.0))

                * 180.0 / Math.PI;
        // Degrees to km: ×60 gives nautical miles, ×1.1515 statute miles and ×1.609344 km, so 1°
        // of arc ≈ 60 × 1.1515 × 1.609344 ≈ 111.19 km.
        dist = dist * 60.0 * 1.1515*1.609344;
        // For equal or very close points, rounding can push the acos argument just above 1 and
        // give NaN; 0.001 km is returned instead.
        if(Double.isNaN(dist)){
            dist = 0.001;
        }
        return (dist);
    }

}
