/*
 * Runs one web service request off the UI thread and returns the parsed JSON to a cbxActivity.
 * onPreExecute optionally shows a non-cancelable progress dialog and appends the URL-encoded
 * parameters to the base url. doInBackground fetches that url through ConectorHttpJSON.
 * onPostExecute closes the dialog, restores user orientation and passes the result and the
 * caller's event code to wsBack. If the request or parsing fails, data stays null and wsBack
 * receives null.
 */
package com.obvenix;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.List;

import org.json.JSONArray;

public class CBXConeccion extends AsyncTask<Void, Void, Void> {

    /**
     * Set only when ConectorHttpJSON.execute succeeds; otherwise wsBack gets null.
     */
    private JSONArray data = null;
    /**
     * The base ends with "?", so the first parameter needs no separator. onPreExecute appends to
     * this field, so each instance builds and sends a single query.
     */
    private String url = "https://service.example/ws/ws.php?";
    private cbxActivity contextA;
    private List<AbstractMap.SimpleEntry> parametros;
    private ProgressDialog pd;
    /**
     * Passed back unchanged to wsBack so the activity can tell which request answered.
     */
    private int evento = 0;
    private boolean visible = false;
    private String mensaje;

    public CBXConeccion(cbxActivity contextA, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean visible) {
        this.parametros = parametros;
        this.pd = new ProgressDialog(contextA);
        this.contextA = contextA;
        this.mensaje = mensaje;
        this.visible = visible;
        this.evento = evento;
    }

    @Override
    protected void onPreExecute() {

        if (visible) {
            try {
                contextA.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }


        // Builds the query string; for example, the entries (op, login) and (id, 5) give
        // "op=login&id=5". A pair whose encoding throws is skipped, and the next pair still gets
        // its "&".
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
    }

    @Override
    protected Void doInBackground(Void... params) {
        ConectorHttpJSON conector = new ConectorHttpJSON(url);
        try {
            data = conector.execute();
        } catch (Exception e) {
            Log.d("CBXWS", "FALLO" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {

        if (visible) {
            pd.dismiss();
        }

        // Runs whether or not the dialog was shown.
        contextA.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        // The activity's callback runs on the UI thread, so wsBack may touch views.
        contextA.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contextA.wsBack(data, evento);
            }
        });

        super.onPostExecute(unused);
    }
}
