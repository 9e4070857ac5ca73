/*
 * Records spoken comments for one agenda entry and then uploads them, with a single button that
 * starts and stops recording. On start it checks free memory through CbxMem and, when a connection
 * is available, asks the server for its date and time with CBXConeccion2 (event 6). Recording
 * begins whatever that request returns. The recorder writes AAC audio in an MPEG-4 container to a
 * file in the app's external podcasts folder, reached through a FileProvider URI. On stop, a file
 * that exists is uploaded with CBXConeccion (event 1) when online; otherwise, or when the server
 * does not answer CBX_OK, it is stored locally for a later retry. The fields isRecording, newFile,
 * contentUri, nombreA and the remote date and time carry state between these callbacks, so
 * recording must be started before it is stopped or uploaded.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obvenix.CbxMem;

import java.io.File;
import java.io.FileDescriptor;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extras "id" and "idAgenda" from the launching Intent are forwarded to every server request and
 * to MenuPrincipal when the screen is left.
 */
public class AudioCNC extends Activity {
    /**
     * A new recorder is built for each start in comienzaGrabacionCodificada;
     * detenGrabacionCodificada stops it.
     */
    private MediaRecorder recorderC;
    private Button graba;
    private Conectividad checaInternet;
    private String CBX_us = "";
    private String idAgenda = "";
    /**
     * The default is replaced in onCreate, so each instance of this screen reuses one file name
     * for every recording it makes.
     */
    private String nombreA = "NoAudio";
    /**
     * Decides whether a button press stops the current recording or begins a new one; it becomes
     * true only after recorderC.start() succeeds.
     */
    private boolean isRecording=false;
    /**
     * newFile and contentUri are set when recording starts; enviaAudio refuses to upload if either
     * is unusable.
     */
    private File newFile;
    private Uri contentUri;
    private FileDescriptor fd;

    /**
     * Set only by the event 6 handler; the remote date and time are used only when this is true
     * and both strings are non-empty.
     */
    private boolean tiemporemoto = false;

    private String fechaRemota = "";
    private String horaRemota = "";

