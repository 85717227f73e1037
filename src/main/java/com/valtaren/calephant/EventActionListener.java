package com.valtaren.calephant;

import java.util.Calendar;

import android.view.View;

/**
 * What the views, adapters and dialogs of the main screen ask of their host activity.
 */
public interface EventActionListener {
	/** Tap on a week number: show that week. */
	void openWeek(Calendar date);
	/** Tap on a grey day of the previous or next month: go to that month. */
	void showDate(Calendar date);
	/** A day was selected in a month grid. */
	void goToDay(int day);
	/** Reload the selected day's list. */
	void refreshDayList();
	/** Open the day view at that day. */
	void openDay(int day);
	/** List the events of that day under the month grid. */
	void showDayEvents(int day);
	/** Long-press on a day of the compact month: open the full month. */
	void openFullMonth(int day);
	/** Tap on empty space: clear the selected event. */
	void clearSelection();
	/** True when a long-press on an empty slot must not offer a new event. */
	boolean isNewEventBlocked();
	/** Long-press on an empty slot of a timeline: offer a new event there. */
	void showActionMenu(View anchor, DayTimelineLayout layout);
	/** Tap on an event view (its tag is the Elemento): show its details. */
	void select(View eventView);
	/** Vertical scroll offset of a week (1) or day (3) page. */
	void saveTimelineScroll(int scrollY, int viewType);
	/** New pinch zoom of a week (1) or day (3) page. */
	void zoomNeighbourPages(float scale, int viewType);
	/** Scroll offset in pixels that a page takes when it resumes. */
	int getTimelineScroll();
	/** An event view was dropped on that day and minute: confirm and store the move. */
	void confirmMove(View dropped, int day, int minuteOfDay);
	/** New event on that day at that minute (-1 = now). */
	void addEvent(int day, int minuteOfDay);
	/** Open the editor on that event. */
	void editEvent(Elemento event);
	/** Ask, then delete that event. */
	void deleteEvent(Elemento event);
	/** Drawer header and accounts row: open the accounts screen. */
	void openAccounts();
	/** After every drawer row: close the drawer. */
	void closeDrawer();
	/** Drawer "Premium Shop" row: open the shop. */
	void openPremiumShop();
	/** Drawer "show/hide" row: choose the event types shown. */
	void chooseShownTypes();
	/** Drawer "Feedback" row: open the feedback screen. */
	void openFeedback();
	/** Drawer "Settings" row: open the settings. */
	void showSettings();
}
