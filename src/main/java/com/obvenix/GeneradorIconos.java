/*
 * Maps 1-based icon numbers to the drawables btn1 through btn28 and loads them from the context's
 * resources. The constructor fills the table once, and obtenIcono turns number n into index n-1.
 */
package com.obvenix;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valbedex.biosim.R;

public class GeneradorIconos {

    private Context context;
    private int[] iconos;

    public GeneradorIconos(Context context) {
        this.context = context;
        // Holds 28 slots, so valid icon numbers run from 1 to 28.
        iconos = new int[28];
        iconos[0] = R.drawable.btn1;
        iconos[1] = R.drawable.btn2;
        iconos[2] = R.drawable.btn3;
        iconos[3] = R.drawable.btn4;
        iconos[4] = R.drawable.btn5;
        iconos[5] = R.drawable.btn6;
        iconos[6] = R.drawable.btn7;
        iconos[7] = R.drawable.btn8;
        iconos[8] = R.drawable.btn9;
        iconos[9] = R.drawable.btn10;
        iconos[10] = R.drawable.btn11;
        iconos[11] = R.drawable.btn12;
        iconos[12] = R.drawable.btn13;
        iconos[13] = R.drawable.btn14;
        iconos[14] = R.drawable.btn15;
        iconos[15] = R.drawable.btn16;
        iconos[16] = R.drawable.btn17;
        iconos[17] = R.drawable.btn18;
        iconos[18] = R.drawable.btn19;
        iconos[19] = R.drawable.btn20;
        iconos[20] = R.drawable.btn21;
        iconos[21] = R.drawable.btn22;
        iconos[22] = R.drawable.btn23;
        iconos[23] = R.drawable.btn24;
        iconos[24] = R.drawable.btn25;
        iconos[25] = R.drawable.btn26;
        iconos[26] = R.drawable.btn27;
        iconos[27] = R.drawable.btn28;
    }

    public Drawable obtenIcono(int icono) {
        // For example, 1 loads btn1 and 28 loads btn28; 0 or 29 throws
        // ArrayIndexOutOfBoundsException.
        return context.getResources().getDrawable(iconos[icono - 1]);
    }

}
