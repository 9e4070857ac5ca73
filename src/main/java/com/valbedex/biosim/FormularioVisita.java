/*
 * Shows a visit's topic list as checkboxes and sends on the ones that are ticked. On start it
 * loads the topics from the web service when Conectividad reports a connection, and from the local
 * CBXSQLite store otherwise. Both sources become the same JSON array of id and no objects, and one
 * checkbox is built per entry while its id is recorded in checks. Ticking a box updates its row in
 * checks. The save button joins the ticked ids and either posts them through the CBXConeccion task
 * or stores them locally; on success both paths close this screen and open FormularioVisita2 with
 * the same user and agenda ids.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormularioVisita extends Activity {


    private Button boton1;
    private LinearLayout ly1;
    private View view;
    private Conectividad verificaConexion;
    /**
     * One row per loaded topic: [0] is the topic id, which is also the id given to its CheckBox,
     * and [1] is 1 when ticked and 0 otherwise. It stays null until cargachecks runs with a
     * non-empty list.
     */
    private int[][] checks;

    /**
     * Topic list from either source; every element that cargachecks reads needs an id key and a no
     * key.
     */
    private JSONArray dataG = null;
    /**
     * These defaults are replaced in onCreate by the launching intent's extras. Both values are
     * sent with the requests and forwarded to FormularioVisita2.
     */
    private String CBX_us = "0";
    private String  idAgenda="0" ;

    private LayoutInflater layoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_formulario_visita);

        verificaConexion = new Conectividad(FormularioVisita.this);
        // The launching intent must carry extras: getExtras returns null when there are none, so a
        // bare intent fails here.
        CBX_us= getIntent().getExtras().getString("id");
        idAgenda= getIntent().getExtras().getString("idAgenda");
        // Inflando el inflador
        layoutInflater = getLayoutInflater();



        // Container the checkbox rows are appended to. It must be looked up before
        // descargaConfiguracion, because the offline path fills it right away.
        ly1= (LinearLayout)findViewById(R.id.listPadreHistorial1);

        boton1 = (Button) findViewById(R.id.btnGuardaFrm);
        boton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                guardaChecks();
            }
        });




        //Descarga o carga la informacion
        descargaConfiguracion();

    }

    /**
     * Builds a comma-separated list of ticked topic ids and saves it. With checks
     * {{4,1},{7,0},{9,1}} the loop yields "4,9". With nothing ticked, or with checks null, the
     * list stays the empty string and is still saved.
     */
    private void guardaChecks()
    {
        String res="";
        int contador=0;
        if(checks!=null)
            if(checks.length>0)
                for(int i=0; i<checks.length;i++)
                {
                    if(checks[i][1]==1)
                    {
                        // contador counts the ids already written, so only the first one is added
                        // without a leading comma.
                        if(contador==0)
                        {
                            res=res+""+checks[i][0];
                        }
                        else {
                            res=res+","+checks[i][0];
                        }
                        contador++;

                    }
                }
        Log.d("CBXWS","R="+res);

            // Online, the list goes to the service as event 2, and that event's result handler
            // moves on to the next screen. Offline, the list is saved locally and the move happens
            // at once.
            if(verificaConexion.verificaConexion()) {
            List<AbstractMap.SimpleEntry> params = new ArrayList<>();


            params.add(new AbstractMap.SimpleEntry("proceso", "guardaChecks"));
            params.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            params.add(new AbstractMap.SimpleEntry("agenda", "" + idAgenda));
            params.add(new AbstractMap.SimpleEntry("checks", "" + res));
            CBXConeccion post = new CBXConeccion(FormularioVisita.this, params,
                    "Guardando...", 2, true);
            post.execute();
        }
        else
        {
            // Passes the agenda id and the joined list to the local store, and closes the store
            // before leaving the screen.
            CBXSQLite CBXC= new CBXSQLite(FormularioVisita.this);
            CBXC.guardaChecks(idAgenda,res);
            CBXC.cerrar();
            // finish comes before the start so this form leaves the back stack; the next form gets
            // the same user and agenda ids as in event 2.
            finish();
            Intent intent = new Intent(FormularioVisita.this, FormularioVisita2.class);
            intent.putExtra("id", CBX_us);
            intent.putExtra("idAgenda", idAgenda);
            FormularioVisita.this.startActivity(intent);
        }
    }

    /**
     * Loads the topic list. Online it starts event 1, which fills dataG and calls cargachecks when
     * the reply arrives. Offline it reads rows from the local store, taking [0] as the id and [1]
     * as the label, builds the same id/no objects and calls cargachecks directly.
     */
    private void descargaConfiguracion()
    {
        if(verificaConexion.verificaConexion()) {
            List<AbstractMap.SimpleEntry> params = new ArrayList<>();


            params.add(new AbstractMap.SimpleEntry("proceso", "checksVisita"));
            params.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            CBXConeccion post = new CBXConeccion(FormularioVisita.this, params,
                    "Descargando tu configuracion", 1, true);
            post.execute();
        }
        else
        {
            CBXSQLite CBXC= new CBXSQLite(FormularioVisita.this);
            String[][] temas=CBXC.getTemas();
            CBXC.cerrar();

            // A fresh empty array is kept even when the store returns null or no rows, so
            // cargachecks adds nothing in that case.
            dataG=new JSONArray();
            if(temas!=null)
                if(temas.length>0)
                {

                    for (int i=0;i<temas.length; i++)
                    {
                        try {
                            JSONObject aux= new JSONObject();
                            aux.put("id",temas[i][0]);
                            aux.put("no",temas[i][1]);
                            dataG.put(aux);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            cargachecks();
        }
    }
    /**
     * Adds one checkbox per dataG entry to ly1 and sizes checks to match. An entry whose id or no
     * cannot be read is logged and skipped, and its checks row stays {0,0}.
     */
    private void cargachecks() {
        if(dataG!=null)
            if(dataG.length()>0)
            {

                checks=new int[dataG.length()][2];
                for(int i=0; i<dataG.length(); i++) {
                    try {
                        JSONObject aux = dataG.getJSONObject(i);


                        // Inflated with attachToRoot false so the row can be set up first and then
                        // added explicitly below.
                        view = layoutInflater.inflate(R.layout.item_checks, ly1, false);



                        //Mostramos los datos en el CheckBox

                        ((CheckBox) view.findViewById(R.id.opcheck)).setText("" + aux.getString("no"));

                        ((CheckBox) view.findViewById(R.id.opcheck)).setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        CheckBox checkBox = (CheckBox) v;
                                        // The view id is read at click time, after setId has given
                                        // the box its topic id, so it matches checks[i][0]. The
                                        // loop updates every row with that id.
                                        int id= checkBox.getId();
                                        Log.d("CBXWS","Check con id="+id);


                                        for(int i=0; i<checks.length;i++)
                                        {
                                            Log.d("CBXWS","Check Array con id="+checks[i][0]);
                                            if(checks[i][0]==id)
                                            {
                                                if(checkBox.isChecked())
                                                    checks[i][1]=1;
                                                else
                                                    checks[i][1]=0;
                                            }

                                        }

                                    }
                                });

                        ((CheckBox) view.findViewById(R.id.opcheck)).setId(aux.getInt("id"));
                        // Position i in checks follows position i in dataG, and every box starts
                        // unticked.
                        checks[i][0]=aux.getInt("id");
                        checks[i][1]=0;
                        ly1.addView(view);

                    }catch (Exception e)
                    {
                        Log.d("CBXWS","error al cargar checks:"+e.getMessage());
                    }
                }
            }

    }

    /**
     * Makes one request to the web service per instance. onPreExecute shows the dialog and builds
     * the query string, doInBackground fetches the JSON array, and onPostExecute dispatches on
     * evento: 1 loads the topics and 2 finishes saving.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private String url= "https://servicio.example/ws/cliente/ws.php?";
        private Context context;
        private JSONArray data;
        /**
         * Created in the constructor for the given context, but shown only when visible is true.
         */
        private ProgressDialog pd;
        private List<AbstractMap.SimpleEntry> parametros;
        private String mensaje="";
        /**
         * Selects the branch in onPostExecute; any value other than 1 or 2 only closes the dialog.
         */
        private  int evento=0;
        private boolean visible=false;


        public CBXConeccion(Context c, List<AbstractMap.SimpleEntry> p, String mensaje,int evento,boolean visible)
        {
            parametros= p;
            pd= new ProgressDialog(c);
            context= c;
            this.mensaje=mensaje;
            this.visible=visible;
            this.evento=evento;
        }
        @Override
        protected void onPreExecute() {

            if(visible) {
                pd.setIndeterminate(true);
                pd.setMessage(""+mensaje);
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);

                pd.show();
            }
            // Each key and value is URL-encoded as UTF-8. The first pair follows the '?' already
            // in url and the rest are joined with '&', giving for example
            // proceso=checksVisita&usuario=12. A pair that fails to encode is left out.
            for(int i=0; i<parametros.size(); i++)
            {
                try {
                    if (i == 0) {
                        url = url + URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    } else {
                        url = url + "&" + URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            Log.d("CBXWS","P:"+url);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Runs off the UI thread, so it only fills data; all view work waits for
            // onPostExecute.
            ConectorHttpJSON con= new ConectorHttpJSON(url);
            try
            {
                // On failure data stays null, which case 1 treats as "nothing to show" without a
                // message and case 2 reports.
                data = con.execute();
            }catch (Exception e)
            {
                Log.d("CBXWS","FALLO"+e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void unused)
        {

            // onPostExecute runs on the UI thread. The dialog is closed before any toast or screen
            // change.
            if(visible){

                if(pd != null && pd.isShowing()){
                    pd.dismiss();
                }
            }

            switch (evento) {
                case 1: {
                    if (data != null) {
                        try {
                            // The first element carries the status: cbx_res must equal CBX_OK,
                            // otherwise its mensaje is shown. On success the whole array, index 0
                            // included, becomes dataG, so cargachecks reads id and no from each
                            // element.
                            JSONObject aux = data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {

                                dataG = data;
                                cargachecks();

                            } else {
                                Toast.makeText(context, ""+aux.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that lacks the expected keys ends here with error code
                            // E-001.
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 2: {
                    // Case 2 continues to the next screen only once the checks are saved; otherwise
                    // the form stays so they can be sent again.
                    if (data == null) {
                        Toast.makeText(context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();
                        break;
                    }
                    try {
                        JSONObject aux = data.getJSONObject(0);
                        if (!aux.getString("cbx_res").equals("CBX_OK")) {
                            Toast.makeText(context, ""+aux.getString("mensaje"), Toast.LENGTH_LONG).show();
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Same hand-off as the offline save: close this form, then open
                    // FormularioVisita2 with the user and agenda ids.
                    finish();

                    // Continua con FormularioVisita2
                    Intent intent = new Intent(FormularioVisita.this,FormularioVisita2.class);
                    intent.putExtra("id",CBX_us);
                    intent.putExtra("idAgenda",idAgenda);
                    FormularioVisita.this.startActivity(intent);


                    break;
                }
            }
            super.onPostExecute(unused);
        }


    }
}
