/*
 * Lists the orders returned by the web service for one user and opens a validation screen for the
 * one tapped. onCreate reads the user id and the "acc" mode from the intent and starts the load;
 * onRestart clears the list and loads again, so returning from another screen shows fresh rows.
 * The inner task builds the query, fetches a JSON array off the UI thread and, for each record
 * marked CBX_OK, inflates a row into the list container and fills it from the record's fields.
 * Each row's clickable area carries its order id as its view id, which the click handler reads
 * back and passes on with the user id and mode.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CobroPedidos extends Activity {
    private String CBX_us="0";
    /**
     * Holds the id of the record being added and is overwritten on each loop pass, which is why
     * click handlers read the view id instead of this field.
     */
    private String idOrdenG="0";
    private RelativeLayout btnTicket;
    private RelativeLayout rlList1;
    private LinearLayout ly1;
    private LayoutInflater layoutInflater;
    private View rootView;
    private View view;
    /**
     * Event code for the order-load request, compared in onPostExecute.
     */
    private int cbx_load_ordenes = 1;
    /**
     * Mode from the launching screen; "normal" hides the rejection-reason block on each row, any
     * other value shows it. It is also sent as the "acc" query parameter and forwarded on click.
     */
    private String acc ="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobro_pedidos);
        // The launching intent must carry "id" and "acc" extras, since getExtras() returns null
        // when the intent has no extras.
        Bundle bundle = getIntent().getExtras();
        CBX_us=bundle.getString("id");
        acc=bundle.getString("acc");
        rlList1 = (RelativeLayout)findViewById(R.id.rlHistorialLista1);
        ly1 = (LinearLayout)findViewById(R.id.listPadreHistorial1);
        layoutInflater = getLayoutInflater();
        actualizaOrdenes();
    }
    @Override
    protected void onRestart(){
        super.onRestart();
        // Removing the old rows first keeps the reload from appending a second copy of every
        // order.
        ly1.removeAllViews();
        actualizaOrdenes();
    }
    private void actualizaOrdenes(){
        List<SimpleEntry> param = new ArrayList<SimpleEntry>();
        param.add(new SimpleEntry("proceso","loadPedidos"));
        // For the normal mode the query becomes proceso=loadPedidos&acc=normal&usuario=<id>.
        param.add(new SimpleEntry("acc",""+this.acc));
        param.add(new SimpleEntry("usuario",""+this.CBX_us));
        CBXConeccion conec = new CBXConeccion(this,param,"Actualizando pedidos",cbx_load_ordenes,true);
        conec.execute();
    }

    // Calls the web service with the given parameters as query string
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {

        private Context context;
        private ProgressDialog pd;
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
                pd.show();
            }
            // UTF-8 encodes each key and value and joins the pairs with '&', the first one without
            // a separator; a pair whose encoding throws is skipped.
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
            // Runs off the UI thread; an exception leaves data null, which onPostExecute reports
            // as a connection problem.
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
            // Skips all UI work if the activity was destroyed while the request ran.
            if (isDestroyed()) return;
            if(this.visible) this.pd.dismiss();
            if(this.evento==cbx_load_ordenes){
                // data is null when the background call threw; that case shows the
                // connection-problem toast instead of rows.
                if(this.data!=null){
                    try{
                        // An empty array adds no rows and shows no message.
                        if(this.data.length() > 0){
                            for(int i=0;i < this.data.length();i++){
                                final JSONObject jsonObject = data.getJSONObject(i);
                                // Success is checked per record: each non-OK record shows its own
                                // "mensaje" toast, while OK records in the same array still become
                                // rows.
                                if(jsonObject.getString("cbx_res").equals("CBX_OK")){
                                    // Inflated with the container as parent for its layout params
                                    // but not attached; addView below attaches it.
                                    view=layoutInflater.inflate(R.layout.item_historial_1,ly1,false);
                                    ((TextView)view.findViewById(R.id.tvHistorialFolio)).setText(jsonObject.getString("np"));
                                    ((TextView)view.findViewById(R.id.tvHistorialCliente)).setText(jsonObject.getString("cl"));
                                    ((TextView)view.findViewById(R.id.tvHistorialFecha)).setText(jsonObject.getString("fr"));
                                    ((TextView)view.findViewById(R.id.tvHistorialDir)).setText(jsonObject.getString("dir"));
                                    ((TextView)view.findViewById(R.id.tvMtv)).setText(jsonObject.getString("motivorechazo"));
                                    if(acc.equals("normal")){
                                        ((LinearLayout) view.findViewById(R.id.lymtv)).setVisibility(View.GONE);
                                    }else{
                                        ((LinearLayout) view.findViewById(R.id.lymtv)).setVisibility(View.VISIBLE);
                                    }
                                    // Every row shows the address block and hides the duration
                                    // block.
                                    view.findViewById(R.id.lyDir).setVisibility(View.VISIBLE);
                                    view.findViewById(R.id.lyDuracion).setVisibility(View.GONE);
                                    idOrdenG=jsonObject.getString("id");
                                    Log.d("CBXWS","Id de orden JS:"+idOrdenG);
                                    // Row ids start at 1000, so the third record (i = 2) gets id
                                    // 1002.
                                    view.setId(i+1000);
                                    ly1.addView(view);
                                    btnTicket = (RelativeLayout) view.findViewById(R.id.rlItemHistorial1);
                                    // The order id is kept as the view id for the click handler
                                    btnTicket.setId(Integer.parseInt(idOrdenG));
                                    btnTicket.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(CobroPedidos.this,CapturaValidacion.class);
                                            intent.putExtra("id",CBX_us);
                                            // The view passed to onClick is the tapped row area,
                                            // whose id was set to the order id, so an order with
                                            // id "57" is sent as idorden "57". Reading idOrdenG
                                            // here would instead give the last record loaded.
                                            intent.putExtra("idorden",""+view.getId());
                                            intent.putExtra("acc",acc);
                                            startActivity(intent);
                                        }
                                    });
                                }else{
                                    Toast.makeText(context,""+jsonObject.getString("mensaje"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A missing key stops the loop: rows added before the bad record stay on
                        // screen and a generic E-001 toast is shown.
                        e.printStackTrace();
                        Toast.makeText(this.context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(this.context, "Ocurrio un problema de conexion, intenta mas tarde", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(resul);
        }
    }
}
