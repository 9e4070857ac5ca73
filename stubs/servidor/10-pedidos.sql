-- Stand-in web service: orders (capture, acceptance, fill, distribution, collection, delivery, charge).
-- pedidos.estado: 0 captured (waiting for acceptance), 1 accepted (to fill), 2 filled (to distribute),
-- 3 distributed to a courier (to collect), 4 collected (to deliver), 5 delivered (to charge),
-- 6 charged, 9 rejected (to charge). An order shows for its seller and for the seller's supervisor.

-- Who may distribute orders (CobroAceptaPedido shows the button).
ALTER TABLE usuarios ADD COLUMN IF NOT EXISTS distribuye INT DEFAULT 0 NOT NULL;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS tipo_cliente VARCHAR(30) DEFAULT 'Medico' NOT NULL;

CREATE TABLE productos (id INT PRIMARY KEY, no VARCHAR(100) NOT NULL, precio DECIMAL(12,2) NOT NULL);
-- Lots in stock of each product; em is the company that holds the lot.
CREATE TABLE lotes (id INT AUTO_INCREMENT PRIMARY KEY, producto INT NOT NULL, lote VARCHAR(30) NOT NULL, empresa INT NOT NULL);
-- Payment methods (cobra 1: the order is charged when it is captured) and payment forms
-- (1 credit card, 2 debit card, 9 card by link: need terminal and approval; 4, 5, 6 need a reference).
CREATE TABLE metodos_pago (id INT PRIMARY KEY, no VARCHAR(60) NOT NULL, cobra INT DEFAULT 0 NOT NULL);
CREATE TABLE formas_pago (id INT PRIMARY KEY, no VARCHAR(60) NOT NULL);
CREATE TABLE direcciones_cliente (id INT AUTO_INCREMENT PRIMARY KEY, cliente INT NOT NULL, no VARCHAR(200) NOT NULL);
CREATE TABLE empresas_mensajeria (id INT PRIMARY KEY, no VARCHAR(100) NOT NULL);
CREATE TABLE mensajeros (id INT PRIMARY KEY, no VARCHAR(100) NOT NULL, empresa INT NOT NULL);
CREATE TABLE tipos_caja (id INT PRIMARY KEY, no VARCHAR(60) NOT NULL);
-- Bank accounts (id 0: no account, cash) and their card terminals (cta 0: the blank "no terminal").
CREATE TABLE cuentas_bancarias (id INT PRIMARY KEY, ncta VARCHAR(30) NOT NULL, ba VARCHAR(60) NOT NULL);
CREATE TABLE terminales (id INT AUTO_INCREMENT PRIMARY KEY, nu VARCHAR(30) NOT NULL, cta INT NOT NULL);

-- What capPedidosFin stores on the order, the fill data and the coordinates of each step.
-- monto: the order's amount (lines, plus shipping, less grant and points); saldo: what is left to pay.
ALTER TABLE pedidos ADD COLUMN IF NOT EXISTS monto DECIMAL(12,2) DEFAULT 0 NOT NULL;
ALTER TABLE pedidos ADD COLUMN IF NOT EXISTS saldo DECIMAL(12,2) DEFAULT 0 NOT NULL;
ALTER TABLE pedidos ADD COLUMN (
    vendedor VARCHAR(20),
    importe DECIMAL(12,2) DEFAULT 0 NOT NULL,
    terminado INT DEFAULT 0 NOT NULL,
    mpag INT,
    fpag VARCHAR(50),
    u4tdc VARCHAR(20),
    u4tdd VARCHAR(20),
    obs VARCHAR(500),
    fac INT DEFAULT 0 NOT NULL,
    direccion INT,
    fecha_entrega DATE,
    hora_entrega VARCHAR(10),
    gae VARCHAR(5),
    gasenv DECIMAL(12,2) DEFAULT 0 NOT NULL,
    bec VARCHAR(5),
    mbec DECIMAL(12,2) DEFAULT 0 NOT NULL,
    pts_chk VARCHAR(5),
    mpts DECIMAL(12,2) DEFAULT 0 NOT NULL,
    mensajero INT,
    empresa_mensajeria INT,
    motivo_rechazo VARCHAR(200),
    tipo_caja INT,
    guia VARCHAR(60),
    peso VARCHAR(20),
    lotes_surtidos VARCHAR(500),
    latitud_recoleccion DOUBLE,
    longitud_recoleccion DOUBLE,
    latitud_entrega DOUBLE,
    longitud_entrega DOUBLE
);

