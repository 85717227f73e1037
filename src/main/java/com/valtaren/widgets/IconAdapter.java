// Stands for the maker's shared icon catalogue. Index 0 is "no icon"; an icon is stored as its
// android.resource URI, which other views show with setImageURI.
package com.valtaren.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaren.calephant.R;

public class IconAdapter extends BaseAdapter {

    static final String[] ICONS = {
            "", "ic_event_1", "ic_event_2", "ic_event_3", "ic_event_4",
            "ic_event_5", "ic_event_6", "ic_event_7", "ic_event_8",
    };

    private final Context context;
    private final float density;

    public IconAdapter(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getCount() {
        return ICONS.length;
    }

    @Override
    public Object getItem(int position) {
        return getIconName(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = createIconView(position, parent);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        view.setLayoutParams(new AbsListView.LayoutParams(lp.width, lp.height));
        return view;
    }

    // "" for index 0.
    public String getIconName(int index) {
        if (index == 0) {
            return "";
        }
        return "android.resource://" + context.getPackageName() + "/drawable/" + ICONS[index];
    }

    // 0 for an empty or unknown name.
    public int getIconIndex(String iconName) {
        String name = iconName.substring(iconName.lastIndexOf('/') + 1);
        for (int i = 1; i < ICONS.length; i++) {
            if (ICONS[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    public View createIconView(int index, ViewGroup parent) {
        int size = (int) (40 * density);
        if (index == 0) {
            GradientDrawable box = new GradientDrawable();
            box.setColor(0xFF757575);
            box.setCornerRadius(4 * density);
            TextView none = new TextView(context);
            none.setText(R.string.lib_no_icon);
            none.setTextColor(Color.WHITE);
            none.setTextSize(11);
            none.setGravity(Gravity.CENTER);
            none.setBackgroundDrawable(box);
            none.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            return none;
        }
        ImageView icon = new ImageView(context);
        icon.setImageResource(context.getResources().getIdentifier(ICONS[index], "drawable", context.getPackageName()));
        icon.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        return icon;
    }
}
