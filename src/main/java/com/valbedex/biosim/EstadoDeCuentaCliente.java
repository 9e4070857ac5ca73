/*
 * Shows a client account statement. The user picks a date range, and a search sends the user id
 * and both dates to a web service, then lists the returned movements in a table. The request runs
 * through an inner AsyncTask that builds a query string from encoded key/value pairs, fetches a
 * JSON array in the background and fills the table on the main thread. Element 0 of the response
 * is a status header whose "pol" value labels the balance column; later elements become rows. The
 * activity and the task share the table, the date strings and the user id.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstadoDeCuentaCliente extends AppCompatActivity {
    /**
     * Starts as "0" but is replaced in onCreate by the required "id" extra.
     */
    private String CBX_us="0";
    private int idCliente=0;
    /**
     * The only event the task's result switch handles.
     */
    private final int ACC_DATOS_ESTADO_DE_CUENTA = 1;

    LinearLayout lyCuerpo;
    TableLayout tabla;
    TextView tvFecha1, tvFecha2;
    /**
     * Field initializers run in textual order, so c and formatFecha are ready before the date
     * fields derived from them.
     */
    final Calendar c = Calendar.getInstance();
    int year1 = c.get(Calendar.YEAR);
    int month1 = c.get(Calendar.MONTH);
    int day1 = c.get(Calendar.DAY_OF_MONTH);
    int year2 = c.get(Calendar.YEAR);
    int month2 = c.get(Calendar.MONTH);
    int day2 = c.get(Calendar.DAY_OF_MONTH);
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    String fecha1 = formatFecha.format(c.getTime());
    String fecha2 = formatFecha.format(c.getTime());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estado_de_cuenta_cliente);

        Bundle bundle = getIntent().getExtras();
        CBX_us = bundle.getString("id");

        tabla = (TableLayout) findViewById(R.id.tblEdoCtaCl);

        tvFecha1 = (TextView) findViewById(R.id.tvFecha1);
        tvFecha1.setText(fecha1);
        findViewById(R.id.lyFecha1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(EstadoDeCuentaCliente.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Saving the picked parts makes the next picker open on this date.
                        year1 = year;
                        month1 = month;
                        day1 = dayOfMonth;

                        Calendar c = Calendar.getInstance();
                        // Midnight is set, but the yyyy-MM-dd format keeps only the date, with the
                        // zero-based month printed one higher (month 0 becomes "01").
                        c.set(year1, month1, day1, 0, 0);
                        fecha1 = formatFecha.format(c.getTime());
                        tvFecha1.setText(fecha1);
                    }
                }, year1, month1, day1).show();
            }
        });

        tvFecha2 = (TextView) findViewById(R.id.tvFecha2);
        tvFecha2.setText(fecha2);
        findViewById(R.id.lyFecha2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(EstadoDeCuentaCliente.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        year2 = year;
                        month2 = month;
                        day2 = dayOfMonth;

                        Calendar c = Calendar.getInstance();
                        c.set(year2, month2, day2, 0, 0);
                        fecha2 = formatFecha.format(c.getTime());
                        tvFecha2.setText(fecha2);
                    }
                }, year2, month2, day2).show();
            }
        });

        findViewById(R.id.lyBuscar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the dates as they stand when the search is tapped.
                cargaEstadoDeCuenta();
            }
        });
    }

    /**
     * The rows below the header row are cleared before a new request, so each search replaces
     * the previous results instead of adding to them.
     */
    private void cargaEstadoDeCuenta(){
        tabla.removeViews(1, tabla.getChildCount() - 1);
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        // The user id goes under the key "usuario"; both dates go in yyyy-MM-dd form.
        parametros.add(new AbstractMap.SimpleEntry("proceso", "edoCtaCliente"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("fi", ""+fecha1));
        parametros.add(new AbstractMap.SimpleEntry("ff", ""+fecha2));
        new CBXConeccion(this, parametros, "Cargando...", ACC_DATOS_ESTADO_DE_CUENTA, true).execute();
    }


    /**
     * A non-static inner class, so onPostExecute can reach the activity's table, findViewById and
     * getSystemService directly.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        private List<AbstractMap.SimpleEntry> parametros;
        /**
         * The base address ends in "?", so the first pair is appended with no "&". onPreExecute
         * grows this field, so each task instance is meant for one request, and AsyncTask allows
         * only one execute per instance.
         */
        private String url = "https://servidor.example/ws/app/ws.php?";
        private JSONArray data;
        private ProgressDialog pd;
        private Context context;
        private String mensaje;
        private int evento=0;
        private boolean visible=false;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean visible){
            this.parametros = parametros;
            // The progress dialog is created in every case but shown and dismissed only when
            // visible is true.
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            if (visible){
                pd.setIndeterminate(true);
                pd.setMessage(""+mensaje);
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            }

            // Keys and values are URL-encoded as UTF-8. For example, proceso=edoCtaCliente then
            // usuario=7 then fi and ff give "?proceso=edoCtaCliente&usuario=7&fi=...&ff=...".
            for(int i = 0; i < parametros.size(); i++){
                try {
                    if (i == 0){
                        url = url + URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8")+"="+URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    }else{
                        url = url + "&" + URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8")+"="+URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    }
                }catch (Exception e){
                    // A pair whose encoding throws is skipped and the loop continues with the
                    // rest.
                    e.printStackTrace();
                }
            }
            // The full request address is logged under the "CBXWS" tag.
            Log.d("CBXWS", "P:"+url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; if the fetch throws, data stays null and the result step
            // adds no rows.
            ConectorHttpJSON conJSONHTTP = new ConectorHttpJSON(url);
            try {
                data = conJSONHTTP.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused){
            // The dialog is closed before any result handling, so it goes away even when nothing
            // is shown.
            if (visible)pd.dismiss();
            JSONObject header;
            JSONObject objeto;
            int registros;
            TableRow tr;
            switch (evento) {
                case ACC_DATOS_ESTADO_DE_CUENTA:
                    if (data!=null){
                        try {
                            // Element 0 holds "cbx_res", "mensaje" on failure, and "pol" on
                            // success.
                            header = data.getJSONObject(0);
                            LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            if (header.getString("cbx_res").equals("CBX_OK"))
                            {
                                String pol = header.getString("pol");
                                TextView tvEdoCtaCl_saldoH = (TextView) findViewById(R.id.tvEdoCtaCl_saldoH);
                                // The balance column header becomes "Saldo " followed by the "pol"
                                // value from the header element.
                                tvEdoCtaCl_saldoH.setText("Saldo "+pol);
                                registros = data.length();
                                // El primer elemento es la cabecera; los movimientos empiezan en 1
                                for (int i = 1; i < registros; i++) {
                                    objeto = data.getJSONObject(i);

                                    tr = (TableRow) inflater.inflate(R.layout.row_estado_de_cuenta_cliente, null);
                                    ((TextView)tr.findViewById(R.id.tvEdoCtaCl_cliente)).setText(objeto.getString("cl"));
                                    ((TextView)tr.findViewById(R.id.tvEdoCtaCl_pedido)).setText(objeto.getString("fo"));
                                    ((TextView)tr.findViewById(R.id.tvEdoCtaCl_importe)).setText(objeto.getString("imp_txt"));
                                    ((TextView)tr.findViewById(R.id.tvEdoCtaCl_saldo)).setText(objeto.getString("sa_txt"));
                                    // Because the loop starts at 1, movements at indices 2, 4, 6
                                    // are shaded, so the first movement row stays plain.
                                    if (i % 2 == 0)
                                        tr.setBackgroundColor(0xFFE8EBF2);
                                    // Rows are appended after the header, which
                                    // cargaEstadoDeCuenta kept when it cleared the earlier
                                    // results.
                                    tabla.addView(tr);
                                }
                            }else{
                                // A non-OK status shows the server's message and leaves the table
                                // empty below its header.
                                Toast.makeText(context, ""+header.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A missing field stops the loop at that element; rows already added
                            // remain above the message.
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
            super.onPostExecute(unused);
        }
    }
}
