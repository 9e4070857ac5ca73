/*
 * Records which schedule checkboxes a doctor ticks and reports each toggle to the hosting
 * AltaDoctores activity through setDatosHorarios, as "1" for checked or "0" for unchecked. The
 * boxes form a grid of six numbered rows with columns M, T and N, plus one separate spc box,
 * nineteen in all. onCreateView inflates the layout, reads the cbx_us argument and only then wires
 * the listeners, since they are found in the inflated view. Values reach the activity only when a
 * box changes state, so a box that is never touched sends nothing at all.
 */
package com.valbedex.biosim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

public class AltaDoctoresFDHorarios extends Fragment {

    /**
     * Inflated layout that preparaListeners searches for the checkboxes; it is null until
     * onCreateView assigns it.
     */
    private View rootView;

    private String CBX_us = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alta_doctores_horarios, container, false);

        // Requires an arguments Bundle, since getArguments() is dereferenced directly; a missing
        // cbx_us key gives null.
        CBX_us = getArguments().getString("cbx_us");

        preparaListeners();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every checkbox gets its own listener, and all of them share one body that differs only in
     * the key. Keys follow hor_<column>_<row> with the column letter lower-cased, while the view
     * ids put the row first, so chkADFDHorarios3_T reports as hor_t_3. Nothing is generated in a
     * loop, so a new row needs three more listeners here with matching ids and keys.
     */
    private void preparaListeners(){
        CheckBox cbxH1M = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios1_M);
        cbxH1M.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Starts from "0" and switches to "1" only when isChecked is true, so the activity
                // receives exactly one of these two strings.
                String valor = "0";
                if(isChecked)
                    valor = "1";

                // Ticking row 1, column M sends (hor_m_1, "1"), and unticking it afterwards sends
                // (hor_m_1, "0"). The most recent call for a key therefore matches the box's
                // current state.
                notificaDatos("hor_m_1", valor);
            }
        });

        CheckBox cbxH1T = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios1_T);
        cbxH1T.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_t_1", valor);
            }
        });

        CheckBox cbxH1N = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios1_N);
        cbxH1N.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_n_1", valor);
            }
        });

        // Row 2 repeats the pattern; chkADFDHorarios2_N, for example, reports as hor_n_2.
        CheckBox cbxH2M = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios2_M);
        cbxH2M.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_m_2", valor);
            }
        });

        CheckBox cbxH2T = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios2_T);
        cbxH2T.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_t_2", valor);
            }
        });

        CheckBox cbxH2N = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios2_N);
        cbxH2N.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_n_2", valor);
            }
        });

        // Row 3 maps chkADFDHorarios3_M, _T and _N to hor_m_3, hor_t_3 and hor_n_3.
        CheckBox cbxH3M = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios3_M);
        cbxH3M.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_m_3", valor);
            }
        });

        CheckBox cbxH3T = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios3_T);
        cbxH3T.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_t_3", valor);
            }
        });

        CheckBox cbxH3N = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios3_N);
        cbxH3N.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_n_3", valor);
            }
        });

        // Row 4, with the same column order M, T, N and keys ending in _4.
        CheckBox cbxH4M = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios4_M);
        cbxH4M.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_m_4", valor);
            }
        });

        CheckBox cbxH4T = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios4_T);
        cbxH4T.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_t_4", valor);
            }
        });

        CheckBox cbxH4N = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios4_N);
        cbxH4N.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_n_4", valor);
            }
        });

        // Row 5; a wrong id or key copied here would silently report one box under another box's
        // key.
        CheckBox cbxH5M = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios5_M);
        cbxH5M.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_m_5", valor);
            }
        });

        CheckBox cbxH5T = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios5_T);
        cbxH5T.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_t_5", valor);
            }
        });

        CheckBox cbxH5N = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios5_N);
        cbxH5N.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_n_5", valor);
            }
        });

        // Row 6 is the last grid row; its keys end in _6.
        CheckBox cbxH6M = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios6_M);
        cbxH6M.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_m_6", valor);
            }
        });

        CheckBox cbxH6T = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios6_T);
        cbxH6T.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_t_6", valor);
            }
        });

        CheckBox cbxH6N = (CheckBox) rootView.findViewById(R.id.chkADFDHorarios6_N);
        cbxH6N.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("hor_n_6", valor);
            }
        });

        // The spc box sits outside the grid and reports under the bare key spc, using the same "1"
        // and "0" encoding as the schedule boxes.
        CheckBox cbxSPC = (CheckBox) rootView.findViewById(R.id.chkSPC);
        cbxSPC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String valor = "0";
                if(isChecked)
                    valor = "1";

                notificaDatos("spc", valor);
            }
        });
    }

    /**
     * Sends to setDatosHorarios rather than setDatosContacto, so schedule values go through a
     * separate activity method from contact values. The host must be an AltaDoctores and the
     * fragment must be attached, otherwise the cast throws or getActivity() returns null.
     */
    private void notificaDatos(String key, String value){
        AltaDoctores aDoc = (AltaDoctores) getActivity();
        aDoc.setDatosHorarios(key, value);
    }
}
