// Stands for the maker's shared colour palette adapter; an item is the colour as an Integer.
package com.valtaren.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Random;

public class ColorAdapter extends BaseAdapter {

    static final int[] COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFAFB42B,
            0xFFFBC02D, 0xFFFFA000, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E,
            0xFF607D8B, 0xFFB71C1C, 0xFF1B5E20, 0xFF0D47A1,
    };

    private final Context context;
    private final int size;
    // Colour drawn as selected in the grid, if any.
    Integer selected;

    public ColorAdapter(Context context) {
        this.context = context;
        this.size = (int) (36 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getCount() {
        return COLORS.length;
    }

    @Override
    public Object getItem(int position) {
        return COLORS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (selected != null && selected == COLORS[position]) {
            view = createViewForColorSelected(COLORS[position], parent);
        } else {
            view = createViewForColor(COLORS[position], parent);
        }
        view.setLayoutParams(new AbsListView.LayoutParams(size, size));
        return view;
    }

    // A round swatch.
    public View createViewForColor(int color, ViewGroup parent) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        TextView swatch = new TextView(context);
        swatch.setBackgroundDrawable(circle);
        swatch.setGravity(Gravity.CENTER);
        swatch.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        return swatch;
    }

    // A round swatch with a check mark.
    public View createViewForColorSelected(int color, ViewGroup parent) {
        TextView swatch = (TextView) createViewForColor(color, parent);
        swatch.setText("\u2713");
        swatch.setTextColor(Color.WHITE);
        swatch.setTextSize(20);
        swatch.setTypeface(Typeface.DEFAULT_BOLD);
        return swatch;
    }

    // One of the first n palette colours.
    public int randomColor(int n) {
        return COLORS[new Random().nextInt(Math.min(n, COLORS.length))];
    }
}
