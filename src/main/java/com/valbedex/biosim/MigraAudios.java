/*
 * Lists the user's agenda entries for a chosen date from a web service, lets the user attach an
 * audio file to one of today's entries, and creates new appointments. Every request builds a
 * key/value list and runs it through one of two inner AsyncTasks, whose onPostExecute branches on
 * an integer event code and often starts the next request. The tasks and the dialogs share state
 * through the activity fields: the selected date, the list of agenda ids, the chosen agenda id,
 * the comment and the upload file. preparaDatePicker must run before any descargaAgenda call
 * because it creates the formatter that call uses.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigraAudios extends ListActivity{
/**
 * User id taken from the launching intent's "id" extra and sent with every request.
 */
private String CBX_us = "0";
/**
 * Event code 1, so agenda downloads are handled by the first case of CBXConeccion's result switch.
 */
private int cbx_clickLogin = 1;	
private JSONArray dataG = null;
private Button btnFecha;
private SimpleDateFormat dateFormatter;
private SimpleDateFormat dateFormatter2;
private DatePickerDialog datePickerDialog;
/**
 * Starts at the current moment; the date picker later overwrites it with midnight of the chosen
 * day.
 */
private Calendar dateSelected = Calendar.getInstance();
private File newFile;
private String CBX_AUDIO = "demo.mp3";
/**
 * Upload file name, set in onCreate to "A" plus the current millisecond time plus ".mp3".
 */
private String nombreA = "";
private String comentarioAudio;
private String idAgenda;
private Uri uriFTP;
/**
 * Request code for the audio picker; it shares the value 1 with WS_ENVIAR_AUDIO, which is an event
 * code for the upload task instead.
 */
private final int ACTIVITY_SELECCIONAR_AUDIO = 1;
private final int WS_ENVIAR_AUDIO = 1;
private final int WS_ACTUALIZA_FECHAS = 5;
/**
 * Agenda ids in the same order as the rows of the list, so a row position indexes this array
 * directly.
 */
