/*
 * Stand-in web service: the processes of the audio sync and migration (AdminReunion, MigraAudios). The upload
 * wsAudio.php and the visit's side processes they also send are those of the work plan (ProcesosPlan).
 */
package servidor;

import static servidor.Servidor.error;
import static servidor.Servidor.fila;
import static servidor.Servidor.ok;

import java.util.List;

class ProcesosAudios {

    static void registra(Servidor s) {
        // Whether the phone may still upload the audio of an appointment: not when the appointment is not the
        // user's or its audio was already received. Both replies echo agenda and indice (the phone's list row).
        s.proceso("comprueba", p -> {
            Object audio = s.valor("SELECT COALESCE(audio, '') FROM agenda WHERE id = ? AND usuario = ?",
                    p.get("idAgenda"), p.get("usuario"));
            String mensaje = audio == null ? "La cita no existe" : "".equals(audio) ? "" : "La cita ya tiene su audio";
            return List.of(fila("cbx_res", mensaje.isEmpty() ? "CBX_OK" : "CBX_ERROR", "mensaje", mensaje,
                    "agenda", p.get("idAgenda"), "indice", Integer.valueOf(p.get("indice", "0"))));
        });
        // The dates of a received recording: when it ended (fr, hr) and began (fig, hig); "ahora" is now, an
        // empty date keeps the one the upload stored.
        s.proceso("ponFechaid", p -> s.ejecuta("UPDATE agenda"
                + " SET fin = CASE WHEN ? = 'ahora' THEN LOCALTIMESTAMP ELSE COALESCE(CAST(NULLIF(?, '') AS TIMESTAMP), fin) END,"
                + " inicio = CASE WHEN ? = 'ahora' THEN LOCALTIMESTAMP ELSE COALESCE(CAST(NULLIF(?, '') AS TIMESTAMP), inicio) END"
                + " WHERE id = ? AND usuario = ? AND audio IS NOT NULL",
                p.get("fr"), momento(p.get("fr"), p.get("hr")), p.get("fig"), momento(p.get("fig"), p.get("hig")),
                p.get("idAgenda"), p.get("id")) > 0
                ? ok("mensaje", "Fechas guardadas") : error("La cita no tiene audio"));
    }

    /** "fecha hora" as the phone sends them, or "" without a date (or with "ahora"). */
    private static String momento(String fecha, String hora) {
        return fecha == null || fecha.isEmpty() || "ahora".equals(fecha) ? "" : (fecha + " " + (hora == null ? "" : hora)).trim();
    }
}
