/*
 * Records an appointment as an AAC audio file in an MPEG-4 container for the agenda id passed in
 * the launching Intent, while tracking device location, and either uploads the file or registers
 * it in local SQLite for later sync. The record button toggles on isRecording. Starting asks the
 * server for its date and time (CBXConeccion2, evento 6), then ejecutaInicioGrabacion saves a
 * coordinate and opens the recorder. Stopping calls detenGrabacionCodificada and then enviaAudio
 * or GuardaLocal. A start row in CBXSQLite and a preferences entry, both keyed by idAgenda, let
 * onCreate and onResume spot a recording begun earlier. Two AsyncTask inner classes turn key/value
 * lists into GET query strings and handle each JSON reply according to an evento number.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.obvenix.CbxMem;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields that the button handlers, the location listener and the AsyncTask
 * callbacks all read and write on the UI thread; the raw PCM path adds a worker thread that reads
 * isRecording.
 */
public class PlanDeTrabajoGraba extends Activity {

    /**
     * User id taken from the "id" extra; it is sent as the "id", "usuario" or "us" parameter and
     * forwarded to every activity this one starts.
     */
    private String CBX_us = "0";
    /**
     * AudioRecord and its writer thread belong only to the raw PCM path (comienzaGrabacion,
     * stopRecording, writeAudioDataToFile); the MediaRecorder path uses recorderC.
     */
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    /**
     * Decides what the record button does: true means the next press stops. It is also set from a
     * stored start row, and it is the loop condition of writeAudioDataToFile.
     */
    private boolean isRecording = false;
    private CbxMem memoria;

    //MIC PROPERTIES
    private static final int RECORDER_SAMPLERATE = 8000;
    /**
     * Raw capture format is 8000 Hz, one channel, 16-bit PCM, so each sample fills one short.
     */
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * 1024 shorts times 2 bytes per element gives the 2048-byte AudioRecord buffer and the size of
     * each chunk written to the PCM file.
     */
    int BufferElements2Rec = 1024; // want to play 2048 (2K) since 2 bytes we use only 1024
    int BytesPerElement = 2; // 2 bytes in 16bit format

    private Conectividad checaInternet;

    /**
     * Descriptor of the output file opened through the content provider and handed to
     * MediaRecorder.setOutputFile.
     */
    private FileDescriptor fd;

    /**
     * Replaced in onCreate by "A" plus the current milliseconds plus ".mp3". For example, 123
     * gives "A123.mp3". The same name is used for the file, the local audio row and the upload's
     * "archivo" parameter.
     */
    private String nombreA = "NoAudio";
    private MediaRecorder recorderC;
    /**
     * Both set in comienzaGrabacionCodificada. A null contentUri tells onResume and enviaAudio
     * that this instance never opened an output file.
     */
    private File newFile;
    private Uri contentUri;

    /**
     * Zero means no fix yet. citaNoConcretada refuses to send when either value is exactly 0.
     */
    private double latitud = 0,longitud = 0;
    protected LocationManager mLocationManager;

    /**
     * The GPS listener gets an update at most once a second and only after a move of at least 10
     * metres.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000; // milliseconds
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // meters

    /**
     * Both filled from the evento 5 reply. goLista forwards idcl, and its "agendaPrevia" extra
     * carries idAgenda.
     */
    private int idcl = 0;
    private int agendaPrevia = 0;
    private String idAgenda;

    /**
     * Set when the server returned date and time, so comienzaGrabacionCodificada stores the
     * server's values in the start row instead of the device clock.
     */
    private boolean tiemporemoto = false;
    private String fechaRemota = "",horaRemota="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires the three buttons, restores recording state from SQLite, and starts location
        // tracking when permission already exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_de_trabajo_graba);

        checaInternet = new Conectividad(PlanDeTrabajoGraba.this);

        // getExtras() is dereferenced directly, so the launching Intent must carry extras or
        // onCreate throws NullPointerException.
        CBX_us       = getIntent().getExtras().getString("id");
        idAgenda    = getIntent().getExtras().getString("idAgenda");

        // A fresh name per creation. A recording left by an earlier instance is recovered in
        // onResume through the preferences entry, not through this value.
        nombreA = "A"+System.currentTimeMillis()+".mp3";

