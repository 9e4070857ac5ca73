package com.valbedex.biosim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Dice si el telefono tiene una red activa y conectada. Necesita el permiso
 * ACCESS_NETWORK_STATE.
 */
public class Conectividad {

    private Context context;

    public Conectividad(Context context) {
        this.context = context;
    }

    /**
     * @return true cuando la red activa (wifi o datos) esta conectada; false sin red o si no se
     * pudo consultar.
     */
    public boolean verificaConexion() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo red = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo() returns null when there is no default network. isConnected()
            // is still false while a network is connecting.
            boolean conectado = red != null && red.isConnected();
            Log.d("CBX_debug", "Conexion a internet: " + conectado);
            return conectado;
        } catch (Exception e) {
            Log.d("CBX_debug", "Error al verificar la conexion: " + e.getMessage());
            return false;
        }
    }
}
