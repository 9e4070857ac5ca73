-- Registering and editing doctors (AltaDoctores and its four pages): the catalogues the pages load and the
-- columns the registration stores on clientes. nombre stays the doctor's full name (nombres apaterno amaterno).

CREATE TABLE tipos_cliente (id INT PRIMARY KEY, nombre VARCHAR(100) NOT NULL);
CREATE TABLE pol_precios (id INT PRIMARY KEY, nombre VARCHAR(100) NOT NULL);
CREATE TABLE especialidades (id INT PRIMARY KEY, nombre VARCHAR(100) NOT NULL);
CREATE TABLE afiliaciones (id INT PRIMARY KEY, nombre VARCHAR(100) NOT NULL);
CREATE TABLE estados (id INT PRIMARY KEY, nombre VARCHAR(100) NOT NULL);
CREATE TABLE municipios (id INT PRIMARY KEY, estado INT NOT NULL, nombre VARCHAR(100) NOT NULL);
-- Localities (colonias); users add the missing ones (guardaNuevaLocalidad).
CREATE TABLE localidades (
    id INT AUTO_INCREMENT PRIMARY KEY,
    municipio INT NOT NULL,
    nombre VARCHAR(100) NOT NULL,
    usuario INT
);
-- Sales territories; clientes.brick holds the id. brick_cp gives the bricks of a postal code.
CREATE TABLE bricks (id INT PRIMARY KEY, nombre VARCHAR(100) NOT NULL, clave VARCHAR(20) NOT NULL);
CREATE TABLE brick_cp (cp VARCHAR(10) NOT NULL, brick INT NOT NULL, PRIMARY KEY (cp, brick));

-- What AltaDoctores registers (altaDoc_Registra); hor_<m|t|n>_<1..6>: Monday..Saturday, morning/afternoon/night.
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS tipo INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS nombres VARCHAR(100);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS apaterno VARCHAR(100);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS amaterno VARCHAR(100);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS sexo VARCHAR(1);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS nvst INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS nvst_obs VARCHAR(500);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS curp VARCHAR(20);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS rfc VARCHAR(20);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS cedula VARCHAR(20);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS especialidad INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS afiliacion INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS med VARCHAR(50);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS pol_precio INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS correo VARCHAR(150);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS lada_tco VARCHAR(5);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS tco VARCHAR(20);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS tce VARCHAR(20);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS lada_tca VARCHAR(5);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS tca VARCHAR(20);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS estado INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS municipio INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS localidad INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS calle VARCHAR(150);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS nex VARCHAR(20);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS nin VARCHAR(20);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS cp VARCHAR(10);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS ciudad VARCHAR(100);
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS brick INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_m_1 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_t_1 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_n_1 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_m_2 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_t_2 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_n_2 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_m_3 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_t_3 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_n_3 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_m_4 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_t_4 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_n_4 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_m_5 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_t_5 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_n_5 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_m_6 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_t_6 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS hor_n_6 INT;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS spc INT;
-- Where the seller stood when registering (latr, lonr).
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS lat_registro DOUBLE;
ALTER TABLE clientes ADD COLUMN IF NOT EXISTS lon_registro DOUBLE;

-- Type 2 (Medico) is the one that asks for the doctor's key (med). New doctors start with policy 2 (PREMIOS).
INSERT INTO tipos_cliente (id, nombre) VALUES (1, 'FARMACIA'), (2, 'MEDICO'), (3, 'HOSPITAL');
INSERT INTO pol_precios (id, nombre) VALUES (1, 'LISTA'), (2, 'PREMIOS'), (3, 'MAYOREO');
INSERT INTO especialidades (id, nombre) VALUES (1, 'MEDICINA GENERAL'), (2, 'PEDIATRIA'), (3, 'GINECOLOGIA'), (4, 'CARDIOLOGIA');
INSERT INTO afiliaciones (id, nombre) VALUES (1, 'NINGUNA'), (2, 'IMSS'), (3, 'ISSSTE'), (4, 'PRIVADA');
INSERT INTO estados (id, nombre) VALUES (1, 'CIUDAD DE MEXICO'), (2, 'JALISCO');
INSERT INTO municipios (id, estado, nombre) VALUES
    (1, 1, 'CUAUHTEMOC'), (2, 1, 'BENITO JUAREZ'), (3, 2, 'GUADALAJARA'), (4, 2, 'ZAPOPAN');
INSERT INTO localidades (municipio, nombre) VALUES
    (1, 'CENTRO'), (1, 'ROMA NORTE'), (2, 'DEL VALLE'), (2, 'NARVARTE'), (3, 'AMERICANA'), (4, 'CIUDAD GRANJA');
INSERT INTO bricks (id, nombre, clave) VALUES
    (1, 'CENTRO HISTORICO', 'B-101'), (2, 'ROMA CONDESA', 'B-102'), (3, 'DEL VALLE', 'B-201'), (4, 'GUADALAJARA CENTRO', 'B-301');
INSERT INTO brick_cp (cp, brick) VALUES
    ('06000', 1), ('06700', 1), ('06700', 2), ('03100', 3), ('03020', 3), ('44100', 4);

-- The seed doctors of 00-base.sql, registered in full.
UPDATE clientes SET tipo = 2, nombres = 'Maria', apaterno = 'Lopez', amaterno = 'Garcia', sexo = 'F', nvst = 0, nvst_obs = '',
    curp = 'LOGM700101MDFPRR01', rfc = 'LOGM700101AB1', cedula = '1234567', especialidad = 2, afiliacion = 2, med = 'MED-77',
    pol_precio = 1, correo = 'maria.lopez@example.com', lada_tco = '55', tco = '55550101', tce = '5511112222', lada_tca = '55',
    tca = '55550102', estado = 1, municipio = 1, localidad = 1, calle = 'Madero', nex = '10', nin = '3', cp = '06000',
    ciudad = 'CIUDAD DE MEXICO', brick = 1, hor_m_1 = 1, hor_t_1 = 0, hor_n_1 = 0, hor_m_3 = 1, spc = 1 WHERE id = 1;
UPDATE clientes SET tipo = 2, nombres = 'Jorge', apaterno = 'Ruiz', amaterno = '', sexo = 'M', nvst = 0, especialidad = 1,
    afiliacion = 1, pol_precio = 2, estado = 1, municipio = 2, localidad = 3, calle = 'Insurgentes Sur', nex = '800',
    cp = '03100', ciudad = 'CIUDAD DE MEXICO', brick = 3 WHERE id = 2;
UPDATE clientes SET tipo = 2, nombres = 'Samuel', apaterno = 'Diaz', sexo = 'M', nvst = 0, afiliacion = 1, pol_precio = 2,
    estado = 1, municipio = 1, localidad = 2, cp = '06700', brick = 2 WHERE id = 3;
