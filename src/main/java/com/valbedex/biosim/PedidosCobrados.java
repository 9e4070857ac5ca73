/*
 * Lets the user pick a start and an end date, then opens PedidosCobradosLista with the user id and
 * both dates. onCreate reads the id extra; preparaDatePicker binds each date button to its own
 * picker and Calendar, and preparaBotonBuscar formats both Calendars at the moment the search
 * button is pressed.
 */
package com.valbedex.biosim;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PedidosCobrados extends Activity {
    private Button btnFecha1, btnFecha2;
    private String CBX_us="0";
    private SimpleDateFormat dateFormatter, dateFormatter2;

    private DatePickerDialog datePickerDialog1, datePickerDialog2;
    /**
     * Both default to today; each holds the date last picked in its own dialog, and the search
     * reads them at click time.
     */
    private Calendar dateSelected1 = Calendar.getInstance(), dateSelected2 = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedidos_cobrados);

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle makes this throw; a missing id key passes null on as the id
        // extra.
        CBX_us = extras.getString("id");

        preparaDatePicker();
        preparaBotonBuscar();
    }

    private void preparaDatePicker() {
        dateFormatter = new SimpleDateFormat("dd MMM yyyy");
        dateFormatter2 = new SimpleDateFormat("yyyy-MM-dd");
        btnFecha1 = (Button) findViewById(R.id.btnPCF1);
        btnFecha1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog1.show();
            }
        });
        datePickerDialog1 = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Hour and minute reset to 0; only the date part matters, because the search sends
                // yyyy-MM-dd.
                dateSelected1.set(year, monthOfYear, dayOfMonth, 0, 0);
                btnFecha1.setText(dateFormatter.format(dateSelected1.getTime()));
            }

        }, dateSelected1.get(Calendar.YEAR), dateSelected1.get(Calendar.MONTH), dateSelected1.get(Calendar.DAY_OF_MONTH));

        btnFecha2 = (Button) findViewById(R.id.btnPCF2);
        btnFecha2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog2.show();
            }
        });
        // Works like the first picker but is bound to dateSelected2 and btnFecha2, sharing no
        // state with it.
        datePickerDialog2 = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                dateSelected2.set(year, monthOfYear, dayOfMonth, 0, 0);
                btnFecha2.setText(dateFormatter.format(dateSelected2.getTime()));
            }

        }, dateSelected2.get(Calendar.YEAR), dateSelected2.get(Calendar.MONTH), dateSelected2.get(Calendar.DAY_OF_MONTH));


        // Both buttons show today until changed, so a search without picking asks for today only.
        btnFecha1.setText(dateFormatter.format(dateSelected1.getTime()));
        btnFecha2.setText(dateFormatter.format(dateSelected2.getTime()));


    }

    private void preparaBotonBuscar() {
        Button btn=(Button) findViewById(R.id.btnPC);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PedidosCobrados.this, PedidosCobradosLista.class);
                intent.putExtra("id", CBX_us);
                // fi and ff are sent in yyyy-MM-dd form exactly as picked, in either order.
                intent.putExtra("fi", ""+dateFormatter2.format(dateSelected1.getTime()));
                intent.putExtra("ff", ""+dateFormatter2.format(dateSelected2.getTime()));
                startActivity(intent);
            }
        });
    }
}
