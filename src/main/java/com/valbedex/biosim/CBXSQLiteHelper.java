/*
 * Creates and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. Twelve
 * CREATE TABLE statements are held as instance strings, and onCreate runs all of them on a fresh
 * database. On a version change, onUpgrade goes through the tables one at a time: a missing table
 * is created, while an existing one is read into a cursor, dropped, recreated from the same string
 * and refilled row by row, with columns copied by position. isTableExists backs each of those
 * checks by looking the name up in sqlite_master. The recmanager table is the exception: it is
 * recreated without its rows being copied.
 */
package com.valbedex.biosim;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Each CREATE string below is run by both onCreate and onUpgrade, so a column change reaches new
 * and upgraded databases alike. After such a change, the positional INSERT in the matching
 * onUpgrade block must still list as many placeholders as the new table has columns, and its getX
 * indexes must exist in the old rows, or the copy throws.
 */
public class CBXSQLiteHelper extends SQLiteOpenHelper 
{ 
    //audioslocales
    private String sqlAudios = "CREATE TABLE audiosLocales(" +
            "id INTEGER PRIMARY KEY, " +
            "agenda INTEGER, " +
            "ruta VARCHAR(250)," +
            "fr DATE, " +
            "hr TIME," +
            "fig DATE, " +
            "hig TIME )";  
  //datos generales
    private String sqlGenerales = "CREATE TABLE appInfo(" +
            "id INTEGER PRIMARY KEY," +
            "us INTEGER," +
            "token VARCHAR(250), " +
            "autstr VARCHAR(255))";            
  //temporal para grabacion: 
    private String sqltmp = "CREATE TABLE recordActive(" +
            "id INTEGER PRIMARY KEY," +
            "agenda INTEGER," +
            "fig DATE, " +
            "hig TIME)"; 
    //coordenadas de audios archivos
    private String sqlcors = "CREATE TABLE gpsaudio(" +
            "id INTEGER PRIMARY KEY," +
            "agenda INTEGER," +
            "lat VARCHAR(50), " +
            "lon VARCHAR(50))";

    //lista de checks grabados
    private String sqlChecks = "CREATE TABLE chksAgenda(" +
            "id INTEGER PRIMARY KEY," +
            "agenda INTEGER, " +
            "items VARCHAR(200))";

    //catalogos
    //temas
    private String sqlTemas= "CREATE TABLE temas(" +
            "id INTEGER PRIMARY KEY, " +
            "nombre VARCHAR(200))";
    //resultado
    private String sqlResultado= "CREATE TABLE resultado(" +
            "id INTEGER PRIMARY KEY, " +
            "ds VARCHAR(200))";
    //interes
    private String sqlInteres= "CREATE TABLE interes(" +
            "id INTEGER PRIMARY KEY, " +
            "ds VARCHAR(200))";

    //final de agenda grabado
    private String sqlFinAgenda = "CREATE TABLE finAgenda(" +
            "id INTEGER PRIMARY KEY," +
            "agenda INTEGER, " +
            "fr VARCHAR(20), " +
            "hr VARCHAR(20), " +
            "tareas VARCHAR(100), " +
            "observaciones VARCHAR(200)," +
            "resultado INTEGER," +
            "interes INTEGER)";

    /**
     * Same columns as ultimogps. onUpgrade copies its rows as one integer id followed by four
     * strings, so lat, lon, fr and hr all pass through getString.
     */
    private String sqlUbica ="CREATE TABLE gps(" +
            "id INTEGER PRIMARY KEY," +
            "lat VARCHAR(50), " +
            "lon VARCHAR(50), " +
            "fr DATE, " +
            "hr TIME)";


    /**
     * Same layout as gps but kept as its own table; onUpgrade migrates it with the same five-value
     * INSERT.
     */
    private String sqlUltimoGPS ="CREATE TABLE ultimogps(" +
            "id INTEGER PRIMARY KEY," +
            "lat VARCHAR(50), " +
            "lon VARCHAR(50), " +
            "fr DATE, " +
            "hr TIME)";

    /**
     * This is the only table whose rows onUpgrade does not carry over: it is dropped if present
     * and created empty.
     */
    private String sqlRecManager ="CREATE TABLE recmanager(" +
            "id INTEGER PRIMARY KEY," +
            "nombrea VARCHAR(250), " +
            "st INTEGER, " +
            "fr DATE, " +
            "hr TIME)";
 
