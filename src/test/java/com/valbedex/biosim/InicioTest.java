/*
 * Drives the login screen and the main menu under Robolectric, then checks each effect in two
 * places: the test server's database, through servidor.valor, consulta and ejecuta, and the
 * phone's local store, through CBXSQLite. Most tests log in through entra as the seeded seller,
 * whose user id is 1 in every query here, then act on the menu's switches, dialogs and logout
 * icon. After each action, espera runs before anything is read back. Idling the main looper for 30
 * simulated seconds lets the menu's timed session check run. aceptaNotificacion reads the newest
 * alert dialog, so callers run it right after login, before any other dialog opens.
 */
package com.valbedex.biosim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;

public class InicioTest extends PruebaBase {

    private void aceptaNotificacion() {
        // Asserts that the newest alert dialog carries the server notification's text, then
        // accepts it with the positive button.
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Junta de ventas el lunes a las 9", shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void entraYAbreUnaPantallaDesdeSuMenu() throws Exception {
        LocationManager lm = ubicacion(19.4326, -99.1332);
        MenuPrincipal menu = entra("vendedor", "vendedor1");
        // The latitude passed to ubicacion is stored as today's check-in latitude for user 1.
        assertEquals(19.4326, servidor.valor("SELECT lat_con FROM dias_laborales WHERE usuario = 1 AND fecha = CURRENT_DATE"));

        LinearLayout botones = menu.findViewById(R.id.layourw8);
        // The menu has one button per menu row of the user. COUNT comes back as a long, so the
        // child count is widened to long for assertEquals to compare equal objects.
        assertEquals(servidor.valor("SELECT COUNT(*) FROM menu WHERE usuario = 1"), (long) botones.getChildCount());
        // After login, the second column of the first stored credential holds the same session
        // string the server saved in autstr.
        assertEquals(servidor.valor("SELECT autstr FROM usuarios WHERE id = 1"),
                new CBXSQLite(RuntimeEnvironment.getApplication()).credenciales()[0][1]);
        // Opens the menu entry at index 2, which must start EstadoDeCuentaCliente.
        abreDelMenu(menu, 2, EstadoDeCuentaCliente.class);

        // Once destroyed, the menu neither follows the location nor checks the session
        cierra(menu);
        assertFalse(recibeUbicacion(menu));
        servidor.ejecuta("UPDATE usuarios SET autstr = 'otra-sesion' WHERE id = 1");
        // Moves simulated time forward 30 seconds, so any timer the menu posted on the main looper
        // would have fired by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        espera();
        assertEquals("otra-sesion", servidor.valor("SELECT autstr FROM usuarios WHERE id = 1"));
    }

    @Test
    public void elMenuAbreConLaUbicacionApagada() throws Exception {
        LocationManager lm = ubicacion(19.4326, -99.1332);
        // Location is switched off, but the menu must still build one button per menu row.
        shadowOf(lm).setLocationEnabled(false);
        MenuPrincipal menu = entra("vendedor", "vendedor1");
        assertEquals(servidor.valor("SELECT COUNT(*) FROM menu WHERE usuario = 1"), (long) ((LinearLayout) menu.findViewById(R.id.layourw8)).getChildCount());
    }

    @Test
    public void unaContrasenaEquivocadaMuestraElMensajeYSeQuedaEnLaEntrada() throws Exception {
        // setup takes the activity through create, start and resume, so its views exist before the
        // fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etLoginUsuario)).setText("vendedor");
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText("otra");
        login.findViewById(R.id.btnLogin).performClick();
        espera();

        // A rejected login shows the toast and starts no activity. It also leaves the server's
        // autstr null, so no session is opened.
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(servidor.valor("SELECT autstr FROM usuarios WHERE id = 1"));
    }

