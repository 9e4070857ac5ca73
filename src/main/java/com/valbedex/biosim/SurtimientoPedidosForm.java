/*
 * Shows the lots of one order and lets the user fix each lot's folio, pick a box type and then
 * submit the order with a guide and a weight. Every server call goes through the inner AsyncTask
 * CBXConeccion. Each call gets a list of key/value pairs that becomes a GET query, plus an evento
 * code that picks the branch of onPostExecute that handles the reply. Those branches write the
 * activity's shared state: the parallel lot lists, lts, the box arrays, idCaja and ltPos. The
 * submit and folio-change requests read that state later, so they depend on the earlier loads
 * having filled it.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

public class SurtimientoPedidosForm extends AppCompatActivity {

    private RelativeLayout rlList1;
    private LinearLayout ly1;
    private LayoutInflater layoutInflater;
    /**
     * CBX_us and ipd come from the launching intent. lts holds the lot ids quoted and
     * comma-joined, and it is sent as lts on submit. idLote keeps whichever lot the load loop saw
     * last.
     */
    private String CBX_us = "0",  ipd = "0", idLote = "0", lts = "";
    private View view;
    /**
     * Index of the row whose folio change is in flight. The save click sets it, and the case-4
     * reply reads it to know which row to update or revert.
     */
    private int ltPos;
    /**
     * These are overwritten for every row during the load, so after the load they hold only the
     * last row's values. The per-row values are kept in arPrs, arIds and arEms.
     */
    private String id = "0", pr = "0", em = "0";
    private EditText etFolio;
    /**
     * arLotes, arPrs, arIds and arEms are parallel lists. Each accepted item appends exactly one
     * entry to each, so the same index names the same row in all four and matches the row's fila.
     */
    private ArrayList<String> arLotes = new ArrayList<String>();
    private ArrayList<String> arPrs = new ArrayList<String>();
    private ArrayList<String> arIds = new ArrayList<String>(), arEms = new ArrayList<String>();
    /**
     * Set only by the box spinner's selection listener. It stays 0 until a selection is reported,
     * and a submit before that sends tcaja 0.
     */
    private int idCaja;
    /**
     * Parallel to arrayCAJA. The spinner position indexes both arrays, so position p shows
     * arrayCAJA[p] and selects id arrayIdCAJA[p].
     */
    private int[] arrayIdCAJA;
    private String[] arrayCAJA;

    /**
     * These codes are handed to CBXConeccion as evento. The switch matches the list load by the
     * literal 1 and the folio change by the literal 4, which has no named field.
     */
    private int CARGA_LOTES = 1;
    private final int CARGA_TIPOS_CAJAS = 2;
    private final int AL_SURTIR_PEDIDO = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surtimiento_pedidos_form);

        // Both extras are read as strings. usuario is sent on every request. ipd is sent on every
        // request except the box-type one.
        CBX_us = getIntent().getExtras().getString("cbx_us");
        ipd = getIntent().getExtras().getString("ipd");

        rlList1 = (RelativeLayout)findViewById(R.id.rlSurtiPedidosForm);
        ly1 = (LinearLayout)findViewById(R.id.lySurtiPedidosForm);
        layoutInflater = getLayoutInflater();
        etFolio = (EditText)findViewById(R.id.etFolio);

        // Both loads are started and the submit button is wired straight away. A submit pressed
        // before the replies arrive sends an empty lts and tcaja 0.
        actualizaLista();
        cargaTiposDeCajas();
        preparaBotonSurtir();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen drops the old rows and requests the list again.
        // actualizaLista also clears the lists, so row views and list indices start again from
        // zero together.
        ly1.removeAllViews();
        actualizaLista();
    }

    private void actualizaLista(){
        // lts is rebuilt from the reply together with the lists, so it is reset here. Otherwise
        // the old lot ids would stay in front of the new ones.
        lts = "";
        // the list is rebuilt from the server response, so drop the previous entries
        arLotes.clear();
        arPrs.clear();
        arIds.clear();
        arEms.clear();
        // The order of entries matters only for the query string. The first pair goes after the ?
        // and each later pair is joined with &.
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso","surtiPedidosForm"));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("q","1"));
        parametros.add(new AbstractMap.SimpleEntry("ipd",""+ipd));
        new CBXConeccion(this, parametros, "Actualizando lista de pedidos",CARGA_LOTES,true).execute();
    }

    private void cargaTiposDeCajas(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso","surtiPedidosFormCajas"));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        new CBXConeccion(this, parametros, "Cargando...",CARGA_TIPOS_CAJAS,true).execute();
    }

    private void preparaBotonSurtir(){
        findViewById(R.id.btnLotesSurtir).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        surteElPedido();
                    }
                }
        );
    }

    private void surteElPedido(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso","surtiPedidosSurte"));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("ipd",""+ipd));
        // tcaja is the id picked in the spinner. lts comes from the list load or from the last
        // accepted folio change.
        parametros.add(new AbstractMap.SimpleEntry("tcaja",""+idCaja));
        parametros.add(new AbstractMap.SimpleEntry("lts",""+lts));
        EditText guia = (EditText)findViewById(R.id.etLotesGuia);
        // The guide and weight text is passed as typed. URL encoding happens later, in
        // onPreExecute.
        parametros.add(new AbstractMap.SimpleEntry("guia",""+guia.getText().toString()));
        EditText peso = (EditText)findViewById(R.id.etLotesPeso);
        parametros.add(new AbstractMap.SimpleEntry("peso",""+peso.getText().toString()));

        new CBXConeccion(this, parametros, "Cargando...",AL_SURTIR_PEDIDO,true).execute();
    }

    /**
     * The parameters shadow the fields of the same names. The click handler passes the clicked
     * row's values from the parallel lists, not the fields. The reply is handled by case 4 of
     * onPostExecute through ltPos.
     */
    private void cambiaFolio(String nuevoFolio,String pr,String id,String ipd,String em){
        Log.d("CBX","Lista de lotes antes del cambio "+enlistaLotes());
        Log.d("CBX","Cambiar lote "+arLotes.get(ltPos)+" por "+nuevoFolio);
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new AbstractMap.SimpleEntry("proceso","cambioFolio"));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("ipd",""+ipd));
        parametros.add(new AbstractMap.SimpleEntry("lt",""+nuevoFolio));
        parametros.add(new AbstractMap.SimpleEntry("pr",""+pr));
        parametros.add(new AbstractMap.SimpleEntry("id",""+id));
        parametros.add(new AbstractMap.SimpleEntry("em",""+em));
        new CBXConeccion(this, parametros, "Actualizando folio...",4,true).execute();
    }

    /**
     * Joins arLotes quoted and with commas, as lts is built at load. An empty list gives "", and
     * ["A","B"] gives "'A','B'".
     */
    private String enlistaLotes(){
        String ls="";
        for(int i=0;i<arLotes.size();i++){
            ls+=ls.equals("")?"":",";
            ls+="'"+arLotes.get(i)+"'";
        }
        return ls;
    }

    /**
     * The class is a non-static inner class, so onPostExecute writes the activity's views and
     * fields directly. Each instance is used for a single request, because url is extended in
     * onPreExecute.
     */
    public class CBXConeccion extends AsyncTask<Void, Void,Void> {
        private ProgressDialog pd;
        private List<AbstractMap.SimpleEntry> parametros;
        private Context context;
        /**
         * Base address ending in ?. onPreExecute appends the encoded pairs to it.
         */
        private String url = "https://erp.example/ws/cliente/ws.php?", mensaje;
        private JSONArray data;
        private int evento = 0;
        private boolean visible = false;

        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros, String mensaje,int evento,boolean visible){
            this.parametros = parametros;
            // The dialog is always created but is shown and dismissed only when visible is true.
            pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = mensaje;
            this.visible = visible;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            if(visible){
                pd.setIndeterminate(visible);
                pd.setMessage(""+mensaje);
                pd.setTitle("Trabajando espere...");
                pd.show();
            }
            // Keys and values are URL-encoded as UTF-8 and joined. For example,
            // [(proceso,cambioFolio),(usuario,7)] gives "...ws.php?proceso=cambioFolio&usuario=7".
            // A pair whose encoding throws is left out, and only its stack trace is printed.
            for(int i = 0; i<parametros.size();i++){
                try {
                    if(i==0)
                    {
                        url += URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8")+"="+
                                URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    }else
                    {
                        url += "&"+URLEncoder.encode(""+parametros.get(i).getKey(), "UTF-8")+"="+
                                URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS", "P:"+url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This is the only work done off the UI thread. All view changes wait for
            // onPostExecute.
            ConectorHttpJSON conector = new ConectorHttpJSON(url);
            try {
                // On any failure data stays null, and onPostExecute then only closes the dialog
                // and shows a connection message.
                data = conector.execute();
            }catch (Exception e){
                Log.d("CBXWS", "FALLO"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if(visible){
                pd.dismiss();
            }
            // After the toast the switch still runs. Every case checks data itself, so a failed
            // call changes no state.
            if(data == null){
                Toast.makeText(context,"Ocurrio un problema de conexion, intenta mas tarde",Toast.LENGTH_LONG).show();
            }
            switch (evento){
                case 1://---------------------------------------------------------load list
                    if(data != null) {
                        try {
                            // The old rows are removed only when the reply has items. An empty
                            // array leaves ly1 untouched, while the lists were already cleared by
                            // actualizaLista.
                            if (data.length() > 0) {
                                ly1.removeAllViews();
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject item = data.getJSONObject(i);
                                    // Each item is checked on its own. A non-OK item shows its
                                    // message as a toast and adds no row. The folio field and save
                                    // icon ids come from fila, the row's index in arLotes and the
                                    // other lists, so a skipped item does not shift them.
                                    if (item.getString("cbx_res").equals("CBX_OK")) {
                                        int fila = arLotes.size();
                                        view = layoutInflater.inflate(R.layout.item_lotes,ly1,false);
                                        ((TextView)view.findViewById(R.id.tvLoteNum)).setText(""+(i+1));
                                        EditText folio = ((EditText)view.findViewById(R.id.tvLoteFolio));
                                        folio.setText(item.getString("lt"));
                                        folio.setId(fila+5000);
                                        ((TextView)view.findViewById(R.id.tvLoteProducto)).setText(item.getString("prod"));
                                        idLote = item.getString("lt");
                                        pr = item.getString("pr");
                                        id = item.getString("id");
                                        em = item.getString("em");
                                        Log.d("CBXWS", "Id de Lote JS:"+idLote);
                                        // The row id uses the reply index i, unlike the folio and
                                        // save ids, which use fila.
                                        view.setId(i+1000);
                                        ly1.addView(view);
                                        // Appends in the same format that enlistaLotes produces,
                                        // so lts and arLotes stay in step.
                                        lts+= (lts.equals("")?"":",")+"'"+idLote+"'";
                                        arLotes.add(idLote);
                                        arPrs.add(pr);
                                        arIds.add(id);
                                        arEms.add(em);
                                        // The company and courier labels are filled only from
                                        // reply item 0, and only if that item is OK. If item 0 is
                                        // rejected, they are not set.
                                        if(i==0){
                                            ((TextView)findViewById(R.id.tvLotesEmpresa)).setText(item.getString("empr"));
                                            ((TextView)findViewById(R.id.tvLotesMensajero)).setText(item.getString("mnsj"));
                                        }
                                        ImageView save = (ImageView)view.findViewById(R.id.ivGuardaF);
                                        save.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Row fila's save icon has id fila+10000 and its folio
                                                        // field has id fila+5000, so subtracting 10000 gives
                                                        // the row index and adding 5000 finds its field. For
                                                        // example, id 10003 gives ltPos 3 and field id 5003.
                                                        // ltPos is also reused when the server answers the
                                                        // folio change.
                                                        ltPos = v.getId()-10000;
                                                        String fol = ((EditText)findViewById(ltPos+5000)).getText().toString();
                                                        cambiaFolio(fol,arPrs.get(ltPos),arIds.get(ltPos),ipd,arEms.get(ltPos));
                                                    }
                                                }
                                        );
                                        // The id is set after the listener is attached. This works
                                        // because the listener reads v.getId() when clicked, not
                                        // when it is created.
                                        save.setId(fila+10000);
                                    }else{
                                        Toast.makeText(context,""+item.getString("mensaje"),Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case CARGA_TIPOS_CAJAS://---------------------------------------------------------list tipos de cajas
                    if(data != null){
                        try {
                            // Only the first item's cbx_res is checked. After that, every item is
                            // read as a box with "no" as its label and "id" as its int id. For
                            // example, three items give three spinner entries, and position 2 maps
                            // to arrayIdCAJA[2].
                            JSONObject item = data.getJSONObject(0);
                            if (item.getString("cbx_res").equals("CBX_OK")) {
                                int itemsData = data.length();
                                arrayIdCAJA = new int[itemsData];
                                arrayCAJA = new String[itemsData];

                                for(int a = 0; a < itemsData; a++){
                                    JSONObject item2 = data.getJSONObject(a);
                                    arrayCAJA[a] = item2.getString("no");
                                    arrayIdCAJA[a] = item2.getInt("id");
                                }
                                Spinner comboCaja = (Spinner) findViewById(R.id.spLotesTipoCaja);
                                ArrayAdapter adp2 = new ArrayAdapter(SurtimientoPedidosForm.this,
                                                                     android.R.layout.simple_spinner_item, arrayCAJA);
                                comboCaja.setAdapter(adp2);
                                comboCaja.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        idCaja = arrayIdCAJA[position];
                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {}
                                });

                            }else{
                                Toast.makeText(context,""+item.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case AL_SURTIR_PEDIDO://---------------------------------------------------------========al_surtir
                    if(data != null){
                        try {
                            JSONObject item = data.getJSONObject(0);
                            // This reply uses the keys res and msg instead of cbx_res and mensaje.
                            // On "ok" the screen closes, and the message is shown either way.
                            if (item.getString("res").equals("ok")) { finish();}
                            Toast.makeText(context,""+item.getString("msg"),Toast.LENGTH_LONG).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 4://---------------------------------------------------------========cambio de folio
                    if(data != null){
                        try {
                            JSONObject item = data.getJSONObject(0);
                            Toast.makeText(context,""+item.getString("mensaje"),Toast.LENGTH_LONG).show();
                            // An id above 0 means the server accepted the change. Then the
                            // server's lt replaces arLotes[ltPos] and lts is rebuilt. For example,
                            // with lots A, B, C, ltPos 2 and returned lt D, lts becomes
                            // "'A','B','D'". Otherwise the row's field, id ltPos+5000, reverts to
                            // the stored folio.
                            if(item.getLong("id")>0){
                                arLotes.set(ltPos,item.getString("lt"));
                                lts = enlistaLotes();
                                Log.d("CBX","Lote cambiado ");
                                Log.d("CBX","Lista de lotes despues del cambio "+lts);
                            }else {
                                EditText used = (EditText)findViewById(ltPos+5000);
                                used.setText(arLotes.get(ltPos));
                                Log.d("CBX","Lote no cambiado ");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
            super.onPostExecute(result);
        }
    }
}
