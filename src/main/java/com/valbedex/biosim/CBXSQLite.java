package com.valbedex.biosim;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Every public method works on the one SQLiteDatabase opened in inicializaBD. Any query goes
 * through sql2array, which reopens the database if cerrar() closed it, but direct execSQL calls do
 * not reopen it.
 */
public class CBXSQLite {
	private CBXSQLiteHelper usdbh;
	private SQLiteDatabase db;
	private Context context;
	
    public CBXSQLite(Context context) {
    	this.context = context;
    	inicializaBD();
    }
    
	/**
	 * Bumping the version number given to CBXSQLiteHelper is what triggers its upgrade path. A
	 * writable handle is usually returned here, which is why the execSQL inserts and deletes below
	 * work.
	 */
	private void inicializaBD(){
    	//Creamos el helper de la base de datos
		usdbh = new CBXSQLiteHelper(this.context,
				"CBXBiosim", 
				null, 
				212);
		
		//Abrimos la base de datos
		db = usdbh.getReadableDatabase();
    }
	
	/**************** GPS ******************/
    //Guarda una local del gps
    public void guardaGPS(String lat,String lon){
    	
		// Both tables get the same row. gps is a queue emptied by borraGPS after syncing, while
		// ultimogps is never cleared here, so getLastGPS still has a fix after the queue is
		// emptied.
		String query="INSERT INTO gps(id, lat,lon, fr , hr) VALUES (NULL,?,?,"+
	     "date('now', 'localtime'),time('now', 'localtime') )";
		
		String querylast="INSERT INTO ultimogps(id, lat,lon, fr , hr) VALUES (NULL,?,?,"+
			     "date('now', 'localtime'),time('now', 'localtime') )";
    	
		this.db.execSQL(query, new Object[]{lat, lon});
		this.db.execSQL(querylast, new Object[]{lat, lon});
		
		Log.d("CBX_debug", "Registro de gps local correctamente");
    }
    
	//Borra todo los registros de gps local
	public void borraGPS(){
    	String query="DELETE FROM gps WHERE id>0";
		this.db.execSQL(query);
		Log.d("CBX_debug", "Borrado de gps local correctamente");
    }
	
	//Verificamos si hay registros de gps que sincronizar
	public String[][] getGPSPendiente(){
		String sql="SELECT fr,hr,lat,lon FROM gps ORDER BY id ASC";	//Orden asc para transmitirlos en orden
		String[][] rs=sql2array(sql);
		return (rs);	
	}
	
	//Obtenemos el ultimo registro de gps
	public String[][] getLastGPS(){
		// ORDER BY id DESC LIMIT 1 gives at most one row, the most recent insert, or null if there
		// are none.
		String sql="SELECT fr,hr,lat,lon FROM ultimogps ORDER BY id DESC LIMIT 1";
		String[][] rs=sql2array(sql);
		return (rs);	
	}
	
	/**************** FNNS ******************/
	//almacena el guardado del fin de la agenda que se subira despues 
	public void guardaFinAgenda(String idAgenda,String fr,String hr,String acuerdos,String obs,String acuerdosData,String nivelInteres){
		String sql="INSERT INTO finAgenda (id, agenda, fr, hr, tareas, observaciones, resultado,interes)"+
		" VALUES (NULL,?,?,?,?,?,?,? ) ";
		this.db.execSQL(sql, new Object[]{idAgenda, fr, hr, acuerdos, obs, acuerdosData, nivelInteres});
		Log.d("CBX_debug", "Fin de agenda ok");
	}
	
	public String[][] getFinAgenda(String idp){
		String sql="SELECT fr, hr, tareas, observaciones, resultado,interes"+
		" FROM finAgenda WHERE agenda=? ";
		
		String[][] rs=sql2array(sql, idp);
		return (rs);	
	}
	
	public void borraFinAgenda(String idp){
		String sql="DELETE FROM finAgenda WHERE agenda=? ";
		this.db.execSQL(sql, new Object[]{idp});
		Log.d("CBX_debug", "Se eliminan finAgenda" + idp);
	}
	
	/**************** CHKS ******************/
	// id,agenda,items
	public void guardaChecks(String idp, String items){
		String sql="INSERT INTO chksAgenda (id, agenda, items) VALUES (NULL,?,?)";
		this.db.execSQL(sql, new Object[]{idp, items});
		Log.d("CBX_debug", "Checks almacenados ok");
	}
	
