/*
 * Shows one day as a scrollable, zoomable hour timeline. The page index from the fragment
 * arguments counts days from 1 January 1973, which is also the day zero the drag code adds offsets
 * to. refreshEvents loads that day's events from the application's repository, splits them into
 * long and timed events, renders both and places a current-time marker when the page is today.
 * Pinch gestures change a shared zoom factor, which is clamped, saved under the "scale" preference
 * and passed to the host for neighbouring pages. Dropping a dragged event view snaps it to a
 * five-minute slot and hands the move to the host.
 */
package com.valtaren.calephant;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.commonlibs.ObservableScrollView;
import com.valtaren.commonlibs.ScrollViewListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

//---Fragment for the day view---
public class DayFragment extends android.support.v4.app.Fragment implements ScrollViewListener {
	/**
	 * Day offset of this page, read from the "current_page" argument and compared with
	 * CalendarUtils.daysSinceEpoch to detect today.
	 */
	private int pageIndex;
	/**
	 * Events are rendered into this container, which also carries the page index as its tag and is
	 * the drop target for dragged views.
	 */
	RelativeLayout parentLayout;
	TextView dayNameView;
	EventActionListener host;
	/**
	 * A new one is built on each refreshEvents, and applyScale forwards zoom to it only once it
	 * exists.
	 */
	DayTimelineLayout eventLayout;
	ObservableScrollView scrollView;
	Boolean viewCreated = false;
	Boolean visibleToUser = false;
	TextView countView;
	RelativeLayout scalableLayout;
	RelativeLayout longEventsLayout;
	SharedPreferences preferences;

	View timeMarker;
	/**
	 * Margin for the time indicator.
	 */
	int markerOffset;
	/**
	 * Height of each hour in pixels.
	 */
	private int hourHeight;
	float screenHeight;
	float screenWidth;
	/**
	 * Cumulative zoom, loaded from the "scale" preference in onCreateView and kept between 0.75
	 * and 2.5 by onScaleChanged.
	 */
	float scale = 1.0f;
	/**
	 * Toast for displaying time while dragging.
	 */
	Toast toast;
	/**
	 * List of scheduled events.
	 */
	ArrayList<Elemento> elements = new ArrayList<Elemento>();
	CalendarUtils calendarHelper = new CalendarUtils();

