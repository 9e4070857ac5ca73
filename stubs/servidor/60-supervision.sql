-- Stand-in web service: supervision, routes and working-day reports (Supervision, ConsultaRutas, AutorizaRuta,
-- MapaAutorizador, DiasLaboralesF, ReporteDiasL, ReventosRealizados, Ubicaciones).

-- The territory of each brick (30-doctores.sql): KML "lon,lat" pairs separated by spaces, the first pair
-- repeated at the end.
ALTER TABLE bricks ADD COLUMN poligono VARCHAR(2000);

-- A seller's routes in a brick: the doctors in visiting order. status 1: authorized by the supervisor, so its
-- agenda can be generated.
CREATE TABLE rutas (
    id INT AUTO_INCREMENT PRIMARY KEY,
    usuario INT NOT NULL,
    brick INT NOT NULL,
    nombre VARCHAR(100) NOT NULL,
    status INT DEFAULT 0 NOT NULL
);
CREATE TABLE ruta_medicos (
    ruta INT NOT NULL,
    orden INT NOT NULL,
    cliente INT NOT NULL,
    PRIMARY KEY (ruta, orden)
);

-- A seller's working day: the login (hrcon), the start and end of work (hrin, hrter; hrinor, hrternor keep them
-- as recorded, before a supervisor's correction), the lunch break (hrsaco out, hrenco back), and where each was.
CREATE TABLE dias_laborales (
    id INT AUTO_INCREMENT PRIMARY KEY,
    usuario INT NOT NULL,
    fecha DATE NOT NULL,
    hrcon TIME, lat_con DOUBLE, lon_con DOUBLE,
    hrin TIME, hrinor TIME, lat_in DOUBLE, lon_in DOUBLE,
    hrter TIME, hrternor TIME, lat_ter DOUBLE, lon_ter DOUBLE,
    hrsaco TIME, lat_saco DOUBLE, lon_saco DOUBLE,
    hrenco TIME, lat_enco DOUBLE, lon_enco DOUBLE
);

INSERT INTO bricks (id, nombre, clave) SELECT 1, 'CENTRO HISTORICO', 'B-101' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM bricks WHERE id = 1);
INSERT INTO bricks (id, nombre, clave) SELECT 2, 'ROMA CONDESA', 'B-102' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM bricks WHERE id = 2);
INSERT INTO bricks (id, nombre, clave) SELECT 3, 'DEL VALLE', 'B-201' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM bricks WHERE id = 3);
INSERT INTO bricks (id, nombre, clave) SELECT 4, 'GUADALAJARA CENTRO', 'B-301' FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM bricks WHERE id = 4);
UPDATE bricks SET poligono = '-99.145,19.440 -99.125,19.440 -99.125,19.425 -99.145,19.425 -99.145,19.440' WHERE id = 1;
UPDATE bricks SET poligono = '-99.170,19.400 -99.145,19.400 -99.145,19.380 -99.170,19.380 -99.170,19.400' WHERE id = 2;
UPDATE bricks SET poligono = '-99.180,19.435 -99.155,19.435 -99.155,19.415 -99.180,19.415 -99.180,19.435' WHERE id = 3;
UPDATE bricks SET poligono = '-103.360,20.680 -103.340,20.680 -103.340,20.660 -103.360,20.660 -103.360,20.680' WHERE id = 4;
UPDATE clientes SET brick = 1 WHERE nombre = 'Dra. Maria Lopez' AND brick IS NULL;
UPDATE clientes SET brick = 3 WHERE nombre = 'Dr. Jorge Ruiz' AND brick IS NULL;
UPDATE clientes SET brick = 2 WHERE nombre = 'Dr. Samuel Diaz' AND brick IS NULL;

-- Ana's routes: one in the historic centre, waiting for authorization, and one in Del Valle.
INSERT INTO rutas (usuario, brick, nombre, status) VALUES (1, 1, 'Ruta Centro', 0), (1, 3, 'Ruta Del Valle', 1);
INSERT INTO ruta_medicos (ruta, orden, cliente) SELECT 1, 1, id FROM clientes WHERE nombre = 'Dra. Maria Lopez';
INSERT INTO ruta_medicos (ruta, orden, cliente) SELECT 1, 2, id FROM clientes WHERE nombre = 'Dr. Jorge Ruiz';
INSERT INTO ruta_medicos (ruta, orden, cliente) SELECT 2, 1, id FROM clientes WHERE nombre = 'Dr. Jorge Ruiz';

-- Ana's working day of 2025-03-14: her day, her positions, and two visits (the second closed without audio).
INSERT INTO dias_laborales (usuario, fecha, hrcon, lat_con, lon_con, hrin, hrinor, lat_in, lon_in, hrter, hrternor,
    lat_ter, lon_ter, hrsaco, lat_saco, lon_saco, hrenco, lat_enco, lon_enco) VALUES
    (1, DATE '2025-03-14', TIME '08:50:00', 19.4300, -99.1400, TIME '09:00:00', TIME '09:00:00', 19.4310, -99.1390,
     TIME '18:00:00', TIME '18:00:00', 19.4280, -99.1600, TIME '14:00:00', 19.4290, -99.1500, TIME '15:00:00', 19.4291, -99.1501);
INSERT INTO posiciones (usuario, latitud, longitud, fecha) VALUES
    (1, 19.4310, -99.1390, TIMESTAMP '2025-03-14 09:00:00'),
    (1, 19.4325, -99.1335, TIMESTAMP '2025-03-14 10:00:00'),
    (1, 19.4271, -99.1675, TIMESTAMP '2025-03-14 12:30:00'),
    (1, 19.4280, -99.1600, TIMESTAMP '2025-03-14 17:45:00');
INSERT INTO agenda (usuario, cliente, fecha, hora, estado, latitud, longitud, llegada, audio, inicio, fin)
    SELECT 1, id, DATE '2025-03-14', TIME '10:00:00', 3, 19.4325, -99.1335, TIMESTAMP '2025-03-14 09:55:00',
        'visita_1_20250314.3gp', TIMESTAMP '2025-03-14 10:05:00', TIMESTAMP '2025-03-14 10:23:00'
    FROM clientes WHERE nombre = 'Dra. Maria Lopez';
INSERT INTO agenda (usuario, cliente, fecha, hora, estado, latitud, longitud, llegada, inicio, fin)
    SELECT 1, id, DATE '2025-03-14', TIME '12:30:00', 3, 19.4271, -99.1675, TIMESTAMP '2025-03-14 12:25:00',
        TIMESTAMP '2025-03-14 12:30:00', TIMESTAMP '2025-03-14 12:40:00'
    FROM clientes WHERE nombre = 'Dr. Jorge Ruiz';
