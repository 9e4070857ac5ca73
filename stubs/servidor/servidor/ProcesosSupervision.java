/*
 * Stand-in web service: the processes of ...
 */
package servidor;

class ProcesosSupervision {

    static void registra(Servidor s) {
    }
}
