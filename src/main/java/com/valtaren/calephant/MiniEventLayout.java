/*
 * Lays out events from several days as horizontal bars in one container, with x proportional to
 * minutes since firstDay. populate clears the container and slots, inflates a TextView per event,
 * sizes it and asks allocateRow for its row. slots holds, per row, the x where that row's last bar
 * ends. Tapping a bar selects it through the EventActionListener context; tapping empty space
 * clears the selection.
 */
package com.valtaren.calephant;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MiniEventLayout {

	Context context;
	LayoutInflater inflater;

	EventActionListener listener;
	ArrayList<Float> slots;

	MiniEventLayout(Context context) {
		this.context = context;
		slots = new ArrayList<Float>();
		listener = (EventActionListener) this.context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Uses the first row whose last bar ends at or before s and stores start plus width as its new
	 * end; otherwise it opens a row. With slots [100, 40], a bar at 50 of width 30 goes to row 1,
	 * which becomes 80.
	 */
	public int allocateRow(float s, float e) {
		int i = 0;
		while (i < slots.size()) {
			if (s >= slots.get(i).floatValue()) {
				slots.remove(i);
				slots.add(i, s + e);
				return i;
			}
			i++;
		}

		slots.add(s + e);
		return slots.size() - 1;
	}

	/**
	 * At a 320 dpi density, 1 dp is 2 px.
	 */
	public int dpToPx(int dp) {
		float densityDpi = (float) context.getResources().getDisplayMetrics().densityDpi;
		return Math.round((float) dp * (densityDpi / 160f));
	}

	public void populate(RelativeLayout container, SparseArray<ArrayList<Elemento>> eventosMonth, int firstDay) {
		container.removeAllViews();

		container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.clearSelection();
			}
		});

		slots.clear();

		// Reads the container's current width, so the container must already be laid out.
		float width = container.getWidth() - dpToPx(1);

		// Each day adds 1440 minutes to the scale. With 7 days and a width of 700 px, an event at
		// 12:00 on day 1 starts at (1440 + 720) * 700 / 10080 = 150.
		int totalMinutes = eventosMonth.size() * 24 * 60;
		int row = 0;

		for (int dayIndex = 0; dayIndex < eventosMonth.size(); dayIndex++) {

			ArrayList<Elemento> events = eventosMonth.valueAt(dayIndex);

			for (int eventIndex = 0; eventIndex < events.size(); eventIndex++) {
				try {
					Elemento ev = events.get(eventIndex);
					TextView event = (TextView) inflater.inflate(R.layout.muestra_eventomini, null);

					event.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							listener.select(view);
						}
					});

					event.setTag(ev);

					container.addView(event);

					event.setText(ev.asunto);
					event.setTextColor(textColorFor(ev.color));
					event.setBackgroundDrawable(eventBackground(ev.color));

					float s = ev.inicioDias - firstDay, e = ev.finalDias - firstDay;

					float start = (s * 24 * 60 + ev.inicioMins) * width / totalMinutes;
					float end = (e * 24 * 60 + ev.finalMins) * width / totalMinutes;
					end -= start;

					// A zero-length event gets one day's width; 1 dp is then taken off to leave a
					// gap.
					if (end == 0) {
						end = 24 * 60 * width / totalMinutes;
					}

					end -= dpToPx(1);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) end, RelativeLayout.LayoutParams.WRAP_CONTENT);

					row = allocateRow(start, end);

					event.measure(0, 0);

					// The part before firstDay is cut off, so the bar still ends at the event's end.
					if (start < 0) params.width = (int) (end + start);
					start = start < 0 ? 0 : start;
					start = start + dpToPx(2);

					int tamanyometidoenAlto = 1;
					// With a bar height of 40, row 2 goes to 2*40 + 2 = 82.
					params.topMargin = (event.getMeasuredHeight() * row) + (tamanyometidoenAlto * row);
					params.leftMargin = (int) start;

					event.setLayoutParams(params);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	ColorStateList textColorFor(int color) {
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected }, new int[] { -android.R.attr.state_selected } };
		int[] colors = new int[] { 0xFFffffff, 0xFFffffff, color & 0xFF101010 };
		return new ColorStateList(states, colors);
	}

	StateListDrawable eventBackground(int color) {

		// Forces full alpha for the default fill.
		int opaco = color | 0xff000000;

		int[] colores = { opaco, opaco };

		GradientDrawable defaultGD = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colores);
		defaultGD.setStroke(1, color & 0xff606060);
		defaultGD.setCornerRadius(1f);

		GradientDrawable hoverGD = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff127bbd, 0x991e90ff });
		hoverGD.setStroke(1, 0xaa242424);
		hoverGD.setCornerRadius(1f);

		GradientDrawable selGD = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xff127bbd, 0x991e90ff });
		selGD.setStroke(1, 0xaa242424);
		selGD.setCornerRadius(3f);

		StateListDrawable states = new StateListDrawable();

		states.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected }, defaultGD);
		states.addState(new int[] { android.R.attr.state_pressed }, hoverGD);
		states.addState(new int[] { android.R.attr.state_selected }, selGD);

		return states;
	}

}
