/*
 * Runs the recording screen for one agenda entry. Starting a recording stores the GPS coordinate
 * and a start row in the local database, then schedules a persisted job on Grabador with the user
 * id and the file name nombreA; online, the server date and time are fetched first. Stopping
 * cancels that job, asks the database for an end, and polls every segundosTimer seconds until the
 * latest recording row has status "3". finalizaSubiendo then uploads the file or, offline or on
 * failure, GuardaLocal registers it for later sync. The "grabando" default preference, the stored
 * start row and a per-agenda preference holding the file name let a recreated activity reopen in
 * the stop state. Two inner AsyncTask classes build a GET query, run it off the UI thread and
 * dispatch on an evento number to the next step, which covers the server time, the not-completed
 * visit, the doctor list, a new doctor and a new agenda entry.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.Manifest;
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
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.obvenix.CbxMem;

import java.io.File;
import java.io.FileDescriptor;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanDeTrabajoGraba2 extends Activity
{
    /**
     * User id taken from the "id" intent extra and sent as "id", "usuario" or "us" in every
     * request and passed on to the next screen.
     */
    private String CBX_us = "0";
    private CbxMem memoria;
    /**
     * Poll period, in seconds, of the stop check; the timer period is 1000 * segundosTimer ms, so
     * 1 gives one check per second.
     */
    private  static  int segundosTimer = 1;

    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    private boolean isRecording = false;
    int BufferElements2Rec = 1024;
    int BytesPerElement = 2; // 2 bytes in 16bit format


    /**
     * Agenda id that keys the local start row, the coordinate and audio rows and the preference
     * holding the file name; case 4 of CBXConeccion replaces it with a newly created agenda id.
     */
    private String idAgenda;
    /**
     * Audio file name handed to the job and later looked up in the podcasts folder; onCreate sets
     * it to "A" plus the epoch milliseconds plus ".mp3", or restores it when a recording is
     * already running.
     */
    private String nombreA = "NoAudio";

    private FileDescriptor fd;
    /**
     * Set together with contentUri by finalizaSubiendo; enviaAudio checks both, and CBXConeccion
     * passes newFile to the upload.
     */
    private File newFile;
    private Uri contentUri;

    /**
     * A value of 0 means no fix has been read yet; citaNoConcretada refuses to send while either
     * coordinate is 0.
     */
    private double latitud = 0;
    private double longitud = 0;

    /**
     * Filled from a successful case 5 response; goLista passes idcl to the next screen.
     */
    private int idcl = 0;
    private int agendaPrevia = 0;

    /**
     * Set by case 6 of CBXConeccion2; only when it is true and both strings are non-empty does the
     * start row use the server date and time instead of the default.
     */
    private boolean tiemporemoto = false;
    private String fechaRemota = "";
    private String horaRemota = "";

    /**
     * Overlay shown once a recording starts; tapping it only hides it and does not touch the
     * recording.
     */
    private LinearLayout lyPantalla;

    private MediaRecorder recorderC;
    JobScheduler jobScheduler;
    JobInfo jobInfo;
    /**
     * The same id is used to schedule and to cancel, so a new schedule replaces any pending job
     * with this id.
     */
    private int jobId = 4;
    /**
     * Non-null while a stop poll is running; both stop paths return early then, and
     * finalizaSubiendo sets it back to null.
     */
    private Timer timer;
    private Conectividad checaInternet;

    // The minimum distance to change Updates in meters

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 1; // 1 second

    // Declaring a Location Manager
    protected LocationManager mLocationManager;

    /**
     * Needs the "id" and "idAgenda" extras; if the intent has no extras, getExtras() returns null
     * and the getString calls throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_plan_de_trabajo_graba2);
        checaInternet = new Conectividad(this);
        CBX_us = getIntent().getExtras().getString("id");

        idAgenda = getIntent().getExtras().getString("idAgenda");
        // A new name is made on each creation; it is kept only if no recording is already running
        // for this agenda.
        nombreA = "A" + System.currentTimeMillis() + ".mp3";
        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception w)
        {
            w.printStackTrace();
        }
        // shouldAskPermissions always returns true, so the location permission is requested on
        // every creation. The request is asynchronous, so on the first launch the check further
        // down may still see no grant.
        if (shouldAskPermissions())
        {
            askPermissions();
        }

        lyPantalla = (LinearLayout) findViewById(R.id.lyPantalla);
        CBXSQLite db = new CBXSQLite(this);
        String datos[][] = db.obtenInicioGrabacion(idAgenda);
        db.cerrar();

        // Any stored start row for this agenda means a recording is already in progress, for
        // example after the activity was recreated, so the UI opens in the stop state with the
        // name of the file that recording writes.
        if (datos != null)
        {
            isRecording = true;
            // The name saved under idAgenda by comienzaGrabacionCodificada is restored so that the
            // stop path reads the file the running job was given; without a saved entry the fresh
            // name stays.
            nombreA = getPreferences(MODE_PRIVATE).getString(idAgenda, nombreA);
        }

        lyPantalla.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                lyPantalla.setVisibility(View.GONE);
            }
        });
        ((ImageView) findViewById(R.id.btnRec)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // While recording, a tap asks for the stop and, only if that request was accepted,
                // polls every segundosTimer seconds until the recording is marked stopped; a tap
                // while that poll runs is ignored. Otherwise it goes through the memory check and
                // the server time lookup before starting.
                if (isRecording)
                {
                    if (timer != null) return;
                    Log.d("CBX_debug", "Mandamos a detener el JOB");
                    // On false, isRecording stays true and no timer starts, so a later tap tries
                    // the stop again.
                    if (detenGrabacionCodificada())
                    {
                        timer = new Timer();
                        // The first check runs at once and then every 1000 * segundosTimer ms on
                        // the timer thread; validaGrabacion cancels the timer once it sees status
                        // "3".
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                //el codigo del timer
                                validaGrabacion();
                            }
                        }, 0, 1000*segundosTimer);
                    }
                    else
                    {
                        isRecording = true;
                        Log.d("CBX_debug", "No se detuvo....");
                    }

                }
                else
                {
                    try
                    {
                        // If reading the memory throws, the error is only logged and the start
                        // goes on; only a successful reading below 100 blocks it.
                        memoria = new CbxMem();
                        if(memoria.memoriaDisponible(PlanDeTrabajoGraba2.this) < 100)
                        {
                            Toast.makeText(PlanDeTrabajoGraba2.this, "No tienes suficiente memoria RAM libre cierra algunas aplicaciones para iniciar la cita", Toast.LENGTH_LONG).show();
                            Log.d("CBX_debug", "No tenemos memoria suficiente no permitimos la cita");
                            return;
                        }
                        else
                        {
                            Log.d("CBX_debug", "Pasa la validacion de la memoria sin problemas");
                        }
                    }
                    catch (Exception ww)
                    {

                        Log.d("CBX_debug", "Error al leer la memoria" + ww.getMessage());
                    }
                    ((ImageView) findViewById(R.id.btnNC)).setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.btnCNC)).setVisibility(View.GONE);
                    // This leads to ejecutaInicioGrabacion, either at once when offline or from
                    // case 6 after the server time request.
                    obtenHoraRemota();
                }
            }
        });

        ImageView btnNC = (ImageView) findViewById(R.id.btnNC);
        btnNC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Creating a new appointment needs a connection because nuevaCita loads the doctor
                // list from the server.
                boolean online = checaInternet.verificaConexion();

                if (!online)
                {
                    Toast.makeText(PlanDeTrabajoGraba2.this, "Necesitas una conexion activa con internet para este proceso.", Toast.LENGTH_LONG).show();
                } else
                {
                    nuevaCita();
                }
            }
        });

        ImageView btnCNC = (ImageView) findViewById(R.id.btnCNC);
        btnCNC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Toast.makeText(PlanDeTrabajoGraba2.this, "La cita no se concreto", Toast.LENGTH_LONG).show();
                // The toast is shown before the coordinate check, so it appears even when
                // citaNoConcretada rejects the request for lack of a fix.
                citaNoConcretada();
            }
        });

        // Restores the stop-state image when onCreate found a running recording.
        if (isRecording)
        {
            ((ImageView) findViewById(R.id.btnRec)).setImageDrawable(getResources().getDrawable(R.drawable.btnta));
        }


        // Obtenemos un referencia al Location Manager
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The warning is shown only when both fine and coarse location are denied; with either one
        // granted, the last network fix is read and GPS updates are requested.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission((Manifest.permission.ACCESS_COARSE_LOCATION)) != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(this, "Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
        }
        else
        {
            obtenCoordenadasRecientes();
            // Requesting location updates
            mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER , MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
        }
    }

    // Listener para recibir las lecturas del GPS en este dispositivo
    private final LocationListener mLocationListener = new LocationListener()
    {


        // Each fix overwrites both coordinates, which are read later when the coordinate is stored
        // or sent.
        @Override
        public void onLocationChanged(Location location)
        {
            latitud = location.getLatitude();
            longitud = location.getLongitude();
            Log.d("CBX_debug", "LManager (" + latitud + "," + longitud + ")");
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {
            Log.d("CBX_debug", "LManager CH (" + latitud + "," + longitud + ")");
        }

        @Override
        public void onProviderEnabled(String s)
        {
            Log.d("CBX_debug", "LManager EN (" + latitud + "," + longitud + ")");
        }

        @Override
        public void onProviderDisabled(String s)
        {
            Log.d("CBX_debug", "LManager DIS (" + latitud + "," + longitud + ")");
        }
    };

    /**
     * Always true, so askPermissions runs on every onCreate.
     */
    protected boolean shouldAskPermissions()
    {
        return true;
    }

    protected void askPermissions()
    {
        // The result of this request is not read here; the grant is only checked again in the code
        // that needs location.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.ACCESS_COARSE_LOCATION"};
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }


    // Method para obtener las coordenadas mas recientes
    private void obtenCoordenadasRecientes()
    {
        if (mLocationManager != null)
        {
            // Reads the last fix known to the network provider, not the GPS provider. If there is
            // none, both coordinates stay at their current values, which is 0 before any fix.
            if ( ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
            {
                Toast.makeText(this, "Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
            }
            else
            {
                Location gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (gpsLocation != null)
                {
                    latitud = gpsLocation.getLatitude();
                    longitud = gpsLocation.getLongitude();
                    Log.d("CBX_debug", "Arrancamos con coordenadas :O (" + latitud + "," + longitud + ")");
                }
            }
        }
    }

    private void obtenHoraRemota()
    {

        // Offline, the recording starts at once and the start row gets the default time. Online, a
        // getFechaHora request with evento 6 is sent, and its result decides whether the server
        // time is used.
        boolean online = new Conectividad(this).verificaConexion();

        if(!online)
        {
            ejecutaInicioGrabacion();
        }
        else
        {
            List<AbstractMap.SimpleEntry> param = new ArrayList<>();
            param.add(new AbstractMap.SimpleEntry("proceso", "getFechaHora"));
            param.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));

            CBXConeccion2 obj = new CBXConeccion2(PlanDeTrabajoGraba2.this, param, "Obteniendo datos para el inicio de la venta", 6, true);
            obj.execute();
        }
    }

    /**
     * The coordinate row is written before the job is scheduled, so it holds the position at the
     * moment the recording starts.
     */
    private void ejecutaInicioGrabacion()
    {
        ((ImageView) findViewById(R.id.btnRec)).setImageDrawable(getResources().getDrawable(R.drawable.btnta));
        Toast.makeText(PlanDeTrabajoGraba2.this, "Cita iniciada vuelve a presionar el boton para detenerla", Toast.LENGTH_LONG).show();
        guardaCoordenada();
        comienzaGrabacionCodificada();
    }

    /**
     * For Back, the method returns false without calling super, so the activity is not closed by
     * default and the dialog decides. Other keys get the normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            Log.d(this.getClass().getName(), "back button pressed");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Salir").setMessage("¿Realmente quieres salir de la cita?").setCancelable(false).setPositiveButton("Si", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {

                    // Terminamos la grabacion y guardamos audio
                    if (isRecording)
                    {
                        // As the stop button: wait for the job to close the file, then
                        // finalizaSubiendo uploads it (online) or saves it locally (offline). A
                        // stop already being polled is left to finish.
                        if (timer != null) return;
                        // If the end request cannot be made, the activity closes anyway with an
                        // error toast, and the recording is not finalized here.
                        if(!detenGrabacionCodificada())
                        {
                            Toast.makeText(PlanDeTrabajoGraba2.this,"Ocurrio un error al finalizar la cita, el archivo no se pudo generar", Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                validaGrabacion();
                            }
                        }, 0, 1000*segundosTimer);
                    }
                    else
                    {
                        // With no recording running, confirming simply closes the screen.
                        finish();
                    }
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();


        Log.d("CBX_debug", "La aplicacion se pausa tenemos que respaldar la cita...");
    }


    @Override
    public void onStop()
    {
        super.onStop();

        Log.d("CBX_debug", "La aplicacion se cierra tenemos que respaldar la cita...");

    }

    @Override
    public void onDestroy()
    {
        // Stops the GPS updates requested in onCreate so the listener no longer receives fixes
        // after the activity is gone.
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    /**
     * Stores the current coordinates against idAgenda in the local database; any error is only
     * printed and does not stop the start.
     */
    private void guardaCoordenada()
    {
        try
        {
            CBXSQLite db = new CBXSQLite(this);
            db.guardaCoordenadaAudioLocal(idAgenda, "" + latitud, "" + longitud);
            db.cerrar();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Sends the coordinates for this agenda with evento 1 and no progress dialog; in CBXConeccion2
     * that response only shows a toast when it is not CBX_OK.
     */
    private void guardaCRemota()
    {

        List<AbstractMap.SimpleEntry> param = new ArrayList<>();
        param.add(new AbstractMap.SimpleEntry("proceso", "guardaCgrabacion"));
        param.add(new AbstractMap.SimpleEntry("id", "" + CBX_us));
        param.add(new AbstractMap.SimpleEntry("idAgenda", "" + idAgenda));
        param.add(new AbstractMap.SimpleEntry("latitud", "" + latitud));
        param.add(new AbstractMap.SimpleEntry("longitud", "" + longitud));


        CBXConeccion2 obj = new CBXConeccion2(PlanDeTrabajoGraba2.this, param, "guardado de coordenada", 1, false);
        obj.execute();



    }

    /**
     * Both coordinates must be non-zero. A successful evento 5 response stores the ids it returns
     * and opens NuevaCitaNC through goLista.
     */
    private void citaNoConcretada()
    {
        if (latitud == 0 || longitud == 0)
        {
            Toast.makeText(PlanDeTrabajoGraba2.this, "No tenemos coordenadas intenta mas tarde y asegurate de tener activo el GPS", Toast.LENGTH_LONG).show();
            return;
        }

        List<AbstractMap.SimpleEntry> param = new ArrayList<>();
        param.add(new AbstractMap.SimpleEntry("proceso", "citaSinConcretar"));
        param.add(new AbstractMap.SimpleEntry("id", "" + CBX_us));
        param.add(new AbstractMap.SimpleEntry("idAgenda", "" + idAgenda));
        param.add(new AbstractMap.SimpleEntry("latitud", "" + latitud));
        param.add(new AbstractMap.SimpleEntry("longitud", "" + longitud));


        CBXConeccion2 obj = new CBXConeccion2(PlanDeTrabajoGraba2.this, param, "Cita no concretada", 5, true);
        obj.execute();

    }

    /**
     * Closes this screen and opens the main menu with the user id.
     */
    private void goHome()
    {
        finish();
        Intent nv = new Intent(this, MenuPrincipal.class);
        nv.putExtra("id", CBX_us);
        startActivity(nv);
    }

    /**
     * Sends the current idAgenda under the "agendaPrevia" extra together with idcl from the case 5
     * response.
     */
    private void goLista()
    {
        finish();
        Intent nv = new Intent(this, NuevaCitaNC.class);
        nv.putExtra("id", "" + CBX_us);
        nv.putExtra("idcl", "" + idcl);
        nv.putExtra("agendaPrevia", "" + idAgenda);
        startActivity(nv);
    }

    /**
     * auto must be true when this is called off the UI thread, so that the toast is posted to the
     * main thread. Either way, recording is marked off and the main menu opens.
     */
    private void GuardaLocal(boolean auto)
    {
        CBXSQLite db = new CBXSQLite(this);

        db.debugAudios();
        // Registers the file name against idAgenda so that the audio can be synchronized later;
        // debugAudios runs before and after the write.
        db.guardaRegistroAudio(idAgenda, nombreA);
        db.debugAudios();
        db.cerrar();

        if(auto)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    Toast.makeText(PlanDeTrabajoGraba2.this, "Cita guardada correctamente en telefono, no olvides sincronizarla", Toast.LENGTH_LONG).show();
                }
            });

        }
        else
        {
            Toast.makeText(PlanDeTrabajoGraba2.this, "Cita guardada correctamente en telefono, no olvides sincronizarla", Toast.LENGTH_LONG).show();
        }
        // Clears the flag before finishing so that nothing else treats the recording as running.
        isRecording = false;
        finish();
        Intent nv = new Intent(this, MenuPrincipal.class);
        nv.putExtra("id", CBX_us);
        startActivity(nv);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception w)
        {
            w.printStackTrace();
        }
    }

    /**
     * Sets the "grabando" flag, or, when it is already set, cancels every job of the app before
     * scheduling a new one. It then records the start row and saves nombreA under idAgenda. Any
     * exception resets the button and isRecording.
     */
    private void comienzaGrabacionCodificada()
    {
        try
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

            if (!settings.getBoolean("grabando", false))
            {
                Log.d("CBX_debug", "Almacenamiento interno dice que NO estamos grabando, marcamos inicio de grabacion");
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("grabando", true);
                editor.commit();    // applies changes
            }
            else
            {
                JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
                // cancelAll removes every scheduled job of the application, not only jobId.
                jobScheduler.cancelAll();
                Log.d("CBX_debug", "Almacenamiento interno dice que ya estamos ejecutando un Job, lo matamos e inciamos otro");
            }

            PersistableBundle extras = new PersistableBundle();
            extras.putString("us", CBX_us);
            extras.putString("nombreA", nombreA);

            jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
            ComponentName serviceName = new ComponentName(this, Grabador.class);
            // The job needs no network, has a zero deadline so it can run right away, carries the
            // user id and file name, and is persisted across device reboots.
            jobInfo = new JobInfo.Builder(jobId, serviceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setOverrideDeadline(0)
                    .setExtras(extras)
                    .setPersisted(true)
                    .build();
            // The result is only logged; a failed schedule still goes on to write the start row
            // and mark the recording as running.
            int resultCode = jobScheduler.schedule(jobInfo);

            if (resultCode == JobScheduler.RESULT_SUCCESS)
            {
                Log.d("CBX_debug", "Job scheduled!");
            }
            else
            {
                Log.d("CBX_debug", "Job not scheduled");
            }
            Log.d("CBX_debug", "JobID=" + jobId);

            CBXSQLite db = new CBXSQLite(this);

            // Worked case: when case 6 stored a date and a time and set tiemporemoto, those
            // strings are saved; when offline, or when the server answered with an error, the
            // single-argument call is used.
            if (tiemporemoto && !fechaRemota.equals("") && !horaRemota.equals(""))
            {
                db.guardaInicioGrabacion(idAgenda, fechaRemota, horaRemota);
            }
            else
            {
                db.guardaInicioGrabacion(idAgenda);
            }
            db.cerrar();
            // This entry is what onCreate reads to recover the file name when the activity is
            // recreated during a recording.
            getPreferences(MODE_PRIVATE).edit().putString(idAgenda, nombreA).commit();


            isRecording = true;
            // The overlay is shown only after everything above succeeded; on an exception the
            // catch block runs instead.
            lyPantalla.setVisibility(View.VISIBLE);
        }
        catch (Exception ip)
        {
            ip.printStackTrace();
            isRecording = false;
            ((ImageView) findViewById(R.id.btnRec)).setImageDrawable(getResources().getDrawable(R.drawable.btnga, getApplicationContext().getTheme()));
            Toast.makeText(PlanDeTrabajoGraba2.this, "Ocurrio un error al inicializar la cita", Toast.LENGTH_LONG).show();
        }

    }

    private void pausaGrabacionCodificada()
    {
    }

    /**
     * Cancels the job and clears the "grabando" flag; both branches do the same for either flag
     * value. It returns whether the database accepted the end request, and a true result is what
     * lets the callers start polling.
     */
    private boolean detenGrabacionCodificada()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        try
        {
            if (!settings.getBoolean("grabando", false))
            {
                // The scheduler comes from the system, as comienzaGrabacionCodificada may not have
                // run in this instance.
                jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
                jobScheduler.cancel(jobId);
                Log.d("CBX_debug", "No estaba granado? Detenemos job");
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("grabando", false);
                editor.commit();    // applies changes
            }
            else
            {
                JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
                jobScheduler.cancel(jobId);
                Log.d("CBX_debug", "Detenemos job");
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("grabando", false);
                editor.commit();    // applies changes
            }

            CBXSQLite db = new CBXSQLite(getApplicationContext());
            // requestEndGrabacion's result decides whether the stop is polled. The status that
            // validaGrabacion waits for, "3", is read from getLastGrabacion.
            boolean solicitado = db.requestEndGrabacion();
            db.cerrar();
            if(!solicitado)
            {
                Log.d("CBX_debug","No se pudo hacer la solicitud de fin no va a iniciar el timer...");
            }
            return solicitado;

        }
        catch (Exception  p)
        {
            // Any exception, including from the database, shows the error and returns false, so no
            // timer is started.
            Toast.makeText(PlanDeTrabajoGraba2.this, "Ocurrio un error al finalizar la cita: " + p.toString(), Toast.LENGTH_LONG).show();
            return false;
        }

    }



    /**
     * Runs on the UI thread after the poll sees status "3". It resolves the file in the app's
     * external podcasts folder and its content URI through the "<package>.provider" FileProvider
     * authority. It then uploads when online or registers the file locally when offline.
     */
    private void finalizaSubiendo()
    {
        File path = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        newFile = new File(path, nombreA);

        contentUri = FileProvider.getUriForFile(PlanDeTrabajoGraba2.this,  getApplicationContext().getPackageName() + ".provider", newFile);




        ((ImageView) findViewById(R.id.btnRec)).setImageDrawable(getResources().getDrawable(R.drawable.btnta, getApplicationContext().getTheme()));
        // The state is cleared before the upload or the local save, so a new tap is not taken as a
        // second stop.
        isRecording = false;
        timer = null;

        if (checaInternet.verificaConexion())
        {
            Log.d("CBX_debug", "Enviamos por web");
            enviaAudio();
        }
        else
        {
            Log.d("CBX_debug", "Guardamos local");
            // false, because this runs on the UI thread and the toast can be shown directly.
            GuardaLocal(false);
        }

    }

    /**
     * Runs on the timer thread. It reads the first column of the first row from getLastGrabacion
     * and treats "3" as stopped. Example: a first poll reading "1" only logs and waits for the
     * next period, and a later reading of "3" cancels the timer and finalizes on the UI thread. A
     * database error leaves estado at "0", so polling goes on.
     */
    private void validaGrabacion()
    {
        String estado = "0";
        Log.d("CBX_debug", "Buscamos orden de detener grabacion...");
            try
            {
                CBXSQLite db = new CBXSQLite(getApplicationContext());
                String scel[][] = db.getLastGrabacion();
                if(scel != null && scel.length > 0)
                {
                    estado = scel[0][0];
                    Log.d("CBX_debug", "Obtenemos dato local...");
                }
                else
                {
                    Log.d("CBX_debug", "No arroja resultados... podria haber un error");
                }
                db.cerrar();
            }
            catch (Exception no)
            {
                no.printStackTrace();
            }

            if(estado.equals("3"))
            {
                Log.d("CBX_debug", "Tenemos grabacion detenida...");
                // The timer is cancelled here on the timer thread; the field itself is set to null
                // only later in finalizaSubiendo.
                timer.cancel();
                runOnUiThread(new Runnable()
                {
                    public void run() {
                        finalizaSubiendo();
                    }
                });
            }
            else
            {
                Log.d("CBX_debug", "Ultima grabacion tiene st=" + estado + " no se ha detenido");
            }

    }


    /**
     * Sends the coordinates as a separate request, then checks that the URI and the file exist,
     * and posts the file with evento 1 to the audio endpoint. When a start row exists, its first
     * two columns are added as "fig" and "hig".
     */
    private void enviaAudio()
    {
        guardaCRemota();
        CBXSQLite db = new CBXSQLite(this);
        String datos[][] = db.obtenInicioGrabacion(idAgenda);
        db.cerrar();

        // Both checks only show a toast and return, so the activity stays open and nothing is
        // saved locally on this path.
        if(contentUri == null)
        {
            Toast.makeText(PlanDeTrabajoGraba2.this, "Ocurrio un error al leer el archivo de la cita verifica que hayas aceptado el permiso para leer y escribir archivos.", Toast.LENGTH_LONG).show();
            return;
        }

        if(!newFile.exists())
        {
            Toast.makeText(PlanDeTrabajoGraba2.this, "Ocurrio un error al leer el archivo de la cita verifica que hayas aceptado el permiso para leer y escribir archivos.", Toast.LENGTH_LONG).show();
            return;
        }


        String archivo = Environment.getExternalStorageDirectory().getAbsolutePath();
        archivo = contentUri.getPath();
        List<AbstractMap.SimpleEntry> param = new ArrayList<>();
        param.add(new AbstractMap.SimpleEntry("id", "" + CBX_us));
        param.add(new AbstractMap.SimpleEntry("idAgenda", "" + idAgenda));
        param.add(new AbstractMap.SimpleEntry("archivo", "" + nombreA));
        // Only the first start row is sent; with no row, the request goes out without fig and hig.
        if(datos != null && datos.length != 0)
        {
            param.add(new AbstractMap.SimpleEntry("fig", ""+datos[0][0]));
            param.add(new AbstractMap.SimpleEntry("hig", ""+datos[0][1]));
        }


        CBXConeccion obj = new CBXConeccion(PlanDeTrabajoGraba2.this, param, "Subiendo cita", 1, true);
        obj.execute();
    }

    /**
     * Public so that other classes holding this activity can close it.
     */
    public void cierraActividad()
    {
        finish();
    }

    /**
     * Packs 16-bit samples into little-endian bytes, low byte first, and zeroes each source sample
     * as it goes. Example: 0x1234 gives 0x34 then 0x12, and -1 gives 0xFF, 0xFF.
     */
    private byte[] short2byte(short[] sData)
    {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];
        for (int i = 0; i < shortArrsize; i++)
        {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;

    }




    /**
     * Asks for the user's doctors with evento 2; evento values above 1 make CBXConeccion use the
     * general endpoint, and the reply opens the doctor picker.
     */
    private void nuevaCita()
    {

        List<AbstractMap.SimpleEntry> param = new ArrayList<>();
        param.add(new AbstractMap.SimpleEntry("proceso", "cargaDoctores"));
        param.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));


        CBXConeccion obj = new CBXConeccion(PlanDeTrabajoGraba2.this, param, "Cargando doctores...", 2, true);
        obj.execute();

    }


    /**
     * Collects first name and two surnames for a new doctor. The request is sent only when online
     * and when at least one of the three trimmed fields has 3 or more characters.
     */
    private void muestraDialogoNuevoDoctor()
    {

        LayoutInflater newDoctor = LayoutInflater.from(PlanDeTrabajoGraba2.this);
        final View promptsView = newDoctor.inflate(R.layout.dialogo_nuevo_doctor, null);

        AlertDialog.Builder alert;

        alert = new AlertDialog.Builder(PlanDeTrabajoGraba2.this);
        alert.setView(promptsView);
        final EditText noND = (EditText) promptsView.findViewById(R.id.etNoND);
        final EditText apND = (EditText) promptsView.findViewById(R.id.etApND);
        final EditText amND = (EditText) promptsView.findViewById(R.id.etAmND);


        alert.setTitle("Nuevo Doctor");
        alert.setCancelable(false).setPositiveButton("Aceptar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                boolean online = checaInternet.verificaConexion();

                if (!online)
                {
                    Toast.makeText(PlanDeTrabajoGraba2.this, "Necesitas una conexion activa con internet para este proceso.", Toast.LENGTH_LONG).show();
                }
                else
                {
                    String no, ap, am;
                    no = "" + noND.getText().toString().trim();
                    ap = "" + apND.getText().toString().trim();
                    am = "" + amND.getText().toString().trim();

                    // Worked case: "Al", "Ro" and "Li" are rejected because all three are under 3
                    // characters, while "Ana" with two empty fields passes.
                    if (no.length() < 3 && ap.length() < 3 && am.length() < 3)
                    {
                        Toast.makeText(PlanDeTrabajoGraba2.this, "Debes capturar el nombre del medico y debe contener al menos 3 caracteres.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The request gets the field texts as typed, without the trim used for the
                    // length check.
                    guardaNuevoDoctor(noND.getText().toString(), apND.getText().toString(), amND.getText().toString());

                }
            }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();

            }
        });

        final AlertDialog alert11 = alert.create();

        alert11.show();


    }



    /**
     * Evento 3: on CBX_OK, case 3 creates an agenda entry for the doctor id the server returns.
     */
    private void guardaNuevoDoctor(String no, String ap, String am)
    {
        List<AbstractMap.SimpleEntry> param = new ArrayList<>();
        param.add(new AbstractMap.SimpleEntry("proceso", "guardaDoctor"));
        param.add(new AbstractMap.SimpleEntry("us", "" + CBX_us));
        param.add(new AbstractMap.SimpleEntry("no", no));
        param.add(new AbstractMap.SimpleEntry("ap", ap));
        param.add(new AbstractMap.SimpleEntry("am", am));


        CBXConeccion obj = new CBXConeccion(PlanDeTrabajoGraba2.this, param, "Guardando doctor...", 3, true);
        obj.execute();

    }

    /**
     * Evento 4: on CBX_OK, case 4 replaces idAgenda with the new agenda id, so a following
     * recording is stored under it.
     */
    private void guardaNuevoEventoAgenda(int idcl)
    {
        List<AbstractMap.SimpleEntry> param = new ArrayList<>();
        param.add(new AbstractMap.SimpleEntry("proceso", "guardaAgenda"));
        param.add(new AbstractMap.SimpleEntry("us", "" + CBX_us));
        param.add(new AbstractMap.SimpleEntry("icl", "" + idcl));


        CBXConeccion obj = new CBXConeccion(PlanDeTrabajoGraba2.this, param, "Creando cita...", 4, true);
        obj.execute();
    }

    /**
     * Sends a GET request with the given pairs to the general web service and handles the JSON
     * array it returns. Evento selects the follow-up: 1 reports errors, 5 handles a not-completed
     * visit, 6 stores the server time and starts the recording, and 2 does nothing further. Any
     * other value only closes the dialog.
     */
    public class CBXConeccion2 extends AsyncTask<Void, Void, Void>
    {
        private List<AbstractMap.SimpleEntry> parametros;
        private Context context;
        private String mensaje;
        private ProgressDialog pd;
        /**
         * Base URL ending in "?"; onPreExecute appends the encoded pairs, so a task instance is
         * meant to execute once.
         */
        private String url = "https://backend.example/ws/app/ws.php?";
        private JSONArray data;
        private int evento = 0;
        private boolean visible = false;


        public CBXConeccion2(Context context, List<AbstractMap.SimpleEntry> param, String mensaje, int evento, boolean visible)
        {
            this.parametros = param;
            // The dialog is created in every case but is shown and dismissed only when visible is
            // true.
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }


        @Override
        protected void onPreExecute()
        {
            if (visible)
            {
                this.pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.show();
            }
            // Worked case: the pairs ("proceso","getFechaHora") and ("usuario","7") give the base
            // URL followed by "proceso=getFechaHora&usuario=7". A pair whose encoding throws is
            // skipped and the others are still appended.
            for (int i = 0; i < parametros.size(); i++)
            {
                try
                {
                    if (i == 0)
                    {
                        url += URLEncoder.encode("" + this.parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(), "UTF-8");
                    }
                    else
                    {
                        url += "&" + URLEncoder.encode("" + this.parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(), "UTF-8");
                    }

                }
                catch (Exception moda)
                {
                    moda.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs off the UI thread; if the request throws, data stays null and onPostExecute
            // treats it as no response.
            ConectorHttpJSON conexionHttp = new ConectorHttpJSON(url);
            try
            {
                this.data = conexionHttp.execute();
            }
            catch (Exception e)
            {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void resultado)
        {


            if (visible)
            {
                pd.dismiss();
            }
            switch (evento)
            {
                case 1:
                    if (data != null)
                    {
                        try
                        {
                            // An empty array or a missing key throws JSONException, which is
                            // handled in the catch of each case.
                            JSONObject res = data.getJSONObject(0);

                            if (res.getString("cbx_res").equals("CBX_OK"))
                            {
                                Log.d("CBX_debug", "ejecutado OK");
                            }
                            else
                            {
                                Toast.makeText(context, "" + res.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 2:
                    if (data != null)
                    {
                        try
                        {
                            JSONObject res = data.getJSONObject(0);

                            if (res.getString("cbx_res").equals("CBX_OK"))
                            {

                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 5:
                    if (data != null)
                    {
                        try
                        {
                            JSONObject res = data.getJSONObject(0);

                            if (res.getString("cbx_res").equals("CBX_OK"))
                            {
                                // Both ids are read before goLista, which finishes this activity
                                // and opens the next screen.
                                idcl = res.getInt("idcl");
                                agendaPrevia = res.getInt("id");
                                goLista();
                            }
                            Toast.makeText(context, "" + res.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-005", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if (data != null)
                    {
                        try
                        {
                            JSONObject res = data.getJSONObject(0);
                            // Case 6 starts the recording whether or not the server time was
                            // usable. The server time is kept only with CBX_OK, while an error
                            // status or bad JSON clears it so the start row uses the default time.
                            // With no response at all (data null), the recording is not started.
                            boolean todoBien = true;
                            if (res.getString("cbx_res").equals("CBX_OK"))
                            {
                                fechaRemota = res.getString("fecha");
                                horaRemota = res.getString("hora");
                                tiemporemoto = true;
                            }
                            else
                            {
                                todoBien = false;
                            }
                            if (todoBien)
                            {
                                tiemporemoto = true;
                            }
                            else
                            {
                                tiemporemoto = false;
                                fechaRemota = "";
                                horaRemota = "";
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            tiemporemoto = false;
                            fechaRemota = "";
                            horaRemota = "";
                        }
                        // Reached after either the success or the failure handling, so the three
                        // fields are always set consistently before the start row is written.
                        ejecutaInicioGrabacion();
                    }
                    break;

            }


            super.onPostExecute(resultado);
        }

    }


    /**
     * Sends the given pairs to one of two web service endpoints through ConectorHttpPost, together
     * with the current audio file, and dispatches on evento. Evento 1 handles the upload result, 2
     * shows the doctor picker, 3 follows a new doctor with an agenda entry, and 4 stores the new
     * agenda id.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void>
    {
        private List<AbstractMap.SimpleEntry> parametros;
        private Context context;
        private String mensaje;
        private ProgressDialog pd;
        /**
         * url is used as given for evento 1 (the audio upload); onPreExecute switches to url2 for
         * any evento above 1 before appending the pairs.
         */
        private String url = "https://backend.example/ws/app/wsAudio.php?";
        private String url2 = "https://backend.example/ws/app/ws.php?";
        private JSONArray data;
        private int evento = 0;
        private boolean visible = false;


        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> param, String mensaje, int evento, boolean visible)
        {
            this.parametros = param;
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }


        @Override
        protected void onPreExecute()
        {
            if (visible)
            {
                this.pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                // Unlike CBXConeccion2, the progress dialog here cannot be cancelled, so the
                // screen stays blocked until the request ends.
                pd.setCancelable(false);
                pd.show();
            }

            // Worked case: evento 1 keeps the audio endpoint, while 2, 3 and 4 use the general
            // one.
            if(evento > 1)
            {
                url = url2;
            }

            for (int i = 0; i < parametros.size(); i++)
            {
                try
                {
                    if (i == 0)
                    {
                        url += URLEncoder.encode("" + this.parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(), "UTF-8");
                    }
                    else
                    {
                        url += "&" + URLEncoder.encode("" + this.parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(), "UTF-8");
                    }

                }
                catch (Exception moda)
                {
                    moda.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Log.d("CBWS", "evento " + evento);
            ConectorHttpPost conexionHttp = new ConectorHttpPost(url);
            try
            {
                // newFile, nombreA and idAgenda are passed for every evento, so their current
                // values go with each request.
                this.data = conexionHttp.execute(newFile, nombreA, "agenda", idAgenda, PlanDeTrabajoGraba2.this);
            }
            catch (Exception e)
            {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
                // The failure toast is posted to the UI thread because this runs in the
                // background; data stays null, and case 1 then stores the audio locally.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        Toast.makeText(PlanDeTrabajoGraba2.this, "Ocurrio un problema de conexion, debes reintentar subir la cita mas tarde", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        public void onPostExecute(Void resultado)
        {

            if (visible)
            {
                pd.dismiss();
            }

            switch (evento)
            {
                case 1:
                    if (data != null)
                    {
                        try
                        {
                            JSONObject res = data.getJSONObject(0);

                            // On CBX_OK, the local audio record for this agenda is removed and the
                            // visit form opens for the same user and agenda. Otherwise the server
                            // message is shown and the audio is registered locally.
                            if (res.getString("cbx_res").equals("CBX_OK"))
                            {
                                CBXSQLite bd = new CBXSQLite(PlanDeTrabajoGraba2.this);
                                bd = new CBXSQLite(PlanDeTrabajoGraba2.this);
                                bd.borraRegistroAudio(idAgenda);
                                bd.cerrar();
                                finish();

                                    Intent nv = new Intent(PlanDeTrabajoGraba2.this, FormularioVisita.class);
                                    nv.putExtra("id", CBX_us);
                                    nv.putExtra("idAgenda", idAgenda);
                                    startActivity(nv);


                            }
                            else
                            {
                                Toast.makeText(context, "" + res.getString("mensaje"), Toast.LENGTH_LONG).show();
                                GuardaLocal(false);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                            GuardaLocal(false);
                        }
                    }
                    else
                    {
                        Toast.makeText(context, "Ocurrio un problema al subir la cita se almacena en local para sincronizar despues", Toast.LENGTH_LONG).show();
                        // true makes GuardaLocal post its toast with runOnUiThread; onPostExecute
                        // already runs on the UI thread, where that runs the toast at once.
                        GuardaLocal(true);
                    }
                    break;
                case 2:
                    if (data != null)
                    {
                        try
                        {
                            JSONObject res = data.getJSONObject(0);

                            if (res.getString("cbx_res").equals("CBX_OK"))
                            {

                                // Both arrays have one slot per element of data, and every element
                                // must carry "no" and "id", otherwise the JSONException aborts the
                                // picker.
                                String doctores[] = new String[data.length()] ;
                                int idMed[] = new int[data.length()];
                                for(int i = 0; i < data.length(); i++)
                                {
                                    JSONObject obj = data.getJSONObject(i);
                                    doctores[i] = obj.getString("no");
                                    idMed[i] = obj.getInt("id");
                                }
                                // DialogClientes receives the names in the order of data, so the
                                // click position doubles as the index into idMed.
                                DialogClientes dc = new DialogClientes(PlanDeTrabajoGraba2.this, doctores);
                                dc.list.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                                    {
                                        dc.dismiss();
                                        // The row's position is its index in doctores. Index 0 is
                                        // reserved for creating a new doctor.
                                        int posicion = i;
                                        // La primera posicion abre el alta de un doctor nuevo
                                        if(posicion != 0)
                                        {
                                            guardaNuevoEventoAgenda(idMed[posicion]);
                                        }
                                        else
                                        {
                                            muestraDialogoNuevoDoctor();
                                        }
                                    }
                                });
                                dc.show();
                            }
                            else
                            {
                                Toast.makeText(context, "" + res.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException e)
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
                            JSONObject res = data.getJSONObject(0);

                            if (res.getString("cbx_res").equals("CBX_OK"))
                            {
                                    // The id returned for the new doctor goes straight into a new
                                    // agenda request, evento 4.
                                    guardaNuevoEventoAgenda(res.getInt("id"));
                            }
                            // The server message is shown for success and for error alike.
                            Toast.makeText(context, "" + res.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                        catch (JSONException e)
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
                            JSONObject res = data.getJSONObject(0);
                            if (res.getString("cbx_res").equals("CBX_OK"))
                            {
                                    // From here on, recording, coordinates and uploads use the new
                                    // agenda id, because every later request reads idAgenda.
                                    idAgenda = res.getString("id");
                                    Log.d("CBXWS", "Nuevo idAgenda=" + idAgenda);
                            }
                            Toast.makeText(context, "" + res.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

            }


            super.onPostExecute(resultado);
        }

    }

}
