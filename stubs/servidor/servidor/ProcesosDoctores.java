/*
 * Stand-in web service: the processes of registering and editing doctors (AltaDoctores and its pages
 * AltaDoctoresFDPersolanes and AltaDoctoresFDDireccion). Tables in 30-doctores.sql.
 */
package servidor;

import static servidor.Servidor.error;
import static servidor.Servidor.fila;
import static servidor.Servidor.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ProcesosDoctores {

    /** Request parameter of altaDoc_Registra and the clientes column that stores it. */
    private static final String[][] CAMPOS = {
            {"tp", "tipo"}, {"no", "nombres"}, {"ap", "apaterno"}, {"am", "amaterno"}, {"sx", "sexo"},
            {"nvst", "nvst"}, {"nvst_obs", "nvst_obs"}, {"curp", "curp"}, {"f_rfc", "rfc"}, {"ced", "cedula"},
            {"esp", "especialidad"}, {"afil", "afiliacion"}, {"med", "med"}, {"p_pol", "pol_precio"},
            {"ce", "correo"}, {"lada_tco", "lada_tco"}, {"tco", "tco"}, {"tce", "tce"}, {"lada_tca", "lada_tca"},
            {"tca", "tca"}, {"dir_edo", "estado"}, {"dir_mun", "municipio"}, {"dir_loc", "localidad"},
            {"dir_ca", "calle"}, {"dir_nex", "nex"}, {"dir_nin", "nin"}, {"dir_cp", "cp"}, {"dir_ciu", "ciudad"},
            {"dir_brick", "brick"}, {"dir_lat", "latitud"}, {"dir_lon", "longitud"},
            {"hor_m_1", "hor_m_1"}, {"hor_t_1", "hor_t_1"}, {"hor_n_1", "hor_n_1"},
            {"hor_m_2", "hor_m_2"}, {"hor_t_2", "hor_t_2"}, {"hor_n_2", "hor_n_2"},
            {"hor_m_3", "hor_m_3"}, {"hor_t_3", "hor_t_3"}, {"hor_n_3", "hor_n_3"},
            {"hor_m_4", "hor_m_4"}, {"hor_t_4", "hor_t_4"}, {"hor_n_4", "hor_n_4"},
            {"hor_m_5", "hor_m_5"}, {"hor_t_5", "hor_t_5"}, {"hor_n_5", "hor_n_5"},
            {"hor_m_6", "hor_m_6"}, {"hor_t_6", "hor_t_6"}, {"hor_n_6", "hor_n_6"},
            {"spc", "spc"}, {"latr", "lat_registro"}, {"lonr", "lon_registro"}};

    static void registra(Servidor s) {
        // Catalogues of the personal page: every row is a pickable entry (row 0 too).
        s.proceso("altaDoc_TiposCliente", p -> ok(s.consulta("SELECT nombre AS no, id FROM tipos_cliente ORDER BY id")));
        s.proceso("altaDoc_PolPrecios", p -> ok(s.consulta("SELECT nombre AS no, id FROM pol_precios ORDER BY id")));
        s.proceso("altaDoc_Especialidad", p -> ok(s.consulta("SELECT nombre AS no, id FROM especialidades ORDER BY id")));
        s.proceso("altaDoc_Afiliacion", p -> ok(s.consulta("SELECT nombre AS no, id FROM afiliaciones ORDER BY id")));

        // The address cascade: states, municipalities of a state, localities of a municipality.
        s.proceso("altaDoc_Estados", p -> ok(s.consulta("SELECT nombre AS no, id FROM estados ORDER BY id")));
        s.proceso("altaDoc_Municipios", p -> {
            var filas = s.consulta("SELECT nombre AS no, id FROM municipios WHERE estado = ? ORDER BY nombre", p.get("edo"));
            return filas.isEmpty() ? error("El estado no tiene municipios") : ok(filas);
        });
        // Row 0 (id 0) is the entry that lets the user add a missing locality.
        s.proceso("altaDoc_Localidades", p -> {
            List<Map<String, Object>> filas = new ArrayList<>();
            filas.add(fila("no", "** NUEVA COLONIA **", "id", 0));
            filas.addAll(s.consulta("SELECT nombre AS no, id FROM localidades WHERE municipio = ? ORDER BY nombre", p.get("mun")));
            return ok(filas);
        });
        s.proceso("guardaNuevaLocalidad", p -> {
            if (s.valor("SELECT id FROM municipios WHERE id = ?", p.get("mun")) == null) {
                return error("Selecciona primero el municipio");
            }
            long id = s.ejecuta("INSERT INTO localidades (municipio, nombre, usuario) VALUES (?, ?, ?)",
                    p.get("mun"), p.get("colonia").trim().toUpperCase(), p.get("usuario"));
            return ok(s.consulta("SELECT nombre AS no, CAST(id AS VARCHAR) AS id FROM localidades WHERE id = ?", id));
        });
        s.proceso("altaDoc_Bricks", p -> {
            var filas = s.consulta("SELECT b.clave AS cl, b.nombre AS no, b.id FROM bricks b JOIN brick_cp c ON c.brick = b.id"
                    + " WHERE c.cp = ? ORDER BY b.id", p.get("cp", "").trim());
            return filas.isEmpty() ? error("No hay bricks para el codigo postal " + p.get("cp")) : ok(filas);
        });

        // The user's clients for the search dialog; row 0 is a placeholder that loads nothing.
        s.proceso("altaDoc_ListaClientes", p -> {
            List<Map<String, Object>> filas = new ArrayList<>();
            filas.add(fila("idc", "--", "no", "SELECCIONA UN CLIENTE", "id", 0));
            filas.addAll(s.consulta("SELECT CAST(id AS VARCHAR) AS idc, nombre AS no, id FROM clientes WHERE usuario = ? ORDER BY nombre",
                    p.get("usuario")));
            return ok(filas);
        });

        // One client in three records: dg personal and contact data, dd address, dh schedule.
        s.proceso("altaDoc_DatosCliente", p -> {
            var dg = s.consulta("SELECT c.tipo AS tp, t.nombre AS tp_no, COALESCE(c.nombres, c.nombre) AS no, c.apaterno AS ap,"
                    + " c.amaterno AS am, COALESCE(c.nvst, 0) AS nvst, c.nvst_obs, c.sexo AS sx, c.curp, c.rfc AS f_rfc,"
                    + " c.cedula AS ced, c.especialidad AS esp, e.nombre AS esp_no, c.afiliacion AS afil, a.nombre AS afil_no,"
                    + " c.pol_precio AS p_pol, pp.nombre AS p_pol_no, c.correo AS ce, c.lada_tco, c.tco, c.tce, c.lada_tca,"
                    + " c.tca, COALESCE(c.spc, 0) AS spc"
                    + " FROM clientes c LEFT JOIN tipos_cliente t ON t.id = c.tipo LEFT JOIN especialidades e ON e.id = c.especialidad"
                    + " LEFT JOIN afiliaciones a ON a.id = c.afiliacion LEFT JOIN pol_precios pp ON pp.id = c.pol_precio"
                    + " WHERE c.id = ? AND c.usuario = ?", p.get("cl"), p.get("usuario"));
            if (dg.isEmpty()) {
                return error("No se encontro el cliente");
            }
            var dd = s.consulta("SELECT c.estado AS edo, ed.nombre AS edo_no, c.municipio AS mun, m.nombre AS mun_no,"
                    + " c.localidad AS loc, l.nombre AS loc_no, c.calle AS ca, c.nex, c.nin, c.cp, c.ciudad AS ciu,"
                    + " c.brick, b.clave AS brick_no, c.latitud AS lat, c.longitud AS lon"
                    + " FROM clientes c LEFT JOIN estados ed ON ed.id = c.estado LEFT JOIN municipios m ON m.id = c.municipio"
                    + " LEFT JOIN localidades l ON l.id = c.localidad LEFT JOIN bricks b ON b.id = c.brick WHERE c.id = ?", p.get("cl"));
            var dh = s.consulta("SELECT CASE WHEN COALESCE(hor_m_1, hor_t_1, hor_n_1, hor_m_2, hor_t_2, hor_n_2, hor_m_3, hor_t_3,"
                    + " hor_n_3, hor_m_4, hor_t_4, hor_n_4, hor_m_5, hor_t_5, hor_n_5, hor_m_6, hor_t_6, hor_n_6, spc) IS NULL"
                    + " THEN '0' ELSE '1' END AS dh, hor_m_1, hor_t_1, hor_n_1, hor_m_2, hor_t_2, hor_n_2, hor_m_3, hor_t_3, hor_n_3,"
                    + " hor_m_4, hor_t_4, hor_n_4, hor_m_5, hor_t_5, hor_n_5, hor_m_6, hor_t_6, hor_n_6 FROM clientes WHERE id = ?",
                    p.get("cl"));
            // The screen reads every value as text: an unset one goes as "" (JSON null would read as "null").
            for (var registro : List.of(dg, dd, dh)) {
                registro.get(0).replaceAll((k, v) -> v == null ? "" : v);
            }
            return ok("dg", dg, "dd", dd, "dh", dh);
        });

        // acc 1 registers a new client of the user, acc 2 stores the changes of client id. Fields the
        // screen never set arrive as the text "null" and are stored as NULL.
        s.proceso("altaDoc_Registra", p -> {
            List<String> columnas = new ArrayList<>(List.of("nombre"));
            List<Object> valores = new ArrayList<>();
            valores.add(String.join(" ", p.get("no"), p.get("ap"), valor(p, "am") == null ? "" : p.get("am")).trim());
            for (String[] campo : CAMPOS) {
                columnas.add(campo[1]);
                valores.add(valor(p, campo[0]));
            }
            if ("2".equals(p.get("acc"))) {
                valores.add(p.get("id"));
                valores.add(p.get("usuario"));
                if (s.ejecuta("UPDATE clientes SET " + String.join(" = ?, ", columnas) + " = ? WHERE id = ? AND usuario = ?",
                        valores.toArray()) == 0) {
                    return error("No se encontro el cliente");
                }
                return ok("mensaje", "Cliente actualizado");
            }
            columnas.add("usuario");
            valores.add(p.get("usuario"));
            s.ejecuta("INSERT INTO clientes (" + String.join(", ", columnas) + ") VALUES (?" + ", ?".repeat(columnas.size() - 1) + ")",
                    valores.toArray());
            return ok("mensaje", "Cliente registrado");
        });
    }

    /** A parameter as the screen sent it, or null when it was empty or never set ("null"). */
    private static String valor(Servidor.Peticion p, String nombre) {
        String v = p.get(nombre);
        return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }
}
