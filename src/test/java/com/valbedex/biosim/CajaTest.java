/*
 * Drives the cash screens (client account statement, cash transfers, cash account statement) and
 * the support ticket screen through Robolectric, then checks both what the screen shows and the
 * rows the servidor holds afterwards. Each test logs in with entra and opens its screen with
 * abreDelMenu, giving the menu id. After any tap whose result the test reads, it calls espera or
 * idles the main looper. The helpers fecha, elige and soporteConFoto wrap the dialog and
 * activity-result steps that several tests repeat. fecha and elige pick up the dialog they act on
 * as the latest one shown, so each must run right after the click that opens that dialog.
 */
package com.valbedex.biosim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CajaTest extends PruebaBase {

    /** Picks a date in the DatePickerDialog that tapping the view opens. */
    private void fecha(Activity a, int idVista, int anio, int mes, int dia) {
        // The click must open a DatePickerDialog. getLatestDialog returns the most recently shown
        // dialog, so no other dialog may appear between the click and the cast.
        a.findViewById(idVista).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in Calendar, so fecha(a, id, 2024, 2, 1) picks 1 March 2024.
        d.updateDate(anio, mes, dia);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the date listener posted, so the chosen date is in the screen
        // before the next step reads it or searches.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a selector and picks the item of the list dialog it opens. */
    private void elige(Activity a, int idVista, int item) throws Exception {
        a.findViewById(idVista).performClick();
        // The item index is the position in the list dialog that the tap opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        espera();
    }

    private String texto(TableRow fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /**
     * With the credit user, searches 1 to 31 March, then narrows the range and searches again. The
     * second search must replace the rows rather than add to them.
     */
    @Test
    public void estadoDeCuentaClienteConSegundaBusquedaQueReemplaza() throws Exception {
        EstadoDeCuentaCliente a = abreDelMenu(entra("credito", "credito1"), 2, EstadoDeCuentaCliente.class);
        TableLayout tabla = a.findViewById(R.id.tblEdoCtaCl);
        fecha(a, R.id.lyFecha1, 2024, 2, 1);
        fecha(a, R.id.lyFecha2, 2024, 2, 31);
        a.findViewById(R.id.lyBuscar).performClick();
        espera();

        assertEquals("Saldo Precio distribuidor", ((TextView) a.findViewById(R.id.tvEdoCtaCl_saldoH)).getText().toString());
        // Row 0 is the one that stays when nothing is found (see empresaSinMovimientos). Four
        // children are therefore three result rows, read from index 1 on.
        assertEquals(4, tabla.getChildCount());
        TableRow primera = (TableRow) tabla.getChildAt(1);
        assertEquals("Dra. Elena Torres", texto(primera, R.id.tvEdoCtaCl_cliente));
        assertEquals("$1,500.00", texto(primera, R.id.tvEdoCtaCl_importe));
        assertEquals("$1,000.00", texto(primera, R.id.tvEdoCtaCl_saldo));
        assertEquals("Dr. Hugo Ramos", texto((TableRow) tabla.getChildAt(2), R.id.tvEdoCtaCl_cliente));

        // Moving the start to 15 March leaves a single order in the range. Two children after the
        // second search show that the earlier three rows were cleared.
        fecha(a, R.id.lyFecha1, 2024, 2, 15);
        a.findViewById(R.id.lyBuscar).performClick();
        espera();

        assertEquals(2, tabla.getChildCount());
        TableRow unica = (TableRow) tabla.getChildAt(1);
        // The order id is looked up by its timestamp, because the id comes from the server's data
        // and is not fixed in the test.
        assertEquals(String.valueOf(servidor.valor("SELECT id FROM pedidos WHERE fecha = TIMESTAMP '2024-03-20 09:15:00'")),
                texto(unica, R.id.tvEdoCtaCl_pedido));
        assertEquals("$300.00", texto(unica, R.id.tvEdoCtaCl_importe));
        assertEquals("$0.00", texto(unica, R.id.tvEdoCtaCl_saldo));
    }

    @Test
    public void traspasoQueMuestraElEstadoDeCuentaDeCaja() throws Exception {
        // The same logged-in menu opens both the transfer screen and, later, the cash statement.
        // The statement must therefore show the transfer this test registers.
        MenuPrincipal menu = entra("vendedor", "vendedor1");
        TraspasosCaja t = abreDelMenu(menu, 26, TraspasosCaja.class);
        elige(t, R.id.tracaj_tv_caja_o, 0);
        // Choosing origin cash box 0 loads its balance into the screen, and the 5000 attempt below
        // is judged against it.
        assertEquals("$3,800.00", ((TextView) t.findViewById(R.id.tracaj_tv_saldo_o)).getText().toString());
        elige(t, R.id.tracaj_tv_empre_d, 1);
        elige(t, R.id.tracaj_tv_caja_d, 0);
        assertEquals("Caja chica Sur", ((TextView) t.findViewById(R.id.tracaj_tv_caja_d)).getText().toString());
        ((EditText) t.findViewById(R.id.tracaj_et_con)).setText("Reposicion");
        ((EditText) t.findViewById(R.id.tracaj_et_obs)).setText("Fondo para la semana");

        // More than the origin's balance: the server refuses it and the screen stays open.
        ((EditText) t.findViewById(R.id.tracaj_et_monto)).setText("5000");
        // Registering asks for confirmation first. The positive button sends the transfer, and the
        // server's answer arrives as a second alert.
        t.findViewById(R.id.tracaj_btn_regtra).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        espera();
        AlertDialog respuesta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("El monto debe ser mayor a cero y no exceder el saldo de la caja origen", shadowOf(respuesta).getMessage().toString());
        respuesta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        espera();
        // The refused amount leaves the screen open, so the same form is reused with a valid
        // amount.
        assertFalse(t.isFinishing());

        ((EditText) t.findViewById(R.id.tracaj_et_monto)).setText("300.50");
        t.findViewById(R.id.tracaj_btn_regtra).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        espera();
        // This acknowledges the success alert; only after that does the screen finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        espera();
        assertTrue(t.isFinishing());
        // The server is expected to store only the day of the transfer, formatted as yyyy-MM-dd
        // from today's clock.
        String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<Map<String, Object>> traspasos = servidor.consulta(
                "SELECT caja_o, caja_d, CAST(fecha AS VARCHAR) AS fecha, concepto, CAST(monto AS VARCHAR) AS monto, obs FROM traspasos");
        // Exactly one row means the refused 5000 attempt stored nothing. The amount is cast to
        // VARCHAR so that 300.50 keeps its two decimals in the comparison.
        assertEquals(List.of(Map.of("caja_o", 1, "caja_d", 2, "fecha", hoy, "concepto", "Reposicion", "monto", "300.50",
                "obs", "Fondo para la semana")), traspasos);

        EstadoDeCuentaCaja e = abreDelMenu(menu, 27, EstadoDeCuentaCaja.class);
        // Company 1 is the destination chosen in the transfer, and the start date 1 January 2020
        // (month 0) takes in all its earlier movements.
        elige(e, R.id.tvEmpresa, 1);
        fecha(e, R.id.lyFecha1, 2020, 0, 1);
        e.findViewById(R.id.lyBuscar).performClick();
        espera();
        TableLayout tabla = e.findViewById(R.id.tblEdoCtaCaja);
        assertEquals(3, tabla.getChildCount());
        // Row 1 carries the opening balance of the destination box.
        assertEquals("$800.00", texto((TableRow) tabla.getChildAt(1), R.id.tvEdoCtaCaja_saldo));
        TableRow traspaso = (TableRow) tabla.getChildAt(2);
        assertEquals(hoy, texto(traspaso, R.id.tvEdoCtaCaja_fecha));
        assertEquals("$300.50", texto(traspaso, R.id.tvEdoCtaCaja_abono));
        // The credit is added to the running balance: 800.00 + 300.50 = 1,100.50.
        assertEquals("$1,100.50", texto(traspaso, R.id.tvEdoCtaCaja_saldo));
    }

    @Test
    public void empresaSinMovimientos() throws Exception {
        EstadoDeCuentaCaja e = abreDelMenu(entra("vendedor", "vendedor1"), 27, EstadoDeCuentaCaja.class);
        // Company 2 has no movements. The search shows a toast and leaves only the fixed row 0 in
        // the table.
        elige(e, R.id.tvEmpresa, 2);
        e.findViewById(R.id.lyBuscar).performClick();
        espera();
        assertEquals("No hay movimientos de la caja en esas fechas", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((TableLayout) e.findViewById(R.id.tblEdoCtaCaja)).getChildCount());
    }

    /** Opens the support screen, picks the second type and takes photo 1 with the camera, or cancels it. */
    private Soporte soporteConFoto(boolean tomada) throws Exception {
        // Granting both permissions up front lets the screen go straight to the camera or gallery
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Soporte s = abreDelMenu(entra("vendedor", "vendedor1"), 25, Soporte.class);
        ((Spinner) s.findViewById(R.id.sptipo)).setSelection(2);
        // The spinner's selection callback is posted, so 100 ms of looper time let it run before
        // the description is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((EditText) s.findViewById(R.id.etdescripcion)).setText("No sincroniza los pedidos");
        s.findViewById(R.id.foto1).performClick();
        // Item 0 of the chooser is the camera, and item 1 is the gallery (see
        // fotoQueNoSePuedeCopiarNiSubirSeAvisa).
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The screen started the capture for a result. Its EXTRA_OUTPUT Uri names the file the
        // camera is expected to write.
        Intent camara = shadowOf(s).getNextStartedActivityForResult().intent;
        if (tomada) {
            Uri destino = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The file is built in the app's external Pictures directory, using the last segment
            // of the output Uri as its name. This assumes the Uri ends with the file's name.
            File temporal = new File(s.getExternalFilesDir(Environment.DIRECTORY_PICTURES), destino.getLastPathSegment());
            try (FileOutputStream out = new FileOutputStream(temporal)) {
                // A real 640x480 JPEG at quality 90 gives the file non-zero length, which
                // ticketDeSoporteConFoto checks on the server side.
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The capture result is fed back by hand. With RESULT_CANCELED no file was written, and
        // the screen reports the error.
        shadowOf(s).receiveResult(camara, tomada ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        espera();
        return s;
    }

    @Test
    public void ticketDeSoporteConFoto() throws Exception {
        Soporte s = soporteConFoto(true);
        s.findViewById(R.id.btGuardar).performClick();
        espera();

        assertTrue(s.isFinishing());
        Map<String, Object> ticket = servidor.consulta("SELECT usuario, tipo, descripcion, archivo_1, archivo_2 FROM tickets_soporte").get(0);
        assertEquals(1, ticket.get("usuario"));
        assertEquals(2, ticket.get("tipo"));
        assertEquals("No sincroniza los pedidos", ticket.get("descripcion"));
        // Only photo 1 was taken, so the second file column holds an empty string, not null.
        assertEquals("", ticket.get("archivo_2"));
        String foto = (String) ticket.get("archivo_1");
        // The uploaded name is an F, eight more characters and .jpg, for example F1a2b3c4d.jpg.
        assertTrue(foto.matches("F.{8}\\.jpg"));
        // The photo reached the server's file directory with content, not just as a name in the
        // ticket.
        assertTrue(new File(servidor.getArchivos(), foto).length() > 0);
    }

    @Test
    public void fotoQueNoSeSubeNoGuardaElTicket() throws Exception {
        Soporte s = soporteConFoto(false);
        // The toast carries the result code itself; RESULT_CANCELED is 0, so the text is "Ocurrio
        // un error 0".
        assertEquals("Ocurrio un error " + Activity.RESULT_CANCELED, ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.btGuardar).performClick();
        espera();

        // Saving refuses because photo 1 was never received. No ticket row and no uploaded file
        // may exist afterwards.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se recibio la foto F"));
        assertFalse(s.isFinishing());
        assertEquals(0L, servidor.valor("SELECT COUNT(*) FROM tickets_soporte"));
        assertEquals(0, servidor.getArchivos().list().length);
    }

    @Test
    public void fotoQueNoSePuedeCopiarNiSubirSeAvisa() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        Soporte s = abreDelMenu(entra("vendedor", "vendedor1"), 25, Soporte.class);
        // The gallery answers an image shared by another app, with no file path behind it
        s.findViewById(R.id.foto1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent galeria = shadowOf(s).getNextStartedActivityForResult().intent;
        // This content Uri goes through the app's FileProvider, and no file is written behind it.
        // Copying it locally must fail.
        Uri compartida = FileProvider.getUriForFile(s, "com.valbedex.biosim.provider",
                new File(s.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "compartida.jpg"));
        shadowOf(s).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(compartida));
        espera();
        // showedToast looks at every toast shown so far, because the later upload toast replaces
        // the latest one.
        assertTrue(ShadowToast.showedToast("Error al copiar archivo..."));
        assertEquals("Ocurrio un problema al subir la foto, intenta mas tarde", ShadowToast.getTextOfLatestToast());

        // The camera (request code 2) answers the screen made again while it was open, e.g. after a rotation
        ShadowToast.reset();
        // A fresh instance built from the same intent has no pending capture state. Its camera
        // result with null data must still report the copy error rather than fail.
        Soporte otra = Robolectric.buildActivity(Soporte.class, s.getIntent()).setup().get();
        otra.onActivityResult(2, Activity.RESULT_OK, null);
        espera();
        assertTrue(ShadowToast.showedToast("Error al copiar archivo..."));
    }
}
