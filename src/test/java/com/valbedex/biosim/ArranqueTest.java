/*
 * Starts LoginActivity under Robolectric, lays its window out at 480x800 pixels, draws it into a
 * bitmap and writes it as PNG to target/inicio.png. It then checks that the login button is shown
 * and the user field is visible, which only holds when no saved session sent the screen straight
 * to the menu. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.valbedex.biosim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the program: runs the stand-in web service, launches the manifest's launcher activity
 * and saves a screenshot of the first screen in target/inicio.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArranqueTest extends PruebaBase {

    @Test
    public void muestraLaPantallaDeEntrada() throws Exception {
        // setup() runs the activity through create, start and resume, so the layout is inflated
        // before it is measured.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View pantalla = login.getWindow().getDecorView();
        // Measure and layout must both run at the fixed size before draw, or the views would have
        // no size to paint into.
        pantalla.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pantalla.layout(0, 0, 480, 800);
        Bitmap imagen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(imagen));
        File archivo = new File("target/inicio.png");
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        // isShown also requires every parent to be visible, which is stricter than the visibility
        // check on the user field.
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
        assertEquals(View.VISIBLE, login.findViewById(R.id.etLoginUsuario).getVisibility());
    }
}
