package com.valbedex.biosim;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Dialogo con una lista de textos (clientes o doctores). La lista se crea en el constructor para
 * que quien lo usa asigne su OnItemClickListener antes de show(); el dialogo no se cierra solo al
 * tocar un renglon, eso lo decide quien lo usa. getItemAtPosition devuelve el mismo texto recibido.
 */
public class DialogClientes extends Dialog {

    /**
     * This field is public so that the caller can set its OnItemClickListener and read the chosen
     * text.
     */
    public ListView list;

    public DialogClientes(Context context, String[] items) {
        super(context);
        // A window feature must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
