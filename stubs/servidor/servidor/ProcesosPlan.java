/*
 * Stand-in web service: the processes of the work plan and the visits (PlanDeTrabajo, MapaPlanTrabajo,
 * PlanDeTrabajoGraba, PlanDeTrabajoGraba2, FormularioVisita, FormularioVisita2, NuevaCitaNC, AudioCNC) and the
 * audio upload wsAudio.php. checksVisita, agenda_resultado and agenda_interes are in ProcesosInicio.
 */
package servidor;

import static servidor.Servidor.error;
import static servidor.Servidor.ok;

import java.io.File;
import java.util.Map;

class ProcesosPlan {

    static void registra(Servidor s) {
        // The user's appointments of a date still to be visited (booked or checked in).
        s.proceso("agenda", p -> {
            var filas = s.consulta("SELECT a.id, 0 AS evento, CAST(a.fecha AS VARCHAR) AS fe, 'Cita ' || a.id AS no,"
                    + " COALESCE(CAST(a.hora AS VARCHAR), '') AS he, c.nombre AS nomed,"
                    + " COALESCE(CONCAT_WS(', ', NULLIF(TRIM(CONCAT_WS(' ', c.calle, c.nex)), ''), NULLIF(c.ciudad, '')), '') AS dir,"
                    + " CASE a.estado WHEN 1 THEN 'Iniciada' ELSE 'Pendiente' END AS ds, COALESCE(a.tareas, '') AS tareas"
                    + " FROM agenda a JOIN clientes c ON c.id = a.cliente"
                    + " WHERE a.usuario = ? AND a.fecha = CAST(? AS DATE) AND a.estado < 2 ORDER BY a.hora, a.id",
                    p.get("usuario"), p.get("fe"));
            return filas.isEmpty() ? error("No tienes citas para este dia") : ok(filas);
        });
        // The user's doctors; without sinnuevo the first row is the "new doctor" entry.
        s.proceso("cargaDoctores", p -> {
            var filas = s.consulta("SELECT id, nombre AS no FROM clientes WHERE usuario = ? ORDER BY nombre", p.get("usuario"));
            if (!"1".equals(p.get("sinnuevo"))) {
                filas.add(0, Servidor.fila("id", 0, "no", "Nuevo doctor"));
            }
            return filas.isEmpty() ? error("No tienes doctores registrados") : ok(filas);
        });
        s.proceso("guardaDoctor", p -> {
            String nombre = (p.get("no", "") + " " + p.get("ap", "") + " " + p.get("am", "")).trim().replaceAll("\\s+", " ");
            if (nombre.isEmpty()) {
                return error("Debes capturar el nombre del doctor");
            }
            long id = s.ejecuta("INSERT INTO clientes (usuario, nombre, nombres, apaterno, amaterno) VALUES (?, ?, ?, ?, ?)",
                    p.get("us"), nombre, p.get("no", "").trim(), p.get("ap", "").trim(), p.get("am", "").trim());
            return ok("id", id, "mensaje", "Doctor guardado");
        });
        // A new appointment for a doctor of the user (icl) or for the doctor of an appointment (agenda); with
        // the date and hour given (fr, hr) or today. NuevaCitaNC adds agendaPrevia and its flags.
        s.proceso("guardaAgenda", p -> {
            long id = s.ejecuta("INSERT INTO agenda (usuario, cliente, fecha, hora, tareas, observaciones, agenda_previa, cnc, crep, omitenueva)"
                    + " SELECT ?, c.id, COALESCE(CAST(? AS DATE), CURRENT_DATE), CAST(? AS TIME), ?, ?, ?, ?, ?, ?"
                    + " FROM clientes c WHERE c.usuario = ? AND c.id = COALESCE(?, (SELECT cliente FROM agenda WHERE id = ?))",
                    p.get("us"), p.get("fr", null), p.get("hr", null), p.get("tareas", ""), p.get("observaciones", ""),
                    p.get("agendaPrevia", p.get("agenda")), p.get("cnc", "0"), p.get("crep", "0"), p.get("omitenueva", "0"),
                    p.get("us"), p.get("icl", null), p.get("agenda", null));
            return id > 0 ? ok("id", "" + id, "mensaje", "Cita creada") : error("El doctor no existe");
        });
        // Where the destination is; stdo "1" when the seller already checked in.
        s.proceso("CargaUbicacion", p -> {
            Map<String, Object> a = s.consulta("SELECT a.estado, c.latitud, c.longitud FROM agenda a JOIN clientes c ON c.id = a.cliente"
                    + " WHERE a.id = ? AND a.usuario = ?", p.get("idAgenda"), p.get("usuario")).stream().findFirst().orElse(null);
            if (a == null) {
                return error("La cita no existe");
            }
            if (((Number) a.get("estado")).intValue() == 1) {
                return ok("stdo", "1");
            }
            if (a.get("latitud") == null || a.get("longitud") == null) {
                return error("El doctor no tiene ubicacion registrada");
            }
            return ok("stdo", "0", "lat", a.get("latitud"), "lon", a.get("longitud"));
        });
        // The check-in: where and when the seller arrived; the visit is then started.
        s.proceso("guardaGeoUbicacion", p -> s.ejecuta("UPDATE agenda SET latitud = ?, longitud = ?, llegada = CURRENT_TIMESTAMP,"
                + " estado = CASE WHEN estado = 0 THEN 1 ELSE estado END WHERE id = ? AND usuario = ?",
                p.get("latitud"), p.get("longitud"), p.get("idAgenda"), p.get("usuario")) > 0
                ? ok("mensaje", "Ubicacion guardada") : error("La cita no existe"));
        s.proceso("getFechaHora", p -> ok(s.consulta("SELECT FORMATDATETIME(LOCALTIMESTAMP, 'yyyy-MM-dd') AS fecha,"
                + " FORMATDATETIME(LOCALTIMESTAMP, 'HH:mm:ss') AS hora")));
        // Where the seller was when the visit ended.
        s.proceso("guardaCgrabacion", p -> s.ejecuta("UPDATE agenda SET latitud_fin = ?, longitud_fin = ? WHERE id = ? AND usuario = ?",
                p.get("latitud"), p.get("longitud"), p.get("idAgenda"), p.get("id")) > 0
                ? ok("mensaje", "Coordenada guardada") : error("La cita no existe"));
        // The visit did not happen: the appointment is closed as not concluded; the reply gives its doctor.
        s.proceso("citaSinConcretar", p -> {
            if (s.ejecuta("UPDATE agenda SET no_concretada = 1, estado = 3, latitud_fin = ?, longitud_fin = ?, cierre = CURRENT_TIMESTAMP"
                    + " WHERE id = ? AND usuario = ?", p.get("latitud"), p.get("longitud"), p.get("idAgenda"), p.get("id")) == 0) {
                return error("La cita no existe");
            }
            return ok("idcl", s.valor("SELECT cliente FROM agenda WHERE id = ?", p.get("idAgenda")),
                    "id", Integer.valueOf(p.get("idAgenda")), "mensaje", "Cita registrada como no concretada");
        });
        // The ticked topics of a visit ("4,9"), replacing those sent before.
        s.proceso("guardaChecks", p -> {
            if (s.valor("SELECT id FROM agenda WHERE id = ? AND usuario = ?", p.get("agenda"), p.get("usuario")) == null) {
                return error("La cita no existe");
            }
            s.ejecuta("DELETE FROM agenda_checks WHERE agenda = ?", p.get("agenda"));
            for (String tema : p.get("checks", "").split(",")) {
                if (!tema.isBlank()) {
                    s.ejecuta("INSERT INTO agenda_checks (agenda, tema) VALUES (?, ?)", p.get("agenda"), tema.trim());
                }
            }
            return ok("mensaje", "Temas guardados");
        });
        // The closing form: result, interest, observations and tasks; the appointment is closed.
        s.proceso("finalizaFormulario", p -> s.ejecuta("UPDATE agenda SET resultado = NULLIF(?, 0), interes = NULLIF(?, 0),"
                + " observaciones = ?, tareas = COALESCE(?, tareas), cierre = CURRENT_TIMESTAMP, estado = 3 WHERE id = ? AND usuario = ?",
                p.get("resultado", "0"), p.get("interes", "0"), p.get("observaciones", ""), p.get("tareas"),
                p.get("agenda"), p.get("usuario")) > 0
                ? ok("mensaje", "Formulario guardado") : error("La cita no existe"));
        // The recording of a visit (query id, idAgenda, archivo, fig, hig, observaciones; the file and the field agenda): the
        // file is kept and the appointment marked recorded.
        s.proceso("wsAudio.php", p -> {
            File archivo = p.archivos.values().stream().findFirst().orElse(null);
            if (archivo == null) {
                return error("No se recibio el archivo");
            }
            String inicio = p.get("fig") != null && p.get("hig") != null ? p.get("fig") + " " + p.get("hig") : null;
            // A request without the start (fig, hig empty) keeps the stored one
            return s.ejecuta("UPDATE agenda SET audio = ?, inicio = COALESCE(CAST(NULLIF(TRIM(?), '') AS TIMESTAMP), inicio), fin = CURRENT_TIMESTAMP,"
                    + " audio_comentario = COALESCE(?, audio_comentario),"
                    + " estado = CASE WHEN estado < 2 THEN 2 ELSE estado END WHERE id = ? AND usuario = ?",
                    archivo.getName(), inicio, p.get("observaciones"), p.get("idAgenda", p.get("agenda")), p.get("id")) > 0
                    ? ok("mensaje", "Audio recibido") : error("La cita no existe");
        });
    }
}