private int eventos[];
 private Conectividad verificaConexion;
 /**
  * When 1, a new appointment is started as soon as the screen opens, and the app returns to the
  * main menu once it is created.
  */
 private int auto = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_migra_audios);
		 if (shouldAskPermissions()) {
		       askPermissions();
		   }
		
		// getExtras() must be non-null and hold "id"; "auto" is read inside a try, so a missing
		// value leaves it at 0.
		CBX_us= getIntent().getExtras().getString("id");
		try{
		auto = getIntent().getExtras().getInt("auto");	
		}catch(Exception e){}
		 verificaConexion = new Conectividad(this);
   	  Log.d("CBXWS","P:"+Environment.getExternalStorageDirectory().toString());
   	  btnFecha= (Button) findViewById(R.id.btnFecha);
   	 btnFecha.setOnClickListener(new View.OnClickListener() {
   		      public void onClick(View arg0) {
   		        datePickerDialog.show();
   		      }

   		    });
   	 // Must precede descargaAgenda, which formats the date with dateFormatter2 created here.
   	 preparaDatePicker();
   	 descargaAgenda();
   	ImageView nc = (ImageView) findViewById(R.id.btnNC);
   	nc.setOnClickListener(new View.OnClickListener(){
   		 public void onClick(View v) {
			 nuevaCita();
         }
   	});
   	 if(auto == 1)
   		 nuevaCita();
   		 
   	 // The name is fixed once per activity instance; every upload from this instance uses it.
   	 nombreA = "A"+System.currentTimeMillis()+".mp3";	
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		descargaAgenda();
	}


	/**
	 * Builds a display formatter for the button and a yyyy-MM-dd formatter for requests, then a
	 * picker that starts on dateSelected.
	 */
	private void preparaDatePicker(){
		 
		    dateFormatter = new SimpleDateFormat("dd MMM yyyy");
		    dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd");
		 

		    datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

		        @Override
		        public void onDateSet(DatePicker view, int year, int monthOfYear,
		                int dayOfMonth) {
		            // Hour and minute are zeroed, so the stored value is the start of the chosen
		            // day.
		            dateSelected.set(year, monthOfYear, dayOfMonth,0,0); //dateSelected es la fecha
		            btnFecha.setText(dateFormatter.format(dateSelected.getTime()));
		            // Picking a date reloads the list for that date.
		            descargaAgenda();
		            
		        }

		    }, dateSelected.get(Calendar.YEAR), dateSelected.get(Calendar.MONTH),
		            dateSelected.get(Calendar.DAY_OF_MONTH)
		            );
		 
	    // One second before now, so today stays selectable while past days are blocked.
	    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis()-1000);
	    btnFecha.setText(dateFormatter.format(dateSelected.getTime()));
	}
	
	/**
	 * Requests proceso=agenda for the user and the selected day; CBXConeccion case 1 fills the
	 * list from the reply.
	 */
	private void descargaAgenda(){
     if (verificaConexion.verificaConexion()) {
    	  List data = new ArrayList();
          data.add(new AbstractMap.SimpleEntry("proceso","agenda"));
          data.add(new AbstractMap.SimpleEntry("usuario",CBX_us+""));
          data.add(new AbstractMap.SimpleEntry("fe",dateFormatter2.format(dateSelected.getTime())+""));
          new CBXConeccion(MigraAudios.this,data,"Descargando tu agenda",cbx_clickLogin,true).execute();
     }else{
    	 Toast.makeText(MigraAudios.this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
     }
   }
	
	/**
	 * Starts the new-appointment flow by loading the doctor list; the reply is handled in case 2.
	 */
	private void nuevaCita(){
		 if (verificaConexion.verificaConexion()) {
	    	  List data = new ArrayList();
	          data.add(new AbstractMap.SimpleEntry("proceso","cargaDoctores"));
	          data.add(new AbstractMap.SimpleEntry("usuario",CBX_us+""));
	          new CBXConeccion(MigraAudios.this,data,"Cargando doctores...",2,true).execute();
	     }else{
	    	 Toast.makeText(MigraAudios.this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
	     }
	}
	
	
	/**
	 * Collects a name and two surnames for a new doctor; the dialog can be closed only with its
	 * buttons, and Aceptar sends the fields unchecked to guardaNuevoDoctor.
	 */
	private void muestraDialogoNuevoDoctor(){
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.dialogo_nuevo_doctor, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);

		final EditText noND = (EditText) promptsView.findViewById(R.id.etNoND);
		final EditText apND = (EditText) promptsView.findViewById(R.id.etApND);
		final EditText amND = (EditText) promptsView.findViewById(R.id.etAmND);
		
		alertDialogBuilder.setTitle("Nuevo Doctor");
		alertDialogBuilder.setCancelable(false).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
	    guardaNuevoDoctor(noND.getText().toString(),apND.getText().toString(),amND.getText().toString());
	}
		}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		}
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();

		
	}
	
	/**
	 * Saves a doctor; the reply goes to case 3, which on success creates an agenda entry for the
	 * new id.
	 */
	private void guardaNuevoDoctor(String no,String ap,String am){
		 if (verificaConexion.verificaConexion()) {
	    	  List data = new ArrayList();
	          data.add(new AbstractMap.SimpleEntry("proceso","guardaDoctor"));
	          data.add(new AbstractMap.SimpleEntry("us",CBX_us+""));
	          data.add(new AbstractMap.SimpleEntry("no",no));
	          data.add(new AbstractMap.SimpleEntry("ap",ap));
	          data.add(new AbstractMap.SimpleEntry("am",am));
	          new CBXConeccion(MigraAudios.this,data,"Guardando doctor...",3,true).execute();
	     }else{
	    	 Toast.makeText(MigraAudios.this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
	     }
		
		
	}
	
	/**
	 * Creates an agenda entry for the given client id; case 4 stores the returned id and reloads
	 * the agenda.
	 */
	private void guardaNuevoEventoAgenda(int cliente){
		 if (verificaConexion.verificaConexion()) {
	    	  List data = new ArrayList();
	          data.add(new AbstractMap.SimpleEntry("proceso","guardaAgenda"));
	          data.add(new AbstractMap.SimpleEntry("us",CBX_us+""));
	          data.add(new AbstractMap.SimpleEntry("icl",cliente+""));
	          new CBXConeccion(MigraAudios.this,data,"Creando cita...",4,true).execute();
	     }else{
	    	 Toast.makeText(MigraAudios.this, getString(R.string.error_sin_internet), Toast.LENGTH_LONG).show();
	     }
		
	}
	
/**
 * Opens the system picker over external audio media; the choice comes back to onActivityResult
 * with ACTIVITY_SELECCIONAR_AUDIO.
 */
private void seleccionaAudio(String Aname) {
CBX_AUDIO = Environment.getExternalStorageDirectory()+"/"+Aname;
try {
startActivityForResult(new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), ACTIVITY_SELECCIONAR_AUDIO);
} catch (Exception e) {
e.printStackTrace();
Toast.makeText(this, "Ocurrio un error al seleccionar la foto", Toast.LENGTH_LONG).show();
}
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
super.onActivityResult(requestCode, resultCode, data);
// Only a successful pick with our request code is handled; a cancelled pick does nothing.
if (resultCode == RESULT_OK && requestCode == ACTIVITY_SELECCIONAR_AUDIO ) { 

if(data!=null){
// Resolves the content URI to a file path; both the File and the file URI come from that one path.
String picturePath = getPath(data.getData());
newFile = new File(picturePath);
uriFTP = Uri.fromFile(new File(picturePath));
enviaAudio();

}else{
Toast.makeText(this, "Resultado no reconocido "+requestCode, Toast.LENGTH_LONG).show();
}

}
}

