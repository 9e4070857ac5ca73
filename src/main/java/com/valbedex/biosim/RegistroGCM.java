package com.valbedex.biosim;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gets a GCM registration id and stores it with the user, app version code and an expiry time, so
 * re-registration happens only when one of these no longer matches.
 */
public class RegistroGCM {
    private static final String TAG = "GCM";
    private static final String SENDER_ID = "YOUR_SENDER_ID"; //Sender ID de GCM
    private static final String PROPERTY_REG_ID = "registration_id"; //nombre para la variable del registration id
    private static final String PROPERTY_USER = "user"; //nombre para la variable de usuario
    private static final String PROPERTY_APP_VERSION = "appVersion"; //nombre para la variable de versión de la aplicación
    private static final String PROPERTY_EXPIRATION_TIME = "onServerExpirationTimeMs";
    //Nombre de la variable de expiración de tiempo del registration id en milisegundos
    //expiración de 1 mes (30 días) en milisegundos
    private static final long EXPIRATION_TIME_MS = 1000L * 3600 * 24 * 30;
    private GoogleCloudMessaging gcm; //Clase de GoogleCloudMessaging
    private Context context; //Contexto de la aplicación
    private Activity activity; //Actividad principal

    //Registration id para GCM, lo guardo como atributo para que lo
    //podamos utilizar desde cualquier método al igual que el contexto
    private String regid;

    private String txtUsuario="usuairo";


    /**
     * Constructor en el que recibe la referencia a la actividad
     * @param activity
     */
    public RegistroGCM(Activity activity){
        this.activity=activity;
        this.context=activity.getApplicationContext();
    }

    /**
     * Ejecuta el registro.
     */
    public void ejecutaRegistro(){
        //Inicializamos las variables
        gcm = GoogleCloudMessaging.getInstance(activity);
        // An empty string means registration is needed, for any reason getRegistrationId found.
        regid = getRegistrationId();


        //Verificamos que el registration id sea vacio
        if (regid.equals("")) {
            //Mando a llamar a la tarea del registro de gcm
            new TareaRegistroGCM().execute(txtUsuario);

        }else{
            //Un logout borra el token guardado en SQLite, se guarda de nuevo el del registro vigente
            CBXSQLite cbxSQLite = new CBXSQLite(context);
            cbxSQLite.almacenaTokenGCM(regid);
            cbxSQLite.cerrar();
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public String getRegistrationId() {

        //Obtenemos una referencia a los shared preferences en la que se guarda el registration id (token)
        final SharedPreferences prefs = context.getSharedPreferences(
                "LoginActivity",
                Context.MODE_PRIVATE);
        // Any of these checks returning "" triggers a new registration in ejecutaRegistro.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {

            Log.d(TAG, "Registro GCM no encontrado.");

            return "";
        }
        // Obtenemos información del usuario y de la versión de la aplicación en los SharedPreferences
        String registeredUser = prefs.getString(PROPERTY_USER, "user");

        // Integer.MIN_VALUE as the default cannot equal a real version code, so a missing value
        // forces re-registration.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A default of -1 is always in the past, so a missing expiry counts as expired.
        long expirationTime = prefs.getLong(PROPERTY_EXPIRATION_TIME, -1);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                Locale.getDefault());
        String expirationDate = sdf.format(new Date(expirationTime));

        Log.d(TAG, "Registro GCM encontrado (usuario=" + registeredUser +
                ", version=" + registeredVersion +
                ", expira=" + expirationDate + ")");

        // Verificamos la versión de la app en caso de que esté
        // desactualizada, forzamos que se registre de nuevo
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.d(TAG, "Nueva versión de la aplicación.");
            return "";
        } else if (System.currentTimeMillis() > expirationTime) {
            Log.d(TAG, "Registro GCM expirado.");
            return "";
        } else if (!txtUsuario.equals(registeredUser)) {
            Log.d(TAG, "Nuevo nombre de usuario.");
            return "";
        }

        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package name is not expected to fail, so a failure is
            // rethrown unchecked.
            throw new RuntimeException("Error al obtener versión: " + e);
        }
    }


    /**
     * Tarea en background para poder hacer conexión de red sin problemas
     */
    private class TareaRegistroGCM extends AsyncTask<String, Integer, String>{
        @Override
        protected String doInBackground(String... params) {
            // msg is always returned empty; failures are only logged.
            String msg = "";
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }

                // A network call, which is why this runs inside doInBackground.
                regid = gcm.register(SENDER_ID);

                Log.d(TAG, "Registrado en GCM: registration_id=" + regid);

                //Guardamos el registration id en SQLite
                CBXSQLite cbxSQLite = new CBXSQLite(context);
                // The token is stored in SQLite before the preferences are written; if the
                // preferences write fails, SQLite still holds the token.
                cbxSQLite.almacenaTokenGCM(regid);
                cbxSQLite.cerrar();

                // Persistir el regID
                setRegistrationId(context, params[0], regid);
            } catch (IOException ex) {
                Log.d(TAG, "Error registro en GCM:" + ex.getMessage());
            }
            return msg;
        }
    }

    /**
     * Sets the registration id for application on GCM service.
     *
     * @param context application's context.
     * @param userName user's name to sign in with.
     * @param regId registration ID
     */
    private void setRegistrationId(Context context, String userName, String regId) {
        try {
            //Obtenemos una referencia a los shared preferences en la que se guarda el registration id (token)
            final SharedPreferences prefs = context.getSharedPreferences(
                    "LoginActivity",
                    Context.MODE_PRIVATE);

            int appVersion = getAppVersion(context);
            Log.d(TAG, "Versión de la app " + appVersion);

            // The expiry is counted from the moment of registration, for example now +
            // 2,592,000,000 ms, which is 30 days.
            long expirationTime =
                    System.currentTimeMillis() + EXPIRATION_TIME_MS;

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm",
                    Locale.getDefault());
            String expirationDate = sdf.format(new Date(expirationTime));
            Log.d(TAG, "Nueva fecha de expiracion " + expirationDate);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_USER, userName);
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.putLong(PROPERTY_EXPIRATION_TIME, expirationTime);
            // commit() writes synchronously; this already runs on the background thread.
            editor.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }






}
