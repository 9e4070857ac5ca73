/*
 * Stand-in web service: the processes of supervision, routes and working-day reports (Supervision, ConsultaRutas,
 * AutorizaRuta, MapaAutorizador, DiasLaboralesF, ReporteDiasL, ReventosRealizados, Ubicaciones) and the brick
 * maps of creamapa.php. The events' audio files are served by the server itself, by name.
 */
package servidor;

import static servidor.Servidor.error;
import static servidor.Servidor.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ProcesosSupervision {

    /** A doctor on the route maps: where, the colour code, the title and snippet, the tag. */
    private static final String MEDICO = "c.latitud AS lat, c.longitud AS lon, c.nombre AS medico,"
            + " COALESCE(c.tco, '') AS telefono, COALESCE(CONCAT_WS(', ', NULLIF(TRIM(CONCAT_WS(' ', c.calle, c.nex)), ''), NULLIF(c.ciudad, '')), '')"
            + " AS direccion, CAST(c.id AS VARCHAR) AS idmedico";

    static void registra(Servidor s) {
        s.proceso("misVendedores", p -> lista(s.consulta("SELECT id, nombre AS des FROM usuarios WHERE supervisor = ? ORDER BY id",
                p.get("usuario")), "No tienes vendedores asignados"));
        // The bricks of the seller's doctors: des for the lists, brick for the maps (creamapa.php).
        s.proceso("bricks", p -> ok(s.consulta("SELECT DISTINCT b.id, b.nombre AS des, b.clave AS brick FROM bricks b"
                + " JOIN clientes c ON c.brick = b.id WHERE c.usuario = ? ORDER BY b.id", p.get("vendedor"))));
        s.proceso("creamapa.php", p -> {
            StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>");
            for (Map<String, Object> b : s.consulta("SELECT nombre, poligono FROM bricks WHERE clave = ? AND poligono IS NOT NULL",
                    p.get("brick"))) {
                kml.append("<Placemark><name>").append(b.get("nombre")).append("</name><Polygon><outerBoundaryIs><LinearRing>")
                        .append("<coordinates>").append(b.get("poligono")).append("</coordinates>")
                        .append("</LinearRing></outerBoundaryIs></Polygon></Placemark>");
            }
            return kml.append("</Document></kml>").toString();
        });

        // The route map: the seller's appointments of the day (colour: their state), the doctors of the seller's
        // bricks (colour 1: the seller's own), the seller's last position, a doctor's schedule.
        s.proceso("buscaRutaAgenda", p -> lista(s.consulta("SELECT " + MEDICO + ", a.estado AS color"
                + " FROM agenda a JOIN clientes c ON c.id = a.cliente WHERE a.usuario = ? AND a.fecha = CAST(? AS DATE)"
                + " ORDER BY a.hora, a.id", p.get("usuario"), p.get("fecha")), "No hay ruta para este dia"));
        s.proceso("buscaMedicosBrick", p -> lista(s.consulta("SELECT " + MEDICO + ", CASE WHEN c.usuario = ? THEN 1 ELSE 0 END AS color"
                + " FROM clientes c WHERE c.brick IN (SELECT brick FROM clientes WHERE usuario = ?) ORDER BY c.id",
                p.get("usuario"), p.get("usuario")), "No hay medicos en tus bricks"));
        s.proceso("geolocalizaVendedor", p -> lista(s.consulta("SELECT p.latitud AS lat, p.longitud AS lon,"
                + " u.nombre || ' ' || FORMATDATETIME(p.fecha, 'yyyy-MM-dd HH:mm') AS mensaje"
                + " FROM posiciones p JOIN usuarios u ON u.id = p.usuario WHERE p.usuario = ? ORDER BY p.fecha DESC, p.id DESC LIMIT 1",
                p.get("usuario")), "No hay ubicaciones del vendedor"));
        // nombre and, per day (l m w j v s: Monday..Saturday) and shift (m t n), 1 when the doctor sees visitors.
        s.proceso("buscaHorarioMedico", p -> {
            StringBuilder columnas = new StringBuilder("nombre");
            for (String turno : new String[]{"m", "t", "n"}) {
                for (int dia = 1; dia <= 6; dia++) {
                    columnas.append(", COALESCE(hor_").append(turno).append('_').append(dia).append(", 0) AS ")
                            .append(turno).append("lmwjvs".charAt(dia - 1));
                }
            }
            return lista(s.consulta("SELECT " + columnas + " FROM clientes WHERE id = ?", p.get("idMedico")), "No se encontro el medico");
        });

        // Route authorization: the routes of a brick (by its name), their doctors, their status and its toggle,
        // and the agenda an authorized route generates (its doctors in order, half an hour apart).
        s.proceso("cargaRutaBrick", p -> lista(s.consulta("SELECT r.id, r.nombre AS des FROM rutas r JOIN bricks b ON b.id = r.brick"
                + " WHERE r.usuario = ? AND b.nombre = ? ORDER BY r.id", p.get("usuario"), p.get("brick")), "No hay rutas en este brick"));
        s.proceso("cargaMarcadoresBrick", p -> lista(s.consulta("SELECT c.latitud AS lat, c.longitud AS lon, c.nombre AS medico,"
                + " CAST(c.id AS VARCHAR) AS idmedico FROM ruta_medicos m JOIN rutas r ON r.id = m.ruta JOIN clientes c ON c.id = m.cliente"
                + " WHERE m.ruta = ? AND r.usuario = ? ORDER BY m.orden", p.get("idRuta"), p.get("usuario")), "La ruta no tiene medicos"));
        s.proceso("statusRuta", p -> lista(s.consulta("SELECT status FROM rutas WHERE id = ? AND usuario = ?",
                p.get("idRuta"), p.get("usuario")), "No se encontro la ruta"));
        s.proceso("setStatusRuta", p -> {
            if (s.ejecuta("UPDATE rutas SET status = 1 - status WHERE id = ? AND usuario = ? AND status = ?",
                    p.get("idRuta"), p.get("usuario"), p.get("st")) == 0) {
                return error("No se pudo cambiar el estatus de la ruta");
            }
            Object status = s.valor("SELECT status FROM rutas WHERE id = ?", p.get("idRuta"));
            return ok("mensaje", ((Number) status).intValue() == 1 ? "Ruta autorizada" : "Ruta desautorizada");
        });
        s.proceso("generaAgendaRuta", p -> {
            Object status = s.valor("SELECT status FROM rutas WHERE id = ? AND usuario = ?", p.get("idRuta"), p.get("usuario"));
            if (status == null || ((Number) status).intValue() != 1) {
                return error("La ruta no esta autorizada");
            }
            s.ejecuta("INSERT INTO agenda (usuario, cliente, fecha, hora) SELECT r.usuario, m.cliente, CAST(? AS DATE),"
                    + " DATEADD(MINUTE, 30 * (m.orden - 1), CAST(? AS TIME)) FROM rutas r JOIN ruta_medicos m ON m.ruta = r.id"
                    + " WHERE r.id = ? ORDER BY m.orden", p.get("fecha"), p.get("hora"), p.get("idRuta"));
            return ok("mensaje", "Se generaron " + s.valor("SELECT COUNT(*) FROM ruta_medicos WHERE ruta = ?", p.get("idRuta"))
                    + " citas de la ruta");
        });

        // Working days: the supervisors the user sees (themself or those under them) and their sellers.
        s.proceso("cargaSupervisores", p -> lista(s.consulta("SELECT id, nombre AS des FROM usuarios s WHERE (id = ? OR supervisor = ?)"
                + " AND EXISTS (SELECT 1 FROM usuarios v WHERE v.supervisor = s.id) ORDER BY id", p.get("usuario"), p.get("usuario")),
                "No tienes supervisores a cargo"));
        s.proceso("cargaVendedores", p -> lista(s.consulta("SELECT id, nombre AS des FROM usuarios WHERE supervisor = ? ORDER BY id",
                p.get("supervisor")), "El supervisor no tiene vendedores"));
        s.proceso("buscaNombre", p -> lista(s.consulta("SELECT nombre FROM usuarios WHERE id = ?", p.get("vendedor")),
                "No se encontro el vendedor"));
        // The day's report: its times, the worked time (less lunch), the events (visits recorded or closed), the
        // time recorded in their audios and the time waited from arrival to the start of the visit. fr and login
        // identify the day for updateDato.
        s.proceso("rdiaslab", p -> {
            StringBuilder horas = new StringBuilder();
            for (String hora : new String[]{"hrin", "hrcon", "hrter", "hrinor", "hrternor", "hrsaco", "hrenco"}) {
                horas.append("COALESCE(CAST(d.").append(hora).append(" AS VARCHAR), '') AS ").append(hora).append(", ");
            }
            String eventos = " FROM agenda a WHERE a.usuario = d.usuario AND a.fecha = d.fecha AND a.estado >= 2";
            return lista(s.consulta("SELECT " + horas
                    + " COALESCE(" + tiempo("DATEDIFF(SECOND, d.hrin, d.hrter) - COALESCE(DATEDIFF(SECOND, d.hrsaco, d.hrenco), 0)") + ", '') AS tiempot,"
                    + " (SELECT COUNT(*)" + eventos + ") AS total,"
                    + " (SELECT " + tiempo("COALESCE(SUM(DATEDIFF(SECOND, a.inicio, a.fin)), 0)") + eventos + ") AS tiempoau,"
                    + " (SELECT " + tiempo("COALESCE(SUM(DATEDIFF(SECOND, a.llegada, a.inicio)), 0)") + eventos + ") AS tiempoes,"
                    + " CAST(d.fecha AS VARCHAR) AS fr, CAST(d.id AS VARCHAR) AS login, u.usuario AS usu"
                    + " FROM dias_laborales d JOIN usuarios u ON u.id = d.usuario WHERE d.usuario = ? AND d.fecha = CAST(? AS DATE)",
                    p.get("vendedor"), p.get("fecha")), "No hay registro de la jornada de este dia");
        });
        // A supervisor's correction of the start (hi), end (hf), lunch out (hsc) or back (hec) of the day.
        s.proceso("updateDato", p -> {
            String columna = Map.of("hi", "hrin", "hf", "hrter", "hsc", "hrsaco", "hec", "hrenco").get(p.get("campo", ""));
            if (columna == null) {
                return error("Dato desconocido");
            }
            long n = s.ejecuta("UPDATE dias_laborales SET " + columna + " = CAST(? AS TIME) WHERE id = ? AND usuario = ? AND fecha = CAST(? AS DATE)",
                    p.get("dato"), p.get("login"), p.get("vendedor"), p.get("fr"));
            return n == 0 ? error("No se encontro la jornada") : ok("mensaje", "Dato actualizado");
        });
        // The day's events: the visits recorded or closed, coloured by state, with their audio file (ruta).
        s.proceso("eventosRealziados", p -> lista(s.consulta("SELECT c.nombre AS medico, CAST(a.hora AS VARCHAR) AS hora,"
                + " COALESCE(" + tiempo("DATEDIFF(SECOND, a.inicio, a.fin)") + ", '') AS duracion,"
                + " CASE a.estado WHEN 3 THEN '#C8E6C9' ELSE '#FFF9C4' END AS color, COALESCE(a.audio, '') AS ruta"
                + " FROM agenda a JOIN clientes c ON c.id = a.cliente WHERE a.usuario = ? AND a.fecha = CAST(? AS DATE) AND a.estado >= 2"
                + " ORDER BY a.hora, a.id", p.get("vendedor"), p.get("fecha")), "No hay eventos registrados en este dia"));

        // The day's locations map, one layer each: 1 the positions, 2 the check-ins, 3 the login, 5 the doctors of
        // the seller's bricks, 6 the planned visits, 7 the start (inicio 1) and end of work, 8 the lunch break.
        s.proceso("getMarcadoresUbicacion", p -> ok(s.consulta("SELECT latitud AS lat, longitud AS lon,"
                + " CAST(CAST(fecha AS DATE) AS VARCHAR) AS fecha, CAST(CAST(fecha AS TIME) AS VARCHAR) AS hora, CAST(id AS VARCHAR) AS id"
                + " FROM posiciones WHERE usuario = ? AND CAST(fecha AS DATE) = CAST(? AS DATE) ORDER BY fecha, id",
                p.get("vendedor"), p.get("fecha"))));
        s.proceso("getMarcadoresUbicacion2", p -> ok(s.consulta("SELECT latitud AS lat, longitud AS lon,"
                + " CAST(CAST(llegada AS DATE) AS VARCHAR) AS fecha, CAST(CAST(llegada AS TIME) AS VARCHAR) AS hora, CAST(id AS VARCHAR) AS id"
                + " FROM agenda WHERE usuario = ? AND fecha = CAST(? AS DATE) AND llegada IS NOT NULL ORDER BY llegada",
                p.get("vendedor"), p.get("fecha"))));
        s.proceso("getMarcadoresUbicacion3", p -> momentos(s, p, "con:hrcon:1"));
        // The screen titles each marker fecha + hora: for a doctor, the name.
        s.proceso("getMarcadoresUbicacion5", p -> ok(s.consulta("SELECT latitud AS lat, longitud AS lon, nombre AS fecha, '' AS hora,"
                + " CAST(id AS VARCHAR) AS id FROM clientes WHERE brick IN (SELECT brick FROM clientes WHERE usuario = ?) ORDER BY id",
                p.get("vendedor"))));
        s.proceso("getMarcadoresUbicacion6", p -> ok(s.consulta("SELECT c.latitud AS lat, c.longitud AS lon,"
                + " CAST(a.fecha AS VARCHAR) AS fecha, CAST(a.hora AS VARCHAR) AS hora, CAST(a.id AS VARCHAR) AS id"
                + " FROM agenda a JOIN clientes c ON c.id = a.cliente WHERE a.usuario = ? AND a.fecha = CAST(? AS DATE) ORDER BY a.hora, a.id",
                p.get("vendedor"), p.get("fecha"))));
        s.proceso("getMarcadoresUbicacion7", p -> momentos(s, p, "in:hrin:1", "ter:hrter:0"));
        s.proceso("getMarcadoresUbicacion8", p -> momentos(s, p, "saco:hrsaco:1", "enco:hrenco:0"));
    }

    /** The rows, or the message when there are none. */
    private static Object lista(List<Map<String, Object>> filas, String sinFilas) {
        return filas.isEmpty() ? error(sinFilas) : ok(filas);
    }

    /** A number of seconds as an hh:mm:ss text. */
    private static String tiempo(String segundos) {
        return "CAST(DATEADD(SECOND, " + segundos + ", TIME '00:00:00') AS VARCHAR)";
    }

    /** Moments of the seller's working day, each "place:hour column:inicio", as markers. */
    private static Object momentos(Servidor s, Servidor.Peticion p, String... momentos) throws Exception {
        List<String> partes = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (String momento : momentos) {
            String[] m = momento.split(":");
            partes.add("SELECT lat_" + m[0] + " AS lat, lon_" + m[0] + " AS lon, CAST(fecha AS VARCHAR) AS fecha,"
                    + " CAST(" + m[1] + " AS VARCHAR) AS hora, CAST(id AS VARCHAR) AS id, " + m[2] + " AS inicio"
                    + " FROM dias_laborales WHERE usuario = ? AND fecha = CAST(? AS DATE) AND " + m[1] + " IS NOT NULL");
            args.add(p.get("vendedor"));
            args.add(p.get("fecha"));
        }
        return ok(s.consulta(String.join(" UNION ALL ", partes) + " ORDER BY hora", args.toArray()));
    }
}