/**
 * Queries the URI for the single data column, moves to the first row and returns that column as
 * the file path.
 */
public String getPath(Uri uri) {
    String[] projection = { MediaStore.Images.Media.DATA };
    Cursor cursor = managedQuery(uri, projection, null, null, null);
    startManagingCursor(cursor);
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    return cursor.getString(column_index);
}


/**
 * Copies the whole source in one transferFrom call, from position 0 up to the input size.
 */
private void copyFile(File src, File dst) throws IOException {
    FileChannel inChannel = new FileInputStream(src).getChannel();
    FileChannel outChannel = new FileOutputStream(dst).getChannel();
    outChannel.transferFrom(inChannel, 0, inChannel.size());
    if (inChannel != null)
        inChannel.close();
    if (outChannel != null)
        outChannel.close();
}

/**
 * Sends the user id, idAgenda and comentarioAudio, which the list-row dialog set before opening
 * the picker, together with the file name; CBXConeccion2 uploads newFile with them.
 */
private void enviaAudio(){
	 
	  List data = new ArrayList();
	  data.add(new AbstractMap.SimpleEntry("id",CBX_us+""));
	  data.add(new AbstractMap.SimpleEntry("idAgenda",idAgenda+""));
	  data.add(new AbstractMap.SimpleEntry("archivo",nombreA+""));
	  data.add(new AbstractMap.SimpleEntry("observaciones",comentarioAudio+""));
	  new CBXConeccion2(MigraAudios.this,data,"Subiendo audio...",WS_ENVIAR_AUDIO,true).execute();
	

}

/**
 * Runs without a progress dialog and sends "ahora" for all four date and time fields; case
 * WS_ACTUALIZA_FECHAS reports only a failure.
 */
private void actualizaFecha(){
	
	List data = new ArrayList();
	data.add(new AbstractMap.SimpleEntry("proceso","ponFechaid"));
	data.add(new AbstractMap.SimpleEntry("id",""+CBX_us));
	data.add(new AbstractMap.SimpleEntry("idAgenda",""+idAgenda));
	data.add(new AbstractMap.SimpleEntry("fr","ahora"));
    data.add(new AbstractMap.SimpleEntry("hr","ahora"));
    data.add(new AbstractMap.SimpleEntry("fig","ahora"));
    data.add(new AbstractMap.SimpleEntry("hig","ahora"));
    new CBXConeccion(MigraAudios.this,data,"",WS_ACTUALIZA_FECHAS,false).execute();	
}


