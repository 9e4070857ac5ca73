package com.obvenix;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

/**
 * Lectura de la memoria RAM libre del telefono.
 */
public class CbxMem {

    public CbxMem() {
    }

    /**
     * @return memoria RAM disponible en MB, segun ActivityManager.MemoryInfo.availMem
     */
    public double memoriaDisponible(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 1048576 is 1024 × 1024 bytes. For example, 536870912 available bytes give 512.0 MB, and
        // a double divisor keeps the fraction.
        double mb = mi.availMem / 1048576.0;
        Log.d("CBX_debug", "Memoria RAM disponible: " + mb + " MB");
        return mb;
    }
}
