/*
 * Collects a client record over four tabbed pages, validates it and sends it with the device
 * position to a web service as a query string; it can also fetch an existing client for editing.
 * Values live in one shared Bundle, keyed by the "id" of each entry in the field table from
 * inicializaJSON. The floating button walks that table, checks the flagged entries and maps values
 * to request names before registraCliente starts a CBXConeccion. That task builds the URL, fetches
 * in the background, and routes the JSON reply by event code into this activity's state and views.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance covers one editing session. It starts as a new registration with idCliente 0 and
 * action 1, and picking a client in the search dialog switches it to editing that client.
 */
public class AltaDoctores extends AppCompatActivity {

    /**
     * The adapter that provides the fragment for each of the sections.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private Fragment fragmentPersonales = null;
    private Fragment fragmentContacto = null;
    private Fragment fragmentDireccion = null;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    /**
     * Latest device coordinates. They stay 0 until obtenCoordenadasRecientes or the location
     * listener writes a fix, and registraCliente sends whatever they hold at that moment as
     * latr/lonr.
     */
    private double latitud = 0;
    private double longitud = 0;
    /**
     * User id read from the launching intent's "id" extra. It goes into every request as usuario,
     * into each page fragment's arguments as cbx_us, and into the intent that restarts this
     * screen.
     */
    private String CBX_us = "0";
    /**
     * Server id of the client being edited, where 0 means a new client. dialogoBuscar replaces it
     * when a row is picked, and it is sent as the "id" request parameter.
     */
    private int idCliente = 0;
    /**
     * Sent as "acc". It stays 1 for a new client and is set to 2 once a client has been picked for
     * loading.
     */
    private int action = 1;

    /**
     * Parallel arrays filled from the client-list reply: meds[i] is the label shown in the search
     * dialog and idMeds[i] is the matching client id. Null means the list has not been loaded yet.
     * Once set, they are reused for every later search in this instance.
     */
    private String[] meds = null;
    private int[] idMeds = null;
    /**
     * Field table built by inicializaJSON. Its order sets both the validation order and the order
     * of parameters in the registration request.
     */
    private JSONArray jaIds;
    /**
     * Shared form state keyed by the "id" values of jaIds. A key that was never set reads back as
     * null and fails any validated field.
     */
    private Bundle datos = new Bundle();
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy");
    private Calendar dateSelected = Calendar.getInstance();
    /**
     * Event codes for CBXConeccion. Registration uses the literal 1, so these must stay different
     * from 1 and from each other for onPostExecute to route replies correctly.
     */
    private final int CARGA_CLIENTES = 2;
    private final int DATOS_CLIENTES = 3;
    /**
     * All four setters write into the same Bundle, so the page in the name only aids reading. A
     * key set from one page overwrites the same key set from another.
     */
    public void setDatosPersonales(String dato, String valor){
        datos.putString(dato,valor);
    }
    public void setDatosContacto(String dato, String valor){
        datos.putString(dato,valor);
    }
    public void setDatosDireccion(String dato, String valor){
        datos.putString(dato,valor);
    }
    public void setDatosHorarios(String dato, String valor){
        datos.putString(dato,valor);
    }
    /**
     * Order matters here. The pager and the field table must exist before the floating button can
     * be tapped. Location setup comes last because it can return early without permission, and
     * that early return skips only the location updates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alta_doctores);



        Bundle extras = getIntent().getExtras();
        // This is the same "id" extra that the add menu item passes back when it restarts this
        // screen.
        CBX_us = getIntent().getExtras().getString("id");

        // The permission dialog does not block. On a first launch, the permission check further
        // down still sees the state from before the user answers.
        if(shouldAskPermissions()) {
            askPermissions();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Habilita el boton de regresar en el action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        FloatingActionButton fab = findViewById(R.id.fab);

        // These run before the click listener is attached, so jaIds and the pages exist by the
        // first tap.
        creaPager();
        inicializaJSON();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local list shadows the Bundle field. Form values are read through
                // AltaDoctores.this.datos, while the request pairs collect here.
                List<AbstractMap.SimpleEntry> datos = new ArrayList<AbstractMap.SimpleEntry>();
                boolean error = false;
                try {
                    // tr is the number of table entries, and the loop reads them by index in table
                    // order.
                    int tr = jaIds.length();
                    JSONObject json_data = new JSONObject();
                    int countItems = 0;
                    // A do-while reads entry 0 before checking the count. An empty table therefore
                    // makes getJSONObject throw and falls through to the error toast.
                    do{
                        json_data = jaIds.getJSONObject(countItems);
                        Log.d("CBX","["+json_data.getString("id")+"]");
                        // Bundle.getString returns null for a key no page has set. esValido
                        // rejects that null if the entry is validated; otherwise the null is still
                        // added to the list.
                        String sDato = AltaDoctores.this.datos.getString(json_data.getString("id"));
                        // Only entries with validar true are checked: tipoCliente, nombre,
                        // aPaterno, sexo and afiliacion. Each check overwrites error, but the loop
                        // stops on the first failure, so error never flips back to false.
                        if(json_data.getBoolean("validar")){
                            error = !(esValido(sDato,json_data.getString("tipo")));
                        }
                        // The pair is added even when the check just failed. It is discarded in
                        // that case, because registraCliente is never reached.
                        datos.add(new AbstractMap.SimpleEntry<String, String>(json_data.getString("var"),sDato));
                        countItems++;
                    }while(countItems < tr && !error);

                    // For example, if the nombre entry fails, the snackbar reads "Falta nombre"
                    // and nothing is sent.
                    if (error) {
                        Snackbar.make(view, "Falta " + json_data.getString("descri") , Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    } else {
                        // Reached only when every validated entry passed. datos then holds one
                        // pair per table entry, in table order, keyed by each entry's var.
                        registraCliente(datos);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AltaDoctores.this,"Ocurrio un error",Toast.LENGTH_LONG).show();
                }
            }
        });

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //Inicializacion de los datos de localizacion

        Criteria criteria = new Criteria();
        // Coarse accuracy with no altitude or bearing, and with paid providers allowed, widens the
        // set of providers getBestProvider may return.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        // With enabledOnly true, getBestProvider chooses only among providers that are currently
        // enabled and meet these criteria.
        provider = mLocationManager.getBestProvider(criteria, true);

        // At least one of the two location permissions is needed. Without both, the method returns
        // here and no updates are requested, leaving latitud and longitud at 0 for this instance.
        if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
            return;
        }
        // Updates are throttled by the two constants below, to at most one per second and one per
        // 10 meters. The same listener is removed in onDestroy.
        mLocationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
        // Seeds the coordinates from the last known fix, so a form sent before the first update
        // still carries a position. The boolean result is not used.
        obtenCoordenadasRecientes();
    }
    /************************Objetos para el manejo de los permisos************************/
    protected boolean shouldAskPermissions() {
        return true;
    }