	public String[][] getChecks(String idp){
		String sql="SELECT id,items FROM chksAgenda WHERE agenda=? ";
		String[][] rs=sql2array(sql, idp);
		return (rs);	
	}
	
	public void borraChecks(String idp){
		String sql="DELETE FROM chksAgenda WHERE agenda=? ";
		this.db.execSQL(sql, new Object[]{idp});
		Log.d("CBX_debug", "Se eliminan checks de la agenda"+idp);
	}
	
	//Temas id,nombre
	public String[][] getTemas(){
		String sql="SELECT id,nombre FROM temas";
		String[][] ss=sql2array(sql);
		return (ss);
	}
	
	public void limpiaTemas(){
		// Delete-all followed by guardaTemas rebuilds the table with ids from the caller.
		// Inserting an id that already exists would fail, so this runs first.
		String sql="DELETE FROM temas WHERE id>=1 ";
		this.db.execSQL(sql);
		Log.d("CBX_debug", "Tabla temas limpia");
		
	}
	
	public void guardaTemas(String id, String nombre){
		String sql="INSERT INTO temas (id, nombre) VALUES (?,?)";
		this.db.execSQL(sql, new Object[]{id, nombre});
		Log.d("CBX_debug", "Tema almacenado ok");
	}
	
	//Interes id,ds
	public String[][] getInteres(){
		String sql="SELECT id,ds FROM interes";
		String[][] ss=sql2array(sql);
		return (ss);
	}
	
	public void limpiaIntereses(){
		String sql="DELETE FROM interes WHERE id>=1 ";
		this.db.execSQL(sql);
		Log.d("CBX_debug", "Tabla interes limpia");
		
	}
	
	public void guardaInteres(String id, String nombre){
		String sql="INSERT INTO interes (id, ds) VALUES (?,?)";
		this.db.execSQL(sql, new Object[]{id, nombre});
		Log.d("CBX_debug", "Interes almacenado ok");
	}
	
	//Resultado id,ds
		public String[][] getResultado(){
			String sql="SELECT id,ds FROM resultado";
			String[][] ss=sql2array(sql);
			return (ss);
		}
		
		public void limpiaResultado(){
			String sql="DELETE FROM resultado WHERE id>=1 ";
			this.db.execSQL(sql);
			Log.d("CBX_debug", "Tabla resultado limpia");
			
		}
		
		public void guardaResultado(String id, String nombre){
			String sql="INSERT INTO resultado (id, ds) VALUES (?,?)";
			this.db.execSQL(sql, new Object[]{id, nombre});
			Log.d("CBX_debug", "Resultado almacenado ok");
		}
	
	/*******************************************GPS LOCAL INICIO/FIN AUDIO*****************************************************/
	/** gpsaudio (id,agenda,lat,lon)**/
	public void guardaCoordenadaAudioLocal(String idAgenda,String lat,String lon){
		String sql="INSERT INTO gpsaudio (id, agenda, lat,lon) VALUES (NULL,?,?,?)";
		
		this.db.execSQL(sql, new Object[]{idAgenda, lat, lon});
		
		Log.d("CBX_debug", "Registro de audio almacenado correctamente:");
	}
	
	//Obtiene las coordenadas cuando arranco la grabacion de audio
	public String[][] getCoordenadaAudioLocal(String idAgenda){
		String sql="SELECT lat,lon FROM gpsaudio WHERE agenda=? ";
		String[][] ss=sql2array(sql, idAgenda);
		return (ss);
	}
	
	//Borra las coordenadas relacionadas con el grabado de audio
	public void borraCoordenadaAudioLocal(String idAgenda){
		String sql="DELETE FROM gpsaudio WHERE agenda=? ";
		this.db.execSQL(sql, new Object[]{idAgenda});
	}
	
	
	
