/*
 * Collects a doctor's address in a cascade of pickers, one level at a time, and passes each value
 * to the host activity. Picking a state loads its municipalities, and picking a municipality loads
 * its localities. The brick list is fetched by postal code, and a map screen returns coordinates.
 * Each lookup goes through the inner task CBXConeccion, which builds a query URL, calls the web
 * service in the background and branches on its event code to fill the parallel name and id
 * arrays. Every value the user enters or picks goes through notificaDatos, which hands it to
 * AltaDoctores.setDatosDireccion; a locality id of "0" instead opens a prompt to save a new
 * colony.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the address step; it must be hosted by an AltaDoctores activity, because
 * notificaDatos casts getActivity() to that type.
 */
public class AltaDoctoresFDDireccion extends Fragment {
    private View rootView;
    /**
     * User id read from the fragment arguments in onCreateView and sent as "usuario" with every
     * request; "0" only until onCreateView replaces it.
     */
    private String CBX_us = "0";
    /**
     * Parallel display lists, indexed like the id arrays in the next line. bricks holds each row's
     * "cl" value, which is written into the field. bricks2 holds the "no" value, which is shown in
     * the picker. Each array is null until its list loads or after it is cleared.
     */
    private String edos[], muns[], locs[], bricks[], bricks2[];
    /**
     * The int fields hold the ids currently chosen, with 0 meaning nothing is chosen. The limpia*
     * methods reset them to 0. The arrays hold the ids for each position of the matching name
     * list.
     */
    private int estado = 0, municipio=0, localidad=0, brick=0, idEdos[], idMuns[], idLocs[], idBricks[];
    /**
     * Event codes passed to CBXConeccion that select the branch in onPostExecute; saving a new
     * colony uses the literal 5 instead.
     */
    private final int CARGA_ESTADOS = 1, CARGA_MUNICIPIOS = 2, CARGA_LOCALIDADES = 3, CARGA_BRICKS=4;
    private Button etADFDDireccionGEO_D;
    public AltaDoctoresFDDireccion() {
        // Required empty public constructor
    }


    /**
     * Inflates the layout, then starts the states request and wires the listeners. The state field
     * gets its click listener only once that request succeeds, so tapping it earlier does nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_alta_doctores_direccion, container, false);

        // Requires the arguments bundle to carry "cbx_us"; every request and the map intent depend
        // on it.
        CBX_us=getArguments().getString("cbx_us");

        // Asynchronous; the reply arrives later in onPostExecute under CARGA_ESTADOS.
        cargaEstados();
        preparaListeners();


        etADFDDireccionGEO_D=(Button)rootView.findViewById(R.id.etADFDDireccionGEO_D);

        // The geolocation button opens the map screen with the address typed so far.
        etADFDDireccionGEO_D.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                abreMapa();
            }
        });


        return rootView;
    }


    /**
     * Only logs before the normal resume; no state is reloaded here.
     */
    @Override
    public void onResume() {
        Log.d("CBX_CBX", "3");
        super.onResume();
    }

