package com.valbedex.biosim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import servidor.Servidor;

/** Starts the stand-in web service for each test and points the app at it (system property "servidor"). */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    protected Servidor servidor;

    @Before
    public void iniciaServidor() throws Exception {
        // FileProvider keeps its roots in a static cache that would outlive this test's application
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A new server for every test.
        servidor = new Servidor(0);
        System.setProperty("servidor", servidor.getUrl());
    }

    @After
    public void detieneServidor() {
        // Cleared first, so nothing left running after this test finds the stopped server.
        System.clearProperty("servidor");
        servidor.detiene();
    }

    /**
     * Waits until the AsyncTasks have answered and the main looper has run what they posted. Between two tasks of
     * the serial executor the pool can look idle, so its active task (null once its queue is empty) counts too.
     */
    protected void espera() throws InterruptedException {
        ThreadPoolExecutor tareas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quietas = 0;
        // Needs three quiet rounds in a row. After 1000 rounds of at least 10 ms (about 10
        // seconds), it returns without failing.
        for (int i = 0; i < 1000 && quietas < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean serieVacia;
            // SerialExecutor changes mActive while holding its own lock, so it is read under that
            // lock.
            synchronized (AsyncTask.SERIAL_EXECUTOR) {
                serieVacia = ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null;
            }
            boolean quieto = serieVacia && tareas.getActiveCount() == 0 && tareas.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            // Any busy round starts the count again.
            quietas = quieto ? quietas + 1 : 0;
            Thread.sleep(10);
        }
    }

    /** The device's location: both location permissions granted and a last known fix of the network provider. */
    protected LocationManager ubicacion(double latitud, double longitud) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fijo = new Location(LocationManager.NETWORK_PROVIDER);
        fijo.setLatitude(latitud);
        fijo.setLongitude(longitud);
        // The fix is dated now.
        fijo.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fijo);
        return lm;
    }

    /** Closes the screen as the system does once it has finished or is left: pauses, stops and destroys it. */
    protected void cierra(Activity actividad) {
        Instrumentation sistema = InstrumentationRegistry.getInstrumentation();
        // Same order as the system: pause, stop, destroy.
        sistema.callActivityOnPause(actividad);
        sistema.callActivityOnStop(actividad);
        sistema.callActivityOnDestroy(actividad);
    }

    /** Whether the screen's mLocationListener still gets updates from its mLocationManager. */
    protected boolean recibeUbicacion(Activity pantalla) {
        // The field names must match the activity's own fields, or reflection fails.
        LocationManager lm = ReflectionHelpers.getField(pantalla, "mLocationManager");
        return shadowOf(lm).getLocationUpdateListeners().contains(ReflectionHelpers.getField(pantalla, "mLocationListener"));
    }

    /** The position of the first row of the list that shows the text. */
    protected static int renglon(AdapterView<?> lista, String texto) {
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // A partial match: "Dr. Jorge Ruiz" also finds a row with longer text. String.valueOf
            // tolerates null items.
            if (String.valueOf(lista.getAdapter().getItem(i)).contains(texto)) {
                return i;
            }
        }
        throw new AssertionError("No se encontro " + texto);
    }

    /** The seller's first appointment of today with that doctor, as the stand-in keeps it. */
    protected Map<String, Object> cita(String doctor) throws Exception {
        // The lowest id comes first. get(0) fails if the doctor has no appointment today.
        return servidor.consulta("SELECT a.* FROM agenda a JOIN clientes c ON c.id = a.cliente"
                + " WHERE a.usuario = 1 AND c.nombre = ? AND a.fecha = CURRENT_DATE ORDER BY a.id", doctor).get(0);
    }

    /** Whether one of the dialogs shown so far holds the message. */
    protected boolean seMostro(String mensaje) {
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            // A null message becomes "null" and so never matches.
            if (dialogo instanceof AlertDialog && mensaje.equals(String.valueOf(shadowOf((AlertDialog) dialogo).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /** Logs in through LoginActivity as a user would and returns the main menu it opens. */
    protected MenuPrincipal entra(String usuario, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etLoginUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText(password);
        ((Button) login.findViewById(R.id.btnLogin)).performClick();
        espera();
        return siguiente(login, MenuPrincipal.class);
    }

    /** Taps the main menu's button of the menu entry idMenu and returns the screen it opens. */
    protected <T extends Activity> T abreDelMenu(MenuPrincipal menu, int idMenu, Class<T> clase) throws Exception {
        // The user id the login passed to the menu.
        String usuario = menu.getIntent().getStringExtra("id");
        // Ordered by id, so index i matches the position of the button.
        List<Map<String, Object>> entradas = servidor.consulta("SELECT id FROM menu WHERE usuario = ? ORDER BY id", usuario);
        for (int i = 0; i < entradas.size(); i++) {
            if (((Number) entradas.get(i).get("id")).intValue() == idMenu) {
                ViewGroup botones = menu.findViewById(R.id.layourw8);
                // Menu buttons carry view ids 1000 plus their position.
                botones.findViewById(1000 + i).findViewById(R.id.btnHome01).performClick();
                return siguiente(menu, clase);
            }
        }
        throw new AssertionError("El menu no tiene la entrada " + idMenu);
    }

    /** Builds the next activity that desde started, with its intent, and waits for its first replies. */
    protected <T extends Activity> T siguiente(Activity desde, Class<T> clase) throws Exception {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            // the system's permission request
            intent = shadowOf(desde).getNextStartedActivity();
        }
        // When nothing was started, the message shows "null".
        if (intent == null || !clase.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Se esperaba " + clase.getSimpleName() + " y se abrio " + intent);
        }
        // setup runs create, start and resume. espera then lets the screen's first requests
        // answer.
        T actividad = Robolectric.buildActivity(clase, intent).setup().get();
        espera();
        return actividad;
    }
}
