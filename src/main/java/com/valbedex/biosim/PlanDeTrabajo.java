/*
 * Shows a sales rep's work plan for one chosen day and lets them add appointments, all through one
 * web service that answers with JSON arrays. Each server call runs as a CBXConeccion task built
 * from key/value pairs and tagged with an event number: 1 loads the agenda into the list, 2 loads
 * doctors to choose from, 3 saves a new doctor, and 4 creates an agenda entry. Events chain:
 * picking a doctor (2) or saving one (3) leads to 4, which then reloads the agenda (1) or, in auto
 * mode, returns to the main menu. The activity's dateSelected, eventos and auto fields are shared
 * with the task's result handling.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanDeTrabajo extends ListActivity
{

    /**
     * Event number for agenda downloads; onPostExecute handles it as case 1.
     */
    private int cbx_clickLogin=1;

    /**
     * CBX_us is the user id taken from the "id" extra and sent with every request; idAgenda
     * receives the id of the last agenda entry created (case 4).
     */
    private String CBX_us="0", idAgenda;
    private DatePickerDialog datePickerDialog;
    private SimpleDateFormat dateFormatter,dateFormatter2;
    private Button btnFecha;
    private Conectividad verificaConexion;
    /**
     * Shared by the date picker, the "fe" request parameter and the click check that only opens
     * entries for today.
     */
    private Calendar dateSelected = Calendar.getInstance();
    /**
     * Agenda ids in the same order as the list rows, so a row position indexes straight into this
     * array.
     */
    private int[] eventos;
    private JSONArray dataG = null;
    /**
     * When 1, the new-appointment flow starts at once and the screen closes to the main menu after
     * the entry is created.
     */
    private int auto = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_de_trabajo);


        if (shouldAskPermissions())
        {
            askPermissions();
        }

        // The caller must supply the user id under the "id" extra.
        CBX_us = getIntent().getExtras().getString("id");
        try {
            // Bundle.getInt returns 0 when "auto" is absent, so normal launches leave auto at 0.
            auto = getIntent().getExtras().getInt("auto");

        }catch (Exception e){

        }

        verificaConexion = new Conectividad(this);
        Log.d("CBXWS", "P:" + Environment.getExternalStorageDirectory().toString());

        btnFecha = (Button) findViewById(R.id.btnFecha);

        btnFecha.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                datePickerDialog.show();
            }
        });
        // preparaDatePicker must run first: it creates dateFormatter2, which descargaAgenda uses
        // to format the "fe" parameter.
        preparaDatePicker();
        descargaAgenda();

        ImageView btnNC = (ImageView) findViewById(R.id.btnNC);
        btnNC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                nuevaCita();
            }
        });

        // Auto launches skip straight to choosing a doctor; the agenda download started above
        // still runs alongside.
        if (auto == 1){
            nuevaCita();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the agenda each time the screen returns to the front, for example after coming
        // back from MapaPlanTrabajo.
        descargaAgenda();
    }
    /**
     * Builds both formatters and the date dialog; the dialog opens on dateSelected's current day
     * and each pick moves dateSelected and reloads the agenda.
     */
    private void preparaDatePicker()
    {
        // Display format for the button label (month abbreviated in the default locale);
        // dateFormatter2 is the server's yyyy-MM-dd format.
        dateFormatter = new SimpleDateFormat("dd MMM yyyy");
        dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd");
         datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day)
            {
                // DatePicker months are zero-based like Calendar's, so they pass through
                // unchanged; the time is set to 00:00.
                dateSelected.set(year, month, day, 0, 0);
                btnFecha.setText(dateFormatter.format(dateSelected.getTime()));
                descargaAgenda();
            }
        },dateSelected.get(Calendar.YEAR),dateSelected.get(Calendar.MONTH),dateSelected.get(Calendar.DAY_OF_MONTH));

        // The lower bound is one second before now, so only today and later days can be picked.
        datePickerDialog.getDatePicker().setMinDate((System.currentTimeMillis() - 1000));
        btnFecha.setText(dateFormatter.format(dateSelected.getTime()));
    }

    /**
     * Requests the agenda for CBX_us on the selected day; the reply is handled asynchronously as
     * event 1, or a toast is shown when there is no connection.
     */
    private void descargaAgenda()
    {
        if (verificaConexion.verificaConexion())
        {
            List<AbstractMap.SimpleEntry> params = new ArrayList<AbstractMap.SimpleEntry>();
            params.add(new AbstractMap.SimpleEntry("proceso", "agenda"));
            params.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));

            params.add(new AbstractMap.SimpleEntry("fe", ""+dateFormatter2.format(dateSelected.getTime())));
            new CBXConeccion(this, params, "Descargando tu agenda", cbx_clickLogin, true).execute();

        } else
        {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks the server for the doctor list (event 2) with sinnuevo=1; the chosen doctor is then
     * booked through guardaNuevoEventoAgenda.
     */
    private void nuevaCita()
    {
        if (verificaConexion.verificaConexion())
        {
            List<AbstractMap.SimpleEntry> params = new ArrayList<AbstractMap.SimpleEntry>();
            params.add(new AbstractMap.SimpleEntry("proceso", "cargaDoctores"));
            params.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));
            params.add(new AbstractMap.SimpleEntry("sinnuevo", "1"));
            new CBXConeccion(this, params, "Cargando doctores...", 2, true).execute();

        } else
        {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a non-cancelable form with first name and two surname fields; Aceptar sends the raw
     * texts to guardaNuevoDoctor, and Cancelar just closes it.
     */
    private void muestraDialogoNuevoDoctor(){

        View dn = LayoutInflater.from(this).inflate(R.layout.dialogo_nuevo_doctor, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(dn);

        final EditText noND=(EditText)dn.findViewById(R.id.etNoND);
        final EditText apND=(EditText)dn.findViewById(R.id.etApND);
        final EditText amND=(EditText)dn.findViewById(R.id.etAmND);
        alertDialogBuilder.setTitle("Nuevo Doctor");


        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Aceptar",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        guardaNuevoDoctor(noND.getText().toString(), apND.getText().toString(), amND.getText().toString());
                    }
                })
                .setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    /**
     * Saves a doctor under user CBX_us as event 3; on success the handler books an agenda entry
     * with the id the server returns.
     */
    private void guardaNuevoDoctor(String no,String ap,String am)
    {
        if (verificaConexion.verificaConexion())
        {
            List<AbstractMap.SimpleEntry> params = new ArrayList<AbstractMap.SimpleEntry>();
            params.add(new AbstractMap.SimpleEntry("proceso", "guardaDoctor"));
            params.add(new AbstractMap.SimpleEntry("us", ""+CBX_us));
            params.add(new AbstractMap.SimpleEntry("no", no));
            params.add(new AbstractMap.SimpleEntry("ap", ap));
            params.add(new AbstractMap.SimpleEntry("am", am));



            new CBXConeccion(this, params, "Guardando doctor...", 3, true).execute();

        } else
        {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Creates an agenda entry for the given client id as event 4; the handler then reloads the
     * agenda or goes home.
     */
    private void guardaNuevoEventoAgenda(int idCliente)
    {
        if (verificaConexion.verificaConexion())
        {
            List<AbstractMap.SimpleEntry> params = new ArrayList<AbstractMap.SimpleEntry>();
            params.add(new AbstractMap.SimpleEntry("proceso", "guardaAgenda"));
            params.add(new AbstractMap.SimpleEntry("us", ""+CBX_us));
            params.add(new AbstractMap.SimpleEntry("icl", ""+idCliente));


            new CBXConeccion(this, params, "Creando cita...", 4, true).execute();

        } else
        {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }




    protected boolean shouldAskPermissions()
    {
        // Always true, so onCreate requests the location permissions on every creation.
        return (true);
    }
    protected void askPermissions()
    {
        String[] permissions =
                {
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"
                };
        int requestCode = 200;
        // Request code 200 tags this permission request.
        requestPermissions(permissions, requestCode);
    }

    /**
     * Closes this screen and opens MenuPrincipal, passing the user id on under the same "id" key.
     */
    private void goHome()
    {
        finish();
        Intent intent = new Intent(this, MenuPrincipal.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }



    /**
     * One task per request: onPreExecute appends the parameters to url, doInBackground fetches the
     * JSON array, and onPostExecute acts on it by evento on the UI thread. Because url grows on
     * each run, an instance is built and executed only once.
     */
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

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> db, String msg, int ev, boolean bln)
        {
            parametros = db;

            // Created here in the constructor, which runs on the UI thread, so it is ready for
            // onPreExecute.
            pd = new ProgressDialog(context);

            this.context = context;
            mensaje = msg;
            visible = bln;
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
            // Appends each pair URL-encoded as UTF-8, with "&" before all but the first; e.g.
            // proceso/agenda and usuario/7 give ...?proceso=agenda&usuario=7. A pair whose
            // encoding throws is left out.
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
                // If the fetch throws, data stays null; every case in onPostExecute checks for
                // null, so a failed call only closes the progress dialog.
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
            // evento picks the follow-up: 1 agenda list, 2 doctor chooser, 3 doctor saved, 4
            // agenda entry saved; other values do nothing.
            switch (evento){
                case 1: if (data != null)
                {
                    try
                    {
                        // The first element's cbx_res decides success for the whole reply.
                        JSONObject jc = data.getJSONObject(0);
                        if (jc.getString("cbx_res").equals("CBX_OK"))
                        {
                            String tmpDs[];
                            int n = data.length();
                            int vc=0;
                            CBXSQLite db = new CBXSQLite(PlanDeTrabajo.this);
                            // count the entries that have no audio yet, to size the arrays
                            for (int i = 0; i <n; i++){
                                JSONObject agenda = data.getJSONObject(i);

                                if (!db.tieneAudioLaAgenda(agenda.getInt("id"))){
                                    vc++;
                                }
                            }

                            // Two passes over the reply: the first counts entries without audio
                            // (vc), the second fills exactly vc slots. E.g. 5 entries with 2
                            // already recorded gives arrays of length 3 and nr running 0 to 2.
                            tmpDs = new String[vc];
                            eventos = new int[vc];
                            int nr=0;
                            for (int i = 0; i < n; i++)
                            {
                                JSONObject agenda = data.getJSONObject(i);

                                if (db.tieneAudioLaAgenda(agenda.getInt("id"))){
                                    Log.d("CBXWS", "Este registro ya tiene cita lo omitimos:"+agenda.getInt("id"));
                                }else{
                                    Log.d("CBXWS", "Este registro NO tiene cita lo agregamos:"+agenda.getInt("id"));

                                // Entries with evento > 0 show date, description, doctor and
                                // address, plus the contact time when orden is 0; others show
                                // date, name, time, doctor, address and description.
                                if (agenda.getInt("evento") > 0)
                                {
                                    tmpDs[nr] = agenda.getString("fe") + "\n" + agenda.getString("ds") + "\n" + agenda.getString("nomed") + "\n" + agenda.getString("dir");
                                    if (agenda.getInt("orden") == 0) {
                                        tmpDs[nr] += "\nHora contacto:" + agenda.getString("contacto");
                                    }
                                } else
                                {
                                    tmpDs[nr] = agenda.getString("fe") + "\n" + agenda.getString("no") + "\n" + agenda.getString("he") + "\n" + agenda.getString("nomed") + "\n" + agenda.getString("dir") + "\n" + agenda.getString("ds");
                                }
                                    // Tasks are appended only when the tareas field is non-empty.
                                    if (!agenda.getString("tareas").equals("")) {
                                        tmpDs[nr] += "\nTareas: " + agenda.getString("tareas");
                                    }
                                // Kept at the same index as tmpDs[nr] so a tapped position maps to
                                // its agenda id.
                                eventos[nr]=agenda.getInt("id");
                                nr++;
                            }}
                            // The database is closed only after both passes, since each pass
                            // queries it.
                            db.cerrar();
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getListView().getContext(), android.R.layout.simple_list_item_1, tmpDs);
                            getListView().setAdapter(adapter);

                            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
                            {

                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id)
                                {
                                    Log.d("CBXWS", " Fecha actual = "+dateFormatter2.format((System.currentTimeMillis() - 1000)) +" Fecha sel = "+dateFormatter2.format(dateSelected.getTime()));
                                        // only appointments of the current day can be opened
                                        if (dateFormatter2.format(dateSelected.getTime()).equals(dateFormatter2.format((System.currentTimeMillis() - 1000)))){
                                            // Opens the map for the tapped entry with the user id
                                            // and the agenda id as a string.
                                            Intent intent = new Intent(PlanDeTrabajo.this, MapaPlanTrabajo.class);
                                            intent.putExtra("id", CBX_us);
                                            intent.putExtra("idAgenda", "" + eventos[position]);
                                            Log.d("CBXWS", "Arrancamos con id:" + eventos[position]);
                                            startActivity(intent);
                                        }
                                }
                            });

                        } else
                        {
                            // On a failed status the server's own message is shown and the list is
                            // left as it was.
                            Toast.makeText(context, "" + jc.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        // All four cases report a JSON parse failure with the same E-001 message.
                        Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }

                }
                    break;
                case 2:
                    if (data != null)
                    {
                        try
                        {
                            JSONObject jc = data.getJSONObject(0);
                            if (jc.getString("cbx_res").equals("CBX_OK"))
                            {
                                // Every element, the first included, is read as a doctor with a
                                // name "no" and an id; names go to the chooser and ids stay at the
                                // same index.
                                final String[] tmpDs=new String[data.length()];
                                final int[] idMed=new int[data.length()];
                                for (int i=0; i<data.length(); i++){
                                    JSONObject tmp = data.getJSONObject(i);
                                    tmpDs[i]=tmp.getString("no");
                                    idMed[i]=tmp.getInt("id");
                                }
                                // DialogClientes shows the names; its list field is used below to
                                // catch the choice.
                                final DialogClientes dc = new DialogClientes(PlanDeTrabajo.this,tmpDs);
                                dc.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                    {
                                        dc.dismiss();
                                        // The row's position is its index in idMed.
                                        guardaNuevoEventoAgenda(idMed[position]);
                                    }
                                });
                                dc.show();
                            } else
                            {
                                Toast.makeText(context, "" + jc.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 3:
                    if (data != null)
                    {
                        try
                        {
                            JSONObject jc = data.getJSONObject(0);
                            if (jc.getString("cbx_res").equals("CBX_OK"))
                            {
                                // A successful save chains straight into creating an agenda entry
                                // for the new doctor's id.
                                guardaNuevoEventoAgenda(jc.getInt("id"));
                            }
                            // The server message is shown whether or not the save succeeded.
                            Toast.makeText(context, "" + jc.getString("mensaje"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 4:
                    if (data != null)
                    {
                        try
                        {
                            JSONObject jc = data.getJSONObject(0);
                            if (jc.getString("cbx_res").equals("CBX_OK"))
                            {
                                // Stores the new entry's id as returned by the server.
                                idAgenda = jc.getString("id");
                                Log.d("CBXWS","Nuevo idAgenda="+idAgenda);
                                // In auto mode the screen closes right after the create, with
                                // no reload.
                                if (auto == 1) goHome();
                                else descargaAgenda();
                            }
                            // As in case 3, the server message is shown on success and on failure.
                            Toast.makeText(context, "" + jc.getString("mensaje"), Toast.LENGTH_LONG).show();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

            }
            super.onPostExecute(v);
        }
    }
}