    /**
     * Builds a one-line address from street, exterior number, locality and municipality and sends
     * it to MapaGeolocaliza. For example, street "Calle A", number "12", locality "Centro" and
     * municipality "Norte" give "Calle A 12, Centro, Norte". The interior number, postal code and
     * city fields are read but not used in the text.
     */
    private void abreMapa()
    {
        EditText etADFDDireccionCALLE_D=(EditText)rootView.findViewById(R.id.etADFDDireccionCALLE_D);
        EditText etADFDDireccionNEX_D=(EditText)rootView.findViewById(R.id.etADFDDireccionNEX_D);
        EditText etADFDDireccionNIN_D=(EditText)rootView.findViewById(R.id.etADFDDireccionNIN_D);
        EditText etADFDDireccionCP_D=(EditText)rootView.findViewById(R.id.etADFDDireccionCP_D);
        EditText etADFDDireccionCIU_D=(EditText)rootView.findViewById(R.id.etADFDDireccionCIU_D);
        EditText etADFDDireccionMUN_D=(EditText)rootView.findViewById(R.id.etADFDDireccionMUN_D);
        EditText etADFDDireccionLOC_D=(EditText)rootView.findViewById(R.id.etADFDDireccionLOC_D);
        EditText etADFDDireccionBRICK_D=(EditText)rootView.findViewById(R.id.etADFDDireccionBRICK_D);

        Intent i = new Intent(getContext(), MapaGeolocaliza.class);
        i.putExtra("id", CBX_us);
        i.putExtra("direccion",""+etADFDDireccionCALLE_D.getText().toString()+" "+etADFDDireccionNEX_D.getText().toString()+", "+etADFDDireccionLOC_D.getText()+", "+etADFDDireccionMUN_D.getText().toString());
        // Request code 1 is the value that onActivityResult checks to recognise this reply.
        startActivityForResult(i,1);
    }

