/*
 * Lists the orders a user has to collect and opens the detail screen for the one tapped.
 * actualizaOrdenes sends a loadPedidosRecolectar request through the CBXConeccion task, and its
 * result handler inflates one row per JSON element into ly1. Each row's clickable area keeps the
 * order id as its view id; a tap copies that id into ipd and muestraPedido passes it to
 * RecolectaPedidosD. onRestart clears the rows and reloads, so the list reflects the server again
 * after returning from the detail screen.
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

public class RecolectaPedidos extends Activity
{

    /**
     * User id from the "cbx_us" extra, sent as the usuario parameter and passed on to the detail
     * screen.
     */
    private String CBX_us="0";
    private LinearLayout ly1;
    /**
     * Holds the id of the row being built; each row overwrites it, so only the row's own view id
     * is used on click.
     */
    private String idOrdenG = "0";
    private RelativeLayout rlList1,btnTicket;
    private View view,rootView;
    private LayoutInflater layoutInflater;
    /**
     * Id of the tapped order, set by the click listener just before muestraPedido reads it.
     */
    private String ipd;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobro_pedidos);

        CBX_us = getIntent().getExtras().getString("cbx_us");
        rlList1 =(RelativeLayout)findViewById(R.id.rlHistorialLista1);
        ly1 = (LinearLayout)findViewById(R.id.listPadreHistorial1);

        layoutInflater = getLayoutInflater();
        actualizaOrdenes();
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Clearing here matters: the result handler only clears when the reply has elements, so an
        // empty reply would otherwise leave stale rows.
        ly1.removeAllViews();
        actualizaOrdenes();
    }

    /**
     * Event number the result handler checks for; it is the only one this screen sends.
     */
    private int cbx_load_ordenes=1;
    private void actualizaOrdenes()
    {
            List<AbstractMap.SimpleEntry> params = new ArrayList<AbstractMap.SimpleEntry>();
            params.add(new AbstractMap.SimpleEntry("proceso", "loadPedidosRecolectar"));
            params.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));

            // Runs asynchronously; the rows appear in onPostExecute once the reply arrives.
            new CBXConeccion(this, params, "Actualizando pedidos", cbx_load_ordenes, true).execute();
    }
    private void muestraPedido(){

        Intent intent = new Intent(this, RecolectaPedidosD.class);
        intent.putExtra("cbx_us", CBX_us);
        intent.putExtra("ipd", ipd);
        startActivity(intent);
    }
    public class CBXConeccion extends AsyncTask<Void, Void, Void>
    {

        private Context context;
        private ProgressDialog pd;
        private String url = "https://servidor-erp.example/ws/app/ws.php?";
        private boolean visible = false;
        private JSONArray data;
        private String mensaje;
        private int evento = 0;
        private List<AbstractMap.SimpleEntry> parametros;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> params, String msg, int ev, boolean mostrar)
        {
            parametros = params;

            pd = new ProgressDialog(context);

            this.context = context;
            mensaje = msg;
            visible = mostrar;
            evento = ev;

        }

        @Override
        protected void onPreExecute()
        {
            if (visible)
            {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.show();
            }
            // Same URL building as elsewhere: UTF-8 encoded pairs joined with "&" after the "?"
            // base, with a pair left out if its encoding throws.
            for (int i = 0; i < parametros.size(); i++)
            {
                try
                {
                    if (i == 0)
                    {
                        url += URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    } else
                    {
                        url += "&" + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            ConectorHttpJSON jsonParser = new ConectorHttpJSON(url);

            try
            {
                // On failure data stays null and onPostExecute draws nothing.
                data = jsonParser.execute();

            } catch (Exception e)
            {

                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v)
        {
            if (visible)
            {
                pd.dismiss();
            }

            if (evento == 1)
            {

                if (data != null)
                {
                    try
                    {
                        // An empty reply keeps the current rows.
                        if (data.length() > 0)
                        {
                            ly1.removeAllViews();
                            for (int i = 0; i < data.length(); i++)
                            {

                                JSONObject jc = data.getJSONObject(i);
                                // Status is checked per element, so a non-OK element shows its
                                // message as a toast and is skipped while the other rows are still
                                // drawn.
                                if (jc.getString("cbx_res").equals("CBX_OK"))
                                {

                                    view = layoutInflater.inflate(R.layout.item_historial_3, ly1, false);
                                    ((TextView) view.findViewById(R.id.tvHistorialFolio)).setText(jc.getString("np"));
                                    ((TextView) view.findViewById(R.id.tvHistorialCliente)).setText(jc.getString("cl"));
                                    ((TextView) view.findViewById(R.id.tvHistorialFecha)).setText(jc.getString("fe"));
                                    ((TextView) view.findViewById(R.id.tvHistorialHora)).setText(jc.getString("he"));
                                    ((TextView) view.findViewById(R.id.tvHistorialDir)).setText(jc.getString("dir"));
                                    idOrdenG = jc.getString("id");
                                    Log.d("CBXWS","Id de orden JS:"+idOrdenG);
                                    // Row ids start at 1000 and follow the element index, so the
                                    // first row is 1000 and the third 1002.
                                    view.setId(1000 + i);
                                    ly1.addView(view);
                                    btnTicket = (RelativeLayout) view.findViewById(R.id.rlItemHistorial1);
                                    // the order id is kept as the view id and read back on click
                                    btnTicket.setId(Integer.parseInt(idOrdenG));
                                    btnTicket.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            // The id is read from the clicked view, not from
                                            // idOrdenG, because idOrdenG holds the last row's id
                                            // once the loop has ended.
                                            ipd = "" + view.getId();
                                            muestraPedido();
                                        }
                                    });
                                }else
                                {
                                    Toast.makeText(context, "" + jc.getString("mensaje"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        // Any JSON parse failure shows the generic E-001 message; rows drawn
                        // before it stay on screen.
                        Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }

                }

            }
            super.onPostExecute(v);
        }
    }

}
