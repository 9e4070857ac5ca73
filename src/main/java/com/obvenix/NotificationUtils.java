/*
 * Builds and posts a high-priority notification whose tap opens the supplied Intent, and
 * separately plays the phone's default notification sound. On Android O and later it first
 * registers the channel that the builder names. Callers pass a NotificationVO, and a null title or
 * message becomes empty text.
 */
package com.obvenix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.valbedex.biosim.R;

/**
 * Publica las notificaciones push en la barra del telefono. Al tocarlas se abre el Intent dado.
 * En Android 13+ hace falta el permiso POST_NOTIFICATIONS.
 */
public class NotificationUtils {

    /**
     * The same id is used to create the channel and to build the notification; on O and later a
     * notification only appears if its channel exists.
     */
    public static final String CANAL_ID = "biosim_notificaciones";
    private static final String CANAL_NOMBRE = "Notificaciones";

    private Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    /**
     * Muestra la notificacion con titulo y mensaje; cada una lleva su propio id, asi una nueva no
     * reemplaza a la anterior y cada PendingIntent conserva sus extras.
     */
    public void displayNotification(NotificationVO notificationVO, Intent resultIntent) {
        // Without a NotificationManager nothing can be posted, so the method logs and returns
        // without touching the Intent.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            Log.d("CBX_debug", "No hay NotificationManager, no se muestra la notificacion");
            return;
        }

        // Creating the channel on every call is harmless: an existing channel keeps the importance
        // the user may have changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(CANAL_ID, CANAL_NOMBRE, NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(canal);
        }

        // Masking keeps the low 28 bits of the clock, so the id stays between 0 and 268,435,455
        // and is never negative.
        int idNotificacion = (int) (System.currentTimeMillis() & 0x0FFFFFFF);

        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK
        // empties that task so the tapped screen opens alone.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // UPDATE_CURRENT refreshes the extras of a matching PendingIntent; an immutability flag is
        // mandatory for apps targeting Android 12 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // A different request code on each call stops the system from matching an older
        // PendingIntent and overwriting its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, idNotificacion, resultIntent, flags);

        String titulo = notificationVO.getTitle() != null ? notificationVO.getTitle() : "";
        String mensaje = notificationVO.getMessage() != null ? notificationVO.getMessage() : "";

        // BigTextStyle lets a long message expand past one line, PRIORITY_HIGH is the pre-O match
        // for IMPORTANCE_HIGH, and auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CANAL_ID)
                .setSmallIcon(R.drawable.iconon)
                .setContentTitle(titulo)
                .setContentText(mensaje)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        nm.notify(idNotificacion, builder.build());
        Log.d("CBX_debug", "Notificacion publicada " + idNotificacion);
    }

    /**
     * Reproduce el sonido de notificacion por defecto del telefono.
     */
    public void playNotificationSound() {
        // Any failure while looking up or playing the sound is only logged, so the caller
        // continues either way.
        try {
            Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, sonido);
            // getRingtone returns null when the Uri cannot be played.
            if (r != null) {
                r.play();
            }
        } catch (Exception e) {
            Log.d("CBX_debug", "No se pudo reproducir el sonido: " + e.getMessage());
        }
    }
}
