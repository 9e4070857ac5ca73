package com.obvenix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Rescales an image file in place to a target size and encodes it as JPEG or PNG. The last size
 * and format given are kept in the fields between calls. A file that cannot be read or written
 * is left as it was, and the failure is thrown to the caller.
 */
public class cbxGraphics {

    public final int cbx_JPG = 1;
    public final int cbx_PNG = 2;

    private int PHOTO_WIDTH = 1024;
    private int PHOTO_HEIGHT = 768;
    private int PHOTO_FORMATO = cbx_JPG;

    public cbxGraphics(){ }

    public void redimensionaImagen(File file, int ancho, int alto, int formato) throws IOException {
        PHOTO_HEIGHT = alto;
        PHOTO_WIDTH = ancho;
        PHOTO_FORMATO = formato;

        // The whole file is read into memory at once, so the buffer size is the file length cast
        // to int.
        int size = (int) file.length();
        byte[] bytes = new byte[size];

        try{
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        }catch(Exception e){e.printStackTrace(); throw e;}

        // The file is replaced only after the full resized image is ready in memory and written
        // to a temporary file beside it.
        byte[] byteFotoEscalada = resizeImage(bytes);
        File temporal = new File(file.getPath() + ".tmp");

        try{
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(temporal));
            bos.write(byteFotoEscalada);
            bos.flush();
            bos.close();
        }catch(Exception e){e.printStackTrace(); temporal.delete(); throw e;}
        if(!temporal.renameTo(file)) throw new IOException("No se pudo reemplazar " + file);
    }

    private byte[] resizeImage(byte[] input) {
        Bitmap original = BitmapFactory.decodeByteArray(input, 0, input.length);

        // Width equal to height counts as landscape (1), so a square image keeps the requested
        // order of width and height.
        int orientacionOriginal = ((original.getWidth()>=original.getHeight())?1:2);
        int orientacionNueva = (PHOTO_WIDTH >= PHOTO_HEIGHT)?1:2;

        // Swaps the target size when the image and the request differ in orientation. For example,
        // asking for 1024x768 on a 600x800 portrait photo gives 768x1024. The swapped values stay
        // in the fields for later calls.
        if(orientacionOriginal != orientacionNueva){
            int temp = PHOTO_WIDTH;
            PHOTO_WIDTH = PHOTO_HEIGHT;
            PHOTO_HEIGHT = temp;
        }

        // The aspect ratio is not kept. The output is exactly the target size, which can stretch
        // the image.
        Bitmap resized = Bitmap.createScaledBitmap(original, PHOTO_WIDTH, PHOTO_HEIGHT, true);
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        // Any format other than cbx_JPG and cbx_PNG leaves the stream empty.
        if(PHOTO_FORMATO == cbx_JPG) {
            resized.compress(Bitmap.CompressFormat.JPEG, 100, blob);
        }
        if(PHOTO_FORMATO == cbx_PNG){
            // PNG is lossless, so the quality argument has no effect here.
            resized.compress(Bitmap.CompressFormat.PNG, 0, blob);
        }

        return blob.toByteArray();
    }
}
