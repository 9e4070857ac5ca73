/*
 * Lets a seller pick the customer for a new order and then opens the order-capture screen.
 * onCreate reads the user id from the "id" extra, requests storage permissions, fires one web
 * request for that user's customers and wires the capture button. The inner CBXConeccion task
 * builds a query URL on the UI thread and fetches a JSON array in the background. Back on the UI
 * thread it writes the activity fields idVendedor and idCliente through its outer-instance access
 * and shows a picker dialog. capturaPedido reads those fields, so it only moves on once a customer
 * with a positive id has been chosen.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CapturaPedidoCliente extends Activity {
    /**
     * Event code given to the task and compared in onPostExecute to choose how the reply is
     * handled; this screen issues only this one request.
     */
    private final int ID_CLIENTE=1;
    private Spinner spinner;
    /**
     * User id from the launching intent; sent as the "usuario" query parameter and forwarded to
     * the order screen.
     */
    private String CBX_us="0";
    private String idVendedor="0";
    /**
     * Stays 0 until a row in the customer dialog is clicked; capturaPedido treats any value at or
     * below 0 as no selection.
     */
    private int idCliente=0;
    List<String> listCL=new ArrayList<String>();
    private int arrayCL[];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captura_pedido_cliente);
        // The launching intent must carry an "id" extra, since getExtras() returns null when the
        // intent has no extras.
        Bundle bundle= getIntent().getExtras();
        this.CBX_us=bundle.getString("id");
        if(shouldAskPermissions()){
            askPermissions();
        }
        // The request starts before the button is wired, but its result is delivered on the UI
        // thread only after onCreate returns, so the listener is in place by then.
        obtenClientes();
        preparaBoton();
    }
    private void obtenClientes(){
        List<SimpleEntry> param = new ArrayList<SimpleEntry>();
        // Once encoded by the task this yields a query such as
        // proceso=capPedidosClientes&usuario=7.
        param.add(new SimpleEntry("proceso","capPedidosClientes"));
        param.add(new SimpleEntry("usuario",""+this.CBX_us));
        CBXConeccion conec = new CBXConeccion(this,param,"Cargando...",ID_CLIENTE,true);
        conec.execute();
    }
    private void preparaBoton(){
        Button capturaPedido = (Button)findViewById(R.id.btnCapPCl);
        capturaPedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capturaPedido();
            }
        });
    }
    private void capturaPedido(){
        if(idCliente > 0){
            Intent it_co = new Intent(CapturaPedidoCliente.this, CapturaPedido.class);
            it_co.putExtra("id", CBX_us);
            it_co.putExtra("idVendedor",idVendedor);
            it_co.putExtra("idCliente",idCliente);
            // Finishing before starting the next screen drops this picker from the back stack, so
            // Back from order capture does not return here.
            finish();
            startActivity(it_co);
        }else{
            Toast.makeText(CapturaPedidoCliente.this,"Debe seleccionar un cliente",Toast.LENGTH_LONG).show();
        }
    }

    // Calls the web service with the given parameters as query string
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private Context context;
        private ProgressDialog pd;
        /**
         * Base address ending in '?'; onPreExecute appends the encoded pairs to this field, and
         * because an AsyncTask can be executed only once, they are never appended twice to the
         * same instance.
         */
        private String url="https://servicio.example/ws/app/ws.php?";
        private JSONArray data;
        private List<SimpleEntry> parametros = null;
        private String mensaje="";
        private int evento=0;
        private boolean visible = false;

        public CBXConeccion(Context context,List<SimpleEntry> parametros,String mensaje,int ID_EVENTO,boolean visible){
            this.parametros = parametros;
            this.pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje=mensaje;
            this.visible=visible;
            this.evento=ID_EVENTO;
        }
        @Override
        protected void onPreExecute() {
            if(this.visible){
                pd.setIndeterminate(true);
                pd.setMessage(""+this.mensaje);
                pd.setTitle("Trabajando espere...");
                // Non-cancelable, so Back cannot close the progress dialog while the customer list
                // loads.
                pd.setCancelable(false);
                pd.show();
            }
            // Joins key=value pairs with '&', the first one without a separator; keys and values
            // are URL-encoded as UTF-8, so "a b" becomes "a+b". A pair whose encoding throws is
            // skipped and the loop goes on.
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if(i==0)this.url=this.url+ URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8")+"="+ URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                    else this.url=this.url+"&"+ URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8")+"="+ URLEncoder.encode(""+parametros.get(i).getValue(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS","P:"+this.url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; if the call throws, data stays null and onPostExecute shows
            // nothing for this event.
            ConectorHttpJSON js = new ConectorHttpJSON(url);
            try {
                data=js.execute();
            }catch(Exception e){
                Log.d("CBXWS","FALLO"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void resul){
            // Returns early when the activity was destroyed during the request, since its views
            // and dialogs can no longer be shown.
            if (isDestroyed()) return;
            if(this.visible) this.pd.dismiss();
            if(this.evento==ID_CLIENTE){
                if(this.data!=null) {
                    try {
                        // Only the first record's cbx_res decides success, and that record also
                        // carries idVendedor. An empty array makes getJSONObject(0) throw, which
                        // ends in the E-001 toast below.
                        JSONObject jsob = this.data.getJSONObject(0);
                        if(jsob.getString("cbx_res").equals("CBX_OK")) {
                            idVendedor = jsob.getString("idVendedor");
                            // meds and idMeds are parallel: index i holds the label and the id of
                            // record i, e.g. {idc:"C12", no:"Centro", id:34} gives "C12 Centro"
                            // and 34.
                            final String meds[] = new String[this.data.length()];
                            final int idMeds[] = new int[this.data.length()];
                            arrayCL = new int[this.data.length()];
                            for (int i = 0; i < this.data.length(); ++i) {
                                final JSONObject rec = data.getJSONObject(i);
                                listCL.add(rec.getString("idc")+" "+rec.getString("no"));
                                arrayCL[i] = rec.getInt("id");
                                meds[i] = rec.getString("idc")+" "+rec.getString("no");
                                idMeds[i] = rec.getInt("id");

                            }
                            final DialogClientes dialogClientes = new DialogClientes(CapturaPedidoCliente.this,meds);;
                            dialogClientes.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // The list shows meds in order, so the clicked row's index
                                    // is its index in meds, even when two rows read the same.
                                    int position = i;
                                    idCliente = idMeds[position];
                                    Log.d("CBXWS","idCliente="+idCliente+" Cliente="+dialogClientes.list.getItemAtPosition(i));
                                    // Rows after index 0 close the dialog and call capturaPedido
                                    // at once; a click on row 0 stores its id but leaves the
                                    // dialog open.
                                    if(position > 0){
                                        dialogClientes.dismiss();
                                        capturaPedido();
                                    }
                                }
                            });
                            dialogClientes.setCancelable(false);
                            dialogClientes.show();
                            // The capture button is made visible only after a successful load.
                            findViewById(R.id.btnCapPCl).setVisibility(View.VISIBLE);
                        }else{
                            // On a non-OK reply the server's "mensaje" is shown and no dialog
                            // opens.
                            Toast.makeText(this.context,""+jsob.getString("mensaje"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this.context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }
                }
            }
            super.onPostExecute(resul);
        }
    }
    protected boolean shouldAskPermissions() {
        // Always true, so askPermissions runs on every onCreate.
        return true;
    }
    /**
     * Activity.requestPermissions exists only from API 23; the annotation marks this method as
     * targeting that level.
     */
    @TargetApi(23)
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }
}