    @Test
    public void losInterruptoresGuardanYMuestranElEstatus() throws Exception {
        MenuPrincipal menu = entra("vendedor", "vendedor1");
        aceptaNotificacion();
        // Not going out to lunch after all records no return from lunch
        ((Switch) menu.findViewById(R.id.swcomida)).setChecked(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        espera();
        assertNull(servidor.valor("SELECT hrenco FROM dias_laborales WHERE usuario = 1 AND fecha = CURRENT_DATE"));

        ((Switch) menu.findViewById(R.id.swLaborando)).setChecked(true);
        espera();
        // Turning the work switch on sets laborando to 1 and retitles the screen.
        assertEquals(1, servidor.valor("SELECT laborando FROM usuarios WHERE id = 1"));
        assertEquals("Laborando", ((TextView) menu.findViewById(R.id.tvTitulo)).getText().toString());

        ((Switch) menu.findViewById(R.id.swcomida)).setChecked(true);
        // Confirming lunch sets comiendo and changes the second title. It also fills the check-in,
        // start and lunch-out times checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();
        assertEquals(1, servidor.valor("SELECT comiendo FROM usuarios WHERE id = 1"));
        assertEquals("Regreso de comer", ((TextView) menu.findViewById(R.id.tvTitulo2)).getText().toString());
        Map<String, Object> jornada = servidor.consulta("SELECT hrcon, hrin, hrsaco FROM dias_laborales WHERE usuario = 1 AND fecha = CURRENT_DATE").get(0);
        // allMatch over the row's values checks that every selected column was filled.
        assertTrue(jornada.values().stream().allMatch(Objects::nonNull));

        // The next start restores both switches without asking or recording the day's start or lunch again
        servidor.ejecuta("UPDATE dias_laborales SET hrin = TIME '08:00:00', hrsaco = TIME '13:00:00' WHERE usuario = 1");
        // Clears the record of shown dialogs, so seMostro only sees the dialogs opened by the new
        // start.
        ShadowDialog.reset();
        // Rebuilds the menu from the same intent, as a fresh start for the same logged-in user.
        menu = Robolectric.buildActivity(MenuPrincipal.class, menu.getIntent()).setup().get();
        espera();
        assertFalse(seMostro("¿Realmente quieres salir a comer?"));
        assertTrue(((Switch) menu.findViewById(R.id.swcomida)).isChecked());
        assertEquals("Laborando", ((TextView) menu.findViewById(R.id.tvTitulo)).getText().toString());
        assertEquals("[08:00:00, 13:00:00]", servidor.consulta("SELECT hrin, hrsaco FROM dias_laborales WHERE usuario = 1").get(0).values().toString());

        ((Switch) menu.findViewById(R.id.swLaborando)).setChecked(false);
        espera();
        assertEquals("Inactivo", ((TextView) menu.findViewById(R.id.tvTitulo)).getText().toString());
        // Turning work off records the end time, hrternor and the end latitude lat_ter for today.
        jornada = servidor.consulta("SELECT hrter, hrternor, lat_ter FROM dias_laborales WHERE usuario = 1 AND fecha = CURRENT_DATE").get(0);
        assertTrue(jornada.values().stream().allMatch(Objects::nonNull));
    }

    @Test
    public void laNotificacionDelServidorSeMuestraYQuedaLeida() throws Exception {
        entra("vendedor", "vendedor1");
        aceptaNotificacion();
        espera();
        // Accepting the dialog marks the user's notification as read on the server.
        assertEquals(1, servidor.valor("SELECT leida FROM notificaciones WHERE usuario = 1"));
    }

    @Test
    public void unaSesionQueYaNoValeRegresaALaEntrada() throws Exception {
        MenuPrincipal menu = entra("vendedor", "vendedor1");
        // Replacing autstr on the server makes the session stored on the phone stale.
        servidor.ejecuta("UPDATE usuarios SET autstr = 'otra-sesion' WHERE id = 1");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        espera();

        // The menu sends the user to LoginActivity and finishes itself, and the local store no
        // longer returns credentials.
        siguiente(menu, LoginActivity.class);
        assertTrue(menu.isFinishing());
        assertNull(new CBXSQLite(menu).credenciales());
    }

    @Test
    public void salirCierraLaSesionEnElServidor() throws Exception {
        MenuPrincipal menu = entra("vendedor", "vendedor1");
        aceptaNotificacion();

        // The logout icon asks first. Only the positive answer clears autstr on the server and
        // opens the login screen.
        menu.findViewById(R.id.icologout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();

        assertNull(servidor.valor("SELECT autstr FROM usuarios WHERE id = 1"));
        siguiente(menu, LoginActivity.class);
    }

    @Test
    public void losCatalogosQuedanEnElTelefono() throws Exception {
        MenuPrincipal menu = entra("vendedor", "vendedor1");
        // The catalogs are read from the phone's local store after login. Column 1 of each row
        // holds the entry's text.
        CBXSQLite sql = new CBXSQLite(menu);
        assertEquals("Entrega de muestras", sql.getTemas()[1][1]);
        assertEquals(3, sql.getResultado().length);
        assertEquals("Medio", sql.getInteres()[1][1]);
    }
}
