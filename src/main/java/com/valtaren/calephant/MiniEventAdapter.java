package com.valtaren.calephant;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One small row per event of a month cell: the subject on the event colour. The two ints of
 * the constructor are passed as 1 by every caller and change nothing here. Item clicks are
 * handled by the cell, so the rows do not take them.
 */
public class MiniEventAdapter extends BaseAdapter {

	Context context;
	ArrayList<Elemento> events;
	MiniEventLayout colors;

	public MiniEventAdapter(Context context, ArrayList<Elemento> events, int mode, int lines) {
		this.context = context;
		this.events = events;
		colors = new MiniEventLayout(context);
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return events.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.mini_event_row, parent, false));
		Elemento ev = events.get(position);
		row.setText(ev.asunto);
		row.setTextColor(colors.textColorFor(ev.color));
		row.setBackgroundDrawable(colors.eventBackground(ev.color));
		return row;
	}
}
