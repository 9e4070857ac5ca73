/*
 * Walks orders through the states that the hub screen (menu id 8) leads to, and checks the pedidos
 * row after each step. The tests show these moves: 0 becomes 1 on acceptance or 9 on rejection, 1
 * becomes 2 when filled, 2 becomes 3 when distributed, 3 becomes 4 when collected, 4 becomes 5
 * when delivered and 5 becomes 6 when charged. pedido picks the lowest id of user 1's finished
 * orders in a given state. toca then taps that order's row by the view id that carries the order
 * id. Some tests replace the server's processes, or wrap the existing one taken from the
 * servidor's procesos map through delServidor, to record parameters or inject errors and empty
 * answers.
 */
package com.valbedex.biosim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import servidor.Servidor;

/** The order flow after capture: hub, accept, fill, distribute, collect, deliver, charge, charged orders, Ventas. */
public class FlujoPedidosTest extends PruebaBase {

    private LocationManager ubicaciones() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both location permissions and enabling both providers lets the screens ask for
        // a position without prompts. Tests then supply a last known location or a live fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    private Location lugar(String proveedor, double latitud, double longitud) {
        Location l = new Location(proveedor);
        l.setLatitude(latitud);
        l.setLongitude(longitud);
        return l;
    }

    private Object pedido(int estado) throws Exception {
        // MIN(id) picks one order per state for user 1. If no order matches, the query gives null.
        return servidor.valor("SELECT MIN(id) FROM pedidos WHERE usuario = 1 AND terminado = 1 AND estado = ?", estado);
    }

    private Map<String, Object> leePedido(Object id) throws Exception {
        return servidor.consulta("SELECT * FROM pedidos WHERE id = ?", id).get(0);
    }

    /** The hub of menu id 8 (CobroAceptaPedido) of the user. */
    private CobroAceptaPedido hub(String usuario, String password) throws Exception {
        return abreDelMenu(entra(usuario, password), 8, CobroAceptaPedido.class);
    }

    /** The screen one of the hub's buttons opens. */
    private <T extends Activity> T delHub(CobroAceptaPedido hub, int boton, Class<T> clase) throws Exception {
        // The hub's button starts the screen, and siguiente takes that started activity.
        hub.findViewById(boton).performClick();
        return siguiente(hub, clase);
    }

    /** Taps the row of a list screen whose clickable part carries the given id. */
    private void toca(Activity a, int idLista, int renglon, Object id) {
        ((ViewGroup) a.findViewById(idLista)).getChildAt(renglon).findViewById((Integer) id).performClick();
    }

    private String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The stand-in's own process of ws.php, for a test's process that wraps it. */
    private Servidor.Proceso delServidor(String proceso) {
        // Reads the private procesos map by reflection, with keys of the form "ws.php:" plus the
        // process name. A replacement handler can then call the original one.
        return ReflectionHelpers.<Map<String, Servidor.Proceso>>getField(servidor, "procesos").get("ws.php:" + proceso);
    }

    @Test
    public void aceptaElPedidoHastaQueNoQuedanMas() throws Exception {
        Object id = pedido(0);
        CobroAceptaPedido hub = hub("vendedor", "vendedor1");
        // the seller may not distribute: the hub hides that button
        assertEquals(View.GONE, hub.findViewById(R.id.btndistribuye).getVisibility());
        AceptaPedidos acepta = delHub(hub, R.id.btnAceptarPedidos, AceptaPedidos.class);
        ViewGroup lista = acepta.findViewById(R.id.listPadreHistorial1);
        assertEquals(1, lista.getChildCount());
        assertEquals("PED-" + id, texto(lista.getChildAt(0), R.id.tvHistorialFolio));
        toca(acepta, R.id.listPadreHistorial1, 0, id);
        // The positive button accepts the order. Accepting also records one lot row for it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();

        assertEquals(1, leePedido(id).get("estado"));
        assertEquals(1L, servidor.valor("SELECT COUNT(*) FROM pedidos_lotes WHERE pedido = ?", id));
        assertTrue(ShadowToast.showedToast("Pedido aceptado"));
        // After acceptance the list reloads empty. The toast for the acceptance is checked among
        // all toasts, because the empty-list toast comes last.
        assertEquals("No hay pedidos por aceptar", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lista.getChildCount());
    }

    @Test
    public void unaRecargaVaciaQuitaElPedidoRechazado() throws Exception {
        Object id = pedido(0);
        AceptaPedidos acepta = delHub(hub("vendedor", "vendedor1"), R.id.btnAceptarPedidos, AceptaPedidos.class);
        // An empty answer for the reload is set before the rejection, so the list must drop the
        // rejected row rather than keep old rows.
        servidor.proceso("loadPedidosAceptar", p -> List.of());
        toca(acepta, R.id.listPadreHistorial1, 0, id);
        // The negative button rejects, and the order moves to state 9.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        espera();

        assertEquals(9, leePedido(id).get("estado"));
        assertEquals(0, ((ViewGroup) acepta.findViewById(R.id.listPadreHistorial1)).getChildCount());
    }

    @Test
    public void recolectaElPedidoConSusCoordenadas() throws Exception {
        LocationManager lm = ubicaciones();
        // Only a last known network location exists, and the collection stores it: 19.41 and
        // -99.16 appear as latitud_recoleccion and longitud_recoleccion.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lugar(LocationManager.NETWORK_PROVIDER, 19.41, -99.16));
        Object id = pedido(3);
        RecolectaPedidos recolecta = delHub(hub("vendedor", "vendedor1"), R.id.btnRecolectarPedidos, RecolectaPedidos.class);
        toca(recolecta, R.id.listPadreHistorial1, 0, id);
        RecolectaPedidosD detalle = siguiente(recolecta, RecolectaPedidosD.class);
        // The detail lists each product's name with its lot on the next line.
        assertTrue(((TextView) detalle.findViewById(R.id.tvPedidoDRecoleccion)).getText().toString().contains("Vitaneur jarabe 120 ml\nVJ-2305"));
        detalle.findViewById(R.id.btnPedidoDRecoleccion).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();

        assertTrue(detalle.isFinishing());
        Map<String, Object> p = leePedido(id);
        assertEquals(4, p.get("estado"));
        assertEquals(19.41, p.get("latitud_recoleccion"));
        assertEquals(-99.16, p.get("longitud_recoleccion"));
        cierra(detalle);
        assertFalse(recibeUbicacion(detalle));
    }

    @Test
    public void entregaSoloConCoordenadas() throws Exception {
        LocationManager lm = ubicaciones();
        Object id = pedido(4);
        EntregaPedidos entrega = delHub(hub("vendedor", "vendedor1"), R.id.btnEntrega, EntregaPedidos.class);
        toca(entrega, R.id.listPadreHistorial1, 0, id);
        espera();
        // Without any fix the first tap only shows a toast, and the order stays in state 4.
        assertEquals("Estamos obteniendo coordenadas intenta mas tarde", ShadowToast.getTextOfLatestToast());
        assertEquals(4, leePedido(id).get("estado"));

        // A live GPS fix arrives, and the second tap delivers with these coordinates.
        shadowOf(lm).simulateLocation(lugar(LocationManager.GPS_PROVIDER, 19.39, -99.17));
        espera();
        toca(entrega, R.id.listPadreHistorial1, 0, id);
        espera();

        assertTrue(entrega.isFinishing());
        Map<String, Object> p = leePedido(id);
        assertEquals(5, p.get("estado"));
        assertEquals(19.39, p.get("latitud_entrega"));
        assertEquals(-99.17, p.get("longitud_entrega"));
        cierra(entrega);
        assertFalse(recibeUbicacion(entrega));
    }

    @Test
    public void cobraUnPedidoEntregadoYListaLosRechazados() throws Exception {
        LocationManager lm = ubicaciones();
        Object rechazado = pedido(9);
        CobroAceptaPedido hub = hub("vendedor", "vendedor1");
        CobroPedidos rechazados = delHub(hub, R.id.btnCobrarPedidosRechazados, CobroPedidos.class);
        View renglon = ((ViewGroup) rechazados.findViewById(R.id.listPadreHistorial1)).getChildAt(0);
        assertEquals("PED-" + rechazado, texto(renglon, R.id.tvHistorialFolio));
        // Rejected orders show their reason row, naming who rejected them.
        assertEquals(View.VISIBLE, renglon.findViewById(R.id.lymtv).getVisibility());
        assertEquals("Rechazado por Luis Supervisor", texto(renglon, R.id.tvMtv));

        // The location is set before the charge, because the validation screen opens from this
        // tap.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lugar(LocationManager.NETWORK_PROVIDER, 19.43, -99.13));
        Object entregado = pedido(5);
        CobroPedidos cobro = delHub(hub, R.id.btnCobrarPedidos, CobroPedidos.class);
        toca(cobro, R.id.listPadreHistorial1, 0, entregado);
        CapturaValidacion validacion = siguiente(cobro, CapturaValidacion.class);
        // 200 ms of looper time let the payment spinner's default choice and the pre-filled amount
        // settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Efectivo", ((Spinner) validacion.findViewById(R.id.spValidaFPago)).getSelectedItem());
        assertEquals("1560.00", ((EditText) validacion.findViewById(R.id.etValidacionCobro)).getText().toString());
        validacion.findViewById(R.id.fabGuarda).performClick();
        espera();

        assertTrue(validacion.isFinishing());
        Map<String, Object> pago = servidor.consulta("SELECT * FROM pagos WHERE pedido = ?", entregado).get(0);
        assertEquals(new BigDecimal("1560.00"), pago.get("monto"));
        // The charge is stored as a payment with form id 3, and the order's balance drops to zero.
        assertEquals(3, pago.get("fpag"));
        Map<String, Object> p = leePedido(entregado);
        assertEquals(6, p.get("estado"));
        // compareTo ignores the scale, so a balance of 0.00 equals BigDecimal.ZERO.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) p.get("saldo")));
    }

    @Test
    public void distribuyeElPedidoAUnMensajero() throws Exception {
        Object id = pedido(2);
        CobroAceptaPedido hub = hub("supervisor", "supervisor1");
        assertEquals(View.VISIBLE, hub.findViewById(R.id.btndistribuye).getVisibility());
        DistribuyePedidos pedidos = delHub(hub, R.id.btndistribuye, DistribuyePedidos.class);
        toca(pedidos, R.id.listPadreHistorial1, 0, id);
        DistribuyePedido mensajeros = siguiente(pedidos, DistribuyePedido.class);
        ViewGroup lista = mensajeros.findViewById(R.id.listPadreHistorial1);
        // Row 1 of the messenger list is Carla Mensajera, and her tap view carries id 2, which
        // becomes the order's mensajero.
        assertEquals("Carla Mensajera", texto(lista.getChildAt(1), R.id.tvHistorialFolio));
        toca(mensajeros, R.id.listPadreHistorial1, 1, 2);
        espera();

        assertTrue(mensajeros.isFinishing());
        assertEquals("Pedido asignado a Carla Mensajera", ShadowToast.getTextOfLatestToast());
        Map<String, Object> p = leePedido(id);
        assertEquals(3, p.get("estado"));
        assertEquals(2, p.get("mensajero"));
    }

    /** Picks a date in the DatePickerDialog the button opens. */
    private void fecha(Activity a, int boton, Calendar dia) {
        // Same as the date helper used elsewhere, but it takes the day from a Calendar, whose
        // month is already zero-based as updateDate expects.
        a.findViewById(boton).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pedidosCobradosEntreDosFechas() throws Exception {
        PedidosCobrados busqueda = abreDelMenu(entra("vendedor", "vendedor1"), 13, PedidosCobrados.class);
        Calendar desde = Calendar.getInstance(), hasta = Calendar.getInstance();
        // The window runs from 50 to 30 days before today and holds one charged order.
        desde.add(Calendar.DAY_OF_MONTH, -50);
        hasta.add(Calendar.DAY_OF_MONTH, -30);
        fecha(busqueda, R.id.btnPCF1, desde);
        fecha(busqueda, R.id.btnPCF2, hasta);
        busqueda.findViewById(R.id.btnPC).performClick();
        PedidosCobradosLista lista = siguiente(busqueda, PedidosCobradosLista.class);

        ViewGroup renglones = lista.findViewById(R.id.listPadreHistorial1);
        assertEquals(1, renglones.getChildCount());
        assertEquals("PED-" + pedido(6), texto(renglones.getChildAt(0), R.id.tvHistorialFolio));
        assertEquals("Dr. Jorge Ruiz", texto(renglones.getChildAt(0), R.id.tvHistorialCliente));

        // back on the screen without network: the rows stay and a message tells why
        Instrumentation sistema = InstrumentationRegistry.getInstrumentation();
        // The list is driven through pause, stop, restart, start and resume, so it reloads while
        // the process below throws.
        sistema.callActivityOnPause(lista);
        sistema.callActivityOnStop(lista);
        // An IOException from the process makes the reload fail as a connection problem.
        servidor.proceso("loadPedidosCobrados", p -> {
            throw new IOException("Sin red");
        });
        sistema.callActivityOnRestart(lista);
        sistema.callActivityOnStart(lista);
        sistema.callActivityOnResume(lista);
        espera();
        // The failed reload keeps the rows already shown and explains why in a toast.
        assertEquals(1, renglones.getChildCount());
        assertEquals("Ocurrio un problema de conexion, intenta mas tarde", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void surteElPedidoCambiandoElFolioDeUnLoteQueNoEsElUltimo() throws Exception {
        Object id = pedido(1);
        List<String> lotes = new ArrayList<>();
        Servidor.Proceso surte = delServidor("surtiPedidosSurte");
        // The wrapper records the lts parameter of each fill request, then lets the original
        // process answer.
        servidor.proceso("surtiPedidosSurte", p -> {
            lotes.add(p.get("lts"));
            return surte.atiende(p);
        });
        SurtimientoPedidos pedidos = abreDelMenu(entra("vendedor", "vendedor1"), 20, SurtimientoPedidos.class);
        toca(pedidos, R.id.lySurtiPedidosLista, 0, id);
        SurtimientoPedidosForm form = siguiente(pedidos, SurtimientoPedidosForm.class);
        assertEquals("Carla Mensajera", ((TextView) form.findViewById(R.id.tvLotesMensajero)).getText().toString());
        // The order has two lots, one child per lot.
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.lySurtiPedidosForm)).getChildCount());

        ((EditText) form.findViewById(5000)).setText("L10-2302");
        // The form's view 5000 takes the first lot's new folio, and view 10000 saves it; the
        // assert on producto 1 shows which lot changed.
        form.findViewById(10000).performClick();
        espera();
        assertEquals("Folio actualizado", ShadowToast.getTextOfLatestToast());
        assertEquals("L10-2302", servidor.valor("SELECT lote FROM pedidos_lotes WHERE pedido = ? AND producto = 1", id));

        ((Spinner) form.findViewById(R.id.spLotesTipoCaja)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((EditText) form.findViewById(R.id.etLotesGuia)).setText("G-2001");
        ((EditText) form.findViewById(R.id.etLotesPeso)).setText("1.5");
        form.findViewById(R.id.btnLotesSurtir).performClick();
        espera();

        assertTrue(form.isFinishing());
        Map<String, Object> p = leePedido(id);
        assertEquals(2, p.get("estado"));
        assertEquals(2, p.get("tipo_caja"));
        assertEquals("G-2001", p.get("guia"));
        // The stored lots are a plain comma list, while the request parameter carried them quoted,
        // with the changed folio in place.
        assertEquals("L10-2302,L20-2301", p.get("lotes_surtidos"));
        // after a folio change the lots still go quoted, as they are built at load
        assertEquals(List.of("'L10-2302','L20-2301'"), lotes);
    }

    @Test
    public void unLoteConErrorAntesNoCorreLosRenglones() throws Exception {
        Object id = pedido(1);
        Servidor.Proceso form = delServidor("surtiPedidosForm");
        servidor.proceso("surtiPedidosForm", p -> {
            // An error row goes in front of the form's normal rows, so the screen must still build
            // the lot rows that follow it.
            List<Object> filas = new ArrayList<>(Servidor.error("Un lote del pedido no tiene existencia"));
            filas.addAll((List<?>) form.atiende(p));
            return filas;
        });
        SurtimientoPedidos pedidos = abreDelMenu(entra("vendedor", "vendedor1"), 20, SurtimientoPedidos.class);
        toca(pedidos, R.id.lySurtiPedidosLista, 0, id);
        SurtimientoPedidosForm surte = siguiente(pedidos, SurtimientoPedidosForm.class);
        // the first lot's row: its folio field and its save icon
        ViewGroup renglon = (ViewGroup) ((ViewGroup) ((ViewGroup) surte.findViewById(R.id.lySurtiPedidosForm)).getChildAt(0)).getChildAt(0);
        ((EditText) renglon.getChildAt(1)).setText("L10-2302");
        renglon.getChildAt(2).performClick();
        espera();

        // The folio save works on that row even though an error row came first.
        assertEquals("Folio actualizado", ShadowToast.getTextOfLatestToast());
        assertEquals("L10-2302", servidor.valor("SELECT lote FROM pedidos_lotes WHERE pedido = ? AND producto = 1", id));
    }

    @Test
    public void ventasAbreSuPantalla() throws Exception {
        // Ventas (menu id 9) only has to open and not finish at once.
        Ventas ventas = abreDelMenu(entra("vendedor", "vendedor1"), 9, Ventas.class);
        assertFalse(ventas.isFinishing());
    }
}
