/*
 * Shows a screen with the activity_agenda layout and nothing else; it holds no state and handles
 * no input.
 */
package com.valbedex.biosim;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Agenda extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);
    }

}
