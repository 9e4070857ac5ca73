/*
 * Shows two kinds of dialogs over an activity: a plain alert with a title, a message and a single
 * Aceptar button, and a full-width popup filled from the first record of a JSON array. The alert
 * is built from the stored Context, while the popup is built on the stored Activity, so the
 * constructor used decides which of the two calls has what it needs. The popup reads its data only
 * in onCreate, which runs when popup calls show, and its click handler closes it.
 */
package com.obvenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbedex.biosim.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ventanaEmergente {
    /**
     * Owner of the popup; DialogoT1 is created on it and loads its drawables through its resources
     * and theme.
     */
    private Activity actividad;
    /**
     * Set only by the two-argument constructor; mensaje builds its AlertDialog from this value, so
     * it needs that constructor.
     */
    private Context contexto;
    private int tipo = 1;

    /**
     * Leaves contexto unset, which suits popup, since popup uses only actividad.
     */
    public ventanaEmergente(Activity actividad){
        this.actividad = actividad;
    }

    public ventanaEmergente(Context contexto, Activity actividad){
        this.contexto = contexto;
        this.actividad = actividad;
    }

    /**
     * Shows a modal alert right away; the Aceptar button's handler cancels the dialog to close it.
     */
    public void mensaje(String titulo, String mensaje){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.contexto);
        alertDialog.setTitle(titulo);
        // setCancelable(false) keeps the back key and touches outside the dialog from closing it,
        // so the button below is the only way out.
        alertDialog.setMessage(mensaje)
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Shows the popup that matches tipo; only 1 is handled, so any other value returns without
     * showing anything.
     */
    public void popup(int tipo, String id, JSONArray datos){
        switch (tipo){
            case 1:
                // Constructing the dialog does not inflate its layout yet; that happens in
                // onCreate during show().
                DialogoT1 dialog = new DialogoT1(actividad,datos);
                // Copies the window's current attributes so that only width and height change and
                // the other window settings are kept.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());
                // Stretches the dialog across the screen width while its height follows the
                // layout's content.
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.show();
                // Applied after show(): the first show() runs onCreate, so the content view is in
                // place by then, and the new size replaces whatever the window had at that point.
                dialog.getWindow().setAttributes(params);
                break;
        }
    }

    /**
     * Popup that shows a name and eighteen ok or cancel icons taken from one JSON record; it keeps
     * its own reference to the activity, which hides the outer field of the same name.
     */
    private class DialogoT1 extends Dialog implements View.OnClickListener {

        public Activity actividad;
        private JSONArray datos;

        /**
         * datos is only held here and read in onCreate, so changes made to the same array before
         * show() are the ones displayed.
         */
        public DialogoT1(Activity actividad, JSONArray datos) {
            super(actividad);
            this.actividad = actividad;
            this.datos = datos;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because window features can only be requested
            // before content is added; it also drops the title bar.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.lyhorario);

            // With null or empty data the dialog still opens, showing the layout as defined with
            // nothing filled in.
            if(datos!=null && datos.length()>0){
                try {
                    // Only the first record is used; any further records are ignored.
                    JSONObject rs = datos.getJSONObject(0);
                    TextView tvNombre = (TextView)findViewById(R.id.tvNombre);
                    // getString throws if nombre is missing, which jumps to the catch below and
                    // leaves every icon as the layout defines it.
                    tvNombre.setText(rs.getString("nombre"));

                    // Each of the eighteen flags follows the same rule: exactly 1 picks the ok
                    // drawable for the ImageView whose id is iv plus the key, and any other
                    // number, such as 0 or 2, picks cancel. Flags are read in order, so a missing
                    // or non-numeric key stops the sequence there; icons set before it keep their
                    // new image and the rest keep the layout's.
                    if(rs.getInt("ml")==1){
                        ((ImageView)findViewById(R.id.ivml)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivml)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("mm")==1){
                        ((ImageView)findViewById(R.id.ivmm)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivmm)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("mw")==1){
                        ((ImageView)findViewById(R.id.ivmw)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivmw)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("mj")==1){
                        ((ImageView)findViewById(R.id.ivmj)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivmj)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("mv")==1){
                        ((ImageView)findViewById(R.id.ivmv)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivmv)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("ms")==1){
                        ((ImageView)findViewById(R.id.ivms)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivms)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    // Second group of six keys, prefixed t, with the same suffixes and order as
                    // the m group above.
                    if(rs.getInt("tl")==1){
                        ((ImageView)findViewById(R.id.ivtl)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivtl)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("tm")==1){
                        ((ImageView)findViewById(R.id.ivtm)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivtm)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("tw")==1){
                        ((ImageView)findViewById(R.id.ivtw)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivtw)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("tj")==1){
                        ((ImageView)findViewById(R.id.ivtj)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivtj)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("tv")==1){
                        ((ImageView)findViewById(R.id.ivtv)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivtv)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("ts")==1){
                        ((ImageView)findViewById(R.id.ivts)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivts)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    // Third group, prefixed n, again with the same suffixes and the same ok or
                    // cancel rule.
                    if(rs.getInt("nl")==1){
                        ((ImageView)findViewById(R.id.ivnl)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivnl)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("nm")==1){
                        ((ImageView)findViewById(R.id.ivnm)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivnm)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("nw")==1){
                        ((ImageView)findViewById(R.id.ivnw)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivnw)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("nj")==1){
                        ((ImageView)findViewById(R.id.ivnj)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivnj)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("nv")==1){
                        ((ImageView)findViewById(R.id.ivnv)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivnv)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                    if(rs.getInt("ns")==1){
                        ((ImageView)findViewById(R.id.ivns)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.ok, actividad.getApplicationContext().getTheme()));
                    }else{
                        ((ImageView)findViewById(R.id.ivns)).setImageDrawable(actividad.getResources().getDrawable(R.drawable.cancel, actividad.getApplicationContext().getTheme()));
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        }

        /**
         * Any registered view closes the dialog.
         */
        @Override
        public void onClick(View view) {
            // Closes with dismiss rather than cancel, so an OnCancelListener on this dialog would
            // not run when it closes this way.
            dismiss();
        }
    }
}
