/*
 * Robolectric tests of the supervisor and seller screens: choosing a seller and opening the route
 * map, the day's route with its areas and doctors, authorizing a route and generating appointments
 * from it, and the working-day report with its corrections, events with audio and location map.
 * Each test logs in through the inherited helpers and opens a screen by menu id. It then drives
 * spinners, pickers and buttons and checks map markers, shapes and colours, toasts, or rows read
 * back from the server's database. Spinner and picker changes drain the main looper so their
 * listeners run, and actions that reach the server are followed by espera.
 */
package com.valbedex.biosim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import servidor.Servidor;

/** Supervision, route maps, route authorization and working-day reports (menu ids 19, 21, 22, 23, 24). */
public class SupervisionTest extends PruebaBase {

    /** The pin colour of each agenda state (0 booked .. 3 closed) on a supervisor's route map. */
    private static final float[] TONOS = {BitmapDescriptorFactory.HUE_GREEN, BitmapDescriptorFactory.HUE_RED,
            BitmapDescriptorFactory.HUE_YELLOW, BitmapDescriptorFactory.HUE_VIOLET};

    /**
     * Selects a row, then runs 200 ms of main-looper time so the selection listener fires and
     * posts any request, and waits for that request with espera.
     */
    private void elige(Activity a, int idSpinner, int posicion) throws Exception {
        ((Spinner) a.findViewById(idSpinner)).setSelection(posicion);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        espera();
    }

    /** Taps a picker's OK; the dialog answers through the main looper. */
    private void acepta(AlertDialog picker) {
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without draining the looper, the picker's listener would not yet have set the field the
        // caller reads next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GoogleMap mapa(FragmentActivity a) {
        // Reads the GoogleMap held by the fragment with id map, so tests inspect its markers and
        // shapes directly.
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapa();
    }

    private Marker marcador(GoogleMap mapa, String titulo) {
        // Takes the first marker with exactly this title; a missing one fails as an AssertionError
        // that names the title.
        return mapa.getMarkers().stream().filter(m -> titulo.equals(m.getTitle())).findFirst()
                .orElseThrow(() -> new AssertionError("No hay marcador " + titulo));
    }

