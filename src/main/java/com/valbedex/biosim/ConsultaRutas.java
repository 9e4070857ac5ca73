/*
 * Shows a salesperson's doctor-visit route for a chosen date on a Google map, with optional extra
 * layers: the doctors of their area, brick outlines loaded as KML files, the device's own position
 * and, for supervisors, the salesperson's last reported position. Web-service calls go through the
 * inner AsyncTask CBXConeccion. It builds a query string from key/value pairs, fetches a JSON
 * array, and in onPostExecute switches on an event number (1 route, 2 doctors, 3 schedule, 4
 * salesperson, 5 bricks) to store the array in a field and call the matching draw method.
 * onMapReady starts the first requests because every draw method works on mMap. Picking a date
 * clears the route overlays and fetches the route again. Tapping a marker tagged with a doctor id
 * opens that doctor's schedule.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.obvenix.ventanaEmergente;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Layer;
import com.google.maps.android.data.kml.KmlLayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Activity that keeps every map overlay it draws in a field, so a later response can remove the
 * old overlay before drawing the new one.
 */
public class ConsultaRutas extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs; every marker, circle, polyline, camera and KML call in this
     * class goes through it.
     */
    private GoogleMap mMap;
    /**
     * onCreate replaces CBX_us with the "id" extra, and it is sent as usuario in every request;
     * supervisor is "1" for the supervisor view; usu stays "0" and is sent only by getBricks.
     */
    private String CBX_us="0", CBX_supT="0", CBX_venT="0", usu="0", supervisor="0";
    /**
     * Each array holds the last successful response of one request kind, status row included:
     * dataG route, dataGM area doctors, horarioJS schedule, datosVendedor salesperson position,
     * dataG4 bricks.
     */
    private JSONArray dataG=null, dataGM=null, horarioJS=null, datosVendedor=null, dataG4=null;
    TextView tvFecha1;
    /**
     * The calendar is read once at construction, so the picker fields and fecha1 start at today;
     * month1 is zero-based like Calendar.MONTH, which DatePickerDialog also expects.
     */
    final Calendar c = Calendar.getInstance();
    int year1 = c.get(Calendar.YEAR);
    int month1 = c.get(Calendar.MONTH);
    int day1 = c.get(Calendar.DAY_OF_MONTH);
    /**
     * Four-digit year, two-digit month and two-digit day joined by hyphens; this is the form sent
     * to the server as fecha.
     */
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    String fecha1= formatFecha.format(c.getTime());
    String fecha2= formatFecha.format(c.getTime());
    /**
     * Indexed in parallel with dataG; a slot stays null when its row failed to parse.
     */
    private Marker[] mRuta;
    private Polyline polyline1=null;
    /**
     * Indexed in parallel with dataGM, with the same null slots for rows that failed.
     */
    private Marker[] mBricks;
    private CheckBox cbMB;
    private Marker vendedorM;
    /**
     * Null means the own-location marker has not been created yet; miubicacion creates it once and
     * moves it afterwards.
     */
    private LatLng marcadorMiUbicacion = null;
    private Marker marcadorUbicacion;
    /**
     * Zero here means no fix yet; miubicacion treats either coordinate being exactly 0 as missing.
     */
    private double latitud = 0;
    private double longitud = 0;
    /**
     * Green circle at the first route stop and red circle at the last, removed with the route in
     * eliminaMarcadores.
     */
    private Circle cinicio, cfin;
    private LinearLayout leyenda;
    protected LocationManager mLocationManager;
    /**
     * Passed to requestLocationUpdates as 1 ms and 10 m, so in practice the distance of 10 m
     * decides when GPS updates arrive.
     */
    private static final long MIN_TIME_BW_UPDATES = 1;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta_rutas);
        // The relaxed thread policy keeps StrictMode from stopping network I/O on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The launching intent must carry extras; its "id" becomes the user sent with every
        // request.
        Bundle b1=ConsultaRutas.this.getIntent().getExtras();
        CBX_us = b1.getString("id");
        try {
            // Bundle.getString returns null for a missing key; that case is handled just below,
            // and the catch covers any other failure.
            supervisor = b1.getString("supervisor");
        }catch (Exception e){
            e.printStackTrace();
            supervisor="0";
        }
        if(supervisor==null) supervisor="0";
        leyenda = findViewById(R.id.leyenda);
        // The legend is shown only to supervisors, matching the coloured route markers that
        // cargaMarcadores draws only in that mode.
        if(supervisor.equals("1")){
            leyenda.setVisibility(View.VISIBLE);
        }else{
            leyenda.setVisibility(View.GONE);
        }
        tvFecha1=(TextView) findViewById(R.id.tvFecha1);
        tvFecha1.setText(fecha1);
        findViewById(R.id.lyFecha1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the last chosen date because year1, month1 and day1 are
                // updated on each pick.
                DatePickerDialog datePickerDialog = new DatePickerDialog(ConsultaRutas.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfyear, int dayOfMonth) {
                        year1 = year;
                        month1 = monthOfyear;
                        day1 = dayOfMonth;
                        Calendar newDate = Calendar.getInstance();
                        // Hour and minute are set to zero, but only the date part reaches fecha1.
                        newDate.set(year1, month1, day1, 0, 0);
                        fecha1 = formatFecha.format(newDate.getTime());
                        tvFecha1.setText(fecha1);
                        // Only the route is cleared and fetched again; the brick layers requested
                        // with the first date stay on the map.
                        eliminaMarcadores();
                        buscaRutaAgenda();
                    }
                }, year1, month1, day1);
                datePickerDialog.show();
            }
        });
        cbMB=(CheckBox) findViewById(R.id.cbMB);
        // Checking fetches the area doctors again each time; unchecking only removes their
        // markers.
        cbMB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    buscaMedicosBrick();
                }else{
                    eliminaBricks();

                }
            }
        });
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
        // Doctor markers are tagged with their idmedico, while the own-location and salesperson
        // markers are tagged "0", so only doctor markers trigger a schedule request. Returning
        // true consumes the click, so the map neither opens an info window nor centres on the
        // marker by itself. A tag that is not a String fails the cast, and the catch skips it.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                try{
                    String id=(String) marker.getTag();
                    if(!"".equals(id) && !"0".equals(id))buscaHorario(id);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }
        });
        // These requests start here rather than in onCreate because their results draw on mMap.
        buscaRutaAgenda();
        getBricks();
        // The salesperson's last position is requested only in the supervisor view.
        if(supervisor != null && supervisor.equals("1")){
            geolocalizaVendedor();
        }
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //si no hay permisos otorgados a la app le enviamos un mensaje
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(ConsultaRutas.this, "Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
            return;
        }else{
            // Seeds latitud and longitud from the last network fix; no marker is drawn until the
            // first callback of the GPS listener registered next.
            obtenCoordenadasRecientes();
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
        }
    }

    @Override
    protected void onDestroy() {
        // mLocationManager is set in onMapReady, which may not have run yet.
        if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    /**
     * Reads only the network provider's cached fix, while live updates come from GPS; the result
     * only fills the coordinate fields.
     */
    private void obtenCoordenadasRecientes(){

        if (mLocationManager != null) {
            //si no hay permisos otorgados a la app le enviamos un mensaje
            if (ActivityCompat.checkSelfPermission(ConsultaRutas.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(ConsultaRutas.this, "Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
                return;
            }
            Location networkLocation = mLocationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (networkLocation != null) {
                latitud = networkLocation.getLatitude();
                longitud = networkLocation.getLongitude();
                Log.d("CBX_debug", "Arrancamos con coordenadas :O (" + latitud + "," + longitud + ")");
            }
        }
    }


    /**
     * Every callback redraws from the stored coordinates; only onLocationChanged updates them, and
     * the status and provider callbacks just re-centre on the last known point. Callbacks run on
     * the main thread because the listener was registered from it without a looper argument.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            latitud = location.getLatitude();
            longitud = location.getLongitude();
            Log.d("CBX_debug", "LManager (" + latitud + "," + longitud + ")");
            miubicacion();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.d("CBX_debug", "LManager CH (" + latitud + "," + longitud + ")");
            miubicacion();
        }
        @Override
        public void onProviderEnabled(String provider) {
            Log.d("CBX_debug", "LManager EN (" + latitud + "," + longitud + ")");
            miubicacion();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("CBX_debug", "LManager DIS (" + latitud + "," + longitud + ")");
            miubicacion();
        }
    };

    /**
     * Each call moves the camera to zoom 14 on the current position, so it overrides the zoom 15
     * set by the route or doctor loaders and undoes any panning on every update. The first call
     * creates the marker and later calls only move it; its tag "0" keeps the click listener from
     * requesting a schedule.
     */
    private void miubicacion(){
        if(latitud!=0  && longitud!=0){
            Log.d("CBX_debug", "Tenemos ubicacion Lat="+latitud+" Lon="+longitud);
            if(marcadorMiUbicacion==null){
                marcadorMiUbicacion = new LatLng(latitud, longitud);
                marcadorUbicacion=mMap.addMarker(new MarkerOptions().position(marcadorMiUbicacion).title("Mi ubicacion"));
                marcadorUbicacion.setTag("0");
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marcadorMiUbicacion, 14));
            }else{
                marcadorMiUbicacion = new LatLng(latitud, longitud);
                marcadorUbicacion.setPosition(marcadorMiUbicacion);
                marcadorUbicacion.setTag("0");
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marcadorMiUbicacion, 14));
            }
        }else{
            Log.d("CBX_debug", "No pudimos obtener la ubicacion actual no podemos obtener una ruta");
        }
    }

    /**
     * Event 3: the reply lands in horarioJS and is shown by muestraHorario.
     */
    private void buscaHorario(String idmed){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "buscaHorarioMedico"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("idMedico", "" + idmed));
        CBXConeccion conBod = new CBXConeccion(ConsultaRutas.this, parametros, "Descargando horario del medico.", 3, true);
        conBod.execute();
    }

    /**
     * A schedule with no rows shows nothing, although the popup object is still created.
     */
    private void muestraHorario(){
        ventanaEmergente popup=new ventanaEmergente(ConsultaRutas.this);
        if(horarioJS!=null && horarioJS.length()>0){
            popup.popup(1, "Horario", horarioJS);
        }
    }

    /**
     * Event 1: sends the selected date and the supervisor flag; a CBX_OK reply is drawn by
     * cargaMarcadores.
     */
    private void buscaRutaAgenda(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "buscaRutaAgenda"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("fecha", "" + fecha1));
        parametros.add(new AbstractMap.SimpleEntry("supervisor", "" + supervisor));
        CBXConeccion conBod = new CBXConeccion(ConsultaRutas.this, parametros, "Descargando ruta.", 1, true);
        conBod.execute();
    }

    /**
     * Event 2: the reply is drawn by cargaMarcadoresMedicos.
     */
    private void buscaMedicosBrick(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "buscaMedicosBrick"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        CBXConeccion conBod = new CBXConeccion(ConsultaRutas.this, parametros, "Descargando medicos de brick.", 2, true);
        conBod.execute();
    }

    /**
     * Event 4: the reply is drawn by colocaVendedor.
     */
    private void geolocalizaVendedor(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "geolocalizaVendedor"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("supervisor", "" + supervisor));
        CBXConeccion conBod = new CBXConeccion(ConsultaRutas.this, parametros, "Obteniendo ultima ubicacion del vendedor", 4, true);
        conBod.execute();
    }

    /**
     * Only the first row is used, and it is also the status row, so it must carry lat, lon and
     * mensaje. The previous salesperson marker is removed first; if a key is missing, the catch
     * runs after that removal and no new marker appears.
     */
    private void colocaVendedor(){
        if(datosVendedor!=null && datosVendedor.length()>0){
            if(vendedorM!=null) vendedorM.remove();
            try {
                // mensaje serves as both title and snippet, and the tag "0" keeps taps from
                // requesting a schedule.
                JSONObject jsDatos=datosVendedor.getJSONObject(0);
                LatLng position=new LatLng(jsDatos.getDouble("lat"), jsDatos.getDouble("lon"));
                vendedorM=mMap.addMarker(new MarkerOptions().position(position)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                        .title("" +jsDatos.getString("mensaje")));
                vendedorM.setSnippet(jsDatos.getString("mensaje"));
                vendedorM.setTag("0");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Rebuilds the whole route: the old overlays go first, then one marker per row, a polyline
     * through the stops in array order, and start and end circles of 100 m. Row 0 is both the
     * status row and the first stop. A row that throws is skipped, leaving a null slot, no
     * polyline point and, for the first or last row, no circle.
     */
    private void cargaMarcadores(){
        if(dataG!=null && dataG.length()>0){
            eliminaMarcadores();
            mRuta=null;
            mRuta=new Marker[dataG.length()];
            polyline1 = mMap.addPolyline(new PolylineOptions()
                    .clickable(true));
            List<LatLng> latlg=new ArrayList<>();
            LatLng location=null;
            for(int i=0;i<dataG.length();i++){
                try {
                    JSONObject js=dataG.getJSONObject(i);
                    double lat=js.getDouble("lat");
                    double lon=js.getDouble("lon");
                    location = new LatLng(lat, lon);
                    // In the supervisor view the colour code selects the pin hue: 0 green, 1 red,
                    // 2 yellow, 3 violet, 4 rose, 5 a fixed hue of 34, and any other value the
                    // default pin. Outside that view every stop gets the default pin.
                    int cc=js.getInt("color");
                    if(supervisor!=null && supervisor.equals("1")){
                        if(cc==0){
                            mRuta[i]=mMap.addMarker(new MarkerOptions().position(location)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                                    .title(js.getString("medico"))
                                    .snippet(js.getString("telefono")+"\n"+js.getString("direccion")));
                        }else if(cc==1){
                            mRuta[i]=mMap.addMarker(new MarkerOptions().position(location)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                    .title(js.getString("medico"))
                                    .snippet(js.getString("telefono")+"\n"+js.getString("direccion")));
                        }else if(cc==2){
                            mRuta[i]=mMap.addMarker(new MarkerOptions().position(location)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW))
                                    .title(js.getString("medico"))
                                    .snippet(js.getString("telefono")+"\n"+js.getString("direccion")));
                        }else if(cc==3){
                            mRuta[i]=mMap.addMarker(new MarkerOptions().position(location)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET))
                                    .title(js.getString("medico"))
                                    .snippet(js.getString("telefono")+"\n"+js.getString("direccion")));
                        }else if(cc==4){
                            mRuta[i]=mMap.addMarker(new MarkerOptions().position(location)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE))
                                    .title(js.getString("medico"))
                                    .snippet(js.getString("telefono")+"\n"+js.getString("direccion")));
                        }else if(cc==5){
                            mRuta[i]=mMap.addMarker(new MarkerOptions().position(location)
                                    .icon(BitmapDescriptorFactory.defaultMarker(34.0F))
                                    .title(js.getString("medico"))
                                    .snippet(js.getString("telefono")+"\n"+js.getString("direccion")));
                        }else{
                            mRuta[i]=mMap.addMarker(new MarkerOptions().position(location)
                                    .title(js.getString("medico"))
                                    .snippet(js.getString("telefono")+"\n"+js.getString("direccion")));
                        }
                    }else{
                        mRuta[i]=mMap.addMarker(new MarkerOptions().position(location)
                                .title(js.getString("medico"))
                                .snippet(js.getString("telefono")+"\n"+js.getString("direccion")));
                    }
                    // This tag is the doctor id that the marker click listener sends to
                    // buscaHorario.
                    mRuta[i].setTag(js.getString("idmedico"));
                    // With a single row, both circles land on the same point and the red one is
                    // drawn over the green.
                    if(i==0) cinicio = mMap.addCircle(new CircleOptions().center(new LatLng(js.getDouble("lat"), js.getDouble("lon"))).radius(100).strokeColor(Color.GREEN).fillColor(Color.GREEN));
                    if(i== dataG.length()-1) cfin = mMap.addCircle(new CircleOptions().center(new LatLng(js.getDouble("lat"), js.getDouble("lon"))).radius(100).strokeColor(Color.RED).fillColor(Color.RED));
                    latlg.add(location);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The camera centres on the last stop that parsed, at zoom 15, and only then receives
            // the polyline points.
            if(location!=null){
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
                if(latlg.size()>0)polyline1.setPoints(latlg);
            }
        }
    }

    /**
     * Replaces the area-doctor markers: color 1 gives a yellow pin and any other value a blue one.
     * Rows that throw are skipped, and the camera goes to the last one that parsed.
     */
    private void cargaMarcadoresMedicos(){
        if(dataGM!=null && dataGM.length()>0){
            eliminaBricks();
            mBricks=null;
            mBricks=new Marker[dataGM.length()];
            LatLng location=null;
            for(int i=0;i<dataGM.length();i++){
                try {
                    JSONObject js=dataGM.getJSONObject(i);
                    double lat=js.getDouble("lat");
                    double lon=js.getDouble("lon");
                    location = new LatLng(lat, lon);
                    int flg=js.getInt("color");
                    if(flg==1){
                        mBricks[i]=mMap.addMarker(new MarkerOptions().position(location)
                                .title(js.getString("medico"))
                                .snippet(js.getString("telefono")+"\n"+js.getString("direccion"))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
                    }else{
                        mBricks[i]=mMap.addMarker(new MarkerOptions().position(location)
                                .title(js.getString("medico"))
                                .snippet(js.getString("telefono")+"\n"+js.getString("direccion"))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                    }
                    // The doctor id tag makes these markers open the schedule on tap, like the
                    // route markers.
                    mBricks[i].setTag(js.getString("idmedico"));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(location!=null){
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
            }
        }
    }


    /**
     * Event 5: usuario and vendedor both carry CBX_us, and the date is the one current when
     * onMapReady ran.
     */
    private void getBricks(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "bricks"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("vendedor", "" + CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("usu", "" + usu));
        parametros.add(new AbstractMap.SimpleEntry("fecha", "" + fecha1));
        CBXConeccion conBod = new CBXConeccion(ConsultaRutas.this, parametros, "Buscando Bricks", 5, true);
        conBod.execute();
    }

    private void loadBricks(){
        if(dataG4!=null && dataG4.length()>0){
            // This clears the doctor markers, then loads one KML file per brick row, off the main
            // thread. A row with no "brick" key is skipped.
            eliminaBricks();
            // Runs on AsyncTask's shared thread pool so the KML downloads do not block the UI; the
            // bricks are fetched one after another in row order.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    for(int i=0;i<dataG4.length();i++){
                        try {
                            JSONObject js=dataG4.getJSONObject(i);
                            DownloadFiles(js.getString("brick"));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
    }

    /**
     * Opens the KML for one brick and parses it into a layer on the calling thread. Adding the
     * layer is posted to the UI thread because map objects may only be changed there. Any failure
     * is logged and only that brick is skipped.
     */
    public void DownloadFiles(String brick) {
        try {
            final InputStream stream = new URL(com.obvenix.Generales.servidor("https://rutas-server.example/app/player_3_3/creamapa.php?fun=4&brick="+brick+"&docB.kml")).openStream();
            final KmlLayer layer = new KmlLayer(mMap, stream, getApplicationContext());

            // The layer and its click listener are attached on the main thread, and any error
            // there is swallowed.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        layer.addLayerToMap();
                        layer.setOnFeatureClickListener(new Layer.OnFeatureClickListener() {
                            @Override
                            public void onFeatureClick(Feature feature) {
                            }
                        });
                    }catch (Exception e){
                        e.getMessage();
                    }

                }
            });

            return;
        } catch (MalformedURLException e) {
            Log.e("SYNC getUpdate", "malformed url error", e);
        } catch (IOException e) {
            Log.e("SYNC getUpdate", "io error", e);
        } catch (SecurityException e) {
            Log.e("SYNC getUpdate", "security error", e);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes every marker in mBricks, skipping null slots, and clears the array so a second call
     * does nothing.
     */
    private void eliminaBricks(){
        if(mBricks!=null && mBricks.length>0){
            for(int i=0; i<mBricks.length;i++){
                if(mBricks[i]!=null)mBricks[i].remove();
            }
            mBricks=null;
        }
    }

    /**
     * Removes the route markers, polyline and circles; the polyline and circle fields keep their
     * removed objects until cargaMarcadores replaces them.
     */
    private void eliminaMarcadores(){
        if(mRuta!=null && mRuta.length>0){
            for(int i=0; i<mRuta.length;i++){
                if(mRuta[i]!=null)mRuta[i].remove();
            }
            mRuta=null;
        }
        if(polyline1!=null) polyline1.remove();
        if(cinicio!=null) cinicio.remove();
        if(cfin != null) cfin.remove();
    }

    // conexion con el servicio web
    public class CBXConeccion extends AsyncTask<Void, Void,Void> {

        /**
         * Base endpoint; onPreExecute appends the encoded parameters to it, so each instance
         * builds its URL once for its single run.
         */
        private String url="https://rutas-server.example/ws/cliente/ws.php?";
        private ProgressDialog pd;
        private JSONArray data;
        private Context context;
        private String mensaje;
        /**
         * Selects the branch in onPostExecute; a value outside 1 to 5 only dismisses the dialog.
         */
        private int evento=0;
        private boolean visible=false;
        private List<AbstractMap.SimpleEntry> parametros;

        /**
         * The dialog is built here with the Activity context, so the task must be created on the
         * main thread.
         */
        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String msg, int ev, boolean v){
            this.parametros=parametros;
            this.pd=new ProgressDialog(context);
            this.context=context;
            this.mensaje=msg;
            this.visible=v;
            this.evento=ev;
        }

        @Override
        protected void onPreExecute() {
            if(visible){
                pd.setIndeterminate(true);
                pd.setMessage(""+mensaje);
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            }
            // The first pair follows the "?" directly and later pairs are joined with "&"; for
            // example, the pairs proceso=bricks and usuario=7 give "...?proceso=bricks&usuario=7".
            // Keys and values are URL-encoded as UTF-8, and "" + turns a null value into the text
            // "null". A pair whose encoding throws is left out.
            for(int i=0; i<parametros.size();i++){
                try {
                    if(i==0){
                        url+= URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8")+"="+URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    }else{
                        url+="&"+URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8")+"="+URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:"+url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If the request throws, data stays null and onPostExecute only dismisses the dialog.
            ConectorHttpJSON miConectorHTTP = new ConectorHttpJSON(url);
            try {
                data=miConectorHTTP.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            if(visible)pd.dismiss();
            // Every branch reads cbx_res from the first element. On "CBX_OK" it stores the whole
            // array, status row included, and calls the draw method; otherwise it toasts the
            // server's mensaje. An empty array or a missing key raises JSONException and gives a
            // toast with the branch's error code.
            switch (evento){
                // Route for the chosen date, drawn by cargaMarcadores.
                case 1:
                    if(data!=null){
                        try {
                            JSONObject js=data.getJSONObject(0);
                            if(js.getString("cbx_res").equals("CBX_OK")){
                                dataG=data;
                                cargaMarcadores();
                            }else{
                                Toast.makeText(context, ""+js.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Area doctors, drawn by cargaMarcadoresMedicos.
                case 2:
                    if(data!=null){
                        try {
                            JSONObject js= data.getJSONObject(0);
                            if(js.getString("cbx_res").equals("CBX_OK")){
                                dataGM = data;
                                cargaMarcadoresMedicos();
                            }else{
                                Toast.makeText(context, ""+js.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-002", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 3: //horario medico
                    if(data!=null){
                        try {
                            JSONObject js= data.getJSONObject(0);
                            if(js.getString("cbx_res").equals("CBX_OK")){
                                horarioJS = data;
                                muestraHorario();
                            }else{
                                Toast.makeText(context, ""+js.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-003", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 4: //Ultima ubicacion del vendedor vista supervisor
                    if(data!=null){
                        try {
                            JSONObject js= data.getJSONObject(0);
                            if(js.getString("cbx_res").equals("CBX_OK")){
                                datosVendedor  = data;
                                colocaVendedor();
                            }else{
                                Toast.makeText(context, ""+js.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-004", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The brick list is stored in dataG4 and loaded as KML layers by loadBricks.
                case 5: //obtenemos Bricks
                    if(data!=null){
                        try {
                            JSONObject js= data.getJSONObject(0);
                            if(js.getString("cbx_res").equals("CBX_OK")){
                                dataG4 = data;
                                loadBricks();
                            }else{
                                Toast.makeText(context, ""+js.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:
                    break;
            }
            super.onPostExecute(unused);
        }

    }

}
