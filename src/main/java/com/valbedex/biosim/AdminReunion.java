/*
 * Lists locally recorded meeting audios that are still waiting for upload and sends them, with
 * their related visit data, to the web service. onCreate loads rows from CBXSQLite and shows one
 * view per row whose file exists under the app's podcasts directory. It then asks the server about
 * each row so that rows the server rejects are dropped. Tapping the update button takes the first
 * pending row, fires coordinate, checks and end-of-visit requests through CBXConeccion2, then
 * uploads the file through CBXConeccion. The fields idAgenda, nombreA, newFile and the date
 * strings are shared state that these tasks read when they run, so they must be set before a task
 * starts.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminReunion extends Activity {

    /**
     * User id taken from the launching Intent's "id" extra; every request sends it, and screens
     * started from here pass it on under the same key.
     */
    private String CBX_us = "0";
    private Conectividad checaInternet;

    private View view;
    /**
     * Row views indexed like misAudiosLocales; an entry stays null when its audio file was missing
     * or its view failed to build, and borraLocal uses the index to find the view to remove.
     */
    private View[] hijos;
    private RelativeLayout rlList1;
    private LinearLayout ly1;
    private LayoutInflater layoutInflater;

    /**
     * Pending rows from CBXSQLite.debugAudios; as read here, column 1 is the agenda id, column 2
     * the audio file name and column 3 the date shown in the list.
     */
    private String[][] misAudiosLocales = null;
    private RelativeLayout btnTicket;
    /**
     * File name and agenda id of the row being sent; actualizar sets them from row 0, and the
     * upload task, its missing-file handler and several response handlers read them later.
     */
    private String nombreA = "noAudio";
    private String idAgenda="0";

    private Uri contentUri ;
    private Button btnUpdate;

    /**
     * Audio file to upload, under the app-specific podcasts directory; it is handed to
     * ConectorHttpPost in the background.
     */
    private File newFile;

    /**
     * Date and hour from infoAudio columns 3 and 4, then recording-start date and hour from
     * obtenInicioGrabacion; enviaAudio fills them and actualizaFecha sends them after a successful
     * upload.
     */
    private String frO="";
    private String hrO="";
    private String fig="";
    private String hig="";

    private FileDescriptor fd;
    /**
     * Requires an Intent whose extras hold "id". The list is built before the button listener is
     * set, so misAudiosLocales is ready for the first tap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_reunion);

        CBX_us = getIntent().getExtras().getString("id");

        checaInternet = new Conectividad(this);
        rlList1 = findViewById(R.id.rlHistorialLista1);
        ly1 = findViewById(R.id.listPadreHistorial1);

        btnUpdate = findViewById(R.id.btnUpdate);

        layoutInflater = getLayoutInflater();

        cargaElementosLocales();

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                  actualizar();
            }
        });
    }

    /**
     * Sends only the first pending row per tap, even when several are listed. With a null or empty
     * result it shows the nothing-pending toast instead. Any exception while building the content
     * URI is printed and the upload is skipped.
     */
    private void actualizar(){
        if (misAudiosLocales!=null && misAudiosLocales.length>0){

            try {


                     nombreA = misAudiosLocales[0][2];

                     idAgenda = misAudiosLocales[0][1];

                        // This path must match the one cargaElementosLocales checked, or the
                        // listed file and the sent file would differ.
                        File path = this.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
                         newFile = new File(path, nombreA);


                        // The authority is the package name plus ".provider"; getUriForFile throws
                        // if no provider with that authority covers this directory, which lands in
                        // the catch below.
                        contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", newFile);

                    Log.d("CBX",""+contentUri.toString());
                    // Without connectivity nothing is sent and the row stays pending for a later
                    // tap.
                    if (checaInternet.verificaConexion()){

                        enviaAudio();
                    }else{
                        Toast.makeText(this,"Necesitas una conexion a internet para poder realizar esto.",Toast.LENGTH_LONG).show();
                     }


            }catch (Exception e){
                e.printStackTrace();
             }
        }else{
            Toast.makeText(this,"No hay audios pendientes de sincronizar",Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Launches one "comprueba" request per row index, each reporting back through CBXConeccion2
     * case 2 with the index echoed. hijos is only non-null when misAudiosLocales was, which keeps
     * the two arrays the same length.
     */
    private void verificaAudios(){
        if (hijos!=null){
            for (int i=0;i<hijos.length;i++){
                 // Overwrites the shared idAgenda field on each pass, so after the loop it holds
                 // the last row's id until actualizar sets it again.
                 idAgenda = misAudiosLocales[i][1];
                 checaExistencia(idAgenda,i);
            }
        }
    }

    /**
     * Deletes the audio record for the agenda and removes the row view at index i; it changes the
     * layout, so it must run on the UI thread.
     */
    private void borraLocal(String agenda,int i){
        CBXSQLite sql = new CBXSQLite(this);
        sql.borraRegistroAudio(agenda);
        sql.cerrar();

        ly1.removeView(hijos[i]);

    }

    private void checaExistencia(String agenda, int indice){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "comprueba"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
        parametros.add(new AbstractMap.SimpleEntry("idAgenda", agenda+""));
        // The index travels to the server so that the reply can name which row view to remove.
        parametros.add(new AbstractMap.SimpleEntry("indice", indice+""));

        // Event 2 routes the reply to the existence-check branch; no dialog is shown.
        CBXConeccion2 conexion = new CBXConeccion2(this,parametros,"Validando",2,false);
        conexion.execute();

    }

    /**
     * Sends the first stored coordinate for the agenda; if none is stored, no request is made. A
     * CBX_ERROR reply (event 3) deletes the local coordinate.
     */
    private void guardaCoordenada(String agenda){
        CBXSQLite sql = new CBXSQLite(this);

        String[][] coor = sql.getCoordenadaAudioLocal(agenda);
        sql.cerrar();
        String latitud ="";
        String longitud ="";
        if (coor!=null && coor.length>0){
            latitud =coor[0][0];
            longitud = coor[0][1];

            List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
            parametros.add(new AbstractMap.SimpleEntry("proceso", "guardaCgrabacion"));
            parametros.add(new AbstractMap.SimpleEntry("id", CBX_us+""));
            parametros.add(new AbstractMap.SimpleEntry("idAgenda", agenda+""));
            parametros.add(new AbstractMap.SimpleEntry("latitud", latitud+""));
            parametros.add(new AbstractMap.SimpleEntry("longitud", longitud+""));

            CBXConeccion2 conexion = new CBXConeccion2(this,parametros,"guardado de coordenada",3,false);
            conexion.execute();


        }
    }

    /**
     * Rows whose file is missing are skipped, leaving null gaps in hijos. A null query result
     * shows a single "NO HAY PENDIENTES" placeholder with id 1666, while an empty non-null array
     * adds nothing. The existence checks start only after all views are added.
     */
    private void cargaElementosLocales() {
        CBXSQLite sql = new CBXSQLite(this);
        misAudiosLocales = sql.debugAudios();
        sql.cerrar();
        if (misAudiosLocales!=null){
            hijos = new View[misAudiosLocales.length];
            for (int x=0; x<misAudiosLocales.length; x++){

                boolean existe = false;


                File path =this.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);


                File mp4 = new File(path,misAudiosLocales[x][2]);



                 if (mp4.exists()){
                      existe = true;
                  }else{
                     existe = false;
                     Log.d("CBX_debug","Tenemos un registro local pero no el archivo fisico no lo mostramos");
                 }

                    if (existe == true){

                     try {
                        view = layoutInflater.inflate(R.layout.item_historial_1,ly1,false);
                        ((TextView) view.findViewById(R.id.tvHistorialFolioL)).setText("Pendiente agenda:");
                        ((TextView) view.findViewById(R.id.tvHistorialClienteL)).setText("Audio:");
                        ((TextView) view.findViewById(R.id.tvHistorialFechaL)).setText("Del dia:");


                        ((TextView) view.findViewById(R.id.tvHistorialFolio)).setText(misAudiosLocales[x][1]);
                        ((TextView) view.findViewById(R.id.tvHistorialCliente)).setText(misAudiosLocales[x][2]);
                        ((TextView) view.findViewById(R.id.tvHistorialFecha)).setText(misAudiosLocales[x][3]);
                        // The file: URI string is what getDuracionAudio parses back into a Uri for
                        // the metadata retriever.
                        java.net.URI url = mp4.toURI();

                        String duracion=getDuracionAudio(url.toString());

                         ((TextView) view.findViewById(R.id.tvDuracion)).setText(duracion);



                        // Ids are offset by position: row 0 gets 1000 and its inner item 666, row
                        // 3 gets 1003 and 669.
                        view.setId(x+1000);
                        ly1.addView(view);
                        hijos[x] = view;
                        btnTicket = view.findViewById(R.id.rlItemHistorial1);
                        btnTicket.setId(x+666);

                     }catch (Exception e){
                        // A failure in one row is reported and the loop goes on with the next row.
                        e.printStackTrace();
                        Toast.makeText(this,"Ocurrio un error al buscar tus pendientes",Toast.LENGTH_LONG).show();
                    }
                 }
            }
        }else{
            view = layoutInflater.inflate(R.layout.item_historial_1,ly1,false);
            ((TextView) view.findViewById(R.id.tvHistorialFolioL)).setText("");
            ((TextView) view.findViewById(R.id.tvHistorialClienteL)).setText("NO HAY PENDIENTES");
            ((TextView) view.findViewById(R.id.tvHistorialFechaL)).setText("");


            ((TextView) view.findViewById(R.id.tvHistorialFolio)).setText("");
            ((TextView) view.findViewById(R.id.tvHistorialCliente)).setText("");
            ((TextView) view.findViewById(R.id.tvHistorialFecha)).setText("");




            view.setId(1666);
            ly1.addView(view);
        }
        // Runs for both branches; with a null result hijos stays null and no request is sent.
        verificaAudios();
    }


    /**
     * Reads the duration in milliseconds and formats it by size. Integer division drops the
     * milliseconds first, so 59999 ms gives "59.0 segundos." and exactly 60 s stays in seconds.
     * 125000 ms gives 125 s, which is over 60, so 125/60 gives 2.0833... "min.". 3725000 ms gives
     * 62.08 min, which is over 60, so it shows about 1.03 "Hrs.". Any failure, including a missing
     * duration that makes parseInt throw, returns "err.".
     */
    private String getDuracionAudio(String ruta){
        String duracion="";
        try{
            Uri uri=Uri.parse(ruta);
            MediaMetadataRetriever metadataRetriever=new MediaMetadataRetriever();
            metadataRetriever.setDataSource(AdminReunion.this, uri);
             int tiempo = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));//Will return duration in milliseconds

            double tmp = tiempo/1000;

            if (tmp>60) {

                double tmpmin = tmp/60;

                if (tmpmin  >60){

                    duracion = "" +  tmpmin/60 + " Hrs.";

               }else{

                    duracion = "" + tmpmin + " min.";

               }

           }else{

                duracion = "" + tmp + " segundos.";
            }

        }catch(Exception e){
            e.printStackTrace();
            duracion="err.";
        }
        return duracion;

    }




    /**
     * Fires the three side requests, then loads date and start-time data into fields and starts
     * the upload. AsyncTask.execute uses one serial executor by default, so these requests go out
     * in the order started and the upload follows them, but none waits for a reply. frO stays
     * empty when infoAudio has no row, and then actualizaFecha sends nothing.
     */
    private void enviaAudio(){
        guardaCoordenada(idAgenda);
        guardaVisita(idAgenda);
        guardaFinVisita(idAgenda);

       CBXSQLite sql = new CBXSQLite(this);
        String[][] datos = sql.infoAudio(idAgenda);
        sql.cerrar();

         if (datos!=null && datos.length>0){
            frO = datos[0][3];
            hrO = datos[0][4];
        }

        CBXSQLite sql2 = new CBXSQLite(this);
        String[][] inicios = sql2.obtenInicioGrabacion(idAgenda);
        sql2.cerrar();
        if (inicios!=null && inicios.length!=0){
            fig = inicios[0][0];
            hig= inicios[0][1];
        }

        String af = Environment.getExternalStorageDirectory().getAbsolutePath();


        String path = "" + contentUri.getPath();



        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();

        parametros.add(new AbstractMap.SimpleEntry("id", CBX_us+""));
        parametros.add(new AbstractMap.SimpleEntry("idAgenda", idAgenda+""));
        parametros.add(new AbstractMap.SimpleEntry("archivo", nombreA+""));

           // Event 1 with a visible, non-cancelable dialog; the file itself comes from the outer
           // fields, not from parametros.
           CBXConeccion conexion = new CBXConeccion(this,parametros,"Subiendo audio",1,true);

        conexion.execute();
    }


    /**
     * Uploads the audio file and, for event 1, finishes the flow on success. It builds the query
     * string on the UI thread, sends it in the background, and reads the JSON array in
     * onPostExecute.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private String url = "https://api.example/ws/cliente/wsAudio.php?";
        private String url2 = "https://api.example/ws/cliente/ws.php?";
        private ProgressDialog pd;
        private List<AbstractMap.SimpleEntry> parametros;
        /**
         * Chooses the endpoint (values above 1 use url2) and the result branch; only 1 is handled
         * after the call.
         */
        private int evento = 0;
        private String mensaje;
        private Context context;
        private boolean visible = false;
        private JSONArray data;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros,String msj,int event,boolean visible) {
            this.parametros = parametros;
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = msj;
            this.visible = visible;
            this.evento= event;
        }

        /**
         * Appends each parameter as an encoded key=value pair, joined by "&" after the first. For
         * id 7, idAgenda 12 and archivo "a b.mp4", the URL ends
         * "wsAudio.php?id=7&idAgenda=12&archivo=a+b.mp4". Because url grows on the instance, each
         * task object serves one execution, which AsyncTask also enforces.
         */
        protected void onPreExecute() {
            if (visible == true) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            }

            if (evento>1){
                url = url2 ;

            }
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if (i==0){
                        url += URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    }else{
                        url+="&"+URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    }
                } catch (Exception e) {
                    // An encoding failure skips that pair and the loop continues.
                    e.printStackTrace();
                }
            }

            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        /**
         * Sends newFile with its name and with the agenda id under "agenda"; the JSON result lands
         * in data for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {

            Log.d("CBWS","evento "+evento);
            ConectorHttpPost cb = null;
            if (evento<2){
                cb = new ConectorHttpPost(this.url);
            }else {
                cb = new ConectorHttpPost(this.url);
            }

          try {

              data = cb.execute(newFile, nombreA, "agenda", idAgenda, AdminReunion.this);
          }catch (FileNotFoundException e){

                 // A missing file drops the local record at index 0 and restarts this screen so
                 // the list reloads without it; borraLocal removes a view, so on the UI thread.
              AdminReunion.this.runOnUiThread(new Runnable() {
                  public void run() {
                      borraLocal(idAgenda,0);
                      AdminReunion.this.finish();
                      startActivity(new Intent( AdminReunion.this,AdminReunion.class) .putExtra("id", CBX_us));
                  }
              });

            } catch (Exception e) {
              // Toasts need the UI thread. data stays null here, so onPostExecute then adds the
              // upload-problem toast as well.
              AdminReunion.this.runOnUiThread(new Runnable() {
                  public void run() {
                      Toast.makeText(AdminReunion.this, "Ocurrio un problema de conexion, debes reintentar subir el audio mas tarde", Toast.LENGTH_LONG).show();
                  }
              });
            Log.d("CBXWS","FALLO" + e.getMessage());
            e.printStackTrace();
          }

            return null;

        }

        /**
         * Only event 1 is acted on; the reply's first object carries cbx_res and mensaje.
         */
        @Override
        public void onPostExecute(Void unused) {

            if (visible == true) {
                pd.dismiss();
            }

            switch (evento) {
                case 1:
                    if (data!=null){
                        try {
                            JSONObject resultado = data.getJSONObject(0);
                            if (resultado.getString("cbx_res").equals("CBX_OK")) {
                                // The date update is sent only once the server took the audio.
                                actualizaFecha();

                                Toast.makeText(context, "" + resultado.getString("mensaje"), Toast.LENGTH_LONG).show();

                                // On success this screen closes and the main menu opens with the
                                // same user id; otherwise the row stays listed for another try.
                                finish();
                                startActivity(new Intent( AdminReunion.this,
                                        MenuPrincipal.class) .putExtra("id", CBX_us));
                            } else {
                                Toast.makeText(context, "" + resultado.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }else{
                        Toast.makeText(context, "Ocurrio un problema al subir el audio, intenta mas tarde", Toast.LENGTH_LONG).show();
                    }
                    break;

            }

            super.onPostExecute(unused);
        }
    }

    /**
     * Sends column 1 of the first stored checks row for the agenda; with no row nothing is sent. A
     * CBX_OK reply (event 4) deletes the local checks.
     */
    private void guardaVisita(String agenda){
         CBXSQLite sql = new CBXSQLite(this);
        String[][] checks=sql.getChecks(agenda);
        if (checks!=null && checks.length>0) {

               String check = checks[0][1];

              List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
            parametros.add(new AbstractMap.SimpleEntry("proceso", "guardaChecks"));
            parametros.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
            parametros.add(new AbstractMap.SimpleEntry("agenda", agenda+""));
            parametros.add(new AbstractMap.SimpleEntry("checks", check+""));


            CBXConeccion2 conexion = new CBXConeccion2(this,parametros,"Guardando...",4,false);
            conexion.execute();
        }
    }
    /**
     * Splits the first stored end-of-visit row into two requests. Dates and tasks go under event
     * 5, whose CBX_OK deletes the local row; result, interest and notes go under event 6, which
     * only logs. With no row, neither is sent.
     */
    private void guardaFinVisita(String agenda){

        CBXSQLite sql = new CBXSQLite(this);

        String[][] datos = sql.getFinAgenda(agenda);

        if (datos!=null && datos.length>0){
            String fr = datos[0][0];
            String hr = datos[0][1];
            String tareas = datos[0][2];
            String observaciones = datos[0][3];
            String resultado = datos[0][4];
            String interes = datos[0][5];

            List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
            parametros.add(new AbstractMap.SimpleEntry("proceso", "guardaAgenda"));
            parametros.add(new AbstractMap.SimpleEntry("us", CBX_us+""));
            parametros.add(new AbstractMap.SimpleEntry("agenda", agenda+""));
            parametros.add(new AbstractMap.SimpleEntry("fr", fr+""));
            parametros.add(new AbstractMap.SimpleEntry("hr", hr+""));
            parametros.add(new AbstractMap.SimpleEntry("tareas", tareas+""));

            CBXConeccion2 conexion = new CBXConeccion2(this,parametros,"Finalizando formulario",5,false);
            conexion.execute();

            parametros = new ArrayList<AbstractMap.SimpleEntry>();
            parametros.add(new AbstractMap.SimpleEntry("proceso", "finalizaFormulario"));
            parametros.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
            parametros.add(new AbstractMap.SimpleEntry("agenda", agenda+""));
            parametros.add(new AbstractMap.SimpleEntry("resultado", resultado+""));
            parametros.add(new AbstractMap.SimpleEntry("interes", interes+""));
            parametros.add(new AbstractMap.SimpleEntry("observaciones", observaciones+""));

            CBXConeccion2 conexion2 = new CBXConeccion2(this,parametros,"Finalizando formulario",6,false);
            conexion2.execute();

        }
    }
    /**
     * Sends one query to the general ws.php endpoint and dispatches the JSON reply by event
     * number, mostly to clear local rows the server accepted or refused.
     */
    public class CBXConeccion2 extends AsyncTask<Void, Void, Void> {

        private String url = "https://api.example/ws/cliente/ws.php?";
        private ProgressDialog pd;
        private List<AbstractMap.SimpleEntry> parametros;
        private int evento = 0;
        private String mensaje;
        private Context context;
        private boolean visible = false;
        private JSONArray data;

        public CBXConeccion2(Context context, List<AbstractMap.SimpleEntry> parametros,String msj,int event,boolean visible) {
            this.parametros = parametros;
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = msj;
            this.visible = visible;
            this.evento= event;
        }

        protected void onPreExecute() {
            if (visible == true) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.show();
            }
            // Same encoding as CBXConeccion; for proceso comprueba, usuario 7, idAgenda 12 and
            // indice 0, the URL ends "ws.php?proceso=comprueba&usuario=7&idAgenda=12&indice=0".
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if (i==0){
                        url += URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    }else{
                        url+="&"+URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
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

            // A failed call only logs; data stays null, and every branch below then does nothing.
            ConectorHttpJSON cb = new ConectorHttpJSON(this.url);
            try {
                data = cb.execute();

            } catch (Exception e) {
                Log.d("CBXWS","FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {

            if (visible == true) {
                pd.dismiss();
            }


            switch (evento){

                // Existence check: CBX_ERROR removes the local record and view named by the agenda
                // and index echoed in the reply; any other result keeps the row.
                case 2:
                    if (data!=null){
                        try {

                            JSONObject resultado = data.getJSONObject(0);
                            if ( resultado.getString("cbx_res").equals("CBX_ERROR")) {


                                borraLocal(resultado.getString("agenda"),resultado.getInt("indice"));
                            } else {

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }else{

                    }
                    break;
                // Date update from actualizaFecha: only a non-OK reply is shown, as its server
                // message.
                case 1:
                    if (data!=null){
                        try {

                            JSONObject resultado = data.getJSONObject(0);
                            if ( resultado.getString("cbx_res").equals("CBX_OK")) {

                            } else {
                                Toast.makeText(context, "" + resultado.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }else{

                    }
                    break;

                // Coordinate reply: CBX_ERROR deletes the stored coordinate for the activity's
                // idAgenda field as it stands when the reply arrives.
                case 3:
                    if (data!=null){
                        try {

                            JSONObject resultado = data.getJSONObject(0);
                            if ( resultado.getString("cbx_res").equals("CBX_ERROR")) {

                                CBXSQLite sql = new CBXSQLite( AdminReunion.this);
                                sql.borraCoordenadaAudioLocal(idAgenda);
                                sql.cerrar();

                            } else {

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }else{

                    }
                    break;
                // Checks reply: CBX_OK deletes the local checks for the idAgenda field. JSON
                // errors are only printed here, unlike in cases 1 to 3.
                case 4:
                    if (data!=null){
                        try {
                            JSONObject resultado = data.getJSONObject(0);
                            if ( resultado.getString("cbx_res").equals("CBX_OK")) {

                                CBXSQLite sql = new CBXSQLite( AdminReunion.this);
                                sql.borraChecks(idAgenda);
                                sql.cerrar();

                                Log.d("CBX_debug","Guardado ok de los checks");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // End-of-agenda reply: CBX_OK deletes the local end-of-visit row for the idAgenda
                // field.
                case 5:
                    if (data!=null) {
                        try {
                            JSONObject resultado = data.getJSONObject(0);
                            if (resultado.getString("cbx_res").equals("CBX_OK")) {

                                CBXSQLite sql = new CBXSQLite( AdminReunion.this);
                                sql.borraFinAgenda(idAgenda);
                                sql.cerrar();

                                Log.d("CBX_debug","Guardado ok del fin de la agenda");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                // Complement reply: only a success log; nothing local is deleted.
                case 6:
                    if (data!=null) {
                        try {
                            JSONObject resultado = data.getJSONObject(0);
                            if (resultado.getString("cbx_res").equals("CBX_OK")) {


                                Log.d("CBX_debug","Guardado ok del fin de la agenda complemento");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }



            super.onPostExecute(unused);
        }
    }

    /**
     * Runs after a CBX_OK upload and sends date, hour and recording start for idAgenda; an empty
     * frO, meaning infoAudio found no row, sends nothing.
     */
    private void actualizaFecha(){
        if (!frO.equals("")){
            List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
            parametros.add(new AbstractMap.SimpleEntry("proceso", "ponFechaid"));
            parametros.add(new AbstractMap.SimpleEntry("id", CBX_us+""));
            parametros.add(new AbstractMap.SimpleEntry("idAgenda", idAgenda+""));
            parametros.add(new AbstractMap.SimpleEntry("fr", frO+""));
            parametros.add(new AbstractMap.SimpleEntry("hr", hrO+""));
            parametros.add(new AbstractMap.SimpleEntry("fig", fig+""));
            parametros.add(new AbstractMap.SimpleEntry("hig", hig+""));


            CBXConeccion2 conexion = new CBXConeccion2(this,parametros,"",1,false);
            conexion.execute();
        }
    }


    /**
     * Lets code holding this activity close the screen.
     */
    public void cierraActividad(){
        finish();
    }



}
