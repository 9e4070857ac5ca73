package com.valbedex.biosim;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Contenido de la ventana de un marcador: el titulo en negritas y debajo el snippet (que puede
 * traer varias lineas, p.ej. telefono y direccion). Se usa el marco normal de la ventana.
 */
public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private Context context;

    public CustomInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // null: el mapa dibuja su marco y pide el contenido a getInfoContents
        return null;
    }

    /**
     * A new view is built every time the window is shown.
     */
    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout ly = new LinearLayout(context);
        ly.setOrientation(LinearLayout.VERTICAL);

        TextView titulo = new TextView(context);
        titulo.setTextColor(Color.BLACK);
        titulo.setTypeface(null, Typeface.BOLD);
        // A null title is shown blank.
        titulo.setText(marker.getTitle() != null ? marker.getTitle() : "");
        ly.addView(titulo);

        String snippet = marker.getSnippet();
        // A null or empty snippet shows only the title.
        if (snippet != null && !snippet.equals("")) {
            TextView detalle = new TextView(context);
            detalle.setTextColor(Color.DKGRAY);
            detalle.setText(snippet);
            ly.addView(detalle);
        }
        return ly;
    }
}
