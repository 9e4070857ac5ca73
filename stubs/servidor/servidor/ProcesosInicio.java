/*
 * Stand-in web service: the processes of the login and the main menu (MenuPrincipal).
 */
package servidor;

import static servidor.Servidor.error;
import static servidor.Servidor.ok;

import java.util.Map;
import java.util.UUID;

class ProcesosInicio {

    static void registra(Servidor s) {
        s.proceso("login", p -> {
            Map<String, Object> u = s.consulta("SELECT id FROM usuarios WHERE usuario = ? AND password = ?",
                    p.get("usuario"), p.get("password")).stream().findFirst().orElse(null);
            if (u == null) {
                return error("Usuario o contraseña incorrectos");
            }
            String autstr = UUID.randomUUID().toString();
            s.ejecuta("UPDATE usuarios SET autstr = ? WHERE id = ?", autstr, u.get("id"));
            jornada(s, "" + u.get("id"), "con", p.get("latitud"), p.get("longitud"));
            return ok("id", u.get("id"), "autstr", autstr);
        });
        s.proceso("evaluaSesion", p -> s.valor("SELECT id FROM usuarios WHERE id = ? AND autstr = ?",
                p.get("usuario"), p.get("autstr")) != null ? ok() : error("Tu sesion ya no es valida"));
        s.proceso("logout", p -> {
            s.ejecuta("UPDATE usuarios SET autstr = NULL WHERE id = ?", p.get("usuario"));
            return ok();
        });
        s.proceso("configuraMenu", p -> {
            var filas = s.consulta("SELECT id FROM menu WHERE usuario = ? ORDER BY id", p.get("usuario"));
            return filas.isEmpty() ? error("No tienes opciones configuradas") : ok(filas);
        });
        s.proceso("checksVisita", p -> ok(s.consulta("SELECT id, no FROM temas ORDER BY id")));
        s.proceso("agenda_resultado", p -> ok(s.consulta("SELECT id, ds FROM resultados ORDER BY id")));
        s.proceso("agenda_interes", p -> ok(s.consulta("SELECT id, ds FROM intereses ORDER BY id")));
        // The working-day event of each status: {status 0, status 1}
        Map<String, String[]> eventos = Map.of("laborando", new String[]{"ter", "in"}, "comiendo", new String[]{"enco", "saco"});
        for (String estatus : eventos.keySet()) {
            String nombre = Character.toUpperCase(estatus.charAt(0)) + estatus.substring(1);
            s.proceso("get" + nombre, p -> ok(estatus, s.valor("SELECT " + estatus + " FROM usuarios WHERE id = ?", p.get("usuario"))));
            s.proceso("set" + nombre, p -> {
                // Only a change of status is an event of the day; the status already stored records nothing
                if (!String.valueOf(s.valor("SELECT " + estatus + " FROM usuarios WHERE id = ?", p.get("usuario"))).equals(p.get("st"))) {
                    s.ejecuta("UPDATE usuarios SET " + estatus + " = ?, latitud = ?, longitud = ? WHERE id = ?",
                            p.get("st"), p.get("latitud"), p.get("longitud"), p.get("usuario"));
                    jornada(s, p.get("usuario"), eventos.get(estatus)["1".equals(p.get("st")) ? 1 : 0], p.get("latitud"), p.get("longitud"));
                }
                return ok(estatus, s.valor("SELECT " + estatus + " FROM usuarios WHERE id = ?", p.get("usuario")));
            });
        }
        s.proceso("getNotificaciones", p -> {
            var filas = s.consulta("SELECT id, noti FROM notificaciones WHERE usuario = ? AND leida = 0 ORDER BY id", p.get("usuario"));
            return filas.isEmpty() ? error("Sin notificaciones") : ok(filas);
        });
        s.proceso("revisaNoti", p -> {
            s.ejecuta("UPDATE notificaciones SET leida = 1 WHERE id = ? AND usuario = ?", p.get("id"), p.get("usuario"));
            return ok();
        });
        s.proceso("guardaToken", p -> {
            s.ejecuta("UPDATE usuarios SET token = ? WHERE id = ?", p.get("token"), p.get("usuario"));
            return ok("idPendiente", pendiente(s, p.get("usuario")));
        });
        s.proceso("verificaDomicilio", p -> ok("idPendiente", pendiente(s, p.get("usuario"))));
        s.proceso("cierraCitaSinAudio", p -> {
            s.ejecuta("UPDATE agenda SET estado = 3 WHERE id = ? AND usuario = ?", p.get("idAgenda"), p.get("usuario"));
            return ok("id", p.get("idAgenda"));
        });
    }

    /** Records the time and place of an event (con, in, ter, saco, enco) in the user's working day of today. */
    private static void jornada(Servidor s, String usuario, String evento, String latitud, String longitud) throws Exception {
        if (s.valor("SELECT id FROM dias_laborales WHERE usuario = ? AND fecha = CURRENT_DATE", usuario) == null) {
            s.ejecuta("INSERT INTO dias_laborales (usuario, fecha) VALUES (?, CURRENT_DATE)", usuario);
        }
        String original = evento.equals("in") ? ", hrinor = CURRENT_TIME" : evento.equals("ter") ? ", hrternor = CURRENT_TIME" : "";
        s.ejecuta("UPDATE dias_laborales SET hr" + evento + " = CURRENT_TIME" + original + ", lat_" + evento + " = ?, lon_" + evento
                + " = ? WHERE usuario = ? AND fecha = CURRENT_DATE", latitud, longitud, usuario);
    }

    /** The user's appointment that was started (checked in) and is waiting to be closed, or 0. */
    private static Object pendiente(Servidor s, String usuario) throws Exception {
        Object id = s.valor("SELECT MIN(id) FROM agenda WHERE usuario = ? AND estado = 1", usuario);
        return id == null ? 0 : id;
    }
}
