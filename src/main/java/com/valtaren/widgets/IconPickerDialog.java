// Stands for the maker's shared icon picker: a dialog with a grid of IconAdapter icons (position = icon index).
package com.valtaren.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * An AlertDialog whose only content is an icon grid plus a Cancel button; what a tap does is left
 * entirely to the listener given to setOnIconClickListener.
 */
public class IconPickerDialog extends AlertDialog {

    private final GridView grid;

    public IconPickerDialog(Context context) {
        super(context);
        // Sizes below are in dp scaled by screen density, so at density 3 the 56-dp column is 168
        // px; the int casts drop any fraction.
        float density = context.getResources().getDisplayMetrics().density;
        grid = new GridView(context);
        // AUTO_FIT with a fixed column width lets the grid hold as many columns as its width
        // allows.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (56 * density));
        grid.setVerticalSpacing((int) (12 * density));
        grid.setGravity(Gravity.CENTER);
        int pad = (int) (16 * density);
        grid.setPadding(pad, pad, pad, pad);
        grid.setAdapter(new IconAdapter(context));
        setView(grid);
        // A null listener makes Cancel only dismiss the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }

    /**
     * The listener's position is the icon's index in IconAdapter; nothing here dismisses the
     * dialog on a tap.
     */
    public void setOnIconClickListener(AdapterView.OnItemClickListener listener) {
        grid.setOnItemClickListener(listener);
    }
}
