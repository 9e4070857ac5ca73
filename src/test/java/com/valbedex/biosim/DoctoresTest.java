/*
 * Exercises the doctor registration form, AltaDoctores, across its tab pages and the
 * MapaGeolocaliza map screen it opens for coordinates. Each test fills fields through the local
 * helpers and then checks the clientes or localidades rows that the servidor holds. pagina
 * switches tabs, and elige finds a list entry by its text, so tests do not depend on catalog
 * positions. Some tests replace the server's altaDoc_PolPrecios process with a latch-held version.
 * This delays the price-policy answer, to check late answers after the screen is closed or after a
 * doctor is loaded.
 */
package com.valbedex.biosim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import servidor.Servidor;

/** Registering and editing doctors: AltaDoctores (menu id 3), its four pages and MapaGeolocaliza. */
public class DoctoresTest extends PruebaBase {

    private AltaDoctores abreAlta() throws Exception {
        // The extra espera lets the form's opening loads finish before a test touches any field.
        AltaDoctores alta = abreDelMenu(entra("vendedor", "vendedor1"), 3, AltaDoctores.class);
        espera();
        return alta;
    }

    /** Taps a tab of the form. */
    private void pagina(AltaDoctores alta, int n) throws Exception {
        ((TabLayout) alta.findViewById(R.id.tabs)).getTabAt(n).select();
        // Changing the tab rebuilds page content, so the test waits before reading or filling that
        // page's fields.
        espera();
    }

