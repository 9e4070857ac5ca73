/*
 * Records a payment collection against an order. It loads the order, payment forms, terminals and
 * bank accounts from a web service, lets the user fill in and check the payment, attach up to
 * three photos, and sends the result with the device's coordinates. Every server call goes through
 * the inner CBXConeccion task, whose event number picks both the endpoint and the branch of
 * onPostExecute that handles the JSON reply. The replies fill shared arrays and the flag pagado,
 * which the spinner listeners, preGuarda and guarda later read by spinner position. A photo goes
 * from dispatchTakePictureIntent through the camera or gallery to onActivityResult and subeFoto,
 * and the returned id lands in idFoto. Saving runs preGuarda's checks, then for payment forms 1,
 * 2, 4, 5, 6 and 9 a server check of the reference number (event 7), before guarda sends event 4,
 * which closes the screen on success.
 */
package com.valbedex.biosim;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obvenix.cbxGraphics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arrays below are indexed by spinner position and are filled only when the matching server
 * reply arrives, so any code that reads them assumes that reply has already been handled.
 */
public class CapturaValidacion extends Activity {

    private FloatingActionButton boton2;
    /**
     * Stays "0" unless the launching intent carries an order id of 0, in which case onCreate takes
     * it from the "pedido" extra; it is sent with the order, photo and save requests.
     */
    private String pedido="0";
    private FloatingActionButton boton1;
    private String nombreS="";
    private File newFile;
    /**
     * Request code for the camera capture; the gallery pick uses the literal 2, and
     * onActivityResult tells the two apart by these values.
     */
    private int TAKE_PICTURE=1;
    /**
     * tipo is 1 in order-id mode and becomes 2 when onCreate sees an order id of 0. pagado is 0 or
     * 1 as set by the order reply (event 2); when it is 1, preGuarda does not demand an amount and
     * asks for the receipt photo instead of the payment proof.
     */
    private int tipo=1,pagado=0;
    private CheckBox chk;
    private String idorden="0";
    private Uri uriFTP,contentUri;
    private FileDescriptor fd;
    private TextView btnFecha;
    private EditText etCobro;
    /**
     * Photo ids from the upload replies, indexed by the FOTO_PEDIDO_* constants 1 to 3; "0" means
     * no photo has been uploaded for that slot yet, and guarda sends the value as is.
     */
    private String[] idFoto = {"0","0","0","0"};
    private ImageButton imagebutton1,imagebutton2;
    private int ordenint,fpago;

    private DatePickerDialog datePickerDialog;

    private SimpleDateFormat dateFormatter,dateFormatter2;
    /**
     * Starts as the current date and time; the date picker overwrites the day and sets the time to
     * 00:00, and guarda sends it as the payment date.
     */
    private Calendar dateSelected=Calendar.getInstance();

    /**
     * CBX_us is the user id from the intent and goes with the requests; CBX_FOTO is the
     * destination path of the chosen photo's copy, set before the camera or gallery opens and read
     * in onActivityResult.
     */
    private String CBX_us="0",acc="",CBX_FOTO="demo.png";
    private Uri uriGeneral;
    private Spinner spinner,spinnerTerminal,spinnerCuentaBancaria;
    /**
     * Labels for the spinners. listFP, listCta and listTerT are only appended to here, so each
     * reply adds its rows to whatever the list already holds.
     */
    List<String> listFP = new ArrayList<String>();
    List<String> listCta = new ArrayList<String>();
    List<String> listTerT = new ArrayList<String>();
    List<String> listTer = new ArrayList<String>();
    /**
     * Parallel arrays: arrayFP[i] is the payment-form id for row i of the payment spinner,
     * arrayCta[i] the account id for row i of the account spinner, arrayTerT/arrayTerCta every
     * terminal with its account id, and arrayTer the filtered terminals now shown.
     */
    private int[] arrayFP,arrayTerCta;
    private String[] arrayTer,arrayCta,arrayTerT;
    /**
     * CUAL_FOTO records which photo is being taken and is read again when the upload reply
     * arrives. The FOTO_PEDIDO_* values also serve as idFoto indices, and WS_GUARDA_COBRO and
     * WS_VALIDA_NAUT are the event numbers 4 and 7 that CBXConeccion dispatches on.
     */
    private int CUAL_FOTO=0,FOTO_PEDIDO_PAGO=1,FOTO_PEDIDO_SNIP_INE=2,FOTO_PEDIDO_SNIP_OTRO=3,WS_GUARDA_COBRO=4,WS_VALIDA_NAUT=7;

