package com.valbedex.biosim;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.obvenix.ConectorHttpJSON;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Job 1 (programado por MenuPrincipal con el usuario en "us"): guarda la ultima ubicacion conocida
 * en la tabla local gps, envia los registros pendientes al servidor (proceso guardaGPS, uno por
 * registro) y los borra si todos se aceptaron. Al terminar se vuelve a programar igual que
 * MenuPrincipal, mientras haya una sesion guardada.
 */
public class LocJob extends JobService {

    private static final String TAG = "CBX_debug";
    private static final int JOB_ID = 1;
    private String url = "https://servicio.example/ws/cliente/ws.php?";
    /**
     * Written by the system's stop callback and read by the worker thread, so it is volatile. It
     * is checked before sending, between records, before deleting and before rescheduling.
     */
    private volatile boolean detenido = false;

    @Override
    public boolean onStartJob(final JobParameters params) {
        final PersistableBundle extras = params.getExtras();
        final String CBX_us = extras != null ? extras.getString("us") : null;
        // Cleared on every start, so a stop seen in an earlier run on this instance does not cut
        // this one short.
        detenido = false;
        Log.d(TAG, "LocJob iniciado para usuario " + CBX_us);

        // The location lookup, database and HTTP calls run off the main thread. jobFinished is
        // called from this thread once they end.
        new Thread(new Runnable() {
            public void run() {
                try {
                    guardaUbicacion();
                    // With no user, the location is still stored and stays in gps for a later run.
                    if (CBX_us != null && !CBX_us.equals("") && !detenido) {
                        enviaPendientes(CBX_us);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "LocJob error: " + e.getMessage());
                }
                // Called on every path, including after an exception, and never asks for a retry.
                // The next run comes only from reprograma.
                jobFinished(params, false);
                // A stop by the system skips this, and onStopJob's retry covers that case. After
                // logout haySesion is false, which ends the chain.
                if (!detenido && CBX_us != null && haySesion()) {
                    reprograma(CBX_us);
                }
            }
        }).start();
        // El trabajo sigue en el hilo
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        detenido = true;
        Log.d(TAG, "LocJob detenido por el sistema");
        // Pedimos que se reintente: los registros siguen en la tabla gps
        return true;
    }

    /**
     * Toma la ubicacion mas reciente de los proveedores activos y la guarda en gps/ultimogps.
     */
    private void guardaUbicacion() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "LocJob sin permiso de ubicacion");
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        Location mejor = null;
        // Keeps the newest fix by timestamp across enabled providers. A provider with no last
        // location is skipped.
        for (String proveedor : lm.getProviders(true)) {
            Location loc = lm.getLastKnownLocation(proveedor);
            if (loc != null && (mejor == null || loc.getTime() > mejor.getTime())) {
                mejor = loc;
            }
        }
        if (mejor == null) {
            Log.d(TAG, "LocJob no hay ubicacion conocida");
            return;
        }
        CBXSQLite db = new CBXSQLite(getApplicationContext());
        // Stored as the text form of each double.
        db.guardaGPS("" + mejor.getLatitude(), "" + mejor.getLongitude());
        db.cerrar();
    }

    /**
     * Envia cada registro pendiente (fr, hr, lat, lon) con proceso guardaGPS; solo si todos
     * responden CBX_OK se vacia la tabla gps.
     */
    private void enviaPendientes(String CBX_us) {
        if (!new Conectividad(getApplicationContext()).verificaConexion()) {
            Log.d(TAG, "LocJob sin internet, los registros quedan pendientes");
            return;
        }
        CBXSQLite db = new CBXSQLite(getApplicationContext());
        String[][] pendientes = db.getGPSPendiente();
        db.cerrar();
        // null means there is nothing pending, so nothing is sent or deleted.
        if (pendientes == null) {
            return;
        }

        boolean todoOk = true;
        // Stops at the first rejected or failed record, so later records wait for another run.
        for (int i = 0; i < pendientes.length && todoOk && !detenido; i++) {
            List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
            parametros.add(new AbstractMap.SimpleEntry("proceso", "guardaGPS"));
            parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            parametros.add(new AbstractMap.SimpleEntry("fr", "" + pendientes[i][0]));
            parametros.add(new AbstractMap.SimpleEntry("hr", "" + pendientes[i][1]));
            parametros.add(new AbstractMap.SimpleEntry("lat", "" + pendientes[i][2]));
            parametros.add(new AbstractMap.SimpleEntry("lon", "" + pendientes[i][3]));
            try {
                JSONArray data = new ConectorHttpJSON(armaUrl(parametros)).execute();
                // Only cbx_res of the first object counts. Any other value, or a missing key,
                // counts as a failure.
                todoOk = data.getJSONObject(0).getString("cbx_res").equals("CBX_OK");
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                todoOk = false;
            }
        }

        // All or nothing: after one failure every row stays, including those the server already
        // accepted, and they are sent again next run.
        if (todoOk && !detenido) {
            CBXSQLite db2 = new CBXSQLite(getApplicationContext());
            db2.borraGPS();
            db2.cerrar();
            Log.d(TAG, "LocJob envio " + pendientes.length + " registros de gps");
        }
    }

    private String armaUrl(List<AbstractMap.SimpleEntry> parametros) {
        String u = url;
        for (int i = 0; i < parametros.size(); i++) {
            try {
                // Separator before every pair but the first, since the base url already ends in
                // "?".
                if (i > 0) u += "&";
                // Keys and values are form-encoded as UTF-8, e.g. "10:05:00" becomes
                // "10%3A05%3A00".
                u += URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("CBXWS", "P:" + url);
        return u;
    }

    /**
     * Despues de logout (MenuPrincipal borra appInfo) ya no se vuelve a programar.
     */
    private boolean haySesion() {
        CBXSQLite db = new CBXSQLite(getApplicationContext());
        String[][] c = db.credenciales();
        db.cerrar();
        // A session needs a non-null second column, autstr, in the first credentials row.
        return c != null && c.length > 0 && c[0][1] != null;
    }

    /**
     * Igual que MenuPrincipal.trabajoGeolocalizacion: en N o mayor el job es de una sola vez y hay
     * que programarlo de nuevo; antes de N es periodico y no hace falta.
     */
    private void reprograma(String CBX_us) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        PersistableBundle pb = new PersistableBundle();
        pb.putString("us", CBX_us);
        JobScheduler mJobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling with the same JOB_ID replaces any pending job with that id rather than adding
        // a second one.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(this, LocJob.class));
        // Runs no sooner than 30 s (30 * 1000 ms) after this point.
        builder.setMinimumLatency(30 * 1000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
        builder.setExtras(pb);
        // A persisted job survives a reboot. This needs the RECEIVE_BOOT_COMPLETED permission.
        builder.setPersisted(true);
        int r = mJobScheduler.schedule(builder.build());
        Log.d(TAG, "LocJob reprogramado: " + (r == JobScheduler.RESULT_SUCCESS));
    }
}
