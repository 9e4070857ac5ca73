/*
 * Collects a follow-up appointment date, time, notes and tasks, saves them through one GET
 * request, and on success moves on to the AudioCNC screen. onCreate reads the user, client and
 * earlier-agenda ids from the intent extras and wires the save, date and time buttons. It also
 * builds the two picker dialogs, which write into dateSelected and dateSelected2 and mirror each
 * choice on their buttons. finaliza checks connectivity, packs the fields into key-value pairs and
 * starts CBXConeccion, which turns them into a query string, fetches a JSON array off the UI
 * thread and acts on its first element when it returns.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NuevaCitaNC extends Activity {

    /**
     * Checked before each save; without a connection finaliza only shows a toast and sends
     * nothing.
     */
    private Conectividad verificaConexion;
    private Button boton1;
    int idResultado = 0, idInteres = 0;
    private JSONArray dataG = null, dataG2 = null;
    TextView resultado, interes;
    /**
     * CBX_us starts as "0" but onCreate overwrites it from the "id" extra; it is sent as us and
     * passed on as the next screen's id.
     */
    private String CBX_us = "0", idAgenda="0";
    private Button btnFecha, btnHora;
    private DatePickerDialog datePickerDialog;
    private SimpleDateFormat dateFormatter, dateFormatter2;
    /**
     * Starts at the current moment; the date listener overwrites year, month, day, hour and
     * minute, and its date part is what fr sends.
     */
    private Calendar dateSelected = Calendar.getInstance();
    private TimePickerDialog timePickerDialog;
    private SimpleDateFormat timeFormatter, timeFormatter2;
    /**
     * Only its hour and minute are shown; the request sends the button text as hr, not this
     * Calendar.
     */
    private Calendar dateSelected2 = Calendar.getInstance();
    /**
     * Both come from intent extras; agendaPrevia is sent with the save and handed to AudioCNC as
     * idAgenda.
     */
    private String idcl = "", agendaPrevia = "";
    private EditText observaciones, tareas;
    AlertDialog alertTUNS, alertTUNS2;
    int[] tunsIds, tunsIds2;
    String[] tunsDes, tunsDes2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_cita_nc);

        verificaConexion = new Conectividad(this);
        // The starting intent must carry extras, or getExtras returns null and the next line
        // throws; a missing key leaves the field null, which the string concatenation in finaliza
        // sends as the text "null".
        Bundle extras = getIntent().getExtras();
        CBX_us = extras.getString("id");
        idcl = extras.getString("idcl");
        agendaPrevia = extras.getString("agendaPrevia");
        boton1 = (Button) findViewById(R.id.btnGuardaFrm2);
        boton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finaliza();
            }
        });

        observaciones = (EditText) findViewById(R.id.etObservaciones);
        tareas = (EditText) findViewById(R.id.etTareas);

        btnFecha = (Button) findViewById(R.id.btnFecha);
        btnFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });
        // Must run after btnFecha is found, since it sets that button's text; the click listener
        // above only dereferences datePickerDialog on a click, by which time it exists.
        preparaDatePicker();

        btnHora = (Button) findViewById(R.id.btnHora);
        btnHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog.show();
            }
        });
        preparaTimePicker();
    }

    private void preparaDatePicker() {
        // dateFormatter gives the on-screen text with a month name from the default locale, while
        // dateFormatter2 gives the numeric year-month-day form sent as fr.
        dateFormatter = new SimpleDateFormat("dd MMM yyyy");
        dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd");
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so it is passed straight through;
                // hour and minute reset to 0 while seconds keep their earlier value.
                dateSelected.set(year, monthOfYear, dayOfMonth, 0, 0);
                btnFecha.setText(dateFormatter.format(dateSelected.getTime()));
            }

        }, dateSelected.get(Calendar.YEAR), dateSelected.get(Calendar.MONTH), dateSelected.get(Calendar.DAY_OF_MONTH));
        // Days before today are disabled; the minimum is set one second before the present moment.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        // Shows today before any pick, so saving without opening the picker sends today's date.
        btnFecha.setText(dateFormatter.format(dateSelected.getTime()));

    }

    private void preparaTimePicker() {
        // kk is hour of day from 1 to 24, so 14:05 shows as "14:05:00" and hour 0 shows as
        // "24:00:00"; the seconds come from whatever the Calendar already held.
        timeFormatter = new SimpleDateFormat("kk:mm:ss");
        timeFormatter2 = new SimpleDateFormat("kk:mm:ss");
        timePickerDialog=new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Year, month and day are set to 0 because only the time fields are formatted; set
                // leaves the seconds unchanged.
                dateSelected2.set(0,0,0,hourOfDay, minute);
                btnHora.setText(timeFormatter.format(dateSelected2.getTime()));
            }
        }, dateSelected2.get(Calendar.HOUR_OF_DAY), dateSelected2.get(Calendar.MINUTE), true);
        // Shows the current time before any pick; that text is sent as hr if the dialog is never
        // opened.
        btnHora.setText(timeFormatter.format(dateSelected2.getTime()));

    }

    private void finaliza() {
        if(verificaConexion.verificaConexion()){
            // The first pair becomes the query's leading key with no ampersand, so proceso stays
            // first.
            List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
            parametros.add(new AbstractMap.SimpleEntry("proceso", "guardaAgenda"));
            parametros.add(new AbstractMap.SimpleEntry("us", ""+CBX_us));
            parametros.add(new AbstractMap.SimpleEntry("icl", ""+idcl));
            parametros.add(new AbstractMap.SimpleEntry("agendaPrevia", ""+agendaPrevia));
            parametros.add(new AbstractMap.SimpleEntry("cnc", "1"));
            parametros.add(new AbstractMap.SimpleEntry("crep", "1"));
            parametros.add(new AbstractMap.SimpleEntry("omitenueva", "1"));
            parametros.add(new AbstractMap.SimpleEntry("observaciones", ""+observaciones.getText()));
            // fr is formatted from the Calendar, but hr is the button's text, so the pattern set
            // in preparaTimePicker is what the server receives.
            parametros.add(new AbstractMap.SimpleEntry("fr", ""+dateFormatter2.format(dateSelected.getTime())));
            parametros.add(new AbstractMap.SimpleEntry("hr", ""+btnHora.getText()));
            parametros.add(new AbstractMap.SimpleEntry("tareas", ""+tareas.getText()));
            // evento 3 selects the branch in onPostExecute that reads the save result, and true
            // shows the progress dialog; each tap builds a new task because an AsyncTask instance
            // runs only once.
            new CBXConeccion(this, parametros, "Finalizando ", 3, true).execute();
        }else{
            Toast.makeText(this,getString(R.string.error_sin_internet),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs one request: onPreExecute appends the pairs to url on the UI thread, doInBackground
     * fetches the JSON array, and onPostExecute acts on it back on the UI thread according to
     * evento.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        /**
         * Each instance appends to its own copy of this base; an AsyncTask cannot execute twice,
         * so the pairs are appended only once.
         */
        private String url = "https://servicio-erp.example/ws/clientes/ws.php?";
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        private String mensaje;
        private JSONArray data;
        private int evento = 0;
        private boolean visible = false;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean v) {
            this.parametros = parametros;
            // The dialog is created even when visible is false, but it is only shown and dismissed
            // when visible is true.
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = v;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            if (visible) {
                this.pd.setIndeterminate(true);
                this.pd.setMessage("" + mensaje);
                this.pd.setTitle("Trabajando espere...");
                this.pd.show();
            }
            // Builds key=value pairs with each side URL-encoded as UTF-8, e.g. proceso
            // guardaAgenda then us 7 give proceso=guardaAgenda&us=7; if encoding one pair throws,
            // that pair is left out and the rest still follow.
            for (int i = 0; i < this.parametros.size(); i++) {
                try {
                    if (i == 0) {
                        this.url += URLEncoder.encode("" + this.parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(), "UTF-8");
                    } else {
                        this.url += "&" + URLEncoder.encode("" + this.parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + this.parametros.get(i).getValue(), "UTF-8");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            Log.d("CBXWS", "P:" + this.url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ConectorHttpJSON conn = new ConectorHttpJSON(this.url);
            try {
                // A failed request leaves data null, and onPostExecute then shows a connection
                // message.
                this.data = conn.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void x) {
            if (this.visible) {
                this.pd.dismiss();
            }
            // Only evento 3 has handling; events 1 and 2 fall through with no effect.
            if (this.evento == 1) {

            } else if (this.evento == 2) {

            } else if (this.evento == 3) {
                if (this.data != null) {
                    try {
                        // Only the first element is read; an empty array makes getJSONObject
                        // throw, which ends in the E-001 toast.
                        JSONObject ob = this.data.getJSONObject(0);
                        // A reply object without cbx_res, or without mensaje on the failure path,
                        // also throws JSONException and shows E-001.
                        if (ob.getString("cbx_res").equals("CBX_OK")) {

                            // finish comes before startActivity, so this screen leaves the back
                            // stack and pressing back in AudioCNC does not return here;
                            // startActivity still works on a finishing activity.
                            NuevaCitaNC.this.finish();
                            Intent intent = new Intent(NuevaCitaNC.this, AudioCNC.class);
                            intent.putExtra("id", ""+CBX_us);
                            // AudioCNC gets agendaPrevia as idAgenda, not any id from the reply.
                            intent.putExtra("idAgenda", ""+agendaPrevia);
                            startActivity(intent);
                        } else {
                            Toast.makeText(context, "" + ob.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();
                }
            }
            super.onPostExecute(x);
        }
    }
}