    private String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a marker and returns the doctor's name in the schedule popup it opens. */
    private String horario(GoogleMap mapa, Marker medico) throws Exception {
        // Fires the map's marker-click handling; espera lets the schedule load before the latest
        // dialog is read.
        mapa.simulaClickMarcador(medico);
        espera();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvNombre)).getText().toString();
    }

    @Test
    public void supervisionAbreElMapaDelVendedorConSuUltimaPosicion() throws Exception {
        // The device position set here differs from the seller's marker checked below.
        LocationManager lm = ubicacion(19.4300, -99.1500);
        Supervision sup = abreDelMenu(entra("supervisor", "supervisor1"), 21, Supervision.class);
        Spinner vendedores = sup.findViewById(R.id.spVend);
        // Three entries: a placeholder at index 0, which the see button rejects with a toast, and
        // the two sellers at indexes 1 and 2.
        assertEquals(3, vendedores.getCount());
        assertEquals("Ana Vendedora", vendedores.getItemAtPosition(1).toString());
        sup.findViewById(R.id.btnVer).performClick();
        assertEquals("Selecciona un vendedor valido", ShadowToast.getTextOfLatestToast());

        elige(sup, R.id.spVend, 1);
        sup.findViewById(R.id.btnVer).performClick();
        ConsultaRutas rutas = siguiente(sup, ConsultaRutas.class);

        // The route screen gets the supervisor id 1 as an extra and shows the colour legend.
        assertEquals("1", rutas.getIntent().getStringExtra("supervisor"));
        assertEquals(View.VISIBLE, rutas.findViewById(R.id.leyenda).getVisibility());
        GoogleMap mapa = mapa(rutas);
        // Today's appointments of seller 1 in time order; each needs a marker titled with the
        // client's name and coloured by TONOS at its state, so state 1 gives red.
        List<Map<String, Object>> citas = servidor.consulta("SELECT c.nombre, a.estado FROM agenda a JOIN clientes c ON c.id = a.cliente"
                + " WHERE a.usuario = 1 AND a.fecha = CURRENT_DATE ORDER BY a.hora, a.id");
        assertFalse(citas.isEmpty());
        for (Map<String, Object> cita : citas) {
            Marker m = marcador(mapa, (String) cita.get("nombre"));
            assertEquals(TONOS[((Number) cita.get("estado")).intValue()], m.getIcono().getTono(), 0f);
        }
        // The seller's last reported position is an orange marker titled with the name and that
        // position's timestamp, not the device position set above.
        Marker vendedor = marcador(mapa, "Ana Vendedora 2025-03-14 17:45");
        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, vendedor.getIcono().getTono(), 0f);
        assertEquals(new LatLng(19.4280, -99.1600), vendedor.getPosition());

        cierra(rutas);
        // Once closed, the screen must no longer receive location updates.
        assertFalse(recibeUbicacion(rutas));
    }

    @Test
    public void menuAgendaAbreLaAgendaDelVendedorElegido() throws Exception {
        // Menu id 19 opens the same picker, but its see button leads to the seller's agenda; row 2
        // passes id 3.
        Supervision sup = abreDelMenu(entra("supervisor", "supervisor1"), 19, Supervision.class);
        elige(sup, R.id.spVend, 2);
        sup.findViewById(R.id.btnVer).performClick();

        assertEquals("3", siguiente(sup, Agenda.class).getIntent().getStringExtra("id"));
    }

    @Test
    public void rutaDelDiaConSusBricksSusMedicosYElHorario() throws Exception {
        // Menu id 22 shows the logged-in seller's own route.
        ConsultaRutas rutas = abreDelMenu(entra("vendedor", "vendedor1"), 22, ConsultaRutas.class);
        GoogleMap mapa = mapa(rutas);

        // Marker i and point i of the first polyline both belong to the i-th appointment by time,
        // so both follow this query's order.
        List<Map<String, Object>> citas = servidor.consulta("SELECT c.nombre, c.latitud, c.longitud FROM agenda a"
                + " JOIN clientes c ON c.id = a.cliente WHERE a.usuario = 1 AND a.fecha = CURRENT_DATE ORDER BY a.hora, a.id");
        assertEquals(citas.size(), mapa.getMarkers().size());
        List<LatLng> linea = mapa.getPolylines().get(0).getPoints();
        for (int i = 0; i < citas.size(); i++) {
            assertEquals(citas.get(i).get("nombre"), mapa.getMarkers().get(i).getTitle());
            assertEquals(new LatLng((Double) citas.get(i).get("latitud"), (Double) citas.get(i).get("longitud")), linea.get(i));
        }
        assertEquals(2, mapa.getCircles().size());
        // The seller's bricks (Centro Historico, Del Valle), each drawn from its KML polygon.
        assertEquals(2, mapa.getPolygons().size());
        // The first vertex of each polygon tells the two areas apart and fixes their drawing
        // order.
        assertEquals(new LatLng(19.440, -99.145), mapa.getPolygons().get(0).getPoints().get(0));
        assertEquals(new LatLng(19.435, -99.180), mapa.getPolygons().get(1).getPoints().get(0));

        // Ticking the doctors box adds two markers after the route's ones, so the first new one is
        // at index citas.size() and is yellow.
        rutas.findViewById(R.id.cbMB).performClick();
        espera();
        assertEquals(citas.size() + 2, mapa.getMarkers().size());
        Marker doctora = mapa.getMarkers().get(citas.size());
        assertEquals(BitmapDescriptorFactory.HUE_YELLOW, doctora.getIcono().getTono(), 0f);

        assertEquals("Dra. Maria Lopez", horario(mapa, doctora));
    }

    @Test
    public void autorizaUnaRutaYGeneraSuAgenda() throws Exception {
        // Menu id 23; choosing seller 1 fills the areas spinner with three entries, and its
        // placeholder at 0 is rejected with a toast.
        AutorizaRuta autoriza = abreDelMenu(entra("supervisor", "supervisor1"), 23, AutorizaRuta.class);
        elige(autoriza, R.id.spVend, 1);
        Spinner bricks = autoriza.findViewById(R.id.spBrick);
        assertEquals(3, bricks.getCount());
        autoriza.findViewById(R.id.btnVer).performClick();
        assertEquals("Selecciona un brick valido", ShadowToast.getTextOfLatestToast());
        elige(autoriza, R.id.spBrick, 1);
        autoriza.findViewById(R.id.btnVer).performClick();
        // Area 1 opens the authorizer map, with the area name in upper case as the brick extra.
        MapaAutorizador mapaRuta = siguiente(autoriza, MapaAutorizador.class);
        assertEquals("CENTRO HISTORICO", mapaRuta.getIntent().getStringExtra("brick"));

        // Route 1 of the area gives two doctor markers joined by a two-point line; the authorize
        // button shows and the calendar stays hidden until authorization.
        elige(mapaRuta, R.id.spRuta, 1);
        GoogleMap mapa = mapa(mapaRuta);
        assertEquals(2, mapa.getMarkers().size());
        assertEquals(2, mapa.getPolylines().get(0).getPoints().size());
        assertEquals(View.VISIBLE, mapaRuta.findViewById(R.id.ivBoton).getVisibility());
        assertEquals(View.GONE, mapaRuta.findViewById(R.id.ivCalendario).getVisibility());

        // Authorizing sets the route's status to 1 on the server and reveals the calendar button.
        mapaRuta.findViewById(R.id.ivBoton).performClick();
        espera();
        assertEquals(1, servidor.valor("SELECT status FROM rutas WHERE nombre = 'Ruta Centro'"));
        assertEquals(View.VISIBLE, mapaRuta.findViewById(R.id.ivCalendario).getVisibility());

        // Date and time fields each open a picker; months are zero-based, so updateDate(2025, 3,
        // 7) is 7 April 2025, the date queried below.
        mapaRuta.findViewById(R.id.ivCalendario).performClick();
        Dialog genera = ShadowDialog.getLatestDialog();
        genera.findViewById(R.id.etFechaAgenda).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(2025, 3, 7);
        acepta(fecha);
        genera.findViewById(R.id.etHoraContacto).performClick();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(9, 0);
        acepta(hora);
        genera.findViewById(R.id.btnGeneracion).performClick();
        espera();

        // Booked in route order from the chosen 09:00, the two doctors land at 09:00 and 09:30.
        assertEquals("[{nombre=Dra. Maria Lopez, hora=09:00:00}, {nombre=Dr. Jorge Ruiz, hora=09:30:00}]",
                servidor.consulta("SELECT c.nombre, CAST(a.hora AS VARCHAR) AS hora FROM agenda a JOIN clientes c ON c.id = a.cliente"
                        + " WHERE a.usuario = 1 AND a.fecha = DATE '2025-04-07' ORDER BY a.hora").toString());
        assertEquals("Se generaron 2 citas de la ruta", ShadowToast.getTextOfLatestToast());
        // The second marker's popup names the second doctor booked.
        assertEquals("Dr. Jorge Ruiz", horario(mapa, mapa.getMarkers().get(1)));

        // The placeholder route loads no doctors: the status of Ruta Centro is no longer offered
        elige(mapaRuta, R.id.spRuta, 0);
        // Choosing the placeholder route hides both action buttons.
        assertEquals(View.GONE, mapaRuta.findViewById(R.id.ivBoton).getVisibility());
        assertEquals(View.GONE, mapaRuta.findViewById(R.id.ivCalendario).getVisibility());

        // Another seller whose bricks do not load leaves none of Ana's to choose
        servidor.proceso("bricks", p -> Servidor.error("No hay bricks"));
        // The bricks request now fails, so after choosing seller 2 the areas spinner must not keep
        // the earlier seller's areas.
        elige(autoriza, R.id.spVend, 2);
        assertNull(bricks.getSelectedItem());
    }

    /** The working-days filter (menu id 24) with the supervisor chosen. */
    private DiasLaboralesF filtro() throws Exception {
        DiasLaboralesF filtro = abreDelMenu(entra("supervisor", "supervisor1"), 24, DiasLaboralesF.class);
        // Choosing supervisor row 1 loads the sellers spinner used by reporte.
        elige(filtro, R.id.spSup, 1);
        return filtro;
    }

    /** Picks the date and the seller Ana in the filter and opens the report. */
    private ReporteDiasL reporte(DiasLaboralesF filtro, int anio, int mes, int dia) throws Exception {
        // The date picker's month is zero-based, so callers pass 2 for March.
        filtro.findViewById(R.id.tvFecha).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(anio, mes, dia);
        acepta(fecha);
        elige(filtro, R.id.spVend, 1);
        filtro.findViewById(R.id.btBusca).performClick();
        return siguiente(filtro, ReporteDiasL.class);
    }

    @Test
    public void reporteDelDiaYCorreccionDeLaEntrada() throws Exception {
        // 14 March 2025 has a recorded working day for seller 1; the title joins the seller's name
        // and the ISO date.
        ReporteDiasL reporte = reporte(filtro(), 2025, 2, 14);
        assertEquals("Ana Vendedora - 2025-03-14", texto(reporte, R.id.tvTitulo));
        assertEquals("09:00:00", texto(reporte, R.id.tvHrin));
        assertEquals("08:50:00", texto(reporte, R.id.tvHrcon));
        assertEquals("08:00:00", texto(reporte, R.id.tvHrtot));
        assertEquals("2", texto(reporte, R.id.tvEventosr));
        assertEquals("00:28:00", texto(reporte, R.id.tvTiempoAu));

        // Setting the start time to 09:15 saves it on the server, which keeps the earlier 09:00 in
        // hrinor.
        reporte.findViewById(R.id.tvHrin).performClick();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(9, 15);
        acepta(hora);
        espera();

        assertEquals("Dato actualizado", ShadowToast.getTextOfLatestToast());
        assertEquals("{hrin=09:15:00, hrinor=09:00:00}", servidor.consulta("SELECT CAST(hrin AS VARCHAR) AS hrin,"
                + " CAST(hrinor AS VARCHAR) AS hrinor FROM dias_laborales WHERE usuario = 1 AND fecha = DATE '2025-03-14'").get(0).toString());

        // An end of the day that does not reach the server is not left on screen
        servidor.proceso("updateDato", p -> {
            throw new IllegalStateException("Sin conexion a la base");
        });
        // Changing the end time to 18:30 fails on the server; the toast reports a connection
        // problem, the field keeps 18:00, and the earlier 09:15 correction stays.
        reporte.findViewById(R.id.tvHrter).performClick();
        hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(18, 30);
        acepta(hora);
        espera();

        assertEquals("Ocurrio un problema de conexion, intenta mas tarde", ShadowToast.getTextOfLatestToast());
        assertEquals("18:00:00", texto(reporte, R.id.tvHrter));
        assertEquals("09:15:00", texto(reporte, R.id.tvHrin));
    }

    @Test
    public void eventosDelDiaYSuAudio() throws Exception {
        ReporteDiasL reporte = reporte(filtro(), 2025, 2, 14);
        // Adds a closed visit (state 3) at 16:00 with an audio name; it becomes the third row
        // after the day's two recorded events.
        servidor.ejecuta("INSERT INTO agenda (usuario, cliente, fecha, hora, estado, audio) SELECT 1, id, DATE '2025-03-14',"
                + " TIME '16:00:00', 3, 'visita_3_20250314.3gp' FROM clientes WHERE nombre = 'Dr. Jorge Ruiz'");
        reporte.findViewById(R.id.tvEventosr).performClick();
        ReventosRealizados eventos = siguiente(reporte, ReventosRealizados.class);

        LinearLayout renglones = eventos.findViewById(R.id.layoutRenglones);
        // Rows are the day's events in time order; the first is an 18-minute visit.
        assertEquals(3, renglones.getChildCount());
        View visita = renglones.getChildAt(0);
        assertEquals("Dra. Maria Lopez", ((TextView) visita.findViewById(R.id.tvMedico)).getText().toString());
        assertEquals("00:18:00", ((TextView) visita.findViewById(R.id.tvDura)).getText().toString());

        // The audio the visit uploaded, as the stand-in serves it by name.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(servidor.getUrl() + "/ws/biosimcliente/visita_1_20250314.3gp"),
                new ShadowMediaPlayer.MediaInfo(18 * 60 * 1000, 0));
        // Playing the first row's audio swaps its icon to the pause drawable.
        ImageView play = visita.findViewById(R.id.ivPlay);
        play.performClick();
        assertEquals(R.drawable.pausa, shadowOf(play.getDrawable()).getCreatedFromResId());

        // The second row has no audio, so tapping play only shows a toast.
        renglones.getChildAt(1).findViewById(R.id.ivPlay).performClick();
        assertEquals("Este registro no continene audio reproducible", ShadowToast.getTextOfLatestToast());

        // Paused, and another row's play plays that row's audio
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 s of playback this tap pauses the first row; the third row's audio is then
        // registered with a one-minute length and played.
        play.performClick();
        DataSource otro = DataSource.toDataSource(servidor.getUrl() + "/ws/biosimcliente/visita_3_20250314.3gp");
        ShadowMediaPlayer.addMediaInfo(otro, new ShadowMediaPlayer.MediaInfo(60 * 1000, 0));
        renglones.getChildAt(2).findViewById(R.id.ivPlay).performClick();
        // Reads the screen's private mediaPlayer field by reflection to check that its source is
        // now the third row's URL.
        assertEquals(otro, shadowOf(ReflectionHelpers.<MediaPlayer>getField(eventos, "mediaPlayer")).getDataSource());
    }

    @Test
    public void ubicacionesDelDiaPorCapas() throws Exception {
        ReporteDiasL reporte = reporte(filtro(), 2025, 2, 14);
        reporte.findViewById(R.id.ivMapa).performClick();
        Ubicaciones ubicaciones = siguiente(reporte, Ubicaciones.class);
        GoogleMap mapa = mapa(ubicaciones);

        // 4 positions, 2 check-ins, the login, 2 planned visits, start and end of work, lunch out and back.
        assertEquals(13, mapa.getMarkers().size());
        // Titles join the date and time with no space; this azure marker and the green 14:00 one
        // check two of the layer colours.
        assertEquals(BitmapDescriptorFactory.HUE_AZURE, marcador(mapa, "2025-03-1409:55:00").getIcono().getTono(), 0f);
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, marcador(mapa, "2025-03-1414:00:00").getIcono().getTono(), 0f);
        assertEquals(2, mapa.getPolygons().size());

        // Ticking the doctors box takes the markers from 13 to 15; clicking the route box then
        // removes four, leaving 11.
        ubicaciones.findViewById(R.id.cbMB).performClick();
        espera();
        assertEquals(15, mapa.getMarkers().size());
        ubicaciones.findViewById(R.id.cbRuta).performClick();
        assertEquals(11, mapa.getMarkers().size());
    }

    @Test
    public void sinVendedorElegidoYUnDiaSinJornadaNiEventos() throws Exception {
        DiasLaboralesF filtro = filtro();
        // Searching with no seller chosen only shows a toast.
        filtro.findViewById(R.id.btBusca).performClick();
        assertEquals("Debes seleccionar un vendedor", ShadowToast.getTextOfLatestToast());

        // 15 March has no working day and no events; each screen reports this with a toast, and
        // the events list stays empty.
        ReporteDiasL reporte = reporte(filtro, 2025, 2, 15);
        assertEquals("No hay registro de la jornada de este dia", ShadowToast.getTextOfLatestToast());
        reporte.findViewById(R.id.tvEventosr).performClick();
        ReventosRealizados eventos = siguiente(reporte, ReventosRealizados.class);

        assertEquals("No hay eventos registrados en este dia", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((LinearLayout) eventos.findViewById(R.id.layoutRenglones)).getChildCount());
    }

    @Test
    public void otroSupervisorCuyosVendedoresNoCarganNoSeQuedaConElVendedorAnterior() throws Exception {
        // Adds user 4 and user 5, whose supervisor is 4, so the supervisor spinner gains a row 2.
        servidor.ejecuta("INSERT INTO usuarios (id, usuario, password, nombre, supervisor) VALUES"
                + " (4, 'supervisor2', 'supervisor2', 'Eva Supervisora', 2), (5, 'vendedor3', 'vendedor3', 'Raul Vendedor', 4)");
        DiasLaboralesF filtro = filtro();
        // A seller is chosen under the first supervisor; loading the next supervisor's sellers
        // then fails, and the search must not reuse the earlier choice.
        elige(filtro, R.id.spVend, 1);
        servidor.proceso("cargaVendedores", p -> {
            throw new IllegalStateException("Sin conexion a la base");
        });
        elige(filtro, R.id.spSup, 2);
        filtro.findViewById(R.id.btBusca).performClick();

        assertEquals("Debes seleccionar un vendedor", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void losMapasDeLosBricksSeDescarganSinDetenerLaPantalla() throws Exception {
        // creamapa.php answers once the screen has run a message posted meanwhile, or after 5 s
        AtomicInteger mapas = new AtomicInteger(), retenidos = new AtomicInteger();
        servidor.proceso("creamapa.php", p -> {
            // Runs on the server's thread: posts a countdown to the app's main looper and waits up
            // to 5 s for the screen to run it, counting a timeout as held.
            CountDownLatch atendido = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(atendido::countDown);
            mapas.incrementAndGet();
            if (!atendido.await(5, TimeUnit.SECONDS)) {
                retenidos.incrementAndGet();
            }
            return "<kml><Document/></kml>";
        });
        MenuPrincipal menu = entra("supervisor", "supervisor1");
        Supervision sup = abreDelMenu(menu, 21, Supervision.class);
        elige(sup, R.id.spVend, 1);
        sup.findViewById(R.id.btnVer).performClick();
        siguiente(sup, ConsultaRutas.class);
        // Opening the route map downloads two area maps with none held, so the main looper kept
        // running while they loaded.
        assertEquals(2, mapas.get());
        assertEquals(0, retenidos.get());

        DiasLaboralesF filtro = abreDelMenu(menu, 24, DiasLaboralesF.class);
        elige(filtro, R.id.spSup, 1);
        ReporteDiasL reporte = reporte(filtro, 2025, 2, 14);
        reporte.findViewById(R.id.ivMapa).performClick();
        siguiente(reporte, Ubicaciones.class);
        // The report's location map downloads two more, four in all, again with none held.
        assertEquals(4, mapas.get());
        assertEquals(0, retenidos.get());
    }
}
