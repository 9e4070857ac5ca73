package com.valbedex.biosim;

import android.content.Context;
import android.util.Log;

import com.obvenix.Generales;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Envia por POST multipart/form-data un archivo (parte "archivo", con su nombre) y un campo de
 * texto campo=valor a la url dada (con su query string), y devuelve la respuesta como JSONArray.
 * Es bloqueante: se usa desde doInBackground.
 */
public class ConectorHttpPost {

    /**
     * Nombre de la parte del archivo en el formulario ($_FILES['archivo'] en el servidor)
     */
    public static final String CAMPO_ARCHIVO = "archivo";

    private static final String LINEA = "\r\n";
    private static final String GUIONES = "--";

    private String url;

    public ConectorHttpPost(String url) {
        this.url = url;
    }

    /**
     * @param file    archivo a subir; con null solo se envia el campo de texto
     * @param nombre  nombre del archivo que recibe el servidor
     * @param campo   nombre del campo de texto (p.ej. "agenda")
     * @param valor   valor del campo de texto
     * @param context actividad que hace la peticion (solo para el registro)
     * @return la respuesta del servidor, que debe ser un arreglo JSON
     * @throws java.io.FileNotFoundException si el archivo no existe (o el servidor responde 404)
     */
    public JSONArray execute(File file, String nombre, String campo, String valor, Context context) throws IOException, JSONException {
        // Se abre antes de conectar: un archivo que ya no existe sale como FileNotFoundException
        FileInputStream fis = null;
        if (file != null) {
            fis = new FileInputStream(file);
        }

        // The boundary must not appear inside any part. The timestamp makes it different on each
        // request.
        String boundary = "*****" + System.currentTimeMillis() + "*****";

        // The head and tail are built in memory first so that their exact byte sizes are known for
        // the fixed length.
        ByteArrayOutputStream cabeza = new ByteArrayOutputStream();
        escribe(cabeza, GUIONES + boundary + LINEA);
        escribe(cabeza, "Content-Disposition: form-data; name=\"" + campo + "\"" + LINEA);
        escribe(cabeza, LINEA);
        // A null value is sent as an empty field.
        escribe(cabeza, (valor == null ? "" : valor) + LINEA);
        if (file != null) {
            escribe(cabeza, GUIONES + boundary + LINEA);
            escribe(cabeza, "Content-Disposition: form-data; name=\"" + CAMPO_ARCHIVO + "\"; filename=\"" + nombre + "\"" + LINEA);
            escribe(cabeza, "Content-Type: application/octet-stream" + LINEA);
            escribe(cabeza, LINEA);
        }
        ByteArrayOutputStream cola = new ByteArrayOutputStream();
        if (file != null) {
            // This CRLF ends the file content before the closing boundary.
            escribe(cola, LINEA);
        }
        escribe(cola, GUIONES + boundary + GUIONES + LINEA);

        // For example, a 180-byte head, a 1000-byte file and a 40-byte tail give 1220. The bytes
        // written must match this exactly, so a file that changes size before it is read makes the
        // request fail.
        long largo = cabeza.size() + (file != null ? file.length() : 0) + cola.size();

        String response = null;
        HttpURLConnection conexion = null;
        // An exception after the connection opens still closes the file and disconnects in the
        // finally block.
        try {
            conexion = (HttpURLConnection) new URL(Generales.servidor(this.url)).openConnection();
            conexion.setDoInput(true);
            conexion.setDoOutput(true);
            conexion.setUseCaches(false);
            conexion.setRequestMethod("POST");
            conexion.setRequestProperty("Connection", "Keep-Alive");
            conexion.setRequestProperty("ENCTYPE", "multipart/form-data");
            conexion.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // Largo fijo: el audio se envia por partes sin cargarlo completo en memoria
            conexion.setFixedLengthStreamingMode(largo);

            OutputStream os = conexion.getOutputStream();
            cabeza.writeTo(os);
            if (fis != null) {
                byte[] buffer = new byte[64 * 1024];
                int leidos;
                while ((leidos = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, leidos);
                }
            }
            cola.writeTo(os);
            os.flush();
            os.close();

            Log.d("CBXWS", "POST " + (file != null ? nombre : "sin archivo") + " codigo=" + conexion.getResponseCode()
                    + (context != null ? " desde " + context.getClass().getSimpleName() : ""));
            // For error status codes, getInputStream() throws instead of returning a body. A 404
            // gives FileNotFoundException.
            response = leeRespuesta(new BufferedInputStream(conexion.getInputStream()));
            Log.d("CBXWS", "R:" + response);
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (conexion != null) {
                conexion.disconnect();
            }
        }

        // A body that is not a JSON array throws JSONException.
        return new JSONArray(response);
    }

    private void escribe(ByteArrayOutputStream out, String texto) throws IOException {
        // The sizes come from these same UTF-8 bytes, so accented names and values still match the
        // declared length.
        out.write(texto.getBytes("UTF-8"));
    }

    private String leeRespuesta(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"), 1000);
        // readLine() drops line breaks. The lines are joined without separators, which JSON
        // parsing tolerates.
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }
}
