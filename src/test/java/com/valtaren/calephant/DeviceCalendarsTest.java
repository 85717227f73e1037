/*
 * Runs Robolectric tests against the calendar provider that StartTest.deviceCalendars() fills with
 * two calendars, whose selection each test stores through AccountsProvider before launching the
 * app. Tests drive the UI as a user would: taps, long clicks, the which-occurrences question and
 * the editor's toolbar save. They then check both what the screens show and what reached the
 * provider tables, read back with rows. Read and write permissions are denied and granted on the
 * shadow application, and the request codes 3000 and 3002 are passed back by hand to simulate the
 * system's reply.
 */
package com.valtaren.calephant;

import static com.valtaren.calephant.StartTest.instance;
import static com.valtaren.calephant.StartTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtaren.calephant.util.AccountsProvider;
import com.valtaren.calephant.util.CalendarUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The phone's calendars (StartTest.deviceCalendars): chosen, shown, detailed, written, deleted and followed. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCalendarsTest {

	/**
	 * The Robolectric application, the same object for every call within a test, so preferences
	 * and provider rows written through it are seen by the app under test.
	 */
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Today as a day number in the default zone, the same scale the month cells use as view tags.
	 */
	static int today() {
		return CalendarUtils.daysSinceEpoch(Calendar.getInstance());
	}

	/** Saves a choice of Work and Team as the accounts screen does. */
	static void choose(boolean work, boolean team) {
		// Keys are positions in the id list below, 0 for Work and 1 for Team; a false entry leaves
		// that calendar out of the saved choice.
		SparseBooleanArray checked = new SparseBooleanArray();
		checked.put(0, work);
		checked.put(1, team);
		AccountsProvider.saveSelectedCalendars(context(),
				new ArrayList<String>(Arrays.asList("work@example.com", "team@example.com")), checked);
	}

	static void startOnDayView() {
		// The preference holds the mode as text, so MODE_DAY is made a string; commit writes it
		// before launch reads it.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("start_page", "" + MainActivity.MODE_DAY).commit();
	}

	/** The shown view of an event with that title, in the timelines. */
	static View eventView(View view, String title) {
		// Depth-first, children in order, first match wins; a view matches only if its tag is an
		// Elemento with that exact asunto and it is shown, so hidden copies on off-screen pages
		// are passed over.
		if (view.getTag() instanceof Elemento && ((Elemento) view.getTag()).asunto.equals(title) && view.isShown())
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = eventView(((ViewGroup) view).getChildAt(i), title);
			if (found != null)
				return found;
		}
		// Null when no shown view carries the title, so a caller's next call on it throws.
		return null;
	}

	static Cursor rows(String table, String selection, String... args) {
		// Queries the named calendar table with all columns and a parameterised selection.
		Cursor c = context().getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, selection, args, null);
		// Puts the cursor on the first row so callers can read columns at once; on an empty result
		// getCount() still gives 0, which is how absence is checked.
		c.moveToFirst();
		return c;
	}

	static void later(long millis) {
		// Advances the main looper's clock by that many ms, running every task that falls due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Answers the "which occurrences" question, then confirms. */
	static void answer(int choice) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
		// By the tests' use, choice 0 is this occurrence only, 1 this and the following ones, 2
		// the whole series; idling between the pick and OK lets the list click settle before
		// confirming.
		StartTest.idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after OK lets the chosen action run before the caller asserts.
		StartTest.idle();
	}

	static EditActivity editor(android.app.Activity from) {
		// Builds EditActivity with setup() from the Intent the given activity started last, so the
		// caller must have just made it open the editor.
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
		StartTest.idle();
		return edit;
	}

	static void save(EditActivity edit) {
		((Toolbar) edit.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
		// Saves through the toolbar menu item, as a tap would; unlike EditActivityTest.save it
		// does not require the editor to close, since some tests expect it to stay open.
		StartTest.idle();
	}

	@Test
	public void accountsScreenAndSettingsListTheCalendarsAndSaveTheChoice() {
		// Team alone is chosen and calendar reading denied, so the accounts screen must ask for
		// permission first.
		StartTest.deviceCalendars();
		choose(false, true);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALENDAR);
		MainActivity main = StartTest.launch();
		((RecyclerView) main.findViewById(R.id.drawer_list)).findViewHolderForAdapterPosition(1).itemView.performClick();
		// Drawer item 1 started this screen; it is built from the Intent that tap produced.
		BackupActivity accounts = Robolectric.buildActivity(BackupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// 3000 is the read-calendar request code, passed back below as the system would.
		assertEquals(3000, shadowOf(accounts).getLastRequestedPermission().requestCode);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
		// Answering that request code with a grant makes the screen load the calendar list.
		accounts.onRequestPermissionsResult(3000, new String[] { Manifest.permission.READ_CALENDAR },
				new int[] { PackageManager.PERMISSION_GRANTED });
		ListView list = (ListView) accounts.findViewById(R.id.googleAccount);
		// Each list item is a String array of display name, account name and color as decimal
		// text.
		assertEquals(Arrays.asList("Work", "me@example.com", "" + 0xFF3050C0), Arrays.asList((String[]) list.getAdapter().getItem(0)));
		assertEquals("Team", ((String[]) list.getAdapter().getItem(1))[0]);
		// The check marks reproduce the saved choice: Team only.
		assertFalse(list.isItemChecked(0));
		assertTrue(list.isItemChecked(1));
		shadowOf(list).performItemClick(0);
		// The saved value lists the checked ids in list order, each ending with ';': checking Work
		// gives both.
		assertEquals("work@example.com;team@example.com;", AccountsProvider.getSelectedCalendars(context()));
		shadowOf(list).performItemClick(1);
		// Unchecking Team leaves Work alone.
		assertEquals("work@example.com;", AccountsProvider.getSelectedCalendars(context()));

		// Settings offers the same choice as a multi-choice dialog behind the calendar_picker
		// preference.
		OpcionesActivity settings = Robolectric.buildActivity(OpcionesActivity.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		// The preference is opened by clicking its row, found by identity in the root adapter.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == settings.findPreference("calendar_picker"))
				screen.onItemClick(null, null, i, 0);
		StartTest.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		View work = dialog.getListView().getChildAt(0), team = dialog.getListView().getChildAt(1);
		assertEquals("Work", ((TextView) work.findViewById(R.id.text1)).getText().toString());
		// Work starts checked because the accounts screen saved Work alone just before.
		assertTrue(((android.widget.Checkable) work).isChecked());
		// Team is checked and Work unchecked before OK, so only Team is saved.
		team.performClick();
		work.performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTest.idle();
		assertEquals("team@example.com;", AccountsProvider.getSelectedCalendars(context()));
	}

	@Test
	public void checkedCalendarsShowInTheViewsAndReadOnlyEventsDoNotMove() {
		StartTest.deviceCalendars();
		// Only Work is chosen.
		choose(true, false);
		MainActivity main = StartTest.launch();
		View todayCell = StartTest.currentMonthPage(main.monthPager).findViewWithTag(today());
		// Today's counter reads 2, the two Work events the list below names.
		assertEquals("2", ((TextView) todayCell.findViewById(R.id.marcador2)).getText().toString());
		ListView list = (ListView) main.findViewById(R.id.month_day_list);
		assertEquals("Standup", ((Elemento) list.getAdapter().getItem(0)).asunto);
		assertEquals("Review", ((Elemento) list.getAdapter().getItem(1)).asunto);
		// Two items and no more: nothing from the unchosen Team appears.
		assertEquals(2, list.getAdapter().getCount());

		// Adding Team only changes the saved choice; switching to the day view then shows Team's
		// Launch too.
		choose(true, true);
		((Spinner) main.findViewById(R.id.nav_spinner)).setSelection(MainActivity.MODE_DAY);
		StartTest.idle();
		View launch = eventView(main.getWindow().getDecorView(), "Launch");
		View review = eventView(main.getWindow().getDecorView(), "Review");
		// A long click starts dragging an event, hiding its view; by this test's expectation
		// Launch cannot be moved, so it stays visible while Review is hidden.
		launch.performLongClick();
		review.performLongClick();
		assertEquals(View.VISIBLE, launch.getVisibility());
		assertEquals(View.INVISIBLE, review.getVisibility());
	}

	@Test
	public void tappedEventShowsItsCalendarRemindersAndAttendees() {
		StartTest.deviceCalendars();
		choose(true, false);
		// Opening on the day view gives today's events views that eventView can find and tap.
		startOnDayView();
		MainActivity main = StartTest.launch();
		eventView(main.getWindow().getDecorView(), "Review").performClick();
		StartTest.idle();
		// The tap shows a fragment tagged "detail".
		View detail = main.getSupportFragmentManager().findFragmentByTag("detail").getView();
		assertEquals("Account: Work", ((TextView) detail.findViewById(R.id.idTipo)).getText().toString());
		ViewGroup reminders = (ViewGroup) detail.findViewById(R.id.idContainerNotificaciones);
		// The reminder is read from the last row of the reminder container.
		assertEquals("Notification - 15 mins", ((TextView) reminders.getChildAt(reminders.getChildCount() - 1)).getText().toString());
		assertEquals("Ana", ((TextView) ((ViewGroup) detail.findViewById(R.id.idParticipantes)).getChildAt(0).findViewById(R.id.idNombre)).getText().toString());
	}

	@Test
	public void editorSavesToADeviceCalendarAndEditsItsSeries() {
		StartTest.deviceCalendars();
		choose(true, false);
		// Writing is denied, so the first save must ask and store nothing.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
		MainActivity main = StartTest.launch();
		// An intent with newevent and a day number opens the editor for a new event tomorrow.
		main.onNewIntent(new Intent().putExtra("newevent", true).putExtra("neweventday", today() + 1));
		EditActivity edit = editor(main);
		((TextView) edit.findViewById(R.id.idAsunto)).setText("Dentist");
		((Spinner) edit.findViewById(R.id.idAccount)).setSelection(1);
		// One reminder row is added; it becomes the single reminders row checked below.
		edit.findViewById(R.id.idAddAlarmas).performClick();
		save(edit);
		// 3002 is the write-calendar request code; nothing reaches the events table without the
		// permission.
		assertEquals(3002, shadowOf(edit).getLastRequestedPermission().requestCode);
		assertEquals(0, rows("events", "title=?", "Dentist").getCount());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
		// The second save, after the grant, goes through and closes the editor.
		save(edit);
		assertTrue(edit.isFinishing());
		Cursor dentist = rows("events", "title=?", "Dentist");
		// Account spinner position 1 was stored as calendar_id 1.
		assertEquals(1, dentist.getInt(dentist.getColumnIndex("calendar_id")));
		// Reminders are tied to the event by its _id, read from column 0.
		assertEquals(1, rows("reminders", "event_id=?", "" + dentist.getLong(0)).getCount());
		// titles() reads back what the views are given for a day, so the new event is seen without
		// relaunching.
		assertTrue(titles(today() + 1).contains("Dentist"));

		// The whole series of Standup, from today's occurrence: it keeps its start and its ten days.
		main.editEvent(instance("Standup", today()));
		// Editing a device event asks which occurrences to change; 2 is the whole series.
		answer(2);
		edit = editor(main);
		((TextView) edit.findViewById(R.id.idAsunto)).setText("Daily");
		save(edit);
		// Row 1 is Standup's series row, renamed in place.
		Cursor standup = rows("events", "_id=?", "1");
		assertEquals("Daily", standup.getString(standup.getColumnIndex("title")));
		assertEquals(Arrays.asList("Daily"), titles(today() - 3));
		assertEquals(Arrays.asList("Daily"), titles(today() + 6));
		// The day after the last occurrence stays empty, so the edit did not stretch the rule.
		assertEquals(Arrays.asList(), titles(today() + 7));
	}

	/**
	 * Opens the editor straight away with the extras for a whole-series edit of that day's
	 * occurrence: nuevo 1 for an existing event and edicion 2, the same index as answer(2).
	 */
	static EditActivity wholeSeries(String title, int day) {
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(context(), EditActivity.class)
				.putExtra("nuevo", 1).putExtra("elemento", instance(title, day)).putExtra("edicion", 2)).setup().get();
		StartTest.idle();
		return edit;
	}

	@Test
	public void wholeSeriesEditAsksForWriteAccessDropsRemovedAttendeesAndEndsTheRule() {
		StartTest.deviceCalendars();
		choose(true, false);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
		EditActivity edit = wholeSeries("Review", today());
		((ViewGroup) edit.findViewById(R.id.idParticipantes)).getChildAt(0).findViewById(R.id.idBorrar).performClick();
		// The first attendee row's delete button removes Ana before saving.
		save(edit);
		assertEquals(3002, shadowOf(edit).getLastRequestedPermission().requestCode);
		// Without write access the editor stays open and keeps the removal, so the second save can
		// write it.
		assertFalse(edit.isFinishing());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
		save(edit);
		assertTrue(edit.isFinishing());
		// No attendee row for Ana remains on event 2.
		assertEquals(0, rows("attendees", "event_id=? AND attendeeName=?", "2", "Ana").getCount());

		// Standup is made all-day with repeat position 0.
		edit = wholeSeries("Standup", today());
		((CheckBox) edit.findViewById(R.id.idAllDay)).setChecked(true);
		((Spinner) edit.findViewById(R.id.idRepeticiones)).setSelection(0);
		// Idling lets the repeat selection reach its listener before the save.
		StartTest.idle();
		save(edit);
		// The series now ends at its first occurrence: three days ago keeps Standup, the next day
		// has nothing.
		assertEquals(Arrays.asList("Standup"), titles(today() - 3));
		assertEquals(Arrays.asList(), titles(today() - 2));
	}

	@Test
	public void deletesOneOccurrenceTheFollowingOnesOrTheWholeSeries() {
		StartTest.deviceCalendars();
		choose(true, false);
		// The day view gives the Standup a tappable view.
		startOnDayView();
		MainActivity main = StartTest.launch();
		eventView(main.getWindow().getDecorView(), "Standup").performClick();
		StartTest.idle();
		main.getSupportFragmentManager().findFragmentByTag("detail").getView().findViewById(R.id.idEliminar).performClick();
		// Runs tasks due in the next 100 ms so the question dialog exists before answer() reads
		// it.
		later(100);
		// Choice 0 removes only today's occurrence: today keeps Review and tomorrow keeps Standup.
		answer(0);
		assertEquals(Arrays.asList("Review"), titles(today()));
		assertEquals(Arrays.asList("Standup"), titles(today() + 1));

		// deleteEvent is called directly on the occurrence two days ahead; choice 1 ends the
		// series before it, so tomorrow keeps Standup.
		main.deleteEvent(instance("Standup", today() + 2));
		answer(1);
		assertEquals(Arrays.asList("Standup"), titles(today() + 1));
		assertEquals(Arrays.asList(), titles(today() + 2));

		// Choice 2 from any occurrence removes the series: no row keeps its title or points to it
		// through original_id 1.
		main.deleteEvent(instance("Standup", today() - 3));
		answer(2);
		assertEquals(Arrays.asList(), titles(today() - 3));
		assertEquals(0, rows("events", "title=? OR original_id=?", "Standup", "1").getCount());
	}

	@Test
	public void providerChangeRefreshesTheScreenAndTheWidgets() throws Exception {
		ContentResolver cr = StartTest.deviceCalendars();
		choose(true, false);
		MainActivity main = StartTest.launch();
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// Lunch is written straight into the provider at noon today, so the app learns of it only
		// through the broadcast.
		StartTest.insert(cr, "events", "calendar_id", 1, "title", "Lunch", "dtstart", noon.getTimeInMillis(), "dtend",
				noon.getTimeInMillis() + 3600000L);
		// Cleared so the check below sees only broadcasts sent in answer to the change.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		// Delivered as the system does: to the receivers the manifest declares for it.
		Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI);
		// Each receiver the manifest declares for this action is made by reflection with its
		// no-argument constructor and called directly.
		for (ResolveInfo receiver : context().getPackageManager().queryBroadcastReceivers(changed, 0))
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(context(), changed);
		StartTest.idle();
		View todayCell = StartTest.currentMonthPage(main.monthPager).findViewWithTag(today());
		// The counter goes from 2 to 3 with Lunch.
		assertEquals("3", ((TextView) todayCell.findViewById(R.id.marcador2)).getText().toString());
		boolean monthWidget = false;
		// Looks for an APPWIDGET_UPDATE addressed to MonthWidgetProvider among the sent
		// broadcasts.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			monthWidget |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
					&& MonthWidgetProvider.class.getName().equals(sent.getComponent().getClassName());
		assertTrue(monthWidget);
	}

	@Test
	public void seriesKeepsItsRuleThroughAWholeSeriesEdit() {
		ContentResolver cr = StartTest.deviceCalendars();
		choose(true, false);
		// From Friday 30 January 2026 10:00 UTC, the fifth and last Friday of its month; from Monday 5 January.
		String[][] series = { { "Rent", "1769767200000", "FREQ=MONTHLY;BYDAY=-1FR;UNTIL=20260626T235959;WKST=SU", "2026-02-27" },
				{ "Gym", "1767607200000", "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=4;WKST=SU", "2026-01-14" } };
		// Each row holds title, dtstart in ms, rrule and an occurrence day as yyyy-MM-dd; the
		// editor opens on that occurrence and saves without changes.
		for (String[] s : series) {
			// Stored with a duration instead of dtend, in UTC.
			long id = StartTest.insert(cr, "events", "calendar_id", 1, "title", s[0], "dtstart", s[1], "duration", "P3600S",
					"rrule", s[2], "eventTimezone", "UTC");
			// Parses the day text: characters 0-3 the year, 5-6 the month made 0-based for
			// GregorianCalendar, 8 on the day of month.
			int day = CalendarUtils.daysSinceEpoch(new java.util.GregorianCalendar(Integer.parseInt(s[3].substring(0, 4)),
					Integer.parseInt(s[3].substring(5, 7)) - 1, Integer.parseInt(s[3].substring(8))));
			EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(context(), EditActivity.class)
					.putExtra("nuevo", 1).putExtra("elemento", instance(s[0], day)).putExtra("edicion", 2)).setup().get();
			// The unchanged save must leave dtstart and rrule equal to what was inserted, though
			// the editor opened on a later occurrence.
			save(edit);
			Cursor saved = rows("events", "_id=?", "" + id);
			// Compared as one string so a failure shows both fields.
			assertEquals(s[1] + " " + s[2], saved.getString(saved.getColumnIndex("dtstart")) + " " + saved.getString(saved.getColumnIndex("rrule")));
		}
	}

	@Test
	public void allDayInstanceIsOnItsOwnDayInEveryZone() {
		ContentResolver cr = StartTest.deviceCalendars();
		choose(false, true);
		// Saved so the finally block restores the JVM default zone for later tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			// One zone behind UTC and one ahead: an all-day event must stay on its own date
			// whatever the offset.
			for (String id : new String[] { "America/Los_Angeles", "Pacific/Auckland" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				// Computed after the zone is set, so it is that date's local day number.
				int day = CalendarUtils.daysSinceEpoch(new java.util.GregorianCalendar(2026, 2, 10));
				long utcMidnight = 1773100800000L; // 2026-03-10T00:00Z
				StartTest.insert(cr, "events", "calendar_id", 2, "title", "Feast " + id, "dtstart", utcMidnight, "dtend",
						utcMidnight + 86400000L, "allDay", 1, "eventTimezone", "UTC");
				Elemento feast = instance("Feast " + id, day);
				// Starts at minute 0 of its day and ends at minute 0 of the next: exactly one day.
				assertEquals(Arrays.asList(day, 0, day + 1, 0), Arrays.asList(feast.inicioDias, feast.inicioMins, feast.finalDias, feast.finalMins));
				// Neither neighbouring day gets it, which is where an offset error would move it.
				assertFalse(titles(day - 1).contains("Feast " + id));
				assertFalse(titles(day + 1).contains("Feast " + id));
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
