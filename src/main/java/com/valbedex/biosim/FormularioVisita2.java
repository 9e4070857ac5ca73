/*
 * Shows a form that closes a visit: the user picks a result and an interest level from lists,
 * types observations and tasks, and picks the date and time of the next appointment. The two lists
 * are loaded from a web service through CBXConeccion when the device is online, or from local
 * CBXSQLite tables when offline, and both paths end in the same dialog builders. The inner task
 * class turns key/value pairs into a GET request, parses the JSON reply in the background and,
 * back on the UI thread, acts on it according to an event code. The picked date, time, list ids
 * and texts are kept in fields until finaliza sends or stores them.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormularioVisita2 extends Activity {

	private SimpleDateFormat dateFormatter, dateFormatter2;
	private SimpleDateFormat timeFormatter, timeFormatter2;
	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	/**
	 * Holds the picked appointment date; it starts as the current moment, so if the user never
	 * picks a date, finaliza still sends today's date.
	 */
	private Calendar dateSelected = Calendar.getInstance();
	/**
	 * Holds only the picked hour and minute; finaliza reads the time from the button text instead.
	 */
	private Calendar dateSelected2 = Calendar.getInstance();
	private Button btnFecha, btnHora;
	TextView resultado,interes;
	/**
	 * Zero until the user picks an item, and sent as zero if no item is picked.
	 */
	int idResultado=0, idInteres=0;
	/**
	 * Rows of objects with an id and a ds description, filled either from the server reply or from
	 * the local table.
	 */
	private JSONArray dataG = null;
	private JSONArray dataG2 = null;
	AlertDialog alertTUNS, alertTUNS2;
	/**
	 * Parallel arrays: position i of the ids matches position i of the descriptions and item i of
	 * the list dialog.
	 */
	String[] tunsDes,tunsDes2;
	int[] tunsIds,tunsIds2;
	private String CBX_us="0", idAgenda="0";
	private Button boton1;
	private EditText observaciones,tareas;
	private Conectividad verificaConexion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_formulario_visita2);
		verificaConexion=new Conectividad(this);
		
		// Both extras are read without checks; if the intent has no extras, getExtras returns null
		// and onCreate throws a NullPointerException.
		CBX_us = this.getIntent().getExtras().getString("id");
		idAgenda = this.getIntent().getExtras().getString("idAgenda");
		
		resultado=(TextView)findViewById(R.id.tvResultado);
		interes=(TextView)findViewById(R.id.tvInteres);
		boton1=(Button)findViewById(R.id.btnGuardaFrm2);
		boton1.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finaliza();
			}
			
		});
		
		observaciones=(EditText)findViewById(R.id.etObservaciones);
		tareas=(EditText)findViewById(R.id.etTareas);
		
		// When online, each call starts its own request, and the lists only become tappable when
		// the replies arrive.
		cargaComboResultado();
		cargaComboInteres();
		
		btnFecha=(Button)findViewById(R.id.btnFecha);
		btnFecha.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				datePickerDialog.show();
			}
		});
		// The dialog is created here, before the user can tap the button, because the listener
		// above calls show on it.
		preparaDatePicker();
		
		btnHora=(Button)findViewById(R.id.btnHora);
		btnHora.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				timePickerDialog.show();
			}
		});
		preparaTimePicker();
		
	}
	
	private void preparaDatePicker(){
		dateFormatter = new SimpleDateFormat("dd MMM yyyy");
		// Formats the value that is sent; for example, year Y, month index 2 and day 5 give
		// "Y-03-05", because Calendar months start at zero.
		dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd");
		datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// The picker's month is zero-based like Calendar's, and the time part is reset to
				// 00:00.
				dateSelected.set(year, monthOfYear, dayOfMonth, 0, 0);
				btnFecha.setText(dateFormatter.format(dateSelected.getTime()));
			}
		}, dateSelected.get(Calendar.YEAR), dateSelected.get(Calendar.MONTH), dateSelected.get(Calendar.DAY_OF_MONTH));
		// The minimum date is one second before now, so today can still be picked but earlier days
		// cannot.
		datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
		btnFecha.setText(dateFormatter.format(dateSelected.getTime()));
		// The button starts empty even though dateSelected already holds today.
		btnFecha.setText("");
	}

	private void preparaTimePicker(){
		// "kk" gives hours from 1 to 24, so 14:05 shows as "14:05:..", while midnight shows as
		// "24" instead of "00".
		timeFormatter = new SimpleDateFormat("kk:mm:ss");
		timeFormatter2 = new SimpleDateFormat("kk:mm:ss");
		timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				// The year, month and day passed here do not matter, because only the time pattern
				// is used to format this value.
				dateSelected2.set(0, 0, 0, hour, minute);
				btnHora.setText(timeFormatter.format(dateSelected2.getTime()));
			}
		}, dateSelected2.get(Calendar.HOUR_OF_DAY), dateSelected2.get(Calendar.MINUTE), true);
		btnHora.setText(timeFormatter.format(dateSelected2.getTime()));
		// The button starts empty, and finaliza sends this text as hr, so an unpicked time goes
		// out as an empty string.
		btnHora.setText("");
	}
	
	private void finaliza(){
		
		// Online, the next appointment is booked with the picked date and time, then the result,
		// interest and text fields are sent; offline, all of them are stored for AdminReunion.
		if(verificaConexion.verificaConexion()){
			List<AbstractMap.SimpleEntry> cita = new ArrayList<AbstractMap.SimpleEntry>();
			cita.add(new AbstractMap.SimpleEntry("proceso", "guardaAgenda"));
			cita.add(new AbstractMap.SimpleEntry("us", ""+CBX_us));
			cita.add(new AbstractMap.SimpleEntry("agenda", ""+idAgenda));
			cita.add(new AbstractMap.SimpleEntry("fr", ""+dateFormatter2.format(dateSelected.getTime())));
			cita.add(new AbstractMap.SimpleEntry("hr", ""+btnHora.getText()));
			cita.add(new AbstractMap.SimpleEntry("tareas", ""+tareas.getText()));
			// Event 4 has no case in onPostExecute; the serial executor sends it before the form
			new CBXConeccion(this,cita,"Agendando proxima cita",4,false).execute();

			List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();

	        parametros.add(new AbstractMap.SimpleEntry("proceso", "finalizaFormulario"));
			parametros.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));
			parametros.add(new AbstractMap.SimpleEntry("agenda", ""+idAgenda));
			parametros.add(new AbstractMap.SimpleEntry("resultado", ""+idResultado));
			parametros.add(new AbstractMap.SimpleEntry("interes", ""+idInteres));
			parametros.add(new AbstractMap.SimpleEntry("observaciones", ""+observaciones.getText()));
			parametros.add(new AbstractMap.SimpleEntry("tareas", ""+tareas.getText()));
	        // Event 3 shows a progress dialog, and only a CBX_OK reply moves the user on to the
	        // main menu.
	        CBXConeccion usrConeccion=new CBXConeccion(this,parametros,"Finalizando formulario",3,true);
	        usrConeccion.execute();
			
		}else{
			
			// Offline, the appointment and the form are saved in a single local record, keyed by
			// the agenda id.
			CBXSQLite sql=new CBXSQLite(this);
			sql.guardaFinAgenda(idAgenda,""+dateFormatter2.format(dateSelected.getTime()),""+btnHora.getText(),""+tareas.getText(),
	        	""+observaciones.getText(),""+idResultado,""+idInteres);
			sql.debugTabla("finAgenda","");
			sql.cerrar();
			
			// The form is finished before the menu starts, so the back key does not return to it.
			this.finish();//termina esta forma
			Intent menu=new Intent(this,MenuPrincipal.class);
			menu.putExtra("id", this.CBX_us);
			this.startActivity(menu);//sigue con el menu principal
			
		}
		
		
	}
	
	/**
	 * Turns the parameters into a query string in onPreExecute, fetches a JSONArray in
	 * doInBackground, and handles the reply by event code in onPostExecute. Each instance adds to
	 * url, so each one can be executed only once.
	 */
	public class CBXConeccion  extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;		
	    private Context context;
		/**
		 * The base ends in "?", so the first pair is appended with no "&" in front.
		 */
		private String url = "https://servicio.example/ws/cliente/ws.php?";		
		private List<AbstractMap.SimpleEntry> parametros;
		private String mensaje;
		private JSONArray data;
		/**
		 * 1 loads the result list, 2 loads the interest list, 3 finishes the form; any other code
		 * only fetches.
		 */
		private int evento=0;
		private boolean visible=false;
		
		public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> parametros,String mensaje, int evento, boolean visible) {
			this.parametros = parametros;
			this.pd = new ProgressDialog(context);
			this.context = context;
			this.mensaje=mensaje;
			this.visible=visible;
			this.evento=evento;
		}

        @Override
		protected void onPreExecute() {
        	if(visible){
        		pd.setIndeterminate(true);
    			pd.setMessage(""+mensaje);
    			pd.setTitle("Trabajando espere...");
    			pd.show();	
        	}			
        	// Keys and values are URL-encoded in list order; for example, proceso=guardaAgenda and
        	// us=7 give "...ws.php?proceso=guardaAgenda&us=7", and a space in a value becomes "+".
        	for(int i=0;i<parametros.size();i++){
        		try {
        			if(i==0){
        				url += URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8")+
			        			"="+URLEncoder.encode(""+parametros.get(i).getValue(),"UTF-8");
        			}else{
        				url += "&"+URLEncoder.encode(""+parametros.get(i).getKey(),"UTF-8")+
			        			"="+URLEncoder.encode(""+parametros.get(i).getValue(),"UTF-8");
        			}
				} catch (Exception e) {
					// A pair that fails to encode is left out of the URL, and the remaining pairs
					// are still appended.
					e.printStackTrace();
				}
        	}
        	Log.d("CBXWS", "P:"+url);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// This runs off the UI thread; if the request throws, data stays null and
			// onPostExecute shows nothing for any event.
			ConectorHttpJSON jParser = new ConectorHttpJSON(url);
			try {				
				data = jParser.execute();
			} catch (Exception e) {
				Log.d("CBXWS", "FALLO"+e.getMessage());
				e.printStackTrace();				
			}
			return null;
		}
		
        @Override
		public void onPostExecute(Void unused) {
        	if(visible){
        		pd.dismiss();
        	}        	
        	// The first element of the reply holds the status in cbx_res and, on failure, the text
        	// to show in mensaje.
        	switch(this.evento){
			case 1://SE CARGA EL COMBO DE RESULTADO
	        	if(data!=null){
	    			try {
						JSONObject json = data.getJSONObject(0);
						if(json.getString("cbx_res").equals("CBX_OK")){
							dataG=data;
							construyeComboResultado();
						}else{
							Toast.makeText(context, ""+json.getString("mensaje"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
					}
	    		}
				break;
			case 2://SE CARGA EL COMBO DE INTERES
	        	if(data!=null){
	    			try {
						JSONObject json = data.getJSONObject(0);
						if(json.getString("cbx_res").equals("CBX_OK")){
							dataG2=data;
							construyeComboInteres();
						}else{
							Toast.makeText(context, ""+json.getString("mensaje"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
					}
	    		}
				break;
			case 3://FINALIZA EL FORMULARIO
				if(data!=null){
					try {
						JSONObject json = data.getJSONObject(0);
						if(json.getString("cbx_res").equals("CBX_OK")){
							//CUANDO SUBE A WS LO MANDA AL MENU PRINCIPAL
							finish();//termina esta forma
							Intent menu=new Intent(FormularioVisita2.this,MenuPrincipal.class);
							menu.putExtra("id", CBX_us);
							startActivity(menu);//sigue con el menu principal
						}else{
							Toast.makeText(context, ""+json.getString("mensaje"), Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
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
	 * Online, starts an event-2 request; offline, turns each local row of the form [id,
	 * description] into an object in dataG2 and builds the list right away.
	 */
	private void cargaComboInteres(){
		
		if(verificaConexion.verificaConexion()){
			
			List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();

        	parametros.add(new AbstractMap.SimpleEntry("proceso", "agenda_interes"));
        	parametros.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));
        	
        	CBXConeccion usrConeccion=new CBXConeccion(this,parametros,"Descargando tu configuracion",2,true);
        	usrConeccion.execute();
			
		}else{
			
			CBXSQLite sql=new CBXSQLite(this);
			String s[][] =sql.getInteres();
			sql.cerrar();
			// dataG2 is replaced even when there are no rows; in that case no dialog is built and
			// the interest field does nothing when tapped.
			dataG2=new JSONArray();
			
			if(s!=null){
				if(s.length>0){
					
					for(int i=0;i<s.length;i++){
						JSONObject obj=new JSONObject();

						try {
							obj.put("id", s[i][0]);
							obj.put("ds", s[i][1]);
							dataG2.put(obj);
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }
					construyeComboInteres();
				}
			}
		}
	}
	
	/**
	 * Same flow as cargaComboInteres, but with event 1, dataG and the result list.
	 */
	private void cargaComboResultado(){
		
		if(verificaConexion.verificaConexion()){
			
			List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();

        	parametros.add(new AbstractMap.SimpleEntry("proceso", "agenda_resultado"));
        	parametros.add(new AbstractMap.SimpleEntry("usuario", ""+CBX_us));
        	
        	CBXConeccion usrConeccion=new CBXConeccion(this,parametros,"Descargando tu configuracion",1,true);
        	usrConeccion.execute();
			
		}else{
			
			CBXSQLite sql=new CBXSQLite(this);
			String s[][] =sql.getResultado();
			sql.cerrar();
			dataG=new JSONArray();
			
			if(s!=null){
				if(s.length>0){
					
					for(int i=0;i<s.length;i++){
						JSONObject obj=new JSONObject();

						try {
							obj.put("id", s[i][0]);
							obj.put("ds", s[i][1]);
							dataG.put(obj);
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }
					construyeComboResultado();
				}
			}
		}

	}
	
	private void construyeComboResultado(){
		
    	// Because the dialog is not cancelable, back or an outside tap do not close it; only
    	// Cancelar or picking an item closes it.
    	AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle("Resultado:").setCancelable(false)
		.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

    	if(dataG!=null){
    		if(dataG.length()>0){
    			  			
    			try{
					JSONObject[] sucs=new JSONObject[dataG.length()];
					tunsIds=new int[dataG.length()];
					tunsDes=new String[dataG.length()];
					for(int i=0;i<dataG.length();i++){
						JSONObject jsonObject = dataG.getJSONObject(i);
						// getInt throws if an id is missing or not a number; the empty catch then
						// skips setItems, so the dialog has only the Cancelar button.
						tunsIds[i]=jsonObject.getInt("id");
						tunsDes[i]=jsonObject.getString("ds");
				    }
					builder.setItems(tunsDes, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	// Stores the picked id for finaliza and shows its description in the
					    	// field.
					    	idResultado=tunsIds[item];
					    	resultado.setText(tunsDes[item]);
					    }
					});
					
				}catch(Exception e){
					
				}
    			alertTUNS = builder.create();
	            
		        // The tap listener is attached only once data exists, so tapping the field before
		        // the reply arrives does nothing.
		        findViewById(R.id.tvResultado).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertTUNS.show();
					}
		        });
    			
    			
    		}
    	}
		    
	}
	
	private void construyeComboInteres(){
		
    	// Same construction as construyeComboResultado, but using dataG2 and the second set of
    	// arrays, and it sets idInteres.
    	AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setTitle("Interes:").setCancelable(false)
		.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

    	if(dataG2!=null){
    		if(dataG2.length()>0){
    			  			
    			try{
					JSONObject[] sucs=new JSONObject[dataG2.length()];
					tunsIds2=new int[dataG2.length()];
					tunsDes2=new String[dataG2.length()];
					for(int i=0;i<dataG2.length();i++){
						JSONObject jsonObject = dataG2.getJSONObject(i);
						tunsIds2[i]=jsonObject.getInt("id");
						tunsDes2[i]=jsonObject.getString("ds");
				    }
					builder.setItems(tunsDes2, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	idInteres=tunsIds2[item];
					    	interes.setText(tunsDes2[item]);
					    }
					});
					
				}catch(Exception e){
					
				}
    			alertTUNS2 = builder.create();
	            
		        findViewById(R.id.tvInteres).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alertTUNS2.show();
					}
		        });
    			
    			
    		}
    	}
		    
	}
}
