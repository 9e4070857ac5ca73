package com.valbedex.biosim;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen that only loads its layout (menu id 9).
 */
public class Ventas extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is shown. This screen has no other behavior.
        setContentView(R.layout.activity_ventas);
    }

}
