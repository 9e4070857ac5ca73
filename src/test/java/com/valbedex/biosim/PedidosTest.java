/*
 * Drives order capture and charging end to end under Robolectric and checks each saved row in the
 * test server's database. The private helpers chain together. capturaProductos logs in, opens the
 * client screen from the menu and picks the client. capturaPedido then fills quantities and
 * shipping, saves, and lands on CapturaPedidoTerminar. cobroDelEntregado reaches CapturaValidacion
 * another way, through the charge hub for the seller's delivered order. Spinner picks and dialog
 * answers go through elige, formaDePago and asienta, so their posted callbacks run before the next
 * step. fotoDelComprobante answers the camera request by writing the JPEG itself.
 */
package com.valbedex.biosim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Capturing an order and charging it (CapturaPedidoCliente, CapturaPedido, CapturaPedidoTerminar, CapturaValidacion). */
public class PedidosTest extends PruebaBase {

    /** Lets posted spinner selections and dialogs settle, then waits for the replies. */
    private void asienta() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        espera();
    }

    /**
     * Sets a spinner position, then settles, so the selection's reaction and any server reply it
     * triggers finish before the next field is touched.
     */
    private void elige(Activity a, int idSpinner, int posicion) throws Exception {
        ((Spinner) a.findViewById(idSpinner)).setSelection(posicion);
        asienta();
    }

    /**
     * Fills a field without idling the looper. Every caller follows it with more input or a click
     * plus espera.
     */
    private void escribe(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /** The location the screens that charge need, and the camera. */
    private void ubicacion() {
        ubicacion(19.4326, -99.1332);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** From the main menu: picks Dra. Maria Lopez, 2 of product 1, 1 of product 3 and a shipping of 150. */
    private CapturaPedido capturaProductos() throws Exception {
        // Logs in as the seeded seller and opens menu entry 1, which must start
        // CapturaPedidoCliente.
        CapturaPedidoCliente cliente = abreDelMenu(entra("vendedor", "vendedor1"), 1, CapturaPedidoCliente.class);
        // The client picker is the latest dialog. Position 1 holds the seeded client, prefixed
        // with id 1, which later appears as the order's cliente.
        ListView clientes = ((DialogClientes) ShadowDialog.getLatestDialog()).list;
        assertEquals("1 Dra. Maria Lopez", clientes.getItemAtPosition(1));
        clientes.performItemClick(null, 1, 1);
        return siguiente(cliente, CapturaPedido.class);
    }

    private CapturaPedidoTerminar capturaPedido() throws Exception {
        CapturaPedido captura = capturaProductos();
        LinearLayout productos = captura.findViewById(R.id.lyCapPProductos);
        // There are three product rows, and the quantity field is child 1 of each row. The middle
        // row is left blank, so only two order lines get saved.
        assertEquals(3, productos.getChildCount());
        ((EditText) ((ViewGroup) productos.getChildAt(0)).getChildAt(1)).setText("2");
        ((EditText) ((ViewGroup) productos.getChildAt(2)).getChildAt(1)).setText("1");
        ((CheckBox) captura.findViewById(R.id.chkCapPGae)).setChecked(true);
        escribe(captura, R.id.etCapPGasEnv, "150");
        captura.findViewById(R.id.btnCapPGuardar).performClick();
        espera();
        // Saving creates the order on the server and opens CapturaPedidoTerminar. asienta then
        // lets that screen's spinners and loads settle before callers use it.
        CapturaPedidoTerminar terminar = siguiente(captura, CapturaPedidoTerminar.class);
        asienta();
        return terminar;
    }

    /** Ticks the payment form at posicion in the forms dialog and accepts it. */
    private void formaDePago(CapturaPedidoTerminar terminar, int posicion) throws Exception {
        terminar.findViewById(R.id.tvCapPTFPago).performClick();
        AlertDialog formas = ShadowAlertDialog.getLatestAlertDialog();
        // Positions are zero-based. In these tests, position 2 shows Efectivo and is stored as
        // fpag "3", and position 0 leads to the card form.
        formas.getListView().performItemClick(null, posicion, posicion);
        formas.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        asienta();
    }

    private Map<String, Object> ultimoPedido() throws Exception {
        // Reads the row with the highest id, which the tests take as the order their capture just
        // saved.
        return servidor.consulta("SELECT * FROM pedidos WHERE id = (SELECT MAX(id) FROM pedidos)").get(0);
    }

    /** Takes the receipt photo with the camera: the test writes the photo where the camera was told to. */
    private void fotoDelComprobante(CapturaValidacion validacion) throws Exception {
        validacion.findViewById(R.id.fabSubeFoto).performClick();
        // The first item of the photo-source dialog leads to the camera request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Other activities may be started for result before the capture intent, so the loop
        // discards them until the intent's action is ACTION_IMAGE_CAPTURE.
        Intent camara = shadowOf(validacion).getNextStartedActivityForResult().intent;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camara.getAction())) {
            camara = shadowOf(validacion).getNextStartedActivityForResult().intent;
        }
        Uri destino = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri is turned into a file by its last path segment, inside the app's external
        // Pictures folder where the screen reads the photo.
        File tomada = new File(validacion.getExternalFilesDir(Environment.DIRECTORY_PICTURES), destino.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(tomada)) {
            // Writes a 2048 by 1536 JPEG at quality 90, so the screen has a real, decodable image
            // to work from.
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The uploaded copy is later looked for under the shared Pictures folder, so that folder
        // has to exist before the result is delivered.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
        // Delivers RESULT_OK with an empty Intent. The photo is found through the file named in
        // EXTRA_OUTPUT, not through returned data.
        shadowOf(validacion).receiveResult(camara, Activity.RESULT_OK, new Intent());
        espera();
    }

    /** From the main menu: the charge screen of the seller's delivered order. */
    private CapturaValidacion cobroDelEntregado() throws Exception {
        ubicacion();
        // Menu entry 8 opens CobroAceptaPedido, whose charge button leads to the list of orders.
        CobroAceptaPedido hub = abreDelMenu(entra("vendedor", "vendedor1"), 8, CobroAceptaPedido.class);
        hub.findViewById(R.id.btnCobrarPedidos).performClick();
        CobroPedidos cobro = siguiente(hub, CobroPedidos.class);
        Object entregado = servidor.valor("SELECT id FROM pedidos WHERE usuario = 1 AND estado = 5");
        ((ViewGroup) cobro.findViewById(R.id.listPadreHistorial1)).getChildAt(0).findViewById((Integer) entregado).performClick();
        CapturaValidacion validacion = siguiente(cobro, CapturaValidacion.class);
        asienta();
        return validacion;
    }

    @Test
    public void pedidoCapturadoYTerminadoSinCobro() throws Exception {
        // capturaPedido leaves a saved but unfinished order, with terminado 0 and one line per
        // filled product: quantity 2 of product 1, and product 3.
        CapturaPedidoTerminar terminar = capturaPedido();
        Map<String, Object> pedido = ultimoPedido();
        assertEquals(1, pedido.get("cliente"));
        assertEquals(0, pedido.get("terminado"));
        assertEquals(2L, servidor.valor("SELECT COUNT(*) FROM pedidos_renglones WHERE pedido = ?", pedido.get("id")));
        assertEquals(2, servidor.valor("SELECT cantidad FROM pedidos_renglones WHERE pedido = ? AND producto = 1", pedido.get("id")));

        // Payment method position 1 is stored as mpag 2.
        elige(terminar, R.id.spCapPTMPago, 1);
        formaDePago(terminar, 2);
        assertEquals("Efectivo", ((TextView) terminar.findViewById(R.id.tvCapPTFPago)).getText().toString());
        escribe(terminar, R.id.etCapPTHora, "11:30");
        escribe(terminar, R.id.etCapPTObs, "Entregar en recepcion");
        terminar.findViewById(R.id.btnCapPTerminarFinal).performClick();
        espera();

        assertTrue(terminar.isFinishing());
        Intent abierta = shadowOf(terminar).getNextStartedActivity();
        // Intents with no component are skipped. After that, no explicit intent may remain,
        // because finishing without a charge must open no other screen.
        while (abierta != null && abierta.getComponent() == null) {
            abierta = shadowOf(terminar).getNextStartedActivity();
        }
        assertNull(abierta);
        pedido = ultimoPedido();
        assertEquals(1, pedido.get("terminado"));
        assertEquals(2, pedido.get("mpag"));
        assertEquals("3", pedido.get("fpag"));
        assertEquals(1, pedido.get("direccion"));
        assertEquals("11:30", pedido.get("hora_entrega"));
        assertEquals("Entregar en recepcion", pedido.get("obs"));
        assertEquals(1, pedido.get("mensajero"));
        // With nothing charged yet, the balance saldo equals the total monto.
        assertEquals(new BigDecimal("1265.50"), pedido.get("monto"));
        assertEquals(new BigDecimal("1265.50"), pedido.get("saldo"));
    }

    @Test
    public void pedidoDeContadoCobradoConTarjeta() throws Exception {
        ubicacion();
        CapturaPedidoTerminar terminar = capturaPedido();
        formaDePago(terminar, 0);
        // The same four digits are typed again when the order is charged below.
        escribe(terminar, R.id.etCapPTU4TDC, "4321");
        // Reopened and cancelled, the dialog keeps the accepted card
        terminar.findViewById(R.id.tvCapPTFPago).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // With the card form chosen, finishing opens CapturaValidacion to charge straight away.
        // The cash order in the previous test opened nothing.
        terminar.findViewById(R.id.btnCapPTerminarFinal).performClick();
        espera();
        CapturaValidacion validacion = siguiente(terminar, CapturaValidacion.class);
        asienta();
        Object ipd = ultimoPedido().get("id");
        assertEquals("PED-" + ipd, ((TextView) validacion.findViewById(R.id.tvValidaPedido)).getText().toString());
        // The 1265.50 balance is shown with a thousands separator and two decimals.
        assertEquals("1,265.50", ((TextView) validacion.findViewById(R.id.tvValidaSaldo)).getText().toString());
        // The card chosen while finishing comes preselected as the payment form.
        assertEquals("Tarjeta de credito", ((Spinner) validacion.findViewById(R.id.spValidaFPago)).getSelectedItem());

        fotoDelComprobante(validacion);
        // Taking the photo records a fotos_cobro row for this order with cual 1, before the
        // payment itself is saved.
        Map<String, Object> foto = servidor.consulta("SELECT id, pedido, archivo, cual FROM fotos_cobro").get(0);
        assertEquals(ipd, foto.get("pedido"));
        assertEquals(1, foto.get("cual"));
        // The upload is the copy made for CBX_FOTO (resized), not the camera's original.
        File copia = new File(Environment.getExternalStorageDirectory(), "Pictures/" + foto.get("archivo"));
        assertTrue(copia.isFile());
        // The file stored on the server must match the local copy byte for byte.
        assertArrayEquals(Files.readAllBytes(copia.toPath()), Files.readAllBytes(new File(servidor.getArchivos(), (String) foto.get("archivo")).toPath()));

        escribe(validacion, R.id.etValidacionCobro, "500.00");
        escribe(validacion, R.id.etValidacion4DT, "4321");
        escribe(validacion, R.id.etValidacionNumAut, "AUT-2002");
        // Saving records the payment with its amount, card form 1, terminal and photo id. It also
        // lowers the balance: 1265.50 - 500.00 = 765.50.
        validacion.findViewById(R.id.fabGuarda).performClick();
        espera();

        assertTrue(validacion.isFinishing());
        Map<String, Object> pago = servidor.consulta("SELECT * FROM pagos WHERE naut = 'AUT-2002'").get(0);
        assertEquals(ipd, pago.get("pedido"));
        assertEquals(new BigDecimal("500.00"), pago.get("monto"));
        assertEquals(1, pago.get("fpag"));
        assertEquals("TPV-N-01", pago.get("terminal"));
        assertEquals(foto.get("id"), pago.get("foto"));
        assertEquals(new BigDecimal("765.50"), ultimoPedido().get("saldo"));
        cierra(validacion);
        // Once destroyed, the charge screen must stop receiving location updates.
        assertFalse(recibeUbicacion(validacion));
    }

    @Test
    public void numeroDeAprobacionRepetidoSeRechaza() throws Exception {
        CapturaValidacion validacion = cobroDelEntregado();
        Object entregado = servidor.valor("SELECT id FROM pedidos WHERE usuario = 1 AND estado = 5");
        // Picks the card form and adds a photo, four digits and an approval number that a seeded
        // payment already uses.
        elige(validacion, R.id.spValidaFPago, 0);
        fotoDelComprobante(validacion);
        escribe(validacion, R.id.etValidacion4DT, "1111");
        escribe(validacion, R.id.etValidacionNumAut, "AUT-1001");
        validacion.findViewById(R.id.fabGuarda).performClick();
        espera();

        // The toast names the order that already holds AUT-1001. The screen stays open, AUT-1001
        // still has exactly one payment, and the delivered order gets none.
        assertEquals("El número de aprobación ya está registrado en un cobro al pedido PED-"
                + servidor.valor("SELECT pedido FROM pagos WHERE naut = 'AUT-1001'"), ShadowToast.getTextOfLatestToast());
        assertFalse(validacion.isFinishing());
        assertEquals(1L, servidor.valor("SELECT COUNT(*) FROM pagos WHERE naut = 'AUT-1001'"));
        assertEquals(0L, servidor.valor("SELECT COUNT(*) FROM pagos WHERE pedido = ?", entregado));
    }

    @Test
    public void cobroEnEfectivoACuentaSinTerminales() throws Exception {
        // Keeps terminals only for account 1, so the account picked below has none and the payment
        // stores an empty terminal.
        servidor.ejecuta("DELETE FROM terminales WHERE cta <> 1");
        CapturaValidacion validacion = cobroDelEntregado();
        Object entregado = servidor.valor("SELECT id FROM pedidos WHERE usuario = 1 AND estado = 5");
        // Picks cash and the account at position 2, stored as cuenta 2. The payment saves with no
        // photo, card digits or approval number.
        elige(validacion, R.id.spValidaFPago, 2);
        elige(validacion, R.id.spValidaCuentaBancaria, 2);
        validacion.findViewById(R.id.fabGuarda).performClick();
        espera();

        assertTrue(validacion.isFinishing());
        Map<String, Object> pago = servidor.consulta("SELECT * FROM pagos WHERE pedido = ?", entregado).get(0);
        assertEquals(2, pago.get("cuenta"));
        assertEquals("", pago.get("terminal"));
    }

    @Test
    public void clientesQueLleganConLaPantallaCerradaNoSeMuestran() throws Exception {
        CountDownLatch cerrada = new CountDownLatch(1);
        // Holds the client-list reply on a latch for up to 20 seconds, so the screen can be
        // destroyed while the request is still pending.
        servidor.proceso("capPedidosClientes", p -> {
            cerrada.await(20, TimeUnit.SECONDS);
            // Servidor.ok is given alternating keys and values for the reply.
            return Servidor.ok("id", 0, "idc", "", "no", "Seleccione un cliente", "idVendedor", "1");
        });
        // Starts the client screen directly with id "1" as an extra, without going through login
        // or the menu.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CapturaPedidoCliente.class).putExtra("id", "1");
        CapturaPedidoCliente cliente = Robolectric.buildActivity(CapturaPedidoCliente.class, intent).setup().get();
        // Rotated while the list loads: the old screen is destroyed before the reply
        cierra(cliente);
        // Releasing the latch only now delivers the reply to an activity that is already
        // destroyed.
        cerrada.countDown();
        espera();
        // The client picker must not appear for a destroyed screen.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogClientes);
    }

    @Test
    public void pedidoSinCantidadesNoSeGuarda() throws Exception {
        Object pedidos = servidor.valor("SELECT COUNT(*) FROM pedidos");
        CapturaPedido captura = capturaProductos();
        // Saves with every quantity left empty.
        captura.findViewById(R.id.btnCapPGuardar).performClick();
        espera();

        // The toast states the rule, the screen stays open, and the number of orders is unchanged.
        assertEquals("Debe capturar la cantidad de al menos un producto", ShadowToast.getTextOfLatestToast());
        assertFalse(captura.isFinishing());
        assertEquals(pedidos, servidor.valor("SELECT COUNT(*) FROM pedidos"));
    }
}