    /**
     * name, factory and version go straight to SQLiteOpenHelper, which calls onCreate when the
     * database file is new and onUpgrade when version is higher than the one stored in the file.
     */
    public CBXSQLiteHelper(Context context, String name,  
                           SQLiteDatabase.CursorFactory factory, int version) { 
        super(context, name, factory, version); 
    } 
  
    /**
     * No table refers to another, so the order of these statements has no effect on the result;
     * the same twelve strings are reused by onUpgrade.
     */
    @Override 
    public void onCreate(SQLiteDatabase db) { 
		//tablas para sincronizacion offline
        db.execSQL(sqlAudios);        
        db.execSQL(sqlGenerales);
        db.execSQL(sqltmp);
        db.execSQL(sqlcors);
        db.execSQL(sqlChecks);
        //catalogos para final de agenda
        db.execSQL(sqlTemas);
        db.execSQL(sqlResultado);
        db.execSQL(sqlInteres);
        //final de agenda grabado
        db.execSQL(sqlFinAgenda);
        //ultima ubicacion
        db.execSQL(sqlUbica);
        db.execSQL(sqlUltimoGPS);
        db.execSQL(sqlRecManager);

        Log.d("CBX_debug","Creamos base local por primera vez...");
    } 


    /**
     * Returns true when sqlite_master has a row whose tbl_name equals tableName. With openDb
     * false, the given dedo is queried as is, so it must be non-null and open. With openDb true, a
     * null or closed handle is replaced by getReadableDatabase, and a handle that is not read-only
     * is closed and fetched again the same way, so the caller's own handle may end up closed.
     */
    public boolean isTableExists(String tableName, boolean openDb,SQLiteDatabase dedo) {
        if(openDb) {
            if(dedo == null || !dedo.isOpen()) {
                dedo = getReadableDatabase();
            }

            if(!dedo.isReadOnly()) {
                dedo.close();
                dedo = getReadableDatabase();
            }
        }

        // In sqlite_master, tbl_name is also set on the index and trigger rows of a table, so
        // DISTINCT folds those into one row, and a name is found whenever its table exists. The
        // name is bound as a parameter rather than built into the SQL text.
        Cursor cursor = dedo.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * oldVersion and newVersion are not read, so every upgrade repeats the same pass, in which
     * each block rebuilds one table and refills it from a cursor over its old rows.
     */
    @Override 
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 

    	Log.d("CBX_debug","Iniciamos update de base local");
		// One cursor variable serves every block and is set back to null before each one, so a
		// block's null check only sees the cursor that block opened.
		android.database.Cursor tblUsuarios = null;
		
		/************* ACTUALIZACION DE AUDIOS LOCALES ******************/

		boolean priobiene = false;
		// isTableExists gets openDb false so that it queries the upgrade handle directly and never
		// closes or replaces it. An exception anywhere in this try is only logged, and the flag
		// keeps whatever value it had when the exception was thrown.
		try {
				if(!isTableExists("audiosLocales",false,db)){
						db.execSQL(sqlAudios);
				} else {

					// The SELECT is opened before the DROP and CREATE, and getCount runs it there:
					// a cursor queries only at its first count or move. Its rows are re-inserted
					// after the new table exists, with column values taken by position.
					tblUsuarios = db.rawQuery(
								"SELECT * FROM audiosLocales", null);
					tblUsuarios.getCount();
						// The flag is raised only after the count succeeds. If the SELECT fails,
						// the DROP is never reached, the old table stays as it was, and nothing is
						// copied.
						priobiene = true;
						db.execSQL("DROP TABLE IF EXISTS audiosLocales");
						db.execSQL(sqlAudios);
				}
		} catch (Exception ede) {
			Log.d("CBX_debug",
		  			"Error al tratar de migrar informacion de audios previamente grabados: "+ede.getMessage());
		}
		
		// Rows are copied only when the old table existed and held at least one row. The copy goes
		// by column index: an old row whose id is 4 and agenda is 9 is inserted as 4, 9 and then
		// its five text values in the same order, so the new table keeps the old ids. The inserts
		// sit outside the try, so a failing one throws out of onUpgrade.
		if(priobiene&&tblUsuarios!=null&&tblUsuarios.getCount()>0){
			
			Log.d("CBX_debug","Tenemos registros previos que migrar");
			// The cursor starts before the first row, so moveToFirst is needed here. isAfterLast
			// turns true once moveToNext passes the last row, which ends the loop.
			tblUsuarios.moveToFirst();
			
			
			while (tblUsuarios.isAfterLast() == false) {

			    	  db.execSQL("INSERT INTO audiosLocales VALUES(?, ?, ?, ?, ?, ?, ?)", new Object[]{
			 	      		tblUsuarios.getInt(0),
			 	      		tblUsuarios.getInt(1),
			 	      		tblUsuarios.getString(2),
			 	      		tblUsuarios.getString(3),
			 	      		tblUsuarios.getString(4),
			 	      		tblUsuarios.getString(5),
			 	      		tblUsuarios.getString(6)});
			 		      
				     	 		Log.d("CBX_debug","Migramos registro");

				      tblUsuarios.moveToNext();
			      
			}
			
			tblUsuarios.close();
			Log.d("CBX_debug","cerramos cursor ok");
		} 
		
		/************* INFORMACION BASE GENERAL *****************/

		int generale=0;
        // Clearing the cursor here means the check below cannot pick up the audiosLocales cursor
        // when appInfo was missing and only created.
        tblUsuarios = null;

		try {
			if(!isTableExists("appInfo",false,db)){
				db.execSQL(sqlGenerales);
			} else {
				tblUsuarios = db.rawQuery("SELECT * FROM appInfo", null);
				tblUsuarios.getCount();
				generale=1;
				db.execSQL("DROP TABLE IF EXISTS appInfo");
				db.execSQL(sqlGenerales);
			}
		} catch (Exception ede) {
			Log.d("CBX_debug",
					"Error al tratar de migrar informacion general de la app");
		}

		// appInfo rows go back as an integer id, an integer us and the token and autstr strings,
		// so a row with id 1 keeps id 1 in the rebuilt table.
		if(generale==1&&tblUsuarios!=null&&tblUsuarios.getCount()>0){
			
			Log.d("CBX_debug","Tenemos registros previos que migrar");
			tblUsuarios.moveToFirst();
			
			
			while (tblUsuarios.isAfterLast() == false) {

			    	  db.execSQL("INSERT INTO appInfo VALUES(?, ?, ?, ?)", new Object[]{
			 	      		tblUsuarios.getInt(0),
			 	      		tblUsuarios.getInt(1),
			 	      		tblUsuarios.getString(2),
			 	      		tblUsuarios.getString(3)});
			 		      
				     	 		Log.d("CBX_debug","Migramos registro");

				      tblUsuarios.moveToNext();
			      
			}
			
			tblUsuarios.close();
			Log.d("CBX_debug","cerramos cursor ok");
		} 

/************* INFORMACION DE AUDIO TEMOPRAL *****************/
		
		int temprecord=0;
        tblUsuarios = null;
		
		try {
				// recordActive follows the appInfo pattern with four columns: id, agenda, fig and
				// hig.
				if(!isTableExists("recordActive",false,db)){
						db.execSQL(sqltmp);
				} else {

					tblUsuarios = db.rawQuery(
								"SELECT * FROM recordActive", null);
					tblUsuarios.getCount();
						temprecord=1;
						db.execSQL("DROP TABLE IF EXISTS recordActive");
						db.execSQL(sqltmp);
				}
		} catch (Exception ede) {
			Log.d("CBX_debug",
			 			"Error al tratar de migrar informacion general de la app");
		}

		if(temprecord==1&&tblUsuarios!=null&&tblUsuarios.getCount()>0){

			Log.d("CBX_debug","Tenemos registros previos que migrar");
					tblUsuarios.moveToFirst();
					
					
					while (tblUsuarios.isAfterLast() == false) {

					    	  // fig and hig are read with getString, so the date and time values
					    	  // are copied back as the text the cursor returns.
					    	  db.execSQL("INSERT INTO recordActive VALUES(?, ?, ?, ?)", new Object[]{
					 	      		tblUsuarios.getInt(0),
					 	      		tblUsuarios.getInt(1),
					 	      		tblUsuarios.getString(2),
					 	      		tblUsuarios.getString(3)});
					 		      
						     	 		Log.d("CBX_debug","Migramos registro");

						      tblUsuarios.moveToNext();
					      
					}
					
					tblUsuarios.close();
					Log.d("CBX_debug","cerramos cursor ok");
		} 
		
/************* INFORMACION GPS *****************/
		int temgps=0;
        tblUsuarios = null;

		try {
				if(!isTableExists("gpsaudio",false,db)){
						db.execSQL(sqlcors);
				} else {
						// gpsaudio is rebuilt the same way. Its lat and lon come back through
						// getString, matching their VARCHAR columns.
						tblUsuarios = db.rawQuery("SELECT * FROM gpsaudio", null);
						tblUsuarios.getCount();
						temgps=1;
						db.execSQL("DROP TABLE IF EXISTS gpsaudio");
						db.execSQL(sqlcors);
				}
		} catch (Exception ede) {
			Log.d("CBX_debug","Error al tratar de migrar informacion de las coordenadas");
		}
		
		
		if(temgps==1&&tblUsuarios!=null&&tblUsuarios.getCount()>0){
			
			Log.d("CBX_debug","Tenemos registros previos que migrar");
					tblUsuarios.moveToFirst();
					
					
					while (tblUsuarios.isAfterLast() == false) {

					    	  db.execSQL("INSERT INTO gpsaudio VALUES(?, ?, ?, ?)", new Object[]{
					 	      		tblUsuarios.getInt(0),
					 	      		tblUsuarios.getInt(1),
					 	      		tblUsuarios.getString(2),
					 	      		tblUsuarios.getString(3)});
					 		      
						     	 		Log.d("CBX_debug","Migramos registro");

						      tblUsuarios.moveToNext();
					      
					}

					tblUsuarios.close();
					Log.d("CBX_debug","cerramos cursor ok");
		} 

/************* INFORMACION DE CHECKS LIST *****************/

    int chks=0;
    tblUsuarios = null;

    try {
        if(!isTableExists("chksAgenda",false,db)){
            db.execSQL(sqlChecks);
        } else {
            // chksAgenda has three columns, so each old row is re-inserted as id, agenda and the
            // items string.
            tblUsuarios = db.rawQuery("SELECT * FROM chksAgenda", null);
            tblUsuarios.getCount();
            chks=1;
            db.execSQL("DROP TABLE IF EXISTS chksAgenda");
            db.execSQL(sqlChecks);
        }
    } catch (Exception ede) {
        Log.d("CBX_debug","Error al tratar de migrar informacion de las coordenadas");
    }


    if(chks==1&&tblUsuarios!=null&&tblUsuarios.getCount()>0){

        Log.d("CBX_debug","Tenemos registros previos que migrar");
        tblUsuarios.moveToFirst();


        while (tblUsuarios.isAfterLast() == false) {

                db.execSQL("INSERT INTO chksAgenda VALUES(?, ?, ?)", new Object[]{
                        tblUsuarios.getInt(0),
                        tblUsuarios.getInt(1),
                        tblUsuarios.getString(2)});

                Log.d("CBX_debug","Migramos registro");

            tblUsuarios.moveToNext();

        }

        tblUsuarios.close();
        Log.d("CBX_debug","cerramos cursor ok");
    }

/************* INFORMACION DE CATALOGOS PARA FINAL DE AGENDA *****************/
        //temas
    int temas=0;
    tblUsuarios = null;

    try {
        if(!isTableExists("temas",false,db)){
            db.execSQL(sqlTemas);
        } else {
            // The three catalog tables (temas, resultado and interes) each hold an id and one text
            // column, and the three blocks copy them with the same two-value INSERT.
            tblUsuarios = db.rawQuery("SELECT * FROM temas", null);
            tblUsuarios.getCount();
            temas=1;
            db.execSQL("DROP TABLE IF EXISTS temas");
            db.execSQL(sqlTemas);
        }
    } catch (Exception ede) {
        Log.d("CBX_debug","Error al tratar de migrar informacion de los temas");
    }


    if(temas==1&&tblUsuarios!=null&&tblUsuarios.getCount()>0){

        Log.d("CBX_debug","Tenemos registros previos que migrar");
        tblUsuarios.moveToFirst();


        while (tblUsuarios.isAfterLast() == false) {

                // A temas row with id 7 is re-inserted as 7 and its nombre, so any finAgenda row
                // that stores such an id in an integer column still finds the same value after the
                // upgrade.
                db.execSQL("INSERT INTO temas VALUES(?, ?)", new Object[]{
                        tblUsuarios.getInt(0),
                        tblUsuarios.getString(1)});

                Log.d("CBX_debug","Migramos registro");

            tblUsuarios.moveToNext();

        }

        tblUsuarios.close();
        Log.d("CBX_debug","cerramos cursor ok");
    }

    //resultado
    int resultado=0;
    tblUsuarios = null;

    try {
        if(!isTableExists("resultado",false,db)){
            db.execSQL(sqlResultado);
        } else {
            tblUsuarios = db.rawQuery("SELECT * FROM resultado", null);
            tblUsuarios.getCount();
            resultado=1;
            db.execSQL("DROP TABLE IF EXISTS resultado");
            db.execSQL(sqlResultado);
        }
    } catch (Exception ede) {
        Log.d("CBX_debug","Error al tratar de migrar informacion de los resultados");
    }


    if(resultado==1&&tblUsuarios!=null&&tblUsuarios.getCount()>0){

        Log.d("CBX_debug","Tenemos registros previos que migrar");
        tblUsuarios.moveToFirst();


        while (tblUsuarios.isAfterLast() == false) {

                db.execSQL("INSERT INTO resultado VALUES(?, ?)", new Object[]{
                        tblUsuarios.getInt(0),
                        tblUsuarios.getString(1)});

                Log.d("CBX_debug","Migramos registro");

            tblUsuarios.moveToNext();

        }

        tblUsuarios.close();
        Log.d("CBX_debug","cerramos cursor ok");
    }

    //interes
    int interes=0;
    tblUsuarios = null;

    try {
        if(!isTableExists("interes",false,db)){
            db.execSQL(sqlInteres);
        } else {
            tblUsuarios = db.rawQuery("SELECT * FROM interes", null);
            tblUsuarios.getCount();
            interes=1;
            db.execSQL("DROP TABLE IF EXISTS interes");
            db.execSQL(sqlInteres);
        }
    } catch (Exception ede) {
        Log.d("CBX_debug","Error al tratar de migrar informacion de los intereses");
    }


    if(interes==1&&tblUsuarios!=null&&tblUsuarios.getCount()>0){

        Log.d("CBX_debug","Tenemos registros previos que migrar");
        tblUsuarios.moveToFirst();


        while (tblUsuarios.isAfterLast() == false) {

                db.execSQL("INSERT INTO interes VALUES(?, ?)", new Object[]{
                        tblUsuarios.getInt(0),
                        tblUsuarios.getString(1)});

                Log.d("CBX_debug","Migramos registro");

            tblUsuarios.moveToNext();

        }

        tblUsuarios.close();
        Log.d("CBX_debug","cerramos cursor ok");
    }


    /************* INFORMACION DE FIN DE AGENDA GRABADA *****************/


    int finagenda=0;
    tblUsuarios = null;

    try {
        if(!isTableExists("finAgenda",false,db)){
            db.execSQL(sqlFinAgenda);
        } else {
            // finAgenda is the widest table, with eight values copied per row.
            tblUsuarios = db.rawQuery("SELECT * FROM finAgenda", null);
            tblUsuarios.getCount();
            finagenda=1;
            db.execSQL("DROP TABLE IF EXISTS finAgenda");
            db.execSQL(sqlFinAgenda);
        }
    } catch (Exception ede) {
        Log.d("CBX_debug","Error al tratar de migrar informacion de fin de agenda");
    }


    if(finagenda==1&&tblUsuarios!=null&&tblUsuarios.getCount()>0){

        Log.d("CBX_debug","Tenemos registros previos que migrar");
        tblUsuarios.moveToFirst();


        while (tblUsuarios.isAfterLast() == false) {

                // Only columns 6 and 7 (resultado and interes) are read with getInt besides id and
                // agenda; fr, hr, tareas and observaciones at 2 to 5 go through getString. For
                // example, an old row with agenda 20, resultado 1 and interes 2 goes back with
                // those same three integers.
                db.execSQL("INSERT INTO finAgenda VALUES(?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
                        tblUsuarios.getInt(0),
                        tblUsuarios.getInt(1),
                        tblUsuarios.getString(2),
                        tblUsuarios.getString(3),
                        tblUsuarios.getString(4),
                        tblUsuarios.getString(5),
                        tblUsuarios.getInt(6),
                        tblUsuarios.getInt(7)});

                Log.d("CBX_debug","Migramos registro");

            tblUsuarios.moveToNext();

        }

        tblUsuarios.close();
        Log.d("CBX_debug","cerramos cursor ok");
    }

/************* INFORMACION DE FIN DE AGENDA UBICACION *****************/
        int gps=0;
        tblUsuarios = null;

