/*
 * Activity base class; CBXConeccion delivers each response to wsBack, which here does nothing.
 */
package com.obvenix;

import android.app.Activity;

import org.json.JSONArray;

public class cbxActivity extends Activity {

    public void wsBack(JSONArray array, int evento){

    }

}
