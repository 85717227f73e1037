// Stands for the maker's shared colour picker: a dialog with a grid of ColorAdapter swatches.
package com.valtaren.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;

public class ColorPickerDialog {

    private Integer color;
    private AdapterView.OnItemClickListener listener;
    private AlertDialog dialog;

    // The colour shown as selected.
    public void setColor(int color) {
        this.color = color;
    }

    // Gets the grid; its adapter is the ColorAdapter.
    public void setOnColorClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        ColorAdapter adapter = new ColorAdapter(activity);
        adapter.selected = color;
        GridView grid = new GridView(activity);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) (48 * density));
        grid.setVerticalSpacing((int) (12 * density));
        grid.setGravity(Gravity.CENTER);
        int pad = (int) (16 * density);
        grid.setPadding(pad, pad, pad, pad);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(listener);
        dialog = new AlertDialog.Builder(activity)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