    /*******************************************AUDIO/REC*****************************************************/
    /**
     * Almacena el registro local del audio grabado para una agenda
     * @param idAgenda identificador de la agenda que se grabo
     * @param ruta de archivo a guardar
     * @return true si se almaceno el registro
     */
    public boolean guardaRegistroAudio(String idAgenda, String ruta){
    	// Keeps at most one audiosLocales row per agenda. The delete has to come before the
    	// insert, or the new row would be removed too.
    	if(this.hayRegistroLocal(idAgenda)){
    		this.borraRegistroAudio(idAgenda);	//Borramos el anterior, ya que solo podremos tener el ultimo. No duplicamos el registro de audio, borramos los existentes ya que siempre debemos tomar el mas reciente
    		Log.d("CBX_debug", "No duplicamos el registro de audio, borramos registros previos ya que siempre debemos tomar el mas reciente");
    	}
    	
		String tmp[][]=this.sql2array("SELECT fig, hig FROM recordActive WHERE agenda=? ", idAgenda); //Obtenemos fecha y hora de inicio de la grabacion de la agenda
		String fig="";
		String hig="";
		// With several recordActive rows the last one wins. With none, fig and hig stay "" and are
		// stored as empty strings, not NULL.
		if(tmp!=null){
			for(String[] s:tmp){
				fig=s[0];
				hig=s[1];
			}
		}
    	
    	try{
    		String sql="INSERT INTO audiosLocales (id, agenda, ruta,  fr, hr,fig,hig)"+
 	     	 " VALUES (NULL,?,?,date('now', 'localtime'),time('now', 'localtime'),"+
    			 "?,?)";
    	
	    	db.execSQL(sql, new Object[]{idAgenda, ruta, fig, hig});
    	
	    	Log.d("CBX_debug", "Registro de audio almacenado correctamente:");
    		
    		return(true);
    	}catch(Exception e){
    		Log.d("CBX_debug", "Error al grabar registro de audio:"+e.getMessage());
    		return(false);
    	}
    }

    //Verifique si ya tenemos un registro local de grabado de audio
    public boolean hayRegistroLocal(String idAgenda){
    	boolean r=false;
    	
    	if(sql2array("SELECT id FROM audiosLocales WHERE agenda=? ", idAgenda)!=null){
    		r=true;	//Si tenemos registros
    	}
    		    	
    	return(r);
    }
    
    //Borra los registros de audios que se localizaron para una agenda
    public void borraRegistroAudio(String idAgenda){
    	String sql="DELETE FROM audiosLocales WHERE agenda=? ";
        try{
    		this.db.execSQL(sql, new Object[]{idAgenda});
    		Log.d("CBX_debug", "Registro de audio borrado correctamente:");
    	}catch(Exception e){
    		Log.d("CBX_debug", "Error al borrar registro de audio:"+e.getMessage());
    	}
    }

    //Muestra los audios pendientes
	public String[][] debugAudios(){
		// GROUP BY agenda gives one row per agenda. SQLite picks which row's id and ruta appear
		// when an agenda has several rows.
		String sql="SELECT id,agenda,ruta,fr,hr FROM audiosLocales GROUP BY agenda";	
		String[][] rs=sql2array(sql);
		
		if (rs!=null){
			for(int i=0;i<rs.length;i++){
				Log.d("CBX_debug", "Tenemos un audio pendiente "+
						"idA="+rs[i][1]+
						" archivo="+rs[i][2]+
						" fr="+rs[i][3]+
						" hr="+rs[i][4]
						);
				
			}
		}else{
			Log.d("CBX_debug", "No tenemos audios pendientes de sincronizar");
		}
		
		return (rs);	
	}
    
    //Almacenamos el inicio de una grabacio de audio
    public void guardaInicioGrabacion(String agenda){
    	String [][] q=obtenInicioGrabacion(agenda);

    	// Only the first start per agenda is recorded; later calls keep the original fig/hig until
    	// borraInicioGrabacion removes it.
    	if(q==null){
    		String sql="INSERT INTO recordActive(agenda,fig,hig)"+
			" VALUES(?,date('now', 'localtime'),time('now', 'localtime'))";
    		try{
        		this.db.execSQL(sql, new Object[]{agenda});
        		Log.d("CBX_debug", "Registro de arranque de cita almacenado correctamente:");
        	}catch(Exception e){
        		Log.d("CBX_debug", "Error al grabar arranque de registro de audio:"+e.getMessage());
        	}
    	}else{
    		Log.d("CBX_debug", "Ya tenemos inicio de cita previo");
    	}
    }
    