        try {
            if(!isTableExists("gps",false,db)){
                db.execSQL(sqlUbica);
            } else {
                // gps has no agenda column, so its copy is one integer id followed by four
                // strings, unlike the tables above that carry agenda at index 1.
                tblUsuarios = db.rawQuery("SELECT * FROM gps", null);
                tblUsuarios.getCount();
                gps=1;
                db.execSQL("DROP TABLE IF EXISTS gps");
                db.execSQL(sqlUbica);
            }
        } catch (Exception ede) {
            Log.d("CBX_debug","Error al tratar de migrar informacion de fin de agenda");
        }


        if(gps==1&&tblUsuarios!=null&&tblUsuarios.getCount()>0){

            Log.d("CBX_debug","Tenemos registros previos que migrar");
            tblUsuarios.moveToFirst();


            while (tblUsuarios.isAfterLast() == false) {

                    db.execSQL("INSERT INTO gps VALUES(?, ?, ?, ?, ?)", new Object[]{
                            tblUsuarios.getInt(0),
                            tblUsuarios.getString(1),
                            tblUsuarios.getString(2),
                            tblUsuarios.getString(3),
                            tblUsuarios.getString(4)});

                    Log.d("CBX_debug","Migramos registro");

                tblUsuarios.moveToNext();

            }

            tblUsuarios.close();
            Log.d("CBX_debug","cerramos cursor ok");
        }


/************* ULTIMO GPS *****************/
        int ultimogps=0;
        tblUsuarios = null;

