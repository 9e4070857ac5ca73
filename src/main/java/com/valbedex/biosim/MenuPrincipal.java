/*
 * Runs the main menu screen for a logged-in user: it builds menu buttons from a server reply,
 * keeps a working switch and an out-to-eat switch in step with the server, checks the session on a
 * timer, and schedules a persisted LocJob that carries the user id. Each server call here goes
 * through the inner AsyncTask CBXConeccion, which turns key/value pairs into a query string,
 * fetches a JSON array in the background and then, on the main thread, dispatches on an integer
 * event code. onCreate starts the downloads, a 30-second session timer and live location updates.
 * Replies chain further calls: the menu setup leads to the pending-appointment check, which can
 * lead to closing that appointment. Logout, whether the user confirms it or a session check fails,
 * cancels the app's jobs, clears the local session and opens the login screen.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenix.GeneradorIconos;
import com.obvenix.UITimer;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies are handled in onPostExecute and location callbacks arrive on the looper of the thread
 * that registered them, here the main thread. So the fields below are read and written on the main
 * thread only, and none of them needs locking.
 */
public class MenuPrincipal extends Activity {

    /**
     * Menu button views added to ly1 by configuraLocal, in the same order as the elements of
     * dataG. The array stays null until the first configuration reply, so OcultaTodo has nothing
     * to remove before that reply arrives.
     */
    private View[] hijos;
    private Conectividad verificaConexion;
    private View view;
    private LinearLayout ly1;
    private ImageView boton1 = null;
    /**
     * Event codes passed to CBXConeccion: 1 selects the configuration branch of onPostExecute. 2
     * is used by setTokenRemoto and also by verificaDomicilio, so both replies go through the same
     * branch.
     */
    private int cbx_clickLogin = 1, cbx_gtoken = 2;
    /**
     * User id taken from the launching intent. It is sent as the usuario parameter of every
     * request and passed on to each screen that is opened.
     */
    private String CBX_us = "0";
    /**
     * Whole reply arrays kept for the almacena and configuraLocal methods. Element 0 carries
     * cbx_res and is also read as a data row when the array is walked.
     */
    private JSONArray dataG = null;
    private JSONArray temasG = null;
    private JSONArray resultadosG = null;
    private JSONArray interesesG = null;
    private LayoutInflater layoutInflater;
    private String token = "";
    private ImageView botonLogout = null;
    /**
     * Id of the pending appointment from the verificaDomicilio reply. A value of 0 or less makes
     * concluyePendientes do nothing.
     */
    private int idPendiente = 0;
    /**
     * Coordinates sent with setLaborando and setComiendo. If no fix has arrived yet, the request
     * carries 0.0 for both.
     */
    private double latitud = 0, longitud = 0;
    private TextView tvlaborando;
    private TextView tvTitulo2;
    private Switch laborando;
    private Switch swcomida;
    private UITimer timerSesion;
    /**
     * True while events 7 and 9 restore the switches from the server, so their listeners send
     * nothing and ask nothing.
     */
    private boolean restaurando = false;
    /**
     * Message handed over through the intent. It stays empty, or becomes null when the extra is
     * absent, and then no dialog is shown.
     */
    private String msgnoti = "";
    private String autstr;
    private String TAG = "CBX_debug";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_principal);

        verificaConexion = new Conectividad(this);
        // The launching intent must carry an extras bundle. Without one, getExtras() returns null
        // and this line throws NullPointerException before anything else is set up.
        CBX_us  = getIntent().getExtras().getString("id");


        CBXSQLite sql = new CBXSQLite(this);
        String[][] resp = sql.credenciales();
        sql.cerrar();
        // Row 0, column 1 of the local credentials table is kept as autstr. Only evaluaSesion
        // sends it.
        autstr = resp[0][1];

        try{
            msgnoti = getIntent().getExtras().getString("msgnoti");
            Log.d("CBX_debug","Tenemos notificacion menu? "+msgnoti);
        }catch(Exception e){
            e.printStackTrace();
        }

        // getString returns null when the msgnoti extra is missing, so the null test must run
        // before equals. The two ifs nest without braces, so the dialog needs a value that is both
        // non-null and non-empty.
        if(msgnoti!=null)
        if(!msgnoti.equals("")){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("" + msgnoti)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }

        // shouldAskPermissions always returns true, so the system prompt is requested on every
        // creation. The prompt answers asynchronously, so the permission check further down can
        // still see both permissions missing on this same pass.
        if(shouldAskPermissions()){
            askPermissions();
        }


        // Obtenemos el token guardado localmente
        CBXSQLite snq = new CBXSQLite(this);
        // An empty token means nothing is stored locally, and setTokenRemoto then sends nothing.
        token = snq.obtenTokenLocal();
        snq.debugTabla("recmanager","id>0");
        snq.cerrar();

        Log.d(TAG,"Tenemos token:"+!"".equals(token));

        // Enviamos el token al servidor
        setTokenRemoto();


        // Guardamos el registro del job
        scheduleJob();

        botonLogout = (ImageView) findViewById(R.id.icologout);
        botonLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                logout();
            }
        });

        layoutInflater = getLayoutInflater();
        ly1= (LinearLayout)findViewById(R.id.layourw8);

        // Obtenemos la referencia a los Texview
        tvlaborando = (TextView) findViewById(R.id.tvTitulo);
        tvTitulo2 = (TextView) findViewById(R.id.tvTitulo2);

        // Configuramos el boton de laborando
        laborando = (Switch) findViewById(R.id.swLaborando);
        // The switch is reset before its listener is attached, so this reset sends no request. The
        // real state comes later from the event 7 reply.
        laborando.setChecked(false);

        laborando.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The restaurando guard works because setChecked calls this listener
                // synchronously, while the flag set in event 7 or 9 is still true.
                if (restaurando) return;

                // Obtenemos las coordenadas
                obtenCoordenadasRecientes();

                // isChecked already holds the new state. The switch is sent as 1 when on and 0
                // when off, using the coordinates just refreshed.
                if (laborando.isChecked()) {
                    // Enviamos el estatus de laborando a 1
                    setLaborando(1);

                } else {
                    // Enviamos el estatus de laborando a 0
                    setLaborando(0);
                }
            }
        });

        // Configuramos el boton de comiendo
        swcomida = (Switch) findViewById(R.id.swcomida);
        // As with laborando, the reset happens before the listener exists, so it triggers no
        // confirmation dialog and no request.
        swcomida.setChecked(false);

        swcomida.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (restaurando) return;
                // Obtenemos las coordenadas
                obtenCoordenadasRecientes();

                // Turning the switch on does not send anything at once: the user has to confirm
                // first. Yes sends setComiendo(1). No turns the switch back off, which runs this
                // listener again through its else branch and sends setComiendo(0).
                if (swcomida.isChecked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MenuPrincipal.this);
                    builder.setTitle("Salir").setMessage("¿Realmente quieres salir a comer?")
                            .setCancelable(false)
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setComiendo(1);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This setChecked(false) is a real state change with
                                    // restaurando false, so the listener runs again, reads
                                    // coordinates and sends setComiendo(0).
                                    swcomida.setChecked(false);
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    // Enviamos el estatus de comiendo a 0
                    setComiendo(0);
                }
            }
        });

        // hijos is still null at this point in onCreate, so this call removes nothing.
        OcultaTodo();

        // From API 23 on, which checkSelfPermission requires, AsyncTask.execute runs tasks one
        // after another on one background thread. These requests, and the token request queued
        // earlier, therefore complete and reach onPostExecute in the order they were started.
        descargaConfiguracion();
        descargaTemas();
        descargaResultados();
        descargaIntereses();
        descargaLaborando();
        descargaComiendo();
        obtenNotificaciones();

        // The handler is created on the main thread, so the session check posted by the timer runs
        // there. It builds and starts its request from there.
        final android.os.Handler mHandler = new android.os.Handler();
        Runnable cbx_runnable = new Runnable() {
            public void run() {
                evaluaSesion();
            }
        };

        // With a 30000 ms period, a check runs roughly every 30 s from the start. The direct call
        // just after it makes the first check run now, without waiting a full period.
        timerSesion = new UITimer(mHandler, cbx_runnable, 30000); // every 30 seconds
        timerSesion.start();
        evaluaSesion();

        // Captura de ubicacion en tiempo real desde el inicio.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Definimos el criterio de la localizacion
        Criteria criteria = new Criteria();
        // Coarse accuracy lets getBestProvider settle for a network provider. Altitude and bearing
        // are not needed, and providers that cost money are allowed.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        // Passing true limits the choice to enabled providers. The result is null if none are
        // enabled, and then no live updates are requested.
        provider = mLocationManager.getBestProvider(criteria, true);

        // This early return skips only the live updates and the first coordinate read. The
        // downloads, the job and the session timer have already started, and onDestroy still calls
        // removeUpdates, which is harmless for a listener that was never registered.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // El acceso a la ubicación no está disponible en este momento
            Toast.makeText(this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
            return;
        }

        if (provider != null) {
            // Updates arrive at most once per 1000 ms and only after a move of 10 m. The listener
            // then overwrites latitud and longitud.
            mLocationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
        }

        // Tratamos de obtener las coordenadas recientes
        obtenCoordenadasRecientes();
    }

    /**
     * Checks the session on each timer tick, with no dialog. The request is skipped when there is
     * no connection. Event 100 turns any reply other than CBX_OK into hazlogout, which sends the
     * logout request without asking the user.
     */
    private void evaluaSesion(){
        if(verificaConexion.verificaConexion()){
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "evaluaSesion"));
            nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            nvp.add(new AbstractMap.SimpleEntry("autstr", "" + autstr));
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Validando sesion",100, false);
            hilo.execute();
        }
    }

    /**
     * Sent without checking connectivity. If the request fails, data stays null and event 11 shows
     * nothing.
     */
    private void obtenNotificaciones(){
        List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
        nvp.add(new AbstractMap.SimpleEntry("proceso", "getNotificaciones"));
        nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        CBXConeccion hilo = new CBXConeccion(this, nvp, "Buscando mensajes.",11, false);
        hilo.execute();
    }

    /**
     * Reports that notification id was read, under event 12. onPostExecute has no branch for 12,
     * so only the request itself has an effect.
     */
    private void revisanoti(int id){
        List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
        nvp.add(new AbstractMap.SimpleEntry("proceso", "revisaNoti"));
        nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        nvp.add(new AbstractMap.SimpleEntry("id",""+id));
        CBXConeccion hilo = new CBXConeccion(this, nvp, "Buscando mensajes.",12, false);
        hilo.execute();
    }

    /**
     * Returns true and refreshes latitud and longitud only when permission is held and the network
     * provider has a last known fix. In every other case the previous coordinates stay as they
     * are, so a request may carry the values from the listener or 0.0.
     */
    private boolean obtenCoordenadasRecientes() {

        if(mLocationManager!=null){
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // El acceso a la ubicación no está disponible en este momento
                Toast.makeText(this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
                return false;
            }
            // The network provider is read here no matter which provider getBestProvider chose. A
            // fix from GPS alone is therefore not picked up by this call, though the listener may
            // still deliver one.
            Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(loc!=null){
                latitud = loc.getLatitude();
                longitud = loc.getLongitude();
                Log.d("CBX_debug","Arrancamos con coordenadas :O ("+latitud+","+longitud+")");
                return true;
            }
        }
        return false;
    }

    ////////////////////////////////////////////
    ////////////////////////////////////////////
    //// SETEO LABORANDO ESTATUS           ////
    ////////////////////////////////////////////
    ////////////////////////////////////////////
    private void setLaborando(int st) {
        // Verificamos si tenemos accesos a internet
        if (verificaConexion.verificaConexion()) {
            // Sends the working status 1 or 0 with the current coordinates under event 8, behind a
            // non-cancelable progress dialog. With no connection the user only sees a toast and
            // the switch keeps its new position.
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "setLaborando"));
            nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            nvp.add(new AbstractMap.SimpleEntry("st", "" + st));
            nvp.add(new AbstractMap.SimpleEntry("latitud", "" + latitud));
            nvp.add(new AbstractMap.SimpleEntry("longitud", "" + longitud));
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Enviando tu estatus online.", 8, true);
            hilo.execute();
        } else {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }

    ////////////////////////////////////////////
    ////////////////////////////////////////////
    //// OBTENGO LABORANDO ESTATUS         ////
    ////////////////////////////////////////////
    ////////////////////////////////////////////
    private void descargaLaborando() {
        // Verificamos si tenemos accesos a internet
        if (verificaConexion.verificaConexion()) {
            // Called once, from onCreate. The reply sets the switch to the server's value with the
            // restaurando guard on.
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "getLaborando"));
            nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            // Event 7 restores the switch and its label without sending setLaborando again.
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Buscando tu estatus online.",7, true);
            hilo.execute();
        } else {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same request shape as setLaborando, under event 10. It is reached either after the Yes
     * confirmation (st 1) or when the switch is turned off (st 0).
     */
    private void setComiendo(int st) {
        // Verificamos si tenemos accesos a internet
        if (verificaConexion.verificaConexion()) {
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "setComiendo"));
            nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            nvp.add(new AbstractMap.SimpleEntry("st", "" + st));
            nvp.add(new AbstractMap.SimpleEntry("latitud", "" + latitud));
            nvp.add(new AbstractMap.SimpleEntry("longitud", "" + longitud));
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Enviando tu estatus online.",10, true);
            hilo.execute();
        } else {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs without a progress dialog, unlike descargaLaborando.
     */
    private void descargaComiendo() {
        // Verificamos si tenemos accesos a internet
        if (verificaConexion.verificaConexion()) {
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "getComiendo"));
            nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            // Event 9 restores the switch and its label without asking to confirm going out to
            // eat.
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Buscando tu estatus online.",9, false);
            hilo.execute();
        } else {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("CBX_debug", "Aun alcanzamos a ejecutar algo aunque no saquemos mensaje");
        // Stops the 30-second timer so no session checks are posted to a destroyed activity. It
        // also unregisters the location listener, which would otherwise keep receiving fixes.
        timerSesion.stop();
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not close the screen directly. Yes in this dialog calls logout(), which shows
        // a second confirmation before hazlogout sends anything.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(this.getClass().getName(), "back button pressed");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Salir").setMessage("¿Realmente quieres salir de la aplicacion?")
                    .setCancelable(false)
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logout();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            // super.onKeyDown is skipped for the back key, so the default back handling is not
            // started from here. Only the dialog responds.
            return false;
        } else {
            Log.d("CBX_debug", "Presionamos:" + keyCode);
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Both branches end by scheduling job id 1 through trabajoGeolocalizacion. The preference only
     * decides whether all of the app's jobs are cancelled first. Event 13 resets the flag to false
     * on logout, so the next login takes the first branch again.
     */
    private void scheduleJob() {

        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(this);

        // The preference defaults to false when it has never been written, which is the state on a
        // fresh install or after logout.
        boolean firstRunComplete = preferences.getBoolean("firstRunComplete", false) ;

        if(!firstRunComplete) {
            Log.d("CBX_debug", "Almacenamiento interno dice que NO estamos ejecutando un Job");
            trabajoGeolocalizacion();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstRunComplete", true);
            editor.commit();
        }else{
            JobScheduler mJobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // cancelAll clears every job this app has scheduled, not only id 1, before the job is
            // scheduled again.
            mJobScheduler.cancelAll();
            trabajoGeolocalizacion();
            Log.d("CBX_debug", "Almacenamiento interno dice que ya estamos ejecutando un Job");
        }

    }

    /**
     * Builds job id 1 for LocJob, carrying the user id under key us. Scheduling an id that already
     * exists replaces the old job, so repeated calls keep a single job.
     */
    private void trabajoGeolocalizacion(){
        PersistableBundle pb = new PersistableBundle();
        pb.putString("us",CBX_us);

        JobScheduler mJobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName mServiceComponent = new ComponentName(this, LocJob.class);
        // From Android N on, the job is one-shot and may start no sooner than 30 s after
        // scheduling. Below N, it is periodic with a 30 s interval. Either way it needs a network
        // that is not roaming.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            JobInfo.Builder builder = new JobInfo.Builder(1, mServiceComponent);
            builder.setMinimumLatency(30 * 1000); // wait at least
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
            builder.setExtras(pb);
            // Persisted jobs survive a device reboot.
            builder.setPersisted(true);
            mJobScheduler.schedule(builder.build());

        }else{
            JobInfo.Builder builder2 = new JobInfo.Builder(1, mServiceComponent);
            builder2.setPeriodic(30 * 1000); // cada 30 segundos
            builder2.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
            builder2.setExtras(pb);
            builder2.setPersisted(true);
            mJobScheduler.schedule(builder2.build());
        }
    }

    protected boolean shouldAskPermissions() {
        return(true);
    }

    @TargetApi(23)
    protected void askPermissions() {

        String[] permissions = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
        };
        // Request code 200 identifies this request in any permission result callback.
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }

    private void setTokenRemoto(){
        // Nothing is sent when no token was stored locally.
        if("".equals(token)) return;

        if (verificaConexion.verificaConexion()) {
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "guardaToken"));
            nvp.add(new AbstractMap.SimpleEntry("token", "" + token));
            nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            // The reply is handled by event 2, the verificaDomicilio branch. A CBX_OK reply is
            // read for an idPendiente field there, and if that field is missing the JSONException
            // is caught.
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Descargando tu configuracion", cbx_gtoken, false);
            hilo.execute();

        } else {
            Log.d(TAG,"No se pudo actualizar el token no tenemos internet, ya sera para la otra");
        }
    }

    /**
     * Only asks for confirmation. Yes calls hazlogout, and No closes the dialog with no further
     * action.
     */
    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Salir").setMessage("¿Realmente quieres salir de la aplicacion?")
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hazlogout();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Sends the logout request under event 13 behind a progress dialog. The local session is
     * cleared only when the server answers CBX_OK. With no connection the user stays on this
     * screen and sees a toast.
     */
    private void hazlogout() {

        if (verificaConexion.verificaConexion()) {
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "logout"));
            nvp.add(new AbstractMap.SimpleEntry("usuario", CBX_us));
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Cerrando sesion", 13, true);
            hilo.execute();
        } else {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Event 1 builds the menu buttons from the reply and then starts verificaDomicilio. A reply
     * other than CBX_OK shows its mensaje field.
     */
    private void descargaConfiguracion() {
        if (verificaConexion.verificaConexion()) {
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "configuraMenu"));
            nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Descargando tu configuracion", cbx_clickLogin, true);
            hilo.execute();
        } else {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Event 3 stores the reply in temasG and then copies it into the local temas table.
     */
    private void descargaTemas() {
        if (verificaConexion.verificaConexion()) {
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "checksVisita"));
            nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Descargando temas", 3, false);
            hilo.execute();
        } else {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the local temas table with temasG. A null or empty array leaves the table as it was
     * and only logs.
     */
    private void almacenaTemas() {
        if(temasG!=null){
            if(temasG.length()>0){
                CBXSQLite sql = new CBXSQLite(this);
                // The table is cleared before any row is saved, so the stored topics are exactly
                // the ones in this reply. Rows that fail below are missing from it.
                sql.limpiaTemas();

                // Each element needs string fields id and no. An element missing either is skipped
                // with its own catch, so the loop goes on with the next element.
                for(int i=0; i<temasG.length(); i++){
                    try {
                        JSONObject aux = temasG.getJSONObject(i);
                        sql.guardaTemas(aux.getString("id"),aux.getString("no"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sql.debugTabla("temas","");
                sql.cerrar();
            }else{
                Log.d("CBX_debug","Respuesta en 0 para temas");
            }
        }else{
            Log.d("CBX_debug","Respuesta vacia para temas");
        }
    }

    private void descargaResultados() {
        if (verificaConexion.verificaConexion()) {
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "agenda_resultado"));
            nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Descargando resultados", 4, false);
            hilo.execute();
        } else {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same replace-then-insert steps as almacenaTemas, for the resultado table, using fields id
     * and ds.
     */
    private void almacenaResultados() {
        if(resultadosG!=null){
            if(resultadosG.length()>0){
                CBXSQLite sql = new CBXSQLite(this);
                sql.limpiaResultado();

                for(int i=0; i<resultadosG.length(); i++){
                    try {
                        JSONObject aux = resultadosG.getJSONObject(i);
                        sql.guardaResultado(aux.getString("id"),aux.getString("ds"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sql.debugTabla("resultado","");
                sql.cerrar();
            }else{
                Log.d("CBX_debug","Respuesta en 0 para resultados");
            }
        }else{
            Log.d("CBX_debug","Respuesta vacia para resultados");
        }
    }

    private void descargaIntereses() {
        if (verificaConexion.verificaConexion()) {
            List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
            nvp.add(new AbstractMap.SimpleEntry("proceso", "agenda_interes"));
            nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            CBXConeccion hilo = new CBXConeccion(this, nvp, "Descargando intereses", 5, false);
            hilo.execute();
        } else {
            Toast.makeText(this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same steps again for the interes table, using fields id and ds.
     */
    private void almacenaIntereses() {
        if(interesesG!=null){
            if(interesesG.length()>0){
                CBXSQLite sql = new CBXSQLite(this);
                sql.limpiaIntereses();

                for(int i=0; i<interesesG.length(); i++){
                    try {
                        JSONObject aux = interesesG.getJSONObject(i);
                        sql.guardaInteres(aux.getString("id"),aux.getString("ds"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                sql.debugTabla("interes","");
                sql.cerrar();
            }else{
                Log.d("CBX_debug","Respuesta en 0 para interes");
            }
        }else{
            Log.d("CBX_debug","Respuesta vacia para interes");
        }
    }

    // Consultamos al servidor si hay una cita pendiente por cerrar.
    private void verificaDomicilio(){
        // Started by configuraLocal after each configuration reply, without a connectivity check.
        // Event 2 stores idPendiente and calls concluyePendientes.
        List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
        nvp.add(new AbstractMap.SimpleEntry("proceso", "verificaDomicilio"));
        nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        CBXConeccion hilo = new CBXConeccion(this, nvp, "Verificando pendientes", 2, false);
        hilo.execute();
    }

    /**
     * Closes the pending appointment on the server only when no audio is stored locally for it. If
     * audio exists, nothing is sent from here.
     */
    private void concluyePendientes(){
        if(idPendiente>0){

            CBXSQLite sql = new CBXSQLite(this);
            // tieneAudioLaAgenda returning false is the only case that leads to the
            // cierraCitaSinAudio request under event 6.
            boolean pendiente = sql.tieneAudioLaAgenda(idPendiente);
            sql.cerrar();
            if(!pendiente){
                List<AbstractMap.SimpleEntry> nvp = new ArrayList<>();
                nvp.add(new AbstractMap.SimpleEntry("proceso", "cierraCitaSinAudio"));
                nvp.add(new AbstractMap.SimpleEntry("idAgenda", ""+idPendiente));
                nvp.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
                CBXConeccion hilo = new CBXConeccion(this, nvp, "Cerrando pendientes", 6, true);
                hilo.execute();
            }
        }
    }

    // Borramos de la tabla interna el registro exitoso
    private void borraLocalPendiente(String id){
        // Opens and closes its own database connection, like the other local writes in this
        // screen.
        CBXSQLite sql = new CBXSQLite(this);
        // The audio record is deleted by idPendiente, the appointment just closed under event 6.
        sql.borraRegistroAudio(idPendiente+"");
        sql.cerrar();
    }

    /**
     * Adds one button per element of dataG, each with an icon chosen by the element's integer id.
     * A click runs clickBoton with that id. If any element fails, the remaining slots of hijos
     * stay null and a toast is shown. verificaDomicilio runs afterwards either way.
     */
    private void configuraLocal() {
        if (dataG != null) {
            try {
                // hijos has one slot per reply element, matching i in the loop. For example, a
                // reply of 5 elements gives slots 0 to 4.
                hijos = new View[dataG.length()];
                for (int i = 0; i < dataG.length(); i++) {
                    final JSONObject aux = dataG.getJSONObject(i);

                    ly1 = (LinearLayout) findViewById(R.id.layourw8);
                    view = layoutInflater.inflate(R.layout.lyboton, ly1, false);
                    boton1 = (ImageView) view.findViewById(R.id.btnHome01);

                    GeneradorIconos gen = new GeneradorIconos(this);
                    boton1.setImageDrawable(gen.obtenIcono(aux.getInt("id")));

                    // Copied into a final local so the click listener keeps this element's id and
                    // not the loop's last one.
                    final int id = aux.getInt("id");

                    boton1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            clickBoton(id);
                        }
                    });

                    // View ids start at 1000. For example, the third button gets id 1002, so these
                    // ids follow the order of the reply.
                    view.setId(i + 1000);
                    ly1.addView(view);
                    hijos[i] = view;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Error al configurar botones", Toast.LENGTH_LONG).show();
            }
        }
        // Runs even when dataG is null or the loop failed part way, so the pending check does not
        // depend on the buttons.
        verificaDomicilio();
    }

    /**
     * Ids come from the server's menu entries. Ids 1 and 4 open the same screen. Id 19 opens the
     * agenda, and unlisted ids (7, 10–12, 14–18 and anything above 28) are ignored.
     */
    private void clickBoton(int id) {
        switch (id) {
            case 1:
                capturaPedidoCliente();
                break;
            case 2:
                estadoCuentaCliente();
                break;
            case 3:
                altaDoctores();
                break;
            case 4:
                capturaPedidoCliente();
                break;
            case 5:
                planDeTrabajo();
                break;
            case 6:
                adminReunion();
                break;
            case 8:
                cobroPedidos();
                break;
            case 9:
                ventas();
                break;
            case 13:
                pedidosCobrados();
                break;
            // Ids 19 and 21 both open Supervision. Only 19 adds the agenda extra.
            case 19:
                agenda();
                break;
            case 20:
                surtirPedido();
                break;
            case 21:
                supervision();
                break;
            case 22:
                consultaRutas();
                break;
            case 23:
                autorizaruta();
                break;
            case 24:
                diasLaborales();
                break;
            case 25:
                soportea();
                break;
            case 26:
                traspasosCaja();
                break;
            case 27:
                estadoDeCuentaCaja();
                break;
            case 28:
                migracionAudios();
                break;

            default:
                break;
        }
    }

    private void migracionAudios(){
        Intent intent = new Intent(MenuPrincipal.this, MigraAudios.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void estadoDeCuentaCaja(){
        Intent intent = new Intent(MenuPrincipal.this, EstadoDeCuentaCaja.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void traspasosCaja(){
        Intent intent = new Intent(MenuPrincipal.this, TraspasosCaja.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void soportea(){
        Intent intent = new Intent(MenuPrincipal.this, Soporte.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void ventas(){
        Intent intent = new Intent(MenuPrincipal.this, Ventas.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void diasLaborales(){
        Intent intent = new Intent(MenuPrincipal.this, DiasLaboralesF.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void autorizaruta(){
        Intent intent = new Intent(MenuPrincipal.this, AutorizaRuta.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void supervision(){
        Intent intent = new Intent(MenuPrincipal.this, Supervision.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void consultaRutas(){
        Intent intent = new Intent(MenuPrincipal.this, ConsultaRutas.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void surtirPedido(){
        Intent intent = new Intent(MenuPrincipal.this, SurtimientoPedidos.class);
        // This screen receives the user id under key cbx_us. Every other screen opened here gets
        // it under key id.
        intent.putExtra("cbx_us", CBX_us);
        startActivity(intent);
    }

    /**
     * Removes the buttons added by configuraLocal from ly1. It does nothing while hijos is null.
     */
    private void OcultaTodo(){
        if(hijos!=null){
            for(int i=0;i<hijos.length;i++){
                ly1.removeView(hijos[i]);
            }
        }
    }

    private void agenda(){
        // Opens Supervision with agenda set to "1" in addition to the user id.
        Intent intent = new Intent(MenuPrincipal.this, Supervision.class);
        intent.putExtra("id", CBX_us);
        intent.putExtra("agenda", "1");
        startActivity(intent);
    }

    private void capturaPedidoCliente(){
        Intent intent = new Intent(MenuPrincipal.this, CapturaPedidoCliente.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void estadoCuentaCliente(){
        Intent intent = new Intent(MenuPrincipal.this, EstadoDeCuentaCliente.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void planDeTrabajo(){
        Intent intent = new Intent(MenuPrincipal.this, PlanDeTrabajo.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }


    private void adminReunion(){
        Intent intent = new Intent(MenuPrincipal.this, AdminReunion.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void cobroPedidos(){
        Intent intent = new Intent(MenuPrincipal.this, CobroAceptaPedido.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void pedidosCobrados(){
        Intent intent = new Intent(MenuPrincipal.this, PedidosCobrados.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    private void altaDoctores(){
        Intent intent = new Intent(MenuPrincipal.this, AltaDoctores.class);
        intent.putExtra("id", CBX_us);
        startActivity(intent);
    }

    ////////////////////// LOGICA CONEXION ///////////////////////////

    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        /**
         * Base address ending in "?". onPreExecute appends the encoded parameters to this field,
         * so each instance builds exactly one request URL.
         */
        private String url = "https://servicio.example/ws/cliente/ws.php?";
        private ProgressDialog pd;
        private JSONArray data;
        private List<AbstractMap.SimpleEntry> parametros;
        private Context context;
        private String mensaje;
        private int evento = 0;
        private boolean visible = false;


        /**
         * A new instance is created for each request, since an AsyncTask can run only once. The
         * progress dialog is always created but shown only when visible is true.
         */
        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametross, String mensaje, int evento, boolean visible) {
            this.parametros = parametross;
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }

        /**
         * Builds the query before the background step runs. For example, the pairs
         * proceso=getLaborando and usuario=42 give "...ws.php?proceso=getLaborando&usuario=42",
         * with each key and value URL-encoded as UTF-8.
         */
        protected void onPreExecute() {
            if (this.visible) {
                this.pd.setIndeterminate(true);
                this.pd.setMessage("" + this.mensaje);
                this.pd.setTitle("Trabajando espere...");
                this.pd.setCancelable(false);
                this.pd.show();
            }

            for (int i = 0; i < this.parametros.size(); i++) {
                try {
                    // The first pair follows the "?" directly, and each later pair is prefixed
                    // with "&".
                    if (i == 0) {
                        this.url += URLEncoder.encode("" + this.parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(), "UTF-8");
                    } else {
                        this.url += "&" + URLEncoder.encode("" + this.parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(), "UTF-8");
                    }
                } catch (Exception e) {
                    // If encoding fails, only that pair is left out and the rest of the URL is
                    // still built.
                    e.printStackTrace();
                }
            }
            // Solo registramos la direccion base; los parametros llevan credenciales
            Log.d("CBXWS", "P:" + this.url.split("\\?")[0]);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread. On any exception data stays null, and every branch in
            // onPostExecute then skips its work.
            ConectorHttpJSON cbxConectorHttp = new ConectorHttpJSON(this.url);
            try {
                this.data = cbxConectorHttp.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // Dismisses only a dialog that onPreExecute showed.
            if (this.visible) {
                this.pd.dismiss();
            }
            // Dispatches on the event code given to the constructor. Codes without a branch, such
            // as 12, get no handling.
            switch (this.evento) {
                case 1: {
                    if (this.data != null) {
                        try {
                            // Each branch reads the status from element 0. An empty array makes
                            // getJSONObject(0) throw, and the branch's catch handles it.
                            JSONObject aux = this.data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                dataG = this.data;

                                configuraLocal();
                            } else {
                                Toast.makeText(this.context, "" + aux.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(this.context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }

                    }
                    break;
                }
                case 2: {
                    if (this.data != null) {
                        try {
                            JSONObject aux = this.data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                // getInt throws if idPendiente is missing or not numeric. The
                                // catch then skips concluyePendientes.
                                idPendiente = aux.getInt("idPendiente");
                                concluyePendientes();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                }
                case 3: {
                    if (this.data != null) {
                        try {
                            JSONObject aux = this.data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                // The whole array, element 0 included, becomes temasG.
                                temasG = this.data;
                                almacenaTemas();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                }
                case 4: {
                    if (this.data != null) {
                        try {
                            JSONObject aux = this.data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                resultadosG = this.data;
                                almacenaResultados();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                }
                case 5: {
                    if (data != null) {
                        try {
                            JSONObject aux = data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                interesesG = this.data;
                                almacenaIntereses();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                }
                case 6: {
                    if (data != null) {
                        try {
                            JSONObject aux = data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                // Reached only after a CBX_OK reply to cierraCitaSinAudio.
                                borraLocalPendiente(aux.getString("id"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                }
                case 7: {
                    if (data != null) {
                        try {
                            JSONObject aux = data.getJSONObject(0);

                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                int st = aux.getInt("laborando");
                                // setChecked runs the listener synchronously, so the flag has to
                                // be set before the change and cleared right after it. This way
                                // restoring the switch does not send setLaborando again.
                                restaurando = true;
                                if (st == 1) {
                                    laborando.setChecked(true);
                                    MenuPrincipal.this.tvlaborando.setText("Laborando");
                                } else {
                                    laborando.setChecked(false);
                                    MenuPrincipal.this.tvlaborando.setText("Inactivo");
                                }
                                // Reset inside the CBX_OK branch. A JSONException thrown from
                                // getInt above happens before the flag is set, so it cannot leave
                                // the flag stuck at true.
                                restaurando = false;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 8: {
                    if (data != null) {
                        try {
                            JSONObject aux = data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                // No restaurando guard here. When the reply matches the switch the
                                // user just moved, setChecked changes nothing and the listener
                                // does not run. A reply that differs would flip the switch and run
                                // the listener.
                                int st = aux.getInt("laborando");
                                if (st == 1) {
                                    laborando.setChecked(true);
                                    MenuPrincipal.this.tvlaborando.setText("Laborando");
                                    Toast.makeText(context, "Estatus: laborando", Toast.LENGTH_LONG).show();
                                } else {
                                    laborando.setChecked(false);
                                    MenuPrincipal.this.tvlaborando.setText("Inactivo");
                                    Toast.makeText(context, "Estatus: inactivo", Toast.LENGTH_LONG).show();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 9: {
                    if (data != null) {
                        try {
                            JSONObject aux = data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                // Same pattern as event 7 for the out-to-eat switch and its label.
                                int st = aux.getInt("comiendo");
                                restaurando = true;
                                if (st == 1) {
                                    swcomida.setChecked(true);
                                    MenuPrincipal.this.tvTitulo2.setText("Regreso de comer");
                                } else {
                                    swcomida.setChecked(false);
                                    MenuPrincipal.this.tvTitulo2.setText("Salida a comer");
                                }
                                restaurando = false;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 10: {
                    if (data != null) {
                        try {
                            JSONObject aux = data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                // A reply of 1 after confirmation leaves the switch on, which is
                                // no change, so the listener does not run again.
                                int st = aux.getInt("comiendo");
                                if (st == 1) {
                                    swcomida.setChecked(true);
                                    MenuPrincipal.this.tvTitulo2.setText("Regreso de comer");
                                } else {
                                    swcomida.setChecked(false);
                                    MenuPrincipal.this.tvTitulo2.setText("Salida a comer");
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 11:{
                    if (this.data != null) {
                        try {
                            // Only element 0 is shown, and aux is final so the button listener can
                            // read its id.
                            final JSONObject aux = this.data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MenuPrincipal.this);
                                builder.setTitle("Notificacion");
                                builder.setMessage(aux.getString("noti"))
                                        .setCancelable(false)
                                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try{
                                                    // The acknowledgement is sent only when the user
                                                    // presses Aceptar.
                                                    revisanoti(aux.getInt("id"));
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                }
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();


                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(this.context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }

                    }
                    break;
                }
                case 13:{
                    if (this.data != null) {

                        try {
                            JSONObject aux = this.data.getJSONObject(0);
                            if (aux.getString("cbx_res").equals("CBX_OK")) {
                                try {
                                    // Logout steps, in this order: clear the job flag and cancel
                                    // all jobs, stop the timer, clear the local session, finish
                                    // this activity and open the login screen. Each group has its
                                    // own catch, so a failure in the first still lets the second
                                    // run.
                                    SharedPreferences preferences = PreferenceManager.
                                            getDefaultSharedPreferences(MenuPrincipal.this);

                                    boolean firstRunComplete = preferences.getBoolean("firstRunComplete", false);

                                    if (!firstRunComplete) {
                                        Log.d("CBX_debug", "Ya no teniamos un job");
                                    } else {
                                        Log.d("CBX_debug", "seteamos a que ya no estamos en un Job");
                                        SharedPreferences.Editor editor = preferences.edit();
                                        // Setting the flag back to false makes the next
                                        // scheduleJob take its first-run branch.
                                        editor.putBoolean("firstRunComplete", false);
                                        editor.commit();
                                    }

                                    JobScheduler mJobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                    // Cancels job id 1 and any other job of this app, so no job
                                    // keeps running after logout.
                                    mJobScheduler.cancelAll();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                try {

                                    if (timerSesion != null) {
                                        // Stopped here too, since the activity finishes right
                                        // after and no further session checks should run.
                                        timerSesion.stop();
                                    }

                                    CBXSQLite sqs = new CBXSQLite(MenuPrincipal.this);
                                    sqs.logout();
                                    sqs.cerrar();
                                    MenuPrincipal.this.finish();

                                    Intent intent = new Intent(MenuPrincipal.this, LoginActivity.class);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                }

                case 100: {
                    if (this.data != null) {
                        try {
                            JSONObject aux = this.data.getJSONObject(0);
                            // CBX_OK means the session is still valid and nothing is done.
                            if (aux.getString("cbx_res").equals("CBX_OK")) {///Es sesion aun
                            } else {
                                // Any other status logs out at once, with no confirmation dialog.
                                hazlogout();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MenuPrincipal.this, "Ocurrio un error al procesar la solicitud, E-100 Menu principal", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
            }
            super.onPostExecute(unused);
        }
    }

    /////////////////////// UBICACION ///////////////////////////////
    private final static long MIN_TIME_BW_UPDATES = 1000;
    /**
     * Limits for live updates: at least 1000 ms and 10 m between fixes.
     */
    private final static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
    protected LocationManager mLocationManager;
    private Location mLastLocation;
    /**
     * Null when no enabled provider matches the criteria. Live updates are requested only when it
     * is not null.
     */
    private String provider;

    /**
     * Keeps the coordinates current for setLaborando and setComiendo. It is unregistered in
     * onDestroy.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            // Guardamos las coordenadas recibidas
            latitud = location.getLatitude();
            // Each fix overwrites both coordinates, so the next status request sends the most
            // recent position.
            longitud = location.getLongitude();
            Log.d("CBX_debug", "LManager (" + latitud + "," + longitud + ")");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // The status and provider callbacks only log the current coordinates and change no
            // state.
            Log.d("CBX_debug", "LManager CH (" + latitud + "," + longitud + ")");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("CBX_debug", "LManager EN (" + latitud + "," + longitud + ")");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("CBX_debug", "LManager DIS (" + latitud + "," + longitud + ")");
        }
    };
}
