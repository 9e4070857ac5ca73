/*
 * Shows the orders a user still has to accept, fetched from a JSON web service, and lets the user
 * accept or reject one. onCreate reads the user id and calls actualizaOrdenes, which starts a
 * CBXConeccion task with event 1; its onPostExecute inflates one row per returned order into ly1.
 * Tapping a row stores that order's id in ipd and opens pideConfirmacion, whose answer goes to
 * aceptaPedido as event 2; a CBX_OK reply there reloads the list. The inner task reads the
 * activity's fields (ly1, layoutInflater, ipd, CBX_us) directly, so all of them must be set before
 * any request returns.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AceptaPedidos extends Activity {
    private LayoutInflater layoutInflater;
    private RelativeLayout rlList1;
    private LinearLayout ly1;
    private View view;
    private View rootView;
    private RelativeLayout btnTicket;
    /**
     * User id sent as "usuario" in every request; onCreate replaces the default with the "cbx_us"
     * intent extra.
     */
    private String CBX_us = "0";
    /**
     * Overwritten for each rendered row, so after a load it holds the id of the last CBX_OK
     * element.
     */
    private String idOrdenG="0";
    /**
     * Event codes handed to CBXConeccion that pick the branch in onPostExecute: 1 renders the
     * list, 2 handles the accept or reject reply.
     */
    private int cbx_load_ordenes = 1;
    private int cbx_load_ordenes_q = 2;
    /**
     * Order id the confirmation dialog acts on, taken from the notification extra or from the
     * tapped row.
     */
    private String ipd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobro_pedidos);
        CBX_us = this.getIntent().getExtras().getString("cbx_us");
        rlList1 = (RelativeLayout) findViewById(R.id.rlHistorialLista1);
        ly1 = (LinearLayout) findViewById(R.id.listPadreHistorial1);
        layoutInflater = getLayoutInflater();
        // The list request starts before the notification check, so the confirmation dialog can
        // appear while the list is still loading.
        actualizaOrdenes();
        // Only the presence of the "deNotificacion" key is tested; its value is never read.
        if(getIntent().getExtras().containsKey("deNotificacion")){
            ipd = getIntent().getExtras().getString("ipd");
            pideConfirmacion();
        }
    }



    @Override
    protected void onRestart() {
        super.onRestart();
        // Clearing here as well means a reload that fails (data null, so case 1 never clears)
        // leaves an empty list rather than stale rows.
        ly1.removeAllViews();
        actualizaOrdenes();
    }

    /**
     * Parameter order matters: the first entry is appended to the URL without '&', so "proceso"
     * comes first, giving for example proceso=loadPedidosAceptar&usuario=7.
     */
    private void actualizaOrdenes(){
        //PARAMETROS DEL CBX
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add( new AbstractMap.SimpleEntry( "proceso", "loadPedidosAceptar" ));
        parametros.add( new AbstractMap.SimpleEntry( "usuario", "" + CBX_us ));
        new CBXConeccion(AceptaPedidos.this,parametros,"Actualizando pedidos", cbx_load_ordenes,true).execute();
    }
    /**
     * q is "si" or "no" as chosen in the dialog; event 2 makes onPostExecute reload the list after
     * a CBX_OK reply.
     */
    private void aceptaPedido(String ipd,String q){
        //PARAMETROS DEL CBX
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add( new AbstractMap.SimpleEntry( "proceso", "loadPedidosAceptarQ" ));
        parametros.add( new AbstractMap.SimpleEntry( "ipd", "" + ipd ));
        parametros.add( new AbstractMap.SimpleEntry( "q", "" + q ));
        parametros.add( new AbstractMap.SimpleEntry( "usuario", "" + CBX_us ));
        new CBXConeccion(AceptaPedidos.this,parametros,"Espere un momento...", cbx_load_ordenes_q,true).execute();
    }
    /**
     * Both buttons read the ipd field when clicked, not when the dialog is built, so they act on
     * whatever id ipd holds at that moment; dismissing the cancelable dialog with back sends no
     * request.
     */
    private void pideConfirmacion(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("¿Acepta este pedido pedido?");
        alertDialogBuilder.setCancelable(true);

        alertDialogBuilder.setPositiveButton("Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        aceptaPedido(""+ipd,"si");
                    }
                });
        alertDialogBuilder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        aceptaPedido(""+ipd,"no");
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Inner (non-static) class so its callbacks can update the activity's views and fields; each
     * request builds a new instance.
     */
    public class CBXConeccion extends AsyncTask<Void,Void,Void>{
        /**
         * The base ends with '?', so the first parameter is appended directly.
         */
        private String url = "https://servicios.example/ws/cliente/ws.php?";
        private List<AbstractMap.SimpleEntry> parametros ;
        private ProgressDialog pd;
        private int evento = 0;
        private Context context;
        private String mensaje;
        private boolean visible = false;
        /**
         * Reply array; stays null until doInBackground assigns it.
         */
        private JSONArray data;

        public CBXConeccion(Context context,List<AbstractMap.SimpleEntry> parametros, String mensaje,int evento, boolean visible){
            this.parametros=parametros;
            // The progress dialog is always built but only shown and dismissed when visible is
            // true.
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible =  visible;
            this.evento = evento;
        }
        @Override
        protected void onPreExecute() {
            if(this.visible){
                this.pd.setIndeterminate(true);
                this.pd.setMessage(""+mensaje);
                this.pd.setTitle("Trabajando espere...");
                this.pd.show();
            }
            // Key and value are each URL-encoded as UTF-8. For (proceso, loadPedidosAceptarQ),
            // (ipd, 15), (q, si) the query becomes proceso=loadPedidosAceptarQ&ipd=15&q=si; a pair
            // whose encoding throws is simply left out.
            for(int i=0;i<parametros.size();i++) {
                try {
                    if( i == 0){
                        this.url = this.url + URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8") +"="+ URLEncoder.encode(""+parametros.get(i).getValue(),"UTF-8");
                    }else {
                        this.url = this.url + "&" + URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8") +"="+ URLEncoder.encode(""+parametros.get(i).getValue(),"UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS","P:"+this.url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread; the URL was completed in onPreExecute.
            ConectorHttpJSON conectorHttpJSON = new ConectorHttpJSON(this.url);
            try {
                // If the request throws, data stays null, and onPostExecute then shows a
                // connection message.
                data = conectorHttpJSON.execute();
            } catch (Exception e) {
                Log.d("CBXWS","FALLO"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if(this.visible){
                this.pd.dismiss();
            }
            // After this toast the switch still runs, but both branches check data for null and do
            // nothing.
            if(data==null){
                Toast.makeText(context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();
            }
            // Any other evento value only dismisses the dialog.
            switch (evento){
                case 1:
                    if(data!=null){
                        try {
                            // Every reply clears the list first, so an empty array leaves no
                            // order that was already handled.
                            ly1.removeAllViews();
                            // Each CBX_OK element becomes a row; any other element shows the
                            // server's mensaje. A missing key raises JSONException, shows E-001
                            // and stops the loop, keeping rows already added.
                            if(data.length()>0){
                                for( int i=0;i<data.length();i++){
                                    JSONObject acceso = data.getJSONObject(i);
                                    if(acceso.getString("cbx_res").equals("CBX_OK")){
                                        view = layoutInflater.inflate(R.layout.item_historial_2, ly1, false);
                                        TextView tv1,tv2,tv3,tv4,tv5;
                                        tv1=view.findViewById(R.id.tvHistorialFolio);
                                        tv1.setText(acceso.getString("np"));
                                        tv2=view.findViewById(R.id.tvHistorialCliente);
                                        tv2.setText(acceso.getString("cl"));
                                        tv3=view.findViewById(R.id.tvHistorialFecha);
                                        tv3.setText(acceso.getString("fe"));
                                        tv4=view.findViewById(R.id.tvHistorialHora);
                                        tv4.setText(acceso.getString("he"));
                                        tv5=view.findViewById(R.id.tvHistorialMPago);
                                        tv5.setText(acceso.getString("mpag"));
                                        TextView tv6 = view.findViewById(R.id.tvHistorialDir);
                                        tv6.setText(acceso.getString("dir"));
                                        idOrdenG= acceso.getString("id");
                                        Log.d("CBXWS","Id de orden JS:"+idOrdenG);
                                        // Row ids start at 1000, e.g. the third element (i = 2)
                                        // gets 1002.
                                        view.setId(i+1000);
                                        ly1.addView(view);
                                        btnTicket = view.findViewById(R.id.rlItemHistorial1);
                                        // The order id is kept as the view id so the click can recover it
                                        btnTicket.setId(Integer.parseInt(idOrdenG));
                                        btnTicket.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // v is the clicked rlItemHistorial1, whose id is the
                                                // order id, so an element with "id":"57" sets ipd to
                                                // "57".
                                                ipd = ""+v.getId();
                                                pideConfirmacion();
                                            }
                                        });
                                    }else{
                                        Toast.makeText(context,""+acceso.getString("mensaje"),Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 2:
                    if(data!=null){
                        try {
                            // Every CBX_OK element shows its message and starts its own reload, so
                            // a reply with two OK elements reloads twice.
                            if(data.length()>0){
                                for( int i=0;i<data.length();i++){
                                    JSONObject acceso = data.getJSONObject(i);
                                    if(acceso.getString("cbx_res").equals("CBX_OK")){
                                        Toast.makeText(context,""+acceso.getString("mensaje"),Toast.LENGTH_LONG).show();
                                        actualizaOrdenes();
                                    }else{
                                        Toast.makeText(context,""+acceso.getString("mensaje"),Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
            // Called after the branch has finished, for both event codes.
            super.onPostExecute(result);
        }
    }
}