    /**
     * Requests both location permissions in one dialog. The user's answer arrives later through
     * the activity's permission callback, not as a return value.
     */
    protected void askPermissions(){
        //Se declaran los permisos que se van a solicirar en un vector
        String[] permissions = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"};

        //Asignación de un numero de solicitud (valor arbitrario)
        int requestCode = 200;

        //Se muestra el cuadro de dialogo para solicitar los permisos
        requestPermissions(permissions, requestCode);
    }
    /**************************************************************************************/

    /**********************Variables para la localizacion del usuario**********************/
    protected LocationManager mLocationManager;
    /**
     * Provider chosen by getBestProvider in onCreate and used for requestLocationUpdates.
     */
    private String provider;
    private Location mLastLocation;

    // minimum distance to change updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    // minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000; // 1 second;

    /*************************************************************************************/
    private final LocationListener mLocationListener = new LocationListener() {

        // Each fix overwrites the shared coordinates, which registraCliente reads at send time.
        // Callbacks arrive on the main thread, because the updates were requested from onCreate
        // without a Looper argument.
        @Override
        public void onLocationChanged(final Location location)
        {
            latitud = location.getLatitude();
            longitud = location.getLongitude();
            Log.d("CBX_debug", "LManager ("+latitud+","+longitud+")");
        }

        // The status and provider callbacks only log the current coordinates and change nothing.
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            Log.d("CBX_debug", "LManager CH ("+latitud+","+longitud+")");
        }

        @Override
        public void onProviderEnabled(String s) {
            Log.d("CBX_debug", "LManager EN ("+latitud+","+longitud+")");
        }

