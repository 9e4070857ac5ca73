/*
 * Stand-in web service: the positions sent by the location job (LocJob). The push token is stored
 * by guardaToken (ProcesosInicio).
 */
package servidor;

import static servidor.Servidor.ok;

class ProcesosPush {

    static void registra(Servidor s) {
        s.proceso("guardaGPS", p -> {
            s.ejecuta("INSERT INTO posiciones (usuario, latitud, longitud, fecha) VALUES (?, ?, ?, ?)",
                    p.get("usuario"), p.get("lat"), p.get("lon"), p.get("fr") + " " + p.get("hr"));
            return ok();
        });
    }
}
