package com.obvenix;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Generales {

    /**
     * Points a web service URL at the server named by the system property "servidor"
     * (e.g. "http://127.0.0.1:43210"): its scheme and host are replaced, the path and query stay.
     * Without the property the URL is returned as written.
     */
    public static String servidor(String url) {
        String servidor = System.getProperty("servidor");
        if (servidor == null || servidor.isEmpty() || url == null) {
            return url;
        }
        return url.replaceFirst("^[A-Za-z]+://[^/]*", servidor);
    }

    public String getDatePhone() {
        Date date = new GregorianCalendar().getTime(); //Fecha de El Telefono
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Returns the absolute difference in whole seconds for two "yyyy-MM-dd HH:mm:ss" dates, e.g.
     * "2020-01-01 00:00:00" and "2020-01-01 00:01:30" give 90. Order of arguments does not matter.
     */
    public long segundosEntreFechas(String fecha1, String fecha2) {

        long segundos = 0;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date fechaInicial = null;
        Date fechaFinal = null;

        try {
            fechaInicial = simpleDateFormat.parse(fecha1);
            fechaFinal = simpleDateFormat.parse(fecha2);
        } catch (Exception ex) {
            Log.e("CBX_debug", "Funcion diferenciaFechas: Error " + ex);
        }

        Calendar cDataInici = Calendar.getInstance();
        Calendar cDataFinal = Calendar.getInstance();

        // If either string fails to parse, its date stays null and this call throws.
        cDataInici.setTime(fechaInicial);
        cDataFinal.setTime(fechaFinal);

        long milis1 = cDataInici.getTimeInMillis();
        long milis2 = cDataFinal.getTimeInMillis();

        long diff = milis2 - milis1;

        // Division truncates, so a 1999 ms gap gives 1 second.
        segundos = Math.abs(diff / 1000);

        return segundos;

    }
}
