/*
 * Stand-in web service: the processes of the orders. Capture (CapturaPedidoCliente, CapturaPedido,
 * CapturaPedidoTerminar), charge (CapturaValidacion, CobroPedidos, wsFoto.php) and the flow after capture
 * (CobroAceptaPedido, AceptaPedidos, SurtimientoPedidos(Form), DistribuyePedido(s), RecolectaPedidos(D),
 * EntregaPedidos, PedidosCobradosLista). The states of pedidos.estado are listed in 10-pedidos.sql.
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

class ProcesosPedidos {

    /** The orders a user sees: their own and those of the sellers they supervise (two parameters: the user). */
    private static final String DEL_USUARIO = " (p.usuario = ? OR p.usuario IN (SELECT u.id FROM usuarios u WHERE u.supervisor = ?)) ";

    private static final String DE_PEDIDOS = " FROM pedidos p JOIN clientes c ON c.id = p.cliente"
            + " LEFT JOIN direcciones_cliente d ON d.id = p.direccion LEFT JOIN metodos_pago m ON m.id = p.mpag ";

    /** Order rows with the date of the order (fr). */
    private static final String LISTA_FR = "SELECT CONCAT('PED-', p.id) AS np, c.nombre AS cl,"
            + " FORMATDATETIME(p.fecha, 'yyyy-MM-dd') AS fr, COALESCE(d.no, '') AS dir, p.id AS id"
            + DE_PEDIDOS + "WHERE" + DEL_USUARIO + "AND p.estado = ? ORDER BY p.id";

    /** Order rows with the delivery date and hour (fe, he) and the payment method. */
    private static final String LISTA_FE = "SELECT CONCAT('PED-', p.id) AS np, c.nombre AS cl,"
            + " COALESCE(FORMATDATETIME(p.fecha_entrega, 'yyyy-MM-dd'), '') AS fe, COALESCE(p.hora_entrega, '') AS he,"
            + " COALESCE(m.no, '') AS mpag, COALESCE(d.no, '') AS dir, p.id AS id"
            + DE_PEDIDOS + "WHERE" + DEL_USUARIO + "AND p.terminado = 1 AND p.estado = ? ORDER BY p.id";

    private static final String IMPORTE = "'FM999,999,990.00'";

    static void registra(Servidor s) {
        registraCaptura(s);
        registraCobro(s);
        registraFlujo(s);
    }

    // ---------------------------------------------------------------- capture (issue 6, jobs 1 and 2)

    private static void registraCaptura(Servidor s) {
        // Row 0 is the header the client dialog shows first; it carries idVendedor (the seller is the user).
        s.proceso("capPedidosClientes", p -> {
            var filas = s.consulta("SELECT 0 AS id, '' AS idc, 'Seleccione un cliente' AS no, CAST(u.id AS VARCHAR) AS idVendedor"
                    + " FROM usuarios u WHERE u.id = ? AND EXISTS (SELECT 1 FROM clientes x WHERE x.usuario = u.id)"
                    + " UNION ALL SELECT c.id, CAST(c.id AS VARCHAR), c.nombre, CAST(c.usuario AS VARCHAR) FROM clientes c WHERE c.usuario = ?"
                    + " ORDER BY id", p.get("usuario"), p.get("usuario"));
            return filas.isEmpty() ? error("No tienes clientes asignados") : ok(filas);
        });
        s.proceso("capPedidosProductos", p -> ok(s.consulta("SELECT id, no, precio FROM productos ORDER BY id")));
        s.proceso("capPedidosGuarda", p -> {
            if (s.valor("SELECT id FROM clientes WHERE id = ? AND usuario = ?", p.get("cliente"), p.get("usuario")) == null) {
                return error("El cliente no es de tus clientes");
            }
            List<String[]> renglones = new ArrayList<>();
            for (String renglon : p.get("productos", "").split(",")) {
                String[] par = renglon.split(":");
                if (par.length == 2 && numero(par[1]).signum() > 0 && s.valor("SELECT id FROM productos WHERE id = ?", par[0]) != null) {
                    renglones.add(par);
                }
            }
            if (renglones.isEmpty()) {
                return error("El pedido no tiene productos con cantidad");
            }
            long ipd = s.ejecuta("INSERT INTO pedidos (usuario, cliente, vendedor) VALUES (?, ?, ?)",
                    p.get("usuario"), p.get("cliente"), p.get("vendedor"));
            for (String[] par : renglones) {
                s.ejecuta("INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT ?, id, ?, precio FROM productos WHERE id = ?",
                        ipd, par[1], par[0]);
            }
            recalcula(s, ipd);
            return ok("ipd", ipd);
        });
        s.proceso("capPedidosDireccionesCliente", p -> {
            var filas = s.consulta("SELECT d.id, d.no FROM direcciones_cliente d JOIN clientes c ON c.id = d.cliente"
                    + " WHERE d.cliente = ? AND c.usuario = ? ORDER BY d.id", p.get("idCliente"), p.get("usuario"));
            return filas.isEmpty() ? error("El cliente no tiene direcciones") : ok(filas);
        });
        s.proceso("capPedidosMPago", p -> ok(s.consulta("SELECT id, no FROM metodos_pago ORDER BY id")));
        s.proceso("capPedidosFPago", p -> ok(s.consulta("SELECT id, no FROM formas_pago ORDER BY id")));
        s.proceso("capPedidosMensajeros", p -> ok(s.consulta("SELECT id, no FROM mensajeros ORDER BY id")));
        s.proceso("capPedidosEmpresasM", p -> ok(s.consulta("SELECT id, no FROM empresas_mensajeria ORDER BY id")));
        // Stores the closing data on the order; cobra says whether its payment method is charged now.
        s.proceso("capPedidosFin", p -> {
            Object terminado = s.valor("SELECT terminado FROM pedidos WHERE id = ? AND usuario = ?", p.get("ipd"), p.get("usuario"));
            if (terminado == null) {
                return error("El pedido no existe");
            }
            if (((Number) terminado).intValue() == 1) {
                return error("El pedido ya fue terminado");
            }
            Object cobra = s.valor("SELECT cobra FROM metodos_pago WHERE id = ?", p.get("mpag"));
            if (cobra == null) {
                return error("Seleccione el metodo de pago");
            }
            if (p.get("fpag", "").isEmpty()) {
                return error("Seleccione la forma de pago");
            }
            if (s.valor("SELECT d.id FROM direcciones_cliente d JOIN pedidos p ON p.cliente = d.cliente WHERE d.id = ? AND p.id = ?",
                    p.get("dir"), p.get("ipd")) == null) {
                return error("Seleccione la direccion de entrega");
            }
            s.ejecuta("UPDATE pedidos SET terminado = 1, mpag = ?, fpag = ?, u4tdc = ?, u4tdd = ?, obs = ?, fac = ?, direccion = ?,"
                            + " fecha_entrega = ?, hora_entrega = ?, gae = ?, gasenv = ?, bec = ?, mbec = ?, pts_chk = ?, mpts = ?,"
                            + " mensajero = ?, empresa_mensajeria = ? WHERE id = ?",
                    p.get("mpag"), p.get("fpag"), p.get("4dtdc"), p.get("4dtdd"), p.get("obs"), "on".equals(p.get("fac")) ? 1 : 0,
                    p.get("dir"), p.get("fe"), p.get("he"), p.get("gae"), numero(p.get("gasenv")), p.get("bec"),
                    numero(p.get("mbec")), p.get("pts_chk"), numero(p.get("mpts")), p.get("msj"), p.get("emj"), p.get("ipd"));
            recalcula(s, p.get("ipd"));
            return ok("cobra", cobra);
        });
    }

    /** Amount of the lines; order amount = lines + shipping - grant - points; balance = amount - payments. */
    private static void recalcula(Servidor s, Object ipd) throws Exception {
        s.ejecuta("UPDATE pedidos p SET importe = (SELECT COALESCE(SUM(r.cantidad * r.precio), 0) FROM pedidos_renglones r"
                + " WHERE r.pedido = p.id) WHERE p.id = ?", ipd);
        s.ejecuta("UPDATE pedidos SET monto = GREATEST(importe + CASE WHEN gae = 'on' THEN gasenv ELSE 0 END"
                + " - CASE WHEN bec = 'on' THEN mbec ELSE 0 END - CASE WHEN pts_chk = 'on' THEN mpts ELSE 0 END, 0) WHERE id = ?", ipd);
        s.ejecuta("UPDATE pedidos p SET saldo = monto - (SELECT COALESCE(SUM(g.monto), 0) FROM pagos g WHERE g.pedido = p.id)"
                + " WHERE p.id = ?", ipd);
    }

    // ---------------------------------------------------------------- charge (issue 6, job 3; issue 7, job 5)

    private static void registraCobro(Servidor s) {
        // Three forms: the payment forms (acc=formasPago), one order's detail (idrem given), the orders to charge.
        s.proceso("loadPedidos", p -> {
            String usuario = p.get("usuario");
            if ("formasPago".equals(p.get("acc"))) {
                Object fpag = s.valor("SELECT fpag FROM pedidos WHERE id = ?", pedido(p, "idrem"));
                String primera = fpag == null ? "0" : fpag.toString().split(",")[0];
                return ok(s.consulta("SELECT no, id, ? AS fpag FROM formas_pago ORDER BY id", numero(primera).intValue()));
            }
            if (p.get("idrem") != null) {
                var filas = s.consulta("SELECT CONCAT('PED-', p.id) AS np, c.nombre AS cl, c.tipo_cliente AS tp,"
                        + " TO_CHAR(p.importe, " + IMPORTE + ") AS imp, TO_CHAR(p.gasenv, " + IMPORTE + ") AS gasenv,"
                        + " TO_CHAR(p.saldo, " + IMPORTE + ") AS sa, CASE WHEN p.estado = 9 THEN 1 ELSE 0 END AS rchz, p.saldo AS san"
                        + DE_PEDIDOS + "WHERE p.id = ? AND" + DEL_USUARIO, pedido(p, "idrem"), usuario, usuario);
                return filas.isEmpty() ? error("El pedido no existe") : ok(filas);
            }
            boolean rechazados = "rechazado".equals(p.get("acc"));
            var filas = s.consulta("SELECT CONCAT('PED-', p.id) AS np, c.nombre AS cl, FORMATDATETIME(p.fecha, 'yyyy-MM-dd') AS fr,"
                    + " COALESCE(d.no, '') AS dir, COALESCE(p.motivo_rechazo, '') AS motivorechazo, p.id AS id"
                    + DE_PEDIDOS + "WHERE" + DEL_USUARIO + "AND p.estado = ? ORDER BY p.id", usuario, usuario, rechazados ? 9 : 5);
            return filas.isEmpty() ? error(rechazados ? "No hay pedidos rechazados por cobrar" : "No hay pedidos por cobrar") : ok(filas);
        });
        s.proceso("loadTerminales", p -> ok(s.consulta("SELECT nu, cta FROM terminales ORDER BY id")));
        s.proceso("loadCuentasBancarias", p -> ok(s.consulta("SELECT CAST(id AS VARCHAR) AS id, ncta, ba FROM cuentas_bancarias ORDER BY id")));
        // The receipt photo: the file is kept by the server, its row gives idf.
        s.proceso("wsFoto.php", p -> {
            File foto = p.archivos.get("archivo");
            if (foto == null || foto.length() == 0) {
                return error("No se recibio la foto");
            }
            long idf = s.ejecuta("INSERT INTO fotos_cobro (usuario, pedido, archivo, cual) VALUES (?, ?, ?, ?)",
                    p.get("id"), pedido(p, "idorden"), foto.getName(), p.get("cualFoto"));
            return ok("idf", String.valueOf(idf));
        });
        s.proceso("validaNumeroDeAprobacionEnCobroDePedidos", p -> {
            Object fo = s.valor("SELECT CONCAT('PED-', pedido) FROM pagos WHERE naut = ? ORDER BY id LIMIT 1", p.get("naut"));
            return fo == null ? ok("res", "ok", "fo", "") : ok("res", "no", "fo", fo);
        });
        // Stores the payment, lowers the balance; a delivered or rejected order with nothing left to pay is charged.
        s.proceso("guardaValidacionIngresos", p -> {
            String ipd = pedido(p, "irem");
            if (s.valor("SELECT p.id FROM pedidos p WHERE p.id = ? AND" + DEL_USUARIO, ipd, p.get("us"), p.get("us")) == null) {
                return error("El pedido no existe");
            }
            BigDecimal abono = numero(p.get("abo"));
            s.ejecuta("INSERT INTO pagos (pedido, monto, fecha, usuario, fpag, cuenta, naut, terminal, u4dt, foto, foto_ine, foto_otro,"
                            + " pagado, snip, obs, latitud, longitud) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    ipd, abono, p.get("fop"), p.get("us"), p.get("fpag"), p.get("cta"), p.get("naut"), p.get("ter"), p.get("4dt"),
                    p.get("idf"), p.get("idfb2"), p.get("idfb3"), p.get("pagado"), p.get("snip"), p.get("obs"),
                    numero(p.get("latitud")), numero(p.get("longitud")));
            s.ejecuta("UPDATE pedidos SET saldo = saldo - ? WHERE id = ?", abono, ipd);
            s.ejecuta("UPDATE pedidos SET estado = 6 WHERE id = ? AND estado IN (5, 9) AND saldo <= 0", ipd);
            return ok("mensaje", "Cobro registrado");
        });
        s.proceso("loadPedidosCobrados", p -> {
            var filas = s.consulta("SELECT CONCAT('PED-', p.id) AS np, c.nombre AS cl, FORMATDATETIME(MAX(g.fecha), 'yyyy-MM-dd') AS fr,"
                    + " COALESCE(d.no, '') AS dir, p.id AS id" + DE_PEDIDOS + "JOIN pagos g ON g.pedido = p.id"
                    + " WHERE" + DEL_USUARIO + "AND p.estado = 6 AND g.fecha BETWEEN ? AND ? GROUP BY p.id, c.nombre, d.no ORDER BY p.id",
                    p.get("usuario"), p.get("usuario"), p.get("fi"), p.get("ff"));
            return filas.isEmpty() ? error("No hay pedidos cobrados en esas fechas") : ok(filas);
        });
    }

    /** The order a charge request is about: "pedido" when tipo is 2 (just captured), else the given field. */
    private static String pedido(Servidor.Peticion p, String campo) {
        return "2".equals(p.get("tipo")) ? p.get("pedido") : p.get(campo);
    }

    // ---------------------------------------------------------------- the flow after capture (issue 7)

    private static void registraFlujo(Servidor s) {
        s.proceso("buscaBotonRedis", p -> ok(s.consulta("SELECT distribuye AS btnredis FROM usuarios WHERE id = ?", p.get("usuario"))));

        s.proceso("loadPedidosAceptar", p -> lista(s, "No hay pedidos por aceptar", LISTA_FE, p.get("usuario"), p.get("usuario"), 0));
        s.proceso("loadPedidosAceptarQ", p -> {
            boolean acepta = "si".equals(p.get("q"));
            if (!acepta && !"no".equals(p.get("q"))) {
                return error("Respuesta no valida");
            }
            Object nombre = s.valor("SELECT nombre FROM usuarios WHERE id = ?", p.get("usuario"));
            long n = s.ejecuta("UPDATE pedidos p SET estado = ?, motivo_rechazo = ? WHERE p.id = ? AND p.estado = 0 AND p.terminado = 1 AND"
                    + DEL_USUARIO, acepta ? 1 : 9, acepta ? null : "Rechazado por " + nombre, p.get("ipd"), p.get("usuario"), p.get("usuario"));
            if (n == 0) {
                return error("El pedido ya no esta por aceptar");
            }
            if (acepta) {
                // Each line gets the first lot of its product; the one who fills the order may change it.
                s.ejecuta("INSERT INTO pedidos_lotes (pedido, producto, lote, empresa) SELECT r.pedido, r.producto, l.lote, l.empresa"
                        + " FROM pedidos_renglones r JOIN lotes l ON l.id = (SELECT MIN(x.id) FROM lotes x WHERE x.producto = r.producto)"
                        + " WHERE r.pedido = ? ORDER BY r.id", p.get("ipd"));
            }
            return ok("mensaje", acepta ? "Pedido aceptado" : "Pedido rechazado");
        });

        s.proceso("surtiPedidosLista", p -> lista(s, "No hay pedidos por surtir", LISTA_FE, p.get("usuario"), p.get("usuario"), 1));
        s.proceso("surtiPedidosForm", p -> lista(s, "El pedido no tiene lotes por surtir",
                "SELECT l.lote AS lt, r.no AS prod, l.producto AS pr, l.id AS id, l.empresa AS em,"
                        + " COALESCE(e.no, '') AS empr, COALESCE(m.no, '') AS mnsj FROM pedidos_lotes l JOIN productos r ON r.id = l.producto"
                        + " JOIN pedidos p ON p.id = l.pedido LEFT JOIN empresas_mensajeria e ON e.id = p.empresa_mensajeria"
                        + " LEFT JOIN mensajeros m ON m.id = p.mensajero WHERE l.pedido = ? AND p.estado = 1 AND" + DEL_USUARIO + "ORDER BY l.id",
                p.get("ipd"), p.get("usuario"), p.get("usuario")));
        s.proceso("surtiPedidosFormCajas", p -> ok(s.consulta("SELECT id, no FROM tipos_caja ORDER BY id")));
        // A lot's folio may be changed to another lot of the same product and company.
        s.proceso("cambioFolio", p -> {
            if (s.valor("SELECT id FROM lotes WHERE lote = ? AND producto = ? AND empresa = ?", p.get("lt"), p.get("pr"), p.get("em")) == null) {
                return List.of(fila("cbx_res", "CBX_ERROR", "mensaje", "El lote " + p.get("lt") + " no existe para el producto", "id", 0, "lt", ""));
            }
            long n = s.ejecuta("UPDATE pedidos_lotes SET lote = ? WHERE id = ? AND pedido = ? AND producto = ? AND empresa = ?",
                    p.get("lt"), p.get("id"), p.get("ipd"), p.get("pr"), p.get("em"));
            if (n == 0) {
                return List.of(fila("cbx_res", "CBX_ERROR", "mensaje", "El renglon no es de este pedido", "id", 0, "lt", ""));
            }
            return ok("mensaje", "Folio actualizado", "id", Long.parseLong(p.get("id")), "lt", p.get("lt"));
        });
        // lts comes quoted ('A1','B2') or not (A1,B2); it must be the order's lots.
        s.proceso("surtiPedidosSurte", p -> {
            if (s.valor("SELECT id FROM tipos_caja WHERE id = ?", p.get("tcaja")) == null) {
                return List.of(fila("res", "error", "msg", "Seleccione el tipo de caja"));
            }
            String lotes = p.get("lts", "").replace("'", "");
            Object delPedido = s.valor("SELECT LISTAGG(lote, ',') WITHIN GROUP (ORDER BY id) FROM pedidos_lotes WHERE pedido = ?", p.get("ipd"));
            if (!lotes.equals(delPedido)) {
                return List.of(fila("res", "error", "msg", "Los lotes no corresponden al pedido"));
            }
            long n = s.ejecuta("UPDATE pedidos p SET estado = 2, tipo_caja = ?, guia = ?, peso = ?, lotes_surtidos = ?"
                            + " WHERE p.id = ? AND p.estado = 1 AND" + DEL_USUARIO,
                    p.get("tcaja"), p.get("guia"), p.get("peso"), lotes, p.get("ipd"), p.get("usuario"), p.get("usuario"));
            return List.of(n == 0 ? fila("res", "error", "msg", "El pedido ya no esta por surtir") : fila("res", "ok", "msg", "Pedido surtido"));
        });

        s.proceso("loadPedidosX", p -> puedeDistribuir(s, p.get("usuario"))
                ? lista(s, "No hay pedidos por distribuir", LISTA_FR, p.get("usuario"), p.get("usuario"), 2)
                : error("No tienes permiso para distribuir pedidos"));
        s.proceso("loadMensajerosX", p -> ok(s.consulta("SELECT no, id FROM mensajeros ORDER BY id")));
        s.proceso("guardaRelacion", p -> {
            Object mensajero = s.valor("SELECT no FROM mensajeros WHERE id = ?", p.get("md"));
            if (mensajero == null || !puedeDistribuir(s, p.get("usuario"))) {
                return error(mensajero == null ? "El mensajero no existe" : "No tienes permiso para distribuir pedidos");
            }
            long n = s.ejecuta("UPDATE pedidos p SET estado = 3, mensajero = ?, empresa_mensajeria = (SELECT empresa FROM mensajeros WHERE id = ?)"
                    + " WHERE p.id = ? AND p.estado = 2 AND" + DEL_USUARIO, p.get("md"), p.get("md"), p.get("idorden"), p.get("usuario"), p.get("usuario"));
            return n == 0 ? error("El pedido ya no esta por distribuir") : ok("mensaje", "Pedido asignado a " + mensajero);
        });

        s.proceso("loadPedidosRecolectar", p -> lista(s, "No hay pedidos por recolectar", LISTA_FE, p.get("usuario"), p.get("usuario"), 3));
        s.proceso("loadPedidosRecolectarD", p -> lista(s, "El pedido no esta por recolectar",
                "SELECT r.no AS no, l.lote AS lt FROM pedidos_lotes l JOIN productos r ON r.id = l.producto JOIN pedidos p ON p.id = l.pedido"
                        + " WHERE l.pedido = ? AND p.estado = 3 AND" + DEL_USUARIO + "ORDER BY l.id", p.get("ipd"), p.get("usuario"), p.get("usuario")));
        s.proceso("loadPedidosRecolectarDQ", p -> mueve(s, p, "ipd", 3, 4, "recoleccion", "Pedido recolectado"));

        s.proceso("loadPedidosEntregar", p -> lista(s, "No hay pedidos por entregar", LISTA_FR, p.get("usuario"), p.get("usuario"), 4));
        s.proceso("savePedidosEntregar", p -> mueve(s, p, "idrem", 4, 5, "entrega", "Pedido entregado"));
    }

    /** Moves the order from one state to the next, storing where it happened. */
    private static Object mueve(Servidor s, Servidor.Peticion p, String campo, int de, int a, String paso, String mensaje) throws Exception {
        BigDecimal latitud = numero(p.get("latitud")), longitud = numero(p.get("longitud"));
        if (latitud.signum() == 0 || longitud.signum() == 0) {
            return error("No se recibieron las coordenadas");
        }
        long n = s.ejecuta("UPDATE pedidos p SET estado = ?, latitud_" + paso + " = ?, longitud_" + paso + " = ? WHERE p.id = ? AND p.estado = ? AND"
                + DEL_USUARIO, a, latitud, longitud, p.get(campo), de, p.get("usuario"), p.get("usuario"));
        return n == 0 ? error("El pedido ya no esta en este paso") : ok("mensaje", mensaje);
    }

    private static boolean puedeDistribuir(Servidor s, String usuario) throws Exception {
        Object distribuye = s.valor("SELECT distribuye FROM usuarios WHERE id = ?", usuario);
        return distribuye != null && ((Number) distribuye).intValue() == 1;
    }

    private static Object lista(Servidor s, String sinFilas, String sql, Object... args) throws Exception {
        List<Map<String, Object>> filas = s.consulta(sql, args);
        return filas.isEmpty() ? error(sinFilas) : ok(filas);
    }

    /** A number as the app sends it ("1,234.50", "null", ""): 0 when it is not one. */
    private static BigDecimal numero(String texto) {
        try {
            return new BigDecimal(texto.replace(",", "").trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
