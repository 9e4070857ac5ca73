package com.obvenix;

/**
 * Par id / descripcion para los Spinner: el ArrayAdapter muestra toString(), es decir la
 * descripcion.
 */
public class CBXPar {

    private int id;
    private String des;

    /**
     * The Spinner's ArrayAdapter shows toString(), so the description stays the visible text and
     * the id is read only through getId().
     */
    public CBXPar(int id, String des) {
        this.id = id;
        this.des = des;
    }

    public int getId() {
        return id;
    }

    public String getDes() {
        return des;
    }

    @Override
    public String toString() {
        return des;
    }
}
