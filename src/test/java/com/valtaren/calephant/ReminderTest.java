/*
 * Checks how reminders are armed, delivered and sounded by moving the default time zone so the
 * app's wall clock lands on chosen minutes, then firing the shadow AlarmManager's pending alarms
 * and reading the posted notifications or the started popup. Events carry reminder codes such as
 * N.30, A.15 and P.45; the asserted times show the number is minutes before the start, and the
 * letter picks notification, insistent alarm or popup, stored as types 0, 1 and 2. at() reads the
 * same default zone as the app, so its values are compared after setClock has moved the clock, and
 * tearDown puts the saved zone back after each test.
 */
package com.valtaren.calephant;

import static com.valtaren.calephant.StartTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetSettings;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Reminders: arming, the three kinds, quiet hours, the daily agenda and repeating events. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	Application app;
	/**
	 * The app's event repository; storing, changing or deleting an event through it rearms the
	 * event alarm, as the first test shows.
	 */
	EventRepository store;
	/**
	 * Default zone saved before setClock replaces it.
	 */
	TimeZone zone;
	/**
	 * The first Wednesday on or after today, as a day count.
	 */
	int wednesday;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		store = ((AppClass) app).getStore();
		zone = TimeZone.getDefault();
		int today = CalendarUtils.daysSinceEpoch(Calendar.getInstance());
		// Day 0, 1973-01-01, was a Monday.
		wednesday = today + Math.floorMod(2 - today, 7);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Sets the wall clock the app reads (Calendar.getInstance) to the start of a day's minute, by the
	 * default zone's offset. The zone's id keeps that time of day for DateUtils, though not the date.
	 */
	static void setClock(int day, int minute) {
		long wall = (day * 1440L + minute) * 60000 + 94694400000L; // 1973-01-01 UTC
		// offset is the target minus now, rounded up to whole minutes by floorDiv with 59999
		// added, so now plus offset is the target or less than a minute past it. Example: a target
		// 90.5 minutes behind now gives -90 minutes, and m = floorMod(-90, 1440) = 1350 names the
		// zone GMT+22:30.
		long offset = Math.floorDiv(wall - System.currentTimeMillis() + 59999, 60000) * 60000;
		int m = (int) Math.floorMod(offset / 60000, 1440L);
		TimeZone.setDefault(new SimpleTimeZone((int) offset, String.format("GMT+%02d:%02d", m / 60, m % 60)));
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns the first scheduled alarm whose pending intent carries the action, or null when none
	 * is armed.
	 */
	ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : alarms().getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	/**
	 * Millis of that day and minute in the current default zone, so it matches an alarm only while
	 * the zone it was armed in is still set.
	 */
	long at(int day, int minute) {
		return CalendarUtils.calendarForDayAtMinute(day, minute).getTimeInMillis();
	}

	/**
	 * Moves the clock on to the alarm's day and minute and delivers its broadcast. (Moving the zone
	 * shifts alarms already set, so their times are checked before the clock moves.)
	 */
	void fire(String action, int day, int minute) {
		setClock(day, minute);
		// The action must already be armed; fireAlarm is given whatever alarm() returns.
		alarms().fireAlarm(alarm(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * The event a notification opens, read from its content intent's elemento extra.
	 */
	static Elemento shown(Notification n) {
		return (Elemento) shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("elemento");
	}

	/**
	 * Builds a one-hour event at the given minute with the reminder code and sound field given.
	 */
	static Elemento event(String title, int day, int minute, String alarm, String sound) {
		Elemento e = StartTest.event(title, day);
		e.inicioMins = minute;
		e.finalMins = minute + 60;
		e.alarmas = alarm;
		e.sound = sound;
		return e;
	}

	/**
	 * Writes with commit so the app reads the value at once; any value not Boolean or Integer is
	 * cast to String.
	 */
	void pref(String key, Object value) {
		if (value instanceof Boolean)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		else if (value instanceof Integer)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, (Integer) value).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
	}

	@Test
	public void armsTheNextReminderAfterEachChangeAndAtEachStart() {
		// The three daily alarms are armed once the app exists, before any event is stored.
		assertNotNull(alarm(AlarmReceiver.ACTION_DAILY));
		assertNotNull(alarm(AlarmReceiver.ACTION_REFRESH));
		assertNotNull(alarm(AlarmReceiver.ACTION_REMINDER));
		int d = wednesday;
		setClock(d, 600);
		// Only today's reminder is armed: Dentist at 660 with N.30 gives 630, while tomorrow's
		// waits for the daily alarm.
		Elemento e = stored(event("Dentist", d, 660, "N.30", ""));
		stored(event("Tomorrow", d + 1, 600, "N.30", ""));
		assertEquals(at(d, 630), alarm(AlarmReceiver.ACTION_EVENT).triggerAtTime);
		e.alarmas = "N.45";
		store.updateEvent(e, e.id);
		assertEquals(at(d, 615), alarm(AlarmReceiver.ACTION_EVENT).triggerAtTime);
		store.deleteEvent(e.id);
		// Deleting the day's only event leaves no event alarm.
		assertNull(alarm(AlarmReceiver.ACTION_EVENT));

		// After a boot the daily alarm sits 5 seconds past the next midnight, the refresh at
		// midnight and the agenda reminder at 22:00 today.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(at(d + 1, 0) + 5000, alarm(AlarmReceiver.ACTION_DAILY).triggerAtTime);
		assertEquals(at(d + 1, 0), alarm(AlarmReceiver.ACTION_REFRESH).triggerAtTime);
		assertEquals(at(d, 22 * 60), alarm(AlarmReceiver.ACTION_REMINDER).triggerAtTime);

		// Broadcasts sent so far are skipped so only those caused by the refresh are searched.
		int sent = shadowOf(app).getBroadcastIntents().size();
		fire(AlarmReceiver.ACTION_REFRESH, d + 1, 0);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().skip(sent)
				.anyMatch(i -> "com.valtaren.calephant.actualizarpantalla".equals(i.getAction())));
		// The refresh rearms itself for the following midnight.
		assertEquals(at(d + 2, 0), alarm(AlarmReceiver.ACTION_REFRESH).triggerAtTime);
		fire(AlarmReceiver.ACTION_DAILY, d + 1, 0);
		// The daily alarm armed the new day's reminders: Tomorrow at 600 with N.30 gives 570.
		assertEquals(at(d + 1, 570), alarm(AlarmReceiver.ACTION_EVENT).triggerAtTime);
	}

	@Test
	public void notificationReminderShowsTheEventAndOpensIt() {
		int d = wednesday;
		setClock(d, 600);
		Elemento e = event("Dentist", d, 660, "N.45", "");
		e.color = 0xFF3366CC;
		e.alarmas2 = "A.15";
		stored(e);

		// N.45 on an 11:00 event fires at 615; the notification carries the event's title, time
		// and color, and is not insistent.
		fire(AlarmReceiver.ACTION_EVENT, d, 615);
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("11:00"));
		assertEquals(0xFF3366CC, n.color);
		assertEquals(R.drawable.ic_stat_modelo2, n.getSmallIcon().getResId());
		assertEquals(0, n.flags & Notification.FLAG_INSISTENT);
		// The event's second reminder, A.15, is armed next, at 645.
		assertEquals(at(d, 645), alarm(AlarmReceiver.ACTION_EVENT).triggerAtTime);

		StartTest.pointWeatherAt(StartTest.NO_SERVER);
		// The notification's content intent opens the main screen on the event's day with its
		// detail dialog.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		StartTest.idle();
		EventDetailDialog detail = (EventDetailDialog) main.getSupportFragmentManager().findFragmentByTag("detail");
		assertEquals("Dentist", ((Elemento) detail.getArguments().getSerializable("elemento")).asunto);
		assertEquals(d, main.currentDay);
	}

	@Test
	public void alarmReminderIsInsistentWithTheAlarmSound() {
		setClock(wednesday, 600);
		// The part of the sound field after '|' is what the A kind plays; the notification is
		// insistent and uses that URI.
		stored(event("Train", wednesday, 660, "A.15", "|content://media/internal/audio/media/9"));
		fire(AlarmReceiver.ACTION_EVENT, wednesday, 645);
		Notification n = notifications().get(0);
		assertEquals("Train", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Notification.FLAG_INSISTENT, n.flags & Notification.FLAG_INSISTENT);
		assertEquals(Uri.parse("content://media/internal/audio/media/9"), n.sound);
	}

	@Test
	public void popupListsTheFiringEventsPlaysTheAlarmSoundAndStopsOrOpens() {
		Uri sound = Uri.parse("content://media/internal/audio/media/5");
		// The popup plays the alarm sound from this setting; registering media info lets the
		// player prepare that URI.
		pref("sonido_alarm", sound.toString());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo());
		int d = wednesday;
		setClock(d, 600);
		stored(event("Call", d, 660, "P.45", ""));
		stored(event("Pills", d, 690, "P.30", ""));
		// Call's P.45 fires at 615 and starts the popup; Pills' P.30 fires at 660 and is delivered
		// to the same popup as a new intent, so its list holds both.
		fire(AlarmReceiver.ACTION_EVENT, d, 615);
		Intent first = shadowOf(app).getNextStartedActivity();
		ActivityController<PopupHelper> popup = Robolectric.buildActivity(PopupHelper.class, first).setup();
		AlarmDialogFragment dialog = popup.get().alertFragment;
		assertTrue(dialog.alarmPlayer.isPlaying());
		assertEquals(sound, shadowOf(dialog.alarmPlayer).getSourceUri());
		fire(AlarmReceiver.ACTION_EVENT, d, 660);
		popup.newIntent(shadowOf(app).getNextStartedActivity());
		assertEquals(2, dialog.eventList.getAdapter().getCount());

		// The view button opens the main screen on the first listed event and finishes the popup.
		dialog.getView().findViewById(R.id.idVer).performClick();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("Call", ((Elemento) view.getSerializableExtra("elemento")).asunto);
		assertTrue(popup.get().isFinishing());

		// A fresh popup from the first intent: the stop button finishes it and releases the player
		// to null.
		popup = Robolectric.buildActivity(PopupHelper.class, first).setup();
		dialog = popup.get().alertFragment;
		dialog.getView().findViewById(R.id.idParar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popup.get().isFinishing());
		assertNull(dialog.alarmPlayer);
	}

	@Test
	public void popupPlaysTheBuiltInSoundWhenTheEventsSoundCannotBeOpened() {
		Uri gone = Uri.parse("content://media/internal/audio/media/6");
		// The event's own sound throws on open, so the popup falls back to the bundled fadein
		// resource.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("deleted"));
		DataSource fadein = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.fadein);
		ShadowMediaPlayer.addMediaInfo(fadein, new ShadowMediaPlayer.MediaInfo());
		setClock(wednesday, 600);
		stored(event("Call", wednesday, 660, "P.45", "|" + gone));
		fire(AlarmReceiver.ACTION_EVENT, wednesday, 615);
		AlarmDialogFragment dialog = Robolectric.buildActivity(PopupHelper.class, shadowOf(app).getNextStartedActivity())
				.setup().get().alertFragment;
		assertEquals("Call", ((Elemento) dialog.eventList.getAdapter().getItem(0)).asunto);
		assertTrue(dialog.alarmPlayer.isPlaying());
		assertEquals(fadein, shadowOf(dialog.alarmPlayer).getDataSource());
	}

	@Test
	public void quietHoursVibrateWithoutSound() {
		pref("quiet_hours", true);
		pref("quiet_start", 22 * 60);
		pref("quiet_end", 7 * 60);
		setClock(wednesday, 21 * 60);
		// A 22:15 event with N.15 fires at 22:00, the first quiet minute, so it vibrates with no
		// sound.
		stored(event("Late", wednesday, 22 * 60 + 15, "N.15", ""));
		fire(AlarmReceiver.ACTION_EVENT, wednesday, 1320);
		Notification n = notifications().get(0);
		assertNull(n.sound);
		assertNotNull(n.vibrate);
	}

	@Test
	public void quietHoursRunFromTheStartMinuteToTheEndMinute() {
		pref("quiet_hours", true);
		// start, end, now, quiet
		int[][] cases = { { 1320, 420, 1319, 0 }, { 1320, 420, 1320, 1 }, { 1320, 420, 0, 1 }, { 1320, 420, 419, 1 },
				{ 1320, 420, 420, 0 }, { 60, 120, 59, 0 }, { 60, 120, 60, 1 }, { 60, 120, 119, 1 }, { 60, 120, 120, 0 } };
		// The start minute is quiet and the end minute is not; when start is after end the span
		// wraps midnight, so 0 and 419 are quiet for 1320 to 420.
		for (int[] c : cases) {
			pref("quiet_start", c[0]);
			pref("quiet_end", c[1]);
			setClock(wednesday, c[2]);
			assertEquals(c[0] + "-" + c[1] + " at " + c[2], c[3] == 1, CalendarUtils.isQuietHour(app));
		}
	}

	@Test
	public void dailyReminderListsTheDaysEventsAtTheHourSetInSettings() {
		int d = wednesday;
		setClock(d, 600);
		stored(event("Standup", d + 1, 570, "", ""));
		stored(event("Lunch", d + 1, 780, "", ""));
		// Setting the hour through the preference screen rearms the agenda at once: with the clock
		// at 10:00, 8 o'clock falls tomorrow.
		OpcionesActivity settings = Robolectric.buildActivity(OpcionesActivity.class).setup().get();
		((ListPreference) settings.findPreference("remind_hour")).setValue("8");
		assertEquals(at(d + 1, 480), alarm(AlarmReceiver.ACTION_REMINDER).triggerAtTime);
		// Firing lists the day's titles in start order and rearms the next day at the same hour.
		fire(AlarmReceiver.ACTION_REMINDER, d + 1, 480);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(AlarmReceiver.AGENDA_NOTIFICATION_ID);
		assertEquals("Standup, Lunch", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(at(d + 2, 480), alarm(AlarmReceiver.ACTION_REMINDER).triggerAtTime);
	}

	@Test
	public void dailyReminderKeepsToTheDaysOfTheRemindSetting() {
		// Thursday to Monday, for settings 0 every day, 1 Sunday-Thursday, 2 Monday-Friday, 3 never.
		String[] expected = { "11111", "10011", "11001", "00000" };
		for (int r = 0; r < 4; r++) {
			pref("remind", "" + r);
			for (int k = 0; k < 5; k++) {
				setClock(wednesday + 1 + k, 600);
				// shouldRemind is asked at 10:00 of each day from Thursday to Monday, for every
				// remind setting.
				assertEquals(r + "/" + k, expected[r].charAt(k) == '1', new WidgetSettings().shouldRemind(app));
			}
		}
	}

	@Test
	public void eachOccurrenceOfARepeatingEventRemindsOnItsOwnDay() {
		int d = wednesday;
		setClock(d, 600);
		// N.1455 is 24 hours 15 minutes ahead, so an 11:00 occurrence reminds at 10:45 the day
		// before: firing on day d shows the occurrence of d + 1.
		Elemento e = event("Gym", d - 3, 660, "N.1455", "");
		e.repeticiones = "EVERYDAY";
		stored(e);
		for (int day = d; day <= d + 1; day++) {
			// Later days need the daily alarm first, since it arms each day's reminders.
			if (day > d)
				fire(AlarmReceiver.ACTION_DAILY, day, 0);
			fire(AlarmReceiver.ACTION_EVENT, day, 645);
			Notification n = notifications().get(0);
			assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Tomorrow at"));
			assertEquals(day + 1, shown(n).inicioDias);
		}
	}

	/**
	 * First alarm record stored for the day whose event has the title, or null.
	 */
	EventRecord reminder(int day, String title) {
		for (EventRecord r : store.getAlarmsForDay(day))
			if (store.getEventById(r.eventId).asunto.equals(title))
				return r;
		return null;
	}

	void assertReminder(int day, int minute, String title, int eventDay, int type) {
		EventRecord r = reminder(day, title);
		assertEquals(title, minute, r.startMinute);
		assertEquals(title, eventDay, r.eventStartDay);
		assertEquals(title, type, r.type);
	}

	@Test
	public void reminderMinuteCrossesMidnightForEachRepeatKind() {
		setClock(wednesday, 600);
		// A Wednesday, the second of its month.
		int s = CalendarUtils.daysSinceEpoch(new GregorianCalendar(2027, 2, 10));
		// Reminders before 00:30 fall on earlier days: 30 - 60 = -30 is 1410 the day before, 30 -
		// 1500 = -1470 is 1410 two days before, and 30 - 4290 = -4260 is 60 three days before.
		Elemento once = event("once", s, 30, "N.60", "");
		once.alarmas2 = "A.1500";
		once.alarmas3 = "P.4290";
		stored(once);
		assertReminder(s - 1, 1410, "once", s, 0);
		assertReminder(s - 2, 1410, "once", s, 1);
		assertReminder(s - 3, 60, "once", s, 2);

		// For each kind, next holds the occurrence after s (12 March, 17 March, 12 March, 10
		// April, 14 April, 10 March 2028); its 23:30 reminder sits on the day before it, with none
		// on the day itself.
		String[] kinds = { "EVERYDAY.2", "DAYOFWEEK", "LISTOFWEEK", "DAYOFMONTH", "WEEKOFMONTH", "YEAR" };
		int[] starts = { 0, Calendar.WEDNESDAY, 35, 10, 2, 10 };
		int[][] next = { { 2027, 2, 12 }, { 2027, 2, 17 }, { 2027, 2, 12 }, { 2027, 3, 10 }, { 2027, 3, 14 }, { 2028, 2, 10 } };
		for (int k = 0; k < kinds.length; k++) {
			Elemento e = event(kinds[k], s, 30, "N.60", "");
			e.repeticiones = kinds[k];
			e.inicio_repeticiones = starts[k];
			e.final_repeticiones = 2;
			stored(e);
			int x = CalendarUtils.daysSinceEpoch(new GregorianCalendar(next[k][0], next[k][1], next[k][2]));
			assertReminder(x - 1, 1410, kinds[k], x, 0);
			assertNull(kinds[k], reminder(x, kinds[k]));
		}
	}

	/**
	 * Posts the event's notification in the mode given and returns the sound of the first
	 * notification the manager lists.
	 */
	String sound(Elemento e, int mode) {
		ElementoNotifier.showElementoNotification(app, e, mode);
		return notifications().get(0).sound.toString();
	}

	@Test
	public void reminderSoundFallsBackFromTheEventToTheSettingToTheSystem() {
		// The event's sound field gives its first URI for mode 0; once empty, mode 0 uses the
		// system notification default and mode 1 the bundled fadein, until the two sound settings
		// override them.
		Elemento e = event("Tea", wednesday, 600, "", "content://media/internal/audio/media/3|content://media/internal/audio/media/4");
		assertEquals("content://media/internal/audio/media/3", sound(e, 0));
		e.sound = "";
		assertEquals("content://settings/system/notification_sound", sound(e, 0));
		assertEquals("android.resource://com.valtaren.calephant/raw/fadein", sound(e, 1));
		pref("sonido_alerta", "content://media/internal/audio/media/7");
		pref("sonido_alarm", "content://media/internal/audio/media/8");
		assertEquals("content://media/internal/audio/media/7", sound(e, 0));
		assertEquals("content://media/internal/audio/media/8", sound(e, 1));
	}
}