CREATE TABLE pedidos_renglones (
    id INT AUTO_INCREMENT PRIMARY KEY,
    pedido INT NOT NULL,
    producto INT NOT NULL,
    cantidad INT NOT NULL,
    precio DECIMAL(12,2) NOT NULL
);
-- The lot of each order line, proposed when the order is accepted and corrected while filling.
CREATE TABLE pedidos_lotes (
    id INT AUTO_INCREMENT PRIMARY KEY,
    pedido INT NOT NULL,
    producto INT NOT NULL,
    lote VARCHAR(30) NOT NULL,
    empresa INT NOT NULL
);
-- Photos of payment receipts uploaded to wsFoto.php (cual: 1 receipt, 2 SNIP INE, 3 SNIP other).
CREATE TABLE fotos_cobro (
    id INT AUTO_INCREMENT PRIMARY KEY,
    usuario INT,
    pedido INT,
    archivo VARCHAR(200) NOT NULL,
    cual INT
);
-- Payments of orders (CapturaValidacion); fecha is the voucher date.
CREATE TABLE pagos (
    id INT AUTO_INCREMENT PRIMARY KEY,
    pedido INT NOT NULL,
    monto DECIMAL(12,2) NOT NULL,
    fecha DATE NOT NULL,
    usuario INT,
    fpag INT,
    cuenta INT,
    naut VARCHAR(60),
    terminal VARCHAR(30),
    u4dt VARCHAR(20),
    foto INT,
    foto_ine INT,
    foto_otro INT,
    pagado INT,
    snip INT,
    obs VARCHAR(500),
    latitud DOUBLE,
    longitud DOUBLE
);

UPDATE usuarios SET distribuye = 1 WHERE id = 2;

INSERT INTO productos (id, no, precio) VALUES
    (1, 'Biosim 10 mg caja 30', 450.00),
    (2, 'Biosim 20 mg caja 30', 780.00),
    (3, 'Vitaneur jarabe 120 ml', 215.50);
INSERT INTO lotes (producto, lote, empresa) VALUES
    (1, 'L10-2301', 1), (1, 'L10-2302', 1), (2, 'L20-2301', 1), (2, 'L20-2302', 1), (3, 'VJ-2305', 1);
INSERT INTO metodos_pago (id, no, cobra) VALUES (1, 'Contado', 1), (2, 'Credito', 0), (3, 'Contra entrega', 0);
INSERT INTO formas_pago (id, no) VALUES
    (1, 'Tarjeta de credito'), (2, 'Tarjeta de debito'), (3, 'Efectivo'), (4, 'Transferencia'),
    (5, 'Deposito'), (6, 'Cheque'), (8, 'Efectivo en caja'), (9, 'Tarjeta por enlace');
INSERT INTO direcciones_cliente (cliente, no) VALUES
    (1, 'Av. Reforma 222, Juarez'), (1, 'Hospital Angeles, consultorio 410'),
    (2, 'Insurgentes Sur 1605, San Jose Insurgentes'), (3, 'Av. Universidad 1200, Xoco');
INSERT INTO empresas_mensajeria (id, no) VALUES (1, 'Mensajeria propia'), (2, 'Paqueteria Express');
INSERT INTO mensajeros (id, no, empresa) VALUES (1, 'Raul Mensajero', 1), (2, 'Carla Mensajera', 1), (3, 'Guia Express', 2);
INSERT INTO tipos_caja (id, no) VALUES (1, 'Caja chica'), (2, 'Caja mediana'), (3, 'Caja grande');
INSERT INTO cuentas_bancarias (id, ncta, ba) VALUES (0, 'Caja', 'Sin cuenta'), (1, '0123456789', 'Banco Norte'), (2, '9876543210', 'Banco Sur');
INSERT INTO terminales (nu, cta) VALUES ('', 0), ('TPV-N-01', 1), ('TPV-N-02', 1), ('TPV-S-01', 2);

-- Orders of Ana Vendedora (1) in each state, and one of Pedro Vendedor (3) waiting for acceptance; the
-- charged one was paid 40 days ago.
INSERT INTO pedidos (usuario, cliente, estado, vendedor, importe, monto, saldo, terminado, mpag, fpag, direccion, fecha_entrega, hora_entrega, mensajero, empresa_mensajeria)
    VALUES (1, 1, 0, '1', 900.00, 900.00, 900.00, 1, 2, '3', 1, DATE '2024-03-04', '10:00', 1, 1);
INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT MAX(id), 1, 2, 450.00 FROM pedidos;
INSERT INTO pedidos (usuario, cliente, estado, vendedor, importe, monto, saldo, terminado, mpag, fpag, direccion, fecha_entrega, hora_entrega, mensajero, empresa_mensajeria)
    VALUES (1, 2, 1, '1', 1230.00, 1230.00, 1230.00, 1, 2, '4', 3, DATE '2024-03-05', '12:00', 2, 1);
INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT MAX(id), 1, 1, 450.00 FROM pedidos;
INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT MAX(id), 2, 1, 780.00 FROM pedidos;
INSERT INTO pedidos (usuario, cliente, estado, vendedor, importe, monto, saldo, terminado, mpag, fpag, direccion, fecha_entrega, hora_entrega, mensajero, empresa_mensajeria, tipo_caja, guia, peso)
    VALUES (1, 1, 2, '1', 780.00, 780.00, 780.00, 1, 3, '3', 2, DATE '2024-03-06', '09:30', 1, 1, 1, 'G-1001', '1.2');
INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT MAX(id), 2, 1, 780.00 FROM pedidos;
INSERT INTO pedidos (usuario, cliente, estado, vendedor, importe, monto, saldo, terminado, mpag, fpag, direccion, fecha_entrega, hora_entrega, mensajero, empresa_mensajeria, tipo_caja, guia, peso)
    VALUES (1, 2, 3, '1', 431.00, 431.00, 431.00, 1, 3, '3', 3, DATE '2024-03-07', '11:00', 1, 1, 1, 'G-1002', '0.8');
INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT MAX(id), 3, 2, 215.50 FROM pedidos;
INSERT INTO pedidos (usuario, cliente, estado, vendedor, importe, monto, saldo, terminado, mpag, fpag, direccion, fecha_entrega, hora_entrega, mensajero, empresa_mensajeria, tipo_caja, guia, peso)
    VALUES (1, 1, 4, '1', 450.00, 450.00, 450.00, 1, 3, '3', 1, DATE '2024-03-08', '13:00', 2, 1, 1, 'G-1003', '0.5');
INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT MAX(id), 1, 1, 450.00 FROM pedidos;
INSERT INTO pedidos (usuario, cliente, estado, vendedor, importe, monto, saldo, terminado, mpag, fpag, direccion, fecha_entrega, hora_entrega, mensajero, empresa_mensajeria, tipo_caja, guia, peso)
    VALUES (1, 2, 5, '1', 1560.00, 1560.00, 1560.00, 1, 3, '3', 3, DATE '2024-03-09', '10:30', 1, 1, 2, 'G-1004', '2.0');
INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT MAX(id), 2, 2, 780.00 FROM pedidos;
INSERT INTO pedidos (usuario, cliente, estado, vendedor, importe, monto, saldo, terminado, mpag, fpag, direccion, fecha_entrega, hora_entrega, motivo_rechazo)
    VALUES (1, 1, 9, '1', 215.50, 215.50, 215.50, 1, 2, '3', 1, DATE '2024-03-10', '16:00', 'Rechazado por Luis Supervisor');
INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT MAX(id), 3, 1, 215.50 FROM pedidos;
INSERT INTO pedidos (usuario, cliente, fecha, estado, vendedor, importe, monto, saldo, terminado, mpag, fpag, direccion, fecha_entrega, hora_entrega, mensajero, empresa_mensajeria, tipo_caja, guia, peso)
    VALUES (1, 2, DATEADD('DAY', -45, CURRENT_TIMESTAMP), 6, '1', 900.00, 900.00, 0.00, 1, 1, '1', 3, DATEADD('DAY', -42, CURRENT_DATE), '10:00', 1, 1, 1, 'G-0999', '1.0');
INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT MAX(id), 1, 2, 450.00 FROM pedidos;
INSERT INTO pagos (pedido, monto, fecha, usuario, fpag, cuenta, naut, terminal, u4dt, pagado)
    SELECT MAX(id), 900.00, DATEADD('DAY', -40, CURRENT_DATE), 1, 1, 1, 'AUT-1001', 'TPV-N-01', '4321', 0 FROM pedidos;
INSERT INTO pedidos (usuario, cliente, estado, vendedor, importe, monto, saldo, terminado, mpag, fpag, direccion, fecha_entrega, hora_entrega, mensajero, empresa_mensajeria)
    VALUES (3, 3, 0, '3', 780.00, 780.00, 780.00, 1, 2, '3', 4, DATE '2024-03-11', '10:00', 2, 1);
INSERT INTO pedidos_renglones (pedido, producto, cantidad, precio) SELECT MAX(id), 2, 1, 780.00 FROM pedidos;
-- The lots of the accepted orders: the first lot of each line's product, as loadPedidosAceptarQ does.
INSERT INTO pedidos_lotes (pedido, producto, lote, empresa)
    SELECT r.pedido, r.producto, l.lote, l.empresa FROM pedidos_renglones r JOIN pedidos p ON p.id = r.pedido
    JOIN lotes l ON l.id = (SELECT MIN(x.id) FROM lotes x WHERE x.producto = r.producto) WHERE p.estado BETWEEN 1 AND 6 ORDER BY r.id;
