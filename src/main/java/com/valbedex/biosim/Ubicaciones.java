/*
 * Shows one day's location data for a user on a Google map: KML "brick" layers plus up to seven
 * marker sets, each fetched from a web service and toggled by its own checkbox. Each request runs
 * in a CBXConeccion task that carries an evento code (1 to 8). When the task finishes, the code
 * picks which dataG field receives the JSON array and which drawing method turns it into markers.
 * Each drawing method removes the previous markers of its set, fills a Marker array parallel to
 * the JSON array, and moves the camera to the last point it read. Marker and layer work goes
 * through mMap, which is set only in onMapReady, so the initial loads start from there.
 */
package com.valbedex.biosim;

import com.obvenix.ConectorHttpJSON;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Layer;
import com.google.maps.android.data.kml.KmlLayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class Ubicaciones extends FragmentActivity implements OnMapReadyCallback
{
    /**
     * Assigned once in onMapReady. Every marker, camera move and KML layer in this class goes
     * through it.
     */
    private GoogleMap mMap;
    /**
     * CBX_us, CBX_venT, usu and fecha come from the launching Intent's extras in onCreate. They
     * are appended to every request's parameters.
     */
    private String CBX_us,fecha,CBX_supT,CBX_venT,usu,fr,login;
    /**
     * Last accepted response per evento: dataG for 1, dataG2 to dataG8 for 2 to 8. A field is
     * replaced only when element 0 of a new response has cbx_res equal to CBX_OK. Otherwise the
     * previous array stays.
     */
    private JSONArray dataG=null,dataG2=null,dataG3=null,dataG4=null,dataG5=null,dataG6=null,dataG7=null,dataG8=null;
    /**
     * Markers on the map per set, parallel to the matching dataG array: mRuta for dataG, mRuta2
     * for dataG2, and so on. There is no mRuta4 because evento 4 draws KML layers instead of
     * markers. A null field means that set has no markers to remove.
     */
    private Marker[] mRuta,mRuta2,mRuta3,mRuta5,mRuta6,mRuta7,mRuta8;
    /**
     * Each checkbox toggles one marker set: checking fetches and draws it, unchecking removes its
     * markers.
     */
    private CheckBox cbRuta,cbMedico,cbLogins,cbMB,cbPlan,cbLabores,cbComida;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubicaciones);
        // permitAll lets network I/O run on the UI thread without StrictMode stopping it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Bundle.getString gives null for a missing key. The request builders then send it as the
        // text "null", because they append +"".
        CBX_us=getIntent().getExtras().getString("id");
        fecha=getIntent().getExtras().getString("fecha");
        CBX_supT=getIntent().getExtras().getString("sup");
        CBX_venT=getIntent().getExtras().getString("vend");
        usu=getIntent().getExtras().getString("usu");

        // getMapAsync returns at once. The map arrives later through onMapReady, which is where
        // the first requests start.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        cbRuta=(CheckBox) findViewById(R.id.cbRuta);
        cbMedico=(CheckBox) findViewById(R.id.cbMedico);
        cbLogins=(CheckBox) findViewById(R.id.cbLogins);
        cbMB=(CheckBox) findViewById(R.id.cbMB);
        cbPlan=(CheckBox) findViewById(R.id.cbPlan);
        cbLabores=(CheckBox) findViewById(R.id.cbLabores);
        cbComida=(CheckBox) findViewById(R.id.cbComida);

        //region onclicks
        cbRuta.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(cbRuta.isChecked())
                    getRuta();
                else
                    eliminaMarcadoresRuta();
            }
        });
        cbMedico.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(cbMedico.isChecked())
                    getMedicos();
                else
                    eliminaMarcadoresMedicos();
            }
        });
        cbLogins.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(cbLogins.isChecked())
                    getLogins();
                else
                    eliminaMarcadoresLogins();
            }
        });
        cbMB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(cbMB.isChecked())
                    getMB();
                else
                    eliminaMarcadoresMB();
            }
        });
        cbPlan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(cbPlan.isChecked())
                    getPlan();
                else
                    eliminaMarcadoresPlan();
            }
        });
        cbLabores.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(cbLabores.isChecked())
                    getLabores();
                else
                    eliminaMarcadoresLabores();
            }
        });
        cbComida.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(cbComida.isChecked())
                    getComida();
                else
                    eliminaMarcadoresComida();
            }
        });
        //endregion
    }
    /**
     * Starts six requests without waiting for any of them. The trailing numbers are their evento
     * codes. Responses can finish in any order, and each one moves the camera, so the final view
     * depends on which response is drawn last. getMB is not started here, so evento 5 loads only
     * through cbMB.
     */
    private void arrancaPantalla()
    {
        getComida();//8
        getLabores();//7
        getPlan();//6
        getRuta();//1
        getMedicos();//2
        getLogins();//3
    }
    /**
     * Builds the evento 8 request. The "proceso" value selects the server query. The pair order
     * matters only in that the first pair is appended without a leading '&' in onPreExecute.
     */
    private void getComida()
    {
        List<AbstractMap.SimpleEntry> param=new ArrayList<AbstractMap.SimpleEntry>();
        param.add(new AbstractMap.SimpleEntry("proceso", "getMarcadoresUbicacion8"));
        param.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
        param.add(new AbstractMap.SimpleEntry("vendedor", CBX_venT+""));
        param.add(new AbstractMap.SimpleEntry("usu", usu+""));
        param.add(new AbstractMap.SimpleEntry("fecha", fecha+""));
        new CBXConeccion(this, param, "Buscando marcadores", 8, true).execute();
    }
    /**
     * Removes every non-null marker of the set from the map, then drops the array so a later call
     * does nothing. A null array is left alone.
     */
    private void eliminaMarcadoresComida()
    {
        if (mRuta8 != null)
        {
            if (mRuta8.length > 0)
            {
                for (int i = 0; i < mRuta8.length; i++)
                    if (mRuta8[i] != null)
                        mRuta8[i].remove();
                mRuta8 = null;
            }
        }
    }
    /**
     * Draws dataG8. A null or empty array does nothing and leaves any earlier markers in place.
     * Element 0 is the one onPostExecute checked for cbx_res, and it is drawn like any other only
     * if it carries lat and lon.
     */
    private void marcadoresComida()
    {
        if (dataG8 != null) if (dataG8.length() > 0)
        {
            // The previous markers must be removed first. Otherwise they would stay on the map
            // with no array left to reach them.
            eliminaMarcadoresComida();
            LatLng lat_lng = null;
            mRuta8=null;
            mRuta8 = new Marker[dataG8.length()];
            // A row that throws is skipped and leaves a null slot, so the remove loop checks for
            // null. Example with three rows where row 1 lacks "hora": slots 0 and 2 hold markers
            // and slot 1 is null.
            for (int i = 0; i < dataG8.length(); i++)
                try
                {
                    JSONObject objeto = dataG8.getJSONObject(i);
                    double Lat = objeto.getDouble("lat");
                    double Lng = objeto.getDouble("lon");
                    // lat_lng is updated before the title and tag are read. So the camera target
                    // is the last row whose lat and lon parsed, even if that row then failed. For
                    // instance, if row 2 lacks lat, the camera goes to row 1's point.
                    lat_lng = new LatLng(Lat, Lng);

                    // The title joins fecha and hora with no separator between them.
                    MarkerOptions Mark = new MarkerOptions().position(lat_lng)
                            .title(objeto.getString("fecha") + objeto.getString("hora"));
                    // An inicio of 1 gives a green marker (hue index 4); any other value gives red
                    // (index 7). A row without inicio throws and gets no marker.
                    if(objeto.getInt("inicio")==1)
                        getColor(Mark, 4);
                    else
                        getColor(Mark, 7);

                    // The tag attaches the row's id string to the marker on the map.
                    mRuta8[i] = mMap.addMarker(Mark);
                    mRuta8[i].setTag(objeto.getString("id"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            // Zoom level 15 centres on a single point rather than fitting the whole set. The null
            // check skips the move when no row had both coordinates.
            if (lat_lng != null)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lat_lng, 15));
        }
    }
    /**
     * Same request shape as getComida, but "proceso" differs and evento 7 routes the response to
     * dataG7 and marcadoresLabores.
     */
    private void getLabores()
    {
        List<AbstractMap.SimpleEntry> param=new ArrayList<AbstractMap.SimpleEntry>();
        param.add(new AbstractMap.SimpleEntry("proceso", "getMarcadoresUbicacion7"));
        param.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
        param.add(new AbstractMap.SimpleEntry("vendedor", CBX_venT+""));
        param.add(new AbstractMap.SimpleEntry("usu", usu+""));
        param.add(new AbstractMap.SimpleEntry("fecha", fecha+""));
        new CBXConeccion(this, param, "Buscando marcadores", 7, true).execute();
    }
    private void eliminaMarcadoresLabores()
    {
        if (mRuta7 != null)
        {
            if (mRuta7.length > 0)
            {
                for (int i = 0; i < mRuta7.length; i++)
                    if (mRuta7[i] != null)
                        mRuta7[i].remove();
                mRuta7 = null;
            }
        }
    }
    /**
     * Same flow as marcadoresComida, reading dataG7 into mRuta7, with the same green/red choice by
     * inicio.
     */
    private void marcadoresLabores()
    {
        if (dataG7 != null) if (dataG7.length() > 0)
        {
            eliminaMarcadoresLabores();
            LatLng lat_lng = null;
            mRuta7=null;
            mRuta7 = new Marker[dataG7.length()];
            for (int i = 0; i < dataG7.length(); i++)
                try
                {
                    JSONObject objeto = dataG7.getJSONObject(i);
                    double Lat = objeto.getDouble("lat");
                    double Lng = objeto.getDouble("lon");
                    lat_lng = new LatLng(Lat, Lng);

                    MarkerOptions Mark = new MarkerOptions().position(lat_lng)
                            .title(objeto.getString("fecha") + objeto.getString("hora"));
                    if(objeto.getInt("inicio")==1)
                        getColor(Mark, 4);
                    else
                        getColor(Mark, 7);

                    mRuta7[i] = mMap.addMarker(Mark);
                    mRuta7[i].setTag(objeto.getString("id"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            if (lat_lng != null)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lat_lng, 15));
        }
    }
    /**
     * Evento 6 request. Its response fills dataG6 and is drawn by marcadoresPlan.
     */
    private void getPlan()
    {
        List<AbstractMap.SimpleEntry> param=new ArrayList<AbstractMap.SimpleEntry>();
        param.add(new AbstractMap.SimpleEntry("proceso", "getMarcadoresUbicacion6"));
        param.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
        param.add(new AbstractMap.SimpleEntry("vendedor", CBX_venT+""));
        param.add(new AbstractMap.SimpleEntry("usu", usu+""));
        param.add(new AbstractMap.SimpleEntry("fecha", fecha+""));
        new CBXConeccion(this, param, "Buscando marcadores", 6, true).execute();
    }
    private void eliminaMarcadoresPlan()
    {
        if (mRuta6 != null)
        {
            if (mRuta6.length > 0)
            {
                for (int i = 0; i < mRuta6.length; i++)
                    if (mRuta6[i] != null)
                        mRuta6[i].remove();
                mRuta6 = null;
            }
        }
    }
    /**
     * Draws dataG6 into mRuta6. Every marker uses hue index 6 (orange), whatever the row holds.
     */
    private void marcadoresPlan()
    {
        if (dataG6 != null) if (dataG6.length() > 0)
        {
            eliminaMarcadoresPlan();
            LatLng lat_lng = null;
            mRuta6=null;
            mRuta6 = new Marker[dataG6.length()];
            for (int i = 0; i < dataG6.length(); i++)
                try
                {
                    JSONObject objeto = dataG6.getJSONObject(i);
                    double Lat = objeto.getDouble("lat");
                    double Lng = objeto.getDouble("lon");
                    lat_lng = new LatLng(Lat, Lng);

                    MarkerOptions Mark = new MarkerOptions().position(lat_lng)
                            .title(objeto.getString("fecha") + objeto.getString("hora"));
                    getColor(Mark, 6);
                    mRuta6[i] = mMap.addMarker(Mark);
                    mRuta6[i].setTag(objeto.getString("id"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            if (lat_lng != null)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lat_lng, 15));
        }
    }
    /**
     * Evento 5 request. It is only sent when cbMB is checked, never from arrancaPantalla.
     */
    private void getMB()
    {
        List<AbstractMap.SimpleEntry> param=new ArrayList<AbstractMap.SimpleEntry>();
        param.add(new AbstractMap.SimpleEntry("proceso", "getMarcadoresUbicacion5"));
        param.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
        param.add(new AbstractMap.SimpleEntry("vendedor", CBX_venT+""));
        param.add(new AbstractMap.SimpleEntry("usu", usu+""));
        param.add(new AbstractMap.SimpleEntry("fecha", fecha+""));
        new CBXConeccion(this, param, "Buscando marcadores", 5, true).execute();
    }
    private void eliminaMarcadoresMB()
    {
        if (mRuta5 != null)
        {
            if (mRuta5.length > 0)
            {
                for (int i = 0; i < mRuta5.length; i++)
                    if (mRuta5[i] != null)
                        mRuta5[i].remove();
                mRuta5 = null;
            }
        }
    }
    /**
     * Draws dataG5 into mRuta5 with hue index 1 (azure), the same colour marcadoresMedicos uses.
     */
    private void marcadoresMB()
    {
        if (dataG5 != null) if (dataG5.length() > 0)
        {
            eliminaMarcadoresMB();
            LatLng lat_lng = null;
            mRuta5=null;
            mRuta5 = new Marker[dataG5.length()];
            for (int i = 0; i < dataG5.length(); i++)
                try
                {
                    JSONObject objeto = dataG5.getJSONObject(i);
                    double Lat = objeto.getDouble("lat");
                    double Lng = objeto.getDouble("lon");
                    lat_lng = new LatLng(Lat, Lng);

                    MarkerOptions Mark = new MarkerOptions().position(lat_lng)
                            .title(objeto.getString("fecha") + objeto.getString("hora"));
                    getColor(Mark, 1);
                    mRuta5[i] = mMap.addMarker(Mark);
                    mRuta5[i].setTag(objeto.getString("id"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            if (lat_lng != null)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lat_lng, 15));
        }
    }
    /**
     * Evento 4 request. Its response lands in dataG4 and is passed to loadBricks instead of a
     * marker method.
     */
    private void getBricks()
    {
        List<AbstractMap.SimpleEntry> param=new ArrayList<AbstractMap.SimpleEntry>();
        param.add(new AbstractMap.SimpleEntry("proceso", "bricks"));
        param.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
        param.add(new AbstractMap.SimpleEntry("vendedor", CBX_venT+""));
        param.add(new AbstractMap.SimpleEntry("usu", usu+""));
        param.add(new AbstractMap.SimpleEntry("fecha", fecha+""));
        new CBXConeccion(this, param, "Buscando Bricks", 4, true).execute();
    }
    /**
     * Downloads run one after another, in array order, off the main thread. A row without "brick"
     * is skipped and the loop carries on.
     */
    private void loadBricks()
    {
        if (dataG4 != null) if (dataG4.length() > 0)
        {
            eliminaBricks();
            // Each download and KML parse happens on a pool thread, not the main thread. Only
            // adding the layer to the map is posted back to the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // dataG4 is read through the field on every loop pass. Each row's "brick"
                    // value goes to DownloadFiles.
                    for (int i = 0; i < dataG4.length(); i++)
                        try
                        {
                            DownloadFiles(dataG4.getJSONObject(i).getString("brick"));
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                }
            });
        }
    }
    /**
     * Downloads one KML document and parses it on the calling thread. The brick name is appended
     * to the query string as given. Every failure is caught here, so one bad brick does not stop
     * the loop in loadBricks.
     */
    public void DownloadFiles(String archivo) //kml
    {
        try
        {
            InputStream stream = new URL(com.obvenix.Generales.servidor("https://servidor.example/biosim/app/player_3_3/creamapa.php?fun=4&brick="+archivo+"&docB.kml")).openStream();
            // The KmlLayer constructor reads and parses the whole stream. It throws IOException or
            // XmlPullParserException on bad input, and the catches below handle those.
            final KmlLayer layer = new KmlLayer(mMap, stream, getApplicationContext());
            // Map changes must happen on the main thread, so the parsed layer is handed over
            // through runOnUiThread.
            runOnUiThread(new Runnable() //operaciones con la interfaz gráfica
            {
                @Override
                public void run()
                {
                    try
                    {
                        layer.addLayerToMap();
                        layer.setOnFeatureClickListener(new Layer.OnFeatureClickListener()
                        {
                            @Override
                            public void onFeatureClick(Feature feature)
                            {
                            }
                        });
                    } catch (Exception e)
                    {
                        e.getMessage();
                    }
                }
            });
        } catch (MalformedURLException e)
        {
            // These three log under the same tag so download failures can be filtered together. An
            // XML parse failure is printed instead of logged.
            Log.e("SYNC getUpdate", "malformed url error", e);
        } catch (IOException e)
        {
            Log.e("SYNC getUpdate", "io error", e);
        } catch (SecurityException e)
        {
            Log.e("SYNC getUpdate", "security error", e);
        } catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Evento 1 request. Its response fills dataG and is drawn by marcadoresRuta.
     */
    private void getRuta()
    {
        List<AbstractMap.SimpleEntry> param=new ArrayList<AbstractMap.SimpleEntry>();
        param.add(new AbstractMap.SimpleEntry("proceso", "getMarcadoresUbicacion"));
        param.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
        param.add(new AbstractMap.SimpleEntry("vendedor", CBX_venT+""));
        param.add(new AbstractMap.SimpleEntry("usu", usu+""));
        param.add(new AbstractMap.SimpleEntry("fecha", fecha+""));
        new CBXConeccion(this, param, "Buscando marcadores", 1, true).execute();
    }
    private void eliminaMarcadoresRuta()
    {
        if (mRuta != null)
        {
            if (mRuta.length > 0)
            {
                for (int i = 0; i < mRuta.length; i++)
                    if (mRuta[i] != null)
                        mRuta[i].remove();
                mRuta = null;
            }
        }
    }
    /**
     * Draws dataG into mRuta. Every marker uses hue index 7 (red), regardless of any inicio field.
     */
    private void marcadoresRuta()
    {
        if (dataG != null) if (dataG.length() > 0)
        {
            eliminaMarcadoresRuta();
            LatLng lat_lng = null;
            mRuta=null;
            mRuta = new Marker[dataG.length()];
            for (int i = 0; i < dataG.length(); i++)
                try
                {
                    JSONObject objeto = dataG.getJSONObject(i);
                    double Lat = objeto.getDouble("lat");
                    double Lng = objeto.getDouble("lon");
                    lat_lng = new LatLng(Lat, Lng);

                    MarkerOptions Mark = new MarkerOptions().position(lat_lng)
                            .title(objeto.getString("fecha") + objeto.getString("hora"));
                    getColor(Mark, 7);
                    mRuta[i] = mMap.addMarker(Mark);
                    mRuta[i].setTag(objeto.getString("id"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            if (lat_lng != null)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lat_lng, 15));
        }
    }
    /**
     * Evento 3 request. Its response fills dataG3 and is drawn by marcadoresLogins.
     */
    private void getLogins()
    {
        List<AbstractMap.SimpleEntry> param=new ArrayList<AbstractMap.SimpleEntry>();
        param.add(new AbstractMap.SimpleEntry("proceso", "getMarcadoresUbicacion3"));
        param.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
        param.add(new AbstractMap.SimpleEntry("vendedor", CBX_venT+""));
        param.add(new AbstractMap.SimpleEntry("usu", usu+""));
        param.add(new AbstractMap.SimpleEntry("fecha", fecha+""));
        new CBXConeccion(this, param, "Buscando marcadores", 3, true).execute();
    }
    private void eliminaMarcadoresLogins()
    {
        if (mRuta3 != null)
        {
            if (mRuta3.length > 0)
            {
                for (int i = 0; i < mRuta3.length; i++)
                    if (mRuta3[i] != null)
                        mRuta3[i].remove();
                mRuta3 = null;
            }
        }
    }
    /**
     * Draws dataG3 into mRuta3 with hue index 2 (blue).
     */
    private void marcadoresLogins()
    {
        if (dataG3 != null) if (dataG3.length() > 0)
        {
            eliminaMarcadoresLogins();
            LatLng lat_lng = null;
            mRuta3=null;
            mRuta3 = new Marker[dataG3.length()];
            for (int i = 0; i < dataG3.length(); i++)
                try
                {
                    JSONObject objeto = dataG3.getJSONObject(i);
                    double Lat = objeto.getDouble("lat");
                    double Lng = objeto.getDouble("lon");
                    lat_lng = new LatLng(Lat, Lng);

                    MarkerOptions Mark = new MarkerOptions().position(lat_lng)
                            .title(objeto.getString("fecha") + objeto.getString("hora"));
                    getColor(Mark, 2);
                    mRuta3[i] = mMap.addMarker(Mark);
                    mRuta3[i].setTag(objeto.getString("id"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            if (lat_lng != null)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lat_lng, 15));
        }
    }
    /**
     * Evento 2 request. Its response fills dataG2 and is drawn by marcadoresMedicos.
     */
    private void getMedicos()
    {
        List<AbstractMap.SimpleEntry> param=new ArrayList<AbstractMap.SimpleEntry>();
        param.add(new AbstractMap.SimpleEntry("proceso", "getMarcadoresUbicacion2"));
        param.add(new AbstractMap.SimpleEntry("usuario", CBX_us+""));
        param.add(new AbstractMap.SimpleEntry("vendedor", CBX_venT+""));
        param.add(new AbstractMap.SimpleEntry("usu", usu+""));
        param.add(new AbstractMap.SimpleEntry("fecha", fecha+""));
        new CBXConeccion(this, param, "Buscando marcadores", 2, true).execute();
    }
    private void eliminaMarcadoresMedicos()
    {
        if (mRuta2 != null)
        {
            if (mRuta2.length > 0)
            {
                for (int i = 0; i < mRuta2.length; i++)
                    if (mRuta2[i] != null)
                        mRuta2[i].remove();
                mRuta2 = null;
            }
        }
    }
    /**
     * Draws dataG2 into mRuta2 with hue index 1 (azure).
     */
    private void marcadoresMedicos()
    {
        if (dataG2 != null) if (dataG2.length() > 0)
        {
            eliminaMarcadoresMedicos();
            LatLng lat_lng = null;
            mRuta2=null;
            mRuta2 = new Marker[dataG2.length()];
            for (int i = 0; i < dataG2.length(); i++)
                try
                {
                    JSONObject objeto = dataG2.getJSONObject(i);
                    double Lat = objeto.getDouble("lat");
                    double Lng = objeto.getDouble("lon");
                    lat_lng = new LatLng(Lat, Lng);

                    MarkerOptions Mark = new MarkerOptions().position(lat_lng)
                            .title(objeto.getString("fecha") + objeto.getString("hora"));
                    getColor(Mark, 1);
                    mRuta2[i] = mMap.addMarker(Mark);
                    mRuta2[i].setTag(objeto.getString("id"));
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            if (lat_lng != null)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lat_lng, 15));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        // The map is stored before any request starts. Every drawing method and the KML loader add
        // to mMap when their responses arrive.
        mMap = googleMap;
        // Bricks are requested before the marker sets, but all requests run in parallel. This
        // order only decides which request is sent first, not which one finishes first.
        getBricks();//carga los brics
        arrancaPantalla();//carga los puntos de la ruta
    }
    /**
     * One task per request. The constructor stores the parameters, and onPreExecute shows the
     * dialog and builds the query string. doInBackground fetches the JSON array, and onPostExecute
     * routes it on the main thread by evento. An AsyncTask runs only once, so each request builds
     * a new instance.
     */
    public class CBXConeccion extends AsyncTask<Void, Void, Void>
    {
        private List<AbstractMap.SimpleEntry> parametros;
        /**
         * Base address ending in '?'. onPreExecute appends the encoded parameter pairs to this
         * per-instance string.
         */
        private String url = "https://servidor.example/ws/biosimcliente/ws.php?",mensaje;
        private JSONArray data;
        private ProgressDialog pd;
        /**
         * Selects the onPostExecute case: 1 to 8 each store into their own dataG field. Any other
         * value only closes the dialog.
         */
        private int evento = 0;
        private Context context;
        /**
         * When true, a non-cancellable progress dialog is shown until onPostExecute. Every caller
         * here passes true.
         */
        private boolean visible = false;

        /**
         * The ProgressDialog is built from the given Context, and the same context is used for the
         * Toasts in onPostExecute. Callers pass the activity itself.
         */
        public CBXConeccion(Context c, List<AbstractMap.SimpleEntry> lista, String mensaje, int evento, boolean ver)
        {
            parametros = lista;
            pd = new ProgressDialog(c);
            context = c;
            this.mensaje = mensaje;
            visible = ver;
            this.evento = evento;
        }

        @Override
        protected void onPreExecute()
        {
            if (visible)
            {
                pd.setIndeterminate(true);
                pd.setMessage(mensaje + "");
                pd.setTitle("Trabajando espere...");
                pd.setCancelable(false);
                pd.show();
            }

            // Key and value are URL-encoded in UTF-8, and only pairs after the first get a leading
            // '&'. Example: ("proceso","x y"), ("fecha","1") gives "...?proceso=x+y&fecha=1". A
            // pair whose encoding throws is left out, and the rest are still appended.
            for (int i = 0; i < parametros.size(); i++)
                try
                {
                    if (i == 0)
                        url += URLEncoder.encode(parametros.get(i).getKey() + "", "UTF-8") + "="
                                + URLEncoder.encode(parametros.get(i).getValue() + "", "UTF-8");
                    else
                        url += "&" + URLEncoder.encode(parametros.get(i).getKey() + "", "UTF-8") + "="
                                + URLEncoder.encode(parametros.get(i).getValue() + "", "UTF-8");
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            // Logs the complete request address under the CBXWS tag before the fetch starts.
            Log.d("CBXWS", "P:" + url);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs off the main thread. If the fetch throws, data stays null and onPostExecute
            // shows nothing for that request.
            ConectorHttpJSON con = new ConectorHttpJSON(url);
            try
            {
                data = con.execute();
            } catch (Exception e)
            {
                Log.d("CBXWS", "FALLO" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused)
        {
            // The dialog is dismissed before the switch, so it closes on every path, including a
            // null response.
            if (visible)
                pd.dismiss();
            JSONObject jobj;
            // Every case follows one pattern. A null data is ignored silently. If element 0 has
            // cbx_res equal to CBX_OK, the array is stored and drawn. Otherwise element 0's
            // "mensaje" is shown in a Toast. An empty array or a missing key throws JSONException
            // and shows the E-001 Toast instead.
            switch (evento)
            {
                // Example: data = [{cbx_res:"CBX_OK"}, {lat, lon, fecha, hora, id}] is stored in
                // dataG. The marker loop then skips row 0, which has no lat, and draws row 1.
                case 1://ruta
                    if (data != null)
                    {
                        try
                        {
                            jobj = data.getJSONObject(0);
                            if (jobj.getString("cbx_res").equals("CBX_OK"))
                            {
                                dataG = data;
                                marcadoresRuta();
                            }
                            else
                                Toast.makeText(context, jobj.getString("mensaje") + "", Toast.LENGTH_LONG).show();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 2://medicos
                    if (data != null)
                    {
                        try
                        {
                            jobj = data.getJSONObject(0);
                            if (jobj.getString("cbx_res").equals("CBX_OK"))
                            {
                                dataG2 = data;
                                marcadoresMedicos();
                            }
                            else
                                Toast.makeText(context, jobj.getString("mensaje") + "", Toast.LENGTH_LONG).show();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 3://logins
                    if (data != null)
                    {
                        try
                        {
                            jobj = data.getJSONObject(0);
                            if (jobj.getString("cbx_res").equals("CBX_OK"))
                            {
                                dataG3 = data;
                                marcadoresLogins();
                            }
                            else
                                Toast.makeText(context, jobj.getString("mensaje") + "", Toast.LENGTH_LONG).show();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Brick responses use the same check but go to loadBricks, which downloads KML
                // layers instead of adding markers.
                case 4: //Bricks
                    if (data != null)
                    {
                        try
                        {
                            jobj = data.getJSONObject(0);
                            if (jobj.getString("cbx_res").equals("CBX_OK"))
                            {
                                dataG4 = data;
                                loadBricks();
                            }
                            else
                                Toast.makeText(context, jobj.getString("mensaje") + "", Toast.LENGTH_LONG).show();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }


                    break;
                case 5:
                    if (data != null)
                    {
                        try
                        {
                            jobj = data.getJSONObject(0);
                            if (jobj.getString("cbx_res").equals("CBX_OK"))
                            {
                                dataG5 = data;
                                marcadoresMB();
                            }
                            else
                                Toast.makeText(context, jobj.getString("mensaje") + "", Toast.LENGTH_LONG).show();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if (data != null)
                    {
                        try
                        {
                            jobj = data.getJSONObject(0);
                            if (jobj.getString("cbx_res").equals("CBX_OK"))
                            {
                                dataG6 = data;
                                marcadoresPlan();
                            }
                            else
                                Toast.makeText(context, jobj.getString("mensaje") + "", Toast.LENGTH_LONG).show();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 7:
                    if (data != null)
                    {
                        try
                        {
                            jobj = data.getJSONObject(0);
                            if (jobj.getString("cbx_res").equals("CBX_OK"))
                            {
                                dataG7 = data;
                                marcadoresLabores();
                            }
                            else
                                Toast.makeText(context, jobj.getString("mensaje") + "", Toast.LENGTH_LONG).show();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 8:
                    if (data != null)
                    {
                        try
                        {
                            jobj = data.getJSONObject(0);
                            if (jobj.getString("cbx_res").equals("CBX_OK"))
                            {
                                dataG8 = data;
                                marcadoresComida();
                            }
                            else
                                Toast.makeText(context, jobj.getString("mensaje") + "", Toast.LENGTH_LONG).show();
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(context, "Ocurrio un error al procesar la solicitud, E-001", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
            super.onPostExecute(unused);
        }
    }

    /**
     * Sets a default marker icon with the hue for the index. Index 1 is azure, 2 blue, 4 green, 6
     * orange and 7 red, and indexes 3 to 10 cover the rest. Any index outside 1 to 10 leaves the
     * icon unset.
     */
    public MarkerOptions getColor(MarkerOptions Mark, int color)
    {
        //asigna al marcador el matiz que corresponde al indice
        switch (color)
        {
            case 1:
                Mark.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                break;
            case 2:
                Mark.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                break;
            case 3:
                Mark.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));//AQUA
                break;
            case 4:
                Mark.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                break;
            case 5:
                Mark.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
                break;
            case 6:
                Mark.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
                break;
            case 7:
                Mark.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));//ROJO S
                break;
            case 8:
                Mark.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));//ROSA S
                break;
            case 9:
                Mark.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                break;
            case 10:
                Mark.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                break;

        }

        // The same MarkerOptions is changed in place and returned, so callers here ignore the
        // return value.
        return Mark;
    }

    private void eliminaBricks()
    {

    }
}
