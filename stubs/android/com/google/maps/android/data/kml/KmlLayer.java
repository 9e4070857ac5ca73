/*
 * Stand-in for com.google.maps.android.data.kml.KmlLayer of android-maps-utils.
 * The real library draws on the Google Maps SDK, which needs Google Play services on a device;
 * these machines lack it, so the map and this layer are stand-ins. This one reads the
 * Placemarks of a KML document and, on addLayerToMap, adds their shapes to the GoogleMap
 * stand-in: a Polygon's outer boundary as a polygon, a LineString as a polyline, a Point as a
 * marker titled with the placemark's name. Styles are not read. Unlike the real library, it
 * never replaces the map's listeners.
 */
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.Layer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class KmlLayer extends Layer {
    private final GoogleMap mMap;
    private final List<Forma> mFormas = new ArrayList<>();
    private boolean mEnMapa;

    /** One geometry of a placemark: its kind (Point, LineString, Polygon) and points. */
    private static final class Forma {
        final String tipo;
        final List<LatLng> puntos;
        String nombre;

        Forma(String tipo, List<LatLng> puntos) {
            this.tipo = tipo;
            this.puntos = puntos;
        }
    }

    /**
     * Reads the whole document now, so a broken one fails here. The stream is closed.
     *
     * @param context not used by the stand-in
     */
    public KmlLayer(GoogleMap map, InputStream stream, Context context)
            throws XmlPullParserException, IOException {
        mMap = map;
        try {
            lee(stream);
        } finally {
            stream.close();
        }
    }

    /** Adds the placemarks' shapes to the map; a second call adds nothing. */
    public void addLayerToMap() {
        if (mEnMapa) {
            return;
        }
        for (Forma forma : mFormas) {
            if (forma.tipo.equals("Point")) {
                mMap.addMarker(new MarkerOptions().position(forma.puntos.get(0))
                        .title(forma.nombre));
            } else if (forma.tipo.equals("LineString")) {
                mMap.addPolyline(new PolylineOptions().addAll(forma.puntos));
            } else {
                mMap.addPolygon(new PolygonOptions().addAll(forma.puntos));
            }
        }
        mEnMapa = true;
    }

    private void lee(InputStream stream) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        List<Forma> delLugar = null;    // the geometries of the open Placemark
        String nombre = null;           // its name
        String tipo = null;             // the open Point, LineString or Polygon
        List<LatLng> puntos = null;     // its coordinates
        boolean exterior = false;       // inside a Polygon's outerBoundaryIs
        for (int evento = parser.getEventType(); evento != XmlPullParser.END_DOCUMENT;
                evento = parser.next()) {
            if (evento != XmlPullParser.START_TAG && evento != XmlPullParser.END_TAG) {
                continue;
            }
            String etiqueta = parser.getName();
            etiqueta = etiqueta.substring(etiqueta.indexOf(':') + 1);
            boolean geometria = etiqueta.equals("Point") || etiqueta.equals("LineString")
                    || etiqueta.equals("Polygon");
            if (evento == XmlPullParser.START_TAG) {
                if (etiqueta.equals("Placemark")) {
                    delLugar = new ArrayList<>();
                    nombre = null;
                } else if (delLugar == null) {
                    continue;
                } else if (etiqueta.equals("name") && nombre == null && tipo == null) {
                    nombre = parser.nextText().trim();
                } else if (geometria) {
                    tipo = etiqueta;
                    puntos = null;
                } else if (etiqueta.equals("outerBoundaryIs")) {
                    exterior = true;
                } else if (etiqueta.equals("coordinates") && tipo != null
                        && (!tipo.equals("Polygon") || exterior)) {
                    puntos = coordenadas(parser.nextText());
                }
            } else if (delLugar != null) {
                if (etiqueta.equals("Placemark")) {
                    for (Forma forma : delLugar) {
                        forma.nombre = nombre;
                        mFormas.add(forma);
                    }
                    delLugar = null;
                } else if (geometria && etiqueta.equals(tipo)) {
                    if (puntos != null && !puntos.isEmpty()) {
                        delLugar.add(new Forma(tipo, puntos));
                    }
                    tipo = null;
                } else if (etiqueta.equals("outerBoundaryIs")) {
                    exterior = false;
                }
            }
        }
    }

    /** Parses "lon,lat[,alt]" tuples separated by white space. */
    private static List<LatLng> coordenadas(String texto) throws XmlPullParserException {
        List<LatLng> puntos = new ArrayList<>();
        for (String tupla : texto.trim().split("\\s+")) {
            if (tupla.isEmpty()) {
                continue;
            }
            String[] partes = tupla.split(",");
            try {
                puntos.add(new LatLng(Double.parseDouble(partes[1].trim()),
                        Double.parseDouble(partes[0].trim())));
            } catch (RuntimeException e) {
                throw new XmlPullParserException("Bad KML coordinates: " + tupla);
            }
        }
        return puntos;
    }
}