    private CbxMem memoria;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_cnc);
        checaInternet = new Conectividad(this);
        // The Intent must carry extras, because getExtras() returns null when it has none and
        // these calls would then throw.
        CBX_us = getIntent().getExtras().getString("id");
        idAgenda =  getIntent().getExtras().getString("idAgenda");
        Log.d("CBX_debug","AGENDA="+idAgenda);
        // The name is built from the current time in milliseconds, so a clock reading of 12345
        // gives "A12345.mp3".
        nombreA = "A"+System.currentTimeMillis()+".mp3";
        graba = (Button) findViewById(R.id.graba);

        graba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isRecording){
                    //Detenemos la grabacion
                    graba.setText("Grabar comentarios");
                    // An upload or local save is attempted only when the recorder stopped cleanly
                    // and the file is on disk.
                    if(detenGrabacionCodificada()){
                        if(checaInternet.verificaConexion()){
                            enviaAudio();
                        }else{
                            GuardaLocal(false);
                        }
                    }else{
                        Toast.makeText(AudioCNC.this,"Ocurrio un error al finalizar la cita, el archivo no se pudo generar",Toast.LENGTH_LONG).show();
                    }
                }else{
                    try{
                        memoria = new CbxMem();
                        double mem = memoria.memoriaDisponible(AudioCNC.this);
                        // Starting is refused below 100.0. If reading memory throws, the catch
                        // only logs, and recording still starts.
                        if(mem<100.0){
                            Toast.makeText(AudioCNC.this,"No tienes suficiente memoria RAM libre cierra algunas aplicaciones para iniciar la cita",Toast.LENGTH_LONG).show();
                            Log.d("CBX_debug","No tenemos memoria suficiente no permitimos la cita");
                            return;
                        }else{
                            Log.d("CBX_debug","Pasa la validacion de la memoria sin problemas");
                        }
                    }catch (Exception e){
                        Log.d("CBX_debug","Error al leer la memoria"+e.getMessage());
                    }

                    //Iniciamos la grabacion
                    obtenHoraRemota();
                }
            }
        });
    }

    /**
     * Without a connection, recording starts at once with the remote-time fields left as they
     * already are; they are empty until event 6 has set them.
     */
    private void obtenHoraRemota(){
        Conectividad con = new Conectividad(this);
        if(!con.verificaConexion()){
            //Comenzamos la cita de todas formas

            ejecutaInicioGrabacion();
            return;
        }
        List<AbstractMap.SimpleEntry> lista = new ArrayList<>();
        lista.add(new AbstractMap.SimpleEntry("proceso", "getFechaHora"));
        lista.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        // Event 6 tells CBXConeccion2.onPostExecute to read the server time; recording starts only
        // when that task completes.
        CBXConeccion2 obt = new CBXConeccion2(AudioCNC.this, lista, "Obteniendo datos para el inicio de la venta", 6, true);
        obt.execute();
    }

    private void ejecutaInicioGrabacion(){
        graba.setText("Detener comentarios");
        Toast.makeText(this,"Comentarios iniciada vuelve a presionar el boton para detenerla",Toast.LENGTH_LONG).show();
        comienzaGrabacionCodificada();

    }

    /**
     * Reads the start row stored for this agenda entry, checks that the file exists, and sends the
     * user, agenda, file name and, if present, the start values as URL parameters.
     */
    private void enviaAudio(){

        CBXSQLite sql = new CBXSQLite(this);
        String datos[][] = sql.obtenInicioGrabacion(idAgenda);
        sql.cerrar();

        if(contentUri==null){
            Toast.makeText(this,"Ocurrio un error al leer el archivo de la cita verifica que hayas aceptado el permiso para leer y escribir archivos.",Toast.LENGTH_LONG).show();
            return;
        }

        if(!newFile.exists()){
            Toast.makeText(this,"Ocurrio un error al leer el archivo de la cita verifica que hayas aceptado el permiso para leer y escribir archivos.",Toast.LENGTH_LONG).show();
            return;
        }
        String ruta = Environment.getExternalStorageDirectory().getAbsolutePath();
        ruta = contentUri.getPath();
        //Encolamos todos los datos del usuario
        List<AbstractMap.SimpleEntry> lista = new ArrayList<>();
        lista.add(new AbstractMap.SimpleEntry("id",""+CBX_us));
        lista.add(new AbstractMap.SimpleEntry("idAgenda",""+ idAgenda));
        lista.add(new AbstractMap.SimpleEntry("archivo", "" + nombreA));
        // When no start row was stored (null or empty), fig and hig are left out of the request.
        // Otherwise columns 0 and 1 of the first row are sent.
        if(datos==null){
            //No hay datos
        }else{
            if(datos.length==0){
                // No hay datos
            }else{
                // AGREGAMOS LOS DATOS DE INICIO FIN
                lista.add(new AbstractMap.SimpleEntry("fig", "" + datos[0][0]));
                lista.add(new AbstractMap.SimpleEntry("hig", "" + datos[0][1]));
            }
        }
        // Event 1 keeps CBXConeccion's first endpoint, because only events above 1 switch to url2.
        CBXConeccion cc = new CBXConeccion(this,lista, "Subiendo cita",1,true);
        cc.execute();

    }

    /**
     * The calls run in the order MediaRecorder requires: source, then output format, then output
     * file and encoder, then prepare, then start. Changing this order makes the recorder throw.
     */
    private void comienzaGrabacionCodificada(){
        try {
            recorderC = new MediaRecorder();

            recorderC.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorderC.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            File existingAudioFilesFolder =
                    getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            Log.d("CBX",existingAudioFilesFolder.getPath());
            newFile = new File(existingAudioFilesFolder, nombreA);
            // The authority must match a FileProvider declared for this package. getUriForFile
            // throws for a file outside its configured paths, and that is also handled by the
            // catch.
            contentUri = FileProvider.getUriForFile(
                    this,
                    getApplicationContext().getPackageName() + ".provider",
                    newFile
            );

            if(contentUri==null){
                isRecording=false;
                graba.setText("Grabar comentarios");
                Toast.makeText(this,"Ocurrio un error al inicializar la cita verifica que hayas aceptado el permiso para escribir archivos y tengas espacio suficiente",Toast.LENGTH_LONG).show();
                return;
            }


            Log.d("CBX",contentUri.toString());
            ContentResolver resolver = getContentResolver();
            // The file is opened for writing through the content provider, and its raw descriptor
            // is handed to the recorder instead of a path.
            ContentProviderClient client = resolver.acquireContentProviderClient(contentUri);
            ParcelFileDescriptor fdSt = client.openFile(contentUri, "w");
            fd = fdSt.getFileDescriptor();

            recorderC.setOutputFile(fd);

            recorderC.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorderC.prepare();
            recorderC.start();
            // This is set only after start() returns, so a failure in any earlier step leaves the
            // button in its idle state.
            isRecording = true;

            CBXSQLite sql = new CBXSQLite(AudioCNC.this);
            // The start is stored with the server's date and time when event 6 supplied both.
            // Otherwise guardaInicioGrabacion is called with only the agenda id.
            if(tiemporemoto && (!fechaRemota.equals("")) && (!horaRemota.equals("")) ) {

                sql.guardaInicioGrabacion(idAgenda, fechaRemota, horaRemota);
            }else {
                sql.guardaInicioGrabacion(idAgenda);
            }
            sql.cerrar();


        }catch(Exception e){
            e.printStackTrace();
            isRecording=false;
            graba.setText("Grabar comentarios");
            Toast.makeText(this,"Ocurrio un error al inicializar la cita",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only if stop() succeeded and the file exists. MediaRecorder.stop() throws when
     * nothing usable was recorded, for example on a very short take, and that path returns false.
     * isRecording is cleared on every path.
     */
    private boolean detenGrabacionCodificada(){
        try {
            recorderC.stop();
            if (newFile.exists()) {
                isRecording = false;
                return true;
            } else {
                isRecording = false;
                return false;
            }
        }catch(Exception e){
            Toast.makeText(this,"Ocurrio un error al finalizar la cita: "+e.toString(),Toast.LENGTH_LONG).show();
            isRecording = false;
            return false;
        }
    }

    //FUNCION PARA GUARDAR LOCALMENTE y activar reintentos
    private void GuardaLocal(boolean thr){
        // Stores the agenda id and file name for a later sync; debugAudios is called before and
        // after the insert.
        CBXSQLite sql = new CBXSQLite(this);
        sql.debugAudios();
        sql.guardaRegistroAudio(idAgenda,nombreA);
        sql.debugAudios();
        sql.cerrar();
        // True when called after a failed upload; the toast is then posted to the UI thread.
        if(thr){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AudioCNC.this, "Cita guardada correctamente en telefono, no olvides sincronizarla", Toast.LENGTH_LONG).show();
                }
            });
        }else{
            Toast.makeText(AudioCNC.this, "Cita guardada correctamente en telefono, no olvides sincronizarla", Toast.LENGTH_LONG).show();
        }
        // After saving, the user is sent to MenuPrincipal with the same user and agenda extras;
        // this activity is not finished here.
        isRecording=false;
        Intent intent = new Intent(AudioCNC.this,MenuPrincipal.class);
        intent.putExtra("id",CBX_us);
        intent.putExtra("idAgenda",idAgenda);
        startActivity(intent);
    }

    /**
     * Uploads the recording. onPreExecute builds the query URL on the UI thread, doInBackground
     * posts newFile with its name and agenda id, and onPostExecute acts on the first JSON object
     * returned for event 1.
     */
    public  class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private JSONArray data;
        /**
         * Events 0 and 1 use this endpoint; onPreExecute swaps in url2 for any event above 1.
         */
        private String url = "https://erp.example/ws/app/wsAudio.php?";

        private String url2= "https://erp.example/ws/app/ws.php?";

        private int evento = 0;

        private boolean visible=false;

        private Context context;

        private List<AbstractMap.SimpleEntry> parametros;

        private ProgressDialog pd ;

        private String mensaje;
        /**
         * The ProgressDialog is created from con, so con must be an Activity for show() to work.
         */
        public CBXConeccion(Context con,List<AbstractMap.SimpleEntry> lista,String msg,int evento,boolean visible){
            parametros=lista;
            pd = new ProgressDialog(con);
            context = con;
            mensaje = msg;
            this.visible=visible;
            this.evento=evento;
        }
        @Override
        protected void onPreExecute() {
            if(visible) {
                pd.setIndeterminate(true);
                pd.setMessage(mensaje + "");
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            }
            //DEBEMOS DE REVISAR LA FORMA DE ACOMPLETAR LA URL
            if(evento>1){
                url=url2;
            }
            // The first pair is appended with no separator and later pairs are prefixed with "&";
            // with id=7 and idAgenda=3 the query becomes "?id=7&idAgenda=3". A pair whose encoding
            // throws is left out.
            for(int i=0;i<parametros.size();i++){
                try {
                    if(i==0){
                        url+= URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");

                    }else{
                        url+="&"+URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");

                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS","P:"+url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("CBWS","evento "+evento);
            ConectorHttpPost cp = new ConectorHttpPost(url);

            try{
                // If this throws, data stays null.
                data = cp.execute(newFile,nombreA,"agenda",idAgenda,AudioCNC.this);


            }catch(Exception e){
                Log.d("CBXWS","FALLO"+e.getMessage());
                e.printStackTrace();
                // data stays null, so onPostExecute for event 1 saves the recording locally.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AudioCNC.this, "Ocurrio un problema de conexion, debes reintentar subir la cita mas tarde", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            if(visible) {
                pd.dismiss();
            }

            // Only event 1 is handled; for any other event the task just closes its dialog.
            if(evento==1){
                if(data!=null) {
                    try {
                        // An empty array makes getJSONObject(0) throw JSONException, which also
                        // leads to a local save.
                        JSONObject json = data.getJSONObject(0);
                        // Only on CBX_OK is the pending local audio record deleted and the screen
                        // closed. Any other result shows the server message and stores the
                        // recording locally for a later retry.
                        if(json.getString("cbx_res").equals("CBX_OK")){
                            CBXSQLite sql = new CBXSQLite(AudioCNC.this);
                            sql = new CBXSQLite(AudioCNC.this);
                            sql.borraRegistroAudio(idAgenda);
                            sql.cerrar();
                            // The screen is finished before MenuPrincipal is started, so Back does
                            // not return to it.
                            finish();
                            Intent intent = new Intent(AudioCNC.this,MenuPrincipal.class);
                            intent.putExtra("id",CBX_us);
                            intent.putExtra("idAgenda",idAgenda);
                            startActivity(intent);
                        }else{
                            //RESULTADO ERROR
                            Toast.makeText(context,""+json.getString("mensaje"),Toast.LENGTH_LONG).show();
                            GuardaLocal(false);
                        }
                    }catch(JSONException e){
                        //ERROR AL PROCESAR LA SOLICITUD
                        e.printStackTrace();
                        Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        GuardaLocal(false);
                    }
                }else{
                    Toast.makeText(context,"Ocurrio un problema al subir la cita se almacena en local para sincronizar despues",Toast.LENGTH_LONG).show();
                    GuardaLocal(true);
                }
            }

            super.onPostExecute(result);
        }

    }

    /**
     * Sends a GET request to the general endpoint with no file attached, using ConectorHttpJSON.
     * Its event 6 result decides which start time enviaAudio will later send.
     */
    public  class CBXConeccion2 extends AsyncTask<Void, Void, Void> {

        private JSONArray data;
        private String url = "https://erp.example/ws/app/ws.php?";

        private int evento = 0;

        private boolean visible=false;

        private Context context;

        private List<AbstractMap.SimpleEntry> parametros;

        private ProgressDialog pd ;

        private String mensaje;
        public CBXConeccion2(Context con,List<AbstractMap.SimpleEntry> lista,String msg,int evento,boolean visible){
            parametros=lista;
            pd = new ProgressDialog(con);
            context = con;
            mensaje = msg;
            this.visible=visible;
            this.evento=evento;
        }
        @Override
        protected void onPreExecute() {
            if(visible) {
                pd.setIndeterminate(true);
                pd.setMessage(mensaje + "");
                pd.setTitle("Trabajando espere...");
                pd.show();
            }
            //DEBEMOS DE REVISAR LA FORMA DE ACOMPLETAR LA URL
            for(int i=0;i<parametros.size();i++){
                try {
                    if(i==0){
                        url+=URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    }else{
                        url+="&"+URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS","P:"+url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {


            ConectorHttpJSON cp = new ConectorHttpJSON(url);
            try{
                // A failed request leaves data null, which the event 6 handler treats like a
                // server error.
                data = cp.execute();


            }catch(Exception e){
                Log.d("CBXWS","FALLO"+e.getMessage());
                e.printStackTrace();

            }

            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            if(visible) {
                pd.dismiss();
            }
            // All four branches call ejecutaInicioGrabacion, so recording starts whatever the
            // server answers. Only a CBX_OK reply with both "fecha" and "hora" sets tiemporemoto.
            if(evento==6){
                //Obtiene la fecha y hora desde el servidor para registrar el inicio de la cita
                if(data!=null) {
                    try {
                        JSONObject json = data.getJSONObject(0);
                        if(json.getString("cbx_res").equals("CBX_OK")){
                            //Parsear la hora y la fecha
                            fechaRemota=json.getString("fecha");
                            horaRemota = json.getString("hora");
                            //Ejecutar inicio de cita
                            tiemporemoto=true;
                            ejecutaInicioGrabacion();
                        }else{
                            // The fields are cleared as well as the flag, so a time from an
                            // earlier request cannot be reused.
                            tiemporemoto=false;
                            fechaRemota="";
                            horaRemota = "";
                            ejecutaInicioGrabacion();
                        }
                    }catch(JSONException e){
                        //ERROR AL PROCESAR LA SOLICITUD
                        e.printStackTrace();
                        tiemporemoto=false;
                        fechaRemota="";
                        horaRemota = "";
                        ejecutaInicioGrabacion();
                    }
                }else{
                    tiemporemoto=false;
                    fechaRemota="";
                    horaRemota = "";
                    ejecutaInicioGrabacion();
                }
            }

            super.onPostExecute(result);
        }

    }


}
