/*
 * Shows the recorded events for one date: onCreate reads the caller's extras, and buscaInfo sends
 * them as query parameters through CBXConeccion, whose background task fetches a JSON array. On a
 * CBX_OK status, onPostExecute stores the array in aplicacionesJS and calls dibujaPantalla, which
 * inflates one row per element into ly1. Each row's play icon goes through clickGenerico to
 * playAudio, which toggles one MediaPlayer shared by all rows. The fields playing, boton,
 * urlCargada and mediaPlayer carry the playback state between taps, and killMediaPlayer releases
 * the player when a new file loads or the screen is destroyed.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReventosRealizados extends AppCompatActivity {

    /**
     * buscaInfo sends CBX_us, CBX_venT, usu and fecha as request parameters; fecha is also the
     * screen title.
     */
    private String CBX_us, CBX_supT, CBX_venT, usu, fecha;
    private TextView tvTitulo;
    private JSONArray aplicacionesJS;
    private LayoutInflater inflater;
    private View vista;
    /**
     * Holds the rows added by the last draw, so limpiaPantalla can remove exactly those views
     * before redrawing.
     */
    private View arrViews[];
    private String fr, login;
    static String AUDIO_PATH = "";
    private MediaPlayer mediaPlayer;
    /**
     * The url whose file is loaded in mediaPlayer; playAudio compares it to decide between
     * resuming and loading a new file.
     */
    private String urlCargada;

    private int playbackPosition=0;
    /**
     * True from start until the next tap; while true, any play tap pauses instead of starting.
     */
    boolean playing = false;
    private static String servidor = "https://api.example/ws/biosimcliente/";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reventos_realizados);

        // Requires the launching intent to carry extras, since getExtras returns null when there
        // are none.
        Bundle b = this.getIntent().getExtras();
        CBX_us = b.getString("id");
        fecha = b.getString("fecha");
        CBX_supT = b.getString("sup");
        CBX_venT = b.getString("vend");
        usu = b.getString("usu");

        findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitulo = findViewById(R.id.tvTitulo);
        // Concatenating with "" shows a missing fecha as the text "null" instead of throwing.
        tvTitulo.setText(fecha + "");
        inflater = getLayoutInflater();
        // Only starts the request; the rows are drawn later in onPostExecute.
        buscaInfo();

    }

    /**
     * Parameters are URL-encoded in list order by onPreExecute; the task's event code 1 is what
     * routes the reply to dibujaPantalla.
     */
    private void buscaInfo(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "eventosRealziados"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", CBX_us + ""));
        parametros.add(new AbstractMap.SimpleEntry("vendedor", CBX_venT + ""));
        parametros.add(new AbstractMap.SimpleEntry("usu", usu + ""));
        parametros.add(new AbstractMap.SimpleEntry("fecha", fecha + ""));
        CBXConeccion conexion = new CBXConeccion(this, parametros, "Buscando servicios", 1, true);
        conexion.execute();
    }

    /**
     * On the first draw arrViews is null, so ly1 is not read before dibujaPantalla assigns it.
     */
    private void limpiaPantalla() {
        if (arrViews != null) {
            for (int i = 0; i < arrViews.length; i++) {
                ly1.removeView(arrViews[i]);
            }
        }
    }

    private LinearLayout ly1;

    /**
     * An empty ruta only shows a toast; otherwise the full url is servidor followed by ruta, so
     * ruta "a.mp3" gives servidor + "a.mp3".
     */
    private void clickGenerico(String ruta, ImageView v){

        if("".equals(ruta)){
            Toast.makeText(this, "Este registro no continene audio reproducible", Toast.LENGTH_LONG).show();

        }else{
            AUDIO_PATH =  servidor + ruta;
            // playAudio swaps this button's icon, so it has to be set before the call. While a row
            // plays, the tap pauses it, so boton stays that row's button.
            if (!playing) boton = v;
            // Failures from setDataSource or prepare inside playAudio end here as a toast.
            try {
                playAudio(AUDIO_PATH);

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Ocurrio un error al reproducir el audio", Toast.LENGTH_LONG).show();

            }
        }
    }

    private ImageView boton;
    /**
     * A null or empty array leaves the screen cleared. Every element, including the first one that
     * carries cbx_res, must have medico, hora, duracion, color and ruta; a missing key or bad
     * color throws, and rows added before it stay on screen.
     */
    private void dibujaPantalla() {
        limpiaPantalla();

        if (aplicacionesJS != null){
            if (aplicacionesJS.length() > 0) {
                try {
                    arrViews = new View[aplicacionesJS.length()];

                    for (int i = 0; i < aplicacionesJS.length(); i++) {
                        JSONObject objJS = aplicacionesJS.getJSONObject(i);

                        ly1 = (LinearLayout) findViewById(R.id.layoutRenglones);
                        // Passing false lets the row take ly1's layout params without attaching
                        // it; addView attaches it below.
                        vista = inflater.inflate(R.layout.renglonasignados, ly1, false);

                        TextView tvMedico = vista.findViewById(R.id.tvMedico);
                        TextView tvHora = vista.findViewById(R.id.tvHora);
                        TextView tvDura = vista.findViewById(R.id.tvDura);
                        final ImageView ivPlay = vista.findViewById(R.id.ivPlay);

                        tvMedico.setText(objJS.getString("medico"));
                        tvHora.setText(objJS.getString("hora"));
                        tvDura.setText(objJS.getString("duracion"));

                        // Color.parseColor needs a form such as "#FF0000" and throws
                        // IllegalArgumentException otherwise, which the catch below handles.
                        tvMedico.setBackgroundColor(Color.parseColor(objJS.getString("color")));
                        tvHora.setBackgroundColor(Color.parseColor(objJS.getString("color")));
                        tvDura.setBackgroundColor(Color.parseColor(objJS.getString("color")));

                        // The final copy is captured by this row's listener, so each icon plays
                        // its own file.
                        final String ruta = objJS.getString("ruta");
                        ivPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickGenerico(ruta, ivPlay);
                            }
                        });

                        // Rows get ids 1000, 1001, and so on, so the third row is 1002.
                        vista.setId(1000 + i);
                        ly1.addView(vista);
                        arrViews[i] = vista;

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Error al cargar eld etalle", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Each request needs a new instance, because url grows in onPreExecute and an AsyncTask can be
     * executed only once.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        private List<AbstractMap.SimpleEntry> parametros;
        private JSONArray data;
        private ProgressDialog pd;
        /**
         * The base ends in "?", so the first parameter is appended without "&".
         */
        private String url = "https://api.example/ws/biosimcliente/ws.php?", mensaje;
        private int evento = 0;
        private Context context;
        private boolean visible = false;

        public CBXConeccion(Context pantalla, List<AbstractMap.SimpleEntry> pametros, String Mensaje, int event, boolean mostrar) {
            parametros = pametros;
            pd = new ProgressDialog(pantalla);
            context = pantalla;
            mensaje = Mensaje;
            visible = mostrar;
            evento = event;
        }

        @Override
        protected void onPreExecute() {
            if (visible) {
                pd.setIndeterminate(true);
                pd.setMessage(mensaje + "");
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            }

            // Two pairs proceso and usuario become "...?proceso=x&usuario=y", each key and value
            // UTF-8 encoded; if a pair fails to encode, only that pair is skipped.
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if (i == 0) {
                        url += URLEncoder.encode(parametros.get(i).getKey() + "", "UTF-8") + "=" + URLEncoder.encode(parametros.get(i).getValue() + "", "UTF-8");
                    } else {
                        url += "&" + URLEncoder.encode(parametros.get(i).getKey() + "", "UTF-8") + "=" + URLEncoder.encode(parametros.get(i).getValue() + "", "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on a worker thread; if it throws, data stays null and onPostExecute shows
            // nothing.
            ConectorHttpJSON conexion = new ConectorHttpJSON(url);
            try {
                data = conexion.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // If the activity is already destroyed, this returns before the dialog or views are
            // touched.
            if (isDestroyed()) return;
            if (visible) {
                pd.dismiss();
            }
            if (evento == 1) {
                if (data != null) {
                    try {
                        // Status comes from the first element's cbx_res; on CBX_OK the whole
                        // array, that element included, becomes the rows.
                        JSONObject res = data.getJSONObject(0);
                        if (res.getString("cbx_res").equals("CBX_OK")) {
                            aplicacionesJS = data;
                            dibujaPantalla();
                        } else {
                            // Any other status shows the server's mensaje text.
                            Toast.makeText(context, res.getString("mensaje") + "", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }
                }
            }

            super.onPostExecute(unused);
        }
    }



    //Reproduccion de Audio
    private void playAudio(String url)throws Exception
    {
        // The same tap both starts and pauses. While playing is true, any row's button pauses the
        // shared player and resets the icon of the row that was playing.
        if(playing){
            if(mediaPlayer != null)
            {
                mediaPlayer.pause();
                Log.d("CBX_debug", "Pausamos reproduccion de audio");
            }
            playing = false;
            // Puts the paused row's icon back to the okok drawable.
            boton.setImageDrawable(getResources().getDrawable(R.drawable.okok));
            return;
        }

        // Continua cuando si esta en payBack
        Boolean continuar;

        // cuando NO se esta reproduciendo y en playBack > 1
        continuar = mediaPlayer != null && url.equals(urlCargada) && !mediaPlayer.isPlaying() && mediaPlayer.getCurrentPosition() > 1;
        // A paused player with a position past 1 ms restarts where it stopped only when its own
        // row is tapped; another row's url loads that row's file.
        if ( continuar )
        {
            mediaPlayer.start();
            playing = true;
            boton.setImageDrawable(getResources().getDrawable(R.drawable.pausa));
            Log.d("CBX_debug", "Reanudamos reproduccion de audio");
            return;
        }

        // Reached for a first play or for a different row, e.g. tapping row B after pausing row A
        // releases A's player before B's file is loaded.
        killMediaPlayer();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource( com.obvenix.Generales.servidor(url) );
        urlCargada = url;
        // prepare() is the synchronous form, so it returns only once the source is ready, and a
        // failure throws up to clickGenerico.
        mediaPlayer.prepare();
        mediaPlayer.start();
        playing = true;
        boton.setImageDrawable(getResources().getDrawable(R.drawable.pausa));
        Log.d("CBX_debug", "Iniciamos reproduccion de audio");

    }

    /**
     * Releases the player so audio stops when the screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        killMediaPlayer();
    }
    /**
     * Errors from release are only logged.
     */
    private void killMediaPlayer() {
        if(mediaPlayer != null)
        {
            try
            {
                mediaPlayer.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
