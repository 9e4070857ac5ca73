package com.valbedex.biosim;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

/**
 * Receives push messages, shows a notification and can read the message aloud.
 */
@SuppressWarnings("deprecation")
public class GCMIntentService extends IntentService {
	private static final int NOTIF_ALERTA_ID = 1;
	String CBX_us;
	int ddonde;
	TextToSpeech ttobj;
	String toSpeak;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	// Este metodo se invoca cuando el intentService recibe la notificacion
	@Override
	protected void onHandleIntent(Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Bundle extras = intent.getExtras();
		// getExtras returns null for an intent without extras, and isEmpty would then throw.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// El usuario de la sesion guardada
				CBXSQLite sql = new CBXSQLite(this);
				String[][] cred = sql.credenciales();
				sql.cerrar();
				CBX_us = cred == null ? null : cred[0][0];
				// Recibo y filtro el mensaje
				mostrarNotificacion(extras);
				if (hayQueManejar()) {
					manejarNotificacion(extras);
				}
			}
		}
		// Libera el wake lock tomado por el receptor
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Metodo donde podemos crearnos un NotificationCompat a partir del bundle
	// extra con informacion que nos ha llegado y mostrarla en el sitio
	// correspondiente
	private void mostrarNotificacion(Bundle msg) {
		NotificationCompat.Builder nb;
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		// Without "message" the keys title, msg1, msg2, ticker and num are used; parseInt throws
		// if num is missing or not numeric.
		if (!msg.containsKey("message")) {
			nb = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.iconon)
					.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.iconon)).getBitmap())
					.setContentTitle(msg.getString("title"))
					.setContentText(msg.getString("msg1"))
					.setSubText(msg.getString("msg2"))
					.setTicker(msg.getString("ticker"))
					.setNumber(Integer.parseInt(msg.getString("num")))
					.setAutoCancel(true);

		} else {
			if (msg.containsKey("msgcnt")) {
				nb = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.iconon)
						.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.iconon)).getBitmap())
						.setContentTitle(msg.getString("title"))
						.setContentText(msg.getString("message"))
						.setTicker("BIOSIM")
						.setNumber(Integer.parseInt(msg.getString("msgcnt")))
						.setAutoCancel(true);
			} else {
				nb = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.iconon)
						.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.iconon)).getBitmap())
						.setContentTitle(msg.getString("title"))
						.setContentText(msg.getString("message"))
						.setTicker("BIOSIM")
						.setAutoCancel(true);
			}
		}


		String tipoaccion = "";
		Intent intent = null;

		if (msg.containsKey("acc"))
			tipoaccion = msg.getString("acc");
		// tipoaccion defaults to an empty string because switching on a null string throws.
		switch (tipoaccion) {
			case "aceptaPedido":
				intent = new Intent(this, AceptaPedidos.class);
				intent.putExtra("cbx_us", CBX_us);
				intent.putExtra("ipd", msg.getString("ipd"));
				intent.putExtra("deNotificacion", "si");
				break;
			default:
				intent = new Intent(this, MenuPrincipal.class);
				intent.putExtra("id", CBX_us);
				intent.putExtra("msgnoti", msg.getString("message"));
				break;
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Fixed request code 123456; FLAG_UPDATE_CURRENT replaces the extras stored for that
		// PendingIntent, so each notification opens with its own message.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 123456,intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		nb.setContentIntent(pendingIntent);
		Notification notification = nb.build();
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// A fixed id, so each notification replaces the previous one.
		notificationManager.notify(NOTIF_ALERTA_ID, notification);

	}

	// Si la notificacion lo pide (voz = "si") se lee el mensaje en voz alta
	private void manejarNotificacion(final Bundle msg) {
		try {
			// The check for "voz" guards getString; any exception stops the read-aloud without
			// side effects.
			if (msg.containsKey("voz") && msg.getString("voz").equals("si")) {
				toSpeak = msg.getString("message");
				hablaNotificacion();
			}
		} catch (Exception e) {
		}
	}

	private void hablaNotificacion() {
		// The engine is created on each spoken message and speaks once ready in onInit; the ttobj
		// check covers a callback before the field is set.
		ttobj = new TextToSpeech(getApplicationContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status != TextToSpeech.ERROR) {
							if (ttobj != null) {
								ttobj.setLanguage(Locale.getDefault());
								ttobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH,
										null);
							}
						}
					}
				});
	}

	// Metodo que decide si este mensaje se maneja; por ahora siempre se maneja
	private boolean hayQueManejar() {
		// ddonde is never set, so it is always 0, and every path returns true.
		switch (ddonde) {
		case 0:
			return true;
		}

		return true;
	}

}
