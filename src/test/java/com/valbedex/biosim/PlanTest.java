/*
 * Robolectric tests that drive the work-plan screens as a logged-in seller would, then check the
 * rows the test server keeps, the files it received and the phone's own pending table. Each test
 * chains the shared helpers in a fixed order: abrePlan logs in and opens menu entry 5, abreCita
 * taps an agenda row and builds the map screen, llega checks in and builds the recording screen,
 * and siguiente builds whatever screen the previous one started. After every tap, espera flushes
 * background work. iniciaGrabacion plays the system's part by starting the Grabador job by hand
 * and writing AUDIO into the file it names. Failure cases replace the server's handlers for
 * wsAudio.php or guardaChecks, or drop the network, then read the local pending audio rows through
 * pendientes.
 */
package com.valbedex.biosim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;


import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The work plan and the visits (menu id 5): agenda, check-in, recording, visit forms, re-booking, new doctor. */
public class PlanTest extends PruebaBase {

    /**
     * The fixed device position, fed in as the network provider's last known fix. The check-in and
     * end-of-visit assertions compare the saved coordinates against these values with a 1e-6
     * tolerance, so changing them changes what latitud, longitud and latitud_fin must hold.
     */
    private static final double LAT = 19.4331, LON = -99.1339;
    /** What the microphone would have written. */
    private static final byte[] AUDIO = "audio de la visita".getBytes(StandardCharsets.UTF_8);

    @Before
    public void dispositivo() {
        LocationManager lm = ubicacion(LAT, LON);
        // ubicacion enables only the network provider; this turns GPS on as well.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Granted on the application, so every activity built later in the test sees the
        // microphone permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void agendaDelDiaYNuevaCita() throws Exception {
        PlanDeTrabajo plan = abrePlan();
        // Today's appointments of user 1 with estado below 2 are the set the agenda list is
        // expected to show. The driver returns a Number of unspecified type, hence the intValue
        // conversion.
        Object citas = servidor.valor("SELECT COUNT(*) FROM agenda WHERE usuario = 1 AND fecha = CURRENT_DATE AND estado < 2");
        assertEquals(((Number) citas).intValue(), plan.getListView().getAdapter().getCount());

        // btnNC opens the doctor picker. espera lets its list load before the latest dialog is
        // read.
        plan.findViewById(R.id.btnNC).performClick();
        espera();
        DialogClientes doctores = (DialogClientes) ShadowDialog.getLatestDialog();
        // renglon finds the row whose text contains the name, so the tap picks that doctor
        // whatever order the list has.
        doctores.list.performItemClick(null, renglon(doctores.list, "Dr. Jorge Ruiz"), 0);
        espera();

        // Expecting two open rows with this doctor today means one pending appointment already
        // existed before the tap, and the tap added the second.
        assertEquals(2L, servidor.valor("SELECT COUNT(*) FROM agenda a JOIN clientes c ON c.id = a.cliente"
                + " WHERE a.usuario = 1 AND c.nombre = 'Dr. Jorge Ruiz' AND a.fecha = CURRENT_DATE AND a.estado = 0"));
        // The agenda list must refresh on its own to show exactly one extra row.
        assertEquals(((Number) citas).intValue() + 1, plan.getListView().getAdapter().getCount());
    }

    @Test
    public void llegadaAlConsultorioGuardaLasCoordenadas() throws Exception {
        MapaPlanTrabajo mapa = abreCita(abrePlan(), "Dra. Maria Lopez");
        GoogleMap mapaG = ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMapa();
        // The first marker is the destination. Its latitude 19.4326 comes from the doctor's
        // record, not from the device fix LAT.
        Marker destino = mapaG.getMarkers().get(0);
        assertEquals("Destino", destino.getTitle());
        assertEquals(19.4326, destino.getPosition().latitude, 1e-6);

        // btnace is the same arrival button that llega taps.
        mapa.findViewById(R.id.btnace).performClick();
        espera();

        // After arrival, the row holds the device fix, an arrival time and estado 1.
        Map<String, Object> cita = cita("Dra. Maria Lopez");
        assertEquals(LAT, (Double) cita.get("latitud"), 1e-6);
        assertEquals(LON, (Double) cita.get("longitud"), 1e-6);
        assertNotNull(cita.get("llegada"));
        assertEquals(1, cita.get("estado"));
        assertNotNull(siguiente(mapa, PlanDeTrabajoGraba2.class));
        // Once cierra tears the screen down, its mLocationListener must no longer be registered
        // with its LocationManager.
        cierra(mapa);
        assertFalse(recibeUbicacion(mapa));
    }

