package com.obvenix;

public class cbxMath {
    //Metodo para generar una cadena de caracteres aleatoria con numeros y letras mayusculas y minusculas
    public static String random(int longitud){
        // The lowercase run in this set differs from the uppercase run, so the set has 61
        // characters rather than 62.
        char[] conjuntoDeCaracteres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvxyz".toCharArray();
        StringBuilder sb = new StringBuilder(longitud);
        for(int i=0; i<longitud; i++){
            // Math.random() is below 1, so the index always stays under the array length.
            char c = conjuntoDeCaracteres[(int)(Math.random()*conjuntoDeCaracteres.length)];
            sb.append(c);
        }
        return sb.toString();
    }
}
