package com.valtaren.calephant;

import java.util.Calendar;

import android.view.View;

/**
 * What the views, adapters and dialogs of the main screen ask of their host activity.
 * The names follow the call sites; each comment says what the caller needs.
 */
public interface EventActionListener {
	/** Tap on a week number: show that week. */
	void goToDate(Calendar date);
	/** Tap on a grey day of the previous or next month: go to that month. */
	void showWeek(Calendar date);
	/** A day was selected in a month grid. */
	void goToDay(int day);
	/** Reload the selected day's list. */
	void refreshAgenda();
	/** Open the day view at that day. */
	void openDay(int day);
	/** List the events of that day under the month grid. */
	void removeEvent(int day);
	/** Long-press on a day of the compact month: open the full month. */
	void showMonth(int day);
	/** Tap on empty space: clear the selected event. */
	void onDayClicked();
	/** True when a long-press on an empty slot must not offer a new event. */
	boolean isMonthView();
	/** Long-press on an empty slot of a timeline: offer a new event there. */
	void showActionMenu(View anchor, DayTimelineLayout layout);
	/** Tap on an event view (its tag is the Elemento): show its details. */
	void select(View eventView);
	/** Vertical scroll offset of a week (1) or day (3) page. */
	void moveEvent(int scrollY, int viewType);
	/** New pinch zoom of a week (1) or day (3) page. */
	void scrollTo(float scale, int viewType);
	/** Scroll offset in pixels that a page takes when it resumes. */
	int getCurrentDay();
	/** An event view was dropped on that day and minute: confirm and store the move. */
	void showPopup(View dropped, int day, int minuteOfDay);
	/** New event on that day at that minute (-1 = now). */
	void addEvent(int day, int minuteOfDay);
	/** Open the editor on that event. */
	void editEvent(Elemento event);
	/** Ask, then delete that event. */
	void deleteEvent(Elemento event);
	/** Drawer header and accounts row: open the accounts screen. */
	void showToday();
	/** After every drawer row: close the drawer. */
	void openSearch();
	/** Drawer "Premium Shop" row: open the shop. */
	void undoAction();
	/** Drawer "show/hide" row: choose the event types shown. */
	void refreshView();
	/** Drawer "Feedback" row: open the feedback screen. */
	void closeDialog();
	/** Drawer "Settings" row: open the settings. */
	void showSettings();
}