/**
 * Requests fine and coarse location together under request code 200.
 */
protected void askPermissions() {
    String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            "android.permission.ACCESS_COARSE_LOCATION"
    };
    int requestCode = 200;
    requestPermissions(permissions, requestCode);
}

/**
 * Returns true, so onCreate always requests the permissions.
 */
protected boolean shouldAskPermissions() {
    return true;
}
	
	
/**
 * Upload task: the file goes out with ConectorHttpPost, and only WS_ENVIAR_AUDIO is handled when
 * it finishes.
 */
public class CBXConeccion2 extends AsyncTask<Void, Void, Void> {
	   private ProgressDialog pd;
	   private Context context;
	   private List<AbstractMap.SimpleEntry> parametros;
	   private String mensaje;
	   private JSONArray data;
	   private String url = "https://erp.example/ws/cliente/wsAudio.php?";
	   private String url2 = "https://erp.example/ws/cliente/ws.php?";
	   private int evento = 0;
	   private boolean visible = false;
	   public CBXConeccion2(Context ctx,List<AbstractMap.SimpleEntry> parametros,String mensaje,int evento,boolean visible){
	     this.parametros = parametros;
	     pd = new ProgressDialog(ctx);
	     this.context = ctx;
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
		
		// Codes above 1 switch to the general endpoint; the upload code 1 keeps the audio
		// endpoint.
		if(evento > 1)
			url = url2;
		
	     // append the parameters as an encoded query string
	     for(int i=0;i<parametros.size();i++){
	    	 // The first pair is appended without "&", giving for example
	    	 // id=7&idAgenda=12&archivo=...; a pair that fails to encode is skipped and the loop
	    	 // continues.
	    	 try{
	    		 if(i == 0)
	    		  url = url+URLEncoder.encode(parametros.get(i).getKey()+"","UTF-8")+"="+URLEncoder.encode(parametros.get(i).getValue()+"","UTF-8");
	    		 else
	    		  url = url+"&"+URLEncoder.encode(parametros.get(i).getKey()+"","UTF-8")+"="+URLEncoder.encode(parametros.get(i).getValue()+"","UTF-8");
	    	 }catch(Exception e){
	    		 e.printStackTrace();
	    	 }
	      }
	     Log.d("CBXWS","P:"+url);
	     super.onPreExecute();
	   }
	   @Override
	   protected Void doInBackground(Void... params) {
	   Log.d("CBWS","evento "+evento);
		   // Built from the URL finished in onPreExecute, which runs before this method.
		   ConectorHttpPost conector = new ConectorHttpPost(url);
	   try{
		   // Sends newFile under nombreA with the literal "agenda" and idAgenda; the reply becomes
		   // a JSONArray read in onPostExecute.
		   data = conector.execute(newFile,nombreA,"agenda",idAgenda,MigraAudios.this);
	   }catch(FileNotFoundException nfe){
		   // A missing file closes this screen and reopens it with the same user id.
		   MigraAudios.this.finish();
		   Intent mm = new Intent(MigraAudios.this, MigraAudios.class);
		     mm.putExtra("id",CBX_us);
		     startActivity (mm);
	   }catch(Exception e ){
		   // This runs on a background thread, so the toast is posted to the UI thread; data stays
		   // null, so onPostExecute also shows its upload-failure toast.
		   MigraAudios.this.runOnUiThread(new Runnable() {
			    public void run() {
			    	Toast.makeText(MigraAudios.this, "Ocurrio un problema de conexion, debes reintentar subir el audio mas tarde", Toast.LENGTH_LONG).show();
			    }
			});
		   Log.d("CBXWS","FALLO"+e.getMessage());
	   e.printStackTrace();
	   }
	    return null;
	   }

