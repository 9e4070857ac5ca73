/*
 * Sends one HTTP GET and parses the whole response body as a JSON array. execute passes the stored
 * url through Generales.servidor, reads the body into a string, always disconnects, then parses
 * that string. I/O errors and bodies that are not a JSON array propagate to the caller as
 * exceptions.
 */
package com.obvenix;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class ConectorHttpJSON {

    /**
     * Direccion de la pagina web
     */
    private String url;

    public ConectorHttpJSON(String url){
            this.url = url;
    }

    /**
     * @return el objeto JSONArray obtenido de la respuesta de la peticion
     * @throws IOException
     * @throws IllegalStateException
     * @throws JSONException
     */
    public JSONArray execute() throws IOException, IllegalStateException, JSONException {

        // Generales.servidor swaps the scheme and host for the "servidor" system property when it
        // is set, keeping the path and query.
        URL url = new URL(Generales.servidor(this.url));
        String response = null;
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            response = readStream(new BufferedInputStream(urlConnection.getInputStream()));
            Log.d("CBXWS", "R:" + response);
        } finally {
            urlConnection.disconnect();
        }

        // Parses after disconnecting, from the text already read; a body that is not an array
        // throws JSONException.
        return new JSONArray(response);
    }

    private String readStream(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The charset is not named, so the platform default decodes the body.
        BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
        // readLine strips line terminators, so lines are concatenated with no newlines between
        // them.
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }

    /**
     * Decodes as UTF-8, trims each line and returns whatever was read before any read error.
     */
    private String inputStreamToString(InputStream json) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(json, "utf-8"), 8);
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line.trim());
            }
        } catch (Exception e) {

        }
        return sb.toString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
