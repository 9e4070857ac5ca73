/*
 * Lets a supervisor pick one of their vendors from a spinner and then open that vendor's agenda or
 * route screen. onCreate reads the user id and an optional agenda flag from the intent, then
 * buscaVendedores starts a CBXConeccion task. That task builds a query URL, fetches a JSON array
 * off the UI thread and, when the first element reports CBX_OK, stores the array in dataG and
 * calls cargaVendedores to fill the spinner. The spinner listener writes the chosen id into
 * CBX_usF and CBX_usFI, and the button handler reads them, refusing to navigate while the id is 0.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.obvenix.CBXPar;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Supervision extends Activity {

    private Spinner spVend;
    private Button btnVer;

    /**
     * Supervisor id sent as the usuario parameter of the vendor request.
     */
    private String CBX_us = "0";

    private JSONArray dataG = null;
    private List<CBXPar> listPar = new ArrayList<>();
    /**
     * Selected vendor id as text (CBX_usF) and as a number (CBX_usFI); both stay 0 until a spinner
     * item is picked.
     */
    private String CBX_usF="0";
    private int CBX_usFI=0;
    private String agenda="0";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervision);

        spVend=(Spinner)findViewById(R.id.spVend);
        btnVer=(Button)findViewById(R.id.btnVer);

        // Assumes the launching intent carries extras with an id.
        CBX_us = getIntent().getExtras().getString("id");
        try {
            agenda = getIntent().getExtras().getString("agenda");
        }catch (Exception e){
            e.printStackTrace();
        }

        // A missing agenda extra yields null, so it is reset to "0" before the click handler
        // compares it with "1".
        if (agenda==null){
            agenda="0";
        }

        buscaVendedores();

        btnVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The placeholder item has id 0, so choosing it, or choosing nothing, leaves
                // CBX_usFI at 0 and shows the toast instead of navigating.
                if (CBX_usFI>0) {
                    // Flag "1" opens Agenda for the vendor; any other value opens ConsultaRutas
                    // with the supervisor extra set to "1".
                    if (agenda.equals("1")) {
                        Supervision.this.startActivity(new Intent(Supervision.this, Agenda.class).putExtra("id", CBX_usF));
                        return;
                    }
                    Supervision.this.startActivity(new Intent(Supervision.this, ConsultaRutas.class).putExtra("id", CBX_usF).putExtra("supervisor", "1"));
                }else{
                    Toast.makeText(Supervision.this, "Selecciona un vendedor valido", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void buscaVendedores() {
        // JSON de Busqueda
        List<AbstractMap.SimpleEntry> parametros;
        //Parametros
        parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "misVendedores"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));
        // Event code 1 routes the response to the vendor branch of onPostExecute; true shows the
        // blocking progress dialog.
        new CBXConeccion(this, parametros, "Descargando horario del medico.", 1, true).execute();
    }

    private void cargaVendedores(){
        // Does nothing when the response is null or empty, so the spinner keeps no adapter.
        if (dataG != null && dataG.length()>0){

            // Placeholder at position 0 with id 0, so the click check can tell "no vendor chosen"
            // apart from a real one.
            CBXPar itemAux0=new CBXPar(0,"---Selecciona vendedor---");
            listPar.add(itemAux0);

            for (int i=0; i<dataG.length(); i++){
                try {
                    // An element lacking an integer id or a des string throws and is skipped, so
                    // listPar keeps only the entries that parse.
                    JSONObject status2 = dataG.getJSONObject(i);
                    CBXPar itemAux=new CBXPar(status2.getInt("id"), status2.getString("des"));
                    listPar.add(itemAux);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ArrayAdapter<CBXPar> dataAdapterCBXPar = new
                    ArrayAdapter<CBXPar>(this,
                    android.R.layout.simple_spinner_item, listPar);
            dataAdapterCBXPar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The adapter is backed by listPar, so spinner positions equal listPar indexes, which
            // the listener relies on.
            spVend.setAdapter(dataAdapterCBXPar);
            spVend.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CBXPar itemAux=listPar.get(position);
                    CBX_usF=""+itemAux.getId();
                    CBX_usFI=itemAux.getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }



    /**
     * Builds the request URL on the UI thread, runs the HTTP call in the background, then handles
     * the JSON result according to evento.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private String url = "https://api.example/ws/cliente/ws.php?";
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        private String mensaje;
        private int evento = 0;
        private boolean visible = false;
        private JSONArray data;

        /**
         * The dialog is created for every task but only shown when visible is true.
         */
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
                pd.setCancelable(false);
                pd.show();
            }
            // Appends key=value pairs, URL-encoded as UTF-8, after the base URL's '?', joined by
            // '&'. Example: proceso/misVendedores then usuario/12 gives
            // "proceso=misVendedores&usuario=12". A pair whose encoding fails is left out.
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
            // Any exception leaves data null, which onPostExecute reports as a connection problem.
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
            // Runs on the UI thread, so it can dismiss the dialog and touch views.
            if (visible)
                pd.dismiss();
            if (data == null) Toast.makeText(context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();

            if (evento == 1) {
                if (data != null) {
                    try {
                        // The first element carries the status: CBX_OK stores the whole array for
                        // cargaVendedores, otherwise its mensaje is shown. A missing key raises
                        // JSONException and the E-001 toast.
                        JSONObject objectAux = data.getJSONObject(0);
                        if (objectAux.getString("cbx_res").equals("CBX_OK")) {
                            dataG=data;
                            cargaVendedores();
                        } else {
                            Toast.makeText(context, ""+objectAux.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }
                }
            }
            super.onPostExecute(result);
        }
    }

}
