// Stands for the maker's shared calendar list adapter: rows {name, account, colour} for a multiple-choice ListView.
package com.valtaren.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtaren.calephant.R;

import java.util.ArrayList;

public class AccountListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<String[]> rows;

    public AccountListAdapter(Context context, ArrayList<String[]> rows) {
        this.inflater = LayoutInflater.from(context);
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // The row root is a CheckableRelativeLayout, so the ListView ticks it for its checked positions.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.calendar_item, parent, false);
        }
        String[] row = rows.get(position);
        // row[2] is the calendar colour, a signed ARGB int as a decimal string.
        convertView.findViewById(R.id.idMarcaColor).setBackgroundColor(Integer.parseInt(row[2]));
        ((TextView) convertView.findViewById(R.id.text1)).setText(row[0]);
        TextView account = (TextView) convertView.findViewById(R.id.text2);
        account.setText(row[1]);
        account.setTextColor(0xFF909090);
        return convertView;
    }
}