  //Almacenamos el inicio de una grabacio de audio en una agenda a la hora y fecha expecificada
    public void guardaInicioGrabacion(String agenda,String fig,String hig){
    	// Same first-start-wins rule as the overload above, but the caller supplies the date and
    	// time strings.
    	String [][] q=obtenInicioGrabacion(agenda);
    	
    	if(q==null){
    		String sql="INSERT INTO recordActive(agenda,fig,hig)"+
			" VALUES(?,?,?)";
    	
    		try{
        		this.db.execSQL(sql, new Object[]{agenda, fig, hig});
        		Log.d("CBX_debug", "Registro de arranque de cita almacenado correctamente:");
        	}catch(Exception e){
        		Log.d("CBX_debug", "Error al grabar arranque de registro de audio:"+e.getMessage());
        	}
    	}else{
    		Log.d("CBX_debug", "Ya tenemos inicio de cita previo");
    	}
    }
    
    
    //Obtenemos la fecha y hora de inicio de grabacion
    public String[][] obtenInicioGrabacion(String agenda){
    	String sql="SELECT fig,hig FROM recordActive WHERE agenda=? ";
    	String[][] ss=sql2array(sql, agenda);
    	
    	return (ss);
    }
    
    //Borra el registro de inicio de grabacion de una agenda
    public void borraInicioGrabacion(String agenda){
    	String sql="DELETE FROM recordActive WHERE agenda=? ";
        try{
    		this.db.execSQL(sql, new Object[]{agenda});
    		Log.d("CBX_debug", "Registro de arranque borrado correctamente:");
    	}catch(Exception e){
    		Log.d("CBX_debug", "Error al borrar registro de audio:"+e.getMessage());
    	}
    }
    
    //Si se localiza informacion de una grabacio de audio en una agenda se muestra los resultados
    public String[][] infoAudio(String agenda){
    	String sql="SELECT id,agenda,ruta,fr,hr FROM audiosLocales WHERE agenda=? ";	
		String[][] rs=sql2array(sql, agenda);
		
		if (rs!=null){
			for(int i=0;i<rs.length;i++){
				Log.d("CBX_debug", "Tenemos un audio pendiente "+
						"idA="+rs[i][1]+
						" archivo="+rs[i][2]+
						" fr="+rs[i][3]+
						" hr="+rs[i][4]
						);
				
			}
		}else{
			Log.d("CBX_debug", "No tenemos audios pendientes de sincronizar");
		}
		
		return (rs);	
    }
    
    //Checamos si la agenda que nos pasaron tiene un audio pendiente por sincronizar
    public boolean tieneAudioLaAgenda(int idp){
    	boolean resultado=false;
    	
    	// idp is turned into text before binding. Whether it matches rows stored with a text
    	// agenda depends on how the column is declared.
    	String ss[][]=sql2array("SELECT id FROM audiosLocales WHERE agenda=?", String.valueOf(idp));
    	
    	if(ss!=null){
    		resultado=true;
    	}
    	return(resultado);
    }
    
    /************************************FIN DE AUDIO/REC*****************************************************/
    
    //Verificamos y devolvemos el token local
    public String obtenTokenLocal(){
    	String tk="";
    	
    	// If there are several appInfo rows, the token of the last row returned is used; "" means
    	// no row or a null token.
    	String rs[][]=sql2array("SELECT token FROM appInfo");
    	if(rs!=null){
    		for(int i=0;i<rs.length;i++){
    			tk=rs[i][0]==null?"":rs[i][0];
    		}
    	}
    	
    	return(tk);
    }
    
    //Almacena el token de notificaciones en google
    public void almacenaTokenGCM(String tk){
    	// Inserts only when appInfo is empty, otherwise updates the token on every existing row;
    	// us is set to '0' on insert so credenciales() has a value.
    	String ss[][]=sql2array("SELECT id FROM appInfo");
    	
    	if(ss==null){
    		try{
        		String sql="INSERT INTO appInfo (id, us, token) VALUES (NULL,'0',?)";
    			this.db.execSQL(sql, new Object[]{tk});
    			Log.d("CBX_debug", "Registro token local correcto");
    		}catch(Exception e){
    			Log.d("CBX_debug", "Error al grabar token local:"+e.getMessage());
    		}
    	}else{
    		for(int i=0;i<ss.length;i++){
    			try{
    				db.execSQL("UPDATE appInfo SET token=? WHERE id=? ", new Object[]{tk, ss[i][0]});
    				Log.d("CBX_debug", "Registro token local correcto");
    			}catch(Exception e){
    				Log.d("CBX_debug", "Error al grabar token local:"+e.getMessage());
    			}
    		}
    	}
    }
    
    /*******************************************LOGIN/LOGOUT*****************************************************/
    //Obtenemos las credenciales del usuario
    public String[][] credenciales(){
    	// Reads only id=1. Rows created after logout() get new autoincrement ids, so this can
    	// return null even when a user row exists.
    	String [][]c=sql2array("SELECT us,autstr FROM appInfo WHERE id=1");
    	return(c);
    }
    
