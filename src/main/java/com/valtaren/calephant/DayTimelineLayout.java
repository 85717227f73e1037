/*
 * Draws one day's events as positioned views in a RelativeLayout and splits overlapping events
 * into side-by-side columns. render, or reload after render has set the container and day, runs
 * computeColumns to fill columnBounds with one entry per event. placeEvents then turns each entry
 * into margins and a size, so both must get the same list in the same order. applyZoom rescales
 * the children by their index into columnBounds. A long press on empty space shows a one-hour
 * placeholder and passes its view to the EventActionListener context; a long press on an editable
 * event starts a drag.
 */
package com.valtaren.calephant;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaren.calephant.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class DayTimelineLayout {

	/**
	 * View of the placeholder made by a long press; placeEvents spots it by its color.
	 */
	View newEventView;
	ArrayList<Elemento> events;
	RelativeLayout container;

	float zoom = 1;
	/**
	 * touchY is the last touch y in zoomed container pixels, stored by the touch listener for the
	 * long-press handler.
	 */
	int hourHeight, firstDay, touchY;
	Calendar calendar;
	Context context;

	CalendarUtils viewHelper = new CalendarUtils();
	/**
	 * One entry per placed event, in placement order: unzoomed top and bottom, then column index,
	 * column span and column count.
	 */
	ArrayList<ArrayList<Integer>> columnBounds = new ArrayList<ArrayList<Integer>>();
	int maxColumns = 0;
	float viewWidth, viewHeight;
	DateFormatter formatter;

	DayTimelineLayout(Context context, float width, float height) {
		formatter = new DateFormatter(context);
		viewHeight = height;
		viewWidth = width;
		this.context = context;
	}

	ColorStateList textColorFor(int color) {
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] { android.R.attr.state_selected }, new int[] { -android.R.attr.state_selected } };
		int[] colors = new int[] { 0xFFffffff, 0xFFffffff, color };
		return new ColorStateList(states, colors);
	}

	public void reload() {

		EventRepository store = ((AppClass) context.getApplicationContext()).getStore();
		// Takes this day's list from the store's partitioned result for firstDay to firstDay+1.
		events = store.partitionEvents(store.getEventsBetween(firstDay, firstDay + 1)).get(1).get(firstDay);

		container.removeAllViews();
		attachListeners(container);

		computeColumns(events);
		placeEvents(events);
	}

	void applyZoom(float newZoom) {

		if (newZoom != zoom) {
			zoom = newZoom;

			// The child index doubles as the columnBounds index, so children must come only from
			// placeEvents in list order. Bounds are unzoomed: top 570 at zoom 1.5 becomes margin
			// 855.
			for (int counter = 0; counter < container.getChildCount(); ++counter) {
				View ev = container.getChildAt(counter);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ev.getLayoutParams();

				ArrayList<Integer> bounds = columnBounds.get(counter);

				params.height = (int) ((bounds.get(1) - bounds.get(0)) * newZoom);
				params.topMargin = (int) (bounds.get(0) * newZoom);

				ev.setLayoutParams(params);

			}
		}
	}

	void attachListeners(View view) {

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((EventActionListener) context).clearSelection();
			}
		});

		view.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (!((EventActionListener) context).isNewEventBlocked()) {
					int sdia, shora, smins, fdia, fhora, fmins;
					sdia = firstDay;
					// With hourHeight 60 and zoom 2, touchY 250 gives hour 250/120 = 2 and a
					// remainder of 10 px, which is 5 unzoomed px. That is under 30, so the slot
					// starts at 2:00, and it ends one hour later, on the next day after 23.
					shora = (int) (touchY / (hourHeight * zoom));
					smins = (int) ((int) (touchY % (hourHeight * zoom)) / zoom);
					smins = smins < hourHeight / 2 ? 0 : 30;

					fdia = firstDay;
					fhora = shora + 1;

					if (fhora > 23) {
						fhora -= 24;
						fdia++;
					}

					fmins = smins;

					Elemento ev = new Elemento();

					ev.inicioDias = sdia;
					ev.inicioMins = shora * 60 + smins;
					ev.finalDias = fdia;
					ev.finalMins = fhora * 60 + fmins;
					// This color marks the placeholder; placeEvents checks for it and stores the
					// view in newEventView instead of adding a select listener.
					ev.color = 0x60000000;

					// The placeholder goes only into a sorted copy, so events keeps the stored
					// events while columnBounds and the children include the placeholder.
					ArrayList<Elemento> localEvents = (ArrayList<Elemento>) events.clone();
					localEvents.add(ev);
					Collections.sort(localEvents);

					computeColumns(localEvents);

					((ViewGroup) view).removeAllViews();
					placeEvents(localEvents);

					// Posted so the menu opens after this callback returns, anchored to the view
					// placeEvents just stored.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							((EventActionListener) context).showActionMenu(newEventView, DayTimelineLayout.this);
						}
					}, 10);
					// Consumed, so lifting the finger is no tap on the day.
					return true;
				}
				return false;
			}
		});

		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				touchY = (int) motionEvent.getY();
				return false;
			}
		});
	}

	void render(RelativeLayout layout, int day, ArrayList<Elemento> events, float zm) {
		zoom = zm;
		firstDay = day;
		hourHeight = context.getResources().getDimensionPixelSize(R.dimen.hora4);

		container = layout;
		container.removeAllViews();
		this.events = (ArrayList<Elemento>) events.clone();

		attachListeners(container);
		computeColumns(this.events);
		placeEvents(this.events);
	}

	/**
	 * Drags only when the is_post_api_11 flag is set and readOnly is 0. The view goes along as
	 * local state and the original is hidden.
	 */
	private final class DragStartListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {

			if (context.getResources().getBoolean(R.bool.is_post_api_11)) {
				Elemento ev = (Elemento) view.getTag();

				if (ev.readOnly == 0) {
					final ClipData.Item item = new ClipData.Item(view.getTag().toString());
					final String[] mimetypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };

					final ClipData data = new ClipData(view.getTag().toString(), mimetypes, item);
					final View.DragShadowBuilder dragshadow = new View.DragShadowBuilder(view);
					view.startDrag(data, dragshadow, view, 0);

					view.setVisibility(View.INVISIBLE);
				}

			}
			// Returns true in every case, so the long press counts as handled even when no drag
			// starts.
			return true;
		}
	}

	void placeEvents(ArrayList<Elemento> events) {

		calendar = Calendar.getInstance();
		calendar.set(1973, 0, 1);
		calendar.add(Calendar.DAY_OF_YEAR, firstDay);

		for (int i = 0; i < events.size(); i++) {

			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = vi.inflate(R.layout.muestra_eventov1, null);

			Elemento ev = events.get(i);
			view.setTag(ev);

			int sdia, smin;
			sdia = ev.inicioDias;
			smin = ev.inicioMins;

			Calendar calendar2 = Calendar.getInstance();
			// Day offsets count from a fixed base date, and MINUTE rolls over leniently, so 570
			// gives 9:30 that day.
			calendar2.set(1973, 0, 1, 0, 0, 0);
			calendar2.add(Calendar.DAY_OF_YEAR, sdia);
			calendar2.set(Calendar.MINUTE, smin);

			int scolor = ev.color & 0xff101010;
			TextView title = (TextView) view.findViewById(R.id.idInicial);
			title.setText("" + formatter.formatHour(calendar2));
			title.setTextColor(textColorFor(scolor));

			title = (TextView) view.findViewById(R.id.idAsunto);
			title.setText(ev.asunto);
			title.setTextColor(textColorFor(scolor));

			ImageView icon = (ImageView) view.findViewById(R.id.idIcon);
			// Icon failures are printed and reported through showMessage; the event is still
			// placed.
			try {
				if (("" + ev.icon).length() > 0) {
					icon.setImageURI(Uri.parse("" + ev.icon));
				}
			} catch (Exception e) {
				e.printStackTrace();
				viewHelper.showMessage(context, "ViewData","setIcon", ""+e.getMessage());
			}

			// Entry i comes from computeColumns on this same list.
			ArrayList<Integer> positions = columnBounds.get(i);

			int top = (int) (positions.get(0) * zoom);
			// Example: viewWidth 300, column 1, span 1 of 3 columns gives left 101 and width 100.
			int left = (int) (viewWidth * positions.get(2) / positions.get(4)) + 1;
			int width = (int) (viewWidth * positions.get(3) / positions.get(4));
			int height = (int) ((positions.get(1) - positions.get(0)) * zoom);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.topMargin = top;
			params.leftMargin = left;
			view.setBackgroundDrawable(eventBackground(ev.color));
			view.setLayoutParams(params);
			TextView text = new TextView(context);
			text.setText(ev.asunto);

			if (ev.color == 0x60000000) {
				newEventView = view;
			} else {
					view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						((EventActionListener) context).select(view);
					}
				});

			}

			container.addView(view);

			// The icon is shown only if the view is taller than the icon and wider than the icon
			// plus the wider of the time and subject text. At this point title refers to the
			// subject view.
			view.measure(0, 0);

			if (view.getMeasuredHeight() > context.getResources().getDimension(R.dimen.longitud_icon)) {
				title.measure(0, 0);
				TextView time = (TextView) view.findViewById(R.id.idInicial);
				time.measure(0, 0);

				float neededWidth = context.getResources().getDimension(R.dimen.longitud_icon) + Math.max(title.getMeasuredWidth(), time.getMeasuredWidth());

				if (neededWidth < view.getMeasuredWidth()) {
					icon.setVisibility(View.VISIBLE);				
				}
			}
			
			view.setOnLongClickListener(new DragStartListener());

		}

	}

	/**
	 * Fills with the event color by default and with a blue gradient when pressed or selected. A
	 * view both pressed and selected gets the pressed gradient, because that state is listed
	 * first.
	 */
	StateListDrawable eventBackground(int color) {

		int opaco = color & 0xffffffff;

		int[] colores = { opaco, opaco };

		GradientDrawable defaultGD = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colores);
		defaultGD.setStroke(1, color & 0xff606060);
		defaultGD.setCornerRadius(1f);

		GradientDrawable hoverGD = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff127bbd, 0x991e90ff });
		hoverGD.setStroke(1, 0xaa242424);
		hoverGD.setCornerRadius(1f);

		GradientDrawable selGD = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xff127bbd, 0x991e90ff });
		selGD.setStroke(1, 0xaa242424);
		selGD.setCornerRadius(1f);

		StateListDrawable states = new StateListDrawable();

		states.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected }, defaultGD);
		states.addState(new int[] { android.R.attr.state_pressed }, hoverGD);
		states.addState(new int[] { android.R.attr.state_selected }, selGD);

		return states;
	}

	/**
	 * The first pass computes pixel bounds and a row per event recording which event holds each
	 * column when it starts. The second pass pads each cluster, the run from one single-column row
	 * to the next, to its widest row. The third pass finds each event's column and how many free
	 * columns it can span in every row that still holds it.
	 */
	void computeColumns(ArrayList<Elemento> events) {
		columnBounds.clear();

		ArrayList<ArrayList<Integer>> matrix = new ArrayList<ArrayList<Integer>>();
		ArrayList<Integer> lastRow = new ArrayList<Integer>();

		int i = 0;
		while (i < events.size()) {
			ArrayList<Integer> bounds = new ArrayList<Integer>();

			Elemento ev = events.get(i);

			int top = 0;
			int bottom = 0;

			// Events from an earlier day start at the top, zero-length events get one hour, and
			// events ending after this day reach the bottom. With hourHeight 60, 9:30 to 11:00
			// gives top 570 and bottom 660.
			if (ev.inicioDias == firstDay) {
				top = hourHeight * ev.inicioMins / 60;
			}

			if (ev.inicioDias == ev.finalDias && ev.inicioMins == ev.finalMins) {

				bottom = top + hourHeight;
			} else if (ev.finalDias == firstDay) {

				bottom = hourHeight * ev.finalMins / 60;

			} else {

				bottom = hourHeight * 24;

			}

			bounds.add(top);
			bounds.add(bottom);
			columnBounds.add(bounds);

			ArrayList<Integer> row = new ArrayList<Integer>();

			Boolean inXRow = false;

			// A column is free when it holds -1 or its event's bottom is at or above this top.
			// Only the first free column takes i, so each row holds i exactly once.
			for (int column = 0; column < lastRow.size(); column++) {

				if (lastRow.get(column) != -1) {

					if (columnBounds.get(lastRow.get(column)).get(1) > columnBounds.get(i).get(0)) {
						row.add(lastRow.get(column));
					} else {

						if (!inXRow) {
							inXRow = true;
							row.add(i);
						} else {
							row.add(-1);
						}
					}
				} else {

					if (!inXRow) {
						inXRow = true;
						row.add(i);
					} else {
						row.add(-1);
					}
				}
			}

			// No column was free, so i opens a new one.
			if (!inXRow) {
				inXRow = true;
				row.add(i);
			}

			if (maxColumns < row.size()) {
				maxColumns = row.size();
			}

			matrix.add(row);
			lastRow = row;

			i++;
		}

		// Stops at i at the latest, since every row contains it.
		for (int i2 = 0; i2 < matrix.size(); i2++) {
			ArrayList<Integer> row = matrix.get(i2);
			for (int j = row.size() - 1; row.get(j) == -1; j--) {
				row.remove(j);
			}
		}

		// Expandir columnas cuando tiene espacio

		for (int i2 = 0; i2 < matrix.size(); i2++) {

			// Example: A 9:00-11:00, B 10:00-12:00 and C 11:30-12:30 give rows [0], [0,1], [2,1].
			// The cluster starts at [0], which is padded to [0,-1].
			if (matrix.get(i2).size() == 1) {

				int maxWidthA = 1;
				int j = i2 + 1;

				while (j < matrix.size() && matrix.get(j).size() != 1) {

					maxWidthA = maxWidthA < matrix.get(j).size() ? matrix.get(j).size() : maxWidthA;

					j++;
				}

				for (int j2 = i2; j2 < j; j2++) {

					for (int ii = matrix.get(j2).size(); ii < maxWidthA; ii++) {

						matrix.get(j2).add(-1);

					}
				}

			}

		}

		// Medir anchos
		for (int i2 = 0; i2 < matrix.size(); i2++) {
			ArrayList<Integer> row = matrix.get(i2);

			int totalWidth = row.size();
			int start = row.indexOf(i2);

			int width = 1;

			// A gets span 2 from its own row, but row [0,1] still holds A with nothing free after
			// it, so A narrows to 1. B takes column 1 and C column 0, each spanning 1 of 2.
			while (start + width < row.size() && row.get(start + width) == -1) {
				width++;
			}

			for (int j = 1; matrix.size() > i2 + j && matrix.get(i2 + j).contains(i2); j++) {

				int nextWidth = 1;

				ArrayList<Integer> tmp = matrix.get(i2 + j);

				while (tmp.size() > start + nextWidth && tmp.get(start + nextWidth) == -1) {

					nextWidth++;
				}

				if (width > nextWidth) {
					width = nextWidth;
				}

			}

			columnBounds.get(i2).add(start);
			columnBounds.get(i2).add(width);
			columnBounds.get(i2).add(totalWidth);

		}
	}
}
