/*
 * Supplies the six navigation choices (month, full month, week, agenda, day and day list) for a
 * spinner-style selector. The closed item shows a title and subtitle for the held date, and the
 * open list shows each view's name, a date summary and an icon. loadItems fills parallel arrays
 * indexed by position, and setCalendar rebuilds them and notifies observers. getCount uses
 * dropDownTitles' length, so every array must keep the same six entries in the same order.
 */
package com.valtaren.calephant;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaren.calephant.util.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

// Adapter for navigation
public class NavigationAdapter extends BaseAdapter {

	Context context;
	CalendarUtils calendarHelper = new CalendarUtils();

	// Properties of the list items and dropdown items
	String[] dropDownTitles;
	String[] dropDownSubtitles;
	String[] listTitles;
	String[] listSubtitles;
	Calendar calendar;
	int[] icons;

	LayoutInflater inflater;

	public NavigationAdapter(Context ctx, Calendar calendar) {
		context = ctx;
		this.calendar = calendar;
		// apply preferred language
		CalendarUtils.applyLocale(ctx);
		loadItems();
	}

	void loadItems() {
		Calendar cal = Calendar.getInstance();
		// A preference of "0" means the locale's own first weekday; any other value is used as a
		// Calendar day constant.
		String sFirstDay = PreferenceManager.getDefaultSharedPreferences(context).getString("dia_inicio", "0");
		int firstDay = Integer.parseInt(sFirstDay);
		if (firstDay == 0) {
			firstDay = cal.getFirstDayOfWeek();
		}
		Locale locale = calendarHelper.getPreferredLocale(context);
		SimpleDateFormat fullMonth = new SimpleDateFormat("MMMM", locale);
		locale = calendarHelper.getPreferredLocale(context);
		SimpleDateFormat shortMonth = new SimpleDateFormat("MMM", locale);
		locale = calendarHelper.getPreferredLocale(context);
		SimpleDateFormat fullDay = new SimpleDateFormat("EEEE", locale);
		// This also changes the caller's calendar object, because the adapter keeps the reference
		// it was given.
		calendar.setFirstDayOfWeek(firstDay);
		Calendar monday = (Calendar) calendar.clone();
		// Moves to the configured first day within the held week. With firstDay MONDAY and the
		// calendar on Wednesday 10, monday becomes Monday 8 and sunday, six days on, Sunday 14.
		monday.set(Calendar.DAY_OF_WEEK, firstDay);
		Calendar sunday = (Calendar) monday.clone();
		sunday.add(Calendar.DAY_OF_YEAR, 6);
		String mondayDate = monday.get(Calendar.DAY_OF_MONTH) + " " + shortMonth.format(monday.getTime());
		String sundayDate = sunday.get(Calendar.DAY_OF_MONTH) + " " + shortMonth.format(sunday.getTime());
		DateFormatter formatter = new DateFormatter(context);
		icons = new int[] {
			R.drawable.ic_nav1, // month
			R.drawable.ic_nav1, // full month
			R.drawable.ic_nav4, // week
			R.drawable.ic_nav3, // agenda
			R.drawable.ic_nav2, // day
			R.drawable.ic_nav3
		}; // day list
		listTitles = new String[] {
			fullMonth.format(calendar.getTime()), // month
			fullMonth.format(calendar.getTime()), // full month
			fullMonth.format(calendar.getTime()), // week
			formatter.formatFullDate(calendar), // agenda
			formatter.formatFullDate(calendar), // day
			formatter.formatFullDate(calendar), // day list
		};
		listSubtitles = new String[] {
			calendar.get(Calendar.YEAR) + "", // month
			calendar.get(Calendar.YEAR) + "", // full month
			context.getResources().getString(R.string.week_view) + " " + calendar.get(Calendar.WEEK_OF_YEAR) + "," + calendar.get(Calendar.YEAR), // week
			fullDay.format(calendar.getTime()), // agenda
			fullDay.format(calendar.getTime()), // day
			fullDay.format(calendar.getTime()), // day list
		};
		dropDownTitles = new String[] {
			context.getResources().getString(R.string.month_view), // month
			context.getResources().getString(R.string.fullmonthnavi), // full month
			context.getResources().getString(R.string.week_view), // week
			context.getResources().getString(R.string.agenda_view), // agenda
			context.getResources().getString(R.string.day_view), // day
			context.getResources().getString(R.string.daynavilist) // day list
		};
		dropDownSubtitles = new String[] {
			fullMonth.format(calendar.getTime()), // month
			fullMonth.format(calendar.getTime()), // full month
			formatter.formatTimeRange(monday, sunday),    // current week
			formatter.formatDate(calendar), // agenda
			formatter.formatDate(calendar), // day
			formatter.formatDate(calendar), // day list
		};
	}

	public void setCalendar(Calendar cal) {
		calendar = cal;
		loadItems();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dropDownTitles.length;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is given, and caches the inflater in the field.
		if (convertView == null) {
			inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.nav_dropdown_item, parent, false);
		}
		// Locate the list item views
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		title.setText(dropDownTitles[position]);
		subtitle.setText(dropDownSubtitles[position]);
		icon.setImageResource(icons[position]);
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		// Items are the view names, and item ids are simply the positions.
		return dropDownTitles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.nav_list_item, parent, false);
		}

		// Locate the list item views
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
		title.setText(listTitles[position]);
		subtitle.setText(listSubtitles[position]);
		return convertView;
	}
}
