/*
 * Collects a doctor's contact details from six text fields and pushes every edit straight to the
 * hosting AltaDoctores activity through setDatosContacto, under one fixed key per field.
 * onCreateView inflates the layout, reads the cbx_us argument and only then attaches the watchers,
 * because they look their fields up in the inflated view. The fragment keeps no copy of the
 * entered values itself.
 */
package com.valbedex.biosim;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class AltaDoctoresFDContacto extends Fragment {

    /**
     * Inflated layout, assigned in onCreateView before preparaListeners runs; it is null until
     * then.
     */
    private View rootView;

    private String CBX_us = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alta_doctores_contacto, container, false);

        // The fragment must be created with an arguments Bundle, since getArguments() is
        // dereferenced directly; a missing cbx_us key just yields null.
        CBX_us = getArguments().getString("cbx_us");

        preparaListeners();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only onTextChanged does any work in each watcher. It sends the field's whole current text
     * rather than the changed span, so typing "55" reports "5" and then "55", and clearing the
     * field reports an empty string.
     */
    private void preparaListeners(){
        // Email field, reported under the key correo.
        EditText elCOnttelEd = (EditText) rootView.findViewById(R.id.etADFDContactoCE_D);
        elCOnttelEd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("correo", s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Phone numbers are split into a lada field and a number field, each reported under its
        // own key (here telConsLada and telCons), so the activity receives the two parts in
        // separate calls.
        EditText elDTelLada = (EditText) rootView.findViewById(R.id.etADFDContactoTCOLD_D);
        elDTelLada.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("telConsLada", s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        EditText elDTelTel = (EditText) rootView.findViewById(R.id.etADFDContactoTCO_D);
        elDTelTel.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("telCons", s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Single field reported as telCel, with no lada partner.
        EditText elTelCPel = (EditText) rootView.findViewById(R.id.etADFDContactoTCE_D);
        elTelCPel.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("telCel", s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Second lada and number pair, reported as telCasaLada and telCasa.
        EditText elCTelLada = (EditText) rootView.findViewById(R.id.etADFDContactoTCALD_D);
        elCTelLada.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("telCasaLada", s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        EditText elCTelTel = (EditText) rootView.findViewById(R.id.etADFDContactoTCA_D);
        elCTelTel.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notificaDatos("telCasa", s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The host must be an AltaDoctores, or the cast throws, and the fragment must be attached, or
     * getActivity() returns null. Here it is only called from the text-change callbacks.
     */
    private void notificaDatos(String key, String value){
        AltaDoctores aDoc = (AltaDoctores) getActivity();
        aDoc.setDatosContacto(key, value);
    }
}
