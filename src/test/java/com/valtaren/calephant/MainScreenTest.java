/*
 * Robolectric tests that drive the launched MainActivity the way a user would. Each test seeds
 * events through StartTest's store helpers, launches the activity (optionally forcing its first
 * view through the "start_page" preference), then acts on pagers, the drawer, dialogs, and touch
 * or drag events. It then checks both the views and what the store holds afterwards. The static
 * helpers find views inside fragment pagers by current item plus offset, and run the main looper
 * long enough for posted and delayed work to finish. Day numbers count days since the epoch, and
 * the day pagers use them directly as item positions.
 */
package com.valtaren.calephant;

import static com.valtaren.calephant.StartTest.currentMonthPage;
import static com.valtaren.calephant.StartTest.store;
import static com.valtaren.calephant.StartTest.stored;
import static com.valtaren.calephant.StartTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtaren.billing.IabHelper;
import com.valtaren.billing.Inventory;
import com.valtaren.billing.Purchase;
import com.valtaren.calephant.util.CalendarUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The main screen from the app's start: every view, the switcher, the drawer, the event actions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Computed once when the class loads, so every test compares against the same day number; the
	 * day pager's current item is expected to equal it.
	 */
	static final int TODAY = CalendarUtils.daysSinceEpoch(Calendar.getInstance());

	static MainActivity start(String page) {
		// commit() writes synchronously, so the value is in place before the activity reads it on
		// creation; "1" gives the full month, "2" week, "3" agenda, "4" day and "5" the day list,
		// as the tests below show.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("start_page", page).commit();
		return StartTest.launch();
	}

	/** Runs the delayed work too (the dialog buttons wait 80 ms, the action menu 10 ms). */
	static void later() {
		// 200 ms of looper time covers both the 80 ms and 10 ms delays; StartTest.idle then runs
		// what those delayed tasks posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		StartTest.idle();
	}

	/** A view of the page shown (offset 0) or of a page beside it, in a pager of fragments. */
	static View page(MainActivity a, int pagerId, int offset, int viewId) {
		ViewPager pager = (ViewPager) a.findViewById(pagerId);
		// Offset -1 or +1 reaches the page held beside the shown one, for a day just outside the
		// shown week or a page just swiped to.
		int position = pager.getCurrentItem() + offset;
		Fragment f;
		// Only the three adapter types are handled; any other adapter fails the final cast with a
		// ClassCastException.
		if (pager.getAdapter() instanceof HourPagerAdapter)
			f = ((HourPagerAdapter) pager.getAdapter()).getFragmentAt(position);
		else if (pager.getAdapter() instanceof DayPagerAdapter)
			f = ((DayPagerAdapter) pager.getAdapter()).getFragmentAt(position);
		else
			f = ((DayPagerAdapterAlt) pager.getAdapter()).getFragmentAt(position);
		return f.getView().findViewById(viewId);
	}

	static View page(MainActivity a, int pagerId, int viewId) {
		return page(a, pagerId, 0, viewId);
	}

	/** The column of that day in the week page shown or beside it. */
	static ViewGroup column(MainActivity a, int day) {
		// The wanted day may lie in the week before or after the one shown, so all three held week
		// pages are searched; null is returned when none has it.
		for (int offset = -1; offset <= 1; offset++) {
			ViewGroup columns = (ViewGroup) page(a, R.id.week_pager, offset, R.id.padre1);
			for (int i = 0; i < 7; i++)
				if (Integer.valueOf(day).equals(columns.getChildAt(i).getTag()))
					return (ViewGroup) columns.getChildAt(i);
		}
		return null;
	}

	/** Lets the drawer's slide run to its end. */
	static boolean open(DrawerLayout drawer) {
		// 40 steps of 20 ms give 800 ms of looper time; computeScroll advances the drawer's settle
		// animation at each step, which idling alone does not do.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
		return drawer.isDrawerOpen(GravityCompat.START);
	}

	static String title(MainActivity a) {
		// The title is read from the spinner's closed, selected row, the text shown in the
		// toolbar.
		View closed = ((Spinner) a.findViewById(R.id.nav_spinner)).getSelectedView();
		return ((TextView) closed.findViewById(R.id.title)).getText().toString();
	}

	static void select(MainActivity a, int mode) {
		((Spinner) a.findViewById(R.id.nav_spinner)).setSelection(mode);
		// Idling lets the spinner's selection listener run and the chosen view appear before the
		// caller looks at it.
		StartTest.idle();
	}

	static Intent started(Activity a) {
		// Pops the next queued start; null when nothing was started, which the drawer test relies
		// on for rows without a screen.
		return shadowOf(a).getNextStartedActivity();
	}

	static EventDetailDialog detail(MainActivity a) {
		return (EventDetailDialog) a.getSupportFragmentManager().findFragmentByTag("detail");
	}

	static void press(MainActivity a, int button) {
		// later() rather than idle(), because the detail dialog's buttons act only after an 80 ms
		// delay.
		detail(a).getView().findViewById(button).performClick();
		later();
	}

	static void pick(int item) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may be a support or a framework AlertDialog, so both kinds are
		// unwrapped to reach the list.
		ListView l = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
		l.performItemClick(null, item, item);
		StartTest.idle();
	}

	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartTest.idle();
	}

	@Test
	public void opensOnTheViewOfTheStartPageSetting() {
		MainActivity a = start("2");
		assertEquals(View.VISIBLE, a.findViewById(R.id.week_pager).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.month_area).getVisibility());
		assertEquals(2, ((Spinner) a.findViewById(R.id.nav_spinner)).getSelectedItemPosition());
		// A column's tag is its day number, so child 0 holds the week's first day; the shown week
		// contains today exactly when first <= TODAY < first + 7.
		int first = (Integer) ((ViewGroup) page(a, R.id.week_pager, R.id.padre1)).getChildAt(0).getTag();
		assertTrue(first <= TODAY && TODAY < first + 7);
	}

	@Test
	public void switcherShowsEachViewAtTheCurrentDayAndNamesIt() {
		stored("Dentist", TODAY);
		MainActivity a = StartTest.launch();
		select(a, 2);
		View event = column(a, TODAY).getChildAt(0);
		assertEquals("Dentist", ((Elemento) event.getTag()).asunto);
		// A positive width shows the event view has been given a size in the column, not just
		// added to it.
		assertTrue(event.getLayoutParams().width > 0);
		select(a, 4);
		ViewPager days = (ViewPager) a.findViewById(R.id.day_pager);
		assertEquals(TODAY, days.getCurrentItem());
		DateFormatter format = new DateFormatter(a);
		assertEquals(format.formatFullDate(CalendarUtils.calendarForDay(TODAY)), title(a));
		// Day pager positions are day numbers, so item TODAY + 1 is tomorrow and the title must
		// follow it.
		days.setCurrentItem(TODAY + 1);
		StartTest.idle();
		assertEquals(format.formatFullDate(CalendarUtils.calendarForDay(TODAY + 1)), title(a));
	}

	@Test
	public void compactMonthPagesSelectsOpensAndJumps() {
		Calendar next = CalendarUtils.calendarForDay(TODAY);
		// Setting day 15 before adding the month puts the event in the middle of next month, on
		// that month's page whatever today's date is.
		next.set(Calendar.DAY_OF_MONTH, 15);
		next.add(Calendar.MONTH, 1);
		int day = CalendarUtils.daysSinceEpoch(next);
		stored("Trip", day);
		MainActivity a = StartTest.launch();
		ViewPager months = (ViewPager) a.findViewById(R.id.month_pager);
		months.setCurrentItem(months.getCurrentItem() + 1);
		StartTest.idle();
		View cell = currentMonthPage(months).findViewWithTag(day);
		assertEquals("1", ((TextView) cell.findViewById(R.id.marcador2)).getText().toString());
		// The first click selects the cell and fills the list below the month; a second click on
		// the selected cell opens the day view at that day.
		cell.performClick();
		StartTest.idle();
		assertTrue(cell.isSelected());
		assertEquals("Trip", ((Elemento) ((ListView) a.findViewById(R.id.month_day_list)).getAdapter().getItem(0)).asunto);
		cell.performClick();
		StartTest.idle();
		assertEquals(day, ((ViewPager) a.findViewById(R.id.day_pager)).getCurrentItem());
		assertEquals(View.VISIBLE, a.findViewById(R.id.day_pager).getVisibility());

		select(a, 0);
		currentMonthPage(months).findViewWithTag(day).performLongClick();
		StartTest.idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.full_month_pager).getVisibility());

		select(a, 0);
		// Child 0 of the third row of the month grid is its week-number label; its tag is a
		// Calendar inside that week, so the week view opened must have a column for that day.
		TextView weekNumber = (TextView) ((ViewGroup) ((ViewGroup) currentMonthPage(months).findViewById(R.id.listaMes)).getChildAt(2)).getChildAt(0);
		int inWeek = CalendarUtils.daysSinceEpoch((Calendar) weekNumber.getTag());
		weekNumber.performClick();
		StartTest.idle();
		assertNotNull(column(a, inWeek));

		select(a, 0);
		months.setCurrentItem(CalendarUtils.monthOfEpoch(new GregorianCalendar(2025, Calendar.FEBRUARY, 1)));
		StartTest.idle();
		// February 2025 begins on a Saturday, so January 31 fills the first row of February's
		// page; clicking it moves the pager back to January.
		currentMonthPage(months).findViewWithTag(CalendarUtils.daysSinceEpoch(new GregorianCalendar(2025, Calendar.JANUARY, 31))).performClick();
		StartTest.idle();
		assertEquals(CalendarUtils.monthOfEpoch(new GregorianCalendar(2025, Calendar.JANUARY, 1)), months.getCurrentItem());
	}

	@Test
	public void monthShowsItsLastWeekWhereTheFirstWeekNeedsFourDays() {
		Locale before = Locale.getDefault();
		MainActivity a = StartTest.launch();
		// A phone gives the app's language-only locale ("de") its country's week rules; here
		// the JVM needs the country.
		Locale.setDefault(Locale.GERMANY);
		// Setting the locale after launch and restoring it in finally keeps the German rules out
		// of every other test.
		try {
			ViewPager months = (ViewPager) a.findViewById(R.id.month_pager);
			// Under German rules weeks start on Monday and the first week needs four days;
			// February 2025 starts on a Saturday, so its first row holds only two February days.
			months.setCurrentItem(CalendarUtils.monthOfEpoch(new GregorianCalendar(2025, Calendar.FEBRUARY, 1)));
			StartTest.idle();
			View last = currentMonthPage(months).findViewWithTag(CalendarUtils.daysSinceEpoch(new GregorianCalendar(2025, Calendar.FEBRUARY, 28)));
			assertTrue(last.isShown());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void fullMonthListsEventsInCellsAndOpensDays() {
		stored("Dentist", TODAY);
		MainActivity a = start("1");
		View cell = currentMonthPage(a.fullMonthPager).findViewWithTag(TODAY);
		GridView grid = (GridView) cell.findViewById(R.id.marcador);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals("Dentist", ((Elemento) grid.getAdapter().getItem(0)).asunto);
		// Two clicks are needed, as in the compact month: one to select the cell, one to open its
		// day.
		cell.performClick();
		cell.performClick();
		StartTest.idle();
		assertEquals(TODAY, ((ViewPager) a.findViewById(R.id.day_pager)).getCurrentItem());
	}

	@Test
	public void weekPlacesEventsCountsAndStripAndOpensDays() {
		stored("Dentist", TODAY);
		Elemento trip = StartTest.event("Trip", TODAY);
		// Ending a day after it starts makes Trip a multi-day event, which goes to the strip above
		// the columns, not into a column.
		trip.finalDias = TODAY + 1;
		stored(trip);
		stored("Later", TODAY + 7);
		stored("Last", TODAY + 14);
		MainActivity a = start("2");
		assertEquals("Dentist", ((Elemento) column(a, TODAY).getChildAt(0).getTag()).asunto);
		ViewGroup counts = (ViewGroup) page(a, R.id.week_pager, R.id.idEventosNum);
		int index = ((ViewGroup) column(a, TODAY).getParent()).indexOfChild(column(a, TODAY));
		// The count under today is "2" because it includes both Dentist and the multi-day Trip.
		assertEquals("2", ((TextView) ((ViewGroup) counts.getChildAt(index)).getChildAt(0)).getText().toString());
		ViewGroup strip = (ViewGroup) page(a, R.id.week_pager, R.id.idContenedorLargos);
		assertEquals("Trip", ((TextView) strip.getChildAt(0)).getText().toString());

		ViewPager weeks = (ViewPager) a.findViewById(R.id.week_pager);
		weeks.setCurrentItem(weeks.getCurrentItem() + 1);
		StartTest.idle();
		assertEquals("Later", ((Elemento) column(a, TODAY + 7).getChildAt(0).getTag()).asunto);
		// TODAY + 14 is two weeks ahead, one page beyond the week now shown, so column finds it
		// through offset +1.
		assertTrue(column(a, TODAY + 14).getChildAt(0).getLayoutParams().width > 0);
		View header = ((ViewGroup) page(a, R.id.week_pager, R.id.idSemana)).getChildAt(0);
		header.performClick();
		StartTest.idle();
		// Each header cell's tag is its day number, and clicking it opens the day pager at that
		// day.
		assertEquals(header.getTag(), ((ViewPager) a.findViewById(R.id.day_pager)).getCurrentItem());
	}

	@Test
	public void dayShowsItsTimelineAndOffersANewEventOnAnEmptyHour() {
		stored("Dentist", TODAY);
		stored("Call", TODAY);
		stored("Lunch", TODAY + 1);
		MainActivity a = start("4");
		ViewGroup timeline = (ViewGroup) page(a, R.id.day_pager, R.id.padre);
		// Only today's two events are laid out; Lunch belongs to the next page.
		assertEquals(2, timeline.getChildCount());
		assertEquals("2", ((TextView) page(a, R.id.day_pager, R.id.marcador2)).getText().toString());

		timeline.getChildAt(0).performClick();
		StartTest.idle();
		// The detail dialog is dismissed so the following touch events reach the timeline.
		detail(a).dismiss();
		// hora4 is the pixel height of one hour, so y = 15 * hour + 1 falls just inside the 15:00
		// hour, and the expected start is 15 * 60 = 900 minutes.
		float hour = a.getResources().getDimensionPixelSize(R.dimen.hora4);
		timeline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 15 * hour + 1, 0));
		// Holding the touch past the long-press timeout before lifting turns it into a long press
		// on an empty hour.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		timeline.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 15 * hour + 1, 0));
		later();
		// Lifting the finger ends the long press; no tap on the day follows to clear the selection.
		assertNotNull(a.selectedEvent);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Item 0 of the popup is the new-event action, which starts EditActivity with that day and
		// minute.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		Intent add = started(a);
		assertEquals(EditActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(TODAY, add.getIntExtra("dias", -1));
		assertEquals(15 * 60, add.getIntExtra("mins", -1));

		((ViewPager) a.findViewById(R.id.day_pager)).setCurrentItem(TODAY + 1);
		StartTest.idle();
		// Changing page makes another fragment show, so the timeline view is fetched again instead
		// of reusing the old one.
		timeline = (ViewGroup) page(a, R.id.day_pager, R.id.padre);
		assertEquals("Lunch", ((Elemento) timeline.getChildAt(0).getTag()).asunto);
	}

	@Test
	public void weekStripEndsABarBegunTheWeekBeforeAtItsEnd() {
		MainActivity a = start("2");
		int first = (Integer) ((ViewGroup) page(a, R.id.week_pager, R.id.padre1)).getChildAt(0).getTag();
		// Since begins the day before the shown week and Trip on its first day, and both end on
		// its second day; each must draw a bar ending at the same x.
		Elemento since = StartTest.event("Since", first - 1);
		since.finalDias = first + 1;
		stored(since);
		Elemento trip = StartTest.event("Trip", first);
		trip.inicioMins = 0;
		trip.finalDias = first + 1;
		stored(trip);
		// Idling lets the activity pick up events stored after launch and redraw the week.
		StartTest.idle();
		ViewGroup strip = (ViewGroup) page(a, R.id.week_pager, R.id.idContenedorLargos);
		int[] ends = new int[2];
		for (int i = 0; i < 2; i++) {
			ViewGroup.MarginLayoutParams bar = (ViewGroup.MarginLayoutParams) strip.getChildAt(i).getLayoutParams();
			// Bars are sorted by title into slot 0 for Trip and slot 1 for Since; a bar's end is
			// its left margin plus its width.
			ends[((TextView) strip.getChildAt(i)).getText().equals("Trip") ? 0 : 1] = bar.leftMargin + bar.width;
		}
		assertTrue(ends[0] > 0);
		// A delta of 1 allows a pixel of rounding between the two bars.
		assertEquals(ends[0], ends[1], 1);
	}

	@Test
	public void weekdayHeaderGoesIntoAContainer() {
		MainActivity a = StartTest.launch();
		ViewGroup area = (ViewGroup) a.findViewById(R.id.month_area);
		CabeceraDias header = new CabeceraDias();
		// commitNow adds the fragment synchronously, so its view exists when the asserts run.
		a.getSupportFragmentManager().beginTransaction().add(R.id.month_area, header).commitNow();
		assertEquals(area, header.getView().getParent());
		assertEquals(7, header.header.getChildCount());
	}

	@Test
	public void dayListShowsEachDaysEvents() {
		stored("Dentist", TODAY);
		stored("Lunch", TODAY + 1);
		MainActivity a = start("5");
		ListView list = (ListView) page(a, R.id.day_list_pager, R.id.listaEventos);
		assertEquals("Dentist", ((Elemento) list.getAdapter().getItem(0)).asunto);
		((ViewPager) a.findViewById(R.id.day_list_pager)).setCurrentItem(TODAY + 1);
		StartTest.idle();
		list = (ListView) page(a, R.id.day_list_pager, R.id.listaEventos);
		assertEquals("Lunch", ((Elemento) list.getAdapter().getItem(0)).asunto);
	}

	@Test
	public void agendaListsTheComingDaysInOrder() {
		stored("Later", TODAY + 2);
		// Trip spans three days but must appear once, so the agenda holds three rows, ordered by
		// start day whatever order they were stored in.
		Elemento trip = StartTest.event("Trip", TODAY + 1);
		trip.finalDias = TODAY + 3;
		stored(trip);
		stored("Dentist", TODAY);
		MainActivity a = start("3");
		ListView list = (ListView) a.findViewById(R.id.agenda_list);
		assertEquals(3, list.getAdapter().getCount());
		String[] order = { "Dentist", "Trip", "Later" };
		for (int i = 0; i < 3; i++)
			assertEquals(order[i], ((Elemento) list.getAdapter().getItem(i)).asunto);
	}

	@Test
	public void eventDetailSharesEditsAndDeletes() {
		stored("Dentist", TODAY);
		MainActivity a = start("4");
		ViewGroup timeline = (ViewGroup) page(a, R.id.day_pager, R.id.padre);
		timeline.getChildAt(0).performClick();
		StartTest.idle();
		// Share starts a chooser whose wrapped intent carries the event text; edit starts
		// EditActivity with the event and mode 2.
		press(a, R.id.idCompartir);
		Intent share = started(a);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Dentist"));
		press(a, R.id.idEditar);
		Intent edit = started(a);
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("Dentist", ((Elemento) edit.getSerializableExtra("elemento")).asunto);
		assertEquals(2, edit.getIntExtra("edicion", -1));

		// The detail dialog is opened again by clicking the event before deleting it.
		timeline.getChildAt(0).performClick();
		StartTest.idle();
		press(a, R.id.idEliminar);
		// Confirming the delete dialog must remove the event both from the store and from the
		// day's timeline.
		ok();
		assertTrue(titles(TODAY).isEmpty());
		assertEquals(0, ((ViewGroup) page(a, R.id.day_pager, R.id.padre)).getChildCount());
	}

	@Test
	public void listRowsOpenEditAddAndStoreATasksStatus() {
		Elemento task = StartTest.event("Report", TODAY - 1);
		// A type-6 event repeating daily from yesterday to TODAY + 1, so today's list row is an
		// occurrence of a series.
		task.tipo = 6;
		task.repeticiones = "EVERYDAY.1";
		task.num_repeticiones = TODAY + 1;
		long id = stored(task).id;
		MainActivity a = StartTest.launch();
		ListView list = (ListView) a.findViewById(R.id.month_day_list);
		list.getChildAt(0).findViewById(R.id.idDone).performClick();
		// Item 2 of the status dialog stores "2" in the series' custom1 and leaves its start day
		// at TODAY - 1.
		pick(2);
		Elemento series = store().getEventById(id);
		assertEquals("2", series.custom1);
		assertEquals(TODAY - 1, series.inicioDias);

		list.getChildAt(0).performClick();
		StartTest.idle();
		assertEquals("Report", detail(a).event.asunto);
		detail(a).dismiss();
		list.getChildAt(0).findViewById(R.id.idEdit).performClick();
		// Item 1 of the edit dialog opens mode 1 with an event starting today, the occurrence and
		// not the series start.
		pick(1);
		Intent edit = started(a);
		assertEquals(1, edit.getIntExtra("edicion", -1));
		assertEquals(TODAY, ((Elemento) edit.getSerializableExtra("elemento")).inicioDias);

		Calendar now = Calendar.getInstance();
		// Two days back, or forward when today is the 1st or 2nd, stays inside the shown month and
		// outside the task's days TODAY - 1 to TODAY + 1.
		int empty = now.get(Calendar.DAY_OF_MONTH) > 2 ? TODAY - 2 : TODAY + 2;
		currentMonthPage(a.monthPager).findViewWithTag(empty).performClick();
		StartTest.idle();
		// On a day without events row 0 is a new-event row, starting EditActivity with nuevo 0 and
		// that day.
		list.getChildAt(0).performClick();
		Intent add = started(a);
		assertEquals(0, add.getIntExtra("nuevo", -1));
		assertEquals(empty, add.getIntExtra("dias", -1));
	}

	@Test
	public void deletingARepeatingEventTakesThisOneThisAndFollowingOrAll() {
		// Rows are the delete choices (this one, this and following, all); columns are yesterday,
		// today and tomorrow. For example choice 1 keeps only yesterday.
		boolean[][] kept = { { true, false, true }, { true, false, false }, { false, false, false } };
		MainActivity a = start("4");
		for (int choice = 0; choice < 3; choice++) {
			// Each round uses its own title, so earlier series cannot match the search or the
			// checks.
			Elemento gym = StartTest.event("Gym" + choice, TODAY - 1);
			gym.repeticiones = "EVERYDAY.1";
			stored(gym);
			StartTest.idle();
			ViewGroup timeline = (ViewGroup) page(a, R.id.day_pager, R.id.padre);
			for (int i = 0; i < timeline.getChildCount(); i++)
				if (((Elemento) timeline.getChildAt(i).getTag()).asunto.equals(gym.asunto))
					timeline.getChildAt(i).performClick();
			StartTest.idle();
			press(a, R.id.idEliminar);
			// pick chooses the scope, and ok confirms it.
			pick(choice);
			ok();
			for (int d = 0; d < 3; d++)
				assertEquals(gym.asunto + " on " + d, kept[choice][d], titles(TODAY - 1 + d).contains(gym.asunto));
		}
	}

	@Test
	public void droppingAnEventOnAnotherDayMovesItThere() {
		long id = stored("Dentist", TODAY).id;
		MainActivity a = start("2");
		View event = column(a, TODAY).getChildAt(0);
		int target = TODAY + 1;
		float hour = a.getResources().getDimensionPixelSize(R.dimen.hora4);
		for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP })
			column(a, target).dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
					.setY(14 * hour + event.getHeight() / 2).setLocalState(event).build());
		// The move waits for this confirmation before the store changes.
		ok();
		Elemento moved = store().getEventById(id);
		assertEquals(target, moved.inicioDias);
		assertEquals(target, moved.finalDias);
		assertEquals(14 * 60, moved.inicioMins);
		assertEquals(15 * 60, moved.finalMins);
		assertEquals(0, column(a, TODAY).getChildCount());
		assertEquals(1, column(a, target).getChildCount());
	}

	@Test
	public void drawerRowsOpenTheirScreensFilterTypesAndClose() {
		stored("Dentist", TODAY);
		final ArrayList<String> asked = new ArrayList<String>();
		// A fake store records each purchase request and returns no purchase and an empty
		// inventory, so the premium row asks once and buys nothing.
		IabHelper.store = new IabHelper.Store() {
			public Purchase purchase(String sku, String payload) {
				asked.add(sku);
				return null;
			}

			public Inventory inventory() {
				return new Inventory();
			}
		};
		MainActivity a = StartTest.launch();
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		RecyclerView rows = (RecyclerView) a.findViewById(R.id.drawer_list);
		View header = rows.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(a.getString(R.string.account).toUpperCase() + ": " + a.getString(R.string.no_account),
				((TextView) header.findViewById(R.id.name)).getText().toString());
		assertEquals(a.getString(R.string.menu_select_visible_calendars) + ": 0", ((TextView) header.findViewById(R.id.email)).getText().toString());
		// Entry i is what row i + 1 starts; null rows start no activity, which the loop checks as
		// a null intent.
		Class<?>[] screens = { BackupActivity.class, null, PremiumActivity.class, null, null, SupportActivity.class, OpcionesActivity.class };
		Intent settings = null;
		for (int row = 1; row <= 7; row++) {
			// Opened without animation so each row is clickable at once; open(drawer) then checks
			// that the click closed it.
			drawer.openDrawer(GravityCompat.START, false);
			rows.findViewHolderForAdapterPosition(row).itemView.performClick();
			StartTest.idle();
			assertFalse("row " + row, open(drawer));
			// Row 4 asks through a list dialog; choosing item 0 and confirming leaves today's cell
			// without a count and Dentist gone from the store.
			if (row == 4) {
				pick(0);
				ok();
			}
			settings = started(a);
			assertEquals("row " + row, screens[row - 1] == null ? null : screens[row - 1].getName(),
					settings == null ? null : settings.getComponent().getClassName());
		}
		// Cleared before the remaining checks so later tests do not see the fake store.
		IabHelper.store = null;
		assertEquals(1, asked.size());
		assertEquals(View.GONE, currentMonthPage(a.monthPager).findViewWithTag(TODAY).findViewById(R.id.marcador2).getVisibility());
		assertFalse(titles(TODAY).contains("Dentist"));

		// settings holds row 7's intent, the options screen; an OK result from it makes the
		// activity destroy itself.
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		StartTest.idle();
		assertTrue(a.isDestroyed());
	}

	@Test
	public void intentsFromWidgetsAndNotificationsShowTheirTarget() {
		long id = stored("Dentist", TODAY + 3).id;
		// An "elemento" extra at launch opens its detail and selects its day, three days ahead, in
		// the month list.
		MainActivity a = StartTest.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("elemento", store().getEventById(id)));
		assertEquals("Dentist", detail(a).event.asunto);
		assertEquals("Dentist", ((Elemento) ((ListView) a.findViewById(R.id.month_day_list)).getAdapter().getItem(0)).asunto);
		detail(a).dismiss();
		StartTest.idle();

		// Each later intent is handled by onNewIntent by its extra: an event id opens its detail,
		// newevent starts EditActivity on neweventday, premium starts PremiumActivity, and modo 4
		// with day shows that day.
		a.onNewIntent(new Intent().putExtra("elementoid", id));
		StartTest.idle();
		assertEquals("Dentist", detail(a).event.asunto);
		a.onNewIntent(new Intent().putExtra("newevent", 1).putExtra("neweventday", TODAY + 5));
		Intent add = started(a);
		assertEquals(EditActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(TODAY + 5, add.getIntExtra("dias", -1));
		a.onNewIntent(new Intent().putExtra("premium", 1));
		assertEquals(PremiumActivity.class.getName(), started(a).getComponent().getClassName());
		a.onNewIntent(new Intent().putExtra("modo", 4).putExtra("day", TODAY + 2));
		StartTest.idle();
		assertEquals(TODAY + 2, ((ViewPager) a.findViewById(R.id.day_pager)).getCurrentItem());
		assertEquals(View.VISIBLE, a.findViewById(R.id.day_pager).getVisibility());
	}

	@Test
	public void showsChangesMadeElsewhereClosesOnAccessDeniedAndAsksThePassword() {
		MainActivity a = start("2");
		// Stored after launch; after idling the shown week must include it.
		stored("Dentist", TODAY);
		StartTest.idle();
		assertEquals("Dentist", ((Elemento) column(a, TODAY).getChildAt(0).getTag()).asunto);
		a.sendBroadcast(new Intent("com.valtaren.calephant.accessdenied"));
		StartTest.idle();
		// The access-denied broadcast makes the activity finish itself.
		assertTrue(a.isFinishing());

		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("password_activate", true)
				.putString("password", "x").commit();
		// With a password set, a new launch starts PasswordGet first.
		MainActivity b = StartTest.launch();
		assertEquals(PasswordGet.class.getName(), started(b).getComponent().getClassName());
	}

	@Test
	public void anEventsTableFromBeforeVersion16IsRebuiltAtTheStart() {
		// Deleting first ensures the version-15 table below is the one the repository opens.
		RuntimeEnvironment.getApplication().deleteDatabase("Eventosdb");
		// An early version's events table, with a few of today's columns.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("Eventosdb", 0, null);
		// Only four columns, so inserting a full event works only after addMissingColumns has
		// added the rest.
		old.execSQL("CREATE TABLE eventos (_id integer primary key autoincrement, asunto TEXT, inicio integer, final integer)");
		old.setVersion(15);
		old.close();
		EventRepository upgraded = new EventRepository(RuntimeEnvironment.getApplication());
		upgraded.addMissingColumns(); // as AppClass.onCreate at each start
		upgraded.insertEvent(StartTest.event("Dentist", TODAY));
		assertEquals("Dentist", upgraded.getEventsForDay(TODAY).get(0).asunto);
		// Closed so the next test can delete and reopen the same database file.
		upgraded.database.close();
	}
}
