/*
 * Holds an id and a name as strings, stored and returned unchanged through plain setters and
 * getters with no checks.
 */
package com.obvenix;

public class detalleMarcador {
    private String id;
    private String nombre;

    public void setId(String new_id){
        id = new_id;
    }

    public void setNombre(String new_nombre){
        nombre = new_nombre;
    }

    public String getId(){
        return id;
    }

    public String getNombre(){
        return nombre;
    }
}
