package com.valbedex.biosim;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Recibe el mensaje push de GCM y lo pasa a GCMIntentService manteniendo el telefono despierto;
 * GCMIntentService libera el wake lock con completeWakefulIntent.
 */
@SuppressWarnings("deprecation")
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CBX_debug", "Mensaje GCM recibido");
        // The explicit component sends the intent only to this app's service.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // This reports success back to the sender of the broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
