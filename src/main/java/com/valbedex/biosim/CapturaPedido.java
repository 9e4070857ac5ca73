/*
 * Order capture screen. It loads the client's products, draws one quantity box per product, and on
 * confirm sends the nonzero quantities to create the order. It then hands the order id and the
 * options to the next screen. Every server call goes through the inner CBXConeccion task, which
 * builds the query string on the UI thread, fetches a JSONArray in the background and dispatches
 * on its event code in onPostExecute. idProductos and cantidades are paired by index.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captura del pedido de un cliente: lista los productos (capPedidosProductos) con un campo de
 * cantidad cada uno, y las opciones del pedido (gastos de envio, beca, puntos con sus montos). Al
 * continuar crea el pedido con sus renglones (capPedidosGuarda), que responde el id del pedido
 * "ipd", y abre CapturaPedidoTerminar con los diez extras como texto.
 * Recibe "id" y "idVendedor" (String) e "idCliente" (int) de CapturaPedidoCliente.
 */
public class CapturaPedido extends Activity {
    /**
     * Event codes tell onPostExecute which response it holds: ID_PRODUCTOS draws the list,
     * ID_GUARDA opens the next screen.
     */
    private final int ID_PRODUCTOS = 1;
    private final int ID_GUARDA = 2;
    /**
     * User id from the "id" extra, sent as "usuario" on every call.
     */
    private String CBX_us = "0";
    private String idVendedor = "0";
    private int idCliente = 0;
    /**
     * Same length and order as cantidades: idProductos[i] is the product whose quantity is typed
     * in cantidades.get(i).
     */
    private int idProductos[] = new int[0];
    private List<EditText> cantidades = new ArrayList<EditText>();
    private CheckBox chkGae, chkBec, chkPts;
    private EditText etGasEnv, etMBec, etMPts;
    /**
     * Disabled while a save is in flight and re-enabled when that save's response arrives.
     */
    private Button btnGuardar;
    // Opciones enviadas con el pedido, las mismas que se pasan a CapturaPedidoTerminar
    private String gae = "", gasenv = "0", bec = "", mbec = "0", pts_chk = "", mpts = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captura_pedido);
        Bundle bundle = getIntent().getExtras();
        this.CBX_us = bundle.getString("id");
        this.idVendedor = bundle.getString("idVendedor");
        // getInt returns 0 when "idCliente" is absent.
        this.idCliente = bundle.getInt("idCliente");

        chkGae = (CheckBox) findViewById(R.id.chkCapPGae);
        chkBec = (CheckBox) findViewById(R.id.chkCapPBec);
        chkPts = (CheckBox) findViewById(R.id.chkCapPPts);
        etGasEnv = (EditText) findViewById(R.id.etCapPGasEnv);
        etMBec = (EditText) findViewById(R.id.etCapPMBec);
        etMPts = (EditText) findViewById(R.id.etCapPMPts);
        // Each amount box is tied to its checkbox; monto also ignores the text of an unchecked
        // box.
        ligaMonto(chkGae, etGasEnv);
        ligaMonto(chkBec, etMBec);
        ligaMonto(chkPts, etMPts);

        btnGuardar = (Button) findViewById(R.id.btnCapPGuardar);
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardaPedido();
            }
        });
        // Until the product response arrives cantidades is empty, so a save attempt only shows the
        // "at least one product" toast.
        obtenProductos();
    }

    /**
     * El monto solo se puede escribir con su casilla marcada.
     */
    private void ligaMonto(CheckBox chk, final EditText monto) {
        // The starting state follows the checkbox as inflated; later toggles go through the
        // listener. Unchecking a box disables its amount but keeps the typed text.
        monto.setEnabled(chk.isChecked());
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                monto.setEnabled(b);
            }
        });
    }

    private void obtenProductos() {
        // Order matters: onPreExecute writes the first parameter without "&" and every later one
        // with it.
        List<SimpleEntry> param = new ArrayList<SimpleEntry>();
        param.add(new SimpleEntry("proceso", "capPedidosProductos"));
        param.add(new SimpleEntry("usuario", "" + this.CBX_us));
        param.add(new SimpleEntry("cliente", "" + this.idCliente));
        new CBXConeccion(this, param, "Cargando productos...", ID_PRODUCTOS, true).execute();
    }

    /**
     * Pinta un renglon por producto: nombre y campo de cantidad.
     */
    private void muestraProductos(JSONArray data) throws JSONException {
        LinearLayout ly = (LinearLayout) findViewById(R.id.lyCapPProductos);
        // Views, list and array are reset together so a reload cannot leave stale boxes paired
        // with new ids.
        ly.removeAllViews();
        cantidades.clear();
        idProductos = new int[data.length()];
        for (int i = 0; i < data.length(); i++) {
            JSONObject rec = data.getJSONObject(i);
            // A missing "id" or "no" throws JSONException, which stops drawing midway and shows
            // the E-001 toast.
            idProductos[i] = rec.getInt("id");

            LinearLayout renglon = new LinearLayout(this);
            renglon.setOrientation(LinearLayout.HORIZONTAL);
            TextView tvNombre = new TextView(this);
            tvNombre.setText(rec.getString("no"));
            // Zero width with weight 1 gives the name all leftover space, so the quantity box
            // keeps its 4-em width.
            renglon.addView(tvNombre, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            EditText etCantidad = new EditText(this);
            // The number input type brings up a numeric keyboard without a sign.
            etCantidad.setInputType(InputType.TYPE_CLASS_NUMBER);
            etCantidad.setHint("0");
            etCantidad.setEms(4);
            renglon.addView(etCantidad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ly.addView(renglon);
            cantidades.add(etCantidad);
        }
    }

    /**
     * Arma "id:cantidad,id:cantidad" con los productos con cantidad mayor a cero.
     */
    private String renglonesPedido() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cantidades.size(); i++) {
            // Example: boxes "2", "", "99999999999", "0", "5" for ids 10 to 14 give "10:2,14:5".
            // Blank, too large for int and zero entries all count as 0 and are skipped.
            String txt = cantidades.get(i).getText().toString().trim();
            int cant = 0;
            try {
                cant = txt.equals("") ? 0 : Integer.parseInt(txt);
            } catch (NumberFormatException e) {
                cant = 0;
            }
            if (cant > 0) {
                // The comma goes before every entry except the first, so the string never starts
                // or ends with one.
                if (sb.length() > 0) sb.append(",");
                sb.append(idProductos[i]).append(":").append(cant);
            }
        }
        return sb.toString();
    }

    private String monto(CheckBox chk, EditText et) {
        String txt = et.getText().toString().trim();
        // Returns the trimmed text as typed when the box is checked and not blank, otherwise "0".
        return (chk.isChecked() && !txt.equals("")) ? txt : "0";
    }

    private void guardaPedido() {
        String productos = renglonesPedido();
        // An empty string means no product had a quantity above zero, so nothing is sent.
        if (productos.equals("")) {
            Toast.makeText(this, "Debe capturar la cantidad de al menos un producto", Toast.LENGTH_LONG).show();
            return;
        }
        // Las opciones se envian despues con capPedidosFin (CapturaPedidoTerminar). Las casillas van
        // como en un formulario HTML: "on" marcada, "" sin marcar
        gae = chkGae.isChecked() ? "on" : "";
        // Options are stored in fields because they are read only after the save response.
        gasenv = monto(chkGae, etGasEnv);
        bec = chkBec.isChecked() ? "on" : "";
        mbec = monto(chkBec, etMBec);
        pts_chk = chkPts.isChecked() ? "on" : "";
        mpts = monto(chkPts, etMPts);

        List<SimpleEntry> param = new ArrayList<SimpleEntry>();
        param.add(new SimpleEntry("proceso", "capPedidosGuarda"));
        param.add(new SimpleEntry("usuario", "" + this.CBX_us));
        param.add(new SimpleEntry("cliente", "" + this.idCliente));
        param.add(new SimpleEntry("vendedor", "" + this.idVendedor));
        // Only the product list travels in this request.
        param.add(new SimpleEntry("productos", productos));
        // Evita crear el pedido dos veces con un doble toque
        btnGuardar.setEnabled(false);
        new CBXConeccion(this, param, "Guardando pedido...", ID_GUARDA, true).execute();
    }

    /**
     * Every value goes as a String extra, including idCliente, which arrived as an int.
     */
    private void terminaPedido(String ipd) {
        Intent it = new Intent(CapturaPedido.this, CapturaPedidoTerminar.class);
        it.putExtra("id", "" + CBX_us);
        it.putExtra("idVendedor", "" + idVendedor);
        it.putExtra("idCliente", "" + idCliente);
        it.putExtra("ipd", "" + ipd);
        it.putExtra("gae", gae);
        it.putExtra("gasenv", gasenv);
        it.putExtra("bec", bec);
        it.putExtra("mbec", mbec);
        it.putExtra("pts_chk", pts_chk);
        it.putExtra("mpts", mpts);
        // Finishing first removes this screen from the back stack, so Back on the next screen
        // cannot return to an order already created.
        finish();
        startActivity(it);
    }

    // Calls the web service with the given parameters as query string
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private Context context;
        private ProgressDialog pd;
        /**
         * The base ends in "?" so onPreExecute can append the encoded parameters directly.
         */
        private String url = "https://servicio.example/ws/app/ws.php?";
        /**
         * Stays null when the request throws; onPostExecute reads null as a connection failure.
         */
        private JSONArray data;
        private List<SimpleEntry> parametros = null;
        private String mensaje = "";
        private int evento = 0;
        private boolean visible = false;

        public CBXConeccion(Context context, List<SimpleEntry> parametros, String mensaje, int ID_EVENTO, boolean visible) {
            this.parametros = parametros;
            // The dialog is built where the task is constructed, on the UI thread.
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = ID_EVENTO;
        }

        @Override
        protected void onPreExecute() {
            if (this.visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + this.mensaje);
                pd.setTitle("Trabajando espere...");
                // Not cancelable, so the screen stays blocked until the response is handled.
                pd.setCancelable(false);
                pd.show();
            }
            // Example: proceso=capPedidosGuarda, usuario=7 yields base +
            // "proceso=capPedidosGuarda&usuario=7". Keys and values are URL-encoded as UTF-8, so
            // commas in productos become %2C.
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if (i == 0) this.url = this.url + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    else this.url = this.url + "&" + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:" + this.url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; any exception is logged and leaves data null.
            ConectorHttpJSON js = new ConectorHttpJSON(url);
            try {
                data = js.execute();
            } catch (Exception e) {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void resul) {
            // Dismissed before any branch, so a failed call still unblocks the screen.
            if (this.visible) this.pd.dismiss();
            if (this.evento == ID_GUARDA) {
                btnGuardar.setEnabled(true);
            }
            if (this.data == null) {
                Toast.makeText(this.context, "No fue posible conectar con el servidor, intenta de nuevo", Toast.LENGTH_LONG).show();
                super.onPostExecute(resul);
                return;
            }
            try {
                // Only the first element's "cbx_res" decides success; on failure that element's
                // "mensaje" is shown.
                JSONObject jsob = this.data.getJSONObject(0);
                if (jsob.getString("cbx_res").equals("CBX_OK")) {
                    if (this.evento == ID_PRODUCTOS) {
                        // Todos los renglones, incluido el primero, son productos
                        muestraProductos(this.data);
                    } else if (this.evento == ID_GUARDA) {
                        // A missing "ipd" throws JSONException, so the E-001 toast appears and no
                        // screen opens.
                        terminaPedido(jsob.getString("ipd"));
                    }
                } else {
                    Toast.makeText(this.context, "" + jsob.getString("mensaje"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this.context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(resul);
        }
    }
}
