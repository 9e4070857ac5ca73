/*
 * Collects the last details of an order and sends them to a web service. On creation it starts
 * five requests, for addresses, payment methods, payment forms, and the lists loaded by the
 * capPedidosMensajeros and capPedidosEmpresasM processes, each through a CBXConeccion task. Each
 * task's onPostExecute branches on its event id to fill parallel name and id arrays, and a spinner
 * where there is one, whose listener copies the chosen id into a field. Payment forms are chosen
 * in a multi-choice dialog that reads listFPag, so it needs the payment-form response to have
 * arrived. The finish button sends one capPedidosFin request, and a CBX_OK reply closes the screen
 * and may open CapturaValidacion.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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

public class CapturaPedidoTerminar extends AppCompatActivity {
    /**
     * Defaults of "0" hold only until onCreate replaces all four with extras from the starting
     * intent; CBX_us is sent as usuario in every request.
     */
    private String  CBX_us = "0";
    private String  idVendedor = "0";
    private String  idCliente = "0";
    private String  ipd = "0";

    /**
     * Unlike the other lists, this one is appended to rather than replaced when its response
     * arrives, and the address spinner's adapter is built directly on it.
     */
    List<String> listDir = new ArrayList<String>();
    /**
     * Each name array is parallel to the id array of the same suffix on the next line: index i of
     * listMPag names the id at arrayMPag[i], and so on.
     */
    private String[] listFPag, listMPag, listMsj, listEmj;
    private int[] arrayDir , arrayFPag, arrayMPag, arrayMsj, arrayEmj;
    /**
     * Starts as the current moment, so the date picker first opens on today; it is shared by the
     * picker's callback, the label and the fe parameter.
     */
    private Calendar dateSelected = Calendar.getInstance();
    private DatePickerDialog datePickerDialog;
    private SimpleDateFormat dateFormatter, dateFormatter2;
    /**
     * Each stays 0 until its spinner reports a selection, and that 0 is what capPedidosFin
     * receives in that case.
     */
    private int idDir, idMPag, idMsj, idEmj;
    /**
     * Raw lists of boxed Integer ids and their names in tick order; both stay null until the
     * payment-form dialog is first accepted, and that null is the only thing the finish button
     * checks.
     */
    ArrayList idsFPagSel, nomsFpagSel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captura_pedido_terminar);
        // getExtras() must return a bundle here, since each of these four reads calls it directly.
        CBX_us = getIntent().getExtras().getString("id");
        idVendedor = getIntent().getExtras().getString("idVendedor");
        idCliente = getIntent().getExtras().getString("idCliente");
        ipd = getIntent().getExtras().getString("ipd");

        // shouldAskPermissions always returns true, so the storage permissions are requested on
        // every creation.
        if (shouldAskPermissions()) {
            askPermissions();
        }
        // The five loads only start their tasks; their results arrive later in
        // CBXConeccion.onPostExecute, matched by event id rather than by the order of these calls.
        cargaDireccionesCliente();
        cargaMetodosDePago();
        cargaFormasDePago();
        agregaEventoFormaDePago();
        agregaEventoSeleccionarFecha();
        cargaMensajeros();
        cargaEmpresas();
        agregarEventoBotonTerminar();
    }

    /**
     * These six ids are constant instance fields, which lets them serve as case labels in
     * onPostExecute; only their distinct values matter, not their order.
     */
    private final int ID_DATA_DIRECCIONES = 1;
    private void cargaDireccionesCliente() {
        // Each pair becomes key=value in the request URL, in list order, with proceso always
        // placed first.
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "capPedidosDireccionesCliente"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("idCliente", "" + idCliente));
        // The final true makes the task show a non-cancelable progress dialog until the reply is
        // handled.
        new CBXConeccion(this, parametros, "Cargando...", ID_DATA_DIRECCIONES, true).execute();
    }

    private final int ID_DATA_MPAGO = 3;
    private void cargaMetodosDePago() {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "capPedidosMPago"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        new CBXConeccion(this, parametros, "Cargando...", ID_DATA_MPAGO, true).execute();
    }

    /**
     * The payment-form response fills only listFPag and arrayFPag, which the dialog in
     * dialogoFormaDePago reads; it builds no spinner.
     */
    private final int ID_DATA_FPAGO = 2;
    private void cargaFormasDePago() {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "capPedidosFPago"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("idCliente", "" + idCliente));
        new CBXConeccion(this, parametros, "Cargando...", ID_DATA_FPAGO, true).execute();
    }

    private void agregaEventoFormaDePago() {
        findViewById(R.id.tvCapPTFPago).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialogoFormaDePago().show();
            }
        });

    }

    private void agregaEventoSeleccionarFecha() {
        findViewById(R.id.tvCapPTFecha).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // datePickerDialog is already assigned at this point, because preparaDatePicker
                // runs below within the same onCreate pass, before any click can be delivered.
                datePickerDialog.show();
            }
        });
        preparaDatePicker();
    }

    private void preparaDatePicker(){
        // "dd MMM yyyy" is for the label only and takes its month abbreviation from the device
        // locale, while "yyyy-MM-dd" is the form sent as fe.
        dateFormatter = new SimpleDateFormat("dd MMM yyyy");
        dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd");
        // This is the same object as dateSelected, not a copy, so the picker opens on whatever
        // date it holds when the dialog is built.
        Calendar newCalendar = dateSelected;
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Hour and minute are reset to zero so the stored value is the picked day; seconds
                // and milliseconds keep what they had.
                dateSelected.set(year, monthOfYear, dayOfMonth, 0, 0);
                ((TextView) findViewById(R.id.tvCapPTFecha)).setText(dateFormatter.format(dateSelected.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        ((TextView) findViewById(R.id.tvCapPTFecha)).setText(dateFormatter.format(dateSelected.getTime()));
    }

    /**
     * Every opening starts fresh selection lists and passes null as the checked items, so nothing
     * from a previous opening appears ticked. Only Aceptar makes them the selection, so cancelling
     * keeps the one the screen shows.
     */
    private AlertDialog dialogoFormaDePago() {
        // The two lists are raw and grow together: ids holds boxed Integers from arrayFPag and
        // noms the matching names, in the order the user ticks them, so ticking id 3 and then id 1
        // gives [3, 1].
        final ArrayList ids = new ArrayList<>();
        final ArrayList noms = new ArrayList<>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Formas de pago")
                .setMultiChoiceItems(listFPag, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if(isChecked){
                            // ids and noms grow in parallel, so a name sits at the same position
                            // as its id.
                            ids.add(arrayFPag[which]);
                            noms.add(listFPag[which]);
                        } else {
                            // ids.indexOf returns a position, so remove(int) drops by position and
                            // not by value; the name is removed by looking up its own first
                            // position in noms.
                            if(ids.contains(arrayFPag[which])){
                                ids.remove(ids.indexOf(arrayFPag[which]));
                                noms.remove(noms.indexOf(listFPag[which]));
                            }
                        }
                    }
                })
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog's own lists are handed over, not copied, so what was ticked
                        // at the moment of Aceptar becomes the selection.
                        idsFPagSel = ids;
                        nomsFpagSel = noms;
                        muestraFormasDePagoSeleccionadas();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    // Cancelling does nothing, so idsFPagSel and nomsFpagSel keep their earlier
                    // contents, or stay null if never accepted.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }

    private final int ID_DATA_MENSAJEROS = 4;
    private void cargaMensajeros() {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "capPedidosMensajeros"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        new CBXConeccion(this, parametros, "Cargando...", ID_DATA_MENSAJEROS, true).execute();
    }

    private final int ID_DATA_EMPRESAS = 5;
    private void cargaEmpresas() {
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "capPedidosEmpresasM"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
        new CBXConeccion(this, parametros, "Cargando...", ID_DATA_EMPRESAS, true).execute();
    }

    private void muestraFormasDePagoSeleccionadas() {
        // ArrayList.toString gives "[A, B]"; stripping the brackets and turning each ", " into a
        // newline shows one name per line, here "A" and "B" on two lines, and an empty selection
        // gives an empty label.
        String nombres = nomsFpagSel.toString().replace("[","").replace("]","").replace(", ","\n");
        ((TextView)findViewById(R.id.tvCapPTFPago)).setText(nombres);

        // indexOf(1) boxes to Integer 1 and matches the boxed ids in the list; id 1 shows the
        // lyCapPTU4TDC field and id 2 the lyCapPTU4TDD field.
        if(idsFPagSel.indexOf(1) >= 0){
            findViewById(R.id.lyCapPTU4TDC).setVisibility(View.VISIBLE);
        } else {
            // Hiding a field also clears its text, so a digit field for a form no longer selected
            // is sent as an empty value.
            findViewById(R.id.lyCapPTU4TDC).setVisibility(View.GONE);
            ((EditText)findViewById(R.id.etCapPTU4TDC)).setText("");
        }

        if(idsFPagSel.indexOf(2) >= 0){
            findViewById(R.id.lyCapPTU4TDD).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.lyCapPTU4TDD).setVisibility(View.GONE);
            ((EditText)findViewById(R.id.etCapPTU4TDD)).setText("");
        }
    }

    private void agregarEventoBotonTerminar() {
        findViewById(R.id.btnCapPTerminarFinal).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                guardaFinalDelPedido();
            }
        });
    }

    private final int ID_DATA_FIN = 6;
    /**
     * The only check is whether the payment dialog was ever accepted. Accepting it with nothing
     * ticked still sends the request, with an empty fpag.
     */
    private void guardaFinalDelPedido() {
        if(idsFPagSel != null){
            List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
            parametros.add(new AbstractMap.SimpleEntry("proceso", "capPedidosFin"));
            parametros.add(new AbstractMap.SimpleEntry("usuario", "" + CBX_us));
            parametros.add(new AbstractMap.SimpleEntry("ipd", "" + ipd));

            parametros.add(new AbstractMap.SimpleEntry("mpag", "" + idMPag));
            // The ids join into a comma list with no spaces: [3, 1] becomes "3,1", and an accepted
            // but empty selection becomes "".
            parametros.add(new AbstractMap.SimpleEntry("fpag", idsFPagSel.toString().replace("[","").replace("]","").replace(" ","")));
            // The Editable is passed as it is; CBXConeccion turns each value into text with
            // ""+value before encoding it.
            parametros.add(new AbstractMap.SimpleEntry("4dtdc", ((EditText)findViewById(R.id.etCapPTU4TDC)).getText()));
            parametros.add(new AbstractMap.SimpleEntry("4dtdd", ((EditText)findViewById(R.id.etCapPTU4TDD)).getText()));
            parametros.add(new AbstractMap.SimpleEntry("obs", ((EditText)findViewById(R.id.etCapPTObs)).getText()));
            // The checkbox is sent as "on" when ticked and as an empty string otherwise.
            parametros.add(new AbstractMap.SimpleEntry("fac", ((CheckBox)findViewById(R.id.chkCapPTFac)).isChecked()?"on":""));
            parametros.add(new AbstractMap.SimpleEntry("dir", "" + idDir));
            // dateSelected is sent in yyyy-MM-dd form, whether the user picked a day or left the
            // initial one.
            parametros.add(new AbstractMap.SimpleEntry("fe", "" + dateFormatter2.format(dateSelected.getTime())));
            parametros.add(new AbstractMap.SimpleEntry("he", ((EditText)findViewById(R.id.etCapPTHora)).getText()));
            // These six values are passed on unchanged from the intent that started this screen;
            // getString gives null for a missing key, and ""+null turns it into the text "null" in
            // the URL.
            parametros.add(new AbstractMap.SimpleEntry("gae", getIntent().getExtras().getString("gae")));
            parametros.add(new AbstractMap.SimpleEntry("gasenv", getIntent().getExtras().getString("gasenv")));
            parametros.add(new AbstractMap.SimpleEntry("bec", getIntent().getExtras().getString("bec")));
            parametros.add(new AbstractMap.SimpleEntry("mbec", getIntent().getExtras().getString("mbec")));
            parametros.add(new AbstractMap.SimpleEntry("pts_chk", getIntent().getExtras().getString("pts_chk")));
            parametros.add(new AbstractMap.SimpleEntry("mpts", getIntent().getExtras().getString("mpts")));

            parametros.add(new AbstractMap.SimpleEntry("msj", "" + idMsj));
            parametros.add(new AbstractMap.SimpleEntry("emj", "" + idEmj));
            // Each press starts a new task, and its non-cancelable progress dialog blocks the
            // screen until the reply is handled.
            new CBXConeccion(this, parametros, "Cargando...", ID_DATA_FIN, true).execute();
        } else {
            Toast.makeText(this, "No ha seleccionado la forma de pago", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One task serves one request: onPreExecute builds the URL on the UI thread, doInBackground
     * fetches the reply into data, and onPostExecute dispatches on evento and works on the
     * enclosing activity's fields and views.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        /**
         * Selects the branch in onPostExecute; it must match one of the ID_DATA constants, since a
         * value with no case is ignored after the progress dialog closes.
         */
        private int evento = 0;
        private Context context;
        private String mensaje;
        private JSONArray data;
        private ProgressDialog pd;
        private List<AbstractMap.SimpleEntry> parametros;
        private String url = "https://ws-host.example/ws/app/ws.php?";
        private boolean visible = false;

        /**
         * The progress dialog is created here but shown only in onPreExecute, and only when
         * visible is true.
         */
        public CBXConeccion(Context activityContext, List<AbstractMap.SimpleEntry> parametros, String mensaje, int evento, boolean visible){
            this.parametros = parametros;
            this.pd = new ProgressDialog(activityContext);
            this.context = activityContext;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            if(visible){
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                // The dialog cannot be dismissed by the user, so it stays until onPostExecute
                // dismisses it.
                pd.setCancelable(false);
                pd.show();
            }

            // Pairs are appended to this instance's url field, so each task builds its URL only
            // once; for example proceso=capPedidosMPago and usuario=7 give
            // "proceso=capPedidosMPago&usuario=7" after the '?'.
            for(int i = 0; i < parametros.size(); i++){
                try{
                    // The first pair takes no '&' because the base URL already ends with '?'; keys
                    // and values are both URL-encoded as UTF-8.
                    if(i==0)
                        url = url + URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    else
                        url = url + "&" + URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                }catch (Exception e){
                    // If a pair fails to encode it is logged and left out, and the loop goes on
                    // with the next pair.
                    e.printStackTrace();
                }
            }
            // The full URL with every parameter value is written to the debug log under the CBXWS
            // tag.
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ConectorHttpJSON coneccion = new ConectorHttpJSON(url);
            try{
                // Any exception is only logged, which leaves data null, and onPostExecute then
                // shows the "Data es null" message.
                data = coneccion.execute();
            }catch (Exception e){Log.d("CBXWS", "FALLO" + e.getMessage()); e.printStackTrace();}
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Returning here avoids touching views or starting activities once the activity has
            // been destroyed; the remaining steps are skipped.
            if (isDestroyed()) return;
            if(visible){pd.dismiss();}
            JSONObject jsonObject;
            switch (this.evento){
                // Every list case follows the same pattern: the first element must carry cbx_res
                // equal to CBX_OK, otherwise its mensaje is shown, and then every element, the
                // first included, is read as a row with "no" and "id".
                case ID_DATA_DIRECCIONES:
                    if(data != null){
                        try {
                            // An empty reply array makes getJSONObject(0) throw a JSONException,
                            // which leads to the E-001 message below.
                            jsonObject = data.getJSONObject(0);
                            if(jsonObject.getString("cbx_res").equals("CBX_OK")){
                                // With three objects in the reply, size is 3, and three names and
                                // ids are stored at the same index, so spinner position i maps to
                                // arrayDir[i].
                                int size = data.length();
                                arrayDir = new int[size];
                                for (int i = 0; i < size; i++) {
                                    jsonObject = data.getJSONObject(i);
                                    listDir.add(jsonObject.getString("no"));
                                    arrayDir[i] = jsonObject.getInt("id");
                                }

                                Spinner sp = (Spinner) findViewById(R.id.spCapPTDir);
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(CapturaPedidoTerminar.this, android.R.layout.simple_spinner_item, listDir);
                                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                sp.setAdapter(dataAdapter);
                                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // The spinner's positions follow listDir's order, so the
                                        // position indexes arrayDir directly.
                                        idDir = arrayDir[position];
                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) { }
                                });

                            } else
                                Toast.makeText(context, jsonObject.getString("mensaje")+"", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(context, "Data es null " + data, Toast.LENGTH_LONG).show();
                    break;
                // No view is updated here; the arrays take effect the next time the payment-form
                // dialog is built.
                case ID_DATA_FPAGO:
                    if(data != null){
                        try {
                            jsonObject = data.getJSONObject(0);
                            if(jsonObject.getString("cbx_res").equals("CBX_OK")){
                                int size = data.length();
                                listFPag = new String[size];
                                arrayFPag = new int[size];
                                for (int i = 0; i < size; i++) {
                                    jsonObject = data.getJSONObject(i);
                                    listFPag[i] = jsonObject.getString("no");
                                    arrayFPag[i] = jsonObject.getInt("id");
                                }
                            } else
                                Toast.makeText(context, jsonObject.getString("mensaje")+"", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(context, "Data es null " + data, Toast.LENGTH_LONG).show();
                    break;
                case ID_DATA_MPAGO:
                    if(data != null){
                        try {
                            jsonObject = data.getJSONObject(0);
                            if(jsonObject.getString("cbx_res").equals("CBX_OK")){
                                int size = data.length();
                                listMPag = new String[size];
                                arrayMPag = new int[size];
                                for (int i = 0; i < size; i++) {
                                    jsonObject = data.getJSONObject(i);
                                    listMPag[i] = jsonObject.getString("no");
                                    arrayMPag[i] = jsonObject.getInt("id");
                                }

                                Spinner sp = (Spinner) findViewById(R.id.spCapPTMPago);
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(CapturaPedidoTerminar.this, android.R.layout.simple_spinner_item, listMPag);
                                sp.setAdapter(dataAdapter);
                                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // Same position-to-id mapping as for addresses, using the
                                        // parallel listMPag and arrayMPag.
                                        idMPag = arrayMPag[position];
                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) { }
                                });

                            } else
                                Toast.makeText(context, jsonObject.getString("mensaje")+"", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(context, "Data es null " + data, Toast.LENGTH_LONG).show();
                    break;
                case ID_DATA_MENSAJEROS:
                    if(data != null){
                        try {
                            jsonObject = data.getJSONObject(0);
                            if(jsonObject.getString("cbx_res").equals("CBX_OK")){
                                int size = data.length();
                                listMsj = new String[size];
                                arrayMsj = new int[size];
                                for (int i = 0; i < size; i++) {
                                    jsonObject = data.getJSONObject(i);
                                    listMsj[i] = jsonObject.getString("no");
                                    arrayMsj[i] = jsonObject.getInt("id");
                                }

                                Spinner sp = (Spinner) findViewById(R.id.spCapPTMsj);
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(CapturaPedidoTerminar.this, android.R.layout.simple_spinner_item, listMsj);
                                sp.setAdapter(dataAdapter);
                                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // The position on the spMsj spinner picks from arrayMsj,
                                        // filled in the same order as listMsj.
                                        idMsj = arrayMsj[position];
                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) { }
                                });

                            } else
                                Toast.makeText(context, jsonObject.getString("mensaje")+"", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(context, "Data es null " + data, Toast.LENGTH_LONG).show();
                    break;
                case ID_DATA_EMPRESAS:
                    if(data != null){
                        try {
                            jsonObject = data.getJSONObject(0);
                            if(jsonObject.getString("cbx_res").equals("CBX_OK")){
                                int size = data.length();
                                listEmj = new String[size];
                                arrayEmj = new int[size];
                                for (int i = 0; i < size; i++) {
                                    jsonObject = data.getJSONObject(i);
                                    listEmj[i] = jsonObject.getString("no");
                                    arrayEmj[i] = jsonObject.getInt("id");
                                }

                                Spinner sp = (Spinner) findViewById(R.id.spCapPTEmj);
                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(CapturaPedidoTerminar.this, android.R.layout.simple_spinner_item, listEmj);
                                sp.setAdapter(dataAdapter);
                                sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // The position on the spEmj spinner picks from arrayEmj,
                                        // filled in the same order as listEmj.
                                        idEmj = arrayEmj[position];
                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) { }
                                });

                            } else
                                Toast.makeText(context, jsonObject.getString("mensaje")+"", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(context, "Data es null " + data, Toast.LENGTH_LONG).show();
                    break;
                case ID_DATA_FIN:
                    if(data != null){
                        try {
                            jsonObject = data.getJSONObject(0);
                            if(jsonObject.getString("cbx_res").equals("CBX_OK")){
                                // cobra decides where the screen goes after a successful save: 1
                                // opens CapturaValidacion for this order, and any other value
                                // simply closes the screen.
                                int cobra = jsonObject.getInt("cobra");
                                if(cobra == 1){
                                    // finish() only marks the activity to close, so the
                                    // startActivity call below it still runs from this context.
                                    finish();
                                    Intent intent = new Intent(CapturaPedidoTerminar.this, CapturaValidacion.class);
                                    intent.putExtra("id", CBX_us);
                                    // CapturaValidacion receives the same user id, an idorden of
                                    // "0" and the order value ipd as pedido.
                                    intent.putExtra("idorden", "0");
                                    intent.putExtra("pedido", "" + ipd);
                                    startActivity(intent);
                                } else {
                                    finish();
                                }
                            } else
                                Toast.makeText(context, jsonObject.getString("mensaje")+"", Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(context, "Data es null " + data, Toast.LENGTH_LONG).show();
                    break;
            }
            super.onPostExecute(result);
        }
    }

    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        // The request code 200 identifies this request in any result callback; no such callback is
        // defined in this class.
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }

    /**
     * It always returns true, so onCreate asks for the permissions every time.
     */
    protected boolean shouldAskPermissions() {
        return true;
    }

    /**
     * The back key does nothing here; the screen closes only through finish() in the ID_DATA_FIN
     * branch.
     */
    @Override
    public void onBackPressed() {}
}