    @Test
    public void grabacionConElGrabadorSeSubeYAbreLosTemas() throws Exception {
        // Without enough reported free memory the screen refuses to record, as
        // sinMemoriaNoSeIniciaLaGrabacion shows.
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        File audio = iniciaGrabacion(graba);
        graba.findViewById(R.id.btnRec).performClick();
        // The second btnRec tap asks for the stop. esperaAlGrabador then gives the job and the
        // screen's timer time to finish and upload.
        esperaAlGrabador(graba);

        Map<String, Object> cita = cita("Dra. Maria Lopez");
        // estado moves from 1 at arrival to 2 here. The row now holds a start time and the end
        // position, and the uploaded bytes must equal AUDIO exactly.
        assertEquals(audio.getName(), cita.get("audio"));
        assertEquals(2, cita.get("estado"));
        assertNotNull(cita.get("inicio"));
        assertEquals(LAT, (Double) cita.get("latitud_fin"), 1e-6);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(servidor.getArchivos(), audio.getName()).toPath()));
        FormularioVisita temas = siguiente(graba, FormularioVisita.class);
        // The topics form is expected to list three entries.
        assertEquals(3, ((LinearLayout) temas.findViewById(R.id.listPadreHistorial1)).getChildCount());
        cierra(graba);
        assertFalse(recibeUbicacion(graba));
    }

    @Test
    public void visitaYaIniciadaSeGrabaYSeCierraConSusFormularios() throws Exception {
        conMemoria();
        PlanDeTrabajo plan = abrePlan();
        // The first opening checks in and lands on PlanDeTrabajoGraba2. Leaving it with a
        // confirmed back finishes it while the visit stays started.
        PlanDeTrabajoGraba2 primera = llega(abreCita(plan, "Dr. Jorge Ruiz"));
        atras(primera);
        assertTrue(primera.isFinishing());

        // The visit was started (checked in): the appointment opens the screen with its own recorder
        PlanDeTrabajoGraba graba = siguiente(abreCita(plan, "Dr. Jorge Ruiz"), PlanDeTrabajoGraba.class);
        // On this screen, recording starts in place without a job. The test fills the only file in
        // the podcasts folder with AUDIO, and the second tap stops and uploads it.
        graba.findViewById(R.id.btnRec).performClick();
        espera();
        File audio = unicoAudio(graba);
        Files.write(audio.toPath(), AUDIO);
        graba.findViewById(R.id.btnRec).performClick();
        espera();
        assertEquals(audio.getName(), cita("Dr. Jorge Ruiz").get("audio"));
        cierra(graba);
        assertFalse(recibeUbicacion(graba));

        FormularioVisita temas = siguiente(graba, FormularioVisita.class);
        marca(temas, "Presentacion de producto");
        marca(temas, "Precios");
        temas.findViewById(R.id.btnGuardaFrm).performClick();
        espera();
        FormularioVisita2 cierre = siguiente(temas, FormularioVisita2.class);
        cierre.findViewById(R.id.tvResultado).performClick();
        // The stored codes are one above the picked position: item 0 of the result list is saved
        // as resultado 1, and item 1 of the interest list as interes 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        cierre.findViewById(R.id.tvInteres).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((EditText) cierre.findViewById(R.id.etObservaciones)).setText("Pidio muestras");
        ((EditText) cierre.findViewById(R.id.etTareas)).setText("Volver en un mes");
        // The picked 9:15 becomes the follow-up's hour, read back below as text starting with
        // "09:15".
        cierre.findViewById(R.id.btnHora).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 15);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        cierre.findViewById(R.id.btnGuardaFrm2).performClick();
        espera();

        Map<String, Object> cita = cita("Dr. Jorge Ruiz");
        // The two ticked topics are stored as tema 1 and 3. ORDER BY keeps the expected string
        // stable regardless of the order they were ticked or saved.
        assertEquals("[{tema=1}, {tema=3}]", servidor.consulta("SELECT tema FROM agenda_checks WHERE agenda = ? ORDER BY tema",
                cita.get("id")).toString());
        assertEquals(3, cita.get("estado"));
        assertEquals(1, cita.get("resultado"));
        assertEquals(2, cita.get("interes"));
        assertEquals("Pidio muestras", cita.get("observaciones"));
        assertEquals("Volver en un mes", cita.get("tareas"));
        // The follow-up is a new row that points back through agenda_previa, is dated today and
        // carries the tareas text. CAST to VARCHAR lets the hour be checked as text.
        Map<String, Object> proxima = servidor.consulta("SELECT CAST(hora AS VARCHAR) AS hora, tareas FROM agenda"
                + " WHERE agenda_previa = ? AND fecha = CURRENT_DATE", cita.get("id")).get(0);
        assertTrue(((String) proxima.get("hora")).startsWith("09:15"));
        assertEquals("Volver en un mes", proxima.get("tareas"));
        assertTrue(cierre.isFinishing());
        // After the visit is closed, the only screen started is the main menu.
        assertEquals(List.of(MenuPrincipal.class.getName()), abiertas(cierre));
    }

    @Test
    public void citaNoConcretadaSeReagendaYGrabaSuComentario() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        // previa is the missed appointment's id. Both the re-booked row and the comment audio are
        // matched through it.
        Object previa = cita("Dra. Maria Lopez").get("id");
        graba.findViewById(R.id.btnCNC).performClick();
        espera();

        NuevaCitaNC nueva = siguiente(graba, NuevaCitaNC.class);
        // Tomorrow's date, later compared with the stored fecha through %tF, which formats as
        // yyyy-MM-dd.
        Calendar manana = Calendar.getInstance();
        manana.add(Calendar.DAY_OF_MONTH, 1);
        nueva.findViewById(R.id.btnFecha).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(manana.get(Calendar.YEAR), manana.get(Calendar.MONTH), manana.get(Calendar.DAY_OF_MONTH));
        fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();
        nueva.findViewById(R.id.btnHora).performClick();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(16, 30);
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();
        ((EditText) nueva.findViewById(R.id.etObservaciones)).setText("No estaba el doctor");
        nueva.findViewById(R.id.btnGuardaFrm2).performClick();
        espera();

        Map<String, Object> reagendada = servidor.consulta("SELECT CAST(fecha AS VARCHAR) AS fecha, CAST(hora AS VARCHAR) AS hora,"
                + " observaciones, cnc, crep, omitenueva FROM agenda WHERE agenda_previa = ?", previa).get(0);
        assertEquals(String.format("%tF", manana), reagendada.get("fecha"));
        assertTrue(((String) reagendada.get("hora")).startsWith("16:30"));
        assertEquals("No estaba el doctor", reagendada.get("observaciones"));
        // Listing the three flags in one list checks cnc, crep and omitenueva are all 1 in a
        // single assertion.
        assertEquals("[1, 1, 1]", List.of(reagendada.get("cnc"), reagendada.get("crep"), reagendada.get("omitenueva")).toString());

        AudioCNC comentario = siguiente(nueva, AudioCNC.class);
        // AudioCNC's graba button works as a toggle: the first tap creates the file, the test
        // fills it with AUDIO, and the second tap stops and uploads.
        comentario.findViewById(R.id.graba).performClick();
        espera();
        File audio = unicoAudio(comentario);
        Files.write(audio.toPath(), AUDIO);
        comentario.findViewById(R.id.graba).performClick();
        espera();

        // The original row is marked no_concretada, closed with estado 3, and holds the comment's
        // audio name.
        Map<String, Object> cita = servidor.consulta("SELECT no_concretada, estado, audio FROM agenda WHERE id = ?", previa).get(0);
        assertEquals(1, cita.get("no_concretada"));
        assertEquals(3, cita.get("estado"));
        assertEquals(audio.getName(), cita.get("audio"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(servidor.getArchivos(), audio.getName()).toPath()));
        assertEquals(List.of(MenuPrincipal.class.getName()), abiertas(comentario));
    }

    @Test
    public void nuevoDoctorDesdeLaGrabacionConSuCita() throws Exception {
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        graba.findViewById(R.id.btnNC).performClick();
        espera();
        DialogClientes doctores = (DialogClientes) ShadowDialog.getLatestDialog();
        // Row 0 is the "Nuevo doctor" entry, so the picker has one row more than the seller's
        // clients.
        assertEquals("Nuevo doctor", doctores.list.getItemAtPosition(0));
        Object suyos = servidor.valor("SELECT COUNT(*) FROM clientes WHERE usuario = 1");
        assertEquals(((Number) suyos).intValue() + 1, doctores.list.getAdapter().getCount());
        doctores.list.performItemClick(null, 0, 0);
        AlertDialog alta = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) alta.findViewById(R.id.etNoND)).setText("Laura");
        ((EditText) alta.findViewById(R.id.etApND)).setText("Mendez");
        ((EditText) alta.findViewById(R.id.etAmND)).setText("Soto");
        // Confirming the form saves the doctor with the three name parts joined by spaces, then
        // books that doctor for today.
        alta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();

        Object doctor = servidor.valor("SELECT id FROM clientes WHERE usuario = 1 AND nombre = 'Laura Mendez Soto'");
        assertNotNull(doctor);
        assertEquals(1L, servidor.valor("SELECT COUNT(*) FROM agenda WHERE usuario = 1 AND cliente = ? AND fecha = CURRENT_DATE", doctor));
        assertEquals("Cita creada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinConexionLaGrabacionQuedaEnElTelefono() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        File audio = iniciaGrabacion(graba);
        // With no active network at stop time, the file name is kept in the phone's pending table
        // and the server row gets no audio.
        shadowOf((ConnectivityManager) graba.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        graba.findViewById(R.id.btnRec).performClick();
        esperaAlGrabador(graba);

        String idAgenda = "" + cita("Dra. Maria Lopez").get("id");
        // Column 2 of the first pending row holds the recording's file name.
        assertEquals(audio.getName(), pendientes(graba, idAgenda)[0][2]);
        assertNull(cita("Dra. Maria Lopez").get("audio"));
        assertEquals(List.of(MenuPrincipal.class.getName()), abiertas(graba));
    }

    @Test
    public void unaSubidaFallidaSeGuardaUnaSolaVezEnElTelefono() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        File audio = iniciaGrabacion(graba);
        // A handler that throws makes the server fail the upload request.
        servidor.proceso("wsAudio.php", p -> {
            throw new IOException("Disco lleno");
        });
        graba.findViewById(R.id.btnRec).performClick();
        esperaAlGrabador(graba);

        String[][] pendientes = pendientes(graba, "" + cita("Dra. Maria Lopez").get("id"));
        // Exactly one pending row: the failed upload must not be stored twice.
        assertEquals(1, pendientes.length);
        assertEquals(audio.getName(), pendientes[0][2]);
        assertEquals(List.of(MenuPrincipal.class.getName()), abiertas(graba));
    }

    @Test
    public void unaGrabacionRechazadaSeGuardaEnElTelefono() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba graba = abreVisitaIniciada(abrePlan());
        graba.findViewById(R.id.btnRec).performClick();
        espera();
        File audio = unicoAudio(graba);
        // A CBX_ERROR answer is a rejection, and the app stores the file locally just as it does
        // for a failed upload.
        servidor.proceso("wsAudio.php", p -> List.of(Map.of("cbx_res", "CBX_ERROR", "mensaje", "Archivo danado")));
        graba.findViewById(R.id.btnRec).performClick();
        espera();

        assertEquals(audio.getName(), pendientes(graba, "" + cita("Dr. Jorge Ruiz").get("id"))[0][2]);
        assertEquals(List.of(MenuPrincipal.class.getName()), abiertas(graba));
    }

    @Test
    public void unaGrabacionInterrumpidaQuedaEnElTelefonoConSuArchivo() throws Exception {
        conMemoria();
        PlanDeTrabajo plan = abrePlan();
        PlanDeTrabajoGraba graba = abreVisitaIniciada(plan);
        graba.findViewById(R.id.btnRec).performClick();
        espera();
        File audio = unicoAudio(graba);

        // The app was closed while recording, and the appointment is opened again
        PlanDeTrabajoGraba otra = siguiente(abreCita(plan, "Dr. Jorge Ruiz"), PlanDeTrabajoGraba.class);
        // Opening the appointment again finds the unfinished recording and records it as pending
        // under the same file name.
        assertEquals(audio.getName(), pendientes(otra, "" + cita("Dr. Jorge Ruiz").get("id"))[0][2]);
    }

    @Test
    public void unComentarioRechazadoSeGuardaEnElTelefono() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        Object previa = cita("Dra. Maria Lopez").get("id");
        graba.findViewById(R.id.btnCNC).performClick();
        espera();
        NuevaCitaNC nueva = siguiente(graba, NuevaCitaNC.class);
        // The re-book form is saved with no date or time picked, and the flow still moves on to
        // the comment recorder.
        nueva.findViewById(R.id.btnGuardaFrm2).performClick();
        espera();
        AudioCNC comentario = siguiente(nueva, AudioCNC.class);
        comentario.findViewById(R.id.graba).performClick();
        espera();
        File audio = unicoAudio(comentario);
        servidor.proceso("wsAudio.php", p -> List.of(Map.of("cbx_res", "CBX_ERROR", "mensaje", "Archivo danado")));
        comentario.findViewById(R.id.graba).performClick();
        espera();

        assertEquals(audio.getName(), pendientes(comentario, "" + previa)[0][2]);
    }

    @Test
    public void unosTemasQueNoSeGuardanDejanElFormularioAbierto() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        iniciaGrabacion(graba);
        graba.findViewById(R.id.btnRec).performClick();
        esperaAlGrabador(graba);
        FormularioVisita temas = siguiente(graba, FormularioVisita.class);
        marca(temas, "Precios");
        // With guardaChecks throwing, saving the topics fails. The form must stay open and show
        // the connection toast.
        servidor.proceso("guardaChecks", p -> {
            throw new IOException("Sin base de datos");
        });
        temas.findViewById(R.id.btnGuardaFrm).performClick();
        espera();

        assertFalse(temas.isFinishing());
        assertEquals("Ocurrio un problema de conexion, intenta mas tarde", ShadowToast.getTextOfLatestToast());
    }

    /** A visit already started (checked in) opens the screen with its own recorder. */
    private PlanDeTrabajoGraba abreVisitaIniciada(PlanDeTrabajo plan) throws Exception {
        // The first pass checks in and leaves with back. Only the second opening of the same row
        // yields PlanDeTrabajoGraba.
        atras(llega(abreCita(plan, "Dr. Jorge Ruiz")));
        return siguiente(abreCita(plan, "Dr. Jorge Ruiz"), PlanDeTrabajoGraba.class);
    }

    @Test
    public void salirConAtrasEsperaAlGrabadorYSubeLaGrabacion() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        File audio = iniciaGrabacion(graba);
        // atras accepts the exit confirmation while the job records. The screen must still stop
        // the job, upload the file and move on to the topics form.
        atras(graba);
        esperaAlGrabador(graba);

        assertEquals(audio.getName(), cita("Dra. Maria Lopez").get("audio"));
        assertNotNull(siguiente(graba, FormularioVisita.class));
    }

    @Test
    public void atrasCuandoLaGrabacionNoSePuedeDetenerSoloSale() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        // Without iniciaGrabacion, the job this tap schedules never runs and no file is written.
        graba.findViewById(R.id.btnRec).performClick();
        espera();
        // The job never started, so there is no recording to stop
        atras(graba);

        // With no file to finish, the screen warns, finishes, stores nothing pending and starts no
        // other screen.
        assertEquals("Ocurrio un error al finalizar la cita, el archivo no se pudo generar", ShadowToast.getTextOfLatestToast());
        assertTrue(graba.isFinishing());
        assertNull(pendientes(graba, "" + cita("Dra. Maria Lopez").get("id")));
        assertEquals(List.of(), abiertas(graba));
    }

    @Test
    public void unSegundoToqueAlDetenerNoPideOtraParada() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        File audio = iniciaGrabacion(graba);
        graba.findViewById(R.id.btnRec).performClick();
        espera();
        // The job stops the recording before the screen's timer looks again, and the user taps once more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        graba.findViewById(R.id.btnRec).performClick();
        esperaAlGrabador(graba);
        // An extra two seconds of real time let any second stop request take effect, which would
        // show up as another screen in abiertas.
        Thread.sleep(2000);
        espera();

        assertEquals(audio.getName(), cita("Dra. Maria Lopez").get("audio"));
        // Exactly one FormularioVisita was started, so the second tap did not cause another stop
        // and upload.
        assertEquals(List.of(FormularioVisita.class.getName()), abiertas(graba));
    }

    @Test
    public void unaSubidaRechazadaDelGrabadorQuedaEnElTelefono() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        File audio = iniciaGrabacion(graba);
        servidor.proceso("wsAudio.php", p -> List.of(Map.of("cbx_res", "CBX_ERROR", "mensaje", "Archivo danado")));
        graba.findViewById(R.id.btnRec).performClick();
        esperaAlGrabador(graba);

        assertEquals(audio.getName(), pendientes(graba, "" + cita("Dra. Maria Lopez").get("id"))[0][2]);
        assertEquals(List.of(MenuPrincipal.class.getName()), abiertas(graba));
    }

    @Test
    public void laGrabacionAbiertaDeNuevoSeDetieneYSubeSuArchivo() throws Exception {
        conMemoria();
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        File audio = iniciaGrabacion(graba);
        // The screen opens again while the job records, after a stop had already cleared the flag
        PreferenceManager.getDefaultSharedPreferences(graba).edit().putBoolean("grabando", false).commit();
        // A second instance built from the same intent, the way the screen would be reopened.
        PlanDeTrabajoGraba2 otra = Robolectric.buildActivity(PlanDeTrabajoGraba2.class, graba.getIntent()).setup().get();
        espera();
        otra.findViewById(R.id.btnRec).performClick();
        esperaAlGrabador(otra);

        assertEquals(audio.getName(), cita("Dra. Maria Lopez").get("audio"));
        assertEquals(List.of(FormularioVisita.class.getName()), abiertas(otra));
    }

    @Test
    public void citaAutomaticaVuelveAlMenuSinRecargarLaAgenda() throws Exception {
        // id "1" and auto 1 open the plan straight into the doctor picker, without any tap.
        Intent auto = new Intent(RuntimeEnvironment.getApplication(), PlanDeTrabajo.class).putExtra("id", "1").putExtra("auto", 1);
        PlanDeTrabajo plan = Robolectric.buildActivity(PlanDeTrabajo.class, auto).setup().get();
        espera();
        DialogClientes doctores = (DialogClientes) ShadowDialog.getLatestDialog();
        doctores.list.performItemClick(null, renglon(doctores.list, "Dr. Jorge Ruiz"), 0);
        espera();

        // After booking, the plan finishes at once. The latest dialog is still the "Creando
        // cita..." progress dialog, so no later loading dialog was shown.
        assertTrue(plan.isFinishing());
        assertEquals("Creando cita...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void sinMemoriaNoSeIniciaLaGrabacion() throws Exception {
        // No conMemoria call, so the shadow's default memory info applies and the screen refuses
        // to record.
        PlanDeTrabajoGraba2 graba = abreGrabacion();
        graba.findViewById(R.id.btnRec).performClick();
        espera();

        assertEquals("No tienes suficiente memoria RAM libre cierra algunas aplicaciones para iniciar la cita",
                ShadowToast.getTextOfLatestToast());
        // Job id 4 is the one the screen schedules when it does record (see iniciaGrabacion). Null
        // shows nothing was scheduled.
        assertNull(((JobScheduler) graba.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(4));
        assertEquals(View.VISIBLE, graba.findViewById(R.id.btnNC).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private void conMemoria() {
        // Reports 512 × 1048576 bytes = 512 MiB available. Every test that records calls this
        // first, so the amount passes the screen's check.
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoria = new ActivityManager.MemoryInfo();
        memoria.availMem = 512L * 1048576;
        shadowOf(am).setMemoryInfo(memoria);
    }

    private PlanDeTrabajo abrePlan() throws Exception {
        // Logs in with the seller account and opens menu entry 5, the work plan.
        return abreDelMenu(entra("vendedor", "vendedor1"), 5, PlanDeTrabajo.class);
    }

    private MapaPlanTrabajo abreCita(PlanDeTrabajo plan, String doctor) throws Exception {
        // Taps the row whose text contains the doctor, then builds the map screen that the tap
        // started.
        plan.getListView().performItemClick(null, renglon(plan.getListView(), doctor), 0);
        return siguiente(plan, MapaPlanTrabajo.class);
    }

    private PlanDeTrabajoGraba2 llega(MapaPlanTrabajo mapa) throws Exception {
        // The arrival button leads to PlanDeTrabajoGraba2; siguiente fails if another screen
        // opens.
        mapa.findViewById(R.id.btnace).performClick();
        espera();
        return siguiente(mapa, PlanDeTrabajoGraba2.class);
    }

    private PlanDeTrabajoGraba2 abreGrabacion() throws Exception {
        return llega(abreCita(abrePlan(), "Dra. Maria Lopez"));
    }

    /** Taps record, then starts the job the screen scheduled as the system would and writes what it records. */
    private File iniciaGrabacion(PlanDeTrabajoGraba2 graba) throws Exception {
        graba.findViewById(R.id.btnRec).performClick();
        espera();
        // The screen schedules the recording as job id 4. Its extras carry nombreA, the file name
        // the recorder uses.
        JobInfo trabajo = ((JobScheduler) graba.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(4);
        // Robolectric does not run scheduled jobs, so the service is created and onStartJob is
        // called directly with the job's id and extras.
        Grabador grabador = Robolectric.buildService(Grabador.class).create().get();
        grabador.onStartJob(new JobParameters(null, null, 4, trabajo.getExtras(), null, null, 0, false, false, false, null, null, null));
        // The recording lives in the app's podcasts directory under nombreA. Writing AUDIO there
        // gives the later upload known bytes to compare.
        File audio = new File(graba.getExternalFilesDir(Environment.DIRECTORY_PODCASTS), trabajo.getExtras().getString("nombreA"));
        Files.write(audio.toPath(), AUDIO);
        return audio;
    }

    /** Lets the job notice the stop (it checks every second) and the screen's timer see it stopped. */
    private void esperaAlGrabador(Activity graba) throws Exception {
        // Up to 30 rounds, each advancing the main looper one simulated second and sleeping 200 ms
        // of real time, until the screen finishes. A screen that never finishes costs about 30 ×
        // 0.2 s = 6 s plus the espera calls.
        for (int i = 0; i < 30 && !graba.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
            espera();
        }
    }

    private void atras(Activity pantalla) throws Exception {
        // Only ACTION_DOWN is sent. The screens answer back with a confirmation dialog, whose
        // positive button is pressed next.
        pantalla.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        espera();
    }

    private File unicoAudio(Activity pantalla) {
        // The assertion fails if the screen created no file or more than one in the podcasts
        // folder.
        File[] audios = pantalla.getExternalFilesDir(Environment.DIRECTORY_PODCASTS).listFiles();
        assertEquals(1, audios.length);
        return audios[0];
    }

    private void marca(FormularioVisita temas, String tema) {
        ArrayList<View> casillas = new ArrayList<>();
        // Collects the views in the topics list whose text contains tema and taps the first. An
        // unknown topic makes get(0) throw.
        temas.findViewById(R.id.listPadreHistorial1).findViewsWithText(casillas, tema, View.FIND_VIEWS_WITH_TEXT);
        casillas.get(0).performClick();
    }

    /** The screens pantalla opened, without the system's permission requests. */
    private List<String> abiertas(Activity pantalla) {
        List<String> abiertas = new ArrayList<>();
        // Drains every started intent and skips those without a component. After this, siguiente
        // on the same screen finds nothing left.
        for (Intent i = shadowOf(pantalla).getNextStartedActivity(); i != null; i = shadowOf(pantalla).getNextStartedActivity()) {
            if (i.getComponent() != null) {
                abiertas.add(i.getComponent().getClassName());
            }
        }
        return abiertas;
    }

    private String[][] pendientes(Context contexto, String idAgenda) {
        // Reads the pending audio rows for the appointment from the app's own SQLite helper and
        // closes it. The result is null when nothing is pending, as
        // atrasCuandoLaGrabacionNoSePuedeDetenerSoloSale asserts.
        CBXSQLite db = new CBXSQLite(contexto);
        String[][] audios = db.infoAudio(idAgenda);
        db.cerrar();
        return audios;
    }

}
