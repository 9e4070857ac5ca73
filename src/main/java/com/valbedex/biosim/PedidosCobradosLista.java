/*
 * Loads the paid orders for the user and date range named in the intent extras and lists them as
 * inflated rows. actualizaOrdenes runs on create and again on every restart; it builds the request
 * pairs and starts CBXConeccion with evento 1. When the JSON array returns, onPostExecute rebuilds
 * the list from its objects. Each successful object becomes a row whose clickable area carries the
 * order id, and each failed object's message is shown as a toast.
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

public class PedidosCobradosLista extends Activity {
    /**
     * cbx_load_ordenes is the evento value that selects the list-building branch in onPostExecute.
     */
    private int cbx_load_ordenes = 1,cbx_load_ordenes_q = 2;

    /**
     * idOrdenG is overwritten for each row, so after a load it holds the id of the last successful
     * row.
     */
    private String CBX_us = "0", idOrdenG = "0";
    private RelativeLayout rlList1,btnTicket;
    private LinearLayout ly1;
    private LayoutInflater layoutInflater;
    private View rootView,view;
    /**
     * Set by a row click to the clicked order id as text.
     */
    private String ipd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobro_pedidos);

        Bundle extras = getIntent().getExtras();
        // The extras must be present; fi and ff are read from them again on every load, so reloads
        // use the same range.
        CBX_us = extras.getString("id");

        rlList1 = (RelativeLayout) findViewById(R.id.rlHistorialLista1);
        ly1 = (LinearLayout) findViewById(R.id.listPadreHistorial1);
        layoutInflater = getLayoutInflater();

        // The first load starts here; onRestart repeats it when the user returns to this screen.
        actualizaOrdenes();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The old rows stay until the reply arrives, which replaces them, so a failed reload
        // leaves them on screen.
        actualizaOrdenes();
    }

    private void actualizaOrdenes() {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "loadPedidosCobrados"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        // A missing fi or ff extra is sent as the text "null", because the value is built by
        // string concatenation.
        parametros.add(new AbstractMap.SimpleEntry("fi", "" + getIntent().getExtras().getString("fi")));
        parametros.add(new AbstractMap.SimpleEntry("ff", "" + getIntent().getExtras().getString("ff")));
        // A new task is built for each load because an AsyncTask instance runs only once; true
        // shows the progress dialog.
        new CBXConeccion(this, parametros, "Actualizando pedidos", cbx_load_ordenes, true).execute();
    }

    /**
     * Performs one load: onPreExecute shows the dialog and turns the pairs into the query,
     * doInBackground fetches the JSON array off the UI thread, and onPostExecute rebuilds the list
     * on the UI thread.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        /**
         * Each task appends its query to this base once, since an AsyncTask instance can execute
         * only once.
         */
        private String url = "https://servicio-erp.example/ws/clientes/ws.php?";
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        private String mensaje;
        private JSONArray data;
        private int evento = 0;
        private boolean visible = false;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean v) {
            this.parametros = parametros;
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = v;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            if (visible) {
                this.pd.setIndeterminate(true);
                this.pd.setMessage("" + mensaje);
                this.pd.setTitle("Trabajando espere...");
                this.pd.show();
            }
            // Pairs are joined as key=value with & before every pair after the first, each side
            // URL-encoded as UTF-8, e.g. proceso=loadPedidosCobrados&usuario=7; a pair whose
            // encoding throws is left out.
            for (int i = 0; i < this.parametros.size(); i++) {
                try {
                    if (i == 0) {
                        this.url += URLEncoder.encode("" + this.parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(), "UTF-8");
                    } else {
                        this.url += "&" + URLEncoder.encode("" + this.parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(), "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            Log.d("CBXWS", "P:" + this.url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ConectorHttpJSON conn = new ConectorHttpJSON(this.url);
            try {
                // On an exception data stays null, and the list is left as it was with a
                // connection message.
                this.data = conn.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void x) {
            if (this.visible) {
                this.pd.dismiss();
            }
            // Only evento 1 is handled; any other value leaves the screen as it is.
            if (this.evento == 1) {
                if (this.data != null) {
                    try {
                        // Every reply replaces the current rows, an empty array too.
                        ly1.removeAllViews();
                        // An empty array leaves the list empty and shows no message.
                        if (this.data.length() > 0) {
                            for (int k = 0; k < this.data.length(); k++) {
                                JSONObject ob = this.data.getJSONObject(k);
                                // Objects are checked one by one, so a reply can mix rows and
                                // error toasts; a missing cbx_res, np, cl, fr, dir or id throws
                                // from getString and shows E-001, keeping the rows added before
                                // it.
                                if (ob.getString("cbx_res").equals("CBX_OK")) {
                                    // Inflated with ly1 as the parent for layout params but not
                                    // attached, so the addView below attaches it exactly once.
                                    view = layoutInflater.inflate(R.layout.item_historial_1, ly1, false);
                                    ((TextView) view.findViewById(R.id.tvHistorialFolio)).setText(ob.getString("np"));
                                    ((TextView) view.findViewById(R.id.tvHistorialCliente)).setText(ob.getString("cl"));
                                    ((TextView) view.findViewById(R.id.tvHistorialFecha)).setText(ob.getString("fr"));
                                    ((LinearLayout) view.findViewById(R.id.lyDireccion)).setVisibility(View.VISIBLE);
                                    ((TextView) view.findViewById(R.id.tvDireccion)).setText(ob.getString("dir"));

                                    // id must be a decimal integer within int range, since it is
                                    // parsed into a view id below.
                                    idOrdenG = ob.getString("id");
                                    Log.d("CBXWS", "Id de orden JS:" + idOrdenG);
                                    // Row ids run from 1000 upward by index, e.g. the third object
                                    // gets 1002.
                                    view.setId(k + 1000);
                                    ly1.addView(view);

                                    // Looked up inside the new row, so each row gets its own click
                                    // area.
                                    btnTicket = (RelativeLayout) view.findViewById(R.id.rlItemHistorial1);
                                    // The item's view id carries the order id, read back on click
                                    btnTicket.setId(Integer.parseInt(idOrdenG));

                                    // Each listener reads the id back from the clicked view, so
                                    // ipd matches the row tapped, e.g. order id 42 gives ipd "42".
                                    btnTicket.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ipd = ""+v.getId();
                                        }
                                    });

                                } else {
                                    // A failed object adds no row, only a toast with its mensaje.
                                    Toast.makeText(this.context, "" + ob.getString("mensaje"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this.context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this.context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();
                }
            }
            super.onPostExecute(x);
        }
    }
}
