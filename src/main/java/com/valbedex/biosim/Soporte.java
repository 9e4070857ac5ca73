/*
 * Collects a support incident from the user: a type picked from a server-supplied list, a
 * free-text description and up to three photos. It then sends the incident to a web service. On
 * creation it asks the service for the types through CBXConeccion with event 1, whose reply
 * reaches the spinner through dataG and llenaSpinner. Each photo button opens a camera-or-gallery
 * choice, and onActivityResult copies the picked image to the path held in CBX_FOTO, resizes it
 * and uploads it at once with UploaderFoto as a multipart POST. Saving sends the type, the
 * description and the three file names through CBXConeccion with event 2, so photos travel in
 * their own requests and the save request only carries their names.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.obvenix.CBXPar;
import com.obvenix.cbxGraphics;
import com.obvenix.cbxMath;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Soporte extends Activity {

    private Spinner sptipo;

    private EditText etdescripcion;

    private Button foto1, foto2, foto3;

    private Button btGuardar;

    private Conectividad verificaConexion;

    /**
     * User id read from the launching intent's "id" extra in onCreate and sent as usuario in every
     * web-service call; the initial "0" is overwritten at startup.
     */
    private String CBX_us = "0";

    /**
     * Reply array of the last type load whose first element had cbx_res CBX_OK; llenaSpinner reads
     * it.
     */
    private JSONArray dataG = null;

    /**
     * Backing list for the spinner: index 0 is the placeholder with id 0, followed by one entry
     * per type, so spinner positions map straight to list indices.
     */
    private List<CBXPar> listPar = new ArrayList<CBXPar>();

    /**
     * Selected type id sent by guarda; stays 0 while nothing or the placeholder is selected.
     */
    private int idTipo = 0;

    /**
     * Target size handed to the resize step: 768 wide by 1024 high.
     */
    private final static int PHOTO_WIDTH  = 768;
    private final static int PHOTO_HEIGHT = 1024;

    /**
     * Request code for camera captures; gallery picks use the literal 1, and onActivityResult
     * tells the two routes apart by these values.
     */
    private int TAKE_PICTURE = 2;

    /**
     * Destination path of the photo currently being taken or picked, set when a source is chosen
     * and read back in onActivityResult; the initial value is replaced before any launch.
     */
    private String CBX_FOTO = "demo.png";

    private String numeroEvidencia = "";

    /**
     * One file name per photo slot, generated once per onCreate, so retaking a photo for the same
     * slot writes to and uploads under the same name; guarda sends these names as archivo_1 to
     * archivo_3.
     */
    private String randomTempId1 = "";
    private String randomTempId2 = "";
    private String randomTempId3 = "";

    /**
     * Set when the matching photo button is tapped, before any picture is chosen; guarda sends a
     * slot's file name only when its flag is true and an empty string otherwise.
     */
    private boolean fok1 = false;
    private boolean fok2 = false;
    private boolean fok3 = false;

    private Button botonColorear;

    /**
     * Temporary file the camera app writes into; fotoDeCamara creates it and onActivityResult
     * copies it to CBX_FOTO.
     */
    private File archivoGlobal = null;

    private cbxMath generadorAleatorios = new cbxMath();

    /**
     * Reads the user id, names the three photo slots, attaches the button handlers, starts the
     * type load and requests permissions if any are missing. getExtras must return a bundle here,
     * otherwise the getString call fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soporte);
        Bundle myBundle = this.getIntent().getExtras();
        CBX_us = myBundle.getString("id");
        sptipo = (Spinner) findViewById(R.id.sptipo);
        foto1 = (Button) findViewById(R.id.foto1);
        foto2 = (Button) findViewById(R.id.foto2);
        foto3 = (Button) findViewById(R.id.foto3);
        etdescripcion = (EditText) findViewById(R.id.etdescripcion);
        btGuardar = (Button) findViewById(R.id.btGuardar);

        // Each name is "F", then the value from random(8), then ".jpg"; the same string later ends
        // the upload path and is sent by guarda.
        randomTempId1 = "F" + generadorAleatorios.random( 8 )+".jpg";
        Log.d("CBX_debug","rndm="+randomTempId1);

        foto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fok1 = true;
                botonColorear = foto1;
                dispatchTakePictureIntent( randomTempId1 );
            }
        });

        randomTempId2 = "F" + generadorAleatorios.random( 8 )+".jpg";
        Log.d("CBX_debug","rndm="+randomTempId2);

        foto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fok2 = true;
                botonColorear = foto2;
                dispatchTakePictureIntent( randomTempId2 );
            }
        });

        randomTempId3 = "F" + generadorAleatorios.random( 8 )+".jpg";
        Log.d("CBX_debug","rndm="+randomTempId3);

        foto3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fok3 = true;
                botonColorear = foto3;
                dispatchTakePictureIntent( randomTempId3 );
            }
        });

        btGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guarda();
            }
        });

        // The reply arrives later in CBXConeccion.onPostExecute, which fills the spinner.
        cargaTipos();

        // The request is skipped only when both camera and read-storage are already granted;
        // otherwise all three permissions are requested, and requestPermissions returns without
        // waiting for the user's answer.
        if( ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
        } else {
            Log.d("CBX_debug","No contamos con los permisos necesarios");
            askPermissions();
        }
    }

    /**
     * Builds the save request in a fixed parameter order, which CBXConeccion keeps when it joins
     * them into the query string. Example: type 3, text "No enciende" and only photo 2 tapped
     * gives ...&tipo=3&descripcion=No+enciende&archivo_1=&archivo_2=<slot 2 name>&archivo_3=.
     */
    private void guarda(){

        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new  AbstractMap.SimpleEntry("proceso"       , "guardaSoporte"        ) );
        parametros.add(new  AbstractMap.SimpleEntry("usuario"       , ""+CBX_us        ) );
        parametros.add(new  AbstractMap.SimpleEntry("tipo"          , ""+idTipo  ) );
        parametros.add(new  AbstractMap.SimpleEntry("descripcion"   , ""+ etdescripcion.getText().toString()         ) );

        if( fok1 ){
            parametros.add(new  AbstractMap.SimpleEntry("archivo_1"     , ""+randomTempId1    ) );
        } else {
            parametros.add(new  AbstractMap.SimpleEntry("archivo_1"     , ""    ) );
        }

        if( fok2 ){
            parametros.add(new  AbstractMap.SimpleEntry("archivo_2"     , ""+randomTempId2    ) );
        } else {
            parametros.add(new  AbstractMap.SimpleEntry("archivo_2"     , ""    ) );
        }

        if( fok3 ){
            parametros.add(new  AbstractMap.SimpleEntry("archivo_3"     , ""+randomTempId3    ) );
        } else {
            parametros.add(new  AbstractMap.SimpleEntry("archivo_3"     , ""    ) );
        }

        // Event 2 makes onPostExecute show the server's mensaje and close the activity on CBX_OK.
        new CBXConeccion( this, parametros, "Guardando incidencia...", 2, true).execute();
    }

    /**
     * Requests read storage, write storage and camera together under request code 200.
     */
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA"
        };
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }

    /**
     * Starts the type load as event 1 with a visible progress dialog; only proceso and usuario are
     * sent.
     */
    private void cargaTipos(){

        List<AbstractMap.SimpleEntry> parametros = new ArrayList<>();
        parametros.add(new  AbstractMap.SimpleEntry("proceso"  , "cargaTipos"        ) );
        parametros.add(new  AbstractMap.SimpleEntry("usuario"  , ""+CBX_us        ) );
        new CBXConeccion( this, parametros, "Cargando tipos", 1, true).execute();
    }

    /**
     * Rebuilds the spinner from dataG; with a null or empty array it does nothing and any earlier
     * adapter stays.
     */
    private void llenaSpinner(){
        if ( dataG != null && dataG.length() > 0 ){
            listPar = null;
            listPar = new ArrayList<CBXPar>();
            CBXPar par = new CBXPar( 0, "---Selecciona tipo---" );
            listPar.add( par );
            // Every element is read, the first one included; an element lacking an integer id or a
            // string no throws inside the try and is skipped, so one bad row does not stop the
            // rest.
            for (int i = 0; i < dataG.length() ; i++){
                try {
                    JSONObject ojson      = dataG.getJSONObject(i);
                    CBXPar     cbxParTmp  = new CBXPar(ojson.getInt("id"), ojson.getString("no"));
                    listPar.add( cbxParTmp );
                }catch (Exception w){
                    w.printStackTrace();
                }
            }
            // candidate data is ready, bind data by an adapter
            @SuppressWarnings("unchecked")
            final ArrayAdapter<CBXPar> collectionAdapter = new ArrayAdapter<CBXPar>(this, android.R.layout.simple_spinner_item, listPar);
            // in adapter, we could config the display style of spinner
            collectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sptipo.setAdapter(collectionAdapter);
            // Positions match listPar indices because the adapter is built on that same list;
            // choosing the placeholder sets idTipo back to 0.
            sptipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    CBXPar selectedItem = listPar.get(position);
                    idTipo = selectedItem.getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Asks where the photo comes from: item 0 goes to the camera and item 1 to the gallery, both
     * with the slot's file name. The dialog can only be left through an item or through Cancelar,
     * which launches nothing.
     */
    private void dispatchTakePictureIntent(String nombreFoto) {
        final String [] items			= new String [] {"Camara", "Galeria"};
        AlertDialog.Builder builder		= new AlertDialog.Builder(this);
        builder.setTitle("Origen de la foto");
        builder.setCancelable(false);
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int item ) {
                if (item == 0) {
                    fotoDeCamara( nombreFoto);
                }
                if (item == 1) {
                    fotoDeGaleria( nombreFoto);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Points CBX_FOTO at the final copy in external storage, then makes a temp file in the app's
     * pictures directory for the camera to fill. createTempFile puts generated characters between
     * the prefix and the suffix, so only the copy at CBX_FOTO carries the exact slot name. If the
     * temp file cannot be made, a toast is shown and no camera is launched.
     */
    private void fotoDeCamara(String nombreFoto)
    {
        CBX_FOTO = Environment.getExternalStorageDirectory() + "/"+nombreFoto;
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        archivoGlobal = null;

        File imagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        try {
            archivoGlobal = File.createTempFile(nombreFoto, ".jpg", imagePath);
        }catch (Exception w){
            w.printStackTrace();
            Toast.makeText(this,"Fallo al acceder al dispositivo",Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority is the package name plus ".provider" and must match a declared
        // FileProvider, or getUriForFile throws; the content URI lets the camera app write the
        // file without a raw path.
        Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", archivoGlobal);

        Log.d("CBX_debug",photoURI.toString());
        // With EXTRA_OUTPUT the camera writes the full image to archivoGlobal, and
        // onActivityResult reads it from there rather than from the returned intent.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(cameraIntent, TAKE_PICTURE);
    }

    /**
     * Sets the same destination path as the camera route and opens the image picker with request
     * code 1; the picked URI comes back in onActivityResult's intent. A failure to start the
     * picker is caught and shown as a toast.
     */
    private void fotoDeGaleria(String nombreFoto)
    {
        CBX_FOTO = Environment.getExternalStorageDirectory() + "/"+nombreFoto;
        try
        {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        }catch(Exception er){
            er.printStackTrace();
            Toast.makeText(this, "Ocurrio un error al seleccionar la foto", Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("deprecation")
    public String getPath(Uri uri) {
        // Reads the file path behind a gallery content URI from the DATA column; the first row is
        // used, so a URI that yields no rows gives a failure here rather than a null path, and
        // onActivityResult reports either as a failed copy.
        Cursor cursor	= managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        startManagingCursor(cursor);
        int column_index	= cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Copies the whole source into destFile through file channels, from position 0 for
     * source.size() bytes. FileOutputStream creates or truncates the destination, so a retaken
     * photo replaces the earlier copy. Errors propagate as IOException to onActivityResult.
     */
    private void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source	= null;
        FileChannel destination	= null;

        source		= new FileInputStream(sourceFile).getChannel();
        destination	= new FileOutputStream(destFile).getChannel();

        destination.transferFrom(source, 0, source.size());

        if(source != null) {
            source.close();
        }

        if( destination != null) {
            destination.close();
        }
    }

    /**
     * Handles both photo sources the same way: copy to CBX_FOTO, resize in place, then upload. A
     * resize failure is only logged, so the unresized copy is uploaded. Any result other than
     * RESULT_OK, such as a cancelled camera (RESULT_CANCELED, 0), shows "Ocurrio un error 0" and
     * uploads nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == this.TAKE_PICTURE)
            {
                try
                {

                    File imageFile		= new File(CBX_FOTO);
                    // archivoGlobal is the temp file from the latest fotoDeCamara call; the copy
                    // places it under the slot's name.
                    copyFile(archivoGlobal, imageFile);
                    try {
                        cbxGraphics cg = new cbxGraphics();
                        // Arguments go as height 1024, then width 768, then the library's JPG
                        // format constant.
                        cg.redimensionaImagen(imageFile, PHOTO_HEIGHT, PHOTO_WIDTH, cg.cbx_JPG);
                    }catch (Exception w){
                        w.printStackTrace();
                        Log.d("CBX_debug","No redimensiono");
                    }

                }catch(Exception er){
                    er.printStackTrace();
                    Toast.makeText(this,"Error al copiar archivo...",Toast.LENGTH_LONG).show();
                }
                // The upload is started even when the copy or resize failed; uploadFile then sends
                // whatever is at CBX_FOTO, or returns 0 without sending if no file exists there, and
                // the user is told the upload failed.
                new UploaderFoto().execute(CBX_FOTO, requestCode);
                Toast.makeText(this, "Subiendo foto " + numeroEvidencia, Toast.LENGTH_SHORT).show();
            }
            else if (requestCode == 1 && data != null)
            {
                // Gallery route: getPath turns the picked URI into a file path for the copy. A
                // pick that returns no intent falls through to the unrecognised-result toast.
                File imageFile		= new File(CBX_FOTO);
                try {
                    copyFile(new File(getPath(data.getData())), imageFile);
                    try {
                        cbxGraphics cg = new cbxGraphics();
                        cg.redimensionaImagen(imageFile, PHOTO_HEIGHT, PHOTO_WIDTH, cg.cbx_JPG);
                    }catch (Exception w){
                        w.printStackTrace();
                        Log.d("CBX_debug","No redimensiono");
                    }
                }catch (Exception er)
                {
                    er.printStackTrace();
                    Toast.makeText(this,"Error al copiar archivo...",Toast.LENGTH_LONG).show();
                }

                new UploaderFoto().execute(CBX_FOTO, requestCode);
                Toast.makeText(this, "Subiendo evidencia " + numeroEvidencia, Toast.LENGTH_LONG).show();
            } else {
                // Reached by an unknown request code or by a gallery result with no data.
                Toast.makeText(this, "Resultado no reconocido "+requestCode, Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this,"Ocurrio un error " + resultCode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes image bytes, scales them to exactly 768 by 1024 without keeping the aspect ratio,
     * and re-encodes them as PNG. The quality argument 0 has no effect, since PNG is lossless.
     */
    byte[] resizeImage(byte[] input)
    {
        Bitmap original	= BitmapFactory.decodeByteArray(input, 0, input.length);
        Bitmap resized	= Bitmap.createScaledBitmap(original, PHOTO_WIDTH, PHOTO_HEIGHT, true);

        ByteArrayOutputStream blob	= new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.PNG, 0, blob);

        return blob.toByteArray();
    }
    /**
     * Uploads one file off the main thread; data[0] is the path and data[1] the request code,
     * which is stored but not otherwise used. The result is the code uploadFile returns.
     */
    class UploaderFoto extends AsyncTask<Object, Object, Object>
    {
        /**
         * Both fields are filled in doInBackground from the execute arguments.
         */
        String miFoto	= "";
        int requestCode	= 0;
        ProgressDialog pDialog;
        @Override
        protected Object doInBackground(Object... data)
        {
            miFoto		= (String)data[0];
            requestCode	= (Integer)data[1];
            return uploadFile(miFoto);
        }

        /**
         * Shows a non-cancelable spinner before the upload starts; uploadFile and onPostExecute
         * both dismiss it.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(Soporte.this);
            pDialog.setMessage("Subiendo la foto, espere.");
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Any code but 200, including the 0 returned for a missing file or an early exception,
         * gives the failure toast; the result unboxes from the int that uploadFile returns.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            pDialog.dismiss();
            if ((Integer) result == 200) {
                Toast.makeText(Soporte.this, "Foto adjuntada correctamente ", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(Soporte.this, "Ocurrio un problema al subir la foto, intenta mas tarde", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Sends the file as one multipart/form-data part named fotoUp and returns the HTTP status.
         * It returns 0 when the file does not exist or the request fails before a status is read.
         * Runs on the AsyncTask worker thread.
         */
        public int uploadFile(final String selectedFilePath)
        {
            int serverResponseCode = 0;

            // Passed through com.obvenix.Generales.servidor before use, so the final address comes
            // from that helper.
            final String serverUrlPrincipal	= "https://soporte.example/app/soporte_tickets/com/d02_adjunta_01.php?app=1";
            HttpURLConnection connection;
            DataOutputStream dataOutputStream;
            String 		lineEnd 			= "\r\n";
			String 		twoHyphens 			= "--";
			// Separates the part: it appears in the Content-Type header and, after two hyphens, in
			// the body; two more hyphens after it close the body.
			String 		boundary 			=  "*****";
			int			bytesRead, bytesAvailable, bufferSize;
			byte[] 		buffer;
			// Chunk limit of 1 MiB, 1,048,576 bytes.
			int 		maxBufferSize 		= 1*1024*1024;
            File 		selectedFile 		= new File(selectedFilePath);
            // A path that is missing or names a directory returns 0 without opening a connection.
            if (!selectedFile.isFile())
            {
                pDialog.dismiss();
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    }
                });
                return 0;
            }
            else
            {
                try
                {
                    FileInputStream fileInputStream = new FileInputStream(selectedFile);
                    URL url = new URL(com.obvenix.Generales.servidor(serverUrlPrincipal));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    connection.setRequestProperty("uploaded_file", selectedFilePath);

                    dataOutputStream = new DataOutputStream(connection.getOutputStream());
                    dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    // The filename sent is the full local path, whose last segment is the slot's
                    // random name that guarda also sends as archivo_N.
                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"fotoUp\";filename=\"" + selectedFilePath + "\"" + lineEnd);
                    dataOutputStream.writeBytes(lineEnd);
                    // Reads in chunks sized by available(), capped at 1 MiB. For example, a
                    // 2,621,440-byte file goes as 1,048,576, 1,048,576 and 524,288 bytes. After
                    // that available() is 0, the zero-length read returns 0 and the loop ends.
                    bytesAvailable 	= fileInputStream.available();
                    bufferSize		= Math.min(bytesAvailable, maxBufferSize);
                    buffer 			= new byte[bufferSize];
                    bytesRead 		= fileInputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0)
                    {
                        dataOutputStream.write(buffer, 0, bufferSize);
                        bytesAvailable 	= fileInputStream.available();
                        bufferSize		= Math.min(bytesAvailable, maxBufferSize);
                        bytesRead 		= fileInputStream.read(buffer, 0, bufferSize);
                    }
                    dataOutputStream.writeBytes(lineEnd);
                    dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    // getResponseCode completes the request and reads the status line; the status
                    // is only known from here on.
                    serverResponseCode 	= connection.getResponseCode();
                    String serverResponseMessage = connection.getResponseMessage();
                    Log.i("uploadFile", "HTTP Response is : "+ serverResponseMessage + ": " + serverResponseCode);
                    if (serverResponseCode == 200)
                    {
						Log.d("CBX_debug","Respuesta servidor="+serverResponseCode);
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                            }
                        });
                    }else
					{
						Log.d("CBX_debug","CR="+serverResponseCode);
					}
                    fileInputStream.close();
                    dataOutputStream.flush();
                    dataOutputStream.close();
                }
                catch (MalformedURLException ex)
                {
                    pDialog.dismiss();
                    ex.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });
                    Log.e("Upload file to server", "error: " + ex.getMessage(), ex);
                }
                catch (Exception e)
                {
                    // Any other failure, such as an I/O error while writing the body, leaves
                    // serverResponseCode at 0 unless the status had already been read.
                    pDialog.dismiss();
                    e.printStackTrace();
                    runOnUiThread(new Runnable()
                    {
                        public void run() {
                        }
                    });
                }
                pDialog.dismiss();
                // Reached on every path past the file check, whether the upload succeeded or not.
                return serverResponseCode;
            }
        }
    }

    /**
     * Calls the web service with the parameters encoded into the URL query and dispatches the JSON
     * reply by evento: 1 loads incident types and 2 reports the save result. Each instance runs
     * once, since url is extended in onPreExecute.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void>
    {
        /**
         * Base address ending in "?"; onPreExecute appends the key=value pairs to it.
         */
        private String url = "https://soporte.example/ws/cliente/ws.php?";

        private List<AbstractMap.SimpleEntry> parametros;
        private ProgressDialog pd;

        private JSONArray data;
        private Context context;
        private String mensaje;

        private boolean visible = false;

        /**
         * Selects the reply handling in onPostExecute; values other than 1 and 2 only dismiss the
         * dialog.
         */
        private int evento = 0;

        /**
         * The progress dialog is built here even when visible is false, but it is only shown and
         * dismissed when visible is true.
         */
        public CBXConeccion( Context context, List<AbstractMap.SimpleEntry> parametros, String message, int evento, boolean visible ){
            this.parametros = parametros;
            pd = new ProgressDialog(context);
            this.context = context;
            mensaje = message;
            this.visible = visible;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute() {
            if (visible) {
                pd.setIndeterminate(true);
                pd.setMessage("" + mensaje);
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            }

            // Keys and values are URL-encoded as UTF-8 and joined with "&", the first pair without
            // one. Example: cargaTipos for user 5 gives ws.php?proceso=cargaTipos&usuario=5. A
            // pair whose encoding throws is logged and left out.
            for ( int i=0; i < parametros.size(); i++ ) {
                try {
                    if (i == 0) {
                        url += URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    } else {
                        url += "&" + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    }
                }catch( Exception e ){
                    e.printStackTrace();
                }
            }

            Log.d("CBXWS", "P:"+url);

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // On an exception data stays null, and onPostExecute then shows nothing for either
            // event.
            ConectorHttpJSON jParser = new ConectorHttpJSON(url);
            try {

                this.data = jParser.execute();
            }catch( Exception e ){
                Log.d("CBXWS","FALLO"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            if (visible) {
                pd.dismiss();
            }

            switch( evento ){
                // Tipos de incidencia
                case 1: {
                    if (this.data != null) {
                        JSONObject oJsonPro;
                        try {
                            // Only the first element's cbx_res decides success: on CBX_OK the
                            // whole array goes to llenaSpinner, otherwise its mensaje is shown. A
                            // missing key throws JSONException and gives the E-001 toast.
                            oJsonPro = data.getJSONObject(0);
                            if( oJsonPro.getString("cbx_res").equals("CBX_OK") ){
                                dataG = this.data;
                                llenaSpinner();
                            }else{
                                Toast.makeText(context, ""+oJsonPro.getString("mensaje"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.data != null) {
                        JSONObject oJsonPro;
                        try {
                            oJsonPro = data.getJSONObject(0);
                            // The server's mensaje is shown whatever cbx_res says; only CBX_OK
                            // closes the screen, so a rejected save leaves the form filled for
                            // another try.
                            Toast.makeText(context, ""+oJsonPro.getString("mensaje"), Toast.LENGTH_LONG).show();
                            if( oJsonPro.getString("cbx_res").equals( "CBX_OK" )  ){
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
            }
            super.onPostExecute(unused);
        }
    }
}
