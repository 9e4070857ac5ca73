/*
 * Stand-in web service: the processes of ...
 */
package servidor;

class ProcesosPush {

    static void registra(Servidor s) {
    }
}
