-- Stand-in web service: the positions the location job (LocJob) sends.
CREATE TABLE posiciones (
    id INT AUTO_INCREMENT PRIMARY KEY,
    usuario INT,
    latitud DOUBLE,
    longitud DOUBLE,
    fecha TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
