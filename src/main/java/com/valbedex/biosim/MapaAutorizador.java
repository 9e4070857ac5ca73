/*
 * An activity that shows one user's routes in a brick on a map and sends route actions to a web
 * service. onCreate reads the user and brick from the intent and asks for the map. onMapReady then
 * loads the routes, and each request runs through CBXConeccion with an event number that
 * onPostExecute dispatches on. Event 1 fills the route spinner. Picking a route runs event 2,
 * which draws markers and chains to event 3 for the route status, which reveals the buttons.
 * Events 4 and 5 change status or generate a schedule, and event 6 shows a doctor's timetable;
 * idRuta and procesoclick carry the selection between these steps.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.CBXPar;
import com.obvenix.ventanaEmergente;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapaAutorizador extends FragmentActivity implements OnMapReadyCallback {
    private GoogleMap mMap;
    /**
     * Both default to "0" and are replaced in onCreate by the intent extras; every request sends
     * them as "usuario" and "brick".
     */
    private String CBX_us="0";
    private String CBX_brick="0";
    private Spinner spRuta;
    private String  TAG="CBX_debug";
    /**
     * Each array holds the full response of its request kind: routes (event 1), route markers
     * (event 2) and a doctor's timetable (event 6). It is replaced only when the response's first
     * element reports CBX_OK.
     */
    private JSONArray dataG = null,dataG2 = null,horarioJS = null;
    private ImageView ivBoton,ivCalendario;
    /**
     * One slot per row of dataG2, in row order; a slot stays null if its row could not be parsed.
     */
    private Marker[] mRuta;
    private Polyline polyline1=null;
    /**
     * Green circle at the first stop and red circle at the last stop of the drawn route;
     * eliminaMarcadores removes them before a new route is drawn.
     */
    private Circle cinicio,cfin;
    /**
     * Spinner items: a placeholder with id 0 first, then one pair per parsed route row.
     */
    private List<CBXPar> listPar=new ArrayList<>();
    private String nombreRuta="";
    /**
     * idRuta is the selected route id (0 for the placeholder). procesoclick is -1 while the status
     * is unknown, otherwise the status number from the server, which clickea sends back as "st".
     */
    private int idRuta=0,procesoclick=-1;
    private TextView aux1,aux2;
    /**
     * Captured once when the activity is built; the fields below seed the date and time pickers,
     * and mes is zero-based as Calendar returns it.
     */
    public final Calendar c = Calendar.getInstance();
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);
    final int hora = c.get(Calendar.HOUR_OF_DAY);
    final int minuto = c.get(Calendar.MINUTE);
    private static final String CERO = "0";
    private static final String DOS_PUNTOS = ":";
    private static final String BARRA = "-";
    /**
     * Formatted as year-MM-dd and HH:mm:00 by the pickers; both must be non-empty before a
     * schedule request is sent.
     */
    private String fechaRuta="",horaRuta="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_autorizador);
        // Expects the launching intent to carry string extras "id" and "brick".
        CBX_us=getIntent().getExtras().getString("id");
        CBX_brick=getIntent().getExtras().getString("brick");
        spRuta=findViewById(R.id.spRuta);
        ivBoton=findViewById(R.id.ivBoton);
        ivCalendario=findViewById(R.id.ivCalendario);
        ivBoton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickea();
            }
        });
        // Both buttons stay hidden until a status lookup (event 3) succeeds for the selected
        // route.
        ivBoton.setVisibility(View.GONE);
        ivCalendario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muestraFecha();
            }
        });
        ivCalendario.setVisibility(View.GONE);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Route loading waits for onMapReady, so markers are only added once mMap exists.
        mapFragment.getMapAsync(this);
    }
    /**
     * Opens a non-cancelable dialog with date and time fields. Tapping each field opens its
     * picker, which writes into fechaRuta or horaRuta and into aux1 or aux2. The generate button
     * sends "generaAgendaRuta" for the current route as event 5.
     */
    private void muestraFecha() {
        final Dialog dialog = new Dialog(MapaAutorizador.this);
        dialog.setContentView(R.layout.ly_confirma_agenda);
        dialog.setTitle("Generar agenda");
        dialog.setCancelable(false);
        // aux1 and aux2 are kept in fields so the picker callbacks can write into this dialog's
        // views.
        aux1=dialog.findViewById(R.id.etFechaAgenda);
        aux1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Calendario
                obtenerFecha();
            }
        });
        aux2=dialog.findViewById(R.id.etHoraContacto);
        aux2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obtenerHora();
            }
        });

        Button btnGeneracion = (Button) dialog.findViewById(R.id.btnGeneracion);
        btnGeneracion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values persist in fields, so picks made in an earlier opening of the dialog
                // still pass this check.
                if(fechaRuta.equals("")||horaRuta.equals(""))
                {
                    Toast.makeText(MapaAutorizador.this,"Debes seleccionar la fecha y la hora",Toast.LENGTH_LONG).show();
                }else {
                    // The dialog is closed before the request, so the progress dialog of the task
                    // shows on its own.
                    dialog.dismiss();
                    List<AbstractMap.SimpleEntry> nameValuePairs = new ArrayList<AbstractMap.SimpleEntry>();
                    nameValuePairs.add(new AbstractMap.SimpleEntry("proceso", "generaAgendaRuta"));
                    String valor = "" + CBX_us;
                    nameValuePairs.add(new AbstractMap.SimpleEntry("usuario", valor));
                    valor = "" + CBX_brick;
                    nameValuePairs.add(new AbstractMap.SimpleEntry("brick", valor));
                    valor = "" + idRuta;
                    nameValuePairs.add(new AbstractMap.SimpleEntry("idRuta", valor));
                    valor = "" + fechaRuta;
                    nameValuePairs.add(new AbstractMap.SimpleEntry("fecha", valor));
                    valor = "" + horaRuta;
                    nameValuePairs.add(new AbstractMap.SimpleEntry("hora", valor));
                    new CBXConeccion(MapaAutorizador.this, nameValuePairs, "Generandoa genda de la ruta espere...", 5, true).execute();
                }
            }
        });

        Button btnCerrar = (Button) dialog.findViewById(R.id.btnCerrar);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * The picker reports months from 0, hence the +1. For example, year 2030, month index 2 and
     * day 5 become "2030-03-05", because single-digit month and day get a leading zero.
     */
    private void obtenerFecha(){
        DatePickerDialog recogerFecha = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                final int mesActual = month + 1;
                //Formateo el día obtenido: antepone el 0 si son menores de 10
                String diaFormateado = (dayOfMonth < 10)? CERO + String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                //Formateo el mes obtenido: antepone el 0 si son menores de 10
                String mesFormateado = (mesActual < 10)? CERO + String.valueOf(mesActual):String.valueOf(mesActual);
                //Muestro la fecha con el formato deseado
                fechaRuta=year + BARRA + mesFormateado + BARRA + diaFormateado;
                aux1.setText(fechaRuta);
            }
        },anio, mes, dia);
        //Muestro el widget
        recogerFecha.show();
    }
    /**
     * Uses a 24-hour picker that starts at the time captured in c. For example, 9 and 7 become
     * "09:07:00"; the seconds are always ":00".
     */
    private void obtenerHora(){
        TimePickerDialog recogerHora = new TimePickerDialog(MapaAutorizador.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String hora,minutos;
                if(hourOfDay < 10)
                {
                    hora="0" + hourOfDay;
                    hora=String.valueOf(hora);
                }
                else
                {
                    hora=String.valueOf(hourOfDay);
                }
                if(minute < 10)
                {
                    minutos="0" + minute;
                    minutos = String.valueOf(minutos);
                }
                else
                {
                    minutos=String.valueOf(minute);
                }
                horaRuta=hora+DOS_PUNTOS+minutos+":00";
                aux2.setText(hora+DOS_PUNTOS+minutos+":00");
            }
        }, hora, minuto, true);
        recogerHora.show();
    }
    /**
     * Sends "setStatusRuta" with the current status as "st" (event 4). The server's reply message
     * is shown, and a success triggers a fresh status lookup that updates the button image.
     */
    private void clickea()
    {
        // procesoclick is -1 until the chosen route's status lookup (case 3) succeeds, so the status
        // change is sent only for a route whose status is known.
        if(procesoclick>=0) {
            List<AbstractMap.SimpleEntry> nameValuePairs = new ArrayList<AbstractMap.SimpleEntry>();
            nameValuePairs.add(new AbstractMap.SimpleEntry("proceso", "setStatusRuta"));
            String valor = "" + CBX_us;
            nameValuePairs.add(new AbstractMap.SimpleEntry("usuario", valor));
            valor = "" + CBX_brick;
            nameValuePairs.add(new AbstractMap.SimpleEntry("brick", valor));
            valor = "" + idRuta;
            nameValuePairs.add(new AbstractMap.SimpleEntry("idRuta", valor));
            valor = "" + procesoclick;
            nameValuePairs.add(new AbstractMap.SimpleEntry("st", valor));
            new CBXConeccion(this, nameValuePairs, "Actualizando estatus de ruta...", 4, true).execute();
        }
        else
        {
            Toast.makeText(MapaAutorizador.this,"Ocurrio un problema al encontrar el estatus de la ruta no se puede cambiar",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Registers a marker click listener that loads the doctor's schedule, then loads the routes.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Marker tags hold the doctor id set in cargaMarcadores. Returning true marks the click as
        // handled, so the map does not apply its default marker click behavior.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker m) {
                try{
                    // A tag that is not a String would throw here; the catch below swallows it and
                    // the click is ignored.
                    String tag=(String)m.getTag();
                    // Tags that are empty or "0" request nothing.
                    if(!"".equals(tag) && !"0".equals(tag)){
                        buscaHorario(tag);
                    }
                }catch (Exception ex){ex.printStackTrace();}
                return true;
            }
        });
        Log.d(TAG,"Tenemos us=" + CBX_us + " tenemos brick=" + CBX_brick);
        buscaRutas();
    }
    /**
     * Requests the timetable of one doctor as event 6; on success muestraHorario shows it.
     */
    private void buscaHorario(String idMedico){
        List<AbstractMap.SimpleEntry> nameValuePairs = new ArrayList<AbstractMap.SimpleEntry>();
        nameValuePairs.add(new AbstractMap.SimpleEntry("proceso","buscaHorarioMedico"));
        String valor= ""+CBX_us;
        nameValuePairs.add(new AbstractMap.SimpleEntry("usuario",valor));
        valor= ""+idMedico;
        nameValuePairs.add(new AbstractMap.SimpleEntry("idMedico",valor));
        new CBXConeccion(this,nameValuePairs,"Descargando horario del medico.",6,true).execute();
    }

    /**
     * Shows the stored timetable in a popup of type 1, and does nothing when the array is null or
     * empty.
     */
    private void muestraHorario(){
        ventanaEmergente ve=new ventanaEmergente(this);
        if(horarioJS!=null && horarioJS.length()>0) {
            ve.popup(1, "Horario", horarioJS);
        }
    }

    /**
     * First request of the activity (event 1); its success handler calls cargaRutas.
     */
    private void buscaRutas(){
        List<AbstractMap.SimpleEntry> nameValuePairs = new ArrayList<AbstractMap.SimpleEntry>();
        nameValuePairs.add(new AbstractMap.SimpleEntry("proceso","cargaRutaBrick"));
        String valor= ""+CBX_us;
        nameValuePairs.add(new AbstractMap.SimpleEntry("usuario",valor));
        valor= ""+CBX_brick;
        nameValuePairs.add(new AbstractMap.SimpleEntry("brick",valor));
        new CBXConeccion(this,nameValuePairs,"Descargando ruta.",1,true).execute();
    }

    /**
     * Builds the spinner from dataG. Rows without a readable "id" or "des" are skipped with a
     * logged stack trace. The items are added to listPar, and the list is not cleared first.
     */
    private void cargaRutas(){
        if(dataG!=null && dataG.length()>0) {
            CBXPar pp=new CBXPar(0,"---Selecciona ruta---");
            listPar.add(pp);
            for (int i = 0; i < dataG.length(); i++) {
                try {
                    JSONObject jss = dataG.getJSONObject(i);
                    CBXPar p=new CBXPar(jss.getInt("id"),jss.getString("des"));
                    listPar.add(p);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            ArrayAdapter<CBXPar> rutasAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listPar);
            rutasAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spRuta.setAdapter(rutasAdapter);
            // Choosing an entry, including the placeholder with id 0, resets the status and hides
            // the buttons before markers are requested for that id.
            spRuta.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    CBXPar pp=listPar.get(i);
                    nombreRuta=pp.getDes();
                    idRuta=pp.getId();
                    // The previous route's status no longer applies: the buttons come back once the
                    // new route's status is found.
                    procesoclick=-1;
                    ivBoton.setVisibility(View.GONE);
                    ivCalendario.setVisibility(View.GONE);
                    buscaMarcadores();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }
    /**
     * Event 3. It is called after markers are drawn and after a successful status change, and its
     * reply decides which buttons show.
     */
    private void buscaEstatusRuta(){
        List<AbstractMap.SimpleEntry> nameValuePairs = new ArrayList<AbstractMap.SimpleEntry>();
        nameValuePairs.add(new AbstractMap.SimpleEntry("proceso","statusRuta"));
        String valor= ""+CBX_us;
        nameValuePairs.add(new AbstractMap.SimpleEntry("usuario",valor));
        valor= ""+CBX_brick;
        nameValuePairs.add(new AbstractMap.SimpleEntry("brick",valor));
        valor= ""+idRuta;
        nameValuePairs.add(new AbstractMap.SimpleEntry("idRuta",valor));
        new CBXConeccion(this,nameValuePairs,"Estatus de ruta...",3,true).execute();
    }
    /**
     * Event 2, for the route in idRuta. On success cargaMarcadores redraws the map; on a non-OK
     * reply the old markers are removed.
     */
    private void buscaMarcadores(){
        List<AbstractMap.SimpleEntry> nameValuePairs = new ArrayList<AbstractMap.SimpleEntry>();
        nameValuePairs.add(new AbstractMap.SimpleEntry("proceso","cargaMarcadoresBrick"));
        String valor= ""+CBX_us;
        nameValuePairs.add(new AbstractMap.SimpleEntry("usuario",valor));
        valor= ""+CBX_brick;
        nameValuePairs.add(new AbstractMap.SimpleEntry("brick",valor));
        valor= ""+idRuta;
        nameValuePairs.add(new AbstractMap.SimpleEntry("idRuta",valor));
        new CBXConeccion(this,nameValuePairs,"Descargando ruta.",2,true).execute();
    }
    /**
     * Clears everything cargaMarcadores drew: every non-null marker, the polyline and both
     * circles. It is safe to call when nothing has been drawn yet.
     */
    private void eliminaMarcadores(){
        if(mRuta!=null && mRuta.length>0){
            for(int i=0;i<mRuta.length;i++){
                Marker pp=mRuta[i];
                if(pp!=null){
                    pp.remove();
                }
            }
            mRuta=null;
        }
        if(polyline1!=null){
            polyline1.remove();
        }
        if(cinicio!=null){
            cinicio.remove();
        }
        if(cfin!=null){
            cfin.remove();
        }
    }

    /**
     * Replaces the drawn route with the rows of dataG2, in order. Each parsed row adds a marker
     * titled with "medico" and tagged with "idmedico", and its point joins the polyline. With 3
     * rows, a green 100 m circle goes at row 0, a red one at row 2, and the line has 3 points.
     * With 1 row, both circles share one point.
     */
    private void cargaMarcadores(){
        if(dataG2!=null && dataG2.length()>0) {
            eliminaMarcadores();
            LatLng ll =null;
            mRuta=null;
            mRuta=new Marker[dataG2.length()];
            // The polyline is created empty and receives its points after the loop.
            polyline1 = mMap.addPolyline(new PolylineOptions()
                    .clickable(true));
            List<LatLng> points = new ArrayList<>();
            for (int i = 0; i < dataG2.length(); i++) {
                try {
                    JSONObject jss = dataG2.getJSONObject(i);
                    ll = new LatLng(jss.getDouble("lat"), jss.getDouble("lon"));
                    mRuta[i]= mMap.addMarker(new MarkerOptions()
                            .position(ll)
                            .title(""+jss.getString("medico")));
                    mRuta[i].setTag(jss.getString("idmedico"));
                    if(i==0){
                        cinicio=mMap.addCircle(new CircleOptions()
                                .center(new LatLng(jss.getDouble("lat"), jss.getDouble("lon")))
                                .radius(100)
                                .strokeColor(Color.GREEN)
                                .fillColor(Color.GREEN));
                    }
                    if(i==dataG2.length()-1){
                        cfin=mMap.addCircle(new CircleOptions()
                                .center(new LatLng(jss.getDouble("lat"), jss.getDouble("lon")))
                                .radius(100)
                                .strokeColor(Color.RED)
                                .fillColor(Color.RED));
                    }
                    points.add(ll);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // ll is null only when no row parsed. Otherwise the camera moves to the last parsed
            // point at zoom 15.
            if(ll!=null){
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll,15));
                if(points.size()>0) {
                    polyline1.setPoints(points);
                }
            }
            // The status lookup runs only after a non-empty marker response, so the buttons appear
            // only for routes that loaded markers.
            buscaEstatusRuta();
        }
    }

    /**
     * One web request per instance. onPreExecute builds the query string on the UI thread,
     * doInBackground fetches the JSON array off it, and onPostExecute uses evento to choose which
     * handler runs. All handlers read the first element of the array for "cbx_res" and "mensaje".
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;
        private Context context;
        /**
         * The base ends in "?", so onPreExecute appends the encoded pairs directly.
         */
        private String url="https://erp.example/ws/cliente/ws.php?";
        private JSONArray data;
        private String mensaje;
        private int evento=0;
        private boolean visible=false;

        /**
         * When visible is false, no progress dialog is shown or dismissed.
         */
        public CBXConeccion(Context c, List<AbstractMap.SimpleEntry> p, String msj, int evento, boolean visible) {
            parametros=p;
            pd=new ProgressDialog(c);
            context=c;
            mensaje=msj;
            this.visible=visible;
            this.evento=evento;
        }

        @Override
        protected void onPreExecute() {
            if(visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            }
            // Pairs are joined in list order with "&" before every pair but the first. Keys and
            // values are URL-encoded as UTF-8, so "09:07:00" is sent as "09%3A07%3A00".
            for(int i=0;i<parametros.size();i++){
                try{
                    if(i==0){
                        url+=URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8");
                        url+="=";
                        url+=URLEncoder.encode(""+parametros.get(i).getValue(),"UTF-8");
                    }else{
                        url+="&";
                        url+=URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8");
                        url+="=";
                        url+=URLEncoder.encode(""+parametros.get(i).getValue(),"UTF-8");
                    }
                }catch (Exception ex){ex.printStackTrace();}
            }
            Log.d("CBXWS","P:"+url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If the request throws, data stays null, and each case below then does nothing apart
            // from dismissing the progress dialog.
            ConectorHttpJSON conj=new ConectorHttpJSON(url);
            try{
                data=conj.execute();
            }catch (Exception ex){Log.d("CBXWS","FALLO" + ex.getMessage());ex.printStackTrace();}
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            if(visible) {
                pd.dismiss();
            }
            // Each case treats "cbx_res" equal to "CBX_OK" as success, and otherwise shows
            // "mensaje". A JSON read error shows a generic error toast.
            switch (evento){
                case 1:{
                    if(data!=null){
                        try{
                            JSONObject jsonObj=data.getJSONObject(0);
                            String res=jsonObj.getString("cbx_res");
                            if(res.equals("CBX_OK")){
                                dataG=data;
                                cargaRutas();
                            }else{
                                Toast.makeText(context,""+jsonObj.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException ex){ex.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                }break;
                case 2:{
                    if(data!=null){
                        try{
                            JSONObject jsonObj=data.getJSONObject(0);
                            String res=jsonObj.getString("cbx_res");
                            if(res.equals("CBX_OK")){
                                dataG2=data;
                                cargaMarcadores();
                            }else{
                                // A failed marker load clears the previous route, so no stale
                                // markers stay under a new selection.
                                eliminaMarcadores();
                                Toast.makeText(context,""+jsonObj.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException ex){ex.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                }break;
                case 3:{
                    if(data!=null){
                        try{
                            JSONObject jsonObj=data.getJSONObject(0);
                            String res=jsonObj.getString("cbx_res");
                            if(res.equals("CBX_OK")){
                                // A status of 1 shows the "nono" image and the calendar button;
                                // any other value shows the "okok" image and hides the calendar.
                                procesoclick=jsonObj.getInt("status");
                                ivBoton.setVisibility(View.VISIBLE);
                                if(procesoclick==1){
                                    ivBoton.setImageDrawable(getResources().getDrawable(R.drawable.nono));
                                    ivCalendario.setVisibility(View.VISIBLE);
                                }else{
                                    ivBoton.setImageDrawable(getResources().getDrawable(R.drawable.okok));
                                    ivCalendario.setVisibility(View.GONE);
                                }
                            }else{
                                ivBoton.setVisibility(View.GONE);
                                ivCalendario.setVisibility(View.GONE);
                                procesoclick=-1;
                                Toast.makeText(context,""+jsonObj.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException ex){ex.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                }break;
                case 4:{
                    if(data!=null){
                        try{
                            JSONObject jsonObj=data.getJSONObject(0);
                            // The message is shown whether or not the change succeeded.
                            Toast.makeText(context,""+jsonObj.getString("mensaje"),Toast.LENGTH_LONG).show();
                            String res=jsonObj.getString("cbx_res");
                            if(res.equals("CBX_OK")){
                                // Re-reads the status so that procesoclick and the button image
                                // match the server.
                                buscaEstatusRuta();
                            }
                        }catch (JSONException ex){ex.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                }break;
                case 5:{
                    if(data!=null){
                        try{
                            JSONObject jsonObj=data.getJSONObject(0);
                            // The schedule generation only reports the server message; no state
                            // changes here.
                            Toast.makeText(context,""+jsonObj.getString("mensaje"),Toast.LENGTH_LONG).show();

                        }catch (JSONException ex){ex.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                }break;
                case 6:{
                    if(data!=null){
                        try{
                            JSONObject jsonObj=data.getJSONObject(0);
                            String res=jsonObj.getString("cbx_res");
                            if(res.equals("CBX_OK")){
                                // Stored so that muestraHorario can show it.
                                horarioJS=data;
                                muestraHorario();
                            }else{
                                Toast.makeText(context,""+jsonObj.getString("mensaje"),Toast.LENGTH_LONG).show();
                            }
                        }catch (JSONException ex){ex.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-003",Toast.LENGTH_LONG).show();
                        }
                    }
                }break;
            }
            super.onPostExecute(v);
        }
    }
}