        try {
            if(!isTableExists("ultimogps",false,db)){
                db.execSQL(sqlUltimoGPS);
            } else {
                // ultimogps is rebuilt with the same five-value copy as gps, using its own cursor
                // and flag.
                tblUsuarios = db.rawQuery("SELECT * FROM ultimogps", null);
                tblUsuarios.getCount();
                ultimogps=1;
                db.execSQL("DROP TABLE IF EXISTS ultimogps");
                db.execSQL(sqlUltimoGPS);
            }
        } catch (Exception ede) {
            Log.d("CBX_debug","Error al tratar de migrar informacion de fin de agenda");
        }


        if(ultimogps==1&&tblUsuarios!=null&&tblUsuarios.getCount()>0){

            Log.d("CBX_debug","Tenemos registros previos que migrar");
            tblUsuarios.moveToFirst();


            while (tblUsuarios.isAfterLast() == false) {

                    db.execSQL("INSERT INTO ultimogps VALUES(?, ?, ?, ?, ?)", new Object[]{
                            tblUsuarios.getInt(0),
                            tblUsuarios.getString(1),
                            tblUsuarios.getString(2),
                            tblUsuarios.getString(3),
                            tblUsuarios.getString(4)});

                    Log.d("CBX_debug","Migramos registro");

                tblUsuarios.moveToNext();

            }

            tblUsuarios.close();
            Log.d("CBX_debug","cerramos cursor ok");
        }

        try {
            Log.d("CBX_debug","Intentamos crear sqlRecManager");
            // Both branches end with sqlRecManager. No cursor is taken, so whatever recmanager
            // held is discarded and the table starts empty after every upgrade.
            if(isTableExists("recmanager", false, db)) {
                db.execSQL("DROP TABLE IF EXISTS recmanager");
                db.execSQL(sqlRecManager);
            }else{
                db.execSQL(sqlRecManager);
            }

        } catch (Exception ede) {
            Log.d("CBX_debug","Error al tratar de migrar sqlRecManager");
        }


        Log.d("CBX_debug","Fin del update de base local");
    }

}
