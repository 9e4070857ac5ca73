/*
 * Shows the list of orders to fulfil for the current user and opens the fulfilment form for the
 * order that is tapped. actualizaLista sends a surtiPedidosLista request through CBXConeccion with
 * event 1. onPostExecute inflates one row into ly1 for each element reporting CBX_OK and stores
 * the order id as the id of that row's clickable area. A tap copies that id into ipd, and
 * preparaSurtimiento passes cbx_us and ipd to SurtimientoPedidosForm. onRestart clears the rows
 * and requests the list again, so returning from the form reloads the orders.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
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

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurtimientoPedidos extends AppCompatActivity {

    private String CBX_us = "0";
    /**
     * Overwritten by every row built, so after loading it holds the id of the last row.
     */
    private String idOrdenG = "0";
    private RelativeLayout rlList1, btnTicket;
    private LinearLayout ly1 ;
    private LayoutInflater layoutInflater;
    private View view, rootView;
    /**
     * These match the evento values 1 and 2 that onPostExecute branches on.
     */
    private int cbx_load_ordenes = 1, cbx_load_ordenes_q =2;
    /**
     * Order id of the tapped row, set by the row's click listener just before preparaSurtimiento
     * reads it.
     */
    private String ipd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surtimiento_pedidos);

        // This screen reads the user under the "cbx_us" key and passes the same key on to the
        // form.
        CBX_us = getIntent().getExtras().getString("cbx_us");

        rlList1 = (RelativeLayout)findViewById(R.id.rlSurtiPedidosLista);
        ly1 = (LinearLayout) findViewById(R.id.lySurtiPedidosLista);
        layoutInflater = getLayoutInflater();

        actualizaLista();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Clearing here matters because onPostExecute only clears the layout for a non-empty
        // result, so a null or empty reply would otherwise leave the old rows.
        ly1.removeAllViews();
        actualizaLista();
    }

    private void actualizaLista(){
        // JSON de Busqueda
        List<AbstractMap.SimpleEntry> parametros;
        //Parametros
        parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "surtiPedidosLista"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));
        new CBXConeccion(this, parametros, "Actualizando lista de pedidos", cbx_load_ordenes, true).execute();
    }

    /**
     * Needs ipd to be set first; the row click listener does that before calling it.
     */
    private void preparaSurtimiento(){
        Intent intent = new Intent(SurtimientoPedidos.this, SurtimientoPedidosForm.class);
        intent.putExtra("cbx_us", CBX_us);
        intent.putExtra("ipd", ipd);
        startActivity(intent);
    }

    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private String url = "https://api.example/ws/cliente/ws.php?";
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        private String mensaje;
        private int evento = 0;
        private boolean visible = false;
        private JSONArray data;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje, int event, boolean visible) {
            this.parametros = parametros;
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = event;
        }

        @Override
        protected void onPreExecute() {
            if (visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                // The dialog keeps its default cancelability here.
                pd.show();
            }
            // Same query building as elsewhere: the first pair follows '?' directly and each later
            // pair is prefixed with '&'.
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if (i == 0) {
                        url += URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    } else {
                        url += "&" + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Llamada al WebService
            ConectorHttpJSON respuestaHttp = new ConectorHttpJSON(url);
            // An exception leaves data null, and onPostExecute then shows the connection toast.
            try {
                data = respuestaHttp.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (visible)
                pd.dismiss();
            if (data == null) {
                Toast.makeText(context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();
            }

            if (evento == 1) {
                if (data != null) {
                    try {
                        // The existing rows are only replaced when the reply has at least one
                        // element.
                        if (data.length()>0){
                            ly1.removeAllViews();
                            // Each element is checked on its own: a non-CBX_OK element shows its
                            // mensaje and gets no row. A JSONException stops the loop, but rows
                            // added before it remain.
                            for (int a =0; a<data.length();a++){
                                JSONObject objectAux2 = data.getJSONObject(a);
                                if (objectAux2.getString("cbx_res").equals("CBX_OK")) {
                                    // Inflated against ly1 for its layout params but not attached,
                                    // because addView below attaches it.
                                    view = layoutInflater.inflate(R.layout.item_historial_2, ly1, false);

                                    TextView tvHistorialFolio = (TextView) view.findViewById(R.id.tvHistorialFolio);
                                    tvHistorialFolio.setText(objectAux2.getString("np"));

                                    TextView tvHistorialCliente = (TextView) view.findViewById(R.id.tvHistorialCliente);
                                    tvHistorialCliente.setText(objectAux2.getString("cl"));

                                    TextView tvHistorialFecha = (TextView) view.findViewById(R.id.tvHistorialFecha);
                                    tvHistorialFecha.setText(objectAux2.getString("fe"));

                                    TextView tvHistorialHora = (TextView) view.findViewById(R.id.tvHistorialHora);
                                    tvHistorialHora.setText(objectAux2.getString("he"));

                                    TextView tvHistorialMPago = (TextView) view.findViewById(R.id.tvHistorialMPago);
                                    tvHistorialMPago.setText(objectAux2.getString("mpag"));

                                    TextView tvHistorialDir = (TextView) view.findViewById(R.id.tvHistorialDir);
                                    tvHistorialDir.setText(objectAux2.getString("dir"));

                                    idOrdenG = objectAux2.getString("id");
                                    Log.d("CBXWS","Id de orden JS:"+idOrdenG);

                                    // Row container id is index + 1000; for example the third
                                    // element (a = 2) gets 1002.
                                    view.setId(a + 1000);

                                    ly1.addView(view);

                                    // El id del boton guarda el id de la orden para leerlo al tocarlo
                                    btnTicket = (RelativeLayout) view.findViewById(R.id.rlItemHistorial1);
                                    // The order id must be a decimal integer string for parseInt.
                                    // For example, "57" becomes view id 57, and tapping that row
                                    // later yields ipd "57".
                                    btnTicket.setId(Integer.parseInt(idOrdenG));
                                    btnTicket.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Reads the tapped view's id rather than idOrdenG,
                                            // since idOrdenG holds the last row's id by the time
                                            // any row is tapped.
                                            ipd = ""+v.getId();
                                            preparaSurtimiento();
                                        }
                                    });

                                }else{
                                    Toast.makeText(context, ""+objectAux2.getString("mensaje"), Toast.LENGTH_LONG).show();
                                }

                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }
                }
            }else{
                // Event 2 shows every element's mensaje. Each CBX_OK element also calls
                // actualizaLista, so a reply with two OK elements starts two list reloads.
                if (evento==2){
                    if (data != null){
                        try {
                            for (int x = 0; x < data.length(); x++) {
                                JSONObject objectAux2 = data.getJSONObject(x);
                                if (objectAux2.getString("cbx_res").equals("CBX_OK")) {

                                    Toast.makeText(context, ""+objectAux2.getString("mensaje"), Toast.LENGTH_LONG).show();
                                    actualizaLista();

                                } else {
                                    Toast.makeText(context, "" + objectAux2.getString("mensaje"), Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            super.onPostExecute(result);
        }
    }
}
