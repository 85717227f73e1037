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
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.valtaren.calephant.util.CalendarUtils;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	static View currentMonthPage(MainActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.month_pager);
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
	public void opensOnThisMonthWithTodayMarkedAndEventsCounted() {
		Calendar now = Calendar.getInstance();
		int today = CalendarUtils.daysSinceEpoch(now);
		int first = today - now.get(Calendar.DAY_OF_MONTH) + 1;
		int other = first == today ? today + 1 : first;
		EventRepository store = ((AppClass) RuntimeEnvironment.getApplication()).getStore();
		store.insertEvent(event("Dentist", today));
		store.insertEvent(event("Meeting", other));

		MainActivity activity = launch();
		View page = currentMonthPage(activity);
		assertEquals(CalendarUtils.monthOfEpoch(now), ((ViewPager) activity.findViewById(R.id.month_pager)).getCurrentItem());
		View todayCell = page.findViewWithTag(today);
		assertTrue(todayCell.isSelected());
		assertEquals("1", ((TextView) todayCell.findViewById(R.id.marcador2)).getText().toString());
		View otherCell = page.findViewWithTag(other);
		assertEquals("1", ((TextView) otherCell.findViewById(R.id.marcador2)).getText().toString());

		otherCell.performClick();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.month_day_list);
		Elemento shown = (Elemento) list.getAdapter().getItem(0);
		assertEquals("Meeting", shown.asunto);
		assertEquals(1, list.getAdapter().getCount());
	}
}
