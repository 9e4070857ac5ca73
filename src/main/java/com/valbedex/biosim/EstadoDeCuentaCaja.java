/*
 * Shows a cash-box account statement: it loads the user's cash boxes from a web service, lets the
 * user pick one and a date range, then requests and lists the movements as table rows. Both
 * requests go out through CBXConeccion, each tagged with one of two event constants. wsBack sends
 * each response to the matching handler by that constant. The box list must arrive first, because
 * the statement request sends whatever idEmpresa holds at the time. The shared state is the chosen
 * box id, the two date strings and the picker dialog built from the box list.
 */
package com.valbedex.biosim;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenix.CBXConeccion;
import com.obvenix.cbxActivity;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstadoDeCuentaCaja extends cbxActivity {
    private String CBX_us;
    private AlertDialog dialogCajaEmpresa;
    private TextView tvCajaEmpresa;
    /**
     * Parallel arrays filled from the same response: index i of the id array belongs to the name
     * at index i, which is how a tap in the picker list maps back to an id.
     */
    private int[] arCajaEmpresaId;
    private String[] arCajaEmpresaNo;
    /**
     * Stays 0 until a successful box list sets it to the first entry, so a search made before that
     * sends "0".
     */
    private int idEmpresa = 0;
    /**
     * Event numbers handed to each request; wsBack switches on these same values to choose the
     * handler.
     */
    private final int WS_CARGA_CAJAS_EMPRESAS = 1;
    private final int WS_CARGA_DATOS_ESTADO_DE_CUENTA_CAJA = 2;

    LinearLayout lyCuerpo;
    TableLayout tabla;
    TextView tvFecha1, tvFecha2;
    /**
     * Field initializers run in textual order, so c exists before the year, month and day fields
     * read it, and formatFecha exists before fecha1 and fecha2 use it.
     */
    final Calendar c = Calendar.getInstance();
    int year1 = c.get(Calendar.YEAR);
    /**
     * Calendar months count from zero, as DatePickerDialog expects, so the picker opens on the
     * current month without adjustment.
     */
    int month1 = c.get(Calendar.MONTH);
    int day1 = c.get(Calendar.DAY_OF_MONTH);
    int year2 = c.get(Calendar.YEAR);
    int month2 = c.get(Calendar.MONTH);
    int day2 = c.get(Calendar.DAY_OF_MONTH);
    SimpleDateFormat formatFecha = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Both ends of the range start as today in yyyy-MM-dd form, so searching without touching the
     * pickers covers the current day only.
     */
    String fecha1 = formatFecha.format(c.getTime());
    String fecha2 = formatFecha.format(c.getTime());
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estado_de_cuenta_caja);

        Bundle bundle = getIntent().getExtras();
        // The caller must supply an "id" extra; it is sent as the "us" parameter on every request.
        CBX_us = bundle.getString("id");

        fijaOrientacionDePantalla();
        preparaSelectores();

        tabla = (TableLayout) findViewById(R.id.tblEdoCtaCaja);

        tvFecha1 = (TextView) findViewById(R.id.tvFecha1);
        tvFecha1.setText(fecha1);
        findViewById(R.id.lyFecha1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(EstadoDeCuentaCaja.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Keeping the chosen parts lets the next picker open on the last chosen
                        // date, not on today.
                        year1 = year;
                        month1 = month;
                        day1 = dayOfMonth;

                        Calendar c = Calendar.getInstance();
                        // The time is set to midnight, but only the date part reaches the string,
                        // because the format has no time fields.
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
                new DatePickerDialog(EstadoDeCuentaCaja.this, new DatePickerDialog.OnDateSetListener() {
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
                // Reads fecha1, fecha2 and idEmpresa as they are at the moment of the tap.
                cargaEstadoDeCuentaCaja();
            }
        });
    }

    private void preparaSelectores(){
        // Only starts the request; the list is filled later in despuesDeCargarCajasEmpresas,
        // reached through wsBack.
        cargarCajasEmpresas();
        tvCajaEmpresa = (TextView) findViewById(R.id.tvEmpresa);
        tvCajaEmpresa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permiteSeleccionarEmpresa();
            }
        });
    }
    private void cargarCajasEmpresas(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "edoCtaCaja_Empresas"));
        parametros.add(new AbstractMap.SimpleEntry("us", CBX_us));
        new CBXConeccion(this, parametros, "Cargando cajas", WS_CARGA_CAJAS_EMPRESAS, true).execute();
    }
    /**
     * Builds the picker from the box list. Element 0 carries the status ("cbx_res", or "mensaje"
     * on failure), and every element, element 0 included, is read as an entry with "id" and "no".
     */
    private void despuesDeCargarCajasEmpresas(JSONArray response){
        JSONObject header;
        JSONObject objeto;
        int registros;

        if (response!=null){
            try {
                header = response.getJSONObject(0);
                if (header.getString("cbx_res").equals("CBX_OK"))
                {
                    registros = response.length();

                    arCajaEmpresaId = new int[registros];
                    arCajaEmpresaNo = new String[registros];

                    // Starting at 0 means the status element is also the first selectable box. It
                    // becomes the default selection and is shown in tvCajaEmpresa.
                    for (int i = 0; i < registros; i++) {
                        objeto = response.getJSONObject(i);
                        arCajaEmpresaId[i] = objeto.getInt("id");
                        arCajaEmpresaNo[i] = objeto.getString("no");
                        if (i == 0){
                            idEmpresa = objeto.getInt("id");
                            tvCajaEmpresa.setText(objeto.getString("no"));
                        }
                    }
                    // The dialog is built once per successful load and kept. A later tap only
                    // shows it again, so the list does not change until a new load.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("").setCancelable(true)
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).setItems(arCajaEmpresaNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the position in arCajaEmpresaNo, so the same index in
                            // arCajaEmpresaId gives the matching id.
                            idEmpresa = arCajaEmpresaId[which];
                            tvCajaEmpresa.setText(arCajaEmpresaNo[which]);
                        }
                    });
                    dialogCajaEmpresa = builder.create();
                }else{
                    // On a non-OK status no dialog is built, so dialogCajaEmpresa stays null and
                    // the picker later reports that there are no boxes.
                    Toast.makeText(this, ""+header.getString("mensaje"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(this, "Ocurrio un error al cargar las cajas", Toast.LENGTH_SHORT).show();
        }
    }
    private void permiteSeleccionarEmpresa(){
        // A null dialog means the list never loaded successfully.
        if (dialogCajaEmpresa!=null){
            dialogCajaEmpresa.show();
        }else{
            Toast.makeText(this, "No hay cajas para este usuario.", Toast.LENGTH_SHORT).show();
        }
    }

    private void cargaEstadoDeCuentaCaja(){
        // The header row is looked up before the table is cleared and then added back, so after
        // each search the table holds only the header plus the new rows.
        TableRow row = (TableRow) findViewById(R.id.tblEdoCtaCaja_H);

        tabla.removeAllViews();
        tabla.addView(row);

        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "edoCtaCaja_datos"));
        parametros.add(new AbstractMap.SimpleEntry("us", CBX_us));
        // The numeric id travels as text; with no box loaded yet it is "0".
        parametros.add(new AbstractMap.SimpleEntry("em", ""+idEmpresa));
        parametros.add(new AbstractMap.SimpleEntry("fi", ""+fecha1));
        parametros.add(new AbstractMap.SimpleEntry("ff", ""+fecha2));
        new CBXConeccion(this, parametros, "Cargando estado de cuenta...", WS_CARGA_DATOS_ESTADO_DE_CUENTA_CAJA, true).execute();
    }
    private void despuesDeCargarEstadoDeCuentaCaja(JSONArray response){
        JSONObject header;
        JSONObject objeto;
        int registros;
        TableRow tr;

        if (response!=null){
            try {
                header = response.getJSONObject(0);
                LayoutInflater inflater=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Unlike the box list, a failure here shows the server's message for the long
                // duration and leaves the table with only its header.
                if (header.getString("cbx_res").equals("CBX_OK"))
                {
                    registros = response.length();

                    // Every element from index 0 is rendered as a row, so the status element must
                    // also carry the row fields.
                    for (int i = 0; i < registros; i++) {
                        objeto = response.getJSONObject(i);

                        tr = (TableRow) inflater.inflate(R.layout.row_estado_de_cuenta_caja, null);
                        ((TextView)tr.findViewById(R.id.tvEdoCtaCaja_fecha)).setText(objeto.getString("fecha"));
                        ((TextView)tr.findViewById(R.id.tvEdoCtaCaja_ref)).setText(objeto.getString("ref"));
                        ((TextView)tr.findViewById(R.id.tvEdoCtaCaja_cargo)).setText(objeto.getString("car_txt"));
                        ((TextView)tr.findViewById(R.id.tvEdoCtaCaja_abono)).setText(objeto.getString("abo_txt"));
                        ((TextView)tr.findViewById(R.id.tvEdoCtaCaja_saldo)).setText(objeto.getString("sa_txt"));
                        // Even indices get the tinted background: rows 0, 2, 4 are shaded and rows
                        // 1, 3 are not, giving alternating stripes.
                        if (i % 2 == 0)
                            tr.setBackgroundColor(0xFFE8EBF2);
                        tabla.addView(tr);
                    }
                }else{
                    Toast.makeText(this, ""+header.getString("mensaje"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing field in any element stops the loop there, so the rows already added
                // stay visible above the error message.
                Toast.makeText(this, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void wsBack(JSONArray response, int evento){
        // The orientation is locked again on every response, before the data is handled.
        fijaOrientacionDePantalla();
        // Any other event number is ignored.
        switch (evento){
            case WS_CARGA_CAJAS_EMPRESAS:
                despuesDeCargarCajasEmpresas(response);
                break;
            case WS_CARGA_DATOS_ESTADO_DE_CUENTA_CAJA:
                despuesDeCargarEstadoDeCuentaCaja(response);
                break;
        }
    }

    // Pasa a vertical y luego bloquea la orientación actual
    public void fijaOrientacionDePantalla(){
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