    /*******************************************GRABACION*****************************************************/
    //Obtenemos la ultima grabacion    
    public String[][] getLastGrabacion(){
    	String [][]c= sql2array("SELECT st,id FROM recmanager ORDER BY id DESC LIMIT 1");
    	return(c);
    }
    
    //GRABACION DETENIDA
    public void endLastGrabacion(){
    	String [][]c=getLastGrabacion();
    	
    	// getLastGrabacion returns null rather than an empty array, so only the null check matters
    	// here; c[0][1] is id because the SELECT order is st,id.
    	if(c!=null && c.length>0){
			String id=c[0][1];	//Solo necesitamos el id
			
			try{
				// The st codes used here are '1' = started (startGrabacion), '2' = stop requested
				// (requestEndGrabacion), and '3' = stopped. Only the newest recmanager row is ever
				// changed.
				this.db.execSQL("UPDATE recmanager SET st='3' WHERE id=? ", new Object[]{id});
				Log.d("CBX_debug", "Grabacion marcada como detenida");
			}catch(Exception e){
				Log.d("CBX_debug", "Error al detener la grabacion:"+e.getMessage());
			}
    	}else{
    		Log.d("CBX_debug", "Error fatal no tenemos grabacion que detener");
    	}
    }
    
    //Pide detener la grabacion actual
    public boolean requestEndGrabacion(){
    	String [][]c=getLastGrabacion();
    	boolean r=false;
    	
    	if(c!=null && c.length>0){
			String id=c[0][1];	//Solo necesitamos el id
			
			try{
				// Returns true only when a row existed and the update did not throw. This lets the
				// caller know the stop request was actually recorded.
				this.db.execSQL("UPDATE recmanager SET st='2' WHERE id=? ", new Object[]{id});
				r=true;
				Log.d("CBX_debug", "Grabacion marcada como peticion de detencion");
				
			}catch(Exception e){
				Log.d("CBX_debug", "Error al solicitar detener la grabacion:"+e.getMessage());
			}
    	}else{
    		Log.d("CBX_debug", "Error fatal no tenemos grabacion por detener");
    	}
    	
    	return(r);
    }
    
    //Comenzamos a grabar y se inicia el registro de boveda de grabaciones
    public void startGrabacion(String nombreAudio){
    	String sql="INSERT INTO recmanager(nombrea,st,fr,hr)"+
    			" VALUES(?,'1',date('now', 'localtime'),time('now', 'localtime'))";
        try{
    		this.db.execSQL(sql, new Object[]{nombreAudio});
    		Log.d("CBX_debug", "Registro de arranque de grabacion ok");
    	}catch(Exception e){
    		Log.d("CBX_debug", "Error al grabar arranque de grabacion:"+e.getMessage());
    	}
    }
    
    /*******************************************FIN DE GRABACION*****************************************************/
    
    /*******************************************LOGIN/LOGOUT*****************************************************/
    //Almacenamos la sesion del usuario
	public void almacenaUsuario(String us, String autst){
		String ss[][]=sql2array("SELECT id FROM appInfo");
		
		// Same pattern as almacenaTokenGCM: insert if appInfo is empty, otherwise overwrite us and
		// autstr on every row so the token column stays unchanged.
		if(ss==null){
			try{
        		String sql="INSERT INTO appInfo (us, autstr) VALUES (?,?)";
    			this.db.execSQL(sql, new Object[]{us, autst});
    			Log.d("CBX_debug", "Registro usuario local correcto");
    		}catch(Exception e){
    			Log.d("CBX_debug", "Error al grabar usuario local:"+e.getMessage());
    		}
		}else{
			for(int i=0;i<ss.length;i++){
				try{
    				db.execSQL("UPDATE appInfo SET us=?,autstr=? WHERE id=? ", new Object[]{us, autst, ss[i][0]});
    				Log.d("CBX_debug", "Registro usuario local correcto");
    			}catch(Exception e){
    				Log.d("CBX_debug", "Error al grabar usuario local:"+e.getMessage());
    			}
			}
		}
		
	}
    
    //Cerrar sesion
	public void logout(){
		try{
			// Clears the token too, since it lives in the same appInfo row; almacenaTokenGCM must
			// be called again afterward.
			String sql="DELETE FROM appInfo WHERE id>0";
			this.db.execSQL(sql);
			Log.d("CBX_debug", "Registro usuario local borrado");
		}catch(Exception e){
			Log.d("CBX_debug", "Error al borrar usuario local:"+e.getMessage());
		}
	}
	
