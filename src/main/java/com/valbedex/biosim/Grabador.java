package com.valbedex.biosim;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Job 4 de PlanDeTrabajoGraba2: graba la cita con el microfono (MPEG-4/AAC) en
 * getExternalFilesDir(PODCASTS)/nombreA. Al iniciar registra la grabacion en recmanager (st=1);
 * revisa cada segundo esa tabla y, cuando la pantalla pide detenerla (st=2) o el sistema detiene el
 * job, cierra la grabacion y la marca como detenida (st=3), que es lo que espera la pantalla para
 * subir el archivo.
 */
public class Grabador extends JobService {

    private static final String TAG = "CBX_debug";
    private static final int REVISION_MS = 1000;

    private MediaRecorder recorder;
    private RandomAccessFile archivo;
    private JobParameters parametros;
    private Handler handler;
    private boolean terminado = false;

    /**
     * This runs on the main looper every second until terminado is set.
     */
    private final Runnable revisa = new Runnable() {
        public void run() {
            if (terminado) {
                return;
            }
            String estado = "0";
            try {
                CBXSQLite db = new CBXSQLite(getApplicationContext());
                String[][] c = db.getLastGrabacion();
                db.cerrar();
                // The state comes from the first column of the first row. A read error counts as
                // "0", so polling simply continues.
                if (c != null && c.length > 0 && c[0][0] != null) {
                    estado = c[0][0];
                }
            } catch (Exception e) {
                Log.d(TAG, "Grabador error al leer recmanager: " + e.getMessage());
            }
            if (estado.equals("2")) {
                Log.d(TAG, "Grabador recibe la orden de detener");
                detener();
                // false: the job is not rescheduled.
                jobFinished(parametros, false);
            } else {
                handler.postDelayed(revisa, REVISION_MS);
            }
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        parametros = params;
        // The flags are reset in case the same instance runs another job.
        terminado = false;
        handler = new Handler(Looper.getMainLooper());
        PersistableBundle extras = params.getExtras();
        String nombreA = extras.getString("nombreA");
        Log.d(TAG, "Grabador inicia para usuario " + extras.getString("us") + " archivo " + nombreA);

        CBXSQLite db = new CBXSQLite(getApplicationContext());
        // The row is registered before the recorder starts, so the screen sees st=1 even when
        // recording fails.
        db.startGrabacion(nombreA);
        db.cerrar();

        try {
            File path = getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            File newFile = new File(path, nombreA);
            // Se crea (o vacia) el archivo y el recorder escribe en su descriptor
            archivo = new RandomAccessFile(newFile, "rw");
            // This truncates any leftover content from an earlier recording with the same name.
            archivo.setLength(0);

            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then format, then output and encoder,
            // then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(archivo.getFD());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.prepare();
            recorder.start();
            Log.d(TAG, "Grabador grabando en " + newFile.getAbsolutePath());
        } catch (Exception e) {
            // Aunque no se grabe, se sigue esperando la orden de detener para responder st=3 y que
            // la pantalla no se quede esperando
            Log.d(TAG, "Grabador no pudo iniciar la grabacion: " + e.getMessage());
            // false: stop() is not called on a recorder that never started.
            liberaRecorder(false);
        }

        handler.postDelayed(revisa, REVISION_MS);
        // true: the work goes on after this returns and ends with jobFinished().
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "Grabador detenido por el sistema");
        detener();
        // false: the system does not reschedule the job.
        return false;
    }

    /**
     * Cierra la grabacion una sola vez y marca la ultima fila de recmanager con st=3.
     */
    private synchronized void detener() {
        // revisa, onStopJob and onDestroy can each call this method, but only the first call acts.
        if (terminado) {
            return;
        }
        terminado = true;
        if (handler != null) {
            handler.removeCallbacks(revisa);
        }
        liberaRecorder(true);

        CBXSQLite db = new CBXSQLite(getApplicationContext());
        db.endLastGrabacion();
        db.cerrar();
    }

    private void liberaRecorder(boolean detenerGrabacion) {
        if (recorder != null) {
            if (detenerGrabacion) {
                try {
                    // stop() can throw, for example right after start(). The error is logged and
                    // release() still runs.
                    recorder.stop();
                } catch (Exception e) {
                    Log.d(TAG, "Grabador error al detener: " + e.getMessage());
                }
            }
            recorder.release();
            recorder = null;
        }
        if (archivo != null) {
            try {
                archivo.close();
            } catch (Exception e) {
                Log.d(TAG, "Grabador error al cerrar el archivo: " + e.getMessage());
            }
            archivo = null;
        }
    }

    @Override
    public void onDestroy() {
        // Solo si este servicio llego a iniciar una grabacion
        if (parametros != null) {
            detener();
        }
        super.onDestroy();
    }
}
