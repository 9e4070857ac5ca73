/*
 * Lists the orders a user has to deliver and records a delivery, with the device's GPS position,
 * when a row is tapped. onCreate starts location updates through mLocationListener, which keeps
 * latitud and longitud current, then loads the list with a CBXConeccion task using event 1.
 * Tapping a row calls guardaEntrega, which sends the order id and coordinates in a second task
 * using event 2. When the server answers CBX_OK, actualiza finishes this screen and starts a fresh
 * one, so the list is reloaded from the server. onDestroy stops the location updates that onCreate
 * and guardaEntrega request.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntregaPedidos extends Activity{

    private LinearLayout ly1;
    /**
     * User id from the "id" extra; sent as "usuario" in both requests and passed on when actualiza
     * restarts the screen.
     */
    private String CBX_us = "0";
    private RelativeLayout rlList1;
    private RelativeLayout btnTicket;
    private View rootView;
    private LayoutInflater layoutInflater;
    private View view;
    /**
     * Overwritten for each row built, so it ends up holding only the last row's id; clicks use the
     * button's view id instead.
     */
    private String idOrdenG = "0";

    private int cbx_load_ordenes = 1;

    //GPS //
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    /**
     * Passed to requestLocationUpdates as the minimum time in milliseconds between fixes,
     * alongside a minimum distance of 10 meters, so updates arrive about as often as the provider
     * reports movement of that size.
     */
    private static final long MIN_TIME_BW_UPDATES = 1;
    protected LocationManager mLocationManager;
    /**
     * Zero doubles as "no fix yet": guardaEntrega refuses to save while either value is exactly 0.
     * Both are written only by mLocationListener.
     */
    private double latitud = 0, longitud = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_pedidos);

        Bundle bundle = getIntent().getExtras();
        CBX_us = bundle.getString("id");

        rlList1 = (RelativeLayout) findViewById(R.id.rlHistorialLista1);
        ly1 = (LinearLayout) findViewById(R.id.listPadreHistorial1);
        layoutInflater = getLayoutInflater();


        //GPS//
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The check passes when either fine or coarse permission is granted. When neither is,
        // onCreate returns early: no updates are requested and the order list is never loaded, so
        // the screen stays empty.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.",Toast.LENGTH_LONG).show();
            return;
        }
        // Called from the main thread, so fixes are delivered on its looper and the listener never
        // writes the coordinates while guardaEntrega is reading them.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
        //Fin GPS//

        //mandamos a cargar los pedidos//
        actualizaOrdenes();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ly1.removeAllViews();//Hacemos un reset de todo el Splanel
        // Clearing first keeps the reloaded rows from being appended after the old ones.
        actualizaOrdenes();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the requests made in onCreate and guardaEntrega, so fixes stop arriving for
        // this screen once it is destroyed.
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    private void actualiza(){
        // Finishing and starting a new instance reruns onCreate, which requests location again and
        // reloads the list from the server; the new Intent carries only the "id" extra, the only
        // one this screen reads.
        finish();
        Intent intent = new Intent(this, EntregaPedidos.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void actualizaOrdenes(){
        List<AbstractMap.SimpleEntry> cbxParametersX = new ArrayList<AbstractMap.SimpleEntry>();
        cbxParametersX.add(new AbstractMap.SimpleEntry("proceso", "loadPedidosEntregar"));
        cbxParametersX.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        new CBXConeccion(this,cbxParametersX,"Actualizando pedidos",cbx_load_ordenes,true).execute();
    }

    private void guardaEntrega(String idrem){
        // Without a fix the tap sends nothing: it warns, requests updates again and returns, so
        // the user has to tap the row again once a position has arrived.
        if(latitud == 0 || longitud == 0){
            Toast.makeText(this,"Estamos obteniendo coordenadas intenta mas tarde",Toast.LENGTH_LONG).show();
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.",Toast.LENGTH_LONG).show();
                return;
            }
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
        }else {
            // Example: a fix of 20.5, -100.25 for order 37 and user 7 gives
            // ?proceso=savePedidosEntregar&latitud=20.5&longitud=-100.25&idrem=37&usuario=7.
            List<AbstractMap.SimpleEntry> cbxParametersX = new ArrayList<AbstractMap.SimpleEntry>();
            cbxParametersX.add(new AbstractMap.SimpleEntry("proceso", "savePedidosEntregar"));
            cbxParametersX.add(new AbstractMap.SimpleEntry("latitud", "" + latitud));
            cbxParametersX.add(new AbstractMap.SimpleEntry("longitud", "" + longitud));
            cbxParametersX.add(new AbstractMap.SimpleEntry("idrem", "" + idrem));
            cbxParametersX.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            // Event 2 sends the reply to the save branch of onPostExecute instead of the list
            // branch.
            new CBXConeccion(this, cbxParametersX, "Actualizando pedidos", 2, true).execute();
        }
    }

    public class CBXConeccion extends AsyncTask<Void, Void, Void>{
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        /**
         * Base URL ending in ?; onPreExecute appends the encoded parameters, so each instance
         * builds its URL once and is not reused.
         */
        private String url = "https://servicios.example/ws/cliente/ws.php?";
        private JSONArray data;
        private String mensaje;
        private  int evento = 0;
        private boolean visible = false;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String msg, int evento, boolean visible){
            this.parametros = parametros;
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = msg;
            this.visible = visible;
            this.evento = evento;
        }

        protected void onPreExecute() {
            if(visible){
                pd.setIndeterminate(true);
                pd.setMessage(""+this.mensaje);
                pd.setTitle("Trabajando espere...");
                pd.show();
            }
            // Pairs are joined with &, the first without it; a pair whose encoding throws is
            // printed and left out.
            for (int i =0; i < this.parametros.size(); i++){
                try {
                    if(i==0){
                        this.url += URLEncoder.encode( "" + this.parametros.get(i).getKey(),"UTF-8")+"="+URLEncoder.encode("" + this.parametros.get(i).getValue(),"UTF-8");
                    }else{
                        this.url += "&" + URLEncoder.encode("" + this.parametros.get(i).getKey(),"UTF-8")+"="+URLEncoder.encode("" + this.parametros.get(i).getValue(),"UTF-8");
                    }
                }catch (Exception _x){ _x.printStackTrace();}
            }
            Log.d("CBXWS","P:"+this.url);
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            ConectorHttpJSON coneccion;
            coneccion = new ConectorHttpJSON(this.url);
            try{
                // If the request throws, data stays null. onPostExecute then only shows a
                // connection message.
                data = coneccion.execute();
            }catch (Exception e){
                Log.d("CBXWS","FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
        public void onPostExecute(Void unused){
            if(visible){pd.dismiss();}
            // Event 1 is the order list. A null data means doInBackground caught a failure, and in
            // that case no rows are added and a connection message is shown.
            if(this.data == null){
                Toast.makeText(this.context,"Ocurrio un problema de conexion, intenta mas tarde",Toast.LENGTH_LONG).show();
            }
            if(this.evento == 1 && this.data != null){//Listado de Ordenes // ::: //
                try{
                    if(this.data.length() > 0){
                        JSONObject jsnobject;
                        for (int i=0; i< this.data.length();i++) {
                            jsnobject = this.data.getJSONObject(i);
                            // Only entries with cbx_res equal to CBX_OK become rows; others show
                            // their "mensaje" and the loop moves on.
                            if(jsnobject.getString("cbx_res").equals("CBX_OK")){
                                view = layoutInflater.inflate(R.layout.item_historial_1, ly1, false);
                                (((TextView) view.findViewById(R.id.tvHistorialFolio))).setText(jsnobject.getString("np"));
                                (((TextView) view.findViewById(R.id.tvHistorialCliente))).setText(jsnobject.getString("cl"));
                                (((TextView) view.findViewById(R.id.tvHistorialFecha))).setText(jsnobject.getString("fr"));
                                (((TextView) view.findViewById(R.id.tvHistorialDir))).setText(jsnobject.getString("dir"));
                                (((LinearLayout) view.findViewById(R.id.lyDir))).setVisibility(View.VISIBLE);
                                idOrdenG = jsnobject.getString("id");
                                Log.d("CBXWS","Id de orden JS:"+idOrdenG);
                                // Rows get ids from 1000 upward by array index, so index 2 gives
                                // 1002.
                                view.setId(i+1000);
                                ly1.addView(view);
                                btnTicket = view.findViewById(R.id.rlItemHistorial1);
                                // The order id must be an integer string; it is stored as the
                                // button's id so onClick can recover it without reading idOrdenG.
                                btnTicket.setId(Integer.parseInt(idOrdenG));//Se agrega el id de la orden
                                btnTicket.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // view is the tapped button, so its id is that row's order
                                        // id; the save uses whatever coordinates the listener last
                                        // stored.
                                        guardaEntrega(""+view.getId());
                                    }
                                });
                            }else{
                                Toast.makeText(this.context,""+jsnobject.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Toast.makeText(this.context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                }
            }else if(this.evento == 2 && this.data != null){//Guardado  // ::: //
                try{
                    // Only the first element's status is read. CBX_OK restarts the screen, any
                    // other status returns with no message and the list unchanged, and an empty
                    // array shows E-001.
                    if(this.data.length() > 0){
                        JSONObject jsnobject;
                        jsnobject = this.data.getJSONObject(0);
                        if(jsnobject.getString("cbx_res").equals("CBX_OK")){
                            actualiza();
                        }
                    }else{
                        Toast.makeText(this.context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(this.context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                }
            }
            super.onPostExecute(unused);
        }
    }

    /////////////////GPS/////////////////////////
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Each fix overwrites both coordinates, so guardaEntrega always uses the most recent
            // position received.
            latitud = location.getLatitude();
            longitud = location.getLongitude();
            Log.d("CBX_debug", "LManager ("+latitud+","+longitud+")");
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            // The status, enable and disable callbacks only log the last stored coordinates and
            // leave them unchanged, so after the provider is disabled the previous fix is still
            // used for saving.
            Log.d("CBX_debug", "LManager CH ("+latitud+","+longitud+")");
        }

        @Override
        public void onProviderEnabled(String s) {
            Log.d("CBX_debug", "LManager EN ("+latitud+","+longitud+")");
        }

        @Override
        public void onProviderDisabled(String s) {
            Log.d("CBX_debug", "LManager DIS ("+latitud+","+longitud+")");
        }
    };
}