	   @Override
	   public void onPostExecute(Void unused) {
	      if(visible)
	    	  pd.dismiss();
	        switch(evento){
	    	case WS_ENVIAR_AUDIO:
	    		
	    		if(data!=null){
	    			try {
	    				JSONObject json = data.getJSONObject(0);
	    				// Success is read only from the first array element's cbx_res field.
	    				if(json.getString("cbx_res").equals("CBX_OK")){
	    					// The date update request is sent only once the server took the audio.
	    					actualizaFecha();
	    					Toast.makeText(context,  ""+json.getString("mensaje"), Toast.LENGTH_LONG).show();	
			   		       // Restarts the screen with only the id extra, so auto is 0 in the new
			   		       // instance and no new appointment starts.
			   		       MigraAudios.this.finish();
			   		       Intent mm = new Intent(MigraAudios.this, MigraAudios.class);
			   		       mm.putExtra("id",CBX_us);
						   startActivity (mm);
	    				}else{
	    					Toast.makeText(context,  ""+json.getString("mensaje"), Toast.LENGTH_LONG).show();	
	    				}
	    					
				}catch (JSONException e) {
					e.printStackTrace();
				 Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();	
				}
	    		}else{
	    			Toast.makeText(context, "Ocurrio un problema al subir el audio, intenta mas tarde", Toast.LENGTH_LONG).show();	
	    		}
	    		break;
	    	}
	      super.onPostExecute(unused);
	   }
	}	
	
/**
 * General request task: the query string is built on the UI thread, the JSON GET runs in the
 * background, and the evento code picks how the reply is applied.
 */
