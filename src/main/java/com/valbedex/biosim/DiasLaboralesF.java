package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvenix.CBXPar;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiasLaboralesF extends AppCompatActivity {
    private Spinner spVend, spSup;
    /**
     * User id taken from the "id" extra. It is sent as usuario in every request and passed on to
     * the report.
     */
    private String CBX_us = "0";
    /**
     * Array from the last successful supervisor response. listPar holds the spinner items built
     * from it, so a spinner position is also an index into listPar.
     */
    private JSONArray dataG = null;
    private List<CBXPar> listPar = new ArrayList<>();
    /**
     * Same pair for sellers, filled by the event 2 response.
     */
    private JSONArray dataG2 = null;
    private List<CBXPar> listPar2 = new ArrayList<>();
    private TextView tvFecha;
    private Button btBusca, btnVer;
    /**
     * Text and int forms of the selected supervisor id. 0 means nothing is chosen, which abreTabla
     * and buscaVendedores reject.
     */
    private String CBX_supT = "0";
    private int CBX_supI = 0;
    /**
     * Text and int forms of the selected seller id. They are reset to 0 on every supervisor
     * change.
     */
    private String CBX_venT = "0";
    private int CBX_venI = 0;
    /**
     * These initializers capture the current date and time once, when the activity is built. year,
     * month and day later follow the last picked date so the picker reopens on it, while hour and
     * minute keep their creation values.
     */
    final Calendar c = Calendar.getInstance();
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH);
    int day = c.get(Calendar.DAY_OF_MONTH);
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int minute = c.get(Calendar.MINUTE);
    String fecha = "";
    /**
     * Both formatters produce yyyy-MM-dd. fechaSistema is today's date in that form and becomes
     * the default fecha.
     */
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    Date fechaActual = new Date();
    SimpleDateFormat formateador= new SimpleDateFormat("yyyy-MM-dd");
    String fechaSistema=formateador.format(fechaActual);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dias_laborales_f);
        spVend = (Spinner) findViewById(R.id.spVend);
        spSup = (Spinner) findViewById(R.id.spSup);
        // The launching Intent must carry extras; getExtras() returns null without them and this
        // line would throw.
        CBX_us = getIntent().getExtras().getString("id");
        tvFecha = (TextView) findViewById(R.id.tvFecha);
        btBusca = (Button) findViewById(R.id.btBusca);
        findViewById(R.id.tvFecha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(DiasLaboralesF.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The year parameter shadows the field, hence the qualified name. month
                        // and day are not shadowed because the parameters have other names.
                        DiasLaboralesF.this.year = year;
                        month = monthOfYear;
                        day = dayOfMonth;
                        Calendar calendar = Calendar.getInstance();
                        // DatePicker's monthOfYear is zero-based like Calendar's, so it passes
                        // through unchanged. hour and minute do not show in the yyyy-MM-dd text.
                        calendar.set(DiasLaboralesF.this.year, month, day, hour, minute);
                        fecha = formatFecha.format(calendar.getTime());
                        tvFecha.setText(fecha);
                    }
                }, year, month, day).show();
                    }
                });
        // Defaulting to today lets a search run without opening the picker.
        fecha=fechaSistema;
        tvFecha.setText(fecha);
        btBusca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abreTabla();
            }
        });
        // Starts the request chain. Sellers are only requested from the supervisor spinner's
        // listener.
        buscaSupervisores();
        findViewById(R.id.imgMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void abreTabla() {
        // Both ids must be positive, so the placeholder entries (id 0) block the report with a
        // toast.
        if (CBX_supI > 0) {
            if (CBX_venI > 0) {
                Intent ii = new Intent(DiasLaboralesF.this, ReporteDiasL.class);
                ii.putExtra("id", CBX_us);
                ii.putExtra("fecha", fecha);
                ii.putExtra("sup", CBX_supT);
                ii.putExtra("vend", CBX_venT);
                startActivity(ii);
            } else {
                Toast.makeText(this, "Debes seleccionar un vendedor", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Debes seleccionar un supervisor", Toast.LENGTH_LONG).show();
        }
    }

    private void buscaSupervisores() {
        List<AbstractMap.SimpleEntry> ldatos = new ArrayList<>();
        ldatos.add(new AbstractMap.SimpleEntry("proceso", "cargaSupervisores"));
        ldatos.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        // Event 1 routes the response to cargaSupervisores. true shows the progress dialog.
        CBXConeccion cbxc = new CBXConeccion(this, ldatos, "Descargando supervisores", 1, true);
        cbxc.execute();
    }

    private void cargaSupervisores() {
        // A null or empty array leaves the spinner and its list as they were.
        if (dataG != null) {
            if (dataG.length() > 0) {
                listPar = null;
                listPar = new ArrayList<>();
                // Placeholder at position 0 with id 0. Selecting it leaves CBX_supI at 0, which
                // the later checks treat as no choice.
                CBXPar cc = new CBXPar(0, "---Selecciona supervisor---");
                listPar.add(cc);
                for (int i = 0; i < dataG.length(); i++) {
                    JSONObject c;
                    try {
                        // Every element, including the first one whose cbx_res was checked, is
                        // read as an entry. One without an int "id" or a "des" throws and is
                        // skipped. The adapter wraps listPar itself, so positions still match.
                        c = dataG.getJSONObject(i);
                        cc = new CBXPar(c.getInt("id"), c.getString("des"));
                        listPar.add(cc);
                    } catch (Exception ev) {
                        ev.printStackTrace();
                    }
                }
                ArrayAdapter<CBXPar> dataAdapter = new ArrayAdapter<CBXPar>(this, android.R.layout.simple_spinner_item, listPar);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spSup.setAdapter(dataAdapter);
                spSup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // i indexes listPar directly because the adapter was built on this same
                        // list.
                        CBXPar p = listPar.get(i);
                        CBX_supT = p.getId() + "";
                        CBX_supI = p.getId();
                        // Each supervisor change clears the seller and the seller list, then sends a
                        // new seller request, so no seller of the previous supervisor can be searched.
                        CBX_venT = "0";
                        CBX_venI = 0;
                        spVend.setAdapter(null);
                        buscaVendedores();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        }
    }

    private void buscaVendedores() {
        // Selecting the placeholder (id 0) ends here with a toast instead of a request.
        if (CBX_supI > 0) {
            List<AbstractMap.SimpleEntry> ldatos = new ArrayList<>();
            ldatos.add(new AbstractMap.SimpleEntry("proceso", "cargaVendedores"));
            ldatos.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            ldatos.add(new AbstractMap.SimpleEntry("supervisor", "" + CBX_supI));
            // Event 2 routes the response to cargaVendedores.
            CBXConeccion cbxc = new CBXConeccion(this, ldatos, "Descargando horario del medico.", 2, true);
            cbxc.execute();
        } else {
            Toast.makeText(this, "Debes seleccionar un supervisor", Toast.LENGTH_LONG).show();
        }
    }

    private void cargaVendedores() {
        // Mirrors cargaSupervisores for sellers: placeholder id 0 at position 0, then one entry
        // per element that parses.
        if (dataG2 != null) {
            if (dataG2.length() > 0) {
                listPar2 = null;
                listPar2 = new ArrayList<>();
                CBXPar cc = new CBXPar(0, "---Selecciona vendedor---");
                listPar2.add(cc);
                for (int i = 0; i < dataG2.length(); i++) {
                    JSONObject c;
                    try {
                        c = dataG2.getJSONObject(i);
                        cc = new CBXPar(c.getInt("id"), c.getString("des"));
                        listPar2.add(cc);
                    } catch (Exception ev) {
                        ev.printStackTrace();
                    }
                }
                ArrayAdapter<CBXPar> dataAdapter = new ArrayAdapter<CBXPar>(this, android.R.layout.simple_spinner_item, listPar2);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spVend.setAdapter(dataAdapter);
                spVend.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // listPar2 backs the adapter, so position i maps straight to the chosen
                        // seller.
                        CBXPar p = listPar2.get(i);
                        CBX_venT = p.getId() + "";
                        CBX_venI = p.getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
        }
    }


    /**
     * Inner AsyncTask shared by both requests. One instance serves one call, since url grows in
     * onPreExecute and an AsyncTask executes only once.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;
        private JSONArray data;
        /**
         * Base address. onPreExecute appends the encoded parameters to it.
         */
        private String url = "https://servidor-erp.example/ws/cliente/ws.php?";
        private Context context;
        private List<AbstractMap.SimpleEntry> parametros;
        private String mensaje;
        /**
         * evento picks the branch in onPostExecute. visible decides whether the progress dialog is
         * shown.
         */
        private int evento = 0;
        private boolean visible = false;

        protected void onPreExecute() {
            if (visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            }
            // Each pair becomes key=value, URL-encoded as UTF-8, with & before every pair after
            // the first. For example, proceso=cargaVendedores, usuario=7 and supervisor=3 append
            // "proceso=cargaVendedores&usuario=7&supervisor=3".
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if (i == 0) {
                        url += URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    } else {
                        url += "&" + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    }
                } catch (Exception e) {
                    // A pair that fails to encode is dropped and the rest are still added.
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        public CBXConeccion(Context ctx, List<AbstractMap.SimpleEntry> pp, String men, int opc, boolean vi) {
            this.parametros = pp;
            this.pd = new ProgressDialog(ctx);
            this.context = ctx;
            this.mensaje = men;
            this.visible = vi;
            this.evento = opc;
        }

        @Override
        protected Void doInBackground(Void... strings) {
            // Runs on the worker thread. Any failure is logged and leaves data null, which
            // onPostExecute treats as no result.
            ConectorHttpJSON con = new ConectorHttpJSON(url);
            try {
                data = con.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Once the activity is destroyed, this returns before touching the dialog, toasts or
            // spinners.
            if (isDestroyed()) return;
            if (visible) {
                pd.dismiss();
            }
            switch (evento) {
                case 1:
                    if (data != null) {
                        try {
                            // Only element 0's cbx_res decides success. An empty array throws
                            // JSONException here and shows the E-001 toast.
                            JSONObject obj = data.getJSONObject(0);
                            if (obj.getString("cbx_res").equals("CBX_OK")) {
                                dataG = data;
                                cargaSupervisores();
                            } else {
                                // A non-OK reply shows the server's mensaje and leaves dataG and
                                // the spinner unchanged.
                                Toast.makeText(context, "" + obj.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 2:
                    if (data != null) {
                        try {
                            JSONObject obj = data.getJSONObject(0);
                            if (obj.getString("cbx_res").equals("CBX_OK")) {
                                // Same checks as case 1, feeding the seller spinner.
                                dataG2 = data;
                                cargaVendedores();
                            } else {
                                Toast.makeText(context, "" + obj.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
            super.onPostExecute(aVoid);
        }
    }


}