        try {
            // Keeps the display on so the device does not sleep during a long recording.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // shouldAskPermissions always returns true, so location permission is requested on every
        // creation.
        if (shouldAskPermissions()) {
            askPermissions();
        }

        CBXSQLite consultas = new CBXSQLite(PlanDeTrabajoGraba.this);
        // A non-null result means a start row already exists for this agenda, so the button begins
        // in "stop" mode.
        String[][] inicios = consultas.obtenInicioGrabacion(idAgenda);
        consultas.cerrar();
        if(inicios!=null){
            isRecording = true;
        }

        ((ImageView) findViewById(R.id.btnRec)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Stop branch: the stop image is set, the recorder is stopped, and the file is then
              // uploaded or stored depending on connectivity.
              if(isRecording){

                    ((ImageView) findViewById(R.id.btnRec)).setImageDrawable( getResources().getDrawable(R.drawable.btnta) );
                    // True only if the recorder stopped without throwing and the output file
                    // exists. Otherwise nothing is uploaded or registered and the activity stays
                    // open.
                    boolean exitoso = detenGrabacionCodificada();
                    if(exitoso) {
                        if(checaInternet.verificaConexion()){
                            enviaAudio();
                        }else{
                            GuardaLocal(false);
                        }
                    }else{
                        Toast.makeText(PlanDeTrabajoGraba.this,"Ocurrio un error al finalizar la cita, el archivo no se pudo generar",Toast.LENGTH_LONG).show();
                    }

                }else{

                    try {
                        memoria = new CbxMem();
                        // Start is refused when CbxMem reports less than 100. An exception while
                        // reading memory is only logged, and the start goes ahead.
                        if(memoria.memoriaDisponible(PlanDeTrabajoGraba.this) < 100){
                            Toast.makeText(PlanDeTrabajoGraba.this,"No tienes suficiente memoria RAM libre cierra algunas aplicaciones para iniciar la cita",Toast.LENGTH_LONG).show();
                            Log.d("CBX_debug", "No tenemos memoria suficiente no permitimos la cita");
                            return;
                        }else{
                            Log.d("CBX_debug", "Pasa la validacion de la memoria sin problemas");
                        }
                    } catch (Exception e) {
                        Log.d("CBX_debug", "Error al leer la memoria"+e.getMessage());

                    }

                    ((ImageView)findViewById(R.id.btnNC)).setVisibility(View.GONE);
                    ((ImageView)findViewById(R.id.btnCNC)).setVisibility(View.GONE);

                    // The "not concluded" and "new appointment" buttons are hidden before the
                    // recording starts. ejecutaInicioGrabacion then runs either directly (offline)
                    // or from the evento 6 reply.
                    obtenHoraRemota();
                }
            }
        });

        ((ImageView) findViewById(R.id.btnNC)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading the doctor list needs the server, so the request is sent only when
                // verificaConexion reports a connection.
                if(checaInternet.verificaConexion()){
                    nuevaCita();
                }else{
                    Toast.makeText(PlanDeTrabajoGraba.this,"Necesitas una conexion activa con internet para este proceso.",Toast.LENGTH_LONG).show();
                }
            }
        });

        ((ImageView) findViewById(R.id.btnCNC)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PlanDeTrabajoGraba.this,"La cita no se concreto",Toast.LENGTH_LONG).show();
                // The toast appears before the request is sent, whatever the server later answers.
                citaNoConcretada();
            }
        });

        // Restores the stop image when a start row was found above.
        if(isRecording){
            ((ImageView) findViewById(R.id.btnRec)).setImageDrawable( getResources().getDrawable(R.drawable.btnta) );
        }

        // Assigned before the permission check below, so onDestroy can call removeUpdates even
        // when tracking was never started.
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Without either location permission, onCreate ends here: coordinates stay 0 and no
        // listener is registered until the activity is created again.
        if ( checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ){
            Toast.makeText(PlanDeTrabajoGraba.this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.",Toast.LENGTH_LONG).show();
            return;
        }
        // Seeds coordinates from the last network fix, then lets GPS updates overwrite them
        // through mLocationListener.
        obtenCoordenadasRecientes();
        mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
    }

    /**
     * Without internet, recording starts at once and tiemporemoto stays false, so the start row
     * uses the device clock. With internet, getFechaHora is requested as evento 6 with a visible
     * progress dialog.
     */
    private void obtenHoraRemota() {

        Conectividad verificaInternet = new Conectividad(PlanDeTrabajoGraba.this);
        boolean hayInternet = verificaInternet.verificaConexion();
        if(!hayInternet){
            ejecutaInicioGrabacion();
        }else{

            //cargar lista remota
            List params = new ArrayList<AbstractMap.SimpleEntry>();
                params.add(new AbstractMap.SimpleEntry("proceso", "getFechaHora"));
                params.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));

            new CBXConeccion2(PlanDeTrabajoGraba.this, params, "Obteniendo datos para el inicio de la venta", 6, true).execute();

        }

    }

    /**
     * Sends a GET request whose query string is built in onPreExecute, fetches a JSONArray in the
     * background with ConectorHttpJSON, and in onPostExecute reacts to the first element according
     * to evento. This activity uses events 1 (guardaCRemota), 5 (citaNoConcretada) and 6
     * (obtenHoraRemota).
     */
    public class CBXConeccion2 extends AsyncTask<Void, Void, Void> {
        /**
         * The base URL ends in '?' and gets parameters appended, so each instance builds its URL
         * once and is meant for one execute().
         */
        private String url = "https://servicio.example/ws/cliente/ws.php?";
        /// DATOS
        private int evento = 0;
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        private JSONArray data;
        private String mensaje;
        /**
         * When false, the ProgressDialog is created but never shown or dismissed.
         */
        private boolean visible = false;


        public CBXConeccion2(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean visible) {
            this.parametros = parametros;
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

            // The first pair gets no '&'. For example,
            // [("proceso","getFechaHora"),("usuario","7")] gives
            // "...?proceso=getFechaHora&usuario=7". URLEncoder form-encodes, so a space becomes
            // '+'. A pair whose encoding throws is skipped.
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
        } // end onPreExecute method

        @Override
        protected Void doInBackground(Void... unused) {

            ConectorHttpJSON cc = new ConectorHttpJSON(url);
            try {
                // Any exception leaves data null. Every case below treats null as "do nothing", so
                // a failed request leaves the UI unchanged.
                data = cc.execute();

            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        } // end doInBackground method

        @Override
        public void onPostExecute(Void unused) {
            if (visible) {
                pd.dismiss();
            }
            JSONObject datos;

            // Only element 0 of the array is read. Its "cbx_res" field equals "CBX_OK" on success,
            // and "mensaje" carries the text shown to the user.
            switch (evento) {
                case 1: //guarda coordenada remota
                    if (data == null) {

                    } else {
                        try {
                            datos = data.getJSONObject(0);

                            // Reply to guardaCRemota: success is only logged, a rejection shows
                            // the server's message. A missing key throws JSONException and shows
                            // E-001.
                            if (datos.getString("cbx_res").equals("CBX_OK")) {
                                Log.d("CBX_debug","ejecutado OK");
                            }else{
                                Toast.makeText(context,""+datos.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 2:
                    if (data == null) {

                    } else {
                        try {
                            datos = data.getJSONObject(0);

                            if (datos.getString("cbx_res").equals("CBX_OK")) {

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 5: //cita no concretada
                    if (data == null) {

                    } else {
                        try {
                            datos = data.getJSONObject(0);

                                if (datos.getString("cbx_res").equals("CBX_OK")) {
                                    // On success, idcl and the returned id are stored before
                                    // goLista finishes this activity. The server message toast is
                                    // shown in both outcomes, after goLista when it succeeds.
                                    idcl = datos.getInt("idcl");
                                    agendaPrevia = datos.getInt("id");
                                    goLista();
                                }
                                Toast.makeText(context, "" + datos.getString("mensaje"), Toast.LENGTH_LONG).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-005",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6: //fecha y hora remotas para el inicio de la grabacion
                    if (data == null) {

                    } else {

                        try {
                            datos = data.getJSONObject(0);
                            if (datos.getString("cbx_res").equals("CBX_OK")) {

                                // After a parsed reply the recording starts in every branch: with
                                // the server's date and time on CBX_OK, and with cleared values
                                // and tiemporemoto false on rejection or on a JSON error.
                                fechaRemota =  datos.getString("fecha");
                                horaRemota =  datos.getString("hora");
                                tiemporemoto = true;
                                ejecutaInicioGrabacion();

                            }else{
                                tiemporemoto = false;
                                fechaRemota = "";
                                horaRemota = "";
                                ejecutaInicioGrabacion();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            tiemporemoto = false;
                            fechaRemota = "";
                            horaRemota = "";
                            ejecutaInicioGrabacion();
                        }

                    }
                    break;
            }

            super.onPostExecute(unused);
        }

    }


    /**
     * The coordinate is saved locally before the recorder opens, so the row exists even if
     * comienzaGrabacionCodificada then fails and resets the button.
     */
    private void ejecutaInicioGrabacion() {
        ((ImageView) findViewById(R.id.btnRec)).setImageDrawable( getResources().getDrawable(R.drawable.btnta) );
        Toast.makeText(PlanDeTrabajoGraba.this,"Cita iniciada vuelve a presionar el boton para detenerla",Toast.LENGTH_LONG).show();
        guardaCoordenada();
        comienzaGrabacionCodificada();
    }

    /**
     * Unconditional, so askPermissions runs on every onCreate.
     */
    protected boolean shouldAskPermissions() {
        return true;
    }

    /**
     * Asks for fine and coarse location with request code 200. The answer arrives asynchronously,
     * so the permission check later in onCreate still sees the state from before the user answers.
     */
    protected void askPermissions() {

        String[] permissions = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
        };
        int requestCode = 200;
        requestPermissions(permissions, requestCode);

    }

    /**
     * Uses the network provider's cached fix and does not wait for a new one. A null result keeps
     * the previous values, which start at 0.
     */
    private void obtenCoordenadasRecientes(){
        if( mLocationManager != null ){
            if ( ActivityCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ){
                Toast.makeText(PlanDeTrabajoGraba.this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.",Toast.LENGTH_LONG).show();
                return;
            }
            Location l = mLocationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
            if( l != null ){
                latitud = l.getLatitude();
                longitud = l.getLongitude();
                Log.d("CBX_debug", "Arrancamos con coordenadas :O ("+latitud+","+longitud+")");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens a confirmation dialog, and this handler returns without calling super
        // for it, so the dialog decides whether the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d(getClass().getName(), "back button pressed");
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setTitle("Salir")
                    .setMessage("¿Realmente quieres salir de la cita?")
                    .setCancelable(false)
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                            // Connectivity is read before stopping. A failed stop shows an error
                            // and finishes without saving. A successful stop uploads when online
                            // or registers locally when offline, and each of those paths leaves
                            // the screen itself.
                            if(isRecording){

                                boolean tieneInternet = checaInternet.verificaConexion();
                                if(tieneInternet){
                                    boolean exitoso = detenGrabacionCodificada();
                                    if(!exitoso) {
                                        Toast.makeText(PlanDeTrabajoGraba.this,"Ocurrio un error al finalizar la cita, el archivo no se pudo generar",Toast.LENGTH_LONG).show();
                                        finish();
                                        return;
                                    }
                                    enviaAudio();
                                }else{
                                    boolean exitoso = detenGrabacionCodificada();
                                    if(!exitoso) {
                                        Toast.makeText(PlanDeTrabajoGraba.this,"Ocurrio un error al finalizar la cita, el archivo no se pudo generar",Toast.LENGTH_LONG).show();
                                        finish();
                                        return;
                                    }
                                    GuardaLocal(false);
                                }


                            }else{
                                finish();
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Do nothing
                        }
                    });
            alertbox.create().show();

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Only onLocationChanged updates the coordinates; the other callbacks log the current values.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            latitud = location.getLatitude();
            longitud = location.getLongitude();
            Log.d("CBX_debug", "LManager ("+latitud+","+longitud+")");
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("CBX_debug", "LManager CH ("+latitud+","+longitud+")");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("CBX_debug", "LManager EN ("+latitud+","+longitud+")");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("CBX_debug", "LManager DIS ("+latitud+","+longitud+")");
        }
    };

    @Override
    public void onStop() {
        Log.d("CBX_debug","La aplicacion se cierra tenemos que respaldar la cita...");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops GPS updates so the listener does not outlive the activity.
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    /**
     * Writes the current coordinates as text. With no fix, a double 0 becomes "0.0". Exceptions
     * are swallowed so a storage failure does not block the recording start.
     */
    private void guardaCoordenada() {
        try{
            CBXSQLite guarda = new CBXSQLite(PlanDeTrabajoGraba.this);
            guarda.guardaCoordenadaAudioLocal(idAgenda,latitud+"",longitud+"");
            guarda.cerrar();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the coordinates as evento 1 of CBXConeccion2 with no dialog. It runs as its own
     * request, independent of the audio upload that enviaAudio starts afterwards.
     */
    private void guardaCRemota(){
        List updateParams = new ArrayList<AbstractMap.SimpleEntry>();
        updateParams.add( new AbstractMap.SimpleEntry("proceso","guardaCgrabacion") );
        updateParams.add( new AbstractMap.SimpleEntry("id","" + CBX_us) );
        updateParams.add( new AbstractMap.SimpleEntry("idAgenda","" + idAgenda) );
        updateParams.add( new AbstractMap.SimpleEntry("latitud","" + latitud) );
        updateParams.add( new AbstractMap.SimpleEntry("longitud","" + longitud) );
        new CBXConeccion2( PlanDeTrabajoGraba.this, updateParams, "guardado de coordenada", 1, false ).execute();
    }

    /**
     * Either coordinate being exactly 0 is read as "no fix" and blocks the request. Otherwise it
     * goes out as evento 5, whose reply may open NuevaCitaNC.
     */
    private void citaNoConcretada() {
        if(latitud == 0 || longitud ==0){
            Toast.makeText(PlanDeTrabajoGraba.this,"No tenemos coordenadas intenta mas tarde y asegurate de tener activo el GPS",Toast.LENGTH_LONG).show();
            return;
        }
        List updateParams = new ArrayList<AbstractMap.SimpleEntry>();
        updateParams.add( new AbstractMap.SimpleEntry("proceso","citaSinConcretar") );
        updateParams.add( new AbstractMap.SimpleEntry("id","" + CBX_us) );
        updateParams.add( new AbstractMap.SimpleEntry("idAgenda","" + idAgenda) );
        updateParams.add( new AbstractMap.SimpleEntry("latitud","" + latitud) );
        updateParams.add( new AbstractMap.SimpleEntry("longitud","" + longitud) );
        new CBXConeccion2( PlanDeTrabajoGraba.this, updateParams, "Cita no concretada", 5, true ).execute();
    }

    /**
     * finish() only marks this activity to close, so startActivity after it still runs and the
     * menu opens with the user id.
     */
    private void goHome() {
        finish();
        Intent home = new Intent(PlanDeTrabajoGraba.this, MenuPrincipal.class);
        home.putExtra("id", CBX_us);
        startActivity(home);
    }

    /**
     * Opens NuevaCitaNC with the user, the client id from the evento 5 reply and the current
     * agenda as "agendaPrevia", all as strings.
     */
    private void goLista() {
        finish();
        Intent home = new Intent(PlanDeTrabajoGraba.this, NuevaCitaNC.class);
        home.putExtra("id", ""+CBX_us);
        home.putExtra("idcl",""+idcl);
        home.putExtra("agendaPrevia",""+idAgenda);
        startActivity(home);
    }

    /**
     * Auto is true when called after a failed upload in CBXConeccion, so the toast is posted to
     * the UI thread. The row stores the audio file name against the agenda so it can be synced
     * later.
     */
    private void GuardaLocal(boolean auto){

        // Registers the audio name for this agenda so it can be synced later, then clears
        // isRecording, finishes and opens the main menu.
        CBXSQLite registra = new CBXSQLite(PlanDeTrabajoGraba.this);
        registra.debugAudios();
        registra.guardaRegistroAudio(idAgenda,nombreA);
        registra.debugAudios();
        registra.cerrar();
        if(auto){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PlanDeTrabajoGraba.this,"Cita guardada correctamente en telefono, no olvides sincronizarla",Toast.LENGTH_LONG).show();
                }
            });

        }else{
            Toast.makeText(PlanDeTrabajoGraba.this,"Cita guardada correctamente en telefono, no olvides sincronizarla",Toast.LENGTH_LONG).show();
        }
        isRecording = false;
        finish();
        Intent home = new Intent(PlanDeTrabajoGraba.this, MenuPrincipal.class);
        home.putExtra("id", CBX_us);
        startActivity(home);

    }

    @Override
    public void onResume(){
        // Runs after onCreate and on every return to the foreground, reloading the start row each
        // time.
        super.onResume();
        try{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch(Exception e){
            e.printStackTrace();
        }

        // The start row survives process death, so a new instance finds it here even though its
        // own recorder and contentUri are null.
        CBXSQLite consultas = new CBXSQLite(PlanDeTrabajoGraba.this);
        String[][] inicios = consultas.obtenInicioGrabacion(idAgenda);
        consultas.cerrar();
        if(inicios!=null){
            isRecording = true;
        }

        if(isRecording){
            // A start row with no content URI means the instance that opened the file is gone. The
            // name of the file it recorded is registered for later sync, and the button returns to
            // its idle image.
            if(contentUri==null){
                //error no tenemos ruta
                ((ImageView) findViewById(R.id.btnRec)).setImageDrawable( getResources().getDrawable(R.drawable.btnga,getApplicationContext().getTheme()) );
                try{
                    // In a new instance recorderC is null and the call throws; the empty catch
                    // lets the recovery continue either way.
                    recorderC.stop();
                }catch (Exception e){}

                CBXSQLite registra = new CBXSQLite(PlanDeTrabajoGraba.this);
                registra.debugAudios();
                // The name saved in preferences at start time identifies the file that was
                // actually recorded. The current nombreA is only the fallback when no entry exists
                // for this agenda.
                registra.guardaRegistroAudio(idAgenda,getPreferences(MODE_PRIVATE).getString(idAgenda,nombreA));
                registra.debugAudios();
                registra.cerrar();

                Toast.makeText(PlanDeTrabajoGraba.this,"Se ha cerrado tu aplicacion de manera inesperada.",Toast.LENGTH_LONG).show();

                // Resets the toggle so the next press starts a new recording instead of trying to
                // stop a recorder this instance never had.
                isRecording = false;
            }else{
                ((ImageView) findViewById(R.id.btnRec)).setImageDrawable( getResources().getDrawable(R.drawable.btnta,getApplicationContext().getTheme()) );
            }
        }
    }



    /**
     * MediaRecorder needs its calls in this order: source, output format, output file, encoder,
     * prepare, start. A call out of order throws IllegalStateException, which the catch below
     * turns into the error toast.
     */
    private void comienzaGrabacionCodificada(){
        try{

            recorderC = new MediaRecorder();
            recorderC.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorderC.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // getExternalFilesDir is the app's own directory on shared storage and can be null
            // when storage is unavailable. The NullPointerException from getPath then ends up in
            // the catch.
            File dir = PlanDeTrabajoGraba.this.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            Log.d("CBX",dir.getPath());
            newFile = new File(dir, nombreA);

            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for this app. A file outside its configured paths makes getUriForFile
            // throw, which is caught below.
            Uri fileUri = FileProvider.getUriForFile(PlanDeTrabajoGraba.this, getApplicationContext().getPackageName()+".provider", newFile);
            contentUri = fileUri;

            if(contentUri == null){

                isRecording = false;
                ((ImageView) findViewById(R.id.btnRec)).setImageDrawable( getResources().getDrawable(R.drawable.btnga,getApplicationContext().getTheme()) );
                Toast.makeText(PlanDeTrabajoGraba.this,"Ocurrio un error al inicializar la cita verifica que hayas aceptado el permiso para escribir archivos y tengas espacio suficiente", Toast.LENGTH_LONG).show();
                return;
            }
            Log.d("CBX",contentUri.toString());
            // Opens the file in write mode through the content resolver; the descriptor, not a
            // path, is what the recorder writes to.
            ParcelFileDescriptor descr = getContentResolver().acquireContentProviderClient(contentUri).openFile(contentUri, "w");
            fd = descr.getFileDescriptor();

            recorderC.setOutputFile(fd);
            recorderC.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorderC.prepare();
            recorderC.start();


            // Set only after start() succeeds, so any earlier exception leaves the toggle in start
            // mode.
            isRecording = true;

            CBXSQLite consultas = new CBXSQLite(PlanDeTrabajoGraba.this);
            // The server date and time are used only when the evento 6 reply succeeded and both
            // strings are non-empty; otherwise the single-argument overload is used.
            if(tiemporemoto){
                if(!fechaRemota.equals("") && !horaRemota.equals("")){
                    consultas.guardaInicioGrabacion(idAgenda,fechaRemota,horaRemota);
                }else{
                    consultas.guardaInicioGrabacion(idAgenda);
                }
            }else{
                consultas.guardaInicioGrabacion(idAgenda);
            }

            consultas.cerrar();
            // commit() writes synchronously, so the idAgenda-to-file-name mapping exists before
            // anything can kill the process, and onResume in a later instance can recover it.
            getPreferences(MODE_PRIVATE).edit().putString(idAgenda, nombreA).commit();

        }catch(Exception e){
            // The start row and preferences entry are written after start(), so a failure before
            // that point leaves neither behind.
            e.printStackTrace();
            isRecording = false;
            ((ImageView) findViewById(R.id.btnRec)).setImageDrawable( getResources().getDrawable(R.drawable.btnga,getApplicationContext().getTheme()) );
            Toast.makeText(PlanDeTrabajoGraba.this,"Ocurrio un error al inicializar la cita", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when stop() succeeds and the output file exists. stop() throws when
     * recorderC is null or the recorder has no valid recording, and that also yields false.
     */
    private boolean detenGrabacionCodificada(){
        try{
            recorderC.stop();
            boolean existe = newFile.exists();
            // Re-applies the keep-screen-on flag, so the screen stays awake while the upload or
            // local save that follows runs.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            isRecording = false;
            return existe;

        }catch(Exception e){
            Toast.makeText(PlanDeTrabajoGraba.this, "Ocurrio un error al finalizar la cita: "+e.toString(), Toast.LENGTH_LONG).show();
            isRecording = false;
            return false;
        }
    }

    private void pausaGrabacionCodificada() {
    }

    /**
     * Works like CBXConeccion2, but its background step sends newFile, nombreA and idAgenda
     * through ConectorHttpPost on every event. Evento 1 is the audio upload; events 2 to 4 load
     * doctors, save a doctor and create an agenda event.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        private String url = "https://servicio.example/ws/cliente/wsAudio.php?";
        private String url2 = "https://servicio.example/ws/cliente/ws.php?";
        /// DATOS
        private int evento = 0;
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        private JSONArray data;
        private String mensaje;
        private boolean visible = false;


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
            if (visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                // Not cancelable, so the user cannot dismiss the dialog while the file upload
                // runs.
                pd.setCancelable(false);
                pd.show();
            }
            // Events above 1 switch to the general service URL; evento 1 keeps the audio upload
            // URL. The swap happens before parameters are appended.
            if(evento>1){
                url =  url2;
            }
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
        } // end onPreExecute method

        @Override
        protected Void doInBackground(Void... unused) {
            Log.d("CBWS","evento "+evento);
            ConectorHttpPost conr = new ConectorHttpPost(url);
            try {
                // Every evento sends the audio file and agenda along with the request. A network
                // exception leaves data null, so onPostExecute registers the recording locally.
                data = conr.execute(newFile,nombreA,"agenda",idAgenda,PlanDeTrabajoGraba.this);
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();

                // doInBackground runs on a worker thread, so the toast is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PlanDeTrabajoGraba.this,"Ocurrio un problema de conexion, debes reintentar subir la cita mas tarde",Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        } // end doInBackground method

        @Override
        public void onPostExecute(Void unused) {

            if (visible) {
                pd.dismiss();
            }
            JSONObject datos;
            switch (evento) {
                case 1: //guarda final
                    // A failed upload falls back to local storage. GuardaLocal then finishes the
                    // activity and opens the menu.
                    if (data == null) {
                        Toast.makeText(context,"Ocurrio un problema al subir la cita se almacena en local para sincronizar despues",Toast.LENGTH_LONG).show();
                        GuardaLocal(true);
                    } else {
                        try {
                            datos = data.getJSONObject(0);

                            // On success the local audio row for this agenda is deleted so it is
                            // not synced again, and the visit form opens with the user and agenda
                            // ids.
                            if (datos.getString("cbx_res").equals("CBX_OK")) {
                                new CBXSQLite(PlanDeTrabajoGraba.this);
                                CBXSQLite borraAudioRegistro = new CBXSQLite(PlanDeTrabajoGraba.this);
                                borraAudioRegistro.borraRegistroAudio(idAgenda);
                                borraAudioRegistro.cerrar();

                                finish();
                                Intent home = new Intent(PlanDeTrabajoGraba.this, FormularioVisita.class);
                                home.putExtra("id", CBX_us);
                                home.putExtra("idAgenda", idAgenda);
                                startActivity(home);


                            }else{
                                // A server rejection or a JSON error also keeps the recording
                                // locally, with the same finish-and-menu flow.
                                Toast.makeText(context,""+datos.getString("mensaje"),Toast.LENGTH_LONG).show();
                                GuardaLocal(false);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                            GuardaLocal(false);
                        }
                    }
                    break;
                case 2: //carga doctores
                    if (data == null) {

                    } else {
                        try {
                            datos = data.getJSONObject(0);

                            if (datos.getString("cbx_res").equals("CBX_OK")) {

                                // Builds parallel arrays from every element: the "no" field for
                                // display and the "id" field for the agenda request, at the same
                                // index.
                                int tam = data.length();
                                final String[] meds = new String[tam];
                                final int[] idMeds = new int[tam];
                                for (int i = 0; i < tam; i++) {
                                    JSONObject jo = data.getJSONObject(i);
                                    meds[i] = jo.getString("no");
                                    idMeds[i] = jo.getInt("id");
                                }

                                final DialogClientes dc = new DialogClientes(PlanDeTrabajoGraba.this, meds);
                                dc.list.setOnItemClickListener( new AdapterView.OnItemClickListener(){
                                    @Override
                                    public void onItemClick( AdapterView<?> parent, View arg1, int position, long id ){
                                        dc.dismiss();
                                        // The clicked text is looked up in meds again, so the
                                        // index refers to the server's order even if the dialog's
                                        // list differs. Duplicate names map to the first match.
                                        int posicion = Arrays.asList(meds).indexOf(dc.list.getItemAtPosition(position));
                                        // Index 0 of the server list opens the new-doctor dialog;
                                        // any other index creates an agenda event for that
                                        // doctor's id.
                                        if(posicion != 0){

                                            guardaNuevoEventoAgenda(idMeds[posicion]);

                                        }else{

                                            muestraDialogoNuevoDoctor();

                                        }
                                    }
                                } );
                                dc.show();

                            }else{
                                Toast.makeText(context,""+datos.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 3: //guarda doctores
                    if (data == null) {

                    } else {
                        try {
                            datos = data.getJSONObject(0);

                            if (datos.getString("cbx_res").equals("CBX_OK")) {

                                // The id of the newly saved doctor feeds straight into
                                // guardaNuevoEventoAgenda, which sends evento 4.
                                guardaNuevoEventoAgenda(datos.getInt("id"));

                            }

                            Toast.makeText(context,""+datos.getString("mensaje"),Toast.LENGTH_LONG).show();



                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 4: //crea evento a agenda vacia
                    if (data == null) {

                    } else {
                        try {
                            datos = data.getJSONObject(0);

                            if (datos.getString("cbx_res").equals("CBX_OK")) {
                                // Replaces the current agenda id, so later start rows, preferences
                                // entries and uploads use the new agenda.
                                idAgenda = datos.getString("id");
                                Log.d("CBXWS","Nuevo idAgenda="+idAgenda);
                            }
                            Toast.makeText(context, "" + datos.getString("mensaje"), Toast.LENGTH_LONG).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }

            super.onPostExecute(unused);
        }
    }

    /**
     * isRecording is cleared before stop() so the writer loop in writeAudioDataToFile ends after
     * its current read. Nothing happens when recorder is null.
     */
    private void stopRecording() {
        if (null != recorder) {
            isRecording = false;
            recorder.stop();
            recorder.release();
            recorder = null;
            recordingThread = null;
        }
    }

    /**
     * Requests the doctor list as evento 2; the reply opens DialogClientes.
     */
    private void nuevaCita() {

        List data = new ArrayList<AbstractMap.SimpleEntry>();

        data.add(new AbstractMap.SimpleEntry("proceso", "cargaDoctores"));
        data.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));

        new CBXConeccion(PlanDeTrabajoGraba.this, data, "Cargando doctores...", 2, true).execute();
    }

    private void muestraDialogoNuevoDoctor() {
        View dialogo = LayoutInflater.from(PlanDeTrabajoGraba.this).inflate(R.layout.dialogo_nuevo_doctor,null);

        final AlertDialog.Builder dat = new AlertDialog.Builder(PlanDeTrabajoGraba.this);
        dat.setView(dialogo);

        final EditText noND = (EditText)dialogo.findViewById(R.id.etNoND);
        final EditText apND = (EditText)dialogo.findViewById(R.id.etApND);
        final EditText amND = (EditText)dialogo.findViewById(R.id.etAmND);

        dat.setTitle("Nuevo Doctor");

        dat.setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if(checaInternet.verificaConexion()){
                            String nombreD = noND.getText().toString().trim();
                            String apellidoPaternoD = apND.getText().toString().trim();
                            String apellidoMaternoD = amND.getText().toString().trim();

                            // The input is rejected only when all three trimmed fields are shorter
                            // than 3 characters. For example, "Ana","","" passes, while
                            // "Al","Po","" is rejected.
                            if(nombreD.length() < 3 && apellidoPaternoD.length() < 3 && apellidoMaternoD.length() < 3){
                                Toast.makeText(PlanDeTrabajoGraba.this,"Debes capturar el nombre del medico y debe contener al menos 3 caracteres.",Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The untrimmed field texts are what get sent.
                            guardaNuevoDoctor(noND.getText().toString(),apND.getText().toString(),amND.getText().toString());

                        }else{
                            Toast.makeText(PlanDeTrabajoGraba.this,"Necesitas una conexion activa con internet para este proceso.",Toast.LENGTH_LONG).show();
                        }

                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        dat.create().show();
    }

    /**
     * Evento 3 creates the doctor; its reply then creates an agenda event for the returned id.
     */
    private void guardaNuevoDoctor(String no,String ap,String am) {

        List data = new ArrayList<AbstractMap.SimpleEntry>();
        data.add(new AbstractMap.SimpleEntry("proceso", "guardaDoctor"));
        data.add(new AbstractMap.SimpleEntry("us", "" + CBX_us));
        data.add(new AbstractMap.SimpleEntry("no", no));
        data.add(new AbstractMap.SimpleEntry("ap", ap));
        data.add(new AbstractMap.SimpleEntry("am", am));

        new CBXConeccion(PlanDeTrabajoGraba.this, data, "Guardando doctor...", 3, true).execute();
    }

    /**
     * Evento 4 with the client id as "icl"; a successful reply replaces idAgenda.
     */
    private void guardaNuevoEventoAgenda(int cl) {

        List data = new ArrayList<AbstractMap.SimpleEntry>();
        data.add(new AbstractMap.SimpleEntry("proceso", "guardaAgenda"));
        data.add(new AbstractMap.SimpleEntry("us", "" + CBX_us));
        data.add(new AbstractMap.SimpleEntry("icl", "" + cl));
        new CBXConeccion(PlanDeTrabajoGraba.this, data, "Creando cita...", 4, true).execute();

    }

    /**
     * Coordinates are sent first as their own request, so they reach the server even when the
     * checks below stop the upload. In that case nothing is saved locally and the activity stays
     * open.
     */
    private void enviaAudio(){

        guardaCRemota();

        CBXSQLite consultas = new CBXSQLite(PlanDeTrabajoGraba.this);
        // Read before the upload so the start date and time can go along with the file.
        String[][] inicios = consultas.obtenInicioGrabacion(idAgenda);
        consultas.cerrar();

        if(contentUri==null){
            //error no tenemos ruta
            Toast.makeText(PlanDeTrabajoGraba.this,"Ocurrio un error al leer el archivo de la cita verifica que hayas aceptado el permiso para leer y escribir archivos.",Toast.LENGTH_LONG).show();
            return;
        }

        if (!newFile.exists()) {

            //error no tenemos archivo
            Toast.makeText(PlanDeTrabajoGraba.this,"Ocurrio un error al leer el archivo de la cita verifica que hayas aceptado el permiso para leer y escribir archivos.",Toast.LENGTH_LONG).show();
            return;
        }

        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String location = contentUri.getPath();

        java.util.List updateParams = new ArrayList<AbstractMap.SimpleEntry>();
        updateParams.add(new AbstractMap.SimpleEntry("id", "" + CBX_us));
        updateParams.add(new AbstractMap.SimpleEntry("idAgenda", "" + idAgenda));
        updateParams.add(new AbstractMap.SimpleEntry("archivo", "" + nombreA));
        // When a start row exists, the first row's first two columns are sent as "fig" and "hig";
        // otherwise the upload goes without them.
        if(inicios!=null){
            if(inicios.length!=0){
                updateParams.add(new AbstractMap.SimpleEntry("fig", "" + inicios[0][0]));
                updateParams.add(new AbstractMap.SimpleEntry("hig", "" + inicios[0][1]));
            }
        }

        // Evento 1 uses the audio upload URL and a non-cancelable dialog; the reply decides
        // between the visit form and local storage.
        new CBXConeccion(PlanDeTrabajoGraba.this, updateParams, "Subiendo cita", 1, true).execute();

    }

    /**
     * Public way for other code holding this activity to close it.
     */
    public void cierraActividad() {
        finish();
    }

    /**
     * Raw PCM capture at 8000 Hz mono 16-bit with a 2048-byte buffer. A named worker thread drains
     * the microphone into a file until isRecording turns false.
     */
    private void comienzaGrabacion() {
        AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

        // lets the mic starts real time capture
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                RECORDER_SAMPLERATE, RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING, BufferElements2Rec * BytesPerElement);


        recorder.startRecording();

        //we save in boolean the recording state
        isRecording = true;


        // starting the thread
        recordingThread = new Thread(new Runnable() {

            public void run() {
                writeAudioDataToFile();
            }
        }, "AudioRecorder Thread");
        recordingThread.start();
    }


    //convert short to byte
    private byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;

    }

    /**
     * Loops while isRecording. Each pass reads up to 1024 shorts, converts them and writes 2048
     * bytes to a fixed path as headerless PCM, then closes the stream when the flag clears.
     */
    private void writeAudioDataToFile() {
        short sData[] = new short[BufferElements2Rec];

        FileOutputStream os = null;
        try {
            os = new FileOutputStream("/sdcard/voice8K16bitmono.pcm");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        while (isRecording) {
            // gets the voice output from microphone to byte format

            recorder.read(sData, 0, BufferElements2Rec);
            System.out.println("Short wirting to file" + sData.toString());
            try {
                // writes the data to file from buffer stores the voice buffer
                byte bData[] = short2byte(sData);

                // Always writes the full buffer length, regardless of how many samples read()
                // actually returned.
                os.write(bData, 0, BufferElements2Rec * BytesPerElement);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
