/*
 * Shows an order awaiting collection and lets the user confirm that collection, sending the
 * device's coordinates to a web service. onCreate reads the user and order id from the launching
 * intent, starts a request to load the order, wires the button, and starts GPS updates that
 * overwrite latitud/longitud, seeded from the last network fix. Confirming the dialog leads to
 * recolectaPedido, which sends a second request only when coordinates are available. Both requests
 * run through the inner AsyncTask CBXConeccion, which builds a GET query, fetches a JSONArray in
 * the background, and handles the reply by event code on the UI thread.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class RecolectaPedidosD extends Activity {


    /**
     * Both ids start as "0" and are replaced in onCreate by the intent extras; Bundle.getString
     * yields null if a key is absent.
     */
    private String CBX_us = "0";
    private String ipd = "0";

    /**
     * Event codes passed to CBXConeccion and matched in its onPostExecute switch; they must stay
     * final with constant initializers to remain valid case labels.
     */
    private final int MUESTRAPEDIDOID=1;
    private final int RECOLECTAPEDIDOID=2;
    /**
     * Zero acts as the "no fix yet" marker that recolectaPedido checks before sending.
     */
    private double latitud = 0, longitud = 0;  //ponemos las coordenadas en 0
    protected LocationManager mLocationManager;

    /**
     * With a 1 ms minimum interval, GPS updates are throttled mainly by the 10 m distance
     * threshold below.
     */
    private static final long MIN_TIME_BW_UPDATES = 1; //1 ms
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; //10 m entre actualizaciones

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recolecta_pedidos_d);

        // getExtras() must be non-null here; these values are read before muestraPedido because
        // that request sends them.
        CBX_us = getIntent().getExtras().getString("cbx_us");
        ipd = getIntent().getExtras().getString("ipd");

        // The order is loaded before location setup, since loading needs no coordinates.
        muestraPedido();
        preparaBoton();

        //Obtenemos la referencia al LocationManager
        mLocationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        //Para cuando estamos actualizando coordenadas
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
            // Without either permission no updates are requested, so the coordinates stay 0 and a
            // later collect attempt stops in obtenCoordenadasRecientes with the same message.
            Toast.makeText(this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.",Toast.LENGTH_LONG).show();
        }else{
            // Updates go to mLocationListener on the main thread's looper, so the fields are
            // written on the same thread that reads them.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES,
                    mLocationListener);
            // Seeds the coordinates from a cached network fix so a collect can proceed before the
            // first GPS update arrives.
            obtenCoordenadasRecientes();
        }



    }

    @Override
    protected void onDestroy() {
        // Stops the listener so it no longer writes into this destroyed activity.
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    /**
     * Toma la ultima ubicacion conocida por red
     */
    private boolean obtenCoordenadasRecientes() {
        // Returns true only when a cached network location exists and has been copied into the
        // fields; a null manager, missing permission or no cached fix all give false.
        if(mLocationManager!=null) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
                return false;
            }

            // getLastKnownLocation returns only a cached value and does not trigger a new fix, so
            // it can be null right after boot.
            Location ubicacion = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (ubicacion != null) {

                latitud = ubicacion.getLatitude();
                longitud = ubicacion.getLongitude();
                Log.d("CBX_debug", "Arrancamos con coordenadas :O (" + latitud + "," + longitud + ")");
                return true;
            }
        }
        return false;
    }

    /**
     * Pedir datos
     */
    private void muestraPedido(){
        //Datos para enviar al WS
        List<AbstractMap.SimpleEntry> datosURL = new ArrayList<>();
        // "proceso" selects the server operation; list order is the query order because
        // onPreExecute writes the first pair without '&'.
        datosURL.add(new AbstractMap.SimpleEntry("proceso", "loadPedidosRecolectarD"));
        datosURL.add(new AbstractMap.SimpleEntry("usuario", CBX_us));
        datosURL.add(new AbstractMap.SimpleEntry("ipd", ipd));
        // The reply is handled in the MUESTRAPEDIDOID branch, which fills the order text view.
        new CBXConeccion(RecolectaPedidosD.this, datosURL, "Espere un momento...", MUESTRAPEDIDOID,true).execute();
    }

    /**
     * Habilitar boton
     */
    private void preparaBoton(){
        Button btnRecolecta = (Button) findViewById(R.id.btnPedidoDRecoleccion);

        btnRecolecta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click never collects directly; it goes through the confirmation dialog
                // first.
                pideConfirmacion();
            }
        });

    }

    /**
     * Pide confirmacion antes de recolectar
     */
    private void pideConfirmacion(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Confirma la recolección del pedido?");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Uses the order id read in onCreate; the request starts only after the
                        // dialog is closed.
                        recolectaPedido(ipd);
                    }
                });
        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialogoAlerta = builder.create();
        dialogoAlerta.show();
    }

    /**
     * Recolectar pedido desde servidor
     */
    private void recolectaPedido(String ipd){

        // If either coordinate is still 0, one refresh from the last network fix is tried; if that
        // fails, the user is told and no request is sent.
        if((latitud==0 || longitud==0)){
            if(!obtenCoordenadasRecientes()){
                Toast.makeText(this,"No contamos con coordenadas asegurate de tener el GPS encendido",Toast.LENGTH_LONG).show();
                return;
            }
        }

        //Enviamos la solicitud
        List<AbstractMap.SimpleEntry> datosURL = new ArrayList<>();
        datosURL.add(new AbstractMap.SimpleEntry("proceso", "loadPedidosRecolectarDQ"));
        // ""+ turns each value into a string, so a null id or user is sent as the text "null".
        datosURL.add(new AbstractMap.SimpleEntry("ipd", ""+ipd));
        datosURL.add(new AbstractMap.SimpleEntry("latitud", ""+latitud));
        datosURL.add(new AbstractMap.SimpleEntry("longitud", ""+longitud));
        datosURL.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));
        // The RECOLECTAPEDIDOID branch closes this activity when the server answers CBX_OK.
        new CBXConeccion(RecolectaPedidosD.this, datosURL, "Espere un momento...", RECOLECTAPEDIDOID,true).execute();
    }

    /**
     * Conexion al WS en segundo plano
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        /**
         * Base URL ending in '?'; onPreExecute appends the encoded query to this per-task copy, so
         * each new task starts from the bare base.
         */
        private String url ="https://servicio.example/ws/cliente/ws.php?";
        /**
         * Stays null unless the fetch succeeds; onPostExecute treats null as a connection failure.
         */
        private JSONArray data;
        private ProgressDialog pd;
        private Context context;
        private List<AbstractMap.SimpleEntry> parametros;
        private String mensaje;
        private int evento=0;
        private boolean visible=false;


        //El constructor recibe el contexto, parametros, mensaje, evento y si se muestra el dialogo
        public CBXConeccion(Context context,List<AbstractMap.SimpleEntry> parametros,String mensaje, int evento, boolean visible) {
            this.parametros = parametros;
            // The dialog is created even when visible is false, but only shown and dismissed under
            // that flag.
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje=mensaje;
            this.visible=visible;
            this.evento=evento;
        }

        /**
         * On Pre Execute
         */
        protected void onPreExecute() {

            if(visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.show();
            }


            //Preparamos la URL con GET
            for(int i=0;i<parametros.size();i++){
                try {
                    if(i==0) {
                        url +=URLEncoder.encode(parametros.get(i).getKey()+"","UTF-8") + "=" + URLEncoder.encode(parametros.get(i).getValue() + "","UTF-8");
                    }else{
                        url +="&"+URLEncoder.encode(parametros.get(i).getKey()+"","UTF-8") + "=" + URLEncoder.encode(parametros.get(i).getValue() + "","UTF-8");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d("CBXWS","P:"+url);

            super.onPreExecute();
        }

        /**
         * Hace la operación en segundo plano
         * */
        protected Void doInBackground(Void... args) {
            //Conectamos

            ConectorHttpJSON cn = new ConectorHttpJSON(url);
            try {
                // On any failure data stays null, and onPostExecute then only shows a connection
                // message.
                data = cn.execute();
            } catch (Exception e) {
                Log.d("CBXWS","FALLO"+e.getMessage());
                e.printStackTrace();
            }


            // The result travels in the data field; AsyncTask makes writes in doInBackground
            // visible to onPostExecute.
            return null;
        }

        /**
         * Al finalizar
         * */
        public void onPostExecute(Void result) {
            if(visible) {
                // Dismissed before the reply is handled, so toasts and finish() happen with no
                // dialog open.
                pd.dismiss();
            }

            // After this toast the switch still runs, but both branches check data for null, so
            // nothing else happens.
            if(data==null){
                Toast.makeText(context, "Ocurrio un problema de conexion, intenta mas tarde",Toast.LENGTH_LONG).show();
            }
            //Realizar evento significativo
            switch (evento){
                case MUESTRAPEDIDOID:
                    if(data!=null){
                        try {
                            // An empty array leaves the text view unchanged.
                            if(data.length()>0){
                                TextView tvDatosPedido=(TextView)findViewById(R.id.tvPedidoDRecoleccion);
                                String cadena="";
                                for(int i=0;i<data.length();i++){
                                    JSONObject jsonObject = data.getJSONObject(i);
                                    // Each CBX_OK element adds a blank line, then "no" and "lt" on
                                    // separate lines; any other element only shows its "mensaje".
                                    // A missing key throws JSONException, which skips setText and
                                    // shows E-001.
                                    if(jsonObject.getString("cbx_res").equals("CBX_OK")){
                                        cadena+="\n\n"+jsonObject.getString("no")+"\n"+jsonObject.getString("lt");
                                    }else{
                                        Toast.makeText(context, jsonObject.getString("mensaje")+"",Toast.LENGTH_LONG).show();
                                    }
                                }
                                // Replaces the whole text; if no element was CBX_OK, the view is
                                // set to an empty string.
                                tvDatosPedido.setText(cadena);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case RECOLECTAPEDIDOID:
                    if(data!=null){
                        try {
                            if(data.length()>0){
                                for(int i=0;i<data.length();i++){
                                    JSONObject jsonObject = data.getJSONObject(i);
                                    if(jsonObject.getString("cbx_res").equals("CBX_OK")){
                                        Toast.makeText(context, jsonObject.getString("mensaje")+"",Toast.LENGTH_LONG).show();
                                        // finish() does not stop this loop, so any later elements
                                        // still produce their toasts.
                                        finish();
                                    }else{
                                        Toast.makeText(context, jsonObject.getString("mensaje")+"",Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                default:break;
            }

            super.onPostExecute(result);
        }


    }


    /**
     * Implementamos el Location Listener
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Each fix overwrites both coordinates; recolectaPedido reads whichever values are
            // current when the user confirms.
            latitud = location.getLatitude();
            longitud = location.getLongitude();
            Log.d("CBX_debug","LManager ("+latitud+","+longitud+")");
        }


        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            // The remaining callbacks only log and leave the coordinates unchanged.
            Log.d("CBX_debug","LManager CH ("+latitud+","+longitud+")");
        }

        @Override
        public void onProviderEnabled(String s) {
            Log.d("CBX_debug","LManager EN ("+latitud+","+longitud+")");
        }

        @Override
        public void onProviderDisabled(String s) {
            Log.d("CBX_debug","LManager DIS ("+latitud+","+longitud+")");
        }
    };
}