        @Override
        public void onProviderDisabled(String s) {
            Log.d("CBX_debug", "LManager DIS ("+latitud+","+longitud+")");
        }
    };

    /**
     * Reads the network provider's last known fix, whatever provider onCreate picked. Returns true
     * only when a fix was found and copied into latitud and longitud. Returns false when there is
     * no manager, no permission or no cached fix.
     */
    private boolean obtenCoordenadasRecientes() {
        if (mLocationManager != null) {

            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
            Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if(loc == null){
                return false;
            }

            if (loc != null) {
                latitud = loc.getLatitude();
                longitud = loc.getLongitude();
                Log.d("CBX_debug", "Arrancamos con coordenadas :O (" + latitud + "," + longitud + ")");
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_alta_doctores, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // The search item opens the client list, and loads it from the server only the first
            // time.
            case R.id.action_search:
                cargaBuscador();
                return  true;
            // Add finishes this screen and starts a fresh one with the same user id. That drops
            // any loaded client and the cached client list, and returns to a new registration with
            // idCliente 0 and action 1.
            case R.id.action_add:
                finish();
                Intent i = new Intent(this,AltaDoctores.class);
                i.putExtra("id",CBX_us);
                startActivity(i);
                return true;
            // The up arrow enabled in onCreate arrives as android.R.id.home and just closes the
            // screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the listener from writing coordinates into an activity that is being destroyed.
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }


    /**
     * Only logs a successful result for request code 1 and changes no state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == 1) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                Log.d("CBX_debug","Entra el regreso del activity en el activity");
            }
        }
    }


    /**
     * Class names of the page fragments, indexed by tab position. The adapter constructor fills
     * this list, so the adapter must be built before getItem runs.
     */
    public List<String> fragments = new Vector<String>();

    /**
     * Wires the pager and the tab strip both ways: page swipes move the selected tab, and tab taps
     * move the pager.
     */
    private void creaPager(){
        // Create the adapter that will return a fragment for each of the four
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

    }

    /**
     * Supplies the pages in a fixed order. onPostExecute fills personal fields after
     * selectPage(0), contact after 1, address after 2 and schedules after 3, so this order must
     * match those calls.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Appends to the activity's fragments list, so building a second adapter in the same
         * activity would add four more names. Only the first four names are reachable, because
         * getCount is 4.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            fragments.add(AltaDoctoresFDPersolanes.class.getName());
            fragments.add(AltaDoctoresFDContacto.class.getName());
            fragments.add(AltaDoctoresFDDireccion.class.getName());
            fragments.add(AltaDoctoresFDHorarios.class.getName());
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            Log.d("CBX_ad","pos: "+position);

            // Fragment.instantiate creates the page from its class name through the no-argument
            // constructor. FragmentPagerAdapter calls getItem only when it has no fragment yet for
            // a position, so each page gets its arguments once.
            Fragment frag =  Fragment.instantiate(AltaDoctores.this.getBaseContext(), fragments.get(position));
            Bundle bundle = new Bundle();
            // Every page receives the user id under the key cbx_us.
            bundle.putString("cbx_us",CBX_us);
            frag.setArguments(bundle);

            return frag;
        }

        /**
         * Must match the number of names in fragments; a larger count would index past the end of
         * the list in getItem.
         */
        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

    }

    /**
     * Selecting a page makes the pager create that page's fragment if needed. Its views can then
     * be reached through the activity's findViewById, which is how onPostExecute fills each page.
     */
    void selectPage(int pageIndex){
        mViewPager.setCurrentItem(pageIndex);
    }

    /**
     * Returns false for null. Otherwise, "id" needs a value that is neither empty nor "0", "texto"
     * needs a non-empty value, and any other tipo, such as "id0", accepts every non-null value.
     * Example: for afiliacion (tipo id0, validated), "0" passes and only a key never set fails;
     * for tipoCliente (tipo id), "0" fails.
     */
    private boolean esValido(String sDato,String tipo){
        boolean result = false;
        if(sDato != null){
            result = true;
        }else{
            return false;
        }

        switch (tipo){
            case "id":
                result = !sDato.equals("") && !sDato.equals("0");
                break;
            case "texto":
                result = !sDato.equals("");
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Appends the fixed parameters after the form pairs, so they come last in the query string.
     * latr/lonr carry the device position at send time, separate from the form's own lat/lon
     * fields, which go out as dir_lat/dir_lon. id is 0 for a new client.
     */
    private void registraCliente(List<AbstractMap.SimpleEntry> datos){
        datos.add(new AbstractMap.SimpleEntry<String, String>("proceso","altaDoc_Registra"));
        datos.add(new AbstractMap.SimpleEntry<String, String>("usuario",""+CBX_us));
        datos.add(new AbstractMap.SimpleEntry<String, String>("acc",""+action));
        datos.add(new AbstractMap.SimpleEntry<String, String>("latr",""+latitud));
        datos.add(new AbstractMap.SimpleEntry<String, String>("lonr",""+longitud));
        datos.add(new AbstractMap.SimpleEntry<String, String>("id",""+idCliente));

        // Event 1 makes the reply handler close the screen when the server answers CBX_OK.
        new CBXConeccion(this,datos,"Registrando cliente...",1, true).execute();
    }
    private void cargaBuscador(){
        // meds stays null until a list reply with CBX_OK has been processed, so a failed load is
        // retried on the next tap.
        if(meds == null) {
            List<AbstractMap.SimpleEntry> datos = new ArrayList<AbstractMap.SimpleEntry>();
            datos.add(new AbstractMap.SimpleEntry<String, String>("proceso", "altaDoc_ListaClientes"));
            datos.add(new AbstractMap.SimpleEntry<String, String>("usuario", "" + CBX_us));

            new CBXConeccion(this, datos, "Cargando lista de clientes...", CARGA_CLIENTES, true).execute();
        }else{
            dialogoBuscar();
        }
    }

    /**
     * Builds a dialog over the cached labels. DialogClientes exposes its list view as dc.list, and
     * the click handler is attached before the dialog is shown.
     */
    private void dialogoBuscar(){
        final DialogClientes dc = new DialogClientes(this,meds);

        dc.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Maps the clicked row back to the arrays by its text rather than by its position.
                // With duplicate labels, indexOf returns the first match, so that match's id is
                // the one used.
                int idx = Arrays.asList(meds).indexOf(dc.list.getItemAtPosition(index));
                Log.d("CBXWS", "idCliente="+idMeds[idx]+" Cliente="+dc.list.getItemAtPosition(index));

                // Index 0 is the first row of the list response, the same row that carries
                // cbx_res, and picking it neither loads a client nor changes idCliente.
                if(idx > 0) {
                    // idCliente must be set before cargaDatosCliente, because that request sends
                    // it as cl. action becomes 2 right after the request starts, whatever the
                    // reply, so a later submit goes out with action 2 and this id even if loading
                    // failed.
                    idCliente = idMeds[idx];
                    dc.dismiss();
                    cargaDatosCliente();
                    action = 2;
                }
            }
        });
        dc.setCancelable(true);
        dc.show();
    }
    /**
     * Requests the picked client's full record. The DATOS_CLIENTES branch of the reply handler
     * then refills the Bundle and the views.
     */
    private void cargaDatosCliente(){
        List<AbstractMap.SimpleEntry> datos = new ArrayList<AbstractMap.SimpleEntry>();
        datos.add(new AbstractMap.SimpleEntry<String, String>("proceso", "altaDoc_DatosCliente"));
        datos.add(new AbstractMap.SimpleEntry<String, String>("cl", "" + idCliente));
        datos.add(new AbstractMap.SimpleEntry<String, String>("usuario", "" + CBX_us));

        new CBXConeccion(this, datos, "Cargando datos del cliente", DATOS_CLIENTES, true).execute();
    }
    /**
     * Builds the field table used by the floating button. Each entry holds id (the Bundle key),
     * descri (the text shown after "Falta" when the entry fails), tipo (the rule used by
     * esValido), var (the request parameter name) and validar (whether it is checked at all). Ids
     * and request names often differ, as nombre becomes no, so the keys used in onPostExecute must
     * match id.
     */
    private void inicializaJSON(){
        try {
            JSONArray jaAux = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            // Entries are checked and sent in insertion order, so the first failing validated
            // entry in this list is the one reported.
            jsonObject.put("id","tipoCliente");
            jsonObject.put("descri","tipo de cliente");
            jsonObject.put("tipo","id");
            jsonObject.put("var","tp");
            jsonObject.put("R.id",R.id.etADFDPersonalesTCliId_D);
            jsonObject.put("validar",true);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","nombre");
            jsonObject.put("descri","nombre");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","no");
            jsonObject.put("R.id",R.id.etADFDPersonalesNom_D);
            jsonObject.put("validar",true);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","aPaterno");
            jsonObject.put("descri","apellido paterno");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","ap");
            jsonObject.put("R.id",R.id.etADFDPersonalesAP_D);
            jsonObject.put("validar",true);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","aMaterno");
            jsonObject.put("descri","apellido materno");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","am");
            jsonObject.put("R.id",R.id.etADFDPersonalesAM_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","sexo");
            jsonObject.put("descri","sexo");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","sx");
            jsonObject.put("R.id",R.id.etADFDPersonalesSX_D);
            jsonObject.put("validar",true);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","nvst");
            jsonObject.put("descri","no visitar");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","nvst");
            jsonObject.put("R.id",R.id.cbNoVisitar);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","nvst_obs");
            jsonObject.put("descri","observaciones no visitar");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","nvst_obs");
            jsonObject.put("R.id",R.id.etADFDPersonalesOBS_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","curp");
            jsonObject.put("descri","CURP");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","curp");
            jsonObject.put("R.id",R.id.etADFDPersonalesCURP_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","rfc");
            jsonObject.put("descri","RFC");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","f_rfc");
            jsonObject.put("R.id",R.id.etADFDPersonalesRFC_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","cedula");
            jsonObject.put("descri","cédula profecional");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","ced");
            jsonObject.put("R.id",R.id.etADFDPersonalesCED_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","especialidad");
            jsonObject.put("descri","especialidad");
            // especialidad has tipo id0 but validar false, so it is never checked. afiliacion,
            // also id0, is validated and passes with any value that was set.
            jsonObject.put("tipo","id0");
            jsonObject.put("var","esp");
            jsonObject.put("R.id",R.id.etADFDPersonalesESId_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","afiliacion");
            jsonObject.put("descri","afiliacion");
            jsonObject.put("tipo","id0");
            jsonObject.put("var","afil");
            jsonObject.put("R.id",R.id.etADFDPersonalesAFId_D);
            jsonObject.put("validar",true);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","med");
            jsonObject.put("descri","clavemedico");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","med");
            jsonObject.put("R.id",R.id.etADFDPersonalesCM_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","polPrecio");
            jsonObject.put("descri","política de precios");
            jsonObject.put("tipo","id");
            jsonObject.put("var","p_pol");
            jsonObject.put("R.id",R.id.etADFDPersonalesPOLId_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            /******************CONTACTO*************************/

            jsonObject = new JSONObject();
            // None of the contact, address or schedule entries below is validated, so they only
            // map Bundle keys to request names.
            jsonObject.put("id","correo");
            jsonObject.put("descri","correo electrónico");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","ce");
            jsonObject.put("R.id",R.id.etADFDContactoCE_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","telConsLada");
            jsonObject.put("descri","lada de teléfono de consultorio");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","lada_tco");
            jsonObject.put("R.id",R.id.etADFDContactoTCOLD_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","telCons");
            jsonObject.put("descri","teléfono de consultorio");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","tco");
            jsonObject.put("R.id",R.id.etADFDContactoTCO_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","telCel");
            jsonObject.put("descri","teléfono celular");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","tce");
            jsonObject.put("R.id",R.id.etADFDContactoTCE_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","telCasaLada");
            jsonObject.put("descri","lada de teléfono de casa");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","lada_tca");
            jsonObject.put("R.id",R.id.etADFDContactoTCALD_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","telCasa");
            jsonObject.put("descri","teléfono de casa");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","tca");
            jsonObject.put("R.id",R.id.etADFDContactoTCA_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            /*******************DIRECCION***********************/

            jsonObject = new JSONObject();
            jsonObject.put("id","estado");
            jsonObject.put("descri","estado");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_edo");
            jsonObject.put("R.id",R.id.etADFDDireccionEDOId_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","municipio");
            jsonObject.put("descri","municipio");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_mun");
            jsonObject.put("R.id",R.id.etADFDDireccionMUNId_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","localidad");
            jsonObject.put("descri","localidad/colonia");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_loc");
            jsonObject.put("R.id",R.id.etADFDDireccionLOCId_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","calle");
            jsonObject.put("descri","calle");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_ca");
            jsonObject.put("R.id",R.id.etADFDDireccionCALLE_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","nex");
            jsonObject.put("descri","número exterior");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_nex");
            jsonObject.put("R.id",R.id.etADFDDireccionNEX_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","nin");
            jsonObject.put("descri","número interior");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_nin");
            jsonObject.put("R.id",R.id.etADFDDireccionNIN_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","cp");
            jsonObject.put("descri","código postal");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_cp");
            jsonObject.put("R.id",R.id.etADFDDireccionCP_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","ciudad");
            jsonObject.put("descri","ciudad");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_ciu");
            jsonObject.put("R.id",R.id.etADFDDireccionCIU_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","brick");
            jsonObject.put("descri","brick");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_brick");
            jsonObject.put("R.id",R.id.etADFDDireccionBRICKId_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            // lat and lon here are the address form's coordinates, sent as dir_lat/dir_lon. The
            // device position is added separately as latr/lonr.
            jsonObject.put("id","lat");
            jsonObject.put("descri","Latitud");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_lat");
            jsonObject.put("R.id",R.id.etADFDDireccionLat_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","lon");
            jsonObject.put("descri","longitud");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","dir_lon");
            jsonObject.put("R.id",R.id.etADFDDireccionLon_D);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            /******************HORARIOS*************************/

            jsonObject = new JSONObject();
            // Schedule keys follow hor_m/t/n_day, with days 1 to 6 as in descri, and use the same
            // string as both Bundle key and request name. The loading code treats "1" as a checked
            // box.
            jsonObject.put("id","hor_m_1");
            jsonObject.put("descri","lunes - mañanas");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_m_1");
            jsonObject.put("R.id",R.id.chkADFDHorarios1_M);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_t_1");
            jsonObject.put("descri","lunes - tardes");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_t_1");
            jsonObject.put("R.id",R.id.chkADFDHorarios1_T);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_n_1");
            jsonObject.put("descri","lunes - noches");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_n_1");
            jsonObject.put("R.id",R.id.chkADFDHorarios1_N);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_m_2");
            jsonObject.put("descri","martes - mañanas");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_m_2");
            jsonObject.put("R.id",R.id.chkADFDHorarios2_M);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_t_2");
            jsonObject.put("descri","martes - tardes");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_t_2");
            jsonObject.put("R.id",R.id.chkADFDHorarios2_T);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_n_2");
            jsonObject.put("descri","martes - noches");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_n_2");
            jsonObject.put("R.id",R.id.chkADFDHorarios2_N);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_m_3");
            jsonObject.put("descri","miercoles - mañanas");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_m_3");
            jsonObject.put("R.id",R.id.chkADFDHorarios3_M);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_t_3");
            jsonObject.put("descri","miercoles - tardes");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_t_3");
            jsonObject.put("R.id",R.id.chkADFDHorarios3_T);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_n_3");
            jsonObject.put("descri","miercoles - noches");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_n_3");
            jsonObject.put("R.id",R.id.chkADFDHorarios3_N);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_m_4");
            jsonObject.put("descri","jueves - mañanas");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_m_4");
            jsonObject.put("R.id",R.id.chkADFDHorarios4_M);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_t_4");
            jsonObject.put("descri","jueves - tardes");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_t_4");
            jsonObject.put("R.id",R.id.chkADFDHorarios4_T);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_n_4");
            jsonObject.put("descri","jueves - noches");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_n_4");
            jsonObject.put("R.id",R.id.chkADFDHorarios4_N);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_m_5");
            jsonObject.put("descri","viernes - mañanas");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_m_5");
            jsonObject.put("R.id",R.id.chkADFDHorarios5_M);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_t_5");
            jsonObject.put("descri","viernes - tardes");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_t_5");
            jsonObject.put("R.id",R.id.chkADFDHorarios5_T);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_n_5");
            jsonObject.put("descri","viernes - noches");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_n_5");
            jsonObject.put("R.id",R.id.chkADFDHorarios5_N);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_m_6");
            jsonObject.put("descri","sabado - mañanas");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_m_6");
            jsonObject.put("R.id",R.id.chkADFDHorarios6_M);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_t_6");
            jsonObject.put("descri","sabado - tardes");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_t_6");
            jsonObject.put("R.id",R.id.chkADFDHorarios6_T);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            jsonObject.put("id","hor_n_6");
            jsonObject.put("descri","sabado - noches");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","hor_n_6");
            jsonObject.put("R.id",R.id.chkADFDHorarios6_N);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            jsonObject = new JSONObject();
            // spc is loaded from the general-data row of the client reply, not from the schedule
            // row.
            jsonObject.put("id","spc");
            jsonObject.put("descri","solo con cita");
            jsonObject.put("tipo","texto");
            jsonObject.put("var","spc");
            jsonObject.put("R.id",R.id.chkSPC);
            jsonObject.put("validar",false);
            jaAux.put(jsonObject);

            // Assigned only after every entry is built, so an exception part-way through leaves
            // jaIds unassigned rather than half-filled.
            jaIds = jaAux;
        }catch (JSONException je){
            je.printStackTrace();
            Toast.makeText(this,"Ocurrió un error al intentar registrar el cliente",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Each instance handles one request. onPreExecute turns the parameters into a query URL,
     * doInBackground does the fetch, and onPostExecute routes the reply by evento on the main
     * thread. As an inner class, it writes the activity's fields directly.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {


        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        /**
         * Base address ending in "?", so onPreExecute can append pairs directly. Each instance
         * appends to its own string.
         */
        private String url = "https://servicio-erp.example/ws/cliente/ws.php?";
        private String mensaje;
        /**
         * Selects the reply branch: 1 for registration, CARGA_CLIENTES for the client list,
         * DATOS_CLIENTES for a single record. Any other value ignores the reply.
         */
        private int evento = 0;
        /**
         * When true, a progress dialog is shown while the request runs. Every call here passes
         * true.
         */
        private boolean visible = false;
        /**
         * Reply from the server, or null when the fetch threw.
         */
        private JSONArray data;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean visible){
            this.parametros = parametros;
            // The ProgressDialog is created here with the given context but shown only in
            // onPreExecute.
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }
        @Override
        protected void onPreExecute() {
            if(this.visible) {
                this.pd.setIndeterminate(true);
                this.pd.setMessage("" + this.mensaje);
                this.pd.setTitle("Trabajando espere...");
                this.pd.show();
            }
            // Joins the pairs as key=value, with & before every pair but the first, and
            // URL-encodes both sides in UTF-8. Example: proceso=altaDoc_DatosCliente, cl=7,
            // usuario=5 appends "proceso=altaDoc_DatosCliente&cl=7&usuario=5". A space in a value
            // becomes "+".
            for(int i = 0 ; i < this.parametros.size() ; i++) {
                try {
                    if(i == 0)
                        this.url += URLEncoder.encode("" + this.parametros.get(i).getKey(),"UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(),"UTF-8");
                    else
                        this.url += "&" + URLEncoder.encode("" + this.parametros.get(i).getKey(),"UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(),"UTF-8");

                }catch (Exception e){e.printStackTrace();}
            }
            Log.d("CBXWS","P:" + this.url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... accesoWS) {
            // Runs off the main thread. ConectorHttpJSON receives the complete URL, and its result
            // replaces data only when execute returns normally.
            ConectorHttpJSON accesoCH = new ConectorHttpJSON(this.url);
            try {

                this.data = accesoCH.execute();
            }catch (Exception e){
                // Any exception is logged and leaves data null, which each branch of onPostExecute
                // checks before reading.
                Log.d("CBXWS","FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }
        @Override
        public void onPostExecute(Void params) {
            // Runs on the main thread after the fetch, so it can touch views and the activity's
            // fields without racing the click handlers.
            if(this.visible) {
                this.pd.dismiss();
            }
            switch (evento){
                // Row 0 must report cbx_res. On CBX_OK every row, row 0 included, is read for idc,
                // no and id, so row 0 needs those keys too. Example: a row
                // {"idc":"C1","no":"Nombre","id":7} becomes label "C1 Nombre" with id 7.
                case CARGA_CLIENTES: //Cargar la lista de clientes
                    // In this branch, a null reply is dropped without any message.
                    if(data != null){
                        try {
                            JSONObject resultado = this.data.getJSONObject(0);

                            if (resultado.getString("cbx_res").equals("CBX_OK")) {
                                int idxLen = this.data.length();
                                meds = new String[idxLen];
                                idMeds = new int[idxLen];
                                for (int i = 0; i < idxLen; i++) {
                                    JSONObject jData = this.data.getJSONObject(i);
                                    meds[i] = jData.getString("idc") + " " + jData.getString("no");
                                    idMeds[i] = jData.getInt("id");
                                }
                                dialogoBuscar();
                            } else {
                                // On any other cbx_res the server's mensaje is shown and meds
                                // stays unset, so the next search asks the server again.
                                Toast.makeText(this.context, ""+resultado.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case DATOS_CLIENTES:
                    if (data != null) {
                        try {
                            Log.d("CBX",""+this.data.toString());
                            JSONObject resultado = this.data.getJSONObject(0);
                            // A reply other than CBX_OK shows nothing, and idCliente and action
                            // keep the values set when the row was picked.
                            if (resultado.getString("cbx_res").equals("CBX_OK")) {
                                // Replacing the Bundle drops every value from a previous client or
                                // from typing, so only the keys set below exist afterwards.
                                // Entries that are not reloaded here, such as med, read back as
                                // null on submit.
                                datos = new Bundle();

                                // dg, dd and dh are arrays whose first element holds the general,
                                // address and schedule data. A missing key throws JSONException
                                // and stops filling at that point, leaving the fields before it
                                // already set.
                                JSONObject jDatosP = resultado.getJSONArray("dg").getJSONObject(0);

                                //PAGINA DATOS PERSONALES
                                selectPage(0);
                                // For coded fields, the Bundle gets the id (tp) while the text box
                                // shows the readable name (tp_no). especialidad, afiliacion and
                                // polPrecio follow the same pattern.
                                setDatosPersonales("tipoCliente",jDatosP.getString("tp"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesTCli_D)).setText(jDatosP.getString("tp_no"));

                                setDatosPersonales("nombre",jDatosP.getString("no"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesNom_D)).setText(jDatosP.getString("no"));

                                setDatosPersonales("aPaterno",jDatosP.getString("ap"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesAP_D)).setText(jDatosP.getString("ap"));

                                setDatosPersonales("aMaterno",jDatosP.getString("am"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesAM_D)).setText(jDatosP.getString("am"));

                                // nvst is stored as text but also parsed as an int. A value of 1
                                // checks the box and shows the observations block; any other value
                                // unchecks the box and hides the block.
                                setDatosPersonales("nvst",jDatosP.getString("nvst"));
                                if(jDatosP.getInt("nvst") == 1) {
                                    ((CheckBox) AltaDoctores.this.findViewById(R.id.cbNoVisitar)).setChecked(true);
                                    ((LinearLayout) AltaDoctores.this.findViewById(R.id.lyADFDPersonalesOBS_0)).setVisibility(View.VISIBLE);
                                }else{
                                    ((CheckBox) AltaDoctores.this.findViewById(R.id.cbNoVisitar)).setChecked(false);
                                    ((LinearLayout) AltaDoctores.this.findViewById(R.id.lyADFDPersonalesOBS_0)).setVisibility(View.GONE);
                                }
                                setDatosPersonales("nvst_obs",jDatosP.getString("nvst_obs"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesOBS_D)).setText(jDatosP.getString("nvst_obs"));

                                setDatosPersonales("sexo",jDatosP.getString("sx"));
                                // Only M and F select a radio button. Any other value is stored in
                                // the Bundle but leaves the buttons as they were.
                                if(jDatosP.getString("sx").equals("M")) {
                                    ((RadioButton) AltaDoctores.this.findViewById(R.id.rgADFDPersonalesSXM_D)).setChecked(true);
                                }else if (jDatosP.getString("sx").equals("F")) {
                                    ((RadioButton) AltaDoctores.this.findViewById(R.id.rgADFDPersonalesSXF_D)).setChecked(true);
                                }

                                setDatosPersonales("curp",jDatosP.getString("curp"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesCURP_D)).setText(jDatosP.getString("curp"));

                                setDatosPersonales("rfc",jDatosP.getString("f_rfc"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesRFC_D)).setText(jDatosP.getString("f_rfc"));

                                setDatosPersonales("cedula",jDatosP.getString("ced"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesCED_D)).setText(jDatosP.getString("ced"));

                                setDatosPersonales("especialidad",jDatosP.getString("esp"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesES_D)).setText(jDatosP.getString("esp_no"));

                                setDatosPersonales("afiliacion",jDatosP.getString("afil"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesAF_D)).setText(jDatosP.getString("afil_no"));

                                setDatosPersonales("polPrecio",jDatosP.getString("p_pol"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDPersonalesPOL_D)).setText(jDatosP.getString("p_pol_no"));

                                /*****PAGINA CONTACTOS**********/

                                selectPage(1);
                                setDatosContacto("correo",jDatosP.getString("ce"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDContactoCE_D)).setText(jDatosP.getString("ce"));

                                setDatosContacto("telConsLada",jDatosP.getString("lada_tco"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDContactoTCOLD_D)).setText(jDatosP.getString("lada_tco"));

                                setDatosContacto("telCons",jDatosP.getString("tco"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDContactoTCO_D)).setText(jDatosP.getString("tco"));

                                setDatosContacto("telCel",jDatosP.getString("tce"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDContactoTCE_D)).setText(jDatosP.getString("tce"));

                                setDatosContacto("telCasaLada",jDatosP.getString("lada_tca"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDContactoTCALD_D)).setText(jDatosP.getString("lada_tca"));

                                setDatosContacto("telCasa",jDatosP.getString("tca"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDContactoTCA_D)).setText(jDatosP.getString("tca"));


                                /*****PAGINA DIRECCION**************/

                                selectPage(2);
                                // Address data comes from the dd array. For estado, municipio,
                                // localidad and brick, both the id box and the name box are
                                // filled, and the Bundle keeps the id.
                                JSONObject jDat = resultado.getJSONArray("dd").getJSONObject(0);

                                setDatosDireccion("estado",jDat.getString("edo"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionEDOId_D)).setText(jDat.getString("edo"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionEDO_D)).setText(jDat.getString("edo_no"));

                                setDatosDireccion("municipio",jDat.getString("mun"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionMUNId_D)).setText(jDat.getString("mun"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionMUN_D)).setText(jDat.getString("mun_no"));

                                setDatosDireccion("localidad",jDat.getString("loc"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionLOCId_D)).setText(jDat.getString("loc"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionLOC_D)).setText(jDat.getString("loc_no"));

                                setDatosDireccion("calle",jDat.getString("ca"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionCALLE_D)).setText(jDat.getString("ca"));


                                setDatosDireccion("nex",jDat.getString("nex"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionNEX_D)).setText(jDat.getString("nex"));

                                setDatosDireccion("nin",jDat.getString("nin"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionNIN_D)).setText(jDat.getString("nin"));

                                setDatosDireccion("cp",jDat.getString("cp"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionCP_D)).setText(jDat.getString("cp"));

                                setDatosDireccion("ciudad",jDat.getString("ciu"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionCIU_D)).setText(jDat.getString("ciu"));

                                setDatosDireccion("brick",jDat.getString("brick"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionBRICKId_D)).setText(jDat.getString("brick"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionBRICK_D)).setText(jDat.getString("brick_no"));

                                setDatosDireccion("lat",jDat.getString("lat"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionLat_D)).setText(jDat.getString("lat"));

                                setDatosDireccion("lon",jDat.getString("lon"));
                                ((EditText)AltaDoctores.this.findViewById(R.id.etADFDDireccionLon_D)).setText(jDat.getString("lon"));

                                /*******PAGINA HORARIOS**************/

                                selectPage(3);
                                JSONObject jDataHor = resultado.getJSONArray("dh").getJSONObject(0);

                                // Schedules are applied only when the dh flag in the schedule row
                                // is "1". Otherwise no hor_* or spc key is set, and the check
                                // boxes keep whatever state they had.
                                if(jDataHor.getString("dh").equals("1")){

                                    // Each slot stores the raw string and checks its box only when
                                    // the value is exactly "1".
                                    setDatosHorarios("hor_m_1",jDataHor.getString("hor_m_1"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios1_M)).setChecked((jDataHor.getString("hor_m_1").equals("1")));
                                    setDatosHorarios("hor_t_1",jDataHor.getString("hor_t_1"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios1_T)).setChecked((jDataHor.getString("hor_t_1").equals("1")));
                                    setDatosHorarios("hor_n_1",jDataHor.getString("hor_n_1"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios1_N)).setChecked((jDataHor.getString("hor_n_1").equals("1")));

                                    setDatosHorarios("hor_m_2",jDataHor.getString("hor_m_2"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios2_M)).setChecked((jDataHor.getString("hor_m_2").equals("1")));
                                    setDatosHorarios("hor_t_2",jDataHor.getString("hor_t_2"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios2_T)).setChecked((jDataHor.getString("hor_t_2").equals("1")));
                                    setDatosHorarios("hor_n_2",jDataHor.getString("hor_n_2"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios2_N)).setChecked((jDataHor.getString("hor_n_2").equals("1")));

                                    setDatosHorarios("hor_m_3",jDataHor.getString("hor_m_3"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios3_M)).setChecked((jDataHor.getString("hor_m_3").equals("1")));
                                    setDatosHorarios("hor_t_3",jDataHor.getString("hor_t_3"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios3_T)).setChecked((jDataHor.getString("hor_t_3").equals("1")));
                                    setDatosHorarios("hor_n_3",jDataHor.getString("hor_n_3"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios3_N)).setChecked((jDataHor.getString("hor_n_3").equals("1")));

                                    setDatosHorarios("hor_m_4",jDataHor.getString("hor_m_4"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios4_M)).setChecked((jDataHor.getString("hor_m_4").equals("1")));
                                    setDatosHorarios("hor_t_4",jDataHor.getString("hor_t_4"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios4_T)).setChecked((jDataHor.getString("hor_t_4").equals("1")));
                                    setDatosHorarios("hor_n_4",jDataHor.getString("hor_n_4"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios4_N)).setChecked((jDataHor.getString("hor_n_4").equals("1")));

                                    setDatosHorarios("hor_m_5",jDataHor.getString("hor_m_5"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios5_M)).setChecked((jDataHor.getString("hor_m_5").equals("1")));
                                    setDatosHorarios("hor_t_5",jDataHor.getString("hor_t_5"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios5_T)).setChecked((jDataHor.getString("hor_t_5").equals("1")));
                                    setDatosHorarios("hor_n_5",jDataHor.getString("hor_n_5"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios5_N)).setChecked((jDataHor.getString("hor_n_5").equals("1")));

                                    setDatosHorarios("hor_m_6",jDataHor.getString("hor_m_6"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios6_M)).setChecked((jDataHor.getString("hor_m_6").equals("1")));
                                    setDatosHorarios("hor_t_6",jDataHor.getString("hor_t_6"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios6_T)).setChecked((jDataHor.getString("hor_t_6").equals("1")));
                                    setDatosHorarios("hor_n_6",jDataHor.getString("hor_n_6"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkADFDHorarios6_N)).setChecked((jDataHor.getString("hor_n_6").equals("1")));

                                    // spc is read from the general-data row jDatosP, not the
                                    // schedule row, yet it is set only inside this dh branch.
                                    setDatosHorarios("spc",jDatosP.getString("spc"));
                                    ((CheckBox)AltaDoctores.this.findViewById(R.id.chkSPC)).setChecked((jDatosP.getString("spc").equals("1")));

                                }
                                // Returns to the first page after all four pages have been filled.
                                selectPage(0);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001 "+e.getMessage(),Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(context,"Data es null", Toast.LENGTH_LONG).show();
                    }
                    break;
                // The server's mensaje is always shown. The screen closes only on CBX_OK;
                // otherwise the form stays as it was for another try.
                case 1://REGISTRAR CLIENTES

                    if(data != null) {
                        try {
                            JSONObject oMensaje = this.data.getJSONObject(0);
                            Toast.makeText(this.context, ""+oMensaje.getString("mensaje"), Toast.LENGTH_LONG).show();
                            if (oMensaje.getString("cbx_res").equals("CBX_OK"))
                                AltaDoctores.this.finish();
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(this.context, "Ocurrió un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Unknown event codes ignore the reply.
                default:
                    break;
            }
            super.onPostExecute(params);
        }
    }

}