    /**
     * Updates are requested no more than once a second and only after a move of at least 10
     * metres; each update overwrites latitud and longitud.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    private static final long MIN_TIME_BW_UPDATES = 1000 * 1; // 1 Second
    protected LocationManager mLocationManager;
    private String provider;
    private Location mLastLocation;
    /**
     * 0.0 means no fix yet. preGuarda treats a zero in either coordinate as missing and will not
     * save without a fresh one.
     */
    private double latitud=0.0,longitud=0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captura_validacion);
        // The extras must contain "id", "acc" and "idorden", and idorden must parse as an integer,
        // or Integer.parseInt throws before the screen is set up.
        CBX_us = getIntent().getExtras().getString("id");
        acc = getIntent().getExtras().getString("acc");
        idorden = getIntent().getExtras().getString("idorden");
        ordenint = Integer.parseInt(idorden);
        // An order id of 0 switches to the other mode: the order is named by the "pedido" extra,
        // tipo becomes 2 and acc is forced to "normal".
        if(ordenint==0){
            try{
                pedido = getIntent().getExtras().getString("pedido");
                tipo=2;
                acc="normal";
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Runs after the extras are read because the requests it builds carry CBX_us, idorden,
        // tipo, pedido and acc.
        obtenDatos();
        etCobro =(EditText)findViewById(R.id.etValidacionCobro);
        chk=(CheckBox)findViewById(R.id.chkValidaSNIP);
        // Unticking hides the extra section and empties the observations field, so guarda sends an
        // empty "obs" unless the box is ticked.
        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout lyd = (LinearLayout)findViewById(R.id.lyValidaDataSNIPL);
                if(isChecked) lyd.setVisibility(View.VISIBLE);
                else {
                    lyd.setVisibility(View.GONE);
                    ((EditText)findViewById(R.id.etValidacionObs)).setText("");
                }
            }
        });
        imagebutton1=(ImageButton)findViewById(R.id.ibValidaSNIPF1);
        imagebutton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String timeStamp = System.currentTimeMillis()+"";
                // The name joins a prefix, the user id and the current milliseconds; user "15" at
                // 1234 ms gives "F_SNIP_INE_151234.png". CUAL_FOTO is set before capture so the
                // upload reply stores the id in the right idFoto slot.
                nombreS = "F_SNIP_INE_"+CBX_us+timeStamp+".png";
                Log.d("CBXWS","Nombre generado para foto SNIP INE:"+nombreS);
                CUAL_FOTO=FOTO_PEDIDO_SNIP_INE;
                capturaFoto();
            }
        });
        imagebutton2=(ImageButton)findViewById(R.id.ibValidaSNIPF2);
        imagebutton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String timeStamp = System.currentTimeMillis()+"";
                // Same naming as the first button with the "F_SNIP_OTRO_" prefix; the uploaded id
                // goes to idFoto[FOTO_PEDIDO_SNIP_OTRO].
                nombreS = "F_SNIP_OTRO_"+CBX_us+timeStamp+".png";
                Log.d("CBXWS","Nombre generado para foto SNIP INE:"+nombreS);
                CUAL_FOTO=FOTO_PEDIDO_SNIP_OTRO;
                capturaFoto();
            }
        });
        boton1=(FloatingActionButton)findViewById(R.id.fabSubeFoto);
        boton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String timeStamp = System.currentTimeMillis()+"";
                // For user "15" at 1234 ms the name is "F151234.png"; its id fills
                // idFoto[FOTO_PEDIDO_PAGO], the only photo preGuarda demands.
                nombreS = "F"+CBX_us+timeStamp+".png";
                Log.d("CBXWS","Nombre generado para foto comprobante de pago:"+nombreS);
                CUAL_FOTO=FOTO_PEDIDO_PAGO;
                capturaFoto();
            }

        });
        boton2=(FloatingActionButton)findViewById(R.id.fabGuarda);
        boton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                preGuarda();
            }
        });
        btnFecha = (TextView) findViewById(R.id.tvFechaComprobante);
        btnFecha.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // datePickerDialog is built by preparaDatePicker later in onCreate, which finishes
                // before any click is delivered.
                datePickerDialog.show();
            }
        });
        preparaDatePicker();
        // requestPermissions only shows the prompt and the answer arrives later, so on a first run
        // the check below still sees no grant and location setup is skipped for this launch.
        askPermissions();
        //Obtenemos la posicion geografica
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Coarse accuracy with no altitude or bearing; passing true to getBestProvider limits the
        // choice to enabled providers.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        provider = mLocationManager.getBestProvider(criteria, true);
        // Goes on if either the fine or the coarse permission is granted; with neither it shows a
        // notice and returns, leaving only the lookup that preGuarda makes on demand.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this,"Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.",Toast.LENGTH_LONG).show();
            return;
        } else {
            // Registers the listener, then seeds the coordinates from the last known network fix
            // so a value may exist before the first update.
            mLocationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListener);
            obtenCoordenadasRecientes();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener so the location service stops calling into the destroyed
        // activity.
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    /**
     * Copies every reported position into latitud and longitud; the other callbacks only log the
     * current values.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
            latitud = location.getLatitude();
            longitud = location.getLongitude();
            Log.d("CBX_debug", "LManager (" + latitud + "," + longitud+ ")");
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("CBX_debug","LManager CH ("+latitud+","+longitud+")");
        }
        public void onProviderEnabled(String provider) {
            Log.d("CBX_debug","LManager EN ("+latitud+","+longitud+")");
        }
        public void onProviderDisabled(String provider) {
            Log.d("CBX_debug","LManager DIS ("+latitud+","+longitud+")");
        }
    };

    /**
     * Returns true only when the network provider has a cached fix, which it copies into
     * latitud/longitud. With no location manager, no permission or no cached fix it returns false
     * and leaves the coordinates unchanged.
     */
    private boolean obtenCoordenadasRecientes(){
        if(mLocationManager!=null) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Para continuar debes dar acceso a los permisos de geolocalizacion a la aplicacion.", Toast.LENGTH_LONG).show();
                return false;
            } else {
                Location l = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (l != null) {
                    latitud = l.getLatitude();
                    longitud = l.getLongitude();
                    Log.d("CBX_debug", "Arrancamos con coordenadas :O (" + latitud + "," + longitud + ")");
                    return true;
                }
            }
        }
        return  false;
    }

    /**
     * Starts four loading requests: order data (event 2), payment forms (3), terminals (5) and
     * bank accounts (6). AsyncTask.execute runs tasks one at a time in the order submitted, so
     * replies are handled in that order and, when the earlier requests succeed, the account
     * listener of event 6 finds the arrays from events 3 and 5 already set.
     */
    private void obtenDatos(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso","loadPedidos"));
        parametros.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("idrem",""+idorden));
        parametros.add(new AbstractMap.SimpleEntry("tipo",""+tipo));
        parametros.add(new AbstractMap.SimpleEntry("pedido",""+pedido));
        parametros.add(new AbstractMap.SimpleEntry("acc",""+acc));
        CBXConeccion cbxC = new CBXConeccion(CapturaValidacion.this,parametros,"Cargando...",2,true);
        cbxC.execute();
        // execute() runs onPreExecute at once on this thread, so the first task's URL is already
        // built when the same list gains a second "acc" entry; the payment-form request carries
        // both acc values in this order.
        parametros.add(new AbstractMap.SimpleEntry("acc","formasPago"));
        CBXConeccion cbxFP = new CBXConeccion(CapturaValidacion.this,parametros,"Cargando...",3,true);
        cbxFP.execute();

        List<AbstractMap.SimpleEntry> parametros2 = new ArrayList<AbstractMap.SimpleEntry>();
        parametros2.add(new AbstractMap.SimpleEntry("proceso","loadTerminales"));
        parametros2.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        parametros2.add(new AbstractMap.SimpleEntry("idrem",""+idorden));
        CBXConeccion cbxT = new CBXConeccion(CapturaValidacion.this,parametros2,"Cargando...",5,true);
        cbxT.execute();

        List<AbstractMap.SimpleEntry> parametros3 = new ArrayList<AbstractMap.SimpleEntry>();
        parametros3.add(new AbstractMap.SimpleEntry("proceso","loadCuentasBancarias"));
        parametros3.add(new AbstractMap.SimpleEntry("usuario",""+CBX_us));
        parametros3.add(new AbstractMap.SimpleEntry("idrem",""+idorden));
        CBXConeccion cbxCta = new CBXConeccion(CapturaValidacion.this,parametros3,"Cargando...",6,true);
        cbxCta.execute();
    }

    /**
     * "dd MMM yyyy" is the format for the on-screen label and "yyyy-MM-dd" the one guarda sends.
     * The dialog opens on dateSelected's day, and the label shows today until the user picks
     * another date.
     */
    private void preparaDatePicker(){
        dateFormatter = new SimpleDateFormat("dd MMM yyyy");
        dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd");
        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker and Calendar both count months from 0, so monthOfYear passes straight
                // through; hour and minute become 0 while seconds and milliseconds keep their
                // earlier values.
                dateSelected.set(year, monthOfYear, dayOfMonth,0,0);
                btnFecha.setText(dateFormatter.format(dateSelected.getTime()));
            }
        },dateSelected.get(Calendar.YEAR), dateSelected.get(Calendar.MONTH), dateSelected.get(Calendar.DAY_OF_MONTH));
        btnFecha.setText(dateFormatter.format(dateSelected.getTime()));
    }

    /**
     * Rebuilds the terminal spinner for the selected bank account. It needs arrayTerT and
     * arrayTerCta from the terminals reply (event 5) and arrayCta from the accounts reply (event
     * 6), and is called from the account spinner's listener.
     */
    private void actualizaComboTerminales(){
        int ccta=0;
        try {
            // ArrayAdapter item ids equal positions, so this is the selected row index into
            // arrayCta. If anything fails here ccta stays 0, which selects the terminals with no
            // account.
            int posc = Integer.parseInt(""+spinnerCuentaBancaria.getSelectedItemId());
            ccta = Integer.parseInt(arrayCta[posc]);
        }catch(Exception ee){
            ee.printStackTrace();
        }
        int i=0,csi=0,cd=0;
        // csi counts terminals tied to the selected account and cd those with account 0. With
        // arrayTerCta {5,0,5,7}: ccta 5 gives csi 2, cd 1; ccta 3 gives csi 0, cd 1.
        for(i=0;i<arrayTerT.length;i++){
            cd = arrayTerCta[i]==0?cd+1:cd;
            if(ccta==arrayTerCta[i])
                csi++;
        }
        // If the account has its own terminals, only those are shown; otherwise the terminals with
        // account 0 are. In the example, ccta 5 shows rows 0 and 2 and ccta 3 shows only row 1. If
        // neither kind exists the spinner is empty and preGuarda reads the terminal as "".
        arrayTer = new String[csi>0?csi:cd];
        listTer = new ArrayList<String>();
        int ca=0;
        for(i=0;i<arrayTerT.length;i++){
            // Same test as the counting loop, so ca ends equal to arrayTer's length and never runs
            // past it.
            if( (csi>0 && ccta==arrayTerCta[i]) || (csi==0 && arrayTerCta[i]==0) ) {
                arrayTer[ca] = arrayTerT[i];
                listTer.add(arrayTerT[i]);
                ca++;
            }
        }
        // A new adapter replaces the old list each time, so the terminal selection starts again at
        // the first row, or none when the list is empty.
        spinnerTerminal = (Spinner)findViewById(R.id.spValidacionTerminal);
        ArrayAdapter<String> adapterTer = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listTer);
        adapterTer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTerminal.setAdapter(adapterTer);
        spinnerTerminal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void capturaFoto(){
        dispatchTakePictureIntent(nombreS);
    }

    /**
     * The camera writes into a temp file in the app's own Pictures directory; CBX_FOTO is the
     * later destination in the shared Pictures directory under the generated name, where
     * onActivityResult copies the capture.
     */
    private void fotoDeCamara( String nombreFoto ){
        CBX_FOTO = Environment.getExternalStorageDirectory()+"/Pictures/"+nombreFoto;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File tempFile = null;
        newFile=null;
        Context context = this;
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // createTempFile uses nombreFoto as a prefix and adds random characters and ".jpg", so
            // the temp name differs from nombreS. Failing to create it shows a message and returns
            // before the camera opens.
            tempFile = File.createTempFile(nombreFoto,".jpg",storageDir);
            newFile = tempFile;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Fallo al acceder al dispositivo", Toast.LENGTH_SHORT).show();
            return;
        }
        uriFTP = Uri.fromFile(tempFile);
        // The camera app needs a content URI. The authority is the package name plus ".provider"
        // and must match a FileProvider declared in the manifest, or getUriForFile throws.
        Uri photoURI = FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".provider",
                newFile);
        Log.d("CBX_debug",photoURI.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // The result returns to onActivityResult with TAKE_PICTURE; newFile still points at the
        // temp file so that handler can copy it.
        startActivityForResult(intent, TAKE_PICTURE);
    }

    /**
     * Sets the copy destination and opens the picker on external images; the choice returns to
     * onActivityResult with request code 2.
     */
    private void fotoDeGaleria(String nombreFoto){
        CBX_FOTO = Environment.getExternalStorageDirectory()+"/Pictures/"+nombreFoto;
        try{
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 2);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this,"Ocurrio un error al seleccionar la foto",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a media content URI into a file path by reading the DATA column of the first row; the
     * activity manages the cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri,projection,null,null,null);
        startManagingCursor(cursor);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Copies the whole source in one transfer, overwriting dst; the channels are closed even if
     * dst cannot be opened or the transfer throws.
     */
    private void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Asks whether the photo comes from the camera (item 0) or the gallery (item 1). The dialog
     * cannot be closed with back or an outside touch, only by a choice or by Cancel, which takes
     * no photo.
     */
    private void dispatchTakePictureIntent(final String nombreFoto) {
        final String[] items = {"Camara","Galeria"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Origen de la foto").setCancelable(false)
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        if(id==0)
                            fotoDeCamara(nombreFoto);
                        else if(id==1)
                            fotoDeGaleria(nombreFoto);
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Uploads the photo named nombreS as event 1, with CUAL_FOTO naming the slot it fills. uriFTP
     * and nombreS are read from the activity when the background step runs, not when this method
     * is called.
     */
    private void subeFoto(){
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("id",""+CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("idorden",""+idorden));
        parametros.add(new AbstractMap.SimpleEntry("archivo",""+nombreS));
        parametros.add(new AbstractMap.SimpleEntry("pagado",""+pagado));
        parametros.add(new AbstractMap.SimpleEntry("tipo",""+tipo));
        parametros.add(new AbstractMap.SimpleEntry("pedido",""+pedido));
        parametros.add(new AbstractMap.SimpleEntry("cualFoto",""+CUAL_FOTO));
        CBXConeccion cbx = new CBXConeccion(CapturaValidacion.this,parametros,"Subiendo foto espere...",1,true);
        cbx.execute();
    }

    /**
     * Checks the form, then either saves directly or first asks the server to check the reference
     * number (event 7), whose reply calls guarda. Each failed check shows one message and stops;
     * the order is coordinates, amount, terminal, card digits, photo, reference number.
     */
    private void preGuarda(){
        String cbo = etCobro.getEditableText().toString();
        // Spinner item ids equal positions, so this maps the selected row to its payment-form id
        // through arrayFP; it needs the payment-forms reply to have arrived.
        int fp = Integer.parseInt(""+spinner.getSelectedItemId());
        fp = arrayFP[fp];
        String naut = ((EditText) findViewById(R.id.etValidacionNumAut)).getEditableText().toString();
        int terpos = spinnerTerminal.getSelectedItemPosition();
        // arrayTer only exists after actualizaComboTerminales has run, which happens through the
        // account spinner listener. An account with no terminals leaves nothing selected, so ter
        // is "".
        String ter = terpos<0 ? "" : arrayTer[terpos];
        String fdt = ((EditText) findViewById(R.id.etValidacion4DT)).getEditableText().toString();
        int idt=0;
        //VALIDAMOS LOS CAMPOS ANTES DE GUARDAR
        if(latitud==0.0 || longitud==0.0) if(!obtenCoordenadasRecientes()){
            Toast.makeText(this, "No contamos con coordenadas asegurate de tener el GPS encendido", Toast.LENGTH_LONG).show();
            return;
        }
        // A non-numeric entry leaves idt at 0, which the card-digit check below rejects.
        try{
            idt = Integer.parseInt(fdt);
        }catch (NumberFormatException nfe){

        }
        // The amount is required only when the order is not already paid (pagado 0).
        if(pagado!=1 && cbo.isEmpty()){
            Toast.makeText(this,"Ingrese el monto del cobro",Toast.LENGTH_SHORT).show();
        }else if ( (fp==1 || fp==2) && ter.equals("")) {
            Toast.makeText(this, "Debe seleccionar la terminal de cobro", Toast.LENGTH_SHORT).show();
        } else if ( (fp==1 || fp==2 || fp==9) && ( fdt.equals("") || fdt.length()!=4 || idt==0 ) ) {
            Toast.makeText(this, "Ingrese los últimos cuatro dígitos de la tarjeta", Toast.LENGTH_SHORT).show();
        } else if( fp!=3 && idFoto[FOTO_PEDIDO_PAGO].equals("0")) {
            if(pagado==1) Toast.makeText(this, "Ingrese la foto del acuse de recibo", Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, "Ingrese la foto del comprobante de pago", Toast.LENGTH_SHORT).show();
        } else {
            // Forms 1, 2, 4, 5, 6 and 9 also need a reference number, asked for as
            // "Movimiento/Folio/Ref" for 4 to 6 and as an authorization number otherwise, and go
            // through the server check; any other form saves at once.
            if( fp==1 || fp==2 || fp==4 || fp==5 || fp==6 || fp==9){
                if(naut.equals(""))
                    if(fp==4 || fp==5 || fp==6 )
                        Toast.makeText(this,"Ingrese el Movimiento/Folio/Ref",Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this,"Ingrese el número de autorización",Toast.LENGTH_SHORT).show();
                else {
                    List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
                    parametros.add(new AbstractMap.SimpleEntry("proceso", "validaNumeroDeAprobacionEnCobroDePedidos"));
                    parametros.add(new AbstractMap.SimpleEntry("naut", naut));
                    // Saving continues in onPostExecute event 7, which calls guarda only for a
                    // CBX_OK reply whose "res" is "ok".
                    CBXConeccion cbxV = new CBXConeccion(CapturaValidacion.this, parametros, "Validando número de aprobación...", WS_VALIDA_NAUT, true);
                    cbxV.execute();
                }
            } else
                guarda();
        }
    }

    /**
     * Reads every field again at send time and posts event 4 with the account id, the date in
     * yyyy-MM-dd form, the three photo ids and the current coordinates.
     */
    private void guarda(){
        // The account spinner's item id equals its row, so this looks up the selected account's id
        // in arrayCta.
        String cta = arrayCta[Integer.parseInt(""+spinnerCuentaBancaria.getSelectedItemId())];
        String cbo = etCobro.getEditableText().toString();
        String naut = ((EditText) findViewById(R.id.etValidacionNumAut)).getEditableText().toString();
        int terpos = spinnerTerminal.getSelectedItemPosition();
        String ter = terpos<0 ? "" : arrayTer[terpos];
        String fdt = ((EditText) findViewById(R.id.etValidacion4DT)).getEditableText().toString();
        // Sends "1" or "0" for the checkbox; the two extra photo ids go as idfb2/idfb3 and stay
        // "0" if nothing was uploaded.
        String snip = ((CheckBox) findViewById(R.id.chkValidaSNIP)).isChecked()?"1":"0";
        String obs = ((EditText) findViewById(R.id.etValidacionObs)).getEditableText().toString();
        int fp = Integer.parseInt(""+spinner.getSelectedItemId());
        fp = arrayFP[fp];

        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "guardaValidacionIngresos"));
        parametros.add(new AbstractMap.SimpleEntry("us", "" + CBX_us));
        parametros.add(new AbstractMap.SimpleEntry("irem", "" + idorden));
        parametros.add(new AbstractMap.SimpleEntry("fpag", "" + fp));
        parametros.add(new AbstractMap.SimpleEntry("cta", "" + cta));
        parametros.add(new AbstractMap.SimpleEntry("abo", "" + cbo));
        parametros.add(new AbstractMap.SimpleEntry("naut", "" + naut));
        parametros.add(new AbstractMap.SimpleEntry("ter", "" + ter));
        parametros.add(new AbstractMap.SimpleEntry("4dt", "" + fdt));
        parametros.add(new AbstractMap.SimpleEntry("idf", "" + idFoto[FOTO_PEDIDO_PAGO]));
        parametros.add(new AbstractMap.SimpleEntry("idfb2", "" + idFoto[FOTO_PEDIDO_SNIP_INE]));
        parametros.add(new AbstractMap.SimpleEntry("idfb3", "" + idFoto[FOTO_PEDIDO_SNIP_OTRO]));
        parametros.add(new AbstractMap.SimpleEntry("pagado", "" + pagado));
        parametros.add(new AbstractMap.SimpleEntry("snip", snip));
        parametros.add(new AbstractMap.SimpleEntry("obs", "" + obs));
        parametros.add(new AbstractMap.SimpleEntry("fop", "" + dateFormatter2.format(dateSelected.getTime())));
        parametros.add(new AbstractMap.SimpleEntry("tipo", "" + tipo));
        parametros.add(new AbstractMap.SimpleEntry("pedido","" + pedido));
        parametros.add(new AbstractMap.SimpleEntry("latitud","" + latitud));
        parametros.add(new AbstractMap.SimpleEntry("longitud","" + longitud));

        // On a CBX_OK reply event 4 closes the activity; the server's message is shown either way.
        CBXConeccion cbx = new CBXConeccion(CapturaValidacion.this, parametros, "Guardando...", WS_GUARDA_COBRO, true);
        cbx.execute();
    }

    /**
     * Handles both photo sources, TAKE_PICTURE (1) and the gallery's 2. Each path copies the image
     * to CBX_FOTO, runs redimensionaImagen on it with 1024 by 768, points uriFTP at the copy and
     * starts the upload. A cancelled or failed activity shows the result code and uploads nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK) {
            if (requestCode == TAKE_PICTURE) {
                try {
                    // The camera photo is copied to CBX_FOTO and resized; that copy is uploaded,
                    // as in the gallery branch.
                    File nfx = new File(CBX_FOTO);
                    copyFile(newFile, nfx);
                    try {
                        cbxGraphics g = new cbxGraphics();
                        // A failure here is only logged, and the upload below still goes ahead.
                        g.redimensionaImagen(nfx,1024, 768, g.cbx_JPG);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("CBX_debug", "No redimensiono");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                uriFTP = Uri.fromFile(new File(CBX_FOTO));
                subeFoto();
            } else if(requestCode == 2 && data != null) {
                File sfx = new File(CBX_FOTO);
                try {
                    copyFile(new File(getPath(data.getData())), sfx);
                    try{
                        cbxGraphics g = new cbxGraphics();
                        g.redimensionaImagen(sfx,1024, 768, g.cbx_JPG);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("CBX_debug", "No redimensiono");
                    }
                } catch (IOException e){
                    e.printStackTrace();
                    Toast.makeText(this,"Error al copiar archivo... "+e.getMessage(),Toast.LENGTH_LONG).show();
                }
                // From here on newFile and uriFTP both refer to the copy at CBX_FOTO.
                newFile = sfx;
                uriFTP = Uri.fromFile(sfx);
                subeFoto();
            } else
                Toast.makeText(this,"Resultado no reconocido "+requestCode,Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this,"Ocurrio un error "+resultCode,Toast.LENGTH_LONG).show();
    }

    /**
     * Asks for storage, camera and both location permissions in one prompt under request code 200;
     * the answer is not waited for.
     */
    protected void askPermissions() {
        String[] permissions = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE","android.permission.CAMERA",
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"};
        int requestCode = 200;
        requestPermissions(permissions, requestCode);
    }

    /**
     * One server request: onPreExecute builds a query-string URL from the parameter list,
     * doInBackground passes it with the activity's photo fields to ConectorHttpFTP, and
     * onPostExecute dispatches on evento. Each reply is a JSONArray whose first object holds
     * "cbx_res", "CBX_OK" on success; list replies use every object in the array as a row.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void> {
        /**
         * url is the photo endpoint that event 1 uses; onPreExecute puts url2 in its place for
         * every other event.
         */
        private String url,url2;
        private List<AbstractMap.SimpleEntry> parametros;
        private JSONArray data;
        private ProgressDialog pd;
        private Context context;
        private String mensaje;
        private int evento=0;
        private boolean visible=false;

        /*
            1- subir foto
            2- datos del pedido
            3- formas de pago
            4- guardar cobro
            5- terminales
            6- cuentas bancarias
            7- validar numero de aprobacion
         */
        public CBXConeccion(Context context, List<AbstractMap.SimpleEntry> p, String msj,int ev,boolean visible) {
            url = "https://erp.example/ws/cliente/wsFoto.php?";
            url2 = "https://erp.example/ws/cliente/ws.php?";
            parametros = p;
            // The progress dialog is built with the given context even when visible is false, but
            // it is shown and dismissed only when visible is true.
            pd = new ProgressDialog(context);
            this.context = context;
            this.mensaje = msj;
            this.visible = visible;
            evento = ev;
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
            // Event 1 keeps the photo endpoint; events 2 to 7 use the general one.
            if(evento>1) url = url2;
            // Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&", the
            // first with none; [proceso, loadTerminales] and [usuario, 15] give
            // "proceso=loadTerminales&usuario=15". A pair that fails to encode is left out.
            for (int i = 0; i < parametros.size(); i++) {
                try {
                    if (i == 0)
                        url += URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                    else
                        url += "&" + URLEncoder.encode("" + parametros.get(i).getKey(), "UTF-8") + "=" + URLEncoder.encode("" + parametros.get(i).getValue(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d("CBXWS","P:"+url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            ConectorHttpFTP c = new ConectorHttpFTP(url);
            try {
                // A failed call is only logged and data stays null; each event branch below checks
                // for that.
                data = c.execute(uriFTP,nombreS,CBX_us,evento);
            }catch (Exception e){
                Log.d("CBXWS","FALLO"+e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Returns before touching any view once the activity is destroyed, so the progress
            // dialog is not dismissed either.
            if (isDestroyed()) return;
            if(visible) pd.dismiss();
            switch (evento){
                //RECIBIMOS LOS ID DE LAS FOTOS
                case 1:
                    // Photo upload: stores the returned "idf" in the slot given by CUAL_FOTO as it
                    // stands when the reply arrives, and colours the button of an extra photo that
                    // succeeded; the payment photo's button is left as is.
                    if(data!=null) {
                        try {
                            JSONObject jo = data.getJSONObject(0);
                            if (jo.getString("cbx_res").equals("CBX_OK") ) {
                                idFoto[CUAL_FOTO]=jo.getString("idf");
                                if(CUAL_FOTO!=FOTO_PEDIDO_PAGO){
                                    int color = Color.parseColor("#42C77E");
                                    if(CUAL_FOTO==FOTO_PEDIDO_SNIP_INE){
                                        findViewById(R.id.ibValidaSNIPF1).setBackgroundColor(color);
                                    } else if(CUAL_FOTO==FOTO_PEDIDO_SNIP_OTRO) {
                                        findViewById(R.id.ibValidaSNIPF2).setBackgroundColor(color);
                                    }

                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(context,"Data es null",Toast.LENGTH_LONG).show();
                    break;
                //RECIBIMOS LAS ORDENES
                case 2:
                    // Order data: fills the summary fields and pre-fills the amount with the
                    // balance stripped of commas, so "1,250.00" becomes "1250.00".
                    if(data!=null) {
                        try {
                            JSONObject jo = data.getJSONObject(0);
                            if (jo.getString("cbx_res").equals("CBX_OK") ) {
                                ((TextView)findViewById(R.id.tvValidaPedido)).setText(jo.getString("np"));
                                ((TextView)findViewById(R.id.tvValidaCliente)).setText(jo.getString("cl"));
                                ((TextView)findViewById(R.id.tvValidaTipoCliente)).setText(jo.getString("tp"));
                                ((TextView)findViewById(R.id.tvValidaImporte)).setText(jo.getString("imp"));
                                ((TextView)findViewById(R.id.tvValidaGEnvio)).setText(jo.getString("gasenv"));
                                ((TextView)findViewById(R.id.tvValidaSaldo)).setText(jo.getString("sa"));
                                ((TextView)findViewById(R.id.etValidacionCobro)).setText(jo.getString("sa").replace(",",""));
                                // A non-zero "rchz" or a positive "san" sets pagado to 0 and shows
                                // lyContraEntrega; otherwise pagado is 1 and lyPagado is shown
                                // instead.
                                if(jo.getInt("rchz")!=0 || jo.getDouble("san")>0){
                                    findViewById(R.id.lyContraEntrega).setVisibility(View.VISIBLE);
                                    findViewById(R.id.lyPagado).setVisibility(View.GONE);
                                    pagado=0;
                                }else{
                                    findViewById(R.id.lyContraEntrega).setVisibility(View.GONE);
                                    findViewById(R.id.lyPagado).setVisibility(View.VISIBLE);
                                    pagado=1;
                                }
                            }else
                                Toast.makeText(context,""+jo.getString("mensaje"),Toast.LENGTH_LONG).show();
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 3:
                    if(data!=null) {
                        try {
                            JSONObject jo = data.getJSONObject(0);
                            if (jo.getString("cbx_res").equals("CBX_OK") ) {
                                // Payment forms: row i gets the label "no" and arrayFP[i] gets
                                // "id". The default row is one whose id equals its own "fpag", and
                                // if several match the last one wins.
                                int np = this.data.length();
                                arrayFP = new int[np];
                                int fpDef=0;
                                for(int i=0;i<np;i++){
                                    JSONObject obo = this.data.getJSONObject(i);
                                    listFP.add(obo.getString("no"));
                                    arrayFP[i] = obo.getInt("id");
                                    if( arrayFP[i]==obo.getInt("fpag") ) fpDef = i;
                                }
                                spinner = (Spinner)findViewById(R.id.spValidaFPago);
                                ArrayAdapter<String> adapterFP = new ArrayAdapter<String>(CapturaValidacion.this, android.R.layout.simple_spinner_item, listFP);
                                adapterFP.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setAdapter(adapterFP);
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        Log.d("CBX","fpag="+arrayFP[position]);
                                        int fp = arrayFP[position];
                                        // Forms 1, 2 and 9 show the card and extra-data sections
                                        // with an approval-number label; forms 4 to 6 show only
                                        // the extra data with a reference label; any other form
                                        // hides both and clears the reference and card digits, so
                                        // old values are not sent.
                                        if( fp==1 || fp==2 || fp==9 ) {
                                            findViewById(R.id.lyValidaDataTarjeta).setVisibility(View.VISIBLE);
                                            findViewById(R.id.lyOtrosDatos).setVisibility(View.VISIBLE);
                                            ((TextView)findViewById(R.id.tvValidaNumAutL)).setText("No. Aprobación:");
                                        } else if( fp==4 || fp==5 || fp==6 ) {
                                            findViewById(R.id.lyValidaDataTarjeta).setVisibility(View.GONE);
                                            findViewById(R.id.lyOtrosDatos).setVisibility(View.VISIBLE);
                                            ((TextView)findViewById(R.id.tvValidaNumAutL)).setText("Movimiento/Folio/Ref:");
                                        } else {
                                            findViewById(R.id.lyValidaDataTarjeta).setVisibility(View.GONE);
                                            findViewById(R.id.lyOtrosDatos).setVisibility(View.GONE);
                                            ((EditText) findViewById(R.id.etValidacionNumAut)).setText("");
                                            ((EditText) findViewById(R.id.etValidacion4DT)).setText("");
                                        }
                                        // Each payment change resets the terminal to its first
                                        // row, and the account to row 0 for form 8 or row 1
                                        // otherwise; when the account row changes, its listener
                                        // rebuilds the terminal list.
                                        if( spinnerTerminal != null ) spinnerTerminal.setSelection(0);
                                        //Seleccionar cuenta de pago depende forma de pago seleccioanda
                                        if( spinnerCuentaBancaria != null ) {
                                            int poscb = (fp==8)?0:1;
                                            spinnerCuentaBancaria.setSelection(poscb);
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });
                                // Selecting the default row lets the listener above set the
                                // sections for that form.
                                spinner.setSelection(fpDef);
                            }else
                                Toast.makeText(context,""+jo.getString("mensaje"),Toast.LENGTH_LONG).show();
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 4:
                    if(data!=null){
                        try {
                            JSONObject jo = data.getJSONObject(0);
                            if (jo.getString("cbx_res").equals("CBX_OK") )
                                finish();
                            Toast.makeText(context,""+jo.getString("mensaje"),Toast.LENGTH_LONG).show();
                        } catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(context,"Data es null",Toast.LENGTH_LONG).show();
                    break;
                case 5:
                    if(data!=null) {
                        try {
                            JSONObject jo = data.getJSONObject(0);
                            if (jo.getString("cbx_res").equals("CBX_OK") ) {
                                // Terminals: keeps every name "nu" with its account id "cta" in
                                // parallel arrays. No spinner is built here;
                                // actualizaComboTerminales fills the terminal spinner per account.
                                int nt = this.data.length();
                                arrayTerT = new String[nt];
                                arrayTerCta = new int[nt];
                                for(int i=0;i<nt;i++){
                                    JSONObject obo = this.data.getJSONObject(i);
                                    listTerT.add(obo.getString("nu"));
                                    arrayTerT[i] = obo.getString("nu");
                                    arrayTerCta[i] = obo.getInt("cta");
                                }
                            }else
                                Toast.makeText(context,""+jo.getString("mensaje"),Toast.LENGTH_LONG).show();
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if(data!=null) {
                        try {
                            JSONObject jo = data.getJSONObject(0);
                            // Bank accounts: each row's label is "ncta" and "ba" joined by a
                            // space, and its "id" goes into arrayCta at the same position.
                            if (jo.getString("cbx_res").equals("CBX_OK") ) {
                                int np = this.data.length();
                                arrayCta = new String[np];
                                for(int i=0;i<np;i++){
                                    JSONObject obo = this.data.getJSONObject(i);
                                    listCta.add(obo.getString("ncta")+" "+obo.getString("ba"));
                                    arrayCta[i] = obo.getString("id");
                                }
                                spinnerCuentaBancaria = (Spinner)findViewById(R.id.spValidaCuentaBancaria);
                                ArrayAdapter<String> adapterCta = new ArrayAdapter<String>(CapturaValidacion.this, android.R.layout.simple_spinner_item, listCta);
                                adapterCta.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerCuentaBancaria.setAdapter(adapterCta);
                                spinnerCuentaBancaria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        int fp = Integer.parseInt(""+spinner.getSelectedItemId());
                                        fp = arrayFP[fp];
                                        // For forms 1, 2 and 9 an account with id "0" is not kept:
                                        // the selection jumps to row 1, which fires this listener
                                        // again. The terminal list is then rebuilt for the
                                        // selected account.
                                        if( (fp==1 || fp==2 || fp==9) && arrayCta[position].equals("0") ) spinnerCuentaBancaria.setSelection(1);
                                        actualizaComboTerminales();
                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });
                                // Row 1 is preselected, the same row the payment-form listener
                                // picks for every form except 8.
                                int defSelected=1;
                                spinnerCuentaBancaria.setSelection(defSelected);
                            }else
                                Toast.makeText(context,""+jo.getString("mensaje"),Toast.LENGTH_LONG).show();
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 7:
                    if(data!=null) {
                        try {
                            JSONObject jo = data.getJSONObject(0);
                            // Reference check: guarda runs only when "cbx_res" is "CBX_OK" and
                            // "res" is "ok"; otherwise the message includes the reply's "fo"
                            // value.
                            if (jo.getString("cbx_res").equals("CBX_OK") && jo.getString("res").equals("ok") ) {
                                guarda();
                            }else
                                Toast.makeText(context,"El número de aprobación ya está registrado en un cobro al pedido "+jo.getString("fo"),Toast.LENGTH_LONG).show();
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context,"Ocurrio un error al procesar la solicitud, E-001",Toast.LENGTH_LONG).show();
                        }
                    } else
                        Toast.makeText(context,"Data es null",Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            super.onPostExecute(result);
        }

    }
}
