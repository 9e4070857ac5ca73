/*
 * Builds the personal-data form of a doctor sign-up screen and streams every field the user edits
 * up to the hosting AltaDoctores activity through notificaDatos. On view creation it starts four
 * web requests, for client types, specialties, affiliations and price policies, each run by a
 * CBXConeccion task tagged with an event code. When a request succeeds, onPostExecute fills a pair
 * of parallel name/id arrays and makes the matching field open a pick-list dialog. A pick writes
 * the name and id into the form, stores the id in a field and reports it to the host. Text
 * watchers, a checkbox and two radio buttons report the other fields. Choosing client type id 2
 * shows the CM_0 block, and onResume reapplies that rule.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltaDoctoresFDPersolanes extends Fragment {

    private View rootView;
    private DatePickerDialog datePickerDialog;
    private SimpleDateFormat dateFormatter,dateFormatter2;
    private Calendar dateSelected = Calendar.getInstance();

    /**
     * Placeholder until onCreateView replaces it with the "cbx_us" argument; every request sends
     * it as the usuario parameter.
     */
    private String CBX_us = "0";
    /**
     * The four ids picked in the dialogs start at 0, meaning nothing chosen yet; onResume and the
     * client-type dialog read tipoCliente to decide whether CM_0 is shown.
     */
    private int tipoCliente=0;
    private int especialidad=0;
    private int afiliacion = 0;
    /**
     * Becomes 2 once the policy list loads into an empty field, or the id of whatever the user
     * picks afterwards.
     */
    private int polPrecio = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_alta_doctores_personales, container, false);
        // getArguments() must be non-null here or this line throws; if the key is absent CBX_us
        // becomes null, and the "" + CBX_us in each loader then sends the text "null".
        CBX_us = getArguments().getString("cbx_us");

        // The CM_0 block starts hidden and only client type id 2 reveals it, so the layout's own
        // visibility is overridden on every view creation.
        lyADFDPersonalesCM_0 = (LinearLayout)rootView.findViewById(R.id.lyADFDPersonalesCM_0);
        lyADFDPersonalesCM_0.setVisibility(View.GONE);

        etADFDPersonalesCM_D = (EditText)rootView.findViewById(R.id.etADFDPersonalesCM_D);

        // These loaders must run after rootView is inflated because their callbacks look up views
        // in it; with the default serial executor of AsyncTask.execute the four requests run one
        // after another in this order, each with its own progress dialog.
        cargaTiposDeCliente();
        cargaEspecialidades();
        cargaAfiliaciones();
        cargaPoliticasDePrecio();
        // Watchers are attached after the loads are started but before any result can arrive on
        // the main thread, so no user input is missed.
        preparaListeners();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the client-type rule when the screen returns; tipoCliente keeps the last pick,
        // and since it starts at 0 the first resume hides the block and empties CM_D, a text
        // change the med watcher reports to the host.
        if(tipoCliente==2){
            lyADFDPersonalesCM_0.setVisibility(View.VISIBLE);
        }else{
            etADFDPersonalesCM_D.setText("");
            lyADFDPersonalesCM_0.setVisibility(View.GONE);
        }

    }

    /**
     * Each of the four loaders sends the same two query parameters, proceso naming the list to
     * fetch and usuario, and differs only in that name, the dialog message and the event code that
     * picks the branch in onPostExecute.
     */
    private void cargaTiposDeCliente()
    {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        // Order matters: onPreExecute writes the first entry without a leading ampersand.
        parametros.add(new AbstractMap.SimpleEntry("proceso", "altaDoc_TiposCliente"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));

        CBXConeccion coneccion = new CBXConeccion(getContext(), parametros, "Cargando tipos...", CARGA_TIPOS_CLIENTE, true);
        coneccion.execute();

    }

    private void cargaEspecialidades()
    {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "altaDoc_Especialidad"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));

        CBXConeccion coneccion = new CBXConeccion(getContext(), parametros, "Cargando especialidades...", CARGA_ESPECIALIDADES, true);
        coneccion.execute();

    }

    private void cargaAfiliaciones()
    {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "altaDoc_Afiliacion"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));

        CBXConeccion coneccion = new CBXConeccion(getContext(), parametros, "Cargando afiliaciones...", CARGA_AFILICIONES, true);
        coneccion.execute();

    }

    private void cargaPoliticasDePrecio()
    {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "altaDoc_PolPrecios"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));

        CBXConeccion coneccion = new CBXConeccion(getContext(), parametros, "Cargando políticas...", CARGA_POL_PRECIOS, true);
        coneccion.execute();

    }

    /**
     * Parallel arrays: tipos[i] is the label shown in the dialog and idTipos[i] the id stored for
     * it; the other pairs below follow the same index rule.
     */
    private String tipos[];
    private int idTipos[];

    private String esps[];
    private int idEsps[];
    private int idAfils[]; private String afils[];
    private int idPols[]; private String pols[];
    private LinearLayout lyADFDPersonalesCM_0;

    /**
     * Event codes passed to CBXConeccion and matched by the switch in onPostExecute; each value
     * must stay distinct.
     */
    private final int CARGA_TIPOS_CLIENTE=1;
    private final int CARGA_ESPECIALIDADES=2;
    private final int CARGA_AFILICIONES=3;
    private final int CARGA_POL_PRECIOS=4;
    private EditText etADFDPersonalesCM_D;

    /**
     * One-shot task for a single request: onPreExecute builds the query URL on the main thread,
     * doInBackground fetches a JSON array, and onPostExecute turns it into a pick list for the
     * field chosen by evento.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        /**
         * Per-task base URL that onPreExecute appends the query to; since an AsyncTask runs only
         * once, the query is added to it a single time.
         */
        private String url = "https://ws.example/ws/cliente/ws.php?";
        /**
         * Stays null when the request throws, which makes onPostExecute skip its branch with no
         * message.
         */
        private JSONArray data;
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        private String mensaje;
        private int evento=0;
        /**
         * When false no progress dialog is shown and none is dismissed.
         */
        private boolean visible=false;
        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje,int evento,boolean visible){
            this.parametros = parametros;
            // The dialog is created even when visible is false; it is only shown and dismissed
            // when visible is true.
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            if (visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.show();
            }
            // Builds key=value pairs joined by &, each side URL-encoded, e.g. proceso
            // altaDoc_Especialidad and usuario 5 give
            // ws.php?proceso=altaDoc_Especialidad&usuario=5, and a space in a value becomes +.
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if (i == 0) {
                        url += URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    } else {
                        url += "&" + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    }
                } catch (Exception e) {
                    // An encoding failure drops only that pair and the loop goes on with the rest.
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread, so it touches no views; the result is handed over through
            // the data field.
            ConectorHttpJSON coneccion = new ConectorHttpJSON(url);
            try {

                data = coneccion.execute();

            } catch (Exception e) {
                // The exception is only logged; data stays null and the user sees no error.
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
        @Override
        public void onPostExecute(Void resultado) {
            // A reply that arrives after the user left the screen has no activity to fill.
            if (getActivity() == null) return;
            // Dismissed before parsing so the spinner goes away even if the parse below fails.
            if (visible) {
                pd.dismiss();
            }

            JSONArray objetos = null;
            JSONObject mensaje = null;

            // evento selects which list this reply fills; each branch reads data the same way and
            // differs only in arrays, field ids, dialog title and stored field.
            switch (evento){
                case CARGA_TIPOS_CLIENTE:
                    if (data!=null) {
                        try {
                            // The first element carries the status: cbx_res must equal CBX_OK,
                            // otherwise its mensaje text is shown; an empty array or a missing key
                            // throws JSONException and ends in the E-001 toast.
                            mensaje = data.getJSONObject(0);
                            if (mensaje.getString("cbx_res").equals("CBX_OK")) {

                                // Every element from index 0 up becomes an entry, so the status
                                // element must also carry no and id, or JSONException aborts the
                                // whole list.
                                int nMes = data.length();
                                tipos = new String[nMes];
                                idTipos = new int[nMes];

                                for (int m = 0; m < nMes; m++) {

                                    objetos = data;
                                    JSONObject obj = objetos.getJSONObject(m);
                                    tipos[m] = obj.getString("no");
                                    idTipos[m] = obj.getInt("id");
                                }

                                // The click handler is only attached after a successful load, so
                                // until then, or after a failed one, tapping the field opens
                                // nothing.
                                rootView.findViewById(R.id.etADFDPersonalesTCli_D).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
                                        dialogo1.setTitle("TIPO DE CLIENTE");
                                        // The handler reads tipos and idTipos when clicked, so a
                                        // later reload that replaces the arrays is picked up by
                                        // the next dialog.
                                        dialogo1.setItems(tipos, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogo1, int index) {
                                                dialogo1.dismiss();
                                                ((EditText)rootView.findViewById(R.id.etADFDPersonalesTCli_D)).setText(tipos[index]);
                                                ((EditText)rootView.findViewById(R.id.etADFDPersonalesTCliId_D)).setText(""+idTipos[index]);
                                                // Only id 2 shows the CM_0 block; any other id hides
                                                // it and empties its text, so no value from a
                                                // previous type is left in it.
                                                tipoCliente = idTipos[index];
                                                if(tipoCliente==2){
                                                    lyADFDPersonalesCM_0.setVisibility(View.VISIBLE);
                                                }else{
                                                    etADFDPersonalesCM_D.setText("");
                                                    lyADFDPersonalesCM_0.setVisibility(View.GONE);
                                                }
                                                // Reported last, after the visible field and its
                                                // hidden id field are set.
                                                notificaDatos("tipoCliente",""+tipoCliente);
                                            }
                                        });
                                        dialogo1.show();
                                    }
                                });

                            }else{
                                // The server's own mensaje text is shown; no listener is attached
                                // in this case.
                                Toast.makeText(context,""+mensaje.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                            // Covers missing keys, non-integer ids and an empty array in this
                            // branch.
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case CARGA_ESPECIALIDADES:
                    if (data!=null) {
                        try {
                            mensaje = data.getJSONObject(0);
                            // Same status check as the client-type branch; the element at index 0
                            // is also read as the first specialty.
                            if (mensaje.getString("cbx_res").equals("CBX_OK")) {

                                int nMes = data.length();
                                esps = new String[nMes];
                                idEsps = new int[nMes];

                                for (int m = 0; m < nMes; m++) {

                                    objetos = data;
                                    JSONObject obj = objetos.getJSONObject(m);
                                    esps[m] = obj.getString("no");
                                    idEsps[m] = obj.getInt("id");
                                }

                                // Specialty pick fills ES_D and its id field ESId_D and reports
                                // especialidad; no other field depends on it.
                                rootView.findViewById(R.id.etADFDPersonalesES_D).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
                                        dialogo1.setTitle("ESPECIALIDAD");
                                        dialogo1.setItems(esps, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogo1, int index) {
                                                dialogo1.dismiss();
                                                ((EditText)rootView.findViewById(R.id.etADFDPersonalesES_D)).setText(esps[index]);
                                                ((EditText)rootView.findViewById(R.id.etADFDPersonalesESId_D)).setText(""+idEsps[index]);
                                                especialidad=idEsps[index];
                                                notificaDatos("especialidad",""+especialidad);
                                            }
                                        });
                                        dialogo1.show();
                                    }
                                });

                            }else{
                                Toast.makeText(context,""+mensaje.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case CARGA_AFILICIONES:
                    if (data!=null) {
                        try {
                            mensaje = data.getJSONObject(0);
                            // Same status check; the affiliation list also starts from index 0.
                            if (mensaje.getString("cbx_res").equals("CBX_OK")) {

                                int nMes = data.length();
                                afils = new String[nMes];
                                idAfils = new int[nMes];

                                for (int m = 0; m < nMes; m++) {

                                    objetos = data;
                                    JSONObject obj = objetos.getJSONObject(m);
                                    afils[m] = obj.getString("no");
                                    idAfils[m] = obj.getInt("id");
                                }

                                // Affiliation pick fills AF_D and AFId_D and reports afiliacion.
                                rootView.findViewById(R.id.etADFDPersonalesAF_D).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
                                        dialogo1.setTitle("AFILIACION");
                                        dialogo1.setItems(afils, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogo1, int index) {
                                                dialogo1.dismiss();
                                                ((EditText)rootView.findViewById(R.id.etADFDPersonalesAF_D)).setText(afils[index]);
                                                ((EditText)rootView.findViewById(R.id.etADFDPersonalesAFId_D)).setText(""+idAfils[index]);
                                                afiliacion = idAfils[index];
                                                notificaDatos("afiliacion",""+afiliacion);
                                            }
                                        });
                                        dialogo1.show();
                                    }
                                });

                            }else{
                                Toast.makeText(context,""+mensaje.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case CARGA_POL_PRECIOS:

                    if (data!=null) {
                        try {
                            mensaje = data.getJSONObject(0);
                            // Same status check as the other branches.
                            if (mensaje.getString("cbx_res").equals("CBX_OK")) {

                                int nMes = data.length();
                                pols = new String[nMes];
                                idPols = new int[nMes];

                                for (int m = 0; m < nMes; m++) {

                                    objetos = data;
                                    JSONObject obj = objetos.getJSONObject(m);
                                    pols[m] = obj.getString("no");
                                    idPols[m] = obj.getInt("id");
                                }
                                // La política inicial es PREMIOS; una elegida o la del doctor cargado se queda
                                if (((EditText)rootView.findViewById(R.id.etADFDPersonalesPOL_D)).getText().length() == 0) {
                                    ((EditText)rootView.findViewById(R.id.etADFDPersonalesPOL_D)).setText("PREMIOS");
                                    // The default id 2 is set directly rather than looked up in
                                    // idPols, and POLId_D is left untouched; it is only reported
                                    // when the field was empty, so an existing text keeps
                                    // polPrecio at its current value.
                                    polPrecio = 2;
                                    notificaDatos("polPrecio",""+polPrecio);
                                }

                                // Picking a policy overwrites the default label and id and reports
                                // the new one.
                                rootView.findViewById(R.id.etADFDPersonalesPOL_D).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
                                        dialogo1.setTitle("POLITICA DE PRECIOS");
                                        dialogo1.setItems(pols, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogo1, int index) {
                                                dialogo1.dismiss();
                                                ((EditText)rootView.findViewById(R.id.etADFDPersonalesPOL_D)).setText(pols[index]);
                                                ((EditText)rootView.findViewById(R.id.etADFDPersonalesPOLId_D)).setText(""+idPols[index]);
                                                polPrecio = idPols[index];
                                                notificaDatos("polPrecio",""+polPrecio);
                                            }
                                        });
                                        dialogo1.show();
                                    }
                                });

                            }else{
                                Toast.makeText(context,""+mensaje.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {

                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
            }

            // Runs after every branch, including those that returned no data.
            super.onPostExecute(resultado);
        }
    }

    /**
     * Wires each remaining input to notificaDatos with a fixed key; every watcher sends the whole
     * current text, not just the edit, so the host always holds the latest value.
     */
    private void preparaListeners()
    {
        CheckBox cbNoVisitar = (CheckBox)rootView.findViewById(R.id.cbNoVisitar);
        cbNoVisitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked shows the observations block and sends nvst "1"; unchecked hides it and
                // sends "0", while the observation text already entered stays as it was.
                if(cbNoVisitar.isChecked()){
                    ((LinearLayout)rootView.findViewById(R.id.lyADFDPersonalesOBS_0)).setVisibility(View.VISIBLE);
                    notificaDatos("nvst","1");
                }else{
                    ((LinearLayout)rootView.findViewById(R.id.lyADFDPersonalesOBS_0)).setVisibility(View.GONE);
                    notificaDatos("nvst","0");
                }
            }
        });

        ((EditText)rootView.findViewById(R.id.etADFDPersonalesOBS_D)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke, e.g. typing "Ana" sends "A", "An" and "Ana" in turn.
                notificaDatos("nvst_obs",s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((EditText)rootView.findViewById(R.id.etADFDPersonalesNom_D)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same pattern for the name and both surnames: the key sent is nombre, aPaterno or
                // aMaterno.
                notificaDatos("nombre",s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((EditText)rootView.findViewById(R.id.etADFDPersonalesAP_D)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("aPaterno",s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((EditText)rootView.findViewById(R.id.etADFDPersonalesAM_D)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("aMaterno",s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((RadioButton)rootView.findViewById(R.id.rgADFDPersonalesSXM_D)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)rootView.findViewById(R.id.etADFDPersonalesSX_D)).setText("M");
                // The hidden SX_D field mirrors the chosen radio button, so the form and the host
                // both hold M or F.
                notificaDatos("sexo","M");
            }
        });

        ((RadioButton)rootView.findViewById(R.id.rgADFDPersonalesSXF_D)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)rootView.findViewById(R.id.etADFDPersonalesSX_D)).setText("F");
                // Same as the M button with F; neither button clears the other, as that is left to
                // their group in the layout.
                notificaDatos("sexo","F");
            }
        });

        ((EditText)rootView.findViewById(R.id.etADFDPersonalesCURP_D)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("curp",s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((EditText)rootView.findViewById(R.id.etADFDPersonalesCM_D)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also reached when CM_D is emptied by a client-type change or onResume, so the
                // host then receives an empty med value.
                notificaDatos("med",s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((EditText)rootView.findViewById(R.id.etADFDPersonalesRFC_D)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // RFC and cedula follow the same watcher pattern with keys rfc and cedula.
                notificaDatos("rfc",s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((EditText)rootView.findViewById(R.id.etADFDPersonalesCED_D)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("cedula",s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * The cast requires the fragment to be hosted by AltaDoctores; any other host throws
     * ClassCastException on the first edit or selection. This is also called from the task
     * callbacks, which return before it once the fragment is detached.
     */
    private void notificaDatos(String campo,String valor){
        ((AltaDoctores)getActivity()).setDatosPersonales(campo,valor);
        // Logged after the host call, so a ClassCastException there means no log line is written.
        Log.d("CBX_AD","Notificado "+campo+" = "+valor);
    }

}