public class CBXConeccion extends AsyncTask<Void, Void, Void> {
   private ProgressDialog pd;
   private Context context;
   private List<AbstractMap.SimpleEntry> parametros;
   private String mensaje;
   private JSONArray data;
   private String url = "https://erp.example/ws/cliente/ws.php?";
   private int evento = 0;
   private boolean visible = false;
   public CBXConeccion(Context ctx,List<AbstractMap.SimpleEntry> parametros,String mensaje,int evento,boolean visible){
     this.parametros = parametros;
     pd = new ProgressDialog(ctx);
     this.context = ctx;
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
	pd.show();
	}
     // append the parameters as an encoded query string
     for(int i=0;i<parametros.size();i++){
    	 try{
    		 if(i == 0)
    		  url = url+URLEncoder.encode(parametros.get(i).getKey()+"","UTF-8")+"="+URLEncoder.encode(parametros.get(i).getValue()+"","UTF-8");
    		 else
    		  url = url+"&"+URLEncoder.encode(parametros.get(i).getKey()+"","UTF-8")+"="+URLEncoder.encode(parametros.get(i).getValue()+"","UTF-8");
    	 }catch(Exception e){
    		 e.printStackTrace();
    	 }
      }
     Log.d("CBXWS","P:"+url);
     super.onPreExecute();
   }
   @Override
   protected Void doInBackground(Void... params) {
  
	   // A failed request leaves data null, and every case then skips its work without a message.
	   ConectorHttpJSON conector = new ConectorHttpJSON(url);
   try{
	   data = conector.execute();
   }catch(Exception e ){
	   
	   Log.d("CBXWS","FALLO"+e.getMessage());
   e.printStackTrace();
   }
    return null;
   }

   @Override
   public void onPostExecute(Void unused) {
      if(visible)
    	  pd.dismiss();
    // Codes 1 to 4 come from descargaAgenda, nuevaCita, guardaNuevoDoctor and
    // guardaNuevoEventoAgenda; 5 comes from actualizaFecha.
    switch(evento){
    case 1:
    	if(data!=null){
    		CBXSQLite cbXSQLite = null;
    		try {
			JSONObject json = data.getJSONObject(0);
			if(json.getString("cbx_res").equals("CBX_OK")){
			     // Two passes over the rows: the first counts the entries with no local audio to
			     // size both arrays, the second fills them; for example 5 rows with 2 already
			     // holding audio give arrays of 3, filled at v = 0..2.
			     int rs = data.length(); 
			     String listaRutas[];
			    cbXSQLite = new CBXSQLite(MigraAudios.this);
			     int lSinRutas = 0;
			      for(int i=0;i<rs;i++){
			    	  json = data.getJSONObject(i);
			    	  if(!cbXSQLite.tieneAudioLaAgenda(json.getInt("id")))
			    		  lSinRutas++;
			    	  
			      }
			      listaRutas = new String[lSinRutas];
			      eventos = new int[lSinRutas];
			      int v = 0;
			     for(int i=0;i<rs;i++){
			    	 json = data.getJSONObject(i);
			    	 if(!cbXSQLite.tieneAudioLaAgenda(json.getInt("id"))){
			    	    Log.d("CBXWS","Este registro NO tiene cita lo agregamos:"+json.getInt("id"));
	 		    // Entries with evento above 0 show date, ds, doctor and address, plus the contact
	 		    // time when orden is 0; other entries show date, name, he, doctor, address and ds.
	 		    if(json.getInt("evento") > 0){
	 		    	listaRutas[v] = json.getString("fe")+"\n"+json.getString("ds")+"\n"+json.getString("nomed")+"\n"+json.getString("dir");  
	 		    	if(json.getInt("orden") == 0)
	 		    	listaRutas[v] = listaRutas[v]+"\nHora contacto:"+json.getString("contacto");
	 		    }else
	 			listaRutas[v] = json.getString("fe")+"\n"+json.getString("no")+"\n"+json.getString("he")+"\n"+json.getString("nomed")+"\n"+json.getString("dir")+"\n"+json.getString("ds");
	 		    // Tasks are appended only when the field is not empty.
	 		    if(!json.getString("tareas").equals(""))
	 		    	listaRutas[v] = listaRutas[v]+"\nTareas: "+json.getString("tareas");
	 		    
		    	 eventos[v] = json.getInt("id");
		    	 v++;
			    	 }else{
			    		 Log.d("CBXWS","Este registro ya tiene cita lo omitimos:"+json.getInt("id")); 
			    	 }
			     }
			     // The local database is closed before the list is built, since only the two
			     // passes used it.
			     cbXSQLite.cerrar();
			     ArrayAdapter<String> adaptador = new ArrayAdapter<String>(getListView().getContext(),android.R.layout.simple_list_item_1, listaRutas);
			     getListView().setAdapter(adaptador); 
			     
			     // Rows and eventos were filled in the same order, so position picks the matching
			     // agenda id.
			     getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
	    		        @Override
	    		        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		        	Log.d("CBXWS"," Fecha actual = "+dateFormatter2.format(System.currentTimeMillis()-1000)+" Fecha sel = "+dateFormatter2.format(dateSelected.getTime()));
	    		        	// audio can only be attached when the selected date is today
	    		        	if(dateFormatter2.format(dateSelected.getTime()).equals(dateFormatter2.format(System.currentTimeMillis()-1000))){
	    		        		final EditText txtComentario = new EditText(MigraAudios.this);
	    		        			        		 txtComentario.setHint("Comentario (opcional)");
	    		        	new AlertDialog.Builder(MigraAudios.this).setTitle("Migración de audios").setMessage("¿Confirma que quiere adjuntar audio a esta cita?").setView(txtComentario).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	    		        		public void onClick(DialogInterface dialog, int whichButton) {
	    		        		comentarioAudio = txtComentario.getText().toString();
	    		        		// Set before the picker opens, because enviaAudio reads it after
	    		        		// the picker result returns.
	    		        		idAgenda = eventos[position]+"";
	    		        		seleccionaAudio(nombreA); 
	    		        	}
	    		        	}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	    		        			public void onClick(DialogInterface dialog, int whichButton) {
	    		        	    }
	    		        	}).show(); 
	       		        	}
	    		        }
	    		    });       
			     
			    }else{
			    	Toast.makeText(context,  ""+json.getString("mensaje"), Toast.LENGTH_LONG).show();	
			    }
			
			} catch (JSONException e) {
				e.printStackTrace();
				// The database is open only if the failure came after it was created.
				if(cbXSQLite != null)
					cbXSQLite.cerrar();
			 Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();	
			}
    	}
    	break;
    case 2:
    	if(data!=null){
			try {
			JSONObject json = data.getJSONObject(0);
			if(json.getString("cbx_res").equals("CBX_OK")){
				// Names and ids share an index, so lista2Id[i] belongs to the name in lista2[i].
				final String lista2[];
				final int lista2Id[];
				int rs = data.length();
				lista2 = new String[rs];
				lista2Id = new int[rs];
				for(int i=0;i<rs;i++){
					json = data.getJSONObject(i);
					lista2[i] = json.getString("no");
					lista2Id[i] = json.getInt("id");
				}
				final DialogClientes dc = new DialogClientes(MigraAudios.this,lista2);
				dc.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                @Override
	                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                	dc.dismiss();
	                	// The row is found again by looking up its text in lista2, so two doctors
	                	// with the same name both resolve to the first of them.
	                	int idDoc = Arrays.asList(lista2).indexOf(dc.list.getItemAtPosition(position));
        		        // the first entry opens the new-doctor dialog
        		        if(idDoc != 0){
        		        	guardaNuevoEventoAgenda(lista2Id[idDoc]);
        		        }else{
        		        	muestraDialogoNuevoDoctor();
        		        }
	                }
	            });
				dc.show();
			}else{
				Toast.makeText(context,  ""+json.getString("mensaje"), Toast.LENGTH_LONG).show();	
			}
			
			}catch (JSONException e) {
				e.printStackTrace();
			 Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();	
			}
    	}
		break;
    case 3:
    	if(data!=null){
			try {
			JSONObject json = data.getJSONObject(0);
			if(json.getString("cbx_res").equals("CBX_OK")){
				// Creates the appointment for the doctor just saved; the server message is shown
				// whether or not the save succeeded.
				guardaNuevoEventoAgenda(json.getInt("id"));
			}
				Toast.makeText(context,  ""+json.getString("mensaje"), Toast.LENGTH_LONG).show();	
			}catch (JSONException e) {
				e.printStackTrace();
			 Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();	
			}
    	}
		break;
    case 4:
    	if(data!=null){
			try {
			JSONObject json = data.getJSONObject(0);
			if(json.getString("cbx_res").equals("CBX_OK")){
				// The new id replaces idAgenda, and the list is downloaded again to show the
				// entry.
				idAgenda = json.getString("id");
				Log.d("CBXWS","Nuevo idAgenda="+idAgenda);
				descargaAgenda();
				if(auto == 1)
					goHome();
			}
				Toast.makeText(context,  ""+json.getString("mensaje"), Toast.LENGTH_LONG).show();	
			}catch (JSONException e) {
				e.printStackTrace();
			 Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();	
			}
    	}
		break;
    // A success reply needs no action; only a failure message is shown.
    case WS_ACTUALIZA_FECHAS:
  	 if(data!=null){
			try {
			JSONObject json = data.getJSONObject(0);
			if(json.getString("cbx_res").equals("CBX_OK")){
			}else{
				Toast.makeText(context,  ""+json.getString("mensaje"), Toast.LENGTH_LONG).show();	
			}
			
			}catch (JSONException e) {
				e.printStackTrace();
			 Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();	
			}
  	}
		
    	break;		
    }
      super.onPostExecute(unused);
   }
}

  /**
   * Closes this screen and opens MenuPrincipal with the same user id.
   */
  private void goHome(){
	  MigraAudios.this.finish();
     Intent mm = new Intent(MigraAudios.this, MenuPrincipal.class);
     mm.putExtra("id",CBX_us);
     startActivity (mm);	
  }
	
}
