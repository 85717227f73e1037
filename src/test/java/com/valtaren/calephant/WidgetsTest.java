/*
 * Robolectric tests of the home-screen widget providers, driven through ShadowAppWidgetManager.
 * Each test creates widgets from a provider and a layout, then reads the host's views, rows from
 * the list adapters or from RemoteViewsService factories. It taps views and checks the intents
 * they start. Widgets that need a licence are first bought by pay or buyWidgets through
 * IabHelper.store and PremiumActivity, and tearDown clears that static store. setUp makes the host
 * rebuild views on every update, strips the providers' intent filters and aims the weather fetch
 * away from any server. The grid helpers walk the month layout's lines and cells by their ids.
 */
package com.valtaren.calephant;

import static com.valtaren.calephant.StartTest.event;
import static com.valtaren.calephant.StartTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.internal.widget.IRemoteViewsFactory;
import com.valtaren.billing.IabHelper;
import com.valtaren.billing.Inventory;
import com.valtaren.billing.Purchase;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.PasswordHelper;
import com.valtaren.calephant.util.WidgetSettings;
import com.valtaren.util.ThemeColors;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The home-screen widgets as the launcher places them, their lists, taps and configuration. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * The application whose getStore() holds the events that every widget reads.
	 */
	AppClass app = (AppClass) RuntimeEnvironment.getApplication();
	/**
	 * The shadow host that creates widgets and keeps the last view drawn for each widget id.
	 */
	ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
	Calendar now = Calendar.getInstance();
	/**
	 * Day number since the epoch for now. Day-based extras such as "dias" and "neweventday" are
	 * checked against it.
	 */
	int today = CalendarUtils.daysSinceEpoch(now);

	@Before
	public void setUp() {
		// A new view on every update, as a launcher inflates it, so the lists get their adapters.
		host.setAlwaysRecreateViewsDuringUpdate(true);
		// Robolectric also hands an explicit broadcast to every receiver whose filter takes its action;
		// the system hands it to the named one only, so the providers keep no filter here.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
			if (receiver.getBroadcastReceiver() instanceof AppWidgetProvider) {
				// Unregistering and registering again with an empty filter leaves each provider
				// reachable only by broadcasts addressed to its class.
				app.unregisterReceiver(receiver.getBroadcastReceiver());
				app.registerReceiver(receiver.getBroadcastReceiver(), new IntentFilter());
			}
		// MainActivity's weather fetch reaches no outside host.
		StartTest.pointWeatherAt(StartTest.NO_SERVER);
	}

	@After
	public void tearDown() {
		// The store is static, so a purchase left here would license the widgets in every later
		// test.
		IabHelper.store = null;
	}

	/** Buys the full widgets in the Premium Shop that the given tap opens, the billing stand-in paying. */
	void buyWidgets(Intent premiumTap) {
		// The anonymous store adds each purchase to this inventory, so inventory() reports the
		// bought item afterwards.
		final Inventory owned = new Inventory();
		IabHelper.store = new IabHelper.Store() {
			public Purchase purchase(String sku, String payload) {
				// The order id "order" and the state 0 are fixed, and the payload is returned
				// unchanged.
				Purchase purchase = new Purchase(sku, "order", app.getPackageName(), System.currentTimeMillis(), 0, payload);
				owned.addPurchase(purchase);
				return purchase;
			}

			public Inventory inventory() {
				return owned;
			}
		};
		// The tap intent opens MainActivity, which must in turn start the shop that the next line
		// picks up.
		main(premiumTap);
		Intent shop = shadowOf(app).getNextStartedActivity();
		assertEquals(PremiumActivity.class.getName(), shop.getComponent().getClassName());
		// Clicking idclick3 in the shop buys the widgets through the store above.
		Robolectric.buildActivity(PremiumActivity.class, shop).setup().get().findViewById(R.id.idclick3).performClick();
	}

	void pay() {
		// The "premium" extra set to 1 makes MainActivity open the shop, as buyWidgets asserts.
		buyWidgets(new Intent(app, MainActivity.class).putExtra("premium", 1));
	}

	MainActivity main(Intent intent) {
		// setup runs the create, start and resume steps. idle then runs what those steps posted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	Intent tap(View view) {
		// Clearing first makes the result the intent this click started, or null if it started
		// none.
		shadowOf(app).clearNextStartedActivities();
		view.performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	/** Drops the list factories that the service keeps from earlier tests. */
	static void dropFactories() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(RemoteViewsService.class, "sRemoteViewFactories")).clear();
	}

	/** The list service's factory for a widget's list, bound as a launcher binds it. */
	static IRemoteViewsFactory factory(ListView list, Class<? extends RemoteViewsService> kind) {
		// The adapter's service intent is the one a launcher binds. onBind returns the factory's
		// binder, which asInterface wraps.
		Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		return IRemoteViewsFactory.Stub.asInterface(Robolectric.setupService(kind).onBind(intent));
	}

	/**
	 * Taps a view of a list row as a launcher shows it: the factory's row, placed in the list, so a
	 * fill-in intent completes the list's template and a pending intent of the row's own is ignored.
	 */
	Intent tapInList(ListView list, Class<? extends RemoteViewsService> kind, int pos, int viewId) throws Exception {
		// A fresh factory with freshly loaded data makes the row reflect the current store.
		dropFactories();
		IRemoteViewsFactory factory = factory(list, kind);
		factory.onDataSetChanged();
		// The row is inflated with the list as its parent, so its layout params fit a list child.
		View row = factory.getViewAt(pos).apply(app, list);
		// addViewInLayout attaches the row as a real child of the list. A click then takes the
		// list's pending-intent template and the row's fill-in intent. The -1 and -2 are
		// MATCH_PARENT and WRAP_CONTENT.
		ReflectionHelpers.callInstanceMethod(ViewGroup.class, list, "addViewInLayout", ClassParameter.from(View.class, row),
				ClassParameter.from(int.class, 0), ClassParameter.from(ViewGroup.LayoutParams.class, new AbsListView.LayoutParams(-1, -2)));
		return tap(row.findViewById(viewId));
	}

	View widget(int id) {
		// With views rebuilt on each update, this returns a new object after every redraw, and the
		// refresh test relies on that.
		return host.getViewFor(id);
	}

	ListView list(int widgetId, int listId) {
		return (ListView) widget(widgetId).findViewById(listId);
	}

	static View row(ListView list, int pos) {
		// A null convertView makes the adapter build a new row on each call.
		return list.getAdapter().getView(pos, null, list);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static int color(View root, int id) {
		// Only works for views whose background is a ColorDrawable, as the widgets' headers and
		// separators are here.
		return ((ColorDrawable) root.findViewById(id).getBackground()).getColor();
	}

	/** All visible texts under the view. */
	static String texts(View view) {
		// Each visible TextView adds its text and a "|". Only the TextView's own visibility is
		// checked, so text inside a hidden parent is still collected.
		String all = view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "|" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			all += texts(((ViewGroup) view).getChildAt(i));
		return all;
	}

	/** The month grid's rows, each a list of its seven cells. */
	static List<List<View>> grid(View widget) {
		List<List<View>> rows = new ArrayList<>();
		ViewGroup lines = (ViewGroup) widget.findViewById(R.id.listaMes);
		for (int i = 0; i < lines.getChildCount(); i++) {
			// Children of listaMes with other ids are skipped, so each kept line is one week row.
			if (lines.getChildAt(i).getId() != R.id.lineaMes)
				continue;
			List<View> cells = new ArrayList<>();
			ViewGroup line = (ViewGroup) lines.getChildAt(i);
			for (int j = 0; j < line.getChildCount(); j++)
				if (line.getChildAt(j).getId() == R.id.idContenedor)
					cells.add(line.getChildAt(j));
			rows.add(cells);
		}
		return rows;
	}

	/** The tappable cell of the shown month with that day of the month. */
	static View cell(View widget, int dayOfMonth) {
		for (List<View> row : grid(widget))
			for (View cell : row)
				if (cell.hasOnClickListeners() && text(cell, R.id.numDia).equals("" + dayOfMonth))
					return cell;
		return null;
	}

	@Test
	public void dayWidgetDrawsTodayAndOpensTheEventAndItsSettings() {
		pay();
		app.getStore().insertEvent(event("Dentist", today));
		// The day widget draws at once with today's short weekday, the formatted date and one list
		// row for the single event.
		int id = host.createWidget(DiaWidgetProvider.class, R.layout.widget_agenda);

		View w = widget(id);
		assertEquals(DateFormat.format("EEE", now).toString(), text(w, R.id.nombreDia));
		assertEquals(new DateFormatter(app).formatDate(now), text(w, R.id.txtDia));
		ListView list = list(id, R.id.listaContenedor);
		assertEquals(1, list.getAdapter().getCount());

		// The row's tap opens MainActivity, whose "detail" dialog carries the event under
		// "elemento".
		MainActivity main = main(tap(row(list, 0).findViewById(R.id.idEvento)));
		DialogFragment detail = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("detail");
		assertEquals("Dentist", ((Elemento) detail.getArguments().getSerializable("elemento")).asunto);
		// The settings button opens ConfigurationActivity for this widget id.
		Intent settings = tap(w.findViewById(R.id.settings));
		assertEquals(ConfigurationActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void weekListWidgetListsSevenDaysAndItsEmptyDayAddsAnEvent() throws Exception {
		pay();
		app.getStore().insertEvent(event("Gym", today + 2));
		// The week list covers today through today+6, so it has 7 rows and the event at today+2
		// lands in row 2.
		int id = host.createWidget(WeekListWidgetProvider.class, R.layout.widget_agenda);
		Calendar last = Calendar.getInstance();
		last.add(Calendar.DATE, 6);
		assertEquals(new DateFormatter(app).formatDateRange(now, last), text(widget(id), R.id.txtDia));
		ListView list = list(id, R.id.listaContenedor);
		assertEquals(7, list.getAdapter().getCount());
		assertTrue(texts(row(list, 2)).contains("Gym"));

		// Row 0 is today, which has no event. Tapped through the list's template, it opens
		// MainActivity, which starts EditActivity for a new event on that day.
		main(tapInList(list, WidgetService2.class, 0, R.id.idEvento));
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(today, edit.getIntExtra("dias", -1));
	}

	@Test
	public void monthWidgetCountsEventsOpensTheDayAndTurnsMonths() {
		app.getStore().insertEvent(event("Dentist", today));
		// The month widget needs no purchase.
		int id = host.createWidget(MonthWidgetProvider.class, R.layout.widget_mes);
		assertEquals(DateFormat.format("MMMM yyyy", now).toString(), text(widget(id), R.id.nombreMes));
		View cell = cell(widget(id), now.get(Calendar.DAY_OF_MONTH));
		assertEquals("1", text(cell, R.id.widgetEvent));

		// Tapping a day opens MainActivity on the day pager, whose position equals the day number.
		MainActivity main = main(tap(cell));
		ViewPager days = (ViewPager) main.findViewById(R.id.day_pager);
		assertEquals(View.VISIBLE, days.getVisibility());
		assertEquals(today, days.getCurrentItem());

		Calendar month = Calendar.getInstance();
		// Counting from day 1 keeps adding months from clamping a long month's day and skipping
		// one. The steps go forward, back to now and back once more, checking the title each time.
		month.set(Calendar.DAY_OF_MONTH, 1);
		for (int step : new int[] { 1, -1, -1 }) {
			widget(id).findViewById(step > 0 ? R.id.next : R.id.back).performClick();
			idle();
			month.add(Calendar.MONTH, step);
			assertEquals(DateFormat.format("MMMM yyyy", month).toString(), text(widget(id), R.id.nombreMes));
		}
	}

	@Test
	public void monthExtraWidgetListsTheTappedDay() {
		pay();
		Calendar other = Calendar.getInstance();
		// Uses yesterday, or tomorrow when today is the 1st, so the day stays inside the shown
		// month but is not today.
		other.add(Calendar.DATE, other.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : -1);
		app.getStore().insertEvent(event("Meeting", CalendarUtils.daysSinceEpoch(other)));
		int id = host.createWidget(MonthExtraWidgetProvider.class, R.layout.widget_mes_extra);
		// Before the tap the list does not show the other day's event.
		assertFalse(texts(row(list(id, R.id.listaContenedor), 0)).contains("Meeting"));

		// Tapping the cell redraws the header with that day and the list with its events.
		cell(widget(id), other.get(Calendar.DAY_OF_MONTH)).performClick();
		idle();
		assertEquals(new DateFormatter(app).formatMonthDay(other), text(widget(id), R.id.cabeceraTexto));
		assertTrue(texts(row(list(id, R.id.listaContenedor), 0)).contains("Meeting"));
	}

	@Test
	public void sevenColumnWidgetsListEachDayFromToday() {
		pay();
		app.getStore().insertEvent(event("Gym", today + 2));
		app.getStore().insertEvent(event("Swim", today + 2));
		Calendar third = Calendar.getInstance();
		third.add(Calendar.DATE, 2);
		// Both seven-column kinds are checked the same way: column 3 is today+2 and its header
		// reads the third day's short weekday and date.
		int[] layouts = { R.layout.widget_week, R.layout.widget_week2 };
		Class<?>[] kinds = { WeekWidgetProvider.class, Week2WidgetProvider.class };
		for (int k = 0; k < 2; k++) {
			int id = host.createWidget(kinds[k].asSubclass(AppWidgetProvider.class), layouts[k]);
			assertEquals(new DateFormatter(app).formatShortWeekdayDate(third), text(widget(id), R.id.idNombre3));
			// The first column's header takes the first color of ThemeColors set 3.
			assertEquals((int) ThemeColors.getColors(app, 3).get(0), color(widget(id), R.id.idNombre1));
			assertTrue(texts(row(list(id, R.id.idLista3), 0)).contains("Gym"));
			// Each of the day's events opens itself, also once the next event's row is made.
			View[] events = { row(list(id, R.id.idLista3), 0), row(list(id, R.id.idLista3), 1) };
			for (View event : events)
				assertEquals(text(event, R.id.idSuperior), ((Elemento) tap(event.findViewById(R.id.idEvento)).getSerializableExtra("elemento")).asunto);
			// The empty first column: its "no events" row adds an event today.
			View empty = ((ViewGroup) row(list(id, R.id.idLista1), 0)).getChildAt(0);
			assertEquals(today, tap(empty).getIntExtra("neweventday", -1));
		}
	}

	@Test
	public void agendaWidgetRunsOnUnderWeekAndMonthHeaders() {
		pay();
		// With dia_inicio set to Monday, week headers in the agenda span Monday to Sunday.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dia_inicio", "" + Calendar.MONDAY).commit();
		app.getStore().insertEvent(event("Trip", today + 3));
		int id = host.createWidget(AgendaWidgetProvider.class, R.layout.widget_agenda);
		ListView list = list(id, R.id.listaContenedor);
		// The count Integer.MAX_VALUE makes the list run on without end. Row n is the day today+n,
		// so row 3 holds the event at today+3.
		assertEquals(Integer.MAX_VALUE, list.getAdapter().getCount());
		assertTrue(texts(row(list, 3)).contains("Trip"));

		List<Integer> colors = ThemeColors.getColors(app, 3);
		Calendar monday = Calendar.getInstance();
		int pos = 1;
		// Counts days up to the next Monday after today. If today is a Wednesday, for example, the
		// loop passes Thursday to Sunday and stops at Monday with pos 5. When today is a Monday,
		// pos ends at 7.
		for (monday.add(Calendar.DATE, 1); monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY; pos++)
			monday.add(Calendar.DATE, 1);
		Calendar sunday = (Calendar) monday.clone();
		sunday.add(Calendar.DATE, 6);
		View week = row(list, pos);
		assertEquals(new DateFormatter(app).formatDateRange(monday, sunday), text(week, R.id.cabeceraSemana));
		assertEquals((int) colors.get(0), color(week, R.id.separator));

		Calendar first = Calendar.getInstance();
		first.add(Calendar.MONTH, 1);
		first.set(Calendar.DAY_OF_MONTH, 1);
		// The first of next month sits at its day offset from today, and that row carries the
		// short month name in the second theme color.
		View month = row(list, CalendarUtils.daysSinceEpoch(first) - today);
		assertEquals(first.getDisplayName(Calendar.MONTH, Calendar.SHORT, CalendarUtils.getPreferredLocale(app)), text(month, R.id.cabeceraMes));
		assertEquals((int) colors.get(1), color(month, R.id.cabeceraMes));
	}

	@Test
	public void configurationRefusesAWrongPasswordAndSavesTypesThemeAndTransparency() throws Exception {
		// With password_activate on and the SHA-1 of "1234" saved, the configuration screen asks
		// for the password.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("password_activate", true).commit();
		PasswordHelper.savePassword(app, CalendarUtils.sha1Hex("1234"));
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, DiaWidgetProvider.class);
		// Widget 7 is bound to the day provider before the configure intent names it.
		host.addBoundWidget(7, info);
		Intent placing = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ConfigurationActivity.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);

		ConfigurationActivity wrong = Robolectric.buildActivity(ConfigurationActivity.class, placing).setup().get();
		assertEquals(View.VISIBLE, wrong.passwordField.getVisibility());
		// The OK button starts disabled while the field is empty.
		assertFalse(wrong.okButton.isEnabled());
		wrong.passwordField.setText("9999");
		wrong.optionCheck1.performClick();
		// A wrong password finishes the screen with RESULT_CANCELED and leaves the widget's types
		// at the default "0,1,2,3,4,5,6", even though a box was toggled.
		wrong.okButton.performClick();
		assertTrue(wrong.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
		assertEquals("0,1,2,3,4,5,6", new WidgetSettings().getWidgetTypes(app, 7));

		ConfigurationActivity right = Robolectric.buildActivity(ConfigurationActivity.class, placing).setup().get();
		right.passwordField.setText("1234");
		// Clearing optionCheck1 and optionCheck4 removes types 0 and 3, which leaves "1,2,4,5,6".
		right.optionCheck1.performClick();
		right.optionCheck4.performClick();
		right.themeSpinner.setSelection(0);
		// A slider value of 40 means 40% of 255, which is 102. That alpha goes into the header
		// color's top byte, combined with the RGB of theme set 1's first color, and into the
		// background image.
		right.alphaSlider.setValue(40, false);
		right.okButton.performClick();
		idle();
		// Success returns RESULT_OK with the widget id and redraws widget 7 with the saved
		// settings.
		assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
		assertEquals(7, shadowOf(right).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("1,2,4,5,6", new WidgetSettings().getWidgetTypes(app, 7));
		assertEquals(ThemeColors.getColors(app, 1).get(0) & 0xFFFFFF | 102 << 24, color(widget(7), R.id.cabeceraWidget));
		assertEquals(102, ((ImageView) widget(7).findViewById(R.id.widget_background_image)).getImageAlpha());
	}

	/** German weeks start on Monday and need four days, so a month's first week may be "week 0". */
	@Test
	@Config(qualifiers = "de-rDE")
	public void monthGridStartsOnTheWeekOfTheFirstAndHoldsTheWholeMonth() {
		int id = host.createWidget(MonthWidgetProvider.class, R.layout.widget_mes);
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		HashSet<Integer> starts = new HashSet<>();
		while (starts.size() < 7) {
			// lead counts the cells before the 1st in a Monday-first row. For example, a 1st
			// falling on Thursday gives (5 - 2 + 7) % 7 = 3.
			int lead = (month.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
			int length = month.getActualMaximum(Calendar.DAY_OF_MONTH);
			List<List<View>> rows = grid(widget(id));
			// The grid holds just enough weeks, rounded up. With lead 3 and 31 days, (3 + 31 + 6)
			// / 7 = 5 rows, and the last day sits in column (3 + 31 - 1) % 7 = 5.
			assertEquals((lead + length + 6) / 7, rows.size());
			assertEquals("1", text(rows.get(0).get(lead), R.id.numDia));
			assertEquals("" + length, text(rows.get(rows.size() - 1).get((lead + length - 1) % 7), R.id.numDia));
			// Months are paged forward until the 1st has fallen on all seven weekdays, so every
			// lead from 0 to 6 is checked.
			starts.add(month.get(Calendar.DAY_OF_WEEK));
			widget(id).findViewById(R.id.next).performClick();
			idle();
			month.add(Calendar.MONTH, 1);
		}
	}

	/** Egyptian weeks start on Saturday: each header names the weekday of its column's days. */
	@Test
	@Config(qualifiers = "ar-rEG")
	public void monthHeadersFollowASaturdayWeekStart() {
		// getShortWeekdays is indexed by Calendar's DAY_OF_WEEK values, and its index 0 is unused.
		String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
		int[] headers = { R.id.dia1, R.id.dia2, R.id.dia3, R.id.dia4, R.id.dia5, R.id.dia6, R.id.dia7 };
		int[] layouts = { R.layout.widget_mes, R.layout.widget_mes_extra };
		Class<?>[] kinds = { MonthWidgetProvider.class, MonthExtraWidgetProvider.class };
		for (int k = 0; k < 2; k++) {
			View w = widget(host.createWidget(kinds[k].asSubclass(AppWidgetProvider.class), layouts[k]));
			List<View> week = grid(w).get(0);
			for (int j = 0; j < 7; j++)
				if (week.get(j).hasOnClickListeners()) {
					Calendar day = Calendar.getInstance();
					day.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text(week.get(j), R.id.numDia)));
					assertEquals(names[day.get(Calendar.DAY_OF_WEEK)].toUpperCase(), text(w, headers[j]));
				}
		}
	}

	@Test
	public void eachWidgetShowsOnlyItsOwnTypes() throws Exception {
		pay();
		Elemento birthday = event("Anna", today);
		// tipo 3 gives this event a type different from the plain event's.
		birthday.tipo = 3;
		app.getStore().insertEvent(event("Dentist", today));
		app.getStore().insertEvent(birthday);
		int all = host.createWidget(DiaWidgetProvider.class, R.layout.widget_agenda);
		int births = host.createWidget(DiaWidgetProvider.class, R.layout.widget_agenda);
		int month = host.createWidget(MonthWidgetProvider.class, R.layout.widget_mes);
		// The second day widget and the month widget are limited to type "3", and updateAllWidgets
		// redraws them with that setting.
		new WidgetSettings().setWidgetTypes(app, births, "3");
		new WidgetSettings().setWidgetTypes(app, month, "3");
		CalendarUtils.updateAllWidgets(app);
		idle();
		// The month cell counts only the event of type 3, giving "1" instead of 2.
		assertEquals("1", text(cell(widget(month), now.get(Calendar.DAY_OF_MONTH)), R.id.widgetEvent));

		// The launcher binds the list service with each widget's adapter intent; the service keeps one
		// factory per intent, extras aside (those of earlier tests' lists are dropped first).
		dropFactories();
		IRemoteViewsFactory allList = factory(list(all, R.id.listaContenedor), WidgetService2.class);
		IRemoteViewsFactory birthList = factory(list(births, R.id.listaContenedor), WidgetService2.class);
		allList.onDataSetChanged();
		birthList.onDataSetChanged();
		String allTexts = texts(allList.getViewAt(0).apply(app, new FrameLayout(app)));
		String birthTexts = texts(birthList.getViewAt(0).apply(app, new FrameLayout(app)));
		assertTrue(allTexts.contains("Dentist") && allTexts.contains("Anna"));
		assertTrue(birthTexts.contains("Anna") && !birthTexts.contains("Dentist"));
	}

	/**
	 * Without a purchase, the first row of both the day and week widgets shows the trial_ended
	 * text and hides the events.
	 */
	@Test
	public void trialEndedRowOpensTheShopAndABoughtLicenceShowsTheEvents() {
		app.getStore().insertEvent(event("Dentist", today));
		int day = host.createWidget(DiaWidgetProvider.class, R.layout.widget_agenda);
		int week = host.createWidget(WeekWidgetProvider.class, R.layout.widget_week);
		for (View row : new View[] { row(list(day, R.id.listaContenedor), 0), row(list(week, R.id.idLista1), 0) }) {
			assertEquals(app.getString(R.string.trial_ended), text(row, R.id.idSuperior));
			assertFalse(texts(row).contains("Dentist"));
		}

		// The trial row's tap leads to the shop, where buying and redrawing brings the event into
		// both lists.
		Intent trialEnded = tap(row(list(day, R.id.listaContenedor), 0).findViewById(R.id.idEvento));
		buyWidgets(trialEnded);
		CalendarUtils.updateAllWidgets(app);
		idle();
		assertTrue(texts(row(list(day, R.id.listaContenedor), 0)).contains("Dentist"));
		assertTrue(texts(row(list(week, R.id.idLista1), 0)).contains("Dentist"));
	}

	@Test
	public void widgetsRedrawWhenEventsChangeADeviceCalendarChangesAndOnTheRefreshAlarm() {
		// The widget exists before the event is inserted, so the count of "1" shows that inserting
		// alone leads to a redraw after idle.
		int id = host.createWidget(MonthWidgetProvider.class, R.layout.widget_mes);
		app.getStore().insertEvent(event("Dentist", today));
		idle();
		assertEquals("1", text(cell(widget(id), now.get(Calendar.DAY_OF_MONTH)), R.id.widgetEvent));

		View before = widget(id);
		// Robolectric drops the <data> of the receiver's filter, so the change is addressed to it.
		app.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, Uri.parse("content://com.android.calendar"))
				.setClass(app, NativeEventChangeReceiver.class));
		idle();
		// The host builds a new view on each update, so a different object proves that the
		// calendar change redrew the widget.
		assertFalse(before == widget(id));

		before = widget(id);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		// Fires only the scheduled alarms whose pending intent carries AlarmReceiver's refresh
		// action, and then checks that the widget was redrawn.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (AlarmReceiver.ACTION_REFRESH.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				alarms.fireAlarm(alarm);
		idle();
		assertFalse(before == widget(id));
	}
}
