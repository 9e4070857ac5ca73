/*
 * Lists couriers for the user and records the one tapped for the order given in the idorden extra.
 * actualizaOrdenes requests the list as event 1. onPostExecute then inflates one row per OK
 * element into ly1 and stores each courier id as the id of the row's clickable layout. A tap sends
 * that id through guardaRelacion as event 2, and a CBX_OK reply closes the activity. onRestart
 * empties the list and loads it again.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class DistribuyePedido extends Activity {
    private RelativeLayout btnTicket;
    private LinearLayout ly1;
    private View view;
    private String CBX_us = "0";
    private String idOrdenG = "0";
    private LayoutInflater layoutInflater;
    private RelativeLayout rlList1;private View rootView;
    private String acc ="";
    /**
     * Event number 1, which routes the response to the row-building branch.
     */
    private int cbx_load_ordenes = 1;
    private String idorden = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distribuye_pedido);
        // The Intent must carry extras with id and idorden. getExtras() returns null without
        // extras and these lines would throw.
        CBX_us = getIntent().getExtras().getString("id");
        acc = getIntent().getExtras().getString("acc");
        // Order id sent with every guardaRelacion call.
        idorden = getIntent().getExtras().getString("idorden");
        rlList1 = (RelativeLayout) findViewById(R.id.rlHistorialLista1);
        ly1 = (LinearLayout) findViewById(R.id.listPadreHistorial1);
        layoutInflater = getLayoutInflater();
        actualizaOrdenes();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Rows are removed before reloading so returning to the activity does not duplicate them.
        ly1.removeAllViews();
        actualizaOrdenes();
    }

    private void actualizaOrdenes() {
        List<AbstractMap.SimpleEntry> ldatos = new ArrayList<>();
        ldatos.add(new AbstractMap.SimpleEntry("proceso", "loadMensajerosX"));
        ldatos.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        CBXConeccion cbxc = new CBXConeccion(this, ldatos, "Actualizando pedidos", cbx_load_ordenes, true);
        cbxc.execute();
    }

    /**
     * mensajero is the courier id read from the tapped view's id.
     */
    private void guardaRelacion(String mensajero) {
        List<AbstractMap.SimpleEntry> ldatos = new ArrayList<>();
        ldatos.add(new AbstractMap.SimpleEntry("proceso", "guardaRelacion"));
        ldatos.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        ldatos.add(new AbstractMap.SimpleEntry("idorden", "" + idorden));
        ldatos.add(new AbstractMap.SimpleEntry("md", "" + mensajero));
        // Event 2 routes the reply to the branch that may finish the activity.
        CBXConeccion cbxc = new CBXConeccion(this, ldatos, "Actualizando", 2, true);
        cbxc.execute();
    }
    /**
     * Same request task as in other screens: parameters are appended to url in onPreExecute,
     * fetched in the background, and the array is handled by event number.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;
        private JSONArray data;
        private String url = "https://servidor-erp.example/ws/cliente/ws.php?";
        private Context context;
        private List<AbstractMap.SimpleEntry> parametros;
        private String mensaje;
        private int evento = 0;
        private boolean visible = false;

        protected void onPreExecute() {
            if (visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.show();
            }
            // Each pair is appended as encoded key=value, with & before all but the first. A pair
            // that fails to encode is skipped.
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if (i == 0) {
                        url = url + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    } else {
                        url = url + "&" + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        public CBXConeccion(Context ctx, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean visible) {
            this.parametros = parametros;
            this.pd = new ProgressDialog(ctx);
            this.context = ctx;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }

        @Override
        protected Void doInBackground(Void... voids) {ConectorHttpJSON con = new ConectorHttpJSON(url);
            try {
                // A failed request leaves data null.
                data = con.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (visible) {
                pd.dismiss();
            }
            // A null result shows a connection toast, and neither switch branch then does
            // anything.
            if (data == null) {
                Toast.makeText(context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();
            }
            switch (evento) {
                case 1:
                    if (data != null) {
                        try {
                            // Each element is checked on its own. A non-OK element shows its
                            // mensaje and adds no row, while later OK elements still get rows.
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject obj = data.getJSONObject(i);
                                    if (obj.getString("cbx_res").equals("CBX_OK")) {
                                        view = layoutInflater.inflate(R.layout.lymensajeros, ly1, false);
                                        ((TextView) view.findViewById(R.id.tvHistorialFolio)).setText(obj.getString("no"));
                                        idOrdenG = obj.getString("id");
                                        Log.d("CBXWS", "Id de mensajero:" + idOrdenG);
                                        // The row gets a position-based id (1000, 1001, ...). Its
                                        // clickable child gets the courier id instead.
                                        view.setId(i + 1000);
                                        ly1.addView(view);
                                        btnTicket = (RelativeLayout) view.findViewById(R.id.rlItemHistorial1);
                                        // el id de la vista guarda el id del mensajero para el click
                                        btnTicket.setId(Integer.parseInt(idOrdenG));
                                        btnTicket.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // v is the clickable layout, so its id is the
                                                // courier id set above.
                                                guardaRelacion(""+v.getId());
                                            }
                                        });
                                    } else {
                                        Toast.makeText(context, "" + obj.getString("mensaje"), Toast.LENGTH_LONG).show();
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
                    if (data != null) {try {
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                // Every element's mensaje is shown, whether or not it reports
                                // success.
                                Toast.makeText(context, "" + obj.getString("mensaje"), Toast.LENGTH_LONG).show();
                                if (obj.getString("cbx_res").equals("CBX_OK")) {
                                    // A CBX_OK element means the assignment was saved, so the
                                    // screen closes and returns to the one that opened it.
                                    finish();
                                }
                            }
                        }
                    } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
            super.onPostExecute(aVoid);
        }
    }
}
