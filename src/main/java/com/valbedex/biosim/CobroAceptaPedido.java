/*
 * Acts as a menu of order tasks for the user whose id arrives in the "id" extra. Each button
 * starts another screen and forwards that id, under the key "cbx_us" for accepting and collecting
 * orders and under "id" for delivery, payment and distribution. The two payment buttons open the
 * same CobroPedidos screen and differ only in the "acc" extra, "normal" or "rechazado". After
 * wiring the buttons, onCreate asks the web service whether the distribution button should appear,
 * and the inner task's onPostExecute sets that button's visibility from the reply. Location
 * permissions are requested on each creation.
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
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CobroAceptaPedido extends Activity {
    private String CBX_us="0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobro_acepta_pedido);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry an "id" extra, since getExtras() returns null when the
        // intent has no extras.
        this.CBX_us=bundle.getString("id");
        if(shouldAskPermissions()){
            askPermissions();
        }
        findViewById(R.id.btnAceptarPedidos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CobroAceptaPedido.this,AceptaPedidos.class);
                intent.putExtra("cbx_us",CBX_us);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnRecolectarPedidos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CobroAceptaPedido.this,RecolectaPedidos.class);
                intent.putExtra("cbx_us",CBX_us);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnEntrega).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CobroAceptaPedido.this,EntregaPedidos.class);
                intent.putExtra("id",CBX_us);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnCobrarPedidos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CobroAceptaPedido.this,CobroPedidos.class);
                intent.putExtra("id",CBX_us);
                // CobroPedidos hides each row's rejection-reason block when acc is "normal" and
                // shows it for any other value.
                intent.putExtra("acc","normal");
                startActivity(intent);
            }
        });
        findViewById(R.id.btndistribuye).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CobroAceptaPedido.this,DistribuyePedidos.class);
                intent.putExtra("id",CBX_us);
                intent.putExtra("acc","normal");
                startActivity(intent);
            }
        });
        findViewById(R.id.btnCobrarPedidosRechazados).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(CobroAceptaPedido.this,CobroPedidos.class);
                intent.putExtra("id",CBX_us);
                // Same screen as the payment button above, but "rechazado" makes CobroPedidos show
                // the rejection reason on every row.
                intent.putExtra("acc","rechazado");
                startActivity(intent);
            }
        });
        // Runs after all listeners are set; its reply is applied later on the UI thread.
        buscaBoton();
   }
    private void buscaBoton(){
        List<SimpleEntry> param = new ArrayList<SimpleEntry>();
        // Encoded by the task into proceso=buscaBotonRedis&usuario=<id>.
        param.add(new SimpleEntry("proceso","buscaBotonRedis"));
        param.add(new SimpleEntry("usuario",""+this.CBX_us));
        // Event code 1 matches the check in onPostExecute; true shows a progress dialog with
        // "Buscando boton" as its message.
        CBXConeccion conec = new CBXConeccion(this,param,"Buscando boton",1,true);
        conec.execute();
    }
    // Calls the web service with the given parameters as query string
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private Context context;
        private ProgressDialog pd;
        /**
         * Base address ending in '?'; the encoded pairs are appended to this field in
         * onPreExecute, which runs once per task instance.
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
                // The dialog keeps its default cancelable setting, so Back can close it while the
                // request keeps running.
                pd.show();
            }
            // Same encoding as in the other screens: UTF-8 pairs joined by '&', and a pair whose
            // encoding throws is skipped.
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
            ConectorHttpJSON js = new ConectorHttpJSON(url);
            try {
                // If this throws, data stays null and the reply is ignored, leaving the
                // distribution button as the layout defines it.
                data=js.execute();
            }catch(Exception e){
                Log.d("CBXWS","FALLO"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void resul){
            if(this.visible) this.pd.dismiss();
            if(this.evento==1){
                if(this.data!=null){
                    try {
                        if(this.data.length() > 0){
                            // Each record overwrites the button's visibility, so the last record
                            // decides; btnredis values 1 then 0 leave it hidden. An empty array
                            // leaves the visibility untouched.
                            for(int i=0;i < this.data.length();i++){
                                final JSONObject jsonObject = data.getJSONObject(i);
                                // getInt throws JSONException when the key is missing or not
                                // numeric, which ends the loop and shows the E-001 toast.
                                if(jsonObject.getInt("btnredis") == 1){
                                    findViewById(R.id.btndistribuye).setVisibility(View.VISIBLE);
                                }else{
                                    findViewById(R.id.btndistribuye).setVisibility(View.GONE);
                                }
                            }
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
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
        };
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }
}
