/*
 * Robolectric tests of the push paths: the registration token reaching the server at login, a GCM
 * message becoming a notification that opens order acceptance, a Firebase message whose
 * notification leads through login to the main menu, and the location job posting a position or
 * keeping it locally when the server can't be reached. Each test drives the app through inherited
 * helpers such as entra, espera, servidor and ubicacion. It then checks the notification manager,
 * the job scheduler or the server's database.
 */
package com.valbedex.biosim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushTest extends PruebaBase {

    /**
     * Robolectric's application for the test; every system service and local database helper below
     * is reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the intent that the notification at index 0 would fire, read from its PendingIntent
     * through the shadow; it fails if nothing has been posted, so call it only after a message has
     * been handled.
     */
    private Intent intentDeLaNotificacion() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void elTokenDelRegistroLlegaAlServidor() throws Exception {
        // Logging in must store a token locally, and the server must hold the same token for user
        // 1.
        MenuPrincipal menu = entra("vendedor", "vendedor1");
        String token = new CBXSQLite(app).obtenTokenLocal();
        assertTrue(token.startsWith("gcm-"));
        assertEquals(token, servidor.valor("SELECT token FROM usuarios WHERE id = 1"));

        // After a logout the next login stores the cached registration on the phone again and sends it
        menu.findViewById(R.id.icologout).performClick();
        // Confirms the logout dialog; espera lets the logout finish before the server's copy is
        // cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();
        // Clearing the server's token makes the final check prove that the second login sent it
        // again, rather than passing on the old row.
        servidor.ejecuta("UPDATE usuarios SET token = NULL WHERE id = 1");
        entra("vendedor", "vendedor1");
        assertEquals(token, servidor.valor("SELECT token FROM usuarios WHERE id = 1"));
    }

    @Test
    public void unMensajeGcmAbreAceptaPedidosConElUsuarioGuardado() throws Exception {
        // Stores user 1 locally; this is the user that the notification's cbx_us extra must carry.
        new CBXSQLite(app).almacenaUsuario("1", "sesion");
        mensajeGcm("7");

        Intent abre = intentDeLaNotificacion();
        assertEquals(AceptaPedidos.class.getName(), abre.getComponent().getClassName());
        assertEquals("1", abre.getStringExtra("cbx_us"));
        assertEquals("7", abre.getStringExtra("ipd"));

        // The next message's notification opens its own order
        mensajeGcm("8");
        assertEquals("8", intentDeLaNotificacion().getStringExtra("ipd"));
    }

    /** A GCM message of an order to accept, as the receiver and the service handle it. */
    private void mensajeGcm(String pedido) throws Exception {
        // Builds the broadcast that GCM delivers, limited to this package; the acc and ipd extras
        // choose order acceptance and the order id.
        Intent mensaje = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", "Nuevo pedido").putExtra("title", "Biosim")
                .putExtra("acc", "aceptaPedido").putExtra("ipd", pedido);
        app.sendBroadcast(mensaje);
        espera();
        // The receiver passes the message on by starting a service; the test takes that intent and
        // runs the intent service's handler on it directly, so the notification exists before this
        // method returns.
        Intent alServicio = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, alServicio).get().onHandleIntent(alServicio);
    }

    @Test
    public void unMensajeFirebaseLlegaAlMenuPorLaEntrada() throws Exception {
        entra("vendedor", "vendedor1");
        // Every notification already on the server is marked read before the new message arrives.
        servidor.ejecuta("UPDATE notificaciones SET leida = 1");
        NotificacionService servicio = Robolectric.buildService(NotificacionService.class).create().get();
        servicio.onMessageReceived(new RemoteMessage.Builder("biosim")
                .addData("title", "Aviso").addData("message", "Revisa tu agenda").build());

        // Opens login with the notification's intent, as a tap would, and follows it to the main
        // menu, where the message text must show.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intentDeLaNotificacion()).setup().get();
        siguiente(login, MenuPrincipal.class);
        assertTrue(seMostro("Revisa tu agenda"));
    }

    @Test
    public void laUbicacionDelJobLlegaAlServidorOQuedaPendiente() throws Exception {
        // The device position is set before login; after login the scheduler must hold the
        // location job as job id 1.
        ubicacion(19.4, -99.1);
        entra("vendedor", "vendedor1");
        JobInfo trabajo = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertNotNull(trabajo);

        // Server row count before the job runs, compared at the end.
        Object antes = servidor.valor("SELECT COUNT(*) FROM posiciones");
        corre(trabajo);
        assertEquals(19.4, servidor.valor("SELECT latitud FROM posiciones WHERE usuario = 1 ORDER BY id DESC LIMIT 1"));
        assertEquals(null, new CBXSQLite(app).getGPSPendiente());

        // Points the server address property at port 1 on loopback, so the second run can't reach
        // the server and keeps the position as one pending entry.
        System.setProperty("servidor", "http://127.0.0.1:1");
        corre(trabajo);
        assertEquals(1, new CBXSQLite(app).getGPSPendiente().length);
        // One more than at the start: the first run added its row and the failed run added none.
        assertEquals((Long) antes + 1, servidor.valor("SELECT COUNT(*) FROM posiciones"));
    }

    /** Runs LocJob as the system would for the scheduled job and waits for it to finish. */
    private void corre(JobInfo trabajo) throws Exception {
        // Builds the job service and parameters carrying the scheduled job's id and extras; every
        // other constructor argument is null, zero or false.
        LocJob job = Robolectric.buildService(LocJob.class).create().get();
        JobParameters parametros = new JobParameters(null, null, trabajo.getId(), trabajo.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        job.onStartJob(parametros);
        // Polls every 10 ms for at most 500 tries, about 5 s, until the job reports finished; the
        // loop ends without failing if it never does.
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
    }
}
