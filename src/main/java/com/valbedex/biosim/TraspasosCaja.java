/*
 * Builds a form that sends a transfer request from an origin caja to a destination caja belonging
 * to a chosen destination empresa. Setup starts a web-service load of the user's origin cajas.
 * Picking an origin loads the destination empresas, and picking an empresa loads the destination
 * cajas. Each reply reaches wsBack and is routed by request id to a handler that fills parallel
 * arrays and builds a selection dialog. Chosen ids live in fields where 0 means none, and each
 * upstream choice resets the choices below it. Registering validates those fields, asks for
 * confirmation, sends the request, and closes the screen if the reply reports CBX_OK.
 */
package com.valbedex.biosim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenix.CBXConeccion;
import com.obvenix.cbxActivity;

import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every web-service reply through the wsBack override, using the request id it passed to
 * CBXConeccion to tell the replies apart.
 */
public class TraspasosCaja extends cbxActivity {

  //De intent
  private String CBX_us;

  //Elementos de la vista
  private TextView tvCajaOrigen;
  private TextView tvEmpresaDestino;
  private TextView tvCajaDestino;
  private TextView tvSaldoOrigen;
  private TextView tvFechaOperacion;
  private EditText etConcepto;
  private EditText etMonto;
  private EditText etObservaciones;
  private Button btnRegistrar;

  //Arreglos para seleccion
  private int[] arEmpresaOrigenId;
  /**
   * Together with arEmpresaOrigenId, these origin arrays are parallel: index i in each describes
   * row i of the origin reply, and the index a dialog reports on click is used directly into them.
   * The destination pairs below follow the same pattern.
   */
  private int[] arCajaOrigenId;
  private String[] arCajaOrigenNo;
  private Double[] arSaldoOrigenSa;
  private String[] arSaldoOrigenNo;
  private int[] arEmpresaDestinoId;
  private String[] arEmpresaDestinoNo;
  private int[] arCajaDestinoId;
  private String[] arCajaDestinoNo;

  //Dialogos para seleccion
  private AlertDialog dialogCajaOrigen;
  /**
   * Set to null whenever the origin changes, so the empresa list from an earlier origin cannot be
   * shown before the new reply arrives.
   */
  private AlertDialog dialogEmpresaDestino;
  private AlertDialog dialogCajaDestino;

  //Seleccionados
  private int idCajaOrigen=0;
  /**
   * 0 means nothing chosen. The selection guards and registraTraspaso test for 0, so a row whose
   * real id is 0 would count as unselected.
   */
  private int idEmpresaOrigen=0;
  private int idEmpresaDestino=0;
  private int idCajaDestino=0;
  /**
   * Used only to choose the colour of the balance text; it is not checked against the amount
   * entered.
   */
  private double saldoOrigen=0;

  //Variables para manejo de fecha
  private SimpleDateFormat dateFormatter,dateFormatter2;
  private DatePickerDialog datePickerDialog;
  /**
   * Starts at the current moment. It also supplies the picker's initial day and its maximum date.
   */
  private Calendar dateSelected = Calendar.getInstance();

