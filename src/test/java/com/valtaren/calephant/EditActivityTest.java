/*
 * Drives EditActivity under Robolectric, opening it with the extras MainActivity gives: nuevo 0
 * with a day and start minute for a new event, or nuevo 1 with an Elemento and an edicion index
 * for an existing one. Tests fill fields, go through the editor's dialogs and save from the
 * toolbar menu. They check the result through StartTest.instance, which returns what the views are
 * given for a day, and by reopening the stored event to see its fields restored. Dialog helpers
 * take the latest dialog or fragment, so each must run right after the tap that opens it.
 * ContactsStandIn answers the contact lookups of the attendee test.
 */
package com.valtaren.calephant;

import static com.valtaren.calephant.StartTest.instance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.widgets.ColorAdapter;
import com.valtaren.widgets.IconAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The event editor, started with the extras MainActivity gives it. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

	/** Tuesday 5 January 2027. */
	static final int TUE = CalendarUtils.daysSinceEpoch(new GregorianCalendar(2027, 0, 5));

	/**
	 * setup() runs create, start and resume; idling afterwards lets posted UI work finish before
	 * views are read.
	 */
	private static EditActivity open(Intent intent) {
		EditActivity a = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		StartTest.idle();
		return a;
	}

	/**
	 * A new event on that day, with a start minute given by mins.
	 */
	private static EditActivity create(int day) {
		return open(new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("nuevo", 0)
				.putExtra("dias", day).putExtra("mins", 600));
	}

	/**
	 * An existing event; by the split test, how 0 edits one occurrence, 1 it and the following
	 * ones, 2 the whole series.
	 */
	private static EditActivity edit(Elemento e, int how) {
		return open(new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).putExtra("nuevo", 1)
				.putExtra("elemento", e).putExtra("edicion", how));
	}

	private static void save(EditActivity a) {
		((Toolbar) a.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
		StartTest.idle();
		// Only for saves that must succeed: a good save closes the editor, so a refused one fails
		// here.
		assertTrue(a.isFinishing());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void select(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
		// Idling lets the spinner's listener run, which may open a dialog such as the count
		// keypad.
		StartTest.idle();
	}

	private static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// A Spinner gives its selected item's text and any other view its TextView text;
		// concatenation turns null into "null".
		return v instanceof Spinner ? "" + ((Spinner) v).getSelectedItem() : "" + ((TextView) v).getText();
	}

	private static <T extends View> T find(View v, Class<T> kind) {
		// Checks v itself first, then its children depth-first, returning the first view of that
		// class or null.
		if (kind.isInstance(v))
			return kind.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), kind);
			if (t != null)
				return t;
		}
		return null;
	}

	private static void tapItem(Dialog d, int position) {
		// Clicks the first AbsListView in the dialog, so grid and list pickers are handled alike.
		shadowOf((AdapterView<?>) find(d.getWindow().getDecorView(), AbsListView.class)).performItemClick(position);
		StartTest.idle();
	}

	/** Opens the rey date picker of a field (or the end spinner) and accepts the date. */
	private static void pickDate(EditActivity a, int y, int m, int d) {
		StartTest.idle();
		// The date picker is taken to be the last fragment added, so this must follow the tap that
		// opened it.
		List<Fragment> fs = a.getSupportFragmentManager().getFragments();
		com.rey.material.app.DatePickerDialog p = (com.rey.material.app.DatePickerDialog)
				((com.rey.material.app.DialogFragment) fs.get(fs.size() - 1)).getDialog();
		// rey's date takes day, month, year in that order, with the month counted from 0, as the
		// until case passes 4.
		p.date(d, m, y);
		p.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
		StartTest.idle();
	}

	/** The maker's time picker, the one the default time-picker setting chooses. */
	private static void pickTime(EditActivity a, int field, int h, int m) {
		a.findViewById(field).performClick();
		StartTest.idle();
		// The latest dialog is the one just opened; its TimePicker is found by type, whatever the
		// layout.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker t = find(d.getWindow().getDecorView(), TimePicker.class);
		// Setting the values and pressing OK is what runs the editor's accept handling.
		t.setCurrentHour(h);
		t.setCurrentMinute(m);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTest.idle();
	}

	private static void countEnd(EditActivity a, String digits) {
		// End type position 2 opens a keypad dialog for the count.
		select(a, R.id.idTipoRepeticiones, 2);
		Dialog d = ShadowDialog.getLatestDialog();
		for (char c : digits.toCharArray())
			d.findViewById(a.getResources().getIdentifier("btn" + c, "id", a.getPackageName())).performClick();
		d.findViewById(R.id.btnAceptar).performClick();
		StartTest.idle();
	}

	/** Days (counted from 'from') on which the views are given the event. */
	private static List<Integer> days(String title, int from, int to) {
		List<Integer> found = new ArrayList<>();
		for (int d = from; d <= to; d++)
			if (instance(title, d) != null)
				found.add(d - from);
		return found;
	}

	@Test
	public void newEventIsStoredAndShownAndEditedFromTheMainScreen() {
		int today = CalendarUtils.daysSinceEpoch(Calendar.getInstance());
		MainActivity main = StartTest.launch();
		// The main screen starts the editor; its Intent is taken just below.
		main.addEvent(today, -1);
		EditActivity a = open(shadowOf(main).getNextStartedActivity());
		type(a, R.id.idAsunto, "Ana");
		type(a, R.id.idUbicacion, "Home");
		type(a, R.id.idDescripcion, "Cake");
		select(a, R.id.idTipo, 3);
		select(a, R.id.idCumple, 10);
		// Read after the selection, so it is the text the saved event must hold in custom1.
		String year = text(a, R.id.idCumple);
		// Moving the start to 9:30 (570) carries the end along: 630 means the length of 60 minutes
		// was kept.
		pickTime(a, R.id.idHoraInicio, 9, 30);
		assertEquals("the end keeps the length", 630, CalendarUtils.minuteOfDay(a.endCalendar));
		assertFalse("the date field shows no time", text(a, R.id.idDiaInicio).contains(":"));
		// An 8:00 end lies before the start, so it is refused with a toast and the end stays at
		// 630.
		pickTime(a, R.id.idHoraFinal, 8, 0);
		assertEquals(a.getString(R.string.event_cant_finish), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.idDiaFinal).performClick();
		// An end date in an earlier year is refused as well: the end keeps today and minute 630.
		pickDate(a, 2020, 0, 1);
		assertEquals(today, CalendarUtils.daysSinceEpoch(a.endCalendar));
		assertEquals(630, CalendarUtils.minuteOfDay(a.endCalendar));
		a.findViewById(R.id.idColor).performClick();
		StartTest.idle();
		// Color item 3 and icon item 2 are picked; the stored values are compared with those
		// adapters' entries below.
		tapItem(ShadowDialog.getLatestDialog(), 3);
		((ViewGroup) a.findViewById(R.id.idIcon)).getChildAt(0).performClick();
		StartTest.idle();
		tapItem(ShadowDialog.getLatestDialog(), 2);
		save(a);

		Elemento e = instance("Ana", today);
		// 570 and 630 are the start and end minutes picked above.
		assertEquals(Arrays.asList(3, 570, 630, "Home", "Cake", year),
				Arrays.asList(e.tipo, e.inicioMins, e.finalMins, e.ubicacion, e.descripcion, e.custom1));
		assertEquals(Integer.parseInt(new ColorAdapter(a).getItem(3).toString()), e.color);
		assertEquals(new IconAdapter(a).getIconName(2), e.icon);
		String count = "";
		// The month page may redraw later, so this idles up to 50 times until today's counter has
		// text.
		for (int i = 0; i < 50 && count.isEmpty(); i++) {
			StartTest.idle();
			count = "" + ((TextView) StartTest.currentMonthPage(main.monthPager).findViewWithTag(today).findViewById(R.id.marcador2)).getText();
		}
		assertEquals("the main screen counts it on its day", "1", count);

		main.editEvent(e);
		EditActivity b = open(shadowOf(main).getNextStartedActivity());
		// The reopened editor restores the year choice.
		assertEquals(year, text(b, R.id.idCumple));
		type(b, R.id.idAsunto, "Ana B");
		save(b);
		// Read by id to show the save updated the same event.
		Elemento after = StartTest.store().getEventById(e.id);
		assertEquals(Arrays.asList("Ana B", year), Arrays.asList(after.asunto, after.custom1));
	}

	@Test
	public void eachRepeatKindIsStoredShownAndReadBack() {
		String[][] cases = {
				// title, repeat position, interval, count or "" for until 5 May, expected days, end label
				{"daily", "1", "2", "3", "[0, 2, 4]", "For 3 events"},
				{"weekly", "2", "", "4", "[0, 4, 7, 11]", "For 4 events"},
				{"monthly", "3", "", "", "[0, 31, 59, 90, 120]", null},
				{"nth", "3", "2", "3", "[0, 56, 119]", "For 3 events"},
				{"yearly", "4", "", "1", "[0]", "For 1 event"}};
		// Each case starts a fresh editor on TUE; days are checked over 400 days so a wrong end
		// would show extra occurrences.
		for (String[] c : cases) {
			EditActivity a = create(TUE);
			type(a, R.id.idAsunto, c[0]);
			select(a, R.id.idRepeticiones, Integer.parseInt(c[1]));
			type(a, R.id.idEveryNumber, c[2]);
			if (c[0].equals("weekly"))
				shadowOf((AdapterView<?>) a.findViewById(R.id.repSemana)).performItemClick(5);
			if (c[0].equals("nth"))
				((RadioButton) a.findViewById(R.id.radioButton2)).setChecked(true);
			// An empty count means an until date: end type 3 opens a date picker.
			if (c[3].length() > 0)
				countEnd(a, c[3]);
			else {
				select(a, R.id.idTipoRepeticiones, 3);
				pickDate(a, 2027, 4, 5);
			}
			// Read before saving so cases with no expected label compare the reopened text with
			// this one.
			String end = text(a, R.id.idTipoRepeticiones);
			save(a);

			assertEquals(c[0], c[4], days(c[0], TUE, TUE + 400).toString());
			// Reopened as a whole-series edit so repeat kind, interval and end come back from
			// storage.
			EditActivity b = edit(instance(c[0], TUE), 2);
			assertEquals(c[0], Integer.parseInt(c[1]), ((Spinner) b.findViewById(R.id.idRepeticiones)).getSelectedItemPosition());
			assertEquals(c[0], c[2], text(b, R.id.idEveryNumber));
			assertEquals(c[0], c[5] == null ? end : c[5], text(b, R.id.idTipoRepeticiones));
		}
	}

	@Test
	public void weekdayRepeatCountIsReadBackWhenWeeksStartOnMonday() {
		Elemento e = StartTest.event("tue-sat", TUE);
		e.repeticiones = "LISTOFWEEK+";
		e.inicio_repeticiones = 26; // Tuesday and Saturday, Sunday being 0
		e.num_repeticiones = TUE + 11; // the fourth, a Saturday
		EditActivity b = edit(StartTest.stored(e), 2);
		Locale before = Locale.getDefault();
		// A phone gives the app's language ("de") Monday-first weeks; the JVM needs the country,
		// set once the editor has applied the language.
		Locale.setDefault(Locale.GERMANY);
		try {
			// Reloading under Monday-first weeks must still count the Tuesday and Saturday
			// occurrences up to the end day as four.
			b.loadElemento(e);
			assertEquals("For 4 events", text(b, R.id.idTipoRepeticiones));
		} finally {
			// Restored so later tests keep their default locale.
			Locale.setDefault(before);
		}
	}

	@Test
	public void endChoicesCanBeTakenBack() {
		EditActivity a = create(TUE);
		type(a, R.id.idAsunto, "forever");
		select(a, R.id.idRepeticiones, 1);
		countEnd(a, "2");
		// After a count end, end type 1 takes it back: the event is saved with num_repeticiones -1
		// and repeats daily with no end.
		select(a, R.id.idTipoRepeticiones, 1);
		save(a);
		assertEquals(-1, instance("forever", TUE).num_repeticiones);
		assertEquals(Arrays.asList(0, 1, 2, 3), days("forever", TUE, TUE + 3));

		a = create(TUE);
		type(a, R.id.idAsunto, "once");
		select(a, R.id.idRepeticiones, 1);
		countEnd(a, "2");
		// Turning repeat off after a count leaves an empty repeat string.
		select(a, R.id.idRepeticiones, 0);
		save(a);
		assertEquals("", instance("once", TUE).repeticiones);
	}

	@Test
	public void remindersAreCappedAtThreeAndStoredWithTheirSounds() {
		EditActivity a = create(TUE);
		type(a, R.id.idAsunto, "remind");
		View add = a.findViewById(R.id.idAddAlarmas);
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.idAlarmas);
		add.performClick();
		add.performClick();
		add.performClick();
		// Three reminders is the cap, so the add button hides.
		assertEquals(View.GONE, add.getVisibility());
		// Removing one shows it again, leaving two rows.
		rows.getChildAt(1).findViewById(R.id.idBorrar).performClick();
		assertEquals(View.VISIBLE, add.getVisibility());

		Spinner time = (Spinner) rows.getChildAt(0).findViewById(R.id.idTiempo);
		// The last time choice opens the custom time dialog, tagged "timenotif".
		time.setSelection(time.getCount() - 1);
		StartTest.idle();
		Dialog custom = ((CustomTimeDialog) a.getSupportFragmentManager().findFragmentByTag("timenotif")).getDialog();
		((EditText) custom.findViewById(R.id.editText1)).setText("1");
		((EditText) custom.findViewById(R.id.editText2)).setText("2");
		((EditText) custom.findViewById(R.id.editText3)).setText("5");
		// Accepting stores the three entered values as the first row's custom time.
		custom.findViewById(R.id.idAceptar).performClick();
		StartTest.idle();
		((Spinner) rows.getChildAt(1).findViewById(R.id.idTipoNotificacion)).setSelection(2);
		((Spinner) rows.getChildAt(1).findViewById(R.id.idTiempo)).setSelection(1);

		// The sound picker opens twice, first picking item 1, then accepting unchanged; both times
		// the label shows the system default.
		for (int i = 0; i < 2; i++) {
			a.findViewById(R.id.idNotificacionLayout).performClick();
			StartTest.idle();
			SoundPickerDialog sounds = (SoundPickerDialog) a.getSupportFragmentManager().findFragmentByTag("notificacion");
			if (i == 0)
				shadowOf((ListView) sounds.getView().findViewById(R.id.idListView)).performItemClick(1);
			sounds.getView().findViewById(R.id.idOk).performClick();
			StartTest.idle();
			assertEquals(a.getString(R.string.system_default), text(a, R.id.idNotif2));
		}
		save(a);

		Elemento e = instance("remind", TUE);
		int preset = a.getResources().getIntArray(R.array.not_tiempo)[1];
		// The custom reminder and the preset are stored with different prefixes, the preset
		// holding its value from not_tiempo; the unused third slot is empty.
		assertEquals(Arrays.asList("N.1565", "P." + preset, ""), Arrays.asList(e.getAlarmas(), e.getAlarmas2(), e.getAlarmas3()));
		// The stored sound ends with '|' after the chosen URI.
		assertEquals("content://settings/system/notification_sound|", e.sound);
		EditActivity b = edit(e, 2);
		// Reopening restores two reminder rows and the sound label.
		assertEquals(2, ((LinearLayout) b.findViewById(R.id.idAlarmas)).getChildCount());
		assertEquals(a.getString(R.string.system_default), text(b, R.id.idNotif2));
	}

	/** Stands in for the contacts provider: one contact, Ana, with a phone and an e-mail. */
	public static class ContactsStandIn extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Paths under /contacts get one row of id 7 and name Ana; any other path gets one
			// data1 value, the phone if the path mentions phone, otherwise the e-mail.
			boolean contact = uri.getPath().startsWith("/contacts");
			MatrixCursor c = new MatrixCursor(contact ? new String[] {"_id", "display_name"} : new String[] {"data1"});
			c.addRow(contact ? new Object[] {7, "Ana"} : new Object[] {uri.getPath().contains("phone") ? "555" : "ana@x.org"});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Only query returns data; the other operations return null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void attendeesComeFromContactsAfterThePermissionIsGranted() {
		// Registered under the contacts authority so the editor's lookups reach it.
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
		EditActivity a = create(TUE);
		type(a, R.id.idAsunto, "meet");
		ShadowActivity shadow = shadowOf(a);
		// The first tap finds contacts denied and asks; the request is then answered with a grant.
		for (int i = 0; i < 2; i++) {
			a.findViewById(R.id.idAddParticipantes).performClick();
			if (i == 0) {
				ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
				// Takes one started Intent off the queue so the next read returns the picker
				// started after the grant.
				shadow.getNextStartedActivity();
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
				a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
						new int[] {PackageManager.PERMISSION_GRANTED});
			}
			Intent pick = shadow.getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			// Both rounds return contact 7, so Ana is added twice.
			shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		}
		LinearLayout list = (LinearLayout) a.findViewById(R.id.idParticipantes);
		// Row 1 holds the second Ana; row 0 is removed before saving, so a single entry is stored.
		assertEquals("Ana", ((TextView) list.getChildAt(1).findViewById(R.id.idNombre)).getText().toString());
		list.getChildAt(0).findViewById(R.id.idBorrar).performClick();
		save(a);
		assertEquals("new:Ana|ana@x.org|555;", instance("meet", TUE).participantes);
	}

	@Test
	public void editingOneOrTheFollowingOccurrencesSplitsTheSeries() {
		// Each pass builds an every-second-day series, then edits the occurrence at TUE+4 (the
		// third) with how 0 or 1.
		for (int how = 0; how < 2; how++) {
			String title = "every2-" + how;
			EditActivity a = create(TUE);
			type(a, R.id.idAsunto, title);
			select(a, R.id.idRepeticiones, 1);
			type(a, R.id.idEveryNumber, "2");
			save(a);

			EditActivity b = edit(instance(title, TUE + 4), how);
			type(b, R.id.idAsunto, title + "x");
			save(b);
			// With 0 the series loses only day 4, which goes to the renamed event; with 1 it stops
			// at day 2 and the renamed one carries days 4 to 10.
			assertEquals(how == 0 ? "[0, 2, 6, 8, 10]" : "[0, 2]", days(title, TUE, TUE + 10).toString());
			assertEquals(how == 0 ? "[4]" : "[4, 6, 8, 10]", days(title + "x", TUE, TUE + 10).toString());
		}
	}

	@Test
	public void repeatFragmentsCanBeAddedToAContainer() {
		EditActivity a = create(TUE);
		// Both repeat fragments added to the content view must each place their view in it.
		RepMes monthly = new RepMes();
		RepSemana weekly = new RepSemana();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, monthly)
				.add(android.R.id.content, weekly).commitNow();
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		assertTrue(content.indexOfChild(monthly.getView()) >= 0 && content.indexOfChild(weekly.getView()) >= 0);
	}

	@Test
	public void closesWhenThePasswordScreenDeniesAccess() {
		// With the password on, the editor starts PasswordGet first.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("password_activate", true).putString("password", "x").commit();
		EditActivity a = create(TUE);
		PasswordGet lock = Robolectric.buildActivity(PasswordGet.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// The editor stays open while the lock screen is up.
		assertFalse(a.isFinishing());
		// Cancelling the lock finishes the editor.
		lock.findViewById(R.id.idCancel).performClick();
		StartTest.idle();
		assertTrue(a.isFinishing());
	}
}
