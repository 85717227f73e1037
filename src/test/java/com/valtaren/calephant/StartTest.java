package com.valtaren.calephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.android.providers.calendar.CalendarProvider;
import com.valtaren.calephant.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The start: MainActivity as the launcher starts it, on the compact month view. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** A loopback port nothing listens on: the weather fetch of a start reaches no outside host. */
	static final String NO_SERVER = "http://127.0.0.1:1";

	/** Points both weather service settings at a server such as the stand-in weather.WeatherServer. */
	static void pointWeatherAt(String server) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("weather_ip_url", server + "/json")
				.putString("weather_forecast_url", server + "/free/v2/weather.ashx").commit();
	}

	static MainActivity launch() {
		return launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valtaren.calephant"));
	}

	/** Starts MainActivity with this intent; the month loads run at once, not on a pool thread. */
	static MainActivity launch(Intent intent) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		if (!PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).contains("weather_ip_url"))
			pointWeatherAt(NO_SERVER);
		MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
		idle();
		return activity;
	}

	/** Runs the main looper; the month's background loads run at once (see launch). */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page shown by a month pager (MainActivity.monthPager or fullMonthPager). */
	static View currentMonthPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (Integer.valueOf(pager.getCurrentItem()).equals(pager.getChildAt(i).getTag()))
				return pager.getChildAt(i);
		return null;
	}

	static Elemento event(String title, int day) {
		Elemento e = new Elemento();
		e.asunto = title;
		e.inicioDias = day;
		e.finalDias = day;
		e.inicioMins = 600;
		e.finalMins = 660;
		return e;
	}

	static EventRepository store() {
		return ((AppClass) RuntimeEnvironment.getApplication()).getStore();
	}

	/** Stores the event as the app does and returns the stored row. */
	static Elemento stored(Elemento e) {
		store().insertEvent(e);
		return instance(e.asunto, e.inicioDias);
	}

	static Elemento stored(String title, int day) {
		return stored(event(title, day));
	}

	/** The event with that title among the day's events, the app's own and the chosen calendars'. */
	static Elemento instance(String title, int day) {
		for (Elemento e : store().getEventsForDay(day))
			if (e.asunto.equals(title))
				return e;
		return null;
	}

	static ArrayList<String> titles(int day) {
		ArrayList<String> titles = new ArrayList<String>();
		for (Elemento e : store().getEventsForDay(day))
			titles.add(e.asunto);
		return titles;
	}

	/**
	 * Registers the phone's calendar provider stand-in, grants the calendar permissions and puts in
	 * two calendars, Work (id 1, writable) and Team (id 2, read-only), with Standup (Work, daily at
	 * 9:00 for ten days from three days ago), Review (Work, today 14:00-15:00, a 15-minute reminder
	 * and an attendee) and Launch (Team, today 11:00-12:00).
	 */
	static ContentResolver deviceCalendars() {
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
				Manifest.permission.WRITE_CALENDAR);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		insert(cr, "calendars", "calendar_displayName", "Work", "ownerAccount", "work@example.com", "account_name",
				"me@example.com", "calendar_color", 0xFF3050C0, "calendar_access_level", 700);
		insert(cr, "calendars", "calendar_displayName", "Team", "ownerAccount", "team@example.com", "account_name",
				"team@example.com", "calendar_color", 0xFFC03030, "calendar_access_level", 200);
		Calendar day = Calendar.getInstance();
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 9, 0, 0);
		day.set(Calendar.MILLISECOND, 0);
		long nine = day.getTimeInMillis();
		insert(cr, "events", "calendar_id", 1, "title", "Standup", "dtstart", nine - 3 * 86400000L, "duration", "P1800S",
				"rrule", "FREQ=DAILY;COUNT=10;WKST=SU", "eventTimezone", day.getTimeZone().getID());
		insert(cr, "events", "calendar_id", 1, "title", "Review", "dtstart", nine + 5 * 3600000L, "dtend",
				nine + 6 * 3600000L, "hasAlarm", 1, "hasAttendeeData", 1);
		insert(cr, "reminders", "event_id", 2, "method", 1, "minutes", 15);
		insert(cr, "attendees", "event_id", 2, "attendeeName", "Ana", "attendeeEmail", "ana@example.com",
				"attendeeRelationship", 1);
		insert(cr, "events", "calendar_id", 2, "title", "Launch", "dtstart", nine + 2 * 3600000L, "dtend",
				nine + 3 * 3600000L);
		return cr;
	}

	static long insert(ContentResolver cr, String table, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return android.content.ContentUris.parseId(cr.insert(android.net.Uri.parse("content://com.android.calendar/" + table), values));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
	public void opensOnThisMonthAndListsTodaysEventsInRowsAsTallAsTheirText() {
		Calendar now = Calendar.getInstance();
		int today = CalendarUtils.daysSinceEpoch(now);
		stored("Dentist", today);

		MainActivity activity = launch();
		assertEquals(CalendarUtils.monthOfEpoch(now), activity.monthPager.getCurrentItem());
		assertTrue(currentMonthPage(activity.monthPager).findViewWithTag(today).isSelected());
		ListView list = (ListView) activity.findViewById(R.id.month_day_list);
		assertEquals("Dentist", ((Elemento) list.getAdapter().getItem(0)).asunto);
		View row = list.getChildAt(0);
		View texts = (View) row.findViewById(R.id.idAsunto).getParent();
		assertTrue(row.getHeight() + " px for " + texts.getHeight(), row.getHeight() < 2 * texts.getHeight());
	}
}
