/*
 * Stand-in web service: the processes of the account statements (EstadoDeCuentaCliente, EstadoDeCuentaCaja),
 * the cash transfers (TraspasosCaja) and the support tickets (Soporte, with its photo upload d02_adjunta_01.php).
 */
package servidor;

import static servidor.Servidor.error;
import static servidor.Servidor.fila;
import static servidor.Servidor.ok;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ProcesosCaja {

    /** Money as the screens show it, e.g. $1,250.50. */
    private static final String MONEDA = "'FM$999,999,990.00'";

    /** Balance of each box: its credits less its charges. */
    private static final String SALDO = "COALESCE((SELECT SUM(m.abono - m.cargo) FROM movimientos_caja m WHERE m.caja = c.id), 0)";

    static void registra(Servidor s) {
        // Row 0: the user's price policy; from row 1 each order of the user's clients in the dates,
        // with its amount and what its payments leave to pay.
        s.proceso("edoCtaCliente", p -> {
            List<Map<String, Object>> filas = new ArrayList<>();
            filas.add(fila("pol", s.valor("SELECT politica FROM usuarios WHERE id = ?", p.get("usuario"))));
            filas.addAll(s.consulta("SELECT cl.nombre AS cl, pe.id AS fo, TO_CHAR(pe.monto, " + MONEDA + ") AS imp_txt,"
                    + " TO_CHAR(pe.monto - COALESCE((SELECT SUM(pa.monto) FROM pagos pa WHERE pa.pedido = pe.id), 0), " + MONEDA + ") AS sa_txt"
                    + " FROM pedidos pe JOIN clientes cl ON cl.id = pe.cliente"
                    + " WHERE pe.usuario = ? AND CAST(pe.fecha AS DATE) BETWEEN CAST(? AS DATE) AND CAST(? AS DATE)"
                    + " ORDER BY pe.fecha, pe.id", p.get("usuario"), p.get("fi"), p.get("ff")));
            return ok(filas);
        });

        // The companies in which the user keeps a box.
        s.proceso("edoCtaCaja_Empresas", p -> {
            var filas = s.consulta("SELECT e.id, e.no FROM empresas e"
                    + " WHERE EXISTS (SELECT 1 FROM cajas c WHERE c.empresa = e.id AND c.usuario = ?) ORDER BY e.id", p.get("us"));
            return filas.isEmpty() ? error("No hay cajas para este usuario") : ok(filas);
        });

        // The movements of the user's box of the company between the dates, with the running balance
        // counted from the box's first movement.
        s.proceso("edoCtaCaja_datos", p -> {
            var filas = s.consulta("SELECT FORMATDATETIME(fecha, 'yyyy-MM-dd') AS fecha, ref,"
                    + " TO_CHAR(cargo, " + MONEDA + ") AS car_txt, TO_CHAR(abono, " + MONEDA + ") AS abo_txt, TO_CHAR(saldo, " + MONEDA + ") AS sa_txt"
                    + " FROM (SELECT m.id, m.fecha, m.ref, m.cargo, m.abono,"
                    + " SUM(m.abono - m.cargo) OVER (PARTITION BY m.caja ORDER BY m.fecha, m.id) AS saldo"
                    + " FROM movimientos_caja m JOIN cajas c ON c.id = m.caja WHERE c.empresa = ? AND c.usuario = ?) t"
                    + " WHERE fecha BETWEEN CAST(? AS DATE) AND CAST(? AS DATE) ORDER BY fecha, id",
                    p.get("em"), p.get("us"), p.get("fi"), p.get("ff"));
            return filas.isEmpty() ? error("No hay movimientos de la caja en esas fechas") : ok(filas);
        });

        // Without "empr": the user's boxes (origin) with company and balance; with it: the other boxes
        // of that company (destination).
        s.proceso("traspasosCaja_cargaCajas", p -> {
            if (p.get("empr") != null) {
                var filas = s.consulta("SELECT id, no FROM cajas WHERE empresa = ? AND id <> ? ORDER BY id",
                        p.get("empr"), p.get("caja_o"));
                return filas.isEmpty() ? error("No hay cajas destino en la empresa") : ok(filas);
            }
            var filas = s.consulta("SELECT c.empresa AS emo, c.id, e.no || ' - ' || c.no AS no, " + SALDO + " AS sa,"
                    + " TO_CHAR(" + SALDO + ", " + MONEDA + ") AS san"
                    + " FROM cajas c JOIN empresas e ON e.id = c.empresa WHERE c.usuario = ? ORDER BY c.id", p.get("us"));
            return filas.isEmpty() ? error("No hay cajas para este usuario") : ok(filas);
        });

        // The companies with a box other than the origin.
        s.proceso("traspasosCaja_cargaEmpresas", p -> {
            var filas = s.consulta("SELECT e.id, e.no FROM empresas e"
                    + " WHERE EXISTS (SELECT 1 FROM cajas c WHERE c.empresa = e.id AND c.id <> ?) ORDER BY e.id", p.get("caja_o"));
            return filas.isEmpty() ? error("No hay empresas destino") : ok(filas);
        });

        // Stores the transfer and its two movements: a charge on the origin box, a credit on the destination.
        s.proceso("traspasosCaja_registraTraspaso", p -> {
            Object saldo = s.valor("SELECT " + SALDO + " FROM cajas c WHERE c.id = ? AND c.usuario = ? AND c.empresa = ?",
                    p.get("caja_o"), p.get("us"), p.get("empr_o"));
            if (saldo == null || s.valor("SELECT id FROM cajas WHERE id = ? AND empresa = ?", p.get("caja_d"), p.get("empr_d")) == null) {
                return error("Las cajas del traspaso no son validas");
            }
            BigDecimal monto = new BigDecimal(p.get("mo"));
            if (monto.signum() <= 0 || monto.compareTo(new BigDecimal(saldo.toString())) > 0) {
                return error("El monto debe ser mayor a cero y no exceder el saldo de la caja origen");
            }
            long id = s.ejecuta("INSERT INTO traspasos (usuario, caja_o, empresa_o, empresa_d, caja_d, fecha, concepto, monto, obs)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", p.get("us"), p.get("caja_o"), p.get("empr_o"), p.get("empr_d"),
                    p.get("caja_d"), p.get("fop"), p.get("con"), monto, p.get("obs"));
            String ref = "Traspaso " + id + " " + p.get("con");
            s.ejecuta("INSERT INTO movimientos_caja (caja, fecha, ref, cargo) VALUES (?, ?, ?, ?)", p.get("caja_o"), p.get("fop"), ref, monto);
            s.ejecuta("INSERT INTO movimientos_caja (caja, fecha, ref, abono) VALUES (?, ?, ?, ?)", p.get("caja_d"), p.get("fop"), ref, monto);
            return ok("mensaje", "Traspaso registrado con el folio " + id);
        });

        s.proceso("cargaTipos", p -> {
            var filas = s.consulta("SELECT id, no FROM tipos_soporte ORDER BY id");
            return filas.isEmpty() ? error("No hay tipos de incidencia") : ok(filas);
        });

        // A photo of a ticket (multipart field fotoUp, kept by the server under its file name).
        s.proceso("d02_adjunta_01.php", p -> {
            File foto = p.archivos.get("fotoUp");
            if (foto == null) {
                return error("No se recibio la foto");
            }
            s.ejecuta("INSERT INTO fotos_soporte (archivo) VALUES (?)", foto.getName());
            return ok("archivo", foto.getName());
        });

        // Stores the ticket; each photo it names must have been received.
        s.proceso("guardaSoporte", p -> {
            for (String archivo : new String[]{p.get("archivo_1"), p.get("archivo_2"), p.get("archivo_3")}) {
                if (archivo != null && !archivo.isEmpty()
                        && s.valor("SELECT id FROM fotos_soporte WHERE archivo = ?", archivo) == null) {
                    return error("No se recibio la foto " + archivo + ", vuelve a tomarla");
                }
            }
            long id = s.ejecuta("INSERT INTO tickets_soporte (usuario, tipo, descripcion, archivo_1, archivo_2, archivo_3)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", p.get("usuario"), p.get("tipo"), p.get("descripcion"),
                    p.get("archivo_1"), p.get("archivo_2"), p.get("archivo_3"));
            return ok("mensaje", "Incidencia registrada con el folio " + id);
        });
    }
}
