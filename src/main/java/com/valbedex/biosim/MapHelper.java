package com.valbedex.biosim;

/**
 * Tipo del campo mapHelper de MapaPlanTrabajo, que nunca se asigna ni se lee: la pantalla no le
 * pide nada.
 */
public class MapHelper {
}
