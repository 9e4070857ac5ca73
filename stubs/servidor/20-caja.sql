-- Stand-in web service: client account statements, cash boxes (companies, boxes, movements, transfers)
-- and support tickets (types, uploaded photos, tickets).

-- The price policy of each user, shown in the client statement's header.
ALTER TABLE usuarios ADD COLUMN IF NOT EXISTS politica VARCHAR(50) DEFAULT 'Precio publico';

CREATE TABLE empresas (id INT PRIMARY KEY, no VARCHAR(100) NOT NULL);

-- Cash boxes: each belongs to a company and is kept by a user.
CREATE TABLE cajas (
    id INT PRIMARY KEY,
    empresa INT NOT NULL,
    usuario INT NOT NULL,
    no VARCHAR(100) NOT NULL
);

-- Movements of a box: a charge (cargo) takes money out, a credit (abono) puts it in.
CREATE TABLE movimientos_caja (
    id INT AUTO_INCREMENT PRIMARY KEY,
    caja INT NOT NULL,
    fecha DATE NOT NULL,
    ref VARCHAR(200) NOT NULL,
    cargo DECIMAL(12,2) DEFAULT 0 NOT NULL,
    abono DECIMAL(12,2) DEFAULT 0 NOT NULL
);

CREATE TABLE traspasos (
    id INT AUTO_INCREMENT PRIMARY KEY,
    usuario INT NOT NULL,
    caja_o INT NOT NULL,
    empresa_o INT NOT NULL,
    empresa_d INT NOT NULL,
    caja_d INT NOT NULL,
    fecha DATE NOT NULL,
    concepto VARCHAR(200) NOT NULL,
    monto DECIMAL(12,2) NOT NULL,
    obs VARCHAR(500),
    registro TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE tipos_soporte (id INT PRIMARY KEY, no VARCHAR(100) NOT NULL);

-- Photos received by d02_adjunta_01.php (the file itself is kept by the server).
CREATE TABLE fotos_soporte (
    id INT AUTO_INCREMENT PRIMARY KEY,
    archivo VARCHAR(100) NOT NULL,
    fecha TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE tickets_soporte (
    id INT AUTO_INCREMENT PRIMARY KEY,
    usuario INT NOT NULL,
    tipo INT NOT NULL,
    descripcion VARCHAR(2000),
    archivo_1 VARCHAR(100),
    archivo_2 VARCHAR(100),
    archivo_3 VARCHAR(100),
    fecha TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL
);

-- A seller on credit sales, seen by no supervisor, whose orders (March 2024) the client statement shows:
-- two delivered with a balance (one partly paid) and one charged in full.
INSERT INTO usuarios (id, usuario, password, nombre, supervisor, politica) VALUES (20, 'credito', 'credito1', 'Rosa Credito', NULL, 'Precio distribuidor');
INSERT INTO menu (usuario, id) VALUES (20, 2);
INSERT INTO clientes (usuario, nombre, latitud, longitud) VALUES
    (20, 'Dra. Elena Torres', 19.4194, -99.1455),
    (20, 'Dr. Hugo Ramos', 19.3600, -99.1830);
INSERT INTO pedidos (usuario, cliente, fecha, estado, monto, saldo) VALUES
    (20, (SELECT id FROM clientes WHERE nombre = 'Dra. Elena Torres'), TIMESTAMP '2024-03-05 10:00:00', 5, 1500.00, 1000.00),
    (20, (SELECT id FROM clientes WHERE nombre = 'Dr. Hugo Ramos'), TIMESTAMP '2024-03-12 12:30:00', 5, 820.50, 820.50),
    (20, (SELECT id FROM clientes WHERE nombre = 'Dra. Elena Torres'), TIMESTAMP '2024-03-20 09:15:00', 6, 300.00, 0);
INSERT INTO pagos (pedido, monto, fecha) VALUES
    ((SELECT id FROM pedidos WHERE usuario = 20 AND monto = 1500.00), 500.00, DATE '2024-03-08'),
    ((SELECT id FROM pedidos WHERE usuario = 20 AND monto = 300.00), 300.00, DATE '2024-03-22');

INSERT INTO empresas (id, no) VALUES (1, 'Biosim Norte'), (2, 'Biosim Sur'), (3, 'Distribuidora Centro');

INSERT INTO cajas (id, empresa, usuario, no) VALUES
    (1, 1, 1, 'Caja chica Norte'),
    (2, 2, 1, 'Caja chica Sur'),
    (3, 3, 1, 'Caja Centro'),
    (4, 1, 3, 'Caja Norte Pedro');

INSERT INTO movimientos_caja (caja, fecha, ref, cargo, abono) VALUES
    (1, DATEADD('DAY', -20, CURRENT_DATE), 'Fondo inicial', 0, 5000.00),
    (1, DATEADD('DAY', -12, CURRENT_DATE), 'Gasolina', 1200.00, 0),
    (2, DATEADD('DAY', -10, CURRENT_DATE), 'Fondo inicial', 0, 800.00),
    (4, DATEADD('DAY', -15, CURRENT_DATE), 'Fondo inicial', 0, 2000.00);

INSERT INTO tipos_soporte (id, no) VALUES (1, 'Falla de la aplicacion'), (2, 'Equipo danado'), (3, 'Acceso al sistema');
