/*
 * Lets a user pick one of their sellers and then one of that seller's bricks, both fetched from a
 * web service, before opening the map screen for that pair. onCreate reads the user id from the
 * launching intent and requests the seller list. The async task's onPostExecute stores a
 * successful reply and fills the seller spinner. Choosing a seller resets the brick state and
 * requests that seller's bricks, which then fill the brick spinner. The selections live in
 * activity fields that the button handler checks before starting MapaAutorizador with the seller
 * id and brick text.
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

public class AutorizaRuta extends Activity {

    private Spinner spVend, spBrick;
    private  Button  btnVer;
    /**
     * User id from the launching intent's "id" extra; it is sent as "usuario" in both requests.
     */
    private String CBX_us = "0";
    /**
     * Last successful seller reply (dataG) and brick reply (dataG2); each is set only when the
     * first object's cbx_res is CBX_OK.
     */
    private JSONArray dataG = null, dataG2=null;
    private List<CBXPar> listPar = new ArrayList<>();
    private List<CBXPar> listPar2 = new ArrayList<>();
    /**
     * Chosen seller id, kept as text for the request and the intent and as an int for the button
     * check; 0 means the placeholder row or that nothing has been chosen yet.
     */
    private String CBX_usF = "0";
    private int CBX_usFI =0;
    /**
     * Chosen brick id and its display text; the id gates the button, while the text, not the id,
     * is what gets passed to the map screen.
     */
    private int CBX_Brick=0;
    private String CBX_BrickT="";
    /**
     * The user id extra is read before buscaVendedores because the seller request sends it. The
     * button opens the map only when both spinners hold a row with an id above 0, so the
     * placeholder rows with id 0 are rejected with a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autoriza_ruta);
        spVend = (Spinner) this.findViewById(R.id.spVend);
        spBrick = (Spinner) this.findViewById(R.id.spBrick);
        btnVer = (Button)findViewById(R.id.btnVer);
        Bundle extras = getIntent().getExtras();
        CBX_us = extras.getString("id");
        buscaVendedores();
        btnVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CBX_usFI>0) {
                    if(CBX_Brick>0){
                        Intent i = new Intent(AutorizaRuta.this, MapaAutorizador.class);
                        i.putExtra("id",CBX_usF);
                        i.putExtra("brick", CBX_BrickT);
                        startActivity(i);
                    }else{
                        Toast.makeText(AutorizaRuta.this, "Selecciona un brick valido", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(AutorizaRuta.this, "Selecciona un vendedor valido", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the query for the chosen seller's bricks; event code 2 makes onPostExecute route the
     * reply to cargaBricks.
     */
    private void buscaBricks() {
        List<AbstractMap.SimpleEntry> listaValores = new ArrayList();
        String parProceso = "bricks";
        listaValores.add(new AbstractMap.SimpleEntry("proceso", parProceso));
        listaValores.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        listaValores.add(new AbstractMap.SimpleEntry("vendedor", "" + CBX_usF));
        new CBXConeccion(this, listaValores, "Buscando bricks.", 2, true).execute();
    }

    /**
     * Requests the current user's sellers with event code 1, so the reply goes to cargaVendedores
     * while the progress dialog is shown.
     */
    private void buscaVendedores() {
        List<AbstractMap.SimpleEntry> listaValores = new ArrayList();
        String parProceso = "misVendedores";
        listaValores.add(new AbstractMap.SimpleEntry("proceso", parProceso));
        listaValores.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        new CBXConeccion(this, listaValores, "Descargando vendedores.", 1, true).execute();

    }

    /**
     * onPreExecute builds the request URL on the UI thread, doInBackground fetches a JSON array,
     * and onPostExecute dispatches the result by evento. Each call site creates a fresh instance,
     * which matters because onPreExecute appends to url.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private String url = "https://servicio.example/ws/app/ws.php?";
        private ProgressDialog pd;
        private JSONArray data;
        private List<AbstractMap.SimpleEntry> parametros;
        private Context context;
        private String mensaje;
        // 1: vendedores, 2: bricks
        private int evento = 0;
        private boolean visible = false;

        /**
         * The ProgressDialog is created here with the given context, but it is shown only in
         * onPreExecute and only when visible is true.
         */
        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean visible) {
            this.parametros = parametros;
            pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            if (visible) {
                pd.setIndeterminate(true);
                pd.setMessage(mensaje + "");
                pd.setTitle("Trabajando espere...");
                // Not cancelable, so the user waits until onPostExecute dismisses it.
                pd.setCancelable(false);
                pd.show();
            }
            // Joins the entries as key=value pairs with & between them, URL-encoding both parts as
            // UTF-8. For example, proceso=bricks, usuario=5 and vendedor=12 append
            // proceso=bricks&usuario=5&vendedor=12 after the ?. If an entry fails to encode, url
            // is left unchanged for it and the loop moves on.
            int i = 0;
            for (i = 0; i < parametros.size(); i++) {
                try {
                    if (i == 0) {
                        url = url + URLEncoder.encode(parametros.get(i).getKey() + "", "UTF-8") + "=" + URLEncoder.encode(parametros.get(i).getValue() + "", "UTF-8");
                    } else {
                        url = url + "&" + URLEncoder.encode(parametros.get(i).getKey() + "", "UTF-8") + "=" + URLEncoder.encode(parametros.get(i).getValue() + "", "UTF-8");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Logs the full request URL, including the user and seller ids.
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Network call runs off the UI thread; on failure data stays null and onPostExecute
            // shows a connection message.
            ConectorHttpJSON c = new ConectorHttpJSON(url);
            try {
                data = c.execute();
            } catch (Exception ex) {
                Log.d("CBXWS", "FALLO" + ex.getMessage());
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // The dialog is dismissed before any check on the reply, so it closes for error
            // replies and null data alike.
            if (visible) {
                pd.dismiss();
            }
            // A null array means the fetch failed or returned nothing; after this toast, neither
            // branch below acts.
            if (data == null) Toast.makeText(context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();

            // Only the first object's cbx_res decides success, and any other value shows its
            // mensaje as it is. A missing key or an empty array throws JSONException, which shows
            // the E-001 toast.
            if (evento == 1) {
                if (data != null) {
                    try {
                        JSONObject jObj = data.getJSONObject(0);
                        if (jObj.getString("cbx_res").equals("CBX_OK")) {
                            dataG = data;
                            cargaVendedores();
                        } else {
                            Toast.makeText(context, "" + jObj.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }
                }
            } else  if (evento == 2) {
                if (data != null) {
                    try {
                        JSONObject jObj = data.getJSONObject(0);
                        if (jObj.getString("cbx_res").equals("CBX_OK")) {
                            dataG2 = data;
                            cargaBricks();
                        } else {
                            Toast.makeText(context, "" + jObj.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }
                }
            }


            super.onPostExecute(result);
        }
    }

    /**
     * Fills the seller spinner from dataG, starting with a placeholder of id 0 and then adding one
     * pair per object built from its id and des. Objects missing either key are skipped.
     * ArrayAdapter takes each row's label from the pair's toString.
     */
    private void cargaVendedores(){
        if(dataG!=null && dataG.length()>0){
            CBXPar parVacio = new CBXPar(0, "---Selecciona vendedor---");
            listPar.add(parVacio);
            for(int i=0; i<dataG.length(); i++){
                try {
                    JSONObject jObj = dataG.getJSONObject(i);
                    CBXPar par = new CBXPar(jObj.getInt("id"), jObj.getString("des"));
                    listPar.add(par);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            ArrayAdapter adapter = new ArrayAdapter<CBXPar>(this, android.R.layout.simple_spinner_item, listPar);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spVend.setAdapter(adapter);
            spVend.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes listPar directly, which lines up because the adapter
                    // was built from that same list.
                    CBXPar par = listPar.get(position);
                    CBX_usF = par.getId()+"";
                    CBX_usFI = par.getId();
                    // The brick list and selection are cleared before the new request, so a failed
                    // request cannot leave a brick of the previously chosen seller to open the map with.
                    CBX_Brick=0;
                    CBX_BrickT="";
                    spBrick.setAdapter(null);
                    // Android normally reports the first row as selected once an adapter is set,
                    // so this also runs for the placeholder and requests bricks for vendedor 0.
                    buscaBricks();

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

    }

    /**
     * Works like cargaVendedores, but listPar2 is replaced on every reply, so after the
     * placeholder the brick spinner holds only the latest seller's bricks.
     */
    private void cargaBricks(){
        if(dataG2!=null && dataG2.length()>0){
            listPar2 = new ArrayList<>();
            CBXPar parVacio = new CBXPar(0, "---Selecciona brick---");
            listPar2.add(parVacio);
            for(int i=0; i<dataG2.length(); i++){
                try {
                    JSONObject jObj = dataG2.getJSONObject(i);
                    CBXPar par = new CBXPar(jObj.getInt("id"), jObj.getString("des"));
                    listPar2.add(par);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            ArrayAdapter adapter = new ArrayAdapter<CBXPar>(this, android.R.layout.simple_spinner_item, listPar2);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spBrick.setAdapter(adapter);
            spBrick.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CBXPar par = listPar2.get(position);
                    // The des text is what the button sends as the "brick" extra; choosing the
                    // placeholder sets the id to 0, which the button rejects.
                    CBX_BrickT = par.getDes()+"";
                    CBX_Brick = par.getId();

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

    }
}
