package com.valbedex.biosim;

import android.net.Uri;
import android.util.Log;

import com.obvenix.ConectorHttpJSON;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Conector de CapturaValidacion. El evento 1 sube la foto (Uri file://) por POST multipart a la url
 * de fotos, como ConectorHttpPost: parte "archivo" con el nombre dado y el campo de texto
 * "usuario". Cualquier otro evento es una peticion GET como ConectorHttpJSON.
 */
public class ConectorHttpFTP {

    private static final int EVENTO_SUBE_FOTO = 1;

    private String url;

    public ConectorHttpFTP(String url) {
        this.url = url;
    }

    public JSONArray execute(Uri uriFTP, String nombre, String usuario, int evento) throws IOException, JSONException {
        if (evento == EVENTO_SUBE_FOTO) {
            if (uriFTP == null || uriFTP.getPath() == null) {
                throw new FileNotFoundException("No hay foto que subir");
            }
            // Only the path is used, so the Uri must point to a file on disk. A missing file
            // surfaces as FileNotFoundException from ConectorHttpPost.
            File foto = new File(uriFTP.getPath());
            Log.d("CBXWS", "Subiendo foto " + nombre + " (" + foto.length() + " bytes)");
            return new ConectorHttpPost(this.url).execute(foto, nombre, "usuario", usuario, null);
        }
        // For other events, uriFTP, nombre and usuario are ignored.
        return new ConectorHttpJSON(this.url).execute();
    }
}