  //Constantes para servicios web
  private final int WS_CARGA_CAJAS_ORIGEN = 1;
  /**
   * Request ids handed to CBXConeccion and echoed back to wsBack. They must stay distinct, or a
   * reply would reach the wrong handler.
   */
  private final int WS_CARGA_EMPRESAS_DESTINO = 2;
  private final int WS_CARGA_CAJAS_DESTINO = 3;
  private final int WS_REGISTRA_TRASPASO = 4;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_traspasos_caja);
    // The launching intent must carry an "id" extra. It is sent as the "us" parameter on every
    // request.
    CBX_us = getIntent().getExtras().getString("id");
    fijaOrientacionDePantalla();
    // Must run before any origin selection, because the origin click handler writes to
    // tvSaldoOrigen.
    preparaEditables();
    preparaSelectores();
    preparaBotones();
  }

  private void preparaEditables(){
    tvSaldoOrigen = (TextView)findViewById(R.id.tracaj_tv_saldo_o);
    etConcepto = (EditText)findViewById(R.id.tracaj_et_con);
    etMonto = (EditText)findViewById(R.id.tracaj_et_monto);
    etObservaciones = (EditText)findViewById(R.id.tracaj_et_obs);
  }

  /**
   * Starts the origin load, then wires every selector TextView to its dialog. Each destination
   * selector relies on the guards in its permiteSeleccionar method, because its dialog only exists
   * after the upstream choice.
   */
  private void preparaSelectores(){
    cargarCajasOrigen();
    tvCajaOrigen = (TextView)findViewById(R.id.tracaj_tv_caja_o);
    tvCajaOrigen.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        permiteSeleccionarCajaOrigen();
      }
    });
    tvEmpresaDestino = (TextView)findViewById(R.id.tracaj_tv_empre_d);
    tvEmpresaDestino.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        permiteSeleccionarEmpresaDestino();
      }
    });
    tvCajaDestino = (TextView)findViewById(R.id.tracaj_tv_caja_d);
    tvCajaDestino.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        permiteSeleccionarCajaDestino();
      }
    });
    tvFechaOperacion = (TextView)findViewById(R.id.tracaj_tv_fecha);
    tvFechaOperacion.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // datePickerDialog is assigned further down in this method, but this listener can only
        // fire after the method has finished, so it is never null here.
        datePickerDialog.show();
      }
    });
    // The first format is for display in the device locale. The second builds the yyyy-MM-dd
    // string sent as "fop".
    dateFormatter = new SimpleDateFormat("dd MMM yyyy");
    dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd");
    datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are zero-based like Calendar's, so they pass through unchanged. Hour
        // and minute are cleared, but seconds and milliseconds keep the values from when
        // dateSelected was created.
        dateSelected.set(year, monthOfYear, dayOfMonth, 0, 0);
        tvFechaOperacion.setText(dateFormatter.format(dateSelected.getTime()));
      }
    }, dateSelected.get(Calendar.YEAR), dateSelected.get(Calendar.MONTH), dateSelected.get(Calendar.DAY_OF_MONTH));
    // The limit is fixed once, at the time the screen was built, so no later day can be chosen.
    datePickerDialog.getDatePicker().setMaxDate(dateSelected.getTimeInMillis());
    tvFechaOperacion.setText(dateFormatter.format(dateSelected.getTime()));
  }

  /**
   * Sends only the user. The reply goes through wsBack to despuesDeCargarCajasOrigen.
   */
  private void cargarCajasOrigen(){
    List<SimpleEntry> params = new ArrayList<SimpleEntry>();
    params.add(new SimpleEntry("proceso","traspasosCaja_cargaCajas"));
    params.add(new SimpleEntry("us",CBX_us));
    new CBXConeccion(this,params,"Cargando cajas",WS_CARGA_CAJAS_ORIGEN,true).execute();
  }

  /**
   * Element 0 carries the cbx_res status. On CBX_OK every element, element 0 included, is also
   * read as a caja row. On any other status only element 0's mensaje is shown, and
   * dialogCajaOrigen stays unchanged.
   */
  private void despuesDeCargarCajasOrigen(JSONArray ja){
    if(ja!=null){
      try {
        JSONObject jo0 = ja.getJSONObject(0);
        if(jo0.getString("cbx_res").equals("CBX_OK")){
          int n = ja.length();
          arEmpresaOrigenId = new int[n];
          arCajaOrigenId = new int[n];
          arCajaOrigenNo = new String[n];
          arSaldoOrigenSa = new Double[n];
          arSaldoOrigenNo = new String[n];
          for(int i=0;i<n;++i){
            JSONObject jo = ja.getJSONObject(i);
            // The origin empresa comes from each caja row and is sent with every later request.
            arEmpresaOrigenId[i] = jo.getInt("emo");
            arCajaOrigenId[i] = jo.getInt("id");
            arCajaOrigenNo[i] = jo.getString("no");
            arSaldoOrigenSa[i] = jo.getDouble("sa");
            arSaldoOrigenNo[i] = jo.getString("san");
          }
          AlertDialog.Builder dlg = new AlertDialog.Builder(this);
          dlg.setTitle("")
            .setCancelable(true)
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            })
            .setItems(arCajaOrigenNo, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int i) {
                idEmpresaOrigen = arEmpresaOrigenId[i];
                idCajaOrigen = arCajaOrigenId[i];
                tvCajaOrigen.setText(arCajaOrigenNo[i]);
                saldoOrigen = arSaldoOrigenSa[i];
                tvSaldoOrigen.setText(arSaldoOrigenNo[i]);
                // Green only for a balance above zero; zero and negative balances show red.
                tvSaldoOrigen.setTextColor(Color.parseColor(saldoOrigen>0?"#149C5B":"#E1080F"));
                //Se borra por si ya habia seleccionado con otro origen
                idEmpresaDestino=0;
                dialogEmpresaDestino=null;
                tvEmpresaDestino.setText("Seleccione");
                //Para recargar destino
                cargarEmpresasDestino();
                // dialogCajaDestino is not cleared here, but it cannot open, because
                // idEmpresaDestino is now 0 and permiteSeleccionarCajaDestino stops there.
                idCajaDestino=0;
                tvCajaDestino.setText("Seleccione");
              }
            });
          // Built once per successful reply and reused on every tap. A new load replaces it.
          dialogCajaOrigen = dlg.create();
        }else{
          Toast.makeText(this,""+jo0.getString("mensaje"),Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        // A malformed reply is only logged, so the user sees no message and the selector keeps its
        // previous dialog, if any.
        e.printStackTrace();
      }
    }else{
      // A null array means the connection produced no parsable reply.
      Toast.makeText(this,"Ocurrio un error al cargar las cajas",Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * A null dialog means the origin reply has not arrived yet, failed, or did not report CBX_OK;
   * all three cases show the same toast.
   */
  private void permiteSeleccionarCajaOrigen(){
    hideKeyboard(this);
    if(dialogCajaOrigen!=null){
      dialogCajaOrigen.show();
    }else{
      Toast.makeText(this,"No hay cajas para este usuario.",Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Called from the origin click handler after idCajaOrigen and idEmpresaOrigen are set, so the
   * request carries the new origin.
   */
  private void cargarEmpresasDestino(){
    List<SimpleEntry> params = new ArrayList<SimpleEntry>();
    params.add(new SimpleEntry("proceso","traspasosCaja_cargaEmpresas"));
    params.add(new SimpleEntry("us",CBX_us));
    params.add(new SimpleEntry("caja_o",idCajaOrigen));
    params.add(new SimpleEntry("empr_o",idEmpresaOrigen));
    new CBXConeccion(this,params,"Cargando empresas destino",WS_CARGA_EMPRESAS_DESTINO,true).execute();
  }

  /**
   * Follows the same status-in-element-0 rule as the origin handler, reading only id and no from
   * each row.
   */
  private void despuesDeCargarEmpresasDestino(JSONArray ja){
    if(ja!=null){
      try {
        JSONObject jo0 = ja.getJSONObject(0);
        if(jo0.getString("cbx_res").equals("CBX_OK")){
          int n = ja.length();
          arEmpresaDestinoId = new int[n];
          arEmpresaDestinoNo = new String[n];
          for(int i=0;i<n;++i){
            JSONObject jo = ja.getJSONObject(i);
            arEmpresaDestinoId[i] = jo.getInt("id");
            arEmpresaDestinoNo[i] = jo.getString("no");
          }
          AlertDialog.Builder dlg = new AlertDialog.Builder(this);
          dlg.setTitle("")
            .setCancelable(true)
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            })
            .setItems(arEmpresaDestinoNo, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int i) {
                idEmpresaDestino = arEmpresaDestinoId[i];
                tvEmpresaDestino.setText(arEmpresaDestinoNo[i]);
                //Se borra por si ya habia seleccionado con otro destino
                idCajaDestino=0;
                dialogCajaDestino=null;
                tvCajaDestino.setText("Seleccione");
                //Cargamos nuevos destinos
                cargarCajasDestino();
              }
            });
          dialogEmpresaDestino = dlg.create();
        }else{
          Toast.makeText(this,""+jo0.getString("mensaje"),Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }else{
      Toast.makeText(this,"Ocurrió un error al cargar las empresas destino",Toast.LENGTH_SHORT).show();
    }
  }

  private void permiteSeleccionarEmpresaDestino(){
    hideKeyboard(this);
    // Checks the origin first, because an empresa dialog from an earlier origin can otherwise only
    // be missing, not stale.
    if(idCajaOrigen==0){
      Toast.makeText(this,"Debe seleccionar la caja origen.",Toast.LENGTH_SHORT).show();
      return;
    }
    if(dialogEmpresaDestino!=null){
      dialogEmpresaDestino.show();
    }else{
      Toast.makeText(this,"No hay empresas destino.",Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Uses the same proceso as the origin load, but adds the origin and destination ids. Request id
   * 3 routes the reply to despuesDeCargarCajasDestino instead of the origin handler.
   */
  private void cargarCajasDestino(){
    List<SimpleEntry> params = new ArrayList<SimpleEntry>();
    params.add(new SimpleEntry("proceso","traspasosCaja_cargaCajas"));
    params.add(new SimpleEntry("us",CBX_us));
    params.add(new SimpleEntry("caja_o",idCajaOrigen));
    params.add(new SimpleEntry("empr_o",idEmpresaOrigen));
    params.add(new SimpleEntry("empr",idEmpresaDestino));
    new CBXConeccion(this,params,"Cargando cajas destino",WS_CARGA_CAJAS_DESTINO,true).execute();
  }

  /**
   * Only stores the choice. No further loads depend on the destination caja.
   */
  private void despuesDeCargarCajasDestino(JSONArray ja){
    if(ja!=null){
      try {
        JSONObject jo0 = ja.getJSONObject(0);
        if(jo0.getString("cbx_res").equals("CBX_OK")){
          int n = ja.length();
          arCajaDestinoId = new int[n];
          arCajaDestinoNo = new String[n];
          for(int i=0;i<n;++i){
            JSONObject jo = ja.getJSONObject(i);
            arCajaDestinoId[i] = jo.getInt("id");
            arCajaDestinoNo[i] = jo.getString("no");
          }
          AlertDialog.Builder dlg = new AlertDialog.Builder(this);
          dlg.setTitle("")
            .setCancelable(true)
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            })
            .setItems(arCajaDestinoNo, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int i) {
                idCajaDestino = arCajaDestinoId[i];
                tvCajaDestino.setText(arCajaDestinoNo[i]);
              }
            });
          dialogCajaDestino = dlg.create();
        }else{
          Toast.makeText(this,""+jo0.getString("mensaje"),Toast.LENGTH_SHORT).show();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }else{
      Toast.makeText(this,"Ocurrió un error al cargar las cajas destino",Toast.LENGTH_SHORT).show();
    }
  }

  private void permiteSeleccionarCajaDestino(){
    hideKeyboard(this);
    // A destination caja only makes sense once an empresa is chosen. This guard also covers a
    // dialogCajaDestino left over from an earlier origin.
    if(idEmpresaDestino==0){
      Toast.makeText(this,"Debe seleccionar la empresa destino.",Toast.LENGTH_SHORT).show();
      return;
    }
    if(dialogCajaDestino!=null){
      dialogCajaDestino.show();
    }else{
      Toast.makeText(this,"No hay cajas destino.",Toast.LENGTH_SHORT).show();
    }
  }

  private void preparaBotones(){
    btnRegistrar = (Button)findViewById(R.id.tracaj_btn_regtra);
    btnRegistrar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        registraTraspaso();
      }
    });
  }

  /**
   * The texts are read once and captured as finals, so the confirmation sends what was typed when
   * the button was pressed. The checks run in form order, and the first failure shows its toast
   * and stops.
   */
  private void registraTraspaso(){
    final String con = etConcepto.getText().toString();
    final String mo = etMonto.getText().toString();
    final String obs = etObservaciones.getText().toString();
    if(idCajaOrigen==0){
      Toast.makeText(this,"Debe seleccionar la caja origen.",Toast.LENGTH_SHORT).show();
      return;
    }
    if(idEmpresaDestino==0){
      Toast.makeText(this,"Debe seleccionar la empresa de la caja destino.",Toast.LENGTH_SHORT).show();
      return;
    }
    if(idCajaDestino==0){
      Toast.makeText(this,"Debe seleccionar la caja destino.",Toast.LENGTH_SHORT).show();
      return;
    }
    if(con.equals("")){
      Toast.makeText(this,"Debe ingresar el concepto.",Toast.LENGTH_SHORT).show();
      return;
    }
    // The amount is only checked for being non-empty and is sent as the raw string; any number
    // parsing or limit check is left to the service.
    if(mo.equals("")){
      Toast.makeText(this,"Debe ingresar el monto del traspaso.",Toast.LENGTH_SHORT).show();
      return;
    }
    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    dlg.setTitle("")
      .setCancelable(true)
      .setMessage("¿Confirma que quiere registrar la solicitud del traspaso con los datos capturados?")
      .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          List<SimpleEntry> params = new ArrayList<SimpleEntry>();
          params.add(new SimpleEntry("proceso","traspasosCaja_registraTraspaso"));
          params.add(new SimpleEntry("us",CBX_us));
          params.add(new SimpleEntry("caja_o",idCajaOrigen));
          params.add(new SimpleEntry("empr_o",idEmpresaOrigen));
          params.add(new SimpleEntry("empr_d",idEmpresaDestino));
          params.add(new SimpleEntry("caja_d",idCajaDestino));
          // The date is formatted when the user confirms, so a date picked while the dialog is
          // open is still included.
          params.add(new SimpleEntry("fop",""+dateFormatter2.format(dateSelected.getTime())));
          params.add(new SimpleEntry("con",con));
          params.add(new SimpleEntry("mo",mo));
          params.add(new SimpleEntry("obs",obs));
          new CBXConeccion(TraspasosCaja.this,params,"Registrando incidencia",WS_REGISTRA_TRASPASO,true).execute();
        }
      })
      .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
    AlertDialog dialog = dlg.create();
    dialog.show();
  }

  /**
   * Shows the service's mensaje whether or not the request succeeded. finish runs only on CBX_OK
   * and only from Aceptar. Dismissing the dialog with back leaves the screen open.
   */
  private void despuesDeRegistrarTraspaso(JSONArray ja){
    if(ja!=null){
      try {
        JSONObject jo0 = ja.getJSONObject(0);
        final boolean cbx_res = jo0.getString("cbx_res").equals("CBX_OK");
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle("")
          .setCancelable(true)
          .setMessage(jo0.getString("mensaje"))
          .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              if(cbx_res){
                finish();
              }
            }
          });
        AlertDialog dialog = dlg.create();
        dialog.show();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }else{
      Toast.makeText(this,"Ocurrió un error al intentar registrar el traspaso",Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void wsBack(JSONArray ja, int idWS) {
    // Locks the orientation again before dispatch. Ids not listed are ignored.
    fijaOrientacionDePantalla();
    switch(idWS){
      case WS_CARGA_CAJAS_ORIGEN:despuesDeCargarCajasOrigen(ja);break;
      case WS_CARGA_EMPRESAS_DESTINO:despuesDeCargarEmpresasDestino(ja);break;
      case WS_CARGA_CAJAS_DESTINO:despuesDeCargarCajasDestino(ja);break;
      case WS_REGISTRA_TRASPASO:despuesDeRegistrarTraspaso(ja);break;
    }
  }

  /**
   * When nothing has focus, a new unattached View stands in, so the call still has a View to take
   * a window token from.
   */
  public static void hideKeyboard(Activity activity) {
    InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    View focusedView = activity.getCurrentFocus();
    if (focusedView == null) {
      focusedView = new View(activity);
    }
    inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
  }

  public void fijaOrientacionDePantalla() {
    // Portrait is requested first, then LOCKED keeps whatever rotation the screen currently has.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
  }
}