    /** Taps a picker field and the entry with that text in the list it opens (or that opened by itself). */
    private void elige(Activity a, int campo, String texto) throws Exception {
        // A field id of 0 means the list is already open, as with the brick list that opens after
        // its field's click and an espera.
        if (campo != 0) {
            a.findViewById(campo).performClick();
        }
        AlertDialog lista = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = lista.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by the adapter item's toString, and the click goes to that
            // item's index.
            if (texto.equals(items.getItem(i).toString())) {
                shadowOf(lista).clickOnItem(i);
                espera();
                return;
            }
        }
        // An absent entry fails the test here rather than clicking a wrong index.
        throw new AssertionError("No esta en la lista: " + texto);
    }

    private void escribe(Activity a, int campo, String texto) {
        ((EditText) a.findViewById(campo)).setText(texto);
    }

    private String texto(Activity a, int campo) {
        return ((TextView) a.findViewById(campo)).getText().toString();
    }

    @Test
    public void registraDoctorNuevoConTodasLasPaginasYElMapa() throws Exception {
        // The position set here is the phone's own location. It comes back below as lat_registro
        // and lon_registro (19.4, -99.15), separate from the doctor's tapped coordinates.
        LocationManager lm = ubicacion(19.40, -99.15);
        AltaDoctores alta = abreAlta();

        elige(alta, R.id.etADFDPersonalesTCli_D, "MEDICO");
        // Picking MEDICO makes the layout for the MED field visible, and that field is filled on
        // the next line.
        assertEquals(View.VISIBLE, alta.findViewById(R.id.lyADFDPersonalesCM_0).getVisibility());
        escribe(alta, R.id.etADFDPersonalesCM_D, "MED-900");
        escribe(alta, R.id.etADFDPersonalesNom_D, "Laura");
        escribe(alta, R.id.etADFDPersonalesAP_D, "Mendez");
        escribe(alta, R.id.etADFDPersonalesAM_D, "Soto");
        alta.findViewById(R.id.rgADFDPersonalesSXF_D).performClick();
        alta.findViewById(R.id.cbNoVisitar).performClick();
        escribe(alta, R.id.etADFDPersonalesOBS_D, "Solo martes");
        escribe(alta, R.id.etADFDPersonalesCURP_D, "MESL800101MDFNTR09");
        escribe(alta, R.id.etADFDPersonalesRFC_D, "MESL800101XY2");
        escribe(alta, R.id.etADFDPersonalesCED_D, "7654321");
        elige(alta, R.id.etADFDPersonalesES_D, "PEDIATRIA");
        elige(alta, R.id.etADFDPersonalesAF_D, "ISSSTE");
        // Before a choice the policy field already shows PREMIOS, and choosing MAYOREO replaces
        // it.
        assertEquals("PREMIOS", texto(alta, R.id.etADFDPersonalesPOL_D));
        elige(alta, R.id.etADFDPersonalesPOL_D, "MAYOREO");

        pagina(alta, 1);
        escribe(alta, R.id.etADFDContactoCE_D, "laura@example.com");
        escribe(alta, R.id.etADFDContactoTCOLD_D, "33");
        escribe(alta, R.id.etADFDContactoTCO_D, "36150000");
        escribe(alta, R.id.etADFDContactoTCE_D, "3312345678");
        escribe(alta, R.id.etADFDContactoTCALD_D, "33");
        escribe(alta, R.id.etADFDContactoTCA_D, "36159999");

        pagina(alta, 2);
        elige(alta, R.id.etADFDDireccionEDO_D, "JALISCO");
        elige(alta, R.id.etADFDDireccionMUN_D, "GUADALAJARA");
        elige(alta, R.id.etADFDDireccionLOC_D, "AMERICANA");
        escribe(alta, R.id.etADFDDireccionCALLE_D, "Chapultepec");
        escribe(alta, R.id.etADFDDireccionNEX_D, "15");
        escribe(alta, R.id.etADFDDireccionNIN_D, "2");
        escribe(alta, R.id.etADFDDireccionCP_D, "44100");
        escribe(alta, R.id.etADFDDireccionCIU_D, "GUADALAJARA");
        alta.findViewById(R.id.etADFDDireccionBRICK_D).performClick();
        espera();
        // The brick list depends on the postal code typed above. Choosing GUADALAJARA CENTRO fills
        // the field with its code, B-301.
        elige(alta, 0, "GUADALAJARA CENTRO");
        assertEquals("B-301", texto(alta, R.id.etADFDDireccionBRICK_D));

        // The map opens on the address and the phone's position; the user taps the doctor's place.
        alta.findViewById(R.id.etADFDDireccionGEO_D).performClick();
        // siguiente takes the activity that the geo field started, so the map screen can be driven
        // directly.
        MapaGeolocaliza mapa = siguiente(alta, MapaGeolocaliza.class);
        assertEquals("Chapultepec 15, AMERICANA, GUADALAJARA", texto(mapa, R.id.tvMapaGeoDireccion));
        SupportMapFragment fragmento = (SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map opens with one marker. The simulated tap moves that same marker to the tapped
        // point rather than adding a second one.
        assertEquals(1, fragmento.getMapa().getMarkers().size());
        fragmento.getMapa().simulaClick(new LatLng(20.6736, -103.3706));
        assertEquals(20.6736, fragmento.getMapa().getMarkers().get(0).getPosition().latitude, 1e-9);
        mapa.findViewById(R.id.btnMapaGeoAceptar).performClick();
        assertTrue(mapa.isFinishing());
        // The map's result is handed back to the form by hand, so the form receives the chosen
        // coordinates.
        shadowOf(alta).receiveResult(mapa.getIntent(), shadowOf(mapa).getResultCode(), shadowOf(mapa).getResultIntent());
        espera();

        pagina(alta, 3);
        // This checks morning slot 1, afternoon slot 3, night slot 6 and the SPC box. Below, those
        // columns read 1 and the slots that were not checked (hor_t_1, hor_m_6) read null.
        for (int id : new int[]{R.id.chkADFDHorarios1_M, R.id.chkADFDHorarios3_T, R.id.chkADFDHorarios6_N, R.id.chkSPC}) {
            alta.findViewById(id).performClick();
        }
        alta.findViewById(R.id.fab).performClick();
        espera();

        assertEquals("Cliente registrado", ShadowToast.getTextOfLatestToast());
        assertTrue(alta.isFinishing());
        Map<String, Object> c = servidor.consulta("SELECT * FROM clientes WHERE nombres = 'Laura'").get(0);
        assertEquals(1, c.get("usuario"));
        assertEquals("Laura Mendez Soto", c.get("nombre"));
        // Catalog choices are stored as ids. For example, the tipo column holds 2 for MEDICO,
        // while the free-text fields keep the typed text.
        assertEquals("[2, Mendez, Soto, F, 1, Solo martes, MESL800101MDFNTR09, MESL800101XY2, 7654321, 2, 3, MED-900, 3]",
                valores(c, "tipo", "apaterno", "amaterno", "sexo", "nvst", "nvst_obs", "curp", "rfc", "cedula",
                        "especialidad", "afiliacion", "med", "pol_precio"));
        assertEquals("[laura@example.com, 33, 36150000, 3312345678, 33, 36159999]",
                valores(c, "correo", "lada_tco", "tco", "tce", "lada_tca", "tca"));
        assertEquals("[2, 3, 5, Chapultepec, 15, 2, 44100, GUADALAJARA, 4, 20.6736, -103.3706, 19.4, -99.15]",
                valores(c, "estado", "municipio", "localidad", "calle", "nex", "nin", "cp", "ciudad", "brick",
                        "latitud", "longitud", "lat_registro", "lon_registro"));
        assertEquals("[1, null, 1, null, 1, 1]", valores(c, "hor_m_1", "hor_t_1", "hor_t_3", "hor_m_6", "hor_n_6", "spc"));
        cierra(alta);
        // Once the form is closed it must no longer receive location updates.
        assertFalse(recibeUbicacion(alta));
    }

    /**
     * Builds a text like List.toString from the named columns in order; null values print as
     * "null". For example, hor_m_1=1 and hor_t_1=null give "[1, null]".
     */
    private static String valores(Map<String, Object> fila, String... columnas) {
        StringBuilder sb = new StringBuilder();
        for (String col : columnas) {
            sb.append(sb.length() == 0 ? "[" : ", ").append(fila.get(col));
        }
        return sb.append("]").toString();
    }

    @Test
    public void agregaLaLocalidadQueFaltaYLaListaLaTiene() throws Exception {
        AltaDoctores alta = abreAlta();
        pagina(alta, 2);
        // Choosing a state loads its municipalities, and choosing a municipality loads its
        // localities. Each list therefore depends on the choice made before it.
        elige(alta, R.id.etADFDDireccionEDO_D, "CIUDAD DE MEXICO");
        elige(alta, R.id.etADFDDireccionMUN_D, "BENITO JUAREZ");
        // The special entry opens a dialog for typing a new locality. Confirming it empty only
        // shows a toast.
        elige(alta, R.id.etADFDDireccionLOC_D, "** NUEVA COLONIA **");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        espera();
        assertEquals("Debes capturar un nombre", ShadowToast.getTextOfLatestToast());

        elige(alta, R.id.etADFDDireccionLOC_D, "** NUEVA COLONIA **");
        AlertDialog captura = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(captura).getView()).setText("Portales Norte");
        captura.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        espera();

        // The new locality is stored in capitals, tied to municipality 2 and user 1, and is then
        // shown in the field.
        assertEquals(1L, servidor.valor("SELECT COUNT(*) FROM localidades WHERE municipio = 2 AND nombre = 'PORTALES NORTE' AND usuario = 1"));
        assertEquals("PORTALES NORTE", texto(alta, R.id.etADFDDireccionLOC_D));
        elige(alta, R.id.etADFDDireccionMUN_D, "BENITO JUAREZ");
        // Reloading the municipality's localities must now list the new one, or elige fails.
        elige(alta, R.id.etADFDDireccionLOC_D, "PORTALES NORTE");
    }

    @Test
    public void dejarElFormularioAntesDeQueLleguenLasPoliticas() throws Exception {
        CountDownLatch salio = new CountDownLatch(1);
        // The policy request blocks on the latch for up to 20 seconds, so its answer arrives only
        // after the form is closed.
        servidor.proceso("altaDoc_PolPrecios", p -> {
            salio.await(20, TimeUnit.SECONDS);
            return Servidor.ok(servidor.consulta("SELECT nombre AS no, id FROM pol_precios ORDER BY id"));
        });
        // The form is built directly with an id extra instead of from the menu, so nothing but its
        // own loads is pending.
        AltaDoctores alta = Robolectric.buildActivity(AltaDoctores.class,
                new Intent(RuntimeEnvironment.getApplication(), AltaDoctores.class).putExtra("id", "1")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        cierra(alta);
        salio.countDown();
        espera();
        // The test passes only if the late policy answer, handled after destruction, throws
        // nothing.
        assertTrue(alta.isDestroyed());
    }

    @Test
    public void editaUnDoctorCargadoYGuardaSuPolitica() throws Exception {
        AltaDoctores alta = abreAlta();
        // The count taken before editing shows later that saving updated the row and inserted
        // none.
        Object doctores = servidor.valor("SELECT COUNT(*) FROM clientes");
        shadowOf(alta).clickMenuItem(R.id.action_search);
        espera();
        DialogClientes clientes = (DialogClientes) ShadowDialog.getLatestDialog();
        ListAdapter items = clientes.list.getAdapter();
        int fila = 0;
        // Finds the row of doctor 1 by its text "1 Dra. Maria Lopez".
        while (!"1 Dra. Maria Lopez".equals(items.getItem(fila))) {
            fila++;
        }
        // A slow network: the price policies that page 0 reloads once the doctor is shown answer
        // only after the doctor's data.
        CountDownLatch guardado = new CountDownLatch(1);
        // Holding the policy list until released makes it arrive after the doctor's data has
        // filled page 0.
        servidor.proceso("altaDoc_PolPrecios", p -> {
            guardado.await(20, TimeUnit.SECONDS);
            return Servidor.ok(servidor.consulta("SELECT nombre AS no, id FROM pol_precios ORDER BY id"));
        });
        clientes.list.performItemClick(null, fila, fila);
        // The test polls for the loaded name, up to 500 rounds of 10 ms, because the held policy
        // request is still open.
        for (int i = 0; i < 500 && !"Maria".equals(texto(alta, R.id.etADFDPersonalesNom_D)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        guardado.countDown();
        espera();
        // After the late list arrives, the doctor's own policy, LISTA, is still shown and not
        // replaced by the list's default.
        assertEquals("LISTA", texto(alta, R.id.etADFDPersonalesPOL_D));
        // A chosen policy stays when the page is rebuilt after the Direccion page
        elige(alta, R.id.etADFDPersonalesPOL_D, "MAYOREO");
        pagina(alta, 2);
        pagina(alta, 0);
        assertEquals("MAYOREO", texto(alta, R.id.etADFDPersonalesPOL_D));
        // The doctor's contact data was loaded with it, so the Contacto field already holds the
        // stored number before it is changed.
        assertEquals("5511112222", texto(alta, R.id.etADFDContactoTCE_D));
        escribe(alta, R.id.etADFDContactoTCE_D, "5599998888");
        escribe(alta, R.id.etADFDPersonalesRFC_D, "LOGM700101ZZ9");
        // A new search closed on its placeholder row keeps the loaded doctor
        shadowOf(alta).clickMenuItem(R.id.action_search);
        ((DialogClientes) ShadowDialog.getLatestDialog()).list.performItemClick(null, 0, 0);
        alta.findViewById(R.id.fab).performClick();
        espera();

        assertEquals("Cliente actualizado", ShadowToast.getTextOfLatestToast());
        Map<String, Object> c = servidor.consulta("SELECT * FROM clientes WHERE id = 1").get(0);
        assertEquals("[Maria Lopez Garcia, 5599998888, LOGM700101ZZ9, 3, 2, F, Madero, 1, 1, 1, 1]",
                valores(c, "nombre", "tce", "rfc", "pol_precio", "especialidad", "sexo", "calle", "localidad", "hor_m_1", "hor_m_3", "spc"));
        // Saving an edited doctor changes row 1 in place, so the number of clients stays the same.
        assertEquals(doctores, servidor.valor("SELECT COUNT(*) FROM clientes"));
    }

    @Test
    public void sinCamposObligatoriosNoGuardaYUnEstadoNuevoBorraElMunicipio() throws Exception {
        AltaDoctores alta = abreAlta();
        Object doctores = servidor.valor("SELECT COUNT(*) FROM clientes");
        escribe(alta, R.id.etADFDPersonalesNom_D, "Pablo");
        alta.findViewById(R.id.fab).performClick();
        espera();
        // The first missing required field, the client type, is reported in a snackbar, and
        // nothing is saved.
        assertEquals("Falta tipo de cliente", texto(alta, com.google.android.material.R.id.snackbar_text));
        assertFalse(alta.isFinishing());
        assertEquals(doctores, servidor.valor("SELECT COUNT(*) FROM clientes"));

        elige(alta, R.id.etADFDPersonalesTCli_D, "FARMACIA");
        escribe(alta, R.id.etADFDPersonalesAP_D, "Nava");
        alta.findViewById(R.id.rgADFDPersonalesSXM_D).performClick();
        elige(alta, R.id.etADFDPersonalesAF_D, "NINGUNA");
        pagina(alta, 2);
        elige(alta, R.id.etADFDDireccionEDO_D, "CIUDAD DE MEXICO");
        elige(alta, R.id.etADFDDireccionMUN_D, "CUAUHTEMOC");
        elige(alta, R.id.etADFDDireccionLOC_D, "CENTRO");
        // Picking a new state clears the municipality, and the saved row below keeps municipio and
        // localidad null.
        elige(alta, R.id.etADFDDireccionEDO_D, "JALISCO");
        assertEquals("", texto(alta, R.id.etADFDDireccionMUN_D));
        escribe(alta, R.id.etADFDDireccionCP_D, "06000");
        alta.findViewById(R.id.etADFDDireccionBRICK_D).performClick();
        espera();
        elige(alta, 0, "CENTRO HISTORICO");
        // Without a postal code the brick is cleared and the list is not asked for.
        escribe(alta, R.id.etADFDDireccionCP_D, "");
        alta.findViewById(R.id.etADFDDireccionBRICK_D).performClick();
        assertEquals("", texto(alta, R.id.etADFDDireccionBRICK_D));
        alta.findViewById(R.id.fab).performClick();
        espera();

        assertTrue(alta.isFinishing());
        // The form saves with only these fields, so the surname, sex, affiliation and address
        // shown here are enough to pass the required-field check.
        Map<String, Object> c = servidor.consulta("SELECT * FROM clientes WHERE nombres = 'Pablo'").get(0);
        assertEquals(2, c.get("estado"));
        assertNull(c.get("municipio"));
        assertNull(c.get("localidad"));
        assertNull(c.get("brick"));
    }

    @Test
    public void elMapaSinUbicacionPideTocarlo() throws Exception {
        // No phone location is set and no point is tapped, so the map has nothing to accept.
        AltaDoctores alta = abreAlta();
        pagina(alta, 2);
        alta.findViewById(R.id.etADFDDireccionGEO_D).performClick();
        MapaGeolocaliza mapa = siguiente(alta, MapaGeolocaliza.class);
        ShadowToast.reset();
        mapa.findViewById(R.id.btnMapaGeoAceptar).performClick();
        // Accepting without a marked point shows a toast and keeps the map open.
        assertEquals("Toca el mapa para marcar la ubicacion", ShadowToast.getTextOfLatestToast());
        assertFalse(mapa.isFinishing());
    }
}
