/*
 * Shows one user's day report for the date passed in the launching intent, and lets four of its
 * hour fields be edited through time pickers. On startup it asks the server for the user's name
 * (event 2), and only when that succeeds does it request the report (event 1). The report's first
 * JSON row fills the screen and sets values that later updates and the screens opened from here
 * reuse. Each picked time goes on screen at once and is sent as an update (event 3); a confirmed
 * update re-reads the report, and any other outcome redraws from the last report. All three
 * requests run through the inner CBXConeccion task, which builds the query string, fetches a
 * JSONArray off the UI thread and dispatches on the event code back on it.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReporteDiasL extends AppCompatActivity {

    /**
     * Set from the "id" extra and sent as "usuario" in every request; forwarded as "id" to the
     * activities opened from here.
     */
    private String CBX_us;
    /**
     * Set from the "fecha" extra; sent with the report request, shown in the title and forwarded
     * unchanged.
     */
    private String fecha;
    /**
     * login, fr and usu are set only by cargaPantalla from the report row; until a report has
     * loaded they are null, and the "" + concatenation in actualizaDato sends them as the text
     * "null".
     */
    private String login;
    private String fr;
    /**
     * Set from the "sup" extra; never sent to the server, only forwarded to the two launched
     * activities.
     */
    private String CBX_supT;
    /**
     * Set from the "vend" extra and sent as "vendedor" in every request.
     */
    private String CBX_venT;
    private String usu;

    /**
     * Last report array the server answered with CBX_OK; null until the first such reply, and the
     * source cargaPantalla redraws from after a failed update.
     */
    private JSONArray dataG=null;

    private TextView tvTitulo;
    private TextView tvHrin;
    private TextView tvHrcon;
    private TextView tvHrter;
    private TextView tvHrinor;
    private TextView tvHrteror;
    private TextView tvHrsaco;
    private TextView tvHrenco;
    private TextView tvHrtot;
    private TextView tvEventosr;
    private TextView tvTiempoAu;
    private TextView tvTiempoEs;

    private ImageView ivMapa;


    /**
     * Read once when the activity object is built, so year, month and day stay at that day for
     * every picker. hour and minute start at the current time and are overwritten by each pick, so
     * the next picker opens at the last chosen time, whichever field it belongs to.
     */
    final Calendar c = Calendar.getInstance();
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH);
    int day = c.get(Calendar.DAY_OF_MONTH);
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int minute = c.get(Calendar.MINUTE);

    /**
     * Passed to every TimePickerDialog so the picker shows 24-hour time.
     */
    boolean is24H = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_dias_l);

            // getExtras() assumes the launching intent carries extras; the four values read here
            // are kept for all later requests.
            CBX_us = this.getIntent().getExtras().getString("id");
            fecha = this.getIntent().getExtras().getString("fecha");
            CBX_supT = this.getIntent().getExtras().getString("sup");
            CBX_venT = this.getIntent().getExtras().getString("vend");

            tvTitulo = (TextView) findViewById(R.id.tvTitulo);
            tvHrin = (TextView) findViewById(R.id.tvHrin);
            tvHrcon = (TextView) findViewById(R.id.tvHrcon);
            tvHrter = (TextView) findViewById(R.id.tvHrter);
            tvHrinor = (TextView) findViewById(R.id.tvHrinor);
            tvHrteror = (TextView) findViewById(R.id.tvHrteror);
            tvHrsaco = (TextView) findViewById(R.id.tvHrsaco);
            tvHrenco = (TextView) findViewById(R.id.tvHrenco);
            tvHrtot = (TextView) findViewById(R.id.tvHrtot);
            tvEventosr = (TextView) findViewById(R.id.tvEventosr);
            tvTiempoAu = (TextView) findViewById(R.id.tvTiempoAu);
            tvTiempoEs = (TextView) findViewById(R.id.tvTiempoEs);

            ivMapa = (ImageView) findViewById(R.id.ivMapa);


            // The four editable views (tvHrin, tvHrter, tvHrsaco, tvHrenco) use the same picker
            // flow and differ only in the view written and the field code passed to actualizaDato.
            tvHrin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    TimePickerDialog recogerHora = new TimePickerDialog(ReporteDiasL.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
                            // i is the picked hour (0-23) and i1 the minute; storing them in the
                            // shared fields makes every later picker start from this time.
                            hour=i;
                            minute=i1;
                            Calendar datetime = Calendar.getInstance();

                            datetime.set(Calendar.YEAR, year);
                            datetime.set(Calendar.MONTH, month);
                            datetime.set(Calendar.DAY_OF_MONTH, day);
                            datetime.set(Calendar.HOUR_OF_DAY, hour);
                            datetime.set(Calendar.MINUTE, minute);

                            // Only hour and minute reach the output, so the date set above does
                            // not change the text; picking 7 and 5 gives "07:05:00", with the
                            // seconds fixed at zero.
                            String fechaselec = new SimpleDateFormat("HH:mm:00").format(datetime.getTime());

                            tvHrin.setText(fechaselec);
                            // The text on screen changes before the server confirms the update;
                            // onPostExecute takes it back off when the update fails.
                            actualizaDato(fechaselec,"hi");
                        }

                    }, hour, minute, is24H);//Yes 24 hour time

                    recogerHora.setTitle("Selecciona la hora");
                    recogerHora.show();



                }
            });

            tvHrter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    TimePickerDialog recogerHora = new TimePickerDialog(ReporteDiasL.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
                            hour=i;
                            minute=i1;

                            Calendar datetime = Calendar.getInstance();

                            datetime.set(Calendar.YEAR, year);
                            datetime.set(Calendar.MONTH, month);
                            datetime.set(Calendar.DAY_OF_MONTH, day);
                            datetime.set(Calendar.HOUR_OF_DAY, hour);
                            datetime.set(Calendar.MINUTE, minute);

                            String fechaselec = new SimpleDateFormat("HH:mm:00").format(datetime.getTime());

                            tvHrter.setText(fechaselec);
                            // Same flow as the tvHrin picker, sending field code "hf".
                            actualizaDato(fechaselec,"hf");
                        }

                    }, hour, minute, is24H);//Yes 24 hour time

                    recogerHora.setTitle("Selecciona la hora");
                    recogerHora.show();

                }
            });

        tvHrsaco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimePickerDialog recogerHora = new TimePickerDialog(ReporteDiasL.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        hour=i;
                        minute=i1;

                        Calendar datetime = Calendar.getInstance();

                        datetime.set(Calendar.YEAR, year);
                        datetime.set(Calendar.MONTH, month);
                        datetime.set(Calendar.DAY_OF_MONTH, day);
                        datetime.set(Calendar.HOUR_OF_DAY, hour);
                        datetime.set(Calendar.MINUTE, minute);

                        String fechaselec = new SimpleDateFormat("HH:mm:00").format(datetime.getTime());

                        tvHrsaco.setText(fechaselec);
                        // Field code "hsc"; if the update is not confirmed, cargaPantalla puts
                        // this view back to its value from dataG.
                        actualizaDato(fechaselec,"hsc");
                    }

                }, hour, minute, is24H);//Yes 24 hour time

                recogerHora.setTitle("Selecciona la hora");
                recogerHora.show();

            }
        });

        tvHrenco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TimePickerDialog recogerHora = new TimePickerDialog(ReporteDiasL.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int i, int i1) {
                        hour=i;
                        minute=i1;

                        Calendar datetime = Calendar.getInstance();

                        datetime.set(Calendar.YEAR, year);
                        datetime.set(Calendar.MONTH, month);
                        datetime.set(Calendar.DAY_OF_MONTH, day);
                        datetime.set(Calendar.HOUR_OF_DAY, hour);
                        datetime.set(Calendar.MINUTE, minute);

                        String fechaselec = new SimpleDateFormat("HH:mm:00").format(datetime.getTime());

                        tvHrenco.setText(fechaselec);
                        // Field code "hec", handled the same way as the other three pickers.
                        actualizaDato(fechaselec,"hec");
                    }

                }, hour, minute, is24H);//Yes 24 hour time

                recogerHora.setTitle("Selecciona la hora");
                recogerHora.show();

            }
        });

        // This view shows the report's "total" value; tapping it opens the event list for the same
        // user and date.
        tvEventosr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                abreEventosRealziados();
            }
        });

            // imgMenu closes this screen and returns to the caller.
            this.findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        ivMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                abreUbicaciones();

            }
        });

        // Starts the request chain: the name lookup first, then the report from its success
        // branch.
        buscaNombre();


    }

    /**
     * Uses the same extra keys as the event list; "usu" is null until a report has loaded.
     */
    private void abreUbicaciones(){
        Intent intent = new Intent(this, Ubicaciones.class);
        intent.putExtra("id",CBX_us);
        intent.putExtra("fecha",fecha);
        intent.putExtra("sup",CBX_supT);
        intent.putExtra("vend",CBX_venT);
        intent.putExtra("usu",usu);

        startActivity(intent);
    }

    /**
     * Same extras as abreUbicaciones; only the target activity differs.
     */
    private void abreEventosRealziados(){
        Intent intent = new Intent(this, ReventosRealizados.class);
        intent.putExtra("id",CBX_us);
        intent.putExtra("fecha",fecha);
        intent.putExtra("sup",CBX_supT);
        intent.putExtra("vend",CBX_venT);
        intent.putExtra("usu",usu);

        startActivity(intent);
    }

    /**
     * Sends one changed time: dato is an "HH:mm:00" string and campo one of the four field codes.
     * The reply is handled as event 3, and the progress dialog blocks input until it returns.
     */
    private void actualizaDato(String dato,String campo){
        List<AbstractMap.SimpleEntry> parametros;
        parametros= new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso","updateDato"));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("vendedor",""+CBX_venT));
        parametros.add(new AbstractMap.SimpleEntry("dato",""+dato));
        parametros.add(new AbstractMap.SimpleEntry("campo",""+campo));
        parametros.add(new AbstractMap.SimpleEntry("fr",""+fr));
        parametros.add(new AbstractMap.SimpleEntry("login",""+login));
        CBXConeccion ws = new CBXConeccion(ReporteDiasL.this, parametros, "Actualizando", 3, true);
        ws.execute();
    }

    /**
     * Event 2 request; its success branch sets the title and calls obtenReporte.
     */
    private void buscaNombre(){
        List<AbstractMap.SimpleEntry> parametros;
        parametros= new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso","buscaNombre"));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("vendedor",""+CBX_venT));
        CBXConeccion ws = new CBXConeccion(ReporteDiasL.this, parametros, "Descargando informacion", 2, true);
        ws.execute();
    }

    /**
     * Event 1 request for the report of fecha; called after the name lookup and again after each
     * confirmed update.
     */
    private void obtenReporte(){
        List<AbstractMap.SimpleEntry> parametros;
        parametros= new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso","rdiaslab"));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("vendedor",""+CBX_venT));
        parametros.add(new AbstractMap.SimpleEntry("fecha",""+fecha));
        CBXConeccion ws = new CBXConeccion(ReporteDiasL.this, parametros, "Descargando informacion", 1, true);
        ws.execute();
    }

    /**
     * Blanks only the eight hour fields; the events count and the two time totals keep their
     * previous text.
     */
    private void limpiaPantalla(){
        tvHrin.setText("");
        tvHrcon.setText("");
        tvHrter.setText("");
        tvHrinor.setText("");
        tvHrteror.setText("");
        tvHrsaco.setText("");
        tvHrenco.setText("");
        tvHrtot.setText("");


    }

    /**
     * Reads only the first row of dataG. Fields are cleared first, so if getString throws on a
     * missing key, the views after that key stay blank while those before it keep their new text,
     * and fr, login and usu keep their earlier values. With dataG null, the hour fields are simply
     * cleared.
     */
    private void cargaPantalla(){
        limpiaPantalla();

        if(dataG!=null){
            try {
                JSONObject json_data = dataG.getJSONObject(0);
                tvHrin.setText(json_data.getString("hrin"));
                tvHrcon.setText(json_data.getString("hrcon"));
                tvHrter.setText(json_data.getString("hrter"));
                tvHrinor.setText(json_data.getString("hrinor"));
                tvHrteror.setText(json_data.getString("hrternor"));
                tvHrsaco.setText(json_data.getString("hrsaco"));
                tvHrenco.setText(json_data.getString("hrenco"));
                tvHrtot.setText(json_data.getString("tiempot"));
                tvEventosr.setText(json_data.getString("total"));
                tvTiempoAu.setText(json_data.getString("tiempoau"));
                tvTiempoEs.setText(json_data.getString("tiempoes"));
                fr=json_data.getString("fr");
                login=json_data.getString("login");
                usu=json_data.getString("usu");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * One instance per request: the constructor keeps the parameters and event code, onPreExecute
     * shows the dialog and builds the URL, doInBackground fetches, and onPostExecute dispatches.
     * An AsyncTask runs only once, so each request method creates a new one.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        private String  url="";
        private int evento=0;
        private Context context;
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private String mensaje;
        private boolean visible=false;
        /**
         * Reply array; stays null when the request throws or returns null, which onPostExecute
         * treats as a connection failure.
         */
        private JSONArray data;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros,String Mensaje,int evento, boolean visible){
            // The base address ends in "?", so the encoded pairs can be appended directly.
            url="https://erp-server.example/ws/biosimcliente/ws.php?";
            this.parametros=parametros;
            // The dialog is created here with the activity context but shown only in onPreExecute,
            // and only when visible is true.
            pd = new ProgressDialog(context);
            this.context=context;
            this.mensaje=Mensaje;
            this.visible=visible;
            this.evento=evento;
        }
        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            if(this.visible==true){
                pd.setIndeterminate(true);
                pd.setMessage(""+mensaje);
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            }

            // Pairs are joined in list order, with "&" before all but the first. For buscaNombre
            // with usuario 12 and vendedor 3, this appends
            // proceso=buscaNombre&usuario=12&vendedor=3, and URLEncoder turns a time such as
            // 07:05:00 into 07%3A05%3A00. An encoding error skips only that pair.
            for (int i=0;i<parametros.size();i++){
                try {
                    if(i==0){
                        url+= URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8")+"="+URLEncoder.encode(""+parametros.get(i).getValue(),"UTF-8");
                    }else{
                        url+="&"+URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8")+"="+URLEncoder.encode(""+parametros.get(i).getValue(),"UTF-8");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            Log.d("CBXWS","P:"+url);
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread; ConectorHttpJSON's execute returns the parsed array, and
            // any exception is only logged, so data stays null.
            ConectorHttpJSON jParser = new ConectorHttpJSON(url);
            try {
                data = jParser.execute();
            }catch (Exception ex){
                Log.d("CBXWS","FALLO"+ex.getMessage());
                ex.printStackTrace();
            }
            return null;
        }
        @Override
        public void onPostExecute(Void aVoid){
            // Runs back on the UI thread, so the views can be changed from here on.
            if(this.visible==true){
                pd.dismiss();
            }
            // The null case still enters the switch, where each branch checks data before using
            // it.
            if (data == null) Toast.makeText(context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();
            switch (evento) {
                case 1:
                    // When the request threw or returned nothing, data stays null and only the
                    // connection message above is shown.
                    if(data!=null){
                        try {

                                JSONObject json_data = data.getJSONObject(0);
                                // A cbx_res of CBX_OK marks success; otherwise the server's
                                // mensaje is shown and dataG keeps its previous report.
                                if(json_data.getString("cbx_res").equals("CBX_OK")){
                                    dataG = data;
                                    cargaPantalla();
                                }else{
                                   Toast.makeText(context,""+json_data.getString("mensaje"),Toast.LENGTH_LONG).show();
                                }

                        }catch (JSONException ex){

                            ex.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case 2:
                    if(data!=null){
                        try {


                            JSONObject json_data = data.getJSONObject(0);
                            if(json_data.getString("cbx_res").equals("CBX_OK")){
                                // The report is requested only from here, so a failed name lookup
                                // leaves the screen empty.
                                tvTitulo.setText(json_data.getString("nombre") + " - " + fecha);
                                obtenReporte();
                            }else{
                                Toast.makeText(context,""+json_data.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }


                        }catch (JSONException ex){

                            ex.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-002",Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                case 3:
                    if(data!=null){
                        try {

                            JSONObject json_data = data.getJSONObject(0);
                            // The update reply is shown as is, whatever cbx_res says. A stored time
                            // is read back with the report, which keeps dataG up to date.
                            Toast.makeText(context,""+json_data.getString("mensaje"),Toast.LENGTH_LONG).show();
                            // This break leaves the switch from inside the try, so cargaPantalla
                            // below is skipped on success and the re-read report redraws the
                            // screen instead.
                            if(json_data.getString("cbx_res").equals("CBX_OK")){
                                obtenReporte();
                                break;
                            }

                        }catch (JSONException ex){

                            // Reached when the reply lacks mensaje or cbx_res; the code then falls
                            // through to cargaPantalla like any other failure.
                            ex.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-003",Toast.LENGTH_LONG).show();
                        }
                    }
                    // The picked time was not stored: the screen goes back to the report as read.
                    cargaPantalla();

                break;
            }

            super.onPostExecute(aVoid);
        }
    }




}
