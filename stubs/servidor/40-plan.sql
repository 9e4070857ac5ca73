-- Stand-in web service: the work plan and the visits (PlanDeTrabajo, MapaPlanTrabajo, PlanDeTrabajoGraba(2),
-- FormularioVisita(2), NuevaCitaNC, AudioCNC).

-- What a visit stores on its appointment: where and when the seller checked in (latitud, longitud, llegada),
-- where the visit ended (latitud_fin, longitud_fin), the recording (audio file name, inicio = start of the
-- recording, fin = when it was received), the closing form (resultado, interes, observaciones, tareas, cierre),
-- a visit that did not happen (no_concretada) and, for an appointment booked again after one, the flags it was
-- booked with (cnc, crep, omitenueva) and the appointment it replaces (agenda_previa).
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS latitud DOUBLE;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS longitud DOUBLE;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS llegada TIMESTAMP;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS latitud_fin DOUBLE;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS longitud_fin DOUBLE;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS audio VARCHAR(250);
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS inicio TIMESTAMP;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS fin TIMESTAMP;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS resultado INT;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS interes INT;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS observaciones VARCHAR(1000);
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS tareas VARCHAR(1000);
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS audio_comentario VARCHAR(500);
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS cierre TIMESTAMP;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS no_concretada INT DEFAULT 0 NOT NULL;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS cnc INT DEFAULT 0 NOT NULL;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS crep INT DEFAULT 0 NOT NULL;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS omitenueva INT DEFAULT 0 NOT NULL;
ALTER TABLE agenda ADD COLUMN IF NOT EXISTS agenda_previa INT;

-- The topics ticked in a visit (FormularioVisita).
CREATE TABLE agenda_checks (
    agenda INT NOT NULL,
    tema INT NOT NULL,
    PRIMARY KEY (agenda, tema)
);

-- The seller's appointments of today, still booked.
INSERT INTO agenda (usuario, cliente, fecha, hora, tareas)
    SELECT 1, id, CURRENT_DATE, TIME '10:00:00', 'Llevar muestras' FROM clientes WHERE nombre = 'Dra. Maria Lopez';
INSERT INTO agenda (usuario, cliente, fecha, hora, tareas)
    SELECT 1, id, CURRENT_DATE, TIME '12:30:00', '' FROM clientes WHERE nombre = 'Dr. Jorge Ruiz';
