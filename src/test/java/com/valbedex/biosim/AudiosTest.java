/*
 * Tests the audio screens opened from the menu: AdminReunion (id 6), which uploads queued visit
 * recordings, and MigraAudios (id 28), which attaches a phone audio to an appointment. Each test
 * prepares the phone's CBXSQLite tables and files, opens the screen as user "vendedor" through
 * abre, clicks, waits with espera and then checks both the server's tables through
 * servidor.consulta or valor and what remains in the local database. grabacionLocal builds the
 * local state that a recording left behind when there was no connection.
 */
package com.valbedex.biosim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio sync (AdminReunion, menu id 6) and the audio migration (MigraAudios, menu id 28). */
public class AudiosTest extends PruebaBase {

    /**
     * Fixed content for every test recording, compared byte for byte with the copy the server
     * stores.
     */
    private static final byte[] AUDIO = "audio de la visita".getBytes(StandardCharsets.UTF_8);
    /**
     * Today's date as yyyy-MM-dd via %tF, used as the recording start date and as the date part of
     * expected timestamps.
     */
    private static final String HOY = String.format("%tF", Calendar.getInstance());

    @Test
    public void actualizarSubeLaVisitaGuardadaEnElTelefono() throws Exception {
        String idAgenda = "" + cita("Dra. Maria Lopez").get("id");
        File audio = grabacionLocal(idAgenda, "A1700000000000.mp3");
        Calendar manana = Calendar.getInstance();
        manana.add(Calendar.DAY_OF_MONTH, 1);
        CBXSQLite db = new CBXSQLite(RuntimeEnvironment.getApplication());
        // Stores the end coordinate, topics "1,3" and the end form with a follow-up for tomorrow;
        // each is checked on the server after the upload.
        db.guardaCoordenadaAudioLocal(idAgenda, "19.4331", "-99.1339");
        db.guardaChecks(idAgenda, "1,3");
        db.guardaFinAgenda(idAgenda, String.format("%tF", manana), "16:30:00", "Volver con muestras", "Pidio precios", "1", "2");
        // The queue row read before uploading; its fields 3 and 4 are later joined and must equal
        // the server's fin.
        String[] enCola = db.infoAudio(idAgenda)[0];
        db.cerrar();

        AdminReunion reunion = abre(6, AdminReunion.class);
        LinearLayout lista = reunion.findViewById(R.id.listPadreHistorial1);
        assertEquals(1, lista.getChildCount());
        // 1.5 minutes comes from the 90000 ms duration that grabacionLocal registers: 90000 /
        // 60000 = 1.5.
        assertEquals("1.5 min.", ((TextView) lista.getChildAt(0).findViewById(R.id.tvDuracion)).getText().toString());
        reunion.findViewById(R.id.btnUpdate).performClick();
        espera();

        // Timestamps are cast to VARCHAR so they can be compared as text such as "2025-03-14
        // 08:31:11".
        Map<String, Object> cita = servidor.consulta("SELECT audio, latitud_fin, longitud_fin, estado, resultado, interes, observaciones,"
                + " CAST(inicio AS VARCHAR) AS inicio, CAST(fin AS VARCHAR) AS fin FROM agenda WHERE id = ?", idAgenda).get(0);
        assertEquals(audio.getName(), cita.get("audio"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(servidor.getArchivos(), audio.getName()).toPath()));
        assertEquals(19.4331, (Double) cita.get("latitud_fin"), 1e-6);
        assertEquals(-99.1339, (Double) cita.get("longitud_fin"), 1e-6);
        // The comma-separated topics "1,3" become one agenda_checks row per topic.
        assertEquals("[{tema=1}, {tema=3}]", servidor.consulta("SELECT tema FROM agenda_checks WHERE agenda = ? ORDER BY tema",
                idAgenda).toString());
        // resultado 1 and interes 2 are the last two guardaFinAgenda arguments, observaciones is
        // "Pidio precios", and the upload leaves estado at 3.
        assertEquals(List.of(3, 1, 2, "Pidio precios"),
                List.of(cita.get("estado"), cita.get("resultado"), cita.get("interes"), cita.get("observaciones")));
        // The start saved by grabacionLocal: HOY at 10:05:00.
        assertEquals(HOY + " 10:05:00", cita.get("inicio"));
        assertEquals(enCola[3] + " " + enCola[4], cita.get("fin"));
        // The follow-up becomes a new agenda row linked to this one through agenda_previa.
        assertEquals("{fecha=" + String.format("%tF", manana) + ", hora=16:30:00, tareas=Volver con muestras}",
                servidor.consulta("SELECT CAST(fecha AS VARCHAR) AS fecha, CAST(hora AS VARCHAR) AS hora, tareas FROM agenda"
                        + " WHERE agenda_previa = ?", idAgenda).get(0).toString());

        // The topics and the form leave the phone; the coordinate and the queue row stay until the server refuses them
        db = new CBXSQLite(reunion);
        assertNull(db.getChecks(idAgenda));
        assertNull(db.getFinAgenda(idAgenda));
        assertNotNull(db.getCoordenadaAudioLocal(idAgenda));
        assertNotNull(db.infoAudio(idAgenda));
        db.cerrar();
        assertEquals("Audio recibido", ShadowToast.getTextOfLatestToast());
        assertTrue(reunion.isFinishing());
        // After the upload the screen finishes and opens MenuPrincipal.
        assertEquals(MenuPrincipal.class.getName(), shadowOf(reunion).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A local recording whose file name the server already has for that appointment is dropped
     * from the phone's queue when the screen loads.
     */
    @Test
    public void unaAgendaCuyoAudioYaTieneElServidorSeBorraDelTelefono() throws Exception {
        String recibida = "" + cita("Dra. Maria Lopez").get("id");
        String pendiente = "" + cita("Dr. Jorge Ruiz").get("id");
        // Marks the first appointment as received, with a start time different from the local
        // 10:05:00.
        servidor.ejecuta("UPDATE agenda SET audio = 'A1699999999999.mp3', estado = 3, inicio = TIMESTAMP '2025-03-14 08:31:11' WHERE id = ?", recibida);
        grabacionLocal(recibida, "A1699999999999.mp3");
        grabacionLocal(pendiente, "A1700000000001.mp3");

        AdminReunion reunion = abre(6, AdminReunion.class);

        LinearLayout lista = reunion.findViewById(R.id.listPadreHistorial1);
        // Only the still-pending recording is listed.
        assertEquals(1, lista.getChildCount());
        assertEquals(pendiente, ((TextView) lista.getChildAt(0).findViewById(R.id.tvHistorialFolio)).getText().toString());
        CBXSQLite db = new CBXSQLite(reunion);
        assertNull(db.infoAudio(recibida));
        assertNotNull(db.infoAudio(pendiente));
        db.cerrar();

        // The screen still holds the dropped row first: "Actualizar" sends it again, without its start
        reunion.findViewById(R.id.btnUpdate).performClick();
        espera();
        // The server keeps its earlier start, which shows the resent row did not overwrite inicio.
        assertEquals("2025-03-14 08:31:11", servidor.valor("SELECT CAST(inicio AS VARCHAR) FROM agenda WHERE id = ?", recibida));
    }

    /**
     * A queue row whose file was never written is not listed and is removed on update, and the
     * server gets no audio.
     */
    @Test
    public void unaGrabacionQueYaNoEstaEnElTelefonoSeQuitaDeLaCola() throws Exception {
        String idAgenda = "" + cita("Dra. Maria Lopez").get("id");
        CBXSQLite db = new CBXSQLite(RuntimeEnvironment.getApplication());
        db.guardaRegistroAudio(idAgenda, "A1700000000002.mp3");
        db.cerrar();

        AdminReunion reunion = abre(6, AdminReunion.class);
        assertEquals(0, ((LinearLayout) reunion.findViewById(R.id.listPadreHistorial1)).getChildCount());
        reunion.findViewById(R.id.btnUpdate).performClick();
        espera();

        db = new CBXSQLite(reunion);
        assertNull(db.infoAudio(idAgenda));
        db.cerrar();
        assertNull(cita("Dra. Maria Lopez").get("audio"));
        assertTrue(reunion.isFinishing());
        // The screen finishes and starts AdminReunion again.
        assertNotNull(siguiente(reunion, AdminReunion.class));
    }

    /**
     * The file is deleted after the list was built, so the missing file is only noticed during the
     * update.
     */
    @Test
    public void unaGrabacionBorradaConLaListaAbiertaSeQuitaDeLaCola() throws Exception {
        String idAgenda = "" + cita("Dra. Maria Lopez").get("id");
        File audio = grabacionLocal(idAgenda, "A1700000000003.mp3");
        AdminReunion reunion = abre(6, AdminReunion.class);
        assertTrue(audio.delete());
        reunion.findViewById(R.id.btnUpdate).performClick();
        espera();

        assertTrue(reunion.isFinishing());
        assertNotNull(siguiente(reunion, AdminReunion.class));
    }

    /**
     * A queue row left by an older database schema must still be listed after the current
     * CBXSQLite opens that database.
     */
    @Test
    public void unAudioPendienteSigueEnLaColaTrasActualizarLaApp() throws Exception {
        String idAgenda = "" + cita("Dr. Jorge Ruiz").get("id");
        Context app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), "A1700000000004.mp3").toPath(), AUDIO);
        // The phone's database as the previous version of the app left it
        SQLiteDatabase anterior = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("CBXBiosim"), null);
        anterior.execSQL("CREATE TABLE audiosLocales(id INTEGER PRIMARY KEY, agenda INTEGER, ruta VARCHAR(250), fr DATE, hr TIME, fig DATE, hig TIME)");
        anterior.execSQL("INSERT INTO audiosLocales VALUES(1, ?, 'A1700000000004.mp3', ?, '11:00:00', ?, '10:05:00')", new Object[]{idAgenda, HOY, HOY});
        // Marks the file with user version 211 before closing, as the older app left it.
        anterior.setVersion(211);
        anterior.close();

        AdminReunion reunion = abre(6, AdminReunion.class);
        LinearLayout lista = reunion.findViewById(R.id.listPadreHistorial1);
        assertEquals(idAgenda, ((TextView) lista.getChildAt(0).findViewById(R.id.tvHistorialFolio)).getText().toString());
    }

    /**
     * Migrating picks an appointment, confirms with a comment, then answers the media picker with
     * an audio from the media store.
     */
    @Test
    public void migraUnAudioDelTelefonoALaCitaDeHoy() throws Exception {
        MigraAudios migra = abre(28, MigraAudios.class);
        migra.getListView().performItemClick(null, renglon(migra.getListView(), "Dr. Jorge Ruiz"), 0);
        AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(confirma).getView()).setText("Audio de la junta");
        confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();

        // The media picker answers with an audio the phone's media store keeps in the Music folder
        Intent selector = shadowOf(migra).getNextStartedActivity();
        // Other activities may be started before the picker, so started intents are skipped until
        // an ACTION_PICK one appears.
        while (!Intent.ACTION_PICK.equals(selector.getAction())) {
            selector = shadowOf(migra).getNextStartedActivity();
        }
        // The media store entry supplies the DATA path; the bytes are then written there so the
        // screen can read the chosen audio.
        ContentValues nota = new ContentValues();
        nota.put(MediaStore.Audio.Media.DISPLAY_NAME, "junta.mp3");
        nota.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        nota.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/");
        Uri elegido = migra.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, nota);
        try (Cursor fila = migra.getContentResolver().query(elegido, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            fila.moveToFirst();
            File archivo = new File(fila.getString(0));
            archivo.getParentFile().mkdirs();
            Files.write(archivo.toPath(), AUDIO);
        }
        shadowOf(migra).receiveResult(selector, Activity.RESULT_OK, new Intent().setData(elegido));
        espera();

        Map<String, Object> cita = cita("Dr. Jorge Ruiz");
        String archivo = (String) cita.get("audio");
        // The server stores the upload under a generated name of the form A plus digits plus .mp3.
        assertTrue(archivo, archivo.matches("A\\d+\\.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(servidor.getArchivos(), archivo).toPath()));
        // A migrated audio leaves estado at 2, not the 3 of a visit upload.
        assertEquals(2, cita.get("estado"));
        assertEquals("Audio de la junta", cita.get("audio_comentario"));
        assertNotNull(cita.get("inicio"));
        assertNotNull(cita.get("fin"));
        assertTrue(migra.isFinishing());
        MigraAudios otra = siguiente(migra, MigraAudios.class);
        // The reopened list drops the migrated appointment, leaving only the other doctor's.
        assertEquals(1, otra.getListView().getAdapter().getCount());
        renglon(otra.getListView(), "Dra. Maria Lopez");
    }

    @Test
    public void nuevaCitaConUnDoctorDeLaListaYConUnDoctorNuevo() throws Exception {
        MigraAudios migra = abre(28, MigraAudios.class);
        // Two appointments are listed to start with.
        assertEquals(2, migra.getListView().getAdapter().getCount());

        migra.findViewById(R.id.btnNC).performClick();
        espera();
        DialogClientes doctores = (DialogClientes) ShadowDialog.getLatestDialog();
        doctores.list.performItemClick(null, renglon(doctores.list, "Dra. Maria Lopez"), 0);
        espera();
        // COUNT returns a long; 2 means the doctor's existing appointment plus the new one, both
        // dated today with estado 0.
        assertEquals(2L, servidor.valor("SELECT COUNT(*) FROM agenda a JOIN clientes c ON c.id = a.cliente"
                + " WHERE a.usuario = 1 AND c.nombre = 'Dra. Maria Lopez' AND a.fecha = CURRENT_DATE AND a.estado = 0"));
        assertEquals(3, migra.getListView().getAdapter().getCount());

        migra.findViewById(R.id.btnNC).performClick();
        espera();
        doctores = (DialogClientes) ShadowDialog.getLatestDialog();
        // The first list item opens the new-doctor form instead of selecting a doctor.
        assertEquals("Nuevo doctor", doctores.list.getItemAtPosition(0));
        doctores.list.performItemClick(null, 0, 0);
        AlertDialog alta = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) alta.findViewById(R.id.etNoND)).setText("Laura");
        ((EditText) alta.findViewById(R.id.etApND)).setText("Mendez");
        ((EditText) alta.findViewById(R.id.etAmND)).setText("Soto");
        alta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();
        // The new doctor's name is stored as first name, paternal and maternal surname joined by
        // spaces.
        assertEquals(1L, servidor.valor("SELECT COUNT(*) FROM agenda a JOIN clientes c ON c.id = a.cliente"
                + " WHERE a.usuario = 1 AND c.nombre = 'Laura Mendez Soto' AND a.fecha = CURRENT_DATE"));
        renglon(migra.getListView(), "Laura Mendez Soto");
    }

    // ------------------------------------------------------------------ helpers

    private <T extends Activity> T abre(int idMenu, Class<T> clase) throws Exception {
        // Logs in as "vendedor" through entra, then opens the given menu id as the expected screen
        // class.
        return abreDelMenu(entra("vendedor", "vendedor1"), idMenu, clase);
    }

    /** What a recording screen leaves on a phone without connection: the file, its start and its row in the queue. */
    private File grabacionLocal(String idAgenda, String nombre) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File audio = new File(app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), nombre);
        Files.write(audio.toPath(), AUDIO);
        // Registers a 90000 ms duration for this file's URI, so the screen's metadata read reports
        // 1.5 minutes.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(audio.toURI().toString())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        CBXSQLite db = new CBXSQLite(app);
        // Saves the recording start (HOY, 10:05:00) before the queue row, as a recording screen
        // does.
        db.guardaInicioGrabacion(idAgenda, HOY, "10:05:00");
        db.guardaRegistroAudio(idAgenda, nombre);
        db.cerrar();
        return audio;
    }

}