    /**
     * Receives the map result and forwards latitude and longitude as strings to the host activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, sent by abreMapa, is handled; a cancelled result is ignored and
        // leaves earlier coordinates in place.
        if (requestCode == 1) {

            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {

                // Expects "lat" and "lon" as double extras; each is turned into text by
                // concatenation, so a latitude of 19.5 is sent as "19.5".
                double lat=data.getExtras().getDouble("lat");
                double lon=data.getExtras().getDouble("lon");
                notificaDatos("lat",""+lat);
                notificaDatos("lon",""+lon);

                Log.d("CBX_debug", "Entra el regreso del activity en el fragment");


            }
        }
    }

    /**
     * Requests the state list; it has no selection to clear because it is the top of the cascade.
     */
    private void cargaEstados()
    {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "altaDoc_Estados"));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        new CBXConeccion(getContext(), parametros, "Cargando estados...", CARGA_ESTADOS, true).execute();
    }

    /**
     * Clears the municipality and the locality first, because both depend on the state just
     * picked, and then asks for the municipalities of estado.
     */
    private void cargaMunicipios()
    {

        // Clearing also notifies the host activity with empty strings, so it drops the old
        // municipality and locality at once.
        limpiaMunicipios();
        limpiaLocalidades();

        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "altaDoc_Municipios"));
        parametros.add(new AbstractMap.SimpleEntry("edo",""+estado));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        new CBXConeccion(getContext(), parametros, "Cargando municipios...", CARGA_MUNICIPIOS, true).execute();
    }

    /**
     * Clears only the locality level and then requests the localities of the chosen municipio.
     */
    private void cargaLocalidades()
    {
        limpiaLocalidades();

        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "altaDoc_Localidades"));
        parametros.add(new AbstractMap.SimpleEntry("mun",""+municipio));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        new CBXConeccion(getContext(), parametros, "Cargando localidades...", CARGA_LOCALIDADES, true).execute();
    }

    /**
     * Bricks are looked up by postal code, not by the state, municipality or locality chosen
     * above. With an empty code, the old brick list and selection are cleared and a snackbar asks
     * for the code, so nothing is sent.
     */
    private void cargaBricks()
    {
        EditText etADFDDireccionCP_D=(EditText)rootView.findViewById(R.id.etADFDDireccionCP_D);
        String cp=etADFDDireccionCP_D.getText().toString();
        if(!cp.equals("")) {
            List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
            parametros.add(new AbstractMap.SimpleEntry("proceso", "altaDoc_Bricks"));
            parametros.add(new AbstractMap.SimpleEntry("cp", "" + cp));
            parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            new CBXConeccion(getContext(), parametros, "Cargando bricks...", CARGA_BRICKS, true).execute();
        }else{
            limpiaBricks();
            Snackbar.make(rootView, "Debe ingresar el código postal ", Snackbar.LENGTH_LONG).setAction("Action", null).show();
        }
    }

    /**
     * Resets the municipality level. The field text is emptied and its click listener is replaced
     * by one that does nothing, so the old list can no longer be opened. The arrays are dropped
     * and the id is set back to 0.
     */
    private void limpiaMunicipios()
    {
        EditText etADFDDireccionMUN_D=(EditText)rootView.findViewById(R.id.etADFDDireccionMUN_D);
        etADFDDireccionMUN_D.setText("");
        rootView.findViewById(R.id.etADFDDireccionMUN_D).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        muns=null;
        idMuns=null;
        municipio=0;
        // An empty value reaches the host activity unchanged, because only "0" for a locality
        // triggers the new-colony prompt.
        notificaDatos("municipio","");
    }
    /**
     * Resets the locality level the same way: empty text, a do-nothing listener, null arrays, an
     * id of 0, and an empty value sent to the host activity.
     */
    private void limpiaLocalidades()
    {
        EditText etADFDDireccionLOC_D=(EditText)rootView.findViewById(R.id.etADFDDireccionLOC_D);
        etADFDDireccionLOC_D.setText("");
        rootView.findViewById(R.id.etADFDDireccionLOC_D).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        locs=null;
        idLocs=null;
        localidad=0;
        notificaDatos("localidad","");
    }
    /**
     * Unlike the other reset methods, this one keeps the field's click listener, because that
     * listener is what starts cargaBricks and must keep working.
     */
    private void limpiaBricks()
    {
        EditText etADFDDireccionBRICK_D=(EditText)rootView.findViewById(R.id.etADFDDireccionBRICK_D);
        etADFDDireccionBRICK_D.setText("");
        bricks=null;
        bricks2=null;
        idBricks=null;
        brick=0;
        notificaDatos("brick","");
    }





    /**
     * Street, exterior number, interior number, postal code and city are free text. Each change is
     * forwarded under the keys "calle", "nex", "nin", "cp" and "ciudad". The brick field is the
     * only one here that starts a request.
     */
    private void preparaListeners()
    {
        EditText etADFDDireccionCALLE_D=(EditText)rootView.findViewById(R.id.etADFDDireccionCALLE_D);
        // onTextChanged receives the whole current text, so the host activity gets the full value
        // after every keystroke, not just the changed characters.
        etADFDDireccionCALLE_D.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("calle", s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        EditText etADFDDireccionNEX_D=(EditText)rootView.findViewById(R.id.etADFDDireccionNEX_D);
        etADFDDireccionNEX_D.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("nex", s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        EditText etADFDDireccionNIN_D=(EditText)rootView.findViewById(R.id.etADFDDireccionNIN_D);
        etADFDDireccionNIN_D.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("nin", s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        EditText etADFDDireccionCP_D=(EditText)rootView.findViewById(R.id.etADFDDireccionCP_D);
        etADFDDireccionCP_D.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("cp", s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        EditText etADFDDireccionCIU_D=(EditText)rootView.findViewById(R.id.etADFDDireccionCIU_D);
        etADFDDireccionCIU_D.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("ciudad", s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Each tap on the brick field runs a new lookup with the postal code as it stands at that
        // moment.
        rootView.findViewById(R.id.etADFDDireccionBRICK_D).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cargaBricks();

            }
        });
    }

    /**
     * Single exit point for address values. A "localidad" value of exactly "0" opens a dialog
     * asking for a new colony name. Every other pair, including empty values, goes to
     * AltaDoctores.setDatosDireccion under its key.
     */
    private void notificaDatos(String tipo, String valor)
    {
        // A locality id of 0 therefore acts as the choice to add a new colony; the reply to saving
        // it comes back here with the id the server returned.
        if(tipo.equals("localidad")&&valor.equals("0"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Captura el nombre");
            builder.setMessage("Escribe el nombre de la colonia");

// Set up the input
            final EditText input = new EditText(getActivity());
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setView(input);

// Set up the buttons
            builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty name shows a toast and sends nothing. A non-empty name closes the
                    // dialog and is saved under the current municipio.
                    String nombre="";
                    nombre=input.getText().toString();
                    if(!nombre.equals("")) {
                        Log.d("CBX_debug","Se detecta captura de nombre de encargado "+nombre);
                        dialog.cancel();
                        guardanuevaColonia(nombre);
                    }else{
                        Toast.makeText(getActivity(),"Debes capturar un nombre",Toast.LENGTH_LONG).show();
                    }

                }
            });
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setView(input);



            builder.show();


        }else {

            ((AltaDoctores) getActivity()).setDatosDireccion(tipo, valor);
        }
    }

    /**
     * Sends the new colony with the municipality id and user id under event 5. The reply is
     * handled in the case 5 branch of onPostExecute.
     */
    private void guardanuevaColonia(String colonia)
    {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "guardaNuevaLocalidad"));
        parametros.add(new AbstractMap.SimpleEntry("mun",""+municipio));
        parametros.add(new AbstractMap.SimpleEntry("colonia",""+colonia));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        new CBXConeccion(getContext(), parametros, "Cargando localidades...", 5, true).execute();
    }




    /**
     * Performs one web-service call. onPreExecute shows the progress dialog and builds the URL on
     * the UI thread, doInBackground fetches a JSONArray, and onPostExecute dispatches on evento.
     * Each instance holds its own URL and result, so it serves one call only.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        /**
         * Reply rows; null when the call failed, which every branch of onPostExecute checks before
         * reading it.
         */
        private JSONArray data;
        private int evento = 0;
        private ProgressDialog pd;
        private Context context;
        private String mensaje;
        /**
         * Base address ending in "?"; onPreExecute appends the encoded parameters to it.
         */
        private String url="https://servicio.example/ws/cliente/ws.php?";
        private List<AbstractMap.SimpleEntry> parametros;
        /**
         * Controls the progress dialog; every caller in this class passes true.
         */
        private boolean visible=false;

        /**
         * The progress dialog is created here with the given context, but it is only shown in
         * onPreExecute when visible is true.
         */
        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean visible) {
            this.parametros = parametros;
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate, because the call gives no progress updates.
            if (visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.show();
            }

            // Appends each pair as encoded key=value, with "&" before every pair except the first.
            // For example, proceso=altaDoc_Municipios, edo=9 and usuario=12 give
            // "proceso=altaDoc_Municipios&edo=9&usuario=12" after the "?". A pair whose encoding
            // throws is skipped, and the other pairs are still added.
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if (i == 0) {
                        url = url + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    } else {
                        url = url + "&" + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    }
                }
                catch(Exception e){e.printStackTrace();}
            }

            Log.d("CBXWS", "P:"+url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; the URL is already complete because onPreExecute ran first.
            ConectorHttpJSON json = new ConectorHttpJSON(url);

            try {
                // On any failure, data stays null. onPostExecute then only shows the connection
                // message.
                data = json.execute();
            }catch(Exception e){
                Log.d("CBXWS","FALLO"+e.getMessage());
                e.printStackTrace();
            }
            // Nothing is returned; the result is passed on through the data field.
            return null;
        }

        /**
         * The server signals success when the first row's "cbx_res" equals "CBX_OK"; otherwise its
         * "mensaje" is shown as a toast. A JSONException from a missing key shows the E-001 toast
         * instead.
         */
        @Override
        public void onPostExecute(Void v) {
            // A reply that arrives after the user left the screen has no activity to fill.
            if (getActivity() == null) return;
            // The dialog is dismissed before the branches run, so any picker opened below is not
            // covered by it.
            if (visible) {
                pd.dismiss();
            }
            // After this toast each case still runs, but its data!=null check skips it, so no list
            // changes.
            if (data == null) Toast.makeText(context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();

            // Cases 1 to 4 share one shape: copy every row into the name and id arrays, then let
            // the user pick one. Case 5 handles the reply to saving a new colony.
            switch (evento)
            {
                case CARGA_ESTADOS:
                    if(data!=null)
                    {
                        try
                        {
                            JSONObject JRES = data.getJSONObject(0);
                            if (JRES.getString("cbx_res").equals("CBX_OK")) {
                                // Row 0 is read as both the status row and the first entry, so it
                                // must also carry "no" and "id".
                                int Tot = data.length();
                                edos = new String[Tot];
                                idEdos = new int[Tot];
                                JSONObject row;
                                for (int i = 0; i < Tot; i++) {
                                    row = data.getJSONObject(i);
                                    edos[i] = row.getString("no");
                                    idEdos[i] = row.getInt("id");
                                }

                                // The listener is attached only now, so the state picker opens
                                // only once the list has loaded.
                                rootView.findViewById(R.id.etADFDDireccionEDO_D).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("ESTADO");
                                        builder.setItems(edos, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int indice) {
                                                dialog.dismiss();
                                                EditText etADFDDireccionEDO_D=(EditText)rootView.findViewById(R.id.etADFDDireccionEDO_D);
                                                etADFDDireccionEDO_D.setText(edos[indice]);
                                                EditText etADFDDireccionEDOId_D=(EditText)rootView.findViewById(R.id.etADFDDireccionEDOId_D);
                                                etADFDDireccionEDOId_D.setText(""+edos[indice]);
                                                // The stored id comes from the parallel array at the
                                                // tapped position, while the field shows only the
                                                // name.
                                                estado=idEdos[indice];
                                                notificaDatos("estado",""+estado);
                                                // Picking a state always starts a fresh municipality
                                                // request, even if the same state is picked again.
                                                cargaMunicipios();

                                            }
                                        });
                                        builder.show();
                                    }
                                });

                            }else{
                                Toast.makeText(context,""+JRES.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case CARGA_MUNICIPIOS:
                    if(data!=null)
                    {
                        try
                        {
                            JSONObject JRES = data.getJSONObject(0);
                            if (JRES.getString("cbx_res").equals("CBX_OK")) {
                                int Tot = data.length();
                                muns = new String[Tot];
                                idMuns = new int[Tot];
                                JSONObject row;
                                for (int i = 0; i < Tot; i++) {
                                    row = data.getJSONObject(i);
                                    muns[i] = row.getString("no");
                                    idMuns[i] = row.getInt("id");
                                }




                                // Replaces the do-nothing listener set by limpiaMunicipios, so the
                                // municipality field becomes tappable only after this reply.
                                rootView.findViewById(R.id.etADFDDireccionMUN_D).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("MUNICIPIO");
                                        builder.setItems(muns, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int indice) {
                                                dialog.dismiss();
                                                EditText etADFDDireccionMUN_D=(EditText)rootView.findViewById(R.id.etADFDDireccionMUN_D);
                                                etADFDDireccionMUN_D.setText(muns[indice]);
                                                EditText etADFDDireccionMUNId_D=(EditText)rootView.findViewById(R.id.etADFDDireccionMUNId_D);
                                                etADFDDireccionMUNId_D.setText(""+muns[indice]);
                                                municipio=idMuns[indice];
                                                notificaDatos("municipio",""+municipio);

                                                // Starts the next level of the cascade; localities
                                                // are cleared before they are loaded again.
                                                cargaLocalidades();
                                            }
                                        });
                                        builder.show();
                                    }
                                });

                            }else{
                                Toast.makeText(context,""+JRES.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case CARGA_LOCALIDADES:
                    if(data!=null)
                    {
                        try
                        {
                            JSONObject JRES = data.getJSONObject(0);
                            if (JRES.getString("cbx_res").equals("CBX_OK")) {
                                int Tot = data.length();
                                locs = new String[Tot];
                                idLocs = new int[Tot];
                                JSONObject row;
                                for (int i = 0; i < Tot; i++) {
                                    row = data.getJSONObject(i);
                                    locs[i] = row.getString("no");
                                    idLocs[i] = row.getInt("id");
                                }

                                // Replaces the do-nothing listener set by limpiaLocalidades with
                                // the locality picker.
                                rootView.findViewById(R.id.etADFDDireccionLOC_D).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("LOCALIDAD");
                                        builder.setItems(locs, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int indice) {
                                                dialog.dismiss();
                                                EditText etADFDDireccionLOC_D=(EditText)rootView.findViewById(R.id.etADFDDireccionLOC_D);
                                                etADFDDireccionLOC_D.setText(locs[indice]);
                                                EditText etADFDDireccionLOCId_D=(EditText)rootView.findViewById(R.id.etADFDDireccionLOCId_D);
                                                etADFDDireccionLOCId_D.setText(""+locs[indice]);
                                                // Choosing an entry whose id is 0 makes
                                                // notificaDatos open the new-colony prompt instead
                                                // of forwarding it.
                                                localidad=idLocs[indice];
                                                notificaDatos("localidad",""+localidad);
                                            }
                                        });
                                        builder.show();
                                    }
                                });

                            }else{
                                Toast.makeText(context,""+JRES.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case CARGA_BRICKS:
                    if(data!=null)
                    {
                        try
                        {
                            JSONObject JRES = data.getJSONObject(0);
                            if (JRES.getString("cbx_res").equals("CBX_OK"))
                            {
                                int Tot = data.length();
                                // Three parallel arrays: the code in "cl", the name in "no" and
                                // the id in "id".
                                bricks = new String[Tot];
                                bricks2 = new String[Tot];
                                idBricks = new int[Tot];
                                JSONObject row;
                                for (int i = 0; i < Tot; i++) {
                                    row = data.getJSONObject(i);
                                    bricks[i] = row.getString("cl");
                                    bricks2[i] = row.getString("no");
                                    idBricks[i] = row.getInt("id");
                                }

                                // The list opens right away, because this reply follows a tap on
                                // the brick field.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("BRICKS");
                                builder.setItems(bricks2, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int indice) {
                                        dialog.dismiss();
                                        EditText etADFDDireccionBRICK_D=(EditText)rootView.findViewById(R.id.etADFDDireccionBRICK_D);
                                        // The list shows the names in bricks2, but the field
                                        // receives the code in bricks at the same position.
                                        etADFDDireccionBRICK_D.setText(bricks[indice]);
                                        EditText etADFDDireccionBRICKId_D=(EditText)rootView.findViewById(R.id.etADFDDireccionBRICKId_D);
                                        etADFDDireccionBRICKId_D.setText(""+bricks[indice]);

                                        // The numeric id goes to the host activity; the code is
                                        // only shown in the field.
                                        brick=idBricks[indice];
                                        notificaDatos("brick",""+brick);
                                    }
                                });
                                builder.show();




                            }else{
                                Toast.makeText(context,""+JRES.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                // Reply to guardanuevaColonia: the first row is the saved colony, with its name in
                // "no" and its id in "id".
                case 5:
                    if(data!=null)
                    {
                        try
                        {
                            JSONObject JRES = data.getJSONObject(0);
                            if (JRES.getString("cbx_res").equals("CBX_OK")) {
                                EditText etADFDDireccionLOC_D=(EditText)rootView.findViewById(R.id.etADFDDireccionLOC_D);
                                // The new name fills the locality field directly; locs and idLocs
                                // stay as they were.
                                etADFDDireccionLOC_D.setText(JRES.getString("no"));
                                EditText etADFDDireccionLOCId_D=(EditText)rootView.findViewById(R.id.etADFDDireccionLOCId_D);
                                etADFDDireccionLOCId_D.setText(""+JRES.getString("no"));

                                String loc = "" + JRES.getString("id");



                                // The server's id for the new colony is sent as the locality.
                                notificaDatos("localidad", loc);


                            }else{
                                Toast.makeText(context,"" + JRES.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
            // Runs last, after whichever branch matched; an unknown evento skips the switch and
            // reaches here directly.
            super.onPostExecute(v);
        }
    }


}
