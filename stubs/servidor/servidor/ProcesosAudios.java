/*
 * Stand-in web service: the processes of ...
 */
package servidor;

class ProcesosAudios {

    static void registra(Servidor s) {
    }
}