	/**
	 * For drops and drag moves, converts the touch y at the dragged view's centre into whole hours
	 * plus minutes rounded down to a multiple of five.
	 */
	class DragListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View view, DragEvent event) {
			switch (event.getAction()) {
				case DragEvent.ACTION_DROP:
					          // change location
					View viewdrag = (View) event.getLocalState();
					ViewGroup dragParent = (ViewGroup) viewdrag.getParent();
					dragParent.removeView(viewdrag);
					ViewGroup dest = (ViewGroup) view;
					dest.addView(viewdrag);
					viewdrag.setVisibility(View.VISIBLE);
					// Overwrites the shared hourHeight field with the hora4 dimension, so later
					// marker positioning in refreshEvents and applyScale also uses this value.
					hourHeight =
						getResources().getDimensionPixelSize(R.dimen.hora4);
					float currentScale =
						preferences.getFloat("scale", 1.0f);
					float ypos2 =
						event.getY() - viewdrag.getHeight() / 2;
					int horas2 =
						(int) (ypos2 / (hourHeight * currentScale));
					// Example with 120 px per scaled hour and ypos 250: horas2 is 2, and the 10 px
					// remainder gives 10*12/120 = 1 twelfth of an hour, so dist2 is 5 and the
					// start is 125 minutes.
					int dist2 =
						(int) ((int) (ypos2 % (hourHeight * currentScale)) * 12 /
							(hourHeight * currentScale)) *
							5; // round to 5 minutes
					// set position
					viewdrag.setY(hourHeight *
						currentScale *
						(horas2 * 60 + dist2) / 60);
					// The drop target's tag, set in onCreateView, is its page index and gives the
					// day the event lands on.
					int dragDay2 =
						Integer.parseInt(view.getTag().toString());
					host.confirmMove(viewdrag, dragDay2, dist2 + horas2 *
							60);
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					break;
				// Fires repeatedly during a drag and only shows the snapped time, using the one
				// reused toast.
				case DragEvent.ACTION_DRAG_LOCATION:
					View viewdrag3 = (View) event.getLocalState();
					hourHeight =
						getResources().getDimensionPixelSize(R.dimen.hora4);
					float currentScale3 =
						preferences.getFloat("scale", 1.0f);
					float ypos = event.getY() - viewdrag3.getHeight() / 2;
					int horas = (int) (ypos / (hourHeight * currentScale3));
					int dist = (int) (((int) (ypos % (hourHeight * currentScale3))) *
							12 / (hourHeight * currentScale3)) *
							5;   // round to 5 minutes
					int dragDay =
						Integer.parseInt(view.getTag().toString());
					DateFormatter formatter =
						new DateFormatter(getActivity());
					// A MINUTE value above 59 rolls over into hours because Calendar is lenient,
					// so 125 becomes 02:05 on the target day.
					Calendar cal = Calendar.getInstance();
					cal.clear();
					cal.set(1973, 0, 1, 0, 0, 0);
					cal.add(Calendar.DAY_OF_YEAR, dragDay);
					cal.set(Calendar.MINUTE, dist + horas * 60);
					toast.setText(formatter.formatHour(cal));
					toast.show();
					break;
			}
			// Returning true for every event keeps this view receiving the rest of the drag,
			// including the drop.
			return true;
		}
	}

	/**
	 * The inner catch prints failures from the repository or rendering. The outer catch reports
	 * earlier failures, such as in measureScreen or the application lookup, through showMessage.
	 */
	void refreshEvents() {
		try {
			measureScreen();
			AppClass app =
				(AppClass) getActivity().getApplicationContext();
			EventRepository repository = app.getStore();
			try {
				int dayOffset = pageIndex;
				SparseArray<ArrayList<Elemento>>
					arrayEvents =
					repository.getEventsBetween(dayOffset, dayOffset +
							1);
				// Index 0 holds the long events drawn into longEventsLayout, and index 1 holds the
				// timed events.
				ArrayList<SparseArray<ArrayList<Elemento>>>
					separatedEvents =
					repository.partitionEvents(arrayEvents);
				SparseArray<ArrayList<Elemento>> longEvents =
					separatedEvents.get(0);
				MiniEventLayout mini = new MiniEventLayout(getActivity());
				mini.populate(longEventsLayout, longEvents, dayOffset);
				SparseArray<ArrayList<Elemento>> sparseEvents =
					separatedEvents.get(1);
				ArrayList<Elemento> dayEvents =
					sparseEvents.get(dayOffset);
				// refresh event layout
				eventLayout =
					new DayTimelineLayout(getActivity(), parentLayout.getWidth(), screenHeight);
				// check whether we need to display the time mark
				Calendar currentDate = Calendar.getInstance();
				if (calendarHelper.daysSinceEpoch(currentDate) == dayOffset) {
					// calculate y coord
					int minuteOfDay = calendarHelper.minuteOfDay(currentDate);
					// Example: hourHeight 60, 10:30 (minute 630) and scale 1.5 give 945 px, less
					// markerOffset.
					float timePosition =
						(hourHeight * minuteOfDay * scale / 60) - markerOffset; // pos current time
					RelativeLayout.LayoutParams layoutParams =
						(RelativeLayout.LayoutParams) timeMarker.getLayoutParams();
					layoutParams.topMargin = (int) timePosition;
					timeMarker.setLayoutParams(layoutParams);
					timeMarker.setVisibility(View.VISIBLE);
				} else {
					timeMarker.setVisibility(View.GONE);
				}
				// Both branches render. Only the badge differs, and it counts the day's
				// unpartitioned list, long events included.
				if (dayEvents.size() == 0) {
					countView.setVisibility(View.GONE);
					eventLayout.render(parentLayout, dayOffset, dayEvents, scale);
				} else {
					// add events to layout
					countView.setText(arrayEvents.get(dayOffset).size() + "");
					countView.setVisibility(View.VISIBLE);
					eventLayout.render(parentLayout, dayOffset, dayEvents, scale);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			calendarHelper.showMessage(getActivity(), "pageday", "actualiza",
				e.getMessage());
		}
	}

	/**
	 * Repositions everything that depends on zoom, then stores scalex in scale.
	 */
	void applyScale(float scalex) {
		int height =
			getResources().getDimensionPixelSize(R.dimen.horas24);
		int heightHours = height / 24;
		RelativeLayout innerList =
			(RelativeLayout) scalableLayout.findViewById(R.id.listaHoras);
		// position or hide the current time mark
		Calendar currentDate = Calendar.getInstance();
		if (calendarHelper.daysSinceEpoch(currentDate) == pageIndex) {
			// calculate y coord
			int minuteOfDay = calendarHelper.minuteOfDay(currentDate);
			float timePosition =
				(hourHeight * minuteOfDay * scalex / 60) - markerOffset; // pos current time
			RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams) timeMarker.getLayoutParams();
			layoutParams.topMargin = (int) timePosition;
			timeMarker.setLayoutParams(layoutParams);
			timeMarker.setVisibility(View.VISIBLE);
		} else {
			timeMarker.setVisibility(View.GONE);
		}
		for (int i = 0; i < innerList.getChildCount(); i++) {
			View child = innerList.getChildAt(i);
			RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams) child.getLayoutParams();
			layoutParams.topMargin = (int) (scalex * heightHours * (i + 1));
			child.setLayoutParams(layoutParams);
		}
		RelativeLayout children =
			(RelativeLayout) scalableLayout.findViewById(R.id.numHoras);
		for (int i = 0; i < children.getChildCount(); i++) {
			View child = children.getChildAt(i);
			RelativeLayout.LayoutParams layoutParams =
				(RelativeLayout.LayoutParams) child.getLayoutParams();
			layoutParams.topMargin = (int) (scalex * heightHours * i);
			child.setLayoutParams(layoutParams);
		}
		parentLayout.getLayoutParams().height = (int) (height * scalex);
		if (eventLayout != null) {
			eventLayout.applyZoom(scalex);
		}
		scale = scalex;
	}

	public void scrollToOffset(int offset) {
		if (scrollView != null) {
			scrollView.scrollTo(0, offset);
		}
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView,
	              int x,
	              int y,
	              int oldx,
	              int oldy) {
		// Hands each vertical offset to the host, whose getTimelineScroll supplies the offset
		// onResume restores.
		host.saveTimelineScroll(y, 3);
	}

	@Override
	public void onScaleChanged(ObservableScrollView sender,
	              ScaleGestureDetector detector) {
		int height =
			getResources().getDimensionPixelSize(R.dimen.horas24);
		// The detector reports change since its last event, so factors 1.2 then 1.25 take 1.0 to
		// 1.5; a product of 3.0 is stored as 2.5.
		scale = scale * detector.getScaleFactor();
		Boolean limit = false;
		if (scale < 0.75f) {
			scale = 0.75f;
			limit = true;
		}
		if (scale > 2.5f) {
			scale = 2.5f;
			limit = true;
		}
		applyScale(scale);
		host.zoomNeighbourPages(scale, 3);
		// Set preferences
		SharedPreferences.Editor editor =
			PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit();
		// commit writes synchronously, so DragListener and onCreateView read back the new value.
		editor.putFloat("scale", scale);
		editor.commit();
	}

	void measureScreen() {
		WindowManager windowManager =
			getActivity().getWindowManager();
		Point size = new Point();
		// Display.getSize needs API 13, so older levels use getWidth and getHeight.
		if (Build.VERSION.SDK_INT < 13) {
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		} else {
			windowManager.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		screenWidth -=
			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				15,
				getResources()
					.getDisplayMetrics());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws ClassCastException unless the activity implements EventActionListener.
		host = (EventActionListener) getActivity();
		pageIndex =
			getArguments() != null ? getArguments().getInt("current_page") : 0;
		// size info
		hourHeight = getResources().getDimensionPixelSize(R.dimen.hora);
		toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
		// The int cast comes before the halving, so 27 px at 3x density gives 13.
		markerOffset =
			(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9,
				getResources().getDisplayMetrics()) / 2;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container,
	                         Bundle savedInstanceState) {
		final ViewGroup rootView =
			(ViewGroup) inflater.inflate(R.layout.fragment_day, container,
				false);
		preferences =
			PreferenceManager.getDefaultSharedPreferences(getActivity());
		parentLayout = (RelativeLayout) rootView.findViewById(R.id.padre);
		scrollView =
			(ObservableScrollView) rootView.findViewById(R.id.scroll);
		countView = (TextView) rootView.findViewById(R.id.marcador2);
		dayNameView = (TextView) rootView.findViewById(R.id.nombreDia);
		scrollView.setScrollViewListener(this);
		scalableLayout = (RelativeLayout) rootView.findViewById(R.id.escalable);
		timeMarker = rootView.findViewById(R.id.marcadorHora);
		longEventsLayout =
			(RelativeLayout) rootView.findViewById(R.id.idContenedorLargos);
		// apply scale
		scale = preferences.getFloat("scale", 1);
		// Runs only after scalableLayout, timeMarker and parentLayout are found, since applyScale
		// uses them.
		applyScale(scale);
		Bundle bundle = getArguments();
		ArrayList<String> arreglo =
			bundle != null ? bundle.getStringArrayList("hora12") : null;
		RelativeLayout children =
			(RelativeLayout) rootView.findViewById(R.id.numHoras);
		// On 12-hour devices label i takes entry i of "hora12", so that list needs an entry for
		// every child.
		for (int i = 0; i < children.getChildCount(); i++) {
			TextView child = (TextView) children.getChildAt(i);
			if (!DateFormat.is24HourFormat(getActivity())) {
				child.setText(arreglo.get(i));
			}
		}
		Calendar currentDate = Calendar.getInstance();
		calendarHelper.daysSinceEpoch(currentDate);
		Calendar epoch = new GregorianCalendar(1973, 0, 1, 0, 0, 0);
		epoch.add(Calendar.DAY_OF_YEAR, pageIndex);
		Locale lang = calendarHelper.getPreferredLocale(getActivity());
		SimpleDateFormat dayName =
			new SimpleDateFormat("EEEE dd", lang);
		String name = "" + dayName.format(epoch.getTime());
		dayNameView.setText(name);
		viewCreated = true;
		// handle drop of dragged event views
		parentLayout.setTag(pageIndex);
		// Drag and drop exists from API 11, so the listener is attached only when this flag is
		// true.
		if (this.getResources().getBoolean(R.bool.is_post_api_11)) {
			parentLayout.setOnDragListener(new DragListener());
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (scrollView != null) {
			// The scroll is posted to scrollView's queue so it runs on the UI thread after pending
			// layout. The value from getTimelineScroll is used as the y offset.
			new Thread(new Runnable() {
					@Override
					public void run() {
						scrollView.post(new Runnable() {
								@Override
								public void run() {
									try {
										scrollToOffset(host.getTimelineScroll());
									} catch (Exception e) {
										// Any exception while restoring the offset is shown
										// through showMessage instead of propagating on the UI
										// thread.
										calendarHelper.showMessage(getActivity(),
											"pageday", "scroll",
											e.getMessage());
									}
								}
							});
					}
				}).start();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		visibleToUser = isVisibleToUser;
	}
}