    //Cerrar la base de datos
	public void cerrar(){
		if(db!=null){
			if(db.isOpen()){
				db.close();
			}
		}
	}
	
	/*---------------------------------------------Funciones Generales---------------------------------------------*/
	/**
     * Convierte un query en un array para poder usar la informacion
     * @param query que genera el resultado para convertirlo en un array
     * @param args valores para los parametros del query
     * @return retorna un array con las respectivas posiciones y campos solicitados en el query
     */
    private String[][] sql2array(String query, String... args){
    	String db_todo[][]=null;
    	Cursor c=null;
    	
    	try{
    		// Reopens lazily so the rest of the class keeps working after cerrar(); with a null or
    		// closed handle the query would throw and the outer catch would return null.
    		if (db==null){
    			this.inicializaBD();
		    }else if(db.isOpen()==false){
    			this.inicializaBD();
    		}
    		
    		try{
    			c=db.rawQuery(query, args);
    		}catch(Exception e){
    			Log.d("CBX_debug", "Nuestro query tiene algun error, "+e.getMessage());
    			// A failed rawQuery leaves c null, so the branch below logs "NO arroja registros"
    			// and returns null; callers cannot tell a bad query from an empty result.
    			c=null;	//Reseteamos el cursor si hay error
    		}
			
    		Log.d("CBX_debug", "Ejecutamos query existoso: "+query);
    		
			if (c!=null && c.getCount()>0) {
				Log.d("CBX_debug", "Arroja registros "+c.getCount());
				
				int i=0;
				// Sized from getCount() before iterating, so the while loop must not advance past
				// that count; for example 3 rows of "fr,hr,lat,lon" give a 3x4 array.
				String tmp[][]=new String[c.getCount()][c.getColumnCount()];
				
				c.moveToFirst();
				
				while (!c.isAfterLast()) {
					for(int j=0;j<c.getColumnCount();j++){
						tmp[i][j]=c.getString(j);
	        		}
					
					Log.d("CBX_debug","Tenemos en array registro "+i);
					
					i=i+1;
					
					c.moveToNext();
    			}
				
				c.close();
				
				// i is above zero whenever getCount() was, so tmp is always returned once the loop
				// completes.
				if (i>0){
					db_todo=tmp;
    			}
				
			}else{
				Log.d("CBX_debug", "NO arroja registros");
				if(c!=null){
					c.close();
				}
			}
    	}catch(Exception e){
    		// Only cursors left open by an exception in the copy loop reach here; the normal path
    		// already closed c.
    		if(c!=null){
    			if(!(c.isClosed())){
    				
    				c.close();	//cerramos el cursor si ya no se trabajara con el
    				
    			}
    		}
    	}
    
    	return (db_todo);
    }

    //sirve para hacer debug a alguna tabla SQLITE
    public void debugTabla(String tabla,String where){
    	Log.d("CBX_debug","----------DEBUG de la tabla: "+tabla+"-----------");
    	
    	// tabla and where are pasted into the SQL text rather than bound, so they must be literal
    	// SQL; a null where throws before any query runs.
    	String sql="SELECT * FROM "+tabla+" "+(where.length()>0?" WHERE "+where:where);
    	
    	Log.d("CBX_debug","SQL: "+sql);
    	
    	String [][]s=sql2array(sql);
    	
    	// sql2array never returns an empty array, so the s.length>0 else-branch is not reached;
    	// both branches report an empty table.
    	if(s!=null){
    		if(s.length>0){
		    	Log.d("CBX_debug","Tenemos "+s.length+" resultados.");
		    	
		    	for(int i=0;i<s.length;i++){
		    		Log.d("CBX_debug", i+".-"+tabla+": ");
		    		
		    		String r="";
		    		for(int j=0;j<s[i].length;j++){
		    			r=r+"|"+s[i][j]+"|";
		    		}
		    		
		    		Log.d("CBX_debug",r);
		    	}
	    	}else{
	    		Log.d("CBX_debug", "La tabla "+tabla+" esta vacia.");
	    	}
    	}else{
    		Log.d("CBX_debug", "La tabla: "+tabla+" esta vacia.");
    	}
    }
    
    private String[] columnasTabla(String tabla){
    	return(null);
    }
}
