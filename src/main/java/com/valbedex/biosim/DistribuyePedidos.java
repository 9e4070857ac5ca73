/*
 * Lists the orders a user can distribute and opens a detail screen for the one tapped. onCreate
 * reads the user id and "acc" from the launching Intent. actualizaOrdenes then builds the query
 * parameters and runs a CBXConeccion task. That task encodes the parameters onto the service URL,
 * fetches a JSON array off the main thread and, back on the main thread, inflates one row per
 * successful entry into ly1. A row's order id reaches DistribuyePedido through the id of its
 * clickable view, and onRestart empties ly1 before reloading so each return shows a fresh list.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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

public class DistribuyePedidos extends Activity{

    private LinearLayout ly1;
    /**
     * User id taken from the "id" extra; it is sent as the "usuario" parameter and forwarded
     * unchanged to DistribuyePedido.
     */
    private String CBX_us = "0";
    private RelativeLayout rlList1;
    private RelativeLayout btnTicket;
    private View rootView;
    private LayoutInflater layoutInflater;
    private View view;
    /**
     * Overwritten with each row's order id while rows are built, so after a load it holds only the
     * last successful row's id; the click handler does not read it and uses the clicked view's id
     * instead.
     */
    private String idOrdenG = "0";
    private String acc = "";

    /**
     * Event code passed to CBXConeccion; it must stay 1 because onPostExecute builds the list only
     * when evento equals 1.
     */
    private int cbx_load_ordenes = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribuye_pedidos);

        // getExtras is dereferenced directly, so the launching Intent must carry extras; a missing
        // "id" or "acc" leaves the field null, which the string concatenation in actualizaOrdenes
        // sends as the text null.
        Bundle bundle = getIntent().getExtras();
        CBX_us = bundle.getString("id");
        acc = bundle.getString("acc");

        rlList1 = (RelativeLayout) findViewById(R.id.rlHistorialLista1);
        ly1 = (LinearLayout) findViewById(R.id.listPadreHistorial1);
        layoutInflater = getLayoutInflater();

        //mandamos a cargar los pedidos//
        actualizaOrdenes();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ly1.removeAllViews();//Hacemos un reset de todo el Splanel
        // Without the clearing above, rows from this load would be appended after those from the
        // previous one.
        actualizaOrdenes();
    }

    private void actualizaOrdenes(){
        // Parameter order becomes query-string order; with acc "a1" and user "7" the request ends
        // in ?proceso=loadPedidosX&acc=a1&usuario=7.
        List<AbstractMap.SimpleEntry> cbxParametersX = new ArrayList<AbstractMap.SimpleEntry>();
        cbxParametersX.add(new AbstractMap.SimpleEntry("proceso", "loadPedidosX"));
        cbxParametersX.add(new AbstractMap.SimpleEntry("acc", "" + acc));
        cbxParametersX.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        new CBXConeccion(this,cbxParametersX,"Actualizando pedidos",cbx_load_ordenes,true).execute();
    }

    /**
     * One task per request: it holds its own parameters, URL and result, and AsyncTask allows
     * execute only once, so every call needs a new instance.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void>{
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        private String url = "https://servicios.example/ws/cliente/ws.php?";
        private JSONArray data;
        private String mensaje;
        private  int evento = 0;
        private boolean visible = false;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String msg, int evento, boolean visible){
            this.parametros = parametros;
            // The dialog is created even when visible is false; it is then never shown or
            // dismissed.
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
            // Each pair is URL-encoded as UTF-8, with no separator before the first because the
            // base URL already ends in ?. If encoding a pair throws, that pair is left out and the
            // rest are still appended. Example: key "acc" with value "a b" adds &acc=a+b.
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
                // A thrown exception leaves data null, which onPostExecute treats as nothing to
                // show.
                data = coneccion.execute();
            }catch (Exception e){
                Log.d("CBXWS","FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
        public void onPostExecute(Void unused){
            if(visible){pd.dismiss();}
            // Runs on the main thread, so ly1 and the row views can be changed here. With data
            // null nothing is added and no message appears; an empty array likewise adds nothing.
            if(this.evento == 1 && this.data != null){//Listado de Ordenes // ::: //
                try{
                    if(this.data.length() > 0){
                        JSONObject jsnobject;
                        for (int i=0; i< this.data.length();i++) {
                            jsnobject = this.data.getJSONObject(i);
                            // Each element carries its own status: entries whose cbx_res is not
                            // CBX_OK add no row and show their "mensaje" text instead, and the
                            // loop continues with the next element.
                            if(jsnobject.getString("cbx_res").equals("CBX_OK")){
                                view = layoutInflater.inflate(R.layout.item_historial_1, ly1, false);
                                (((TextView) view.findViewById(R.id.tvHistorialFolio))).setText(jsnobject.getString("np"));
                                (((TextView) view.findViewById(R.id.tvHistorialCliente))).setText(jsnobject.getString("cl"));
                                (((TextView) view.findViewById(R.id.tvHistorialFecha))).setText(jsnobject.getString("fr"));
                                (((TextView) view.findViewById(R.id.tvHistorialDir))).setText(jsnobject.getString("dir"));
                                view.findViewById(R.id.lyDir).setVisibility(View.VISIBLE);
                                view.findViewById(R.id.lyDuracion).setVisibility(View.GONE);
                                idOrdenG = jsnobject.getString("id");
                                Log.d("CBXWS","Id de orden JS:"+idOrdenG);
                                // Row ids start at 1000 and follow the array index, so the third
                                // element gets 1002; skipped entries leave gaps.
                                view.setId(i+1000);
                                ly1.addView(view);
                                btnTicket = view.findViewById(R.id.rlItemHistorial1);
                                // The order id is kept as the button's view id so onClick can read
                                // it back with getId; the server's id must therefore be an integer
                                // string.
                                btnTicket.setId(Integer.parseInt(idOrdenG));//Se agrega el id de la orden
                                btnTicket.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(DistribuyePedidos.this, DistribuyePedido.class);
                                        intent.putExtra("id", CBX_us);
                                        // view here is the clicked button, whose id was set to the
                                        // order id, so this sends that order's id as text.
                                        intent.putExtra("idorden", ""+view.getId());
                                        intent.putExtra("acc", acc);
                                        startActivity(intent);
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
            }
            super.onPostExecute(unused);
        }
    }
}
