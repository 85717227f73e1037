/*
 * Walks the settings screen and the password lock as a user would, running MainActivity,
 * OpcionesActivity and the password screens through ActivityController lifecycles in the order
 * Android uses when one screen starts another and when it closes. Screens the app starts are
 * caught from the shadow application's queue of started intents, which open() and asked() drain;
 * results reach the screen below through receiveResult before it resumes. Settings are changed by
 * clicking rows of the preference list and its dialogs, and checked through stored preferences,
 * summaries, scheduled alarms and what the month, week and lock screens show afterwards.
 */
package com.valtaren.calephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.valtaren.calephant.util.CalendarUtils;

import java.text.DateFormatSymbols;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings opened from the drawer's Settings row, and the password lock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final int today = CalendarUtils.daysSinceEpoch(Calendar.getInstance());
	/**
	 * Controller of the main screen from the latest start(); each start() replaces it.
	 */
	ActivityController<MainActivity> main;

	/**
	 * The app as the launcher starts it; the controller follows MainActivity through recreate().
	 * The weather fetch reaches no outside host.
	 */
	void start() {
		StartTest.pointWeatherAt(StartTest.NO_SERVER);
		// AsyncTasks run inline on the caller, so background loads finish within the idles that
		// follow.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		StartTest.idle();
	}

	/** The screen the other one started, run as Android does: it starts before the other one stops. */
	<T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
		Intent intent;
		// Drains started intents until one for the wanted class, dropping others; if that class
		// was never started the loop reaches a null intent and fails.
		do
			intent = shadowOf(app).getNextStartedActivity();
		while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
		// Pause, set up the new screen, then stop the old one; the lock tests depend on this
		// order, since a move within the app asks nothing while a stop and restart asks.
		from.pause();
		ActivityController<T> to = Robolectric.buildActivity(type, intent).setup();
		from.stop();
		StartTest.idle();
		return to;
	}

	/** Closes a finished screen: the one below comes back, with the result when it asked for one. */
	static void back(ActivityController<?> closing, ActivityController<?> below, boolean result) {
		// Only a screen that finished itself may be closed this way.
		assertTrue(closing.get().isFinishing());
		closing.pause();
		below.restart();
		if (result)
			shadowOf(below.get()).receiveResult(closing.get().getIntent(), shadowOf(closing.get()).getResultCode(),
					shadowOf(closing.get()).getResultIntent());
		below.resume();
		closing.stop().destroy();
		StartTest.idle();
	}

	/** Whether the lock's prompt was started since the last look. */
	boolean asked() {
		boolean asked = false;
		// Drains every started intent, so the next call only sees starts made after this one.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			asked |= i.getComponent() != null && i.getComponent().getClassName().equals(PasswordGet.class.getName());
		return asked;
	}

	ActivityController<OpcionesActivity> openSettings() {
		((android.support.v7.widget.RecyclerView) main.get().findViewById(R.id.drawer_list))
				.findViewHolderForAdapterPosition(7).itemView.performClick();
		return open(main, OpcionesActivity.class);
	}

	static void click(ActivityController<OpcionesActivity> settings, String key) {
		ListView list = settings.get().getListView();
		Preference pref = settings.get().findPreference(key);
		// Finds the preference's row by identity in the list adapter; the key must be on the
		// screen, or the search runs past the end.
		int i = 0;
		while (list.getAdapter().getItem(i) != pref)
			i++;
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		StartTest.idle();
	}

	/** Picks a row in a list setting's dialog. */
	static void choose(ActivityController<OpcionesActivity> settings, String key, int row) {
		click(settings, key);
		// The latest dialog is the one the click just opened.
		ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		StartTest.idle();
	}

	static CharSequence summary(ActivityController<OpcionesActivity> settings, String key) {
		return settings.get().findPreference(key).getSummary();
	}

	static void type(ActivityController<?> screen, int field, String text) {
		((EditText) screen.get().findViewById(field)).setText(text);
	}

	static void press(ActivityController<?> screen, int button) {
		// Asserts the button is enabled, so each press also checks that the screen's input rules
		// allow it.
		assertTrue(screen.get().findViewById(button).isEnabled());
		screen.get().findViewById(button).performClick();
		StartTest.idle();
	}

	void lockWith(String password, boolean enteredBefore) throws Exception {
		// Stores the password as its SHA-1 hex, the form the tests later find stored, and turns
		// the lock on.
		prefs.edit().putString("password", CalendarUtils.sha1Hex(password)).putBoolean("password_activate", true).commit();
		// Without enteredBefore the passwordnotused flag is left as it is, the case in which three
		// wrong answers switch the lock off.
		if (enteredBefore)
			prefs.edit().putBoolean("passwordnotused", false).commit();
	}

	/** Answers the prompt started over the main screen. */
	ActivityController<PasswordGet> unlock(String password) {
		ActivityController<PasswordGet> prompt = open(main, PasswordGet.class);
		type(prompt, R.id.idPass, password);
		press(prompt, R.id.idSend);
		return prompt;
	}

	/** A day's cell of a month page, once the page's background load has shown the day's events. */
	static View loadedCell(View page, int day) {
		View cell = page.findViewWithTag(day);
		// Idles up to 100 times until the event count field has text; a day with no events uses
		// all 100 and returns the cell unfilled.
		for (int i = 0; i < 100 && ((TextView) cell.findViewById(R.id.marcador2)).getText().length() == 0; i++)
			StartTest.idle();
		return cell;
	}

	/**
	 * Hour of day, in the default zone, at which the agenda reminder is armed; -1 when none is.
	 */
	int reminderHour() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (AlarmReceiver.ACTION_REMINDER.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				Calendar time = Calendar.getInstance();
				time.setTimeInMillis(alarm.getTriggerAtMs());
				return time.get(Calendar.HOUR_OF_DAY);
			}
		return -1;
	}

	@Test
	public void listsShowTheirEntryStoreTheValueAndTheMonthViewAppliesThem() {
		// Weather stored for today, so the month cell shows its icon before show_weather is
		// switched off.
		prefs.edit().putString("weather0", ";;;;;113").putInt("dayWeather", today).commit();
		((AppClass) app).getStore().insertEvent(StartTest.event("Dentist", today));
		start();
		View todayCell = loadedCell(StartTest.currentMonthPage(main.get().monthPager), today);
		assertEquals(View.VISIBLE, todayCell.findViewById(R.id.idWeather).getVisibility());
		ActivityController<OpcionesActivity> settings = openSettings();
		assertEquals("Default", summary(settings, "dia_inicio"));
		assertEquals(22, reminderHour());

		// Rows picked: the third language, Spanish by its summary, the third first-day entry, the
		// weather switch off, and hour row 7, which rearms the agenda at 7.
		choose(settings, "idiomas", 2);
		choose(settings, "dia_inicio", 2);
		click(settings, "show_weather");
		choose(settings, "remind_hour", 7);
		assertEquals("Español", summary(settings, "idiomas"));
		assertEquals(((ListPreference) settings.get().findPreference("dia_inicio")).getEntries()[2], summary(settings, "dia_inicio"));
		assertEquals(7, reminderHour());

		// Home finishes settings with a result; main then starts its header on Monday in Spanish,
		// keeps the event count and hides the weather.
		shadowOf(settings.get()).clickMenuItem(android.R.id.home);
		back(settings, main, true);
		ViewGroup header = (ViewGroup) main.get().findViewById(R.id.month_header);
		Locale spanish = new Locale("es");
		assertEquals(DateFormatSymbols.getInstance(spanish).getShortWeekdays()[Calendar.MONDAY].toUpperCase(spanish),
				((TextView) header.getChildAt(0)).getText().toString());
		todayCell = loadedCell(StartTest.currentMonthPage(main.get().monthPager), today);
		assertEquals("1", ((TextView) todayCell.findViewById(R.id.marcador2)).getText().toString());
		assertNotEquals(View.VISIBLE, todayCell.findViewById(R.id.idWeather).getVisibility());
	}

	@Test
	public void startPageFullMonthStyleAndClockFormatShowAtTheNextStart() {
		((AppClass) app).getStore().insertEvent(StartTest.event("Dentist", today));
		start();
		ActivityController<OpcionesActivity> settings = openSettings();
		// These three only take effect when the main screen is built again.
		choose(settings, "start_page", 1);
		choose(settings, "month_full_style", 0);
		choose(settings, "formato_hora", 2);
		assertEquals(app.getString(R.string.fullmonthnavi), summary(settings, "start_page"));
		assertEquals("Event count and weather", summary(settings, "month_full_style"));
		assertEquals("24-hour", summary(settings, "formato_hora"));

		shadowOf(settings.get()).clickMenuItem(android.R.id.home);
		back(settings, main, true);
		// A fresh start: the full month pager shows with counts, and the week view labels hours in
		// 24-hour form.
		start();
		MainActivity screen = main.get();
		assertEquals(View.VISIBLE, screen.fullMonthPager.getVisibility());
		View cell = loadedCell(StartTest.currentMonthPage(screen.fullMonthPager), today);
		assertEquals("1", ((TextView) cell.findViewById(R.id.marcador2)).getText().toString());

		((Spinner) screen.findViewById(R.id.nav_spinner)).setSelection(MainActivity.MODE_WEEK);
		StartTest.idle();
		View week = screen.weekAdapter.getFragmentAt(screen.weekPager.getCurrentItem()).getView();
		assertEquals("00:00", ((TextView) ((ViewGroup) week.findViewById(R.id.numHoras)).getChildAt(0)).getText().toString());
	}

	@Test
	public void notificationScopeAndTheCalendarPickerStoreWhatTheirReadersRead() {
		// Thirty device calendars, more than the picker's dialog shows at once.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		// Each calendar has its own owner account, which isAccountAllowed checks at the end.
		for (int i = 0; i < 30; i++)
			StartTest.insert(app.getContentResolver(), "calendars", "calendar_displayName", "Calendar " + i, "ownerAccount",
					"owner" + i, "calendar_color", 0xFF0000FF, "account_name", "me@example.com");
		start();
		ActivityController<OpcionesActivity> settings = openSettings();
		assertEquals("Only Selected", summary(settings, "google_notif2"));
		// Row 2 is None, which turns the notifications off; row 1 turns them back on before the
		// picker is opened.
		choose(settings, "google_notif2", 2);
		assertEquals("None", summary(settings, "google_notif2"));
		assertFalse(CalendarUtils.isGoogleNotifEnabled(app));
		choose(settings, "google_notif2", 1);

		// Tick the first calendar and the 26th, scrolled to, then cancel.
		click(settings, "calendar_picker");
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = picker.getListView();
		rows.getChildAt(0).performClick();
		// setSelection scrolls the 26th row into view; its child index is shifted by the first
		// visible position.
		rows.setSelection(25);
		StartTest.idle();
		View row = rows.getChildAt(25 - rows.getFirstVisiblePosition());
		assertEquals("Calendar 25", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		row.performClick();
		assertTrue(((Checkable) row).isChecked());
		// Cancel discards both ticks.
		picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StartTest.idle();

		// Opened again, nothing is ticked: tick the second and keep it.
		click(settings, "calendar_picker");
		picker = (AlertDialog) ShadowDialog.getLatestDialog();
		rows = picker.getListView();
		assertFalse(((Checkable) rows.getChildAt(0)).isChecked());
		rows.getChildAt(1).performClick();
		// OK keeps only the second calendar: owner1 allowed, owner0 and owner25 not.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTest.idle();
		assertTrue(CalendarUtils.isAccountAllowed(app, "owner1"));
		assertFalse(CalendarUtils.isAccountAllowed(app, "owner0"));
		assertFalse(CalendarUtils.isAccountAllowed(app, "owner25"));
	}

	@Test
	public void quietHoursEnableStartAndEndWhosePickersOpenAtTheStoredTimeAndSave() {
		start();
		ActivityController<OpcionesActivity> settings = openSettings();
		// The end time stays disabled until quiet hours are switched on.
		assertFalse(settings.get().findPreference("quiet_end").isEnabled());
		click(settings, "quiet_hours");
		assertTrue(settings.get().findPreference("quiet_end").isEnabled());

		click(settings, "quiet_end");
		com.rey.material.app.TimePickerDialog picker = (com.rey.material.app.TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker opens at 7:00 while nothing is stored.
		assertEquals(7, picker.getHour());
		assertEquals(0, picker.getMinute());
		picker.hour(23).minute(30);
		picker.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
		StartTest.idle();
		assertEquals(23 * 60 + 30, prefs.getInt("quiet_end", 0));
		// Minutes since midnight are stored, 23 * 60 + 30 = 1410; the summary may hold a narrow
		// no-break space before PM, replaced for the comparison.
		assertEquals("11:30 PM", summary(settings, "quiet_end").toString().replace('\u202f', ' '));

		click(settings, "quiet_start");
		picker = (com.rey.material.app.TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.hour(5);
		// Cancel stores nothing.
		picker.findViewById(com.rey.material.app.Dialog.ACTION_NEGATIVE).performClick();
		StartTest.idle();
		assertFalse(prefs.contains("quiet_start"));
	}

	/** The user who has just set the password is not asked for it in that run: back, and turning it off. */
	@Test
	public void turningTheLockOnAsksTheNewPasswordTwice() throws Exception {
		start();
		ActivityController<OpcionesActivity> settings = openSettings();
		click(settings, "password_activate");
		ActivityController<PasswordSet> set = open(settings, PasswordSet.class);
		// Turning the lock on needs no old password, so that field is hidden.
		assertEquals(View.GONE, set.get().findViewById(R.id.idOldPass).getVisibility());
		type(set, R.id.idNewPass, "1234");
		type(set, R.id.idConfirmPass, "1243");
		press(set, R.id.idAceptar);
		assertEquals("New password and confirm password don't match.", ShadowToast.getTextOfLatestToast());
		assertFalse(set.get().isFinishing());
		type(set, R.id.idConfirmPass, "1234");
		press(set, R.id.idAceptar);
		back(set, settings, true);
		assertTrue(((CheckBoxPreference) settings.get().findPreference("password_activate")).isChecked());
		assertEquals(CalendarUtils.sha1Hex("1234"), prefs.getString("password", ""));

		shadowOf(settings.get()).clickMenuItem(android.R.id.home);
		back(settings, main, true);
		// Returning to main right after setting the password does not start the prompt.
		assertFalse(asked());
		settings = openSettings();
		click(settings, "password_activate");
		set = open(settings, PasswordSet.class);
		assertFalse(asked());
		// Turning the lock off asks only the old password and removes the stored hash.
		type(set, R.id.idOldPass, "1234");
		press(set, R.id.idAceptar);
		back(set, settings, true);
		assertFalse(prefs.contains("password"));
	}

	@Test
	public void thePasswordChangesWithTheOldOneAndTurnsOffWithIt() throws Exception {
		lockWith("1234", true);
		start();
		back(unlock("1234"), main, false);
		ActivityController<OpcionesActivity> settings = openSettings();
		click(settings, "password");
		ActivityController<PasswordSet> set = open(settings, PasswordSet.class);
		// A wrong old password is refused with a toast and the screen stays; the right one saves
		// the new hash.
		type(set, R.id.idOldPass, "4321");
		type(set, R.id.idNewPass, "5678");
		type(set, R.id.idConfirmPass, "5678");
		press(set, R.id.idAceptar);
		assertEquals("Old pass is incorrect.", ShadowToast.getTextOfLatestToast());
		type(set, R.id.idOldPass, "1234");
		press(set, R.id.idAceptar);
		back(set, settings, true);
		assertEquals(CalendarUtils.sha1Hex("5678"), prefs.getString("password", ""));

		click(settings, "password_activate");
		set = open(settings, PasswordSet.class);
		// The old password no longer turns the lock off; only the new one does.
		type(set, R.id.idOldPass, "1234");
		press(set, R.id.idAceptar);
		assertFalse(set.get().isFinishing());
		type(set, R.id.idOldPass, "5678");
		press(set, R.id.idAceptar);
		back(set, settings, true);
		assertFalse(((CheckBoxPreference) settings.get().findPreference("password_activate")).isChecked());
		assertFalse(prefs.contains("password"));
	}

	@Test
	public void theLockAsksWhenTheAppComesBackAndTellsAWrongPassword() throws Exception {
		lockWith("1234", true);
		start();
		back(unlock("1234"), main, false);
		// Stopping and restarting main, as on a return from outside, starts the prompt again.
		main.pause().stop();
		main.restart().resume();
		StartTest.idle();
		ActivityController<PasswordGet> prompt = unlock("12");
		// A wrong answer shows a toast and keeps the prompt; the right one finishes it with
		// nothing more started.
		assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
		assertFalse(prompt.get().isFinishing());
		type(prompt, R.id.idPass, "1234");
		press(prompt, R.id.idSend);
		back(prompt, main, false);
		assertFalse(main.get().isFinishing());
		assertFalse(asked());
	}

	@Test
	public void onlyStartsFromOutsideTheAppAsk() throws Exception {
		lockWith("1234", true);
		start();
		back(unlock("1234"), main, false);
		ActivityController<OpcionesActivity> settings = openSettings();
		// Going to settings and back within the app asks nothing.
		choose(settings, "dia_inicio", 1);
		shadowOf(settings.get()).clickMenuItem(android.R.id.home);
		back(settings, main, true);
		assertFalse(asked());

		settings = openSettings();
		// A stop and restart of settings itself asks.
		settings.pause().stop();
		settings.restart().resume();
		assertTrue(asked());
	}

	@Test
	public void threeWrongPasswordsSwitchOffALockNeverOpened() throws Exception {
		lockWith("1234", false);
		start();
		ActivityController<PasswordGet> prompt = unlock("1");
		type(prompt, R.id.idPass, "2");
		press(prompt, R.id.idSend);
		// With the flag left unset, the third wrong answer finishes the prompt and deletes the
		// password, and main carries on.
		assertFalse(prompt.get().isFinishing());
		type(prompt, R.id.idPass, "3");
		press(prompt, R.id.idSend);
		assertTrue(prompt.get().isFinishing());
		assertFalse(prefs.contains("password"));
		back(prompt, main, false);
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void threeWrongPasswordsOnceOpenedDenyAccessAndCloseEveryScreen() throws Exception {
		lockWith("1234", true);
		start();
		back(unlock("1234"), main, false);
		ActivityController<OpcionesActivity> settings = openSettings();
		settings.pause().stop();
		settings.restart().resume();
		// The restart of settings started the prompt over it.
		ActivityController<PasswordGet> prompt = open(settings, PasswordGet.class);
		// Three wrong answers finish settings and main at once; the prompt itself finishes within
		// the second the looper is advanced.
		for (String wrong : new String[] { "1", "2", "3" }) {
			type(prompt, R.id.idPass, wrong);
			press(prompt, R.id.idSend);
		}
		assertTrue(settings.get().isFinishing());
		assertTrue(main.get().isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(prompt.get().isFinishing());

		// Denial lasts: a new settings screen finishes itself without starting the prompt, while a
		// fresh launch of main stays open and asks.
		assertTrue(Robolectric.buildActivity(OpcionesActivity.class).setup().get().isFinishing());
		assertFalse(asked());
		start();
		assertFalse(main.get().isFinishing());
		assertTrue(asked());
	}

	@Test
	public void passwordSetAsksForTheFieldsOfItsMode() throws Exception {
		// Visibility of the old, new and confirm fields for each mode: request 1004 with no
		// password, 1004 with one, and 1003.
		int[][] shown = { { View.GONE, View.VISIBLE, View.VISIBLE }, { View.VISIBLE, View.GONE, View.GONE },
				{ View.VISIBLE, View.VISIBLE, View.VISIBLE } };
		int[] fields = { R.id.idOldPass, R.id.idNewPass, R.id.idConfirmPass };
		for (int mode = 0; mode < 3; mode++) {
			if (mode == 1)
				lockWith("1234", true);
			Intent intent = new Intent(app, PasswordSet.class).putExtra("requestCode", mode < 2 ? 1004 : 1003);
			ActivityController<PasswordSet> set = Robolectric.buildActivity(PasswordSet.class, intent).setup();
			for (int f = 0; f < 3; f++) {
				assertEquals(shown[mode][f], set.get().findViewById(fields[f]).getVisibility());
				// Accept stays disabled until every visible field has text.
				if (shown[mode][f] == View.VISIBLE) {
					assertFalse(set.get().findViewById(R.id.idAceptar).isEnabled());
					type(set, fields[f], "1234");
				}
			}
			assertTrue(set.get().findViewById(R.id.idAceptar).isEnabled());
		}
	}

	@Test
	public void soundsStoreTheChosenNotificationAndAlarmSounds() {
		start();
		ActivityController<OpcionesActivity> settings = openSettings();
		String[] keys = { "sonido_alerta", "sonido_alarm" };
		int[] types = { RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 2; i++) {
			click(settings, keys[i]);
			// The ringtone picker is asked for the type matching each setting.
			Intent pick = shadowOf(app).getNextStartedActivity();
			assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
			assertEquals(types[i], pick.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
			Uri sound = Uri.parse("content://media/internal/audio/media/" + (10 + i));
			// The result arrives as on return from the picker: settings stopped, restarted, given
			// the result, then resumed; the picked URI is stored under the setting's key.
			settings.pause().stop();
			settings.restart();
			shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK,
					new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
			settings.resume();
			assertEquals(sound.toString(), prefs.getString(keys[i], ""));
		}
	}
}
