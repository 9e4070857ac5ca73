/*
 * Sends the user to MenuPrincipal or signs them in. onCreate reads the saved credentials first: a
 * usable session skips the form entirely, otherwise the login layout is shown. login() checks the
 * fields and the connection, adds the last network location and sends the login process through
 * CBXConeccion. wsBack handles that reply under the event code cbx_clickLogin, stores the returned
 * id and autstr, starts GCM registration and opens the menu. The msgnoti extra read in onCreate is
 * passed along on either path.
 */
package com.valbedex.biosim;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvenix.CBXConeccion;
import com.obvenix.cbxActivity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla de inicio. Con una sesion guardada (appInfo con usuario y autstr) pasa directo a
 * MenuPrincipal; si no, pide usuario y contraseña y los valida con el proceso login. Tambien la
 * abren las notificaciones push con el extra "msgnoti", que se pasa al menu.
 */
public class LoginActivity extends cbxActivity {

    /**
     * Event code given to CBXConeccion and checked in wsBack, so this screen reacts only to the
     * login reply.
     */
    private final int cbx_clickLogin = 1;
    /**
     * Stays null when the intent has no extras or no "msgnoti" key, and abreMenu then passes null
     * along.
     */
    private String msgnoti = null;
    private Conectividad verificaConexion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sin extras cuando se llega desde el logout del menu
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            msgnoti = extras.getString("msgnoti");
        }

        // Checked before setContentView, so with a session the screen finishes without inflating
        // its layout; verificaConexion and the button are then never set, and login() cannot be
        // reached.
        String us = usuarioConSesion();
        if (us != null) {
            Log.d("CBX_debug", "Sesion guardada, vamos al menu");
            abreMenu(us);
            return;
        }

        setContentView(R.layout.activity_login);
        verificaConexion = new Conectividad(this);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    /**
     * credenciales() devuelve null con appInfo vacio (nunca se entro o se hizo logout); con solo el
     * token GCM guardado la fila tiene us '0' y autstr null. En ambos casos no hay sesion.
     */
    private String usuarioConSesion() {
        CBXSQLite sql = new CBXSQLite(this);
        String[][] resp = sql.credenciales();
        sql.cerrar();
        // Only the first row is read; an empty array is treated the same as null.
        if (resp == null || resp.length == 0) {
            return null;
        }
        String us = resp[0][0];
        String autstr = resp[0][1];
        // Empty strings are rejected too, so a row such as ("15", "") yields no session while
        // ("15", "abc") returns "15".
        if (us == null || us.equals("") || us.equals("0") || autstr == null || autstr.equals("")) {
            return null;
        }
        return us;
    }

    private void login() {
        // The user name is trimmed but the password is sent exactly as typed, spaces included.
        String usuario = ((EditText) findViewById(R.id.etLoginUsuario)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.etLoginPassword)).getText().toString();
        if (usuario.equals("") || password.equals("")) {
            Toast.makeText(this, "Escribe tu usuario y contraseña", Toast.LENGTH_LONG).show();
            return;
        }
        // The connection is checked before the request is built, so nothing is sent while offline.
        if (!verificaConexion.verificaConexion()) {
            Toast.makeText(this, "Para poder seguir adelante debes tener internet", Toast.LENGTH_LONG).show();
            return;
        }
        List<AbstractMap.SimpleEntry> parametros = new ArrayList<AbstractMap.SimpleEntry>();
        parametros.add(new AbstractMap.SimpleEntry("proceso", "login"));
        parametros.add(new AbstractMap.SimpleEntry("usuario", usuario));
        parametros.add(new AbstractMap.SimpleEntry("password", password));
        // La ultima ubicacion de la red, como la envia MenuPrincipal; sin ella se envia 0,0
        double latitud = 0, longitud = 0;
        // Either permission is enough; only the network provider is read, not the newest of all
        // providers.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location loc = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null) {
                latitud = loc.getLatitude();
                longitud = loc.getLongitude();
            }
        }
        // String concatenation of the doubles sends values such as "19.4331", or "0.0" when no
        // location was read.
        parametros.add(new AbstractMap.SimpleEntry("latitud", "" + latitud));
        parametros.add(new AbstractMap.SimpleEntry("longitud", "" + longitud));
        new CBXConeccion(this, parametros, "Iniciando sesion", cbx_clickLogin, true).execute();
    }

    @Override
    public void wsBack(JSONArray data, int evento) {
        // Replies for any other event code are ignored.
        if (evento != cbx_clickLogin) {
            return;
        }
        // A null array means no usable reply reached the screen; the user can simply press the
        // button again.
        if (data == null) {
            Toast.makeText(this, "No fue posible conectar con el servidor, intenta de nuevo", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Only the first object is read; a missing "cbx_res", "id", "autstr" or "mensaje" key
            // throws JSONException and shows the E-001 message.
            JSONObject jo = data.getJSONObject(0);
            if (jo.getString("cbx_res").equals("CBX_OK")) {
                String id = jo.getString("id");
                String autstr = jo.getString("autstr");

                CBXSQLite sql = new CBXSQLite(this);
                // Stored before opening the menu, so that on the next launch usuarioConSesion
                // finds the session and skips this form.
                sql.almacenaUsuario(id, autstr);
                sql.cerrar();

                new RegistroGCM(this).ejecutaRegistro();

                abreMenu(id);
            } else {
                Toast.makeText(this, "" + jo.getString("mensaje"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
        }
    }

    private void abreMenu(String id) {
        // finish() takes the login screen off the back stack, so pressing back from the menu does
        // not return here.
        Intent intent = new Intent(LoginActivity.this, MenuPrincipal.class);
        intent.putExtra("id", "" + id);
        intent.putExtra("msgnoti", msgnoti);
        startActivity(intent);
        finish();
    }
}
