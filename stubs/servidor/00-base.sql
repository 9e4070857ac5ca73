-- Stand-in web service: the tables every part of the app shares, and their seed rows.
-- Each part adds its own tables (and columns of these, with ADD COLUMN IF NOT EXISTS) in its own file.

CREATE TABLE usuarios (
    id INT PRIMARY KEY,
    usuario VARCHAR(50) NOT NULL UNIQUE,
    password VARCHAR(50) NOT NULL,
    nombre VARCHAR(100) NOT NULL,
    supervisor INT,
    autstr VARCHAR(64),
    laborando INT DEFAULT 0 NOT NULL,
    comiendo INT DEFAULT 0 NOT NULL,
    latitud DOUBLE,
    longitud DOUBLE,
    token VARCHAR(255)
);

-- The main menu entries of each user (MenuPrincipal builds one button per row).
CREATE TABLE menu (
    usuario INT NOT NULL,
    id INT NOT NULL,
    PRIMARY KEY (usuario, id)
);

-- Clients of a seller: the doctors.
CREATE TABLE clientes (
    id INT AUTO_INCREMENT PRIMARY KEY,
    usuario INT NOT NULL,
    nombre VARCHAR(150) NOT NULL,
    latitud DOUBLE,
    longitud DOUBLE
);

-- Appointments of the work plan. estado: 0 booked, 1 started (checked in), 2 recorded, 3 closed.
CREATE TABLE agenda (
    id INT AUTO_INCREMENT PRIMARY KEY,
    usuario INT NOT NULL,
    cliente INT NOT NULL,
    fecha DATE NOT NULL,
    hora TIME,
    estado INT DEFAULT 0 NOT NULL
);

-- Orders. estado: 0 captured (waiting for acceptance), then the order flow's states.
CREATE TABLE pedidos (
    id INT AUTO_INCREMENT PRIMARY KEY,
    usuario INT NOT NULL,
    cliente INT NOT NULL,
    fecha TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    estado INT DEFAULT 0 NOT NULL
);

CREATE TABLE notificaciones (
    id INT AUTO_INCREMENT PRIMARY KEY,
    usuario INT NOT NULL,
    noti VARCHAR(500) NOT NULL,
    leida INT DEFAULT 0 NOT NULL
);

-- Catalogues the main menu downloads: visit topics, visit results, interest levels.
CREATE TABLE temas (id INT PRIMARY KEY, no VARCHAR(100) NOT NULL);
CREATE TABLE resultados (id INT PRIMARY KEY, ds VARCHAR(100) NOT NULL);
CREATE TABLE intereses (id INT PRIMARY KEY, ds VARCHAR(100) NOT NULL);

INSERT INTO usuarios (id, usuario, password, nombre, supervisor) VALUES
    (1, 'vendedor', 'vendedor1', 'Ana Vendedora', 2),
    (2, 'supervisor', 'supervisor1', 'Luis Supervisor', NULL),
    (3, 'vendedor2', 'vendedor2', 'Pedro Vendedor', 2);

INSERT INTO menu (usuario, id) VALUES
    (1, 1), (1, 2), (1, 3), (1, 5), (1, 6), (1, 8), (1, 9), (1, 13), (1, 20), (1, 22), (1, 25), (1, 26), (1, 27), (1, 28),
    (2, 19), (2, 21), (2, 22), (2, 23), (2, 24), (2, 8), (2, 13), (2, 20), (2, 27);

INSERT INTO clientes (usuario, nombre, latitud, longitud) VALUES
    (1, 'Dra. Maria Lopez', 19.4326, -99.1332),
    (1, 'Dr. Jorge Ruiz', 19.4270, -99.1677),
    (3, 'Dr. Samuel Diaz', 19.3910, -99.1580);

INSERT INTO notificaciones (usuario, noti) VALUES (1, 'Junta de ventas el lunes a las 9');

INSERT INTO temas (id, no) VALUES (1, 'Presentacion de producto'), (2, 'Entrega de muestras'), (3, 'Precios');
INSERT INTO resultados (id, ds) VALUES (1, 'Visita efectiva'), (2, 'Dejo recado'), (3, 'No lo atendio');
INSERT INTO intereses (id, ds) VALUES (1, 'Alto'), (2, 'Medio'), (3, 'Bajo');
