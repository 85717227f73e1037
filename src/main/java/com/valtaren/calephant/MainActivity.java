/*
 * Hosts the calendar screen. One mode shows one of six pagers or lists at the shared day number
 * currentDay, kept in step with a navigation spinner. setMode builds each view's adapter the first
 * time it is needed, moves its pager to the page of currentDay and posts refreshVisible. Swiping
 * calls pageSelected, which turns the page position back into currentDay. As EventActionListener,
 * the activity is also where every view, adapter and dialog of the screen sends taps, long
 * presses, drags, zooms and drawer rows. Moves, edits and deletes are then routed to the store,
 * EventUpdater or EditActivity by the kind of event. Broadcasts refresh the screen or close it.
 */
package com.valtaren.calephant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.valtaren.billing.BillingManager;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.EventUpdater;
import com.valtaren.calephant.util.PasswordHelper;
import com.valtaren.calephant.util.WeatherFetcher;
import com.valtaren.calephant.util.WidgetSettings;

/**
 * The main screen: six views of the calendar (in the order of NavigationAdapter and of the
 * start_page setting), the drawer, and the host of every view, list and dialog of the screen.
 */
public class MainActivity extends AppCompatActivity implements EventActionListener {

	/**
	 * Created in every onCreate before the layout is inflated, and static so code outside the
	 * activity can read them.
	 */
	public static Typeface normalTypeface, boldTypeface;

	/**
	 * Each mode value is also the position of its entry in navSpinner, so the two can be compared
	 * and set directly.
	 */
	static final int MODE_MONTH = 0, MODE_FULL_MONTH = 1, MODE_WEEK = 2, MODE_AGENDA = 3, MODE_DAY = 4, MODE_DAY_LIST = 5;
	static final int REQ_SETTINGS = 2001;

	/**
	 * -1 until the first setMode; refreshVisible does nothing while it is -1.
	 */
	int mode = -1;
	/**
	 * The day shown by every view, counted as CalendarUtils.daysSinceEpoch counts; every pager
	 * position is derived from it.
	 */
	int currentDay;
	/**
	 * Starts at hour 7 of the timeline at the saved zoom; for example a 60 px hour at scale 1.5
	 * gives 7 * 60 * 1.5 = 630 px.
	 */
	int timelineScrollY;
	/**
	 * True while the new-event popup is showing, so another long press does not offer a second
	 * one.
	 */
	boolean actionMenuOpen = false;
	View selectedEvent;
	EventRepository repo;

	DrawerLayout drawer;
	Spinner navSpinner;
	NavigationAdapter navAdapter;
	MenuAdapter menuAdapter;
	View monthArea;
	ViewPager monthPager, fullMonthPager, weekPager, dayPager, dayListPager;
	ListView monthDayList, agendaList;
	MonthPagerAdapter2 monthAdapter;
	MonthPagerAdapter fullMonthAdapter;
	HourPagerAdapter weekAdapter;
	DayPagerAdapter dayAdapter;
	DayPagerAdapterAlt dayListAdapter;
	EventAdapter monthDayAdapter, agendaAdapter;

	/**
	 * Any broadcast of the refresh action reloads the visible view's events.
	 */
	BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshVisible();
		}
	};
	/**
	 * The access-denied broadcast closes this screen.
	 */
	BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs first, before the layout is inflated.
		CalendarUtils.applyLocale(this);
		normalTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
		boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		repo = CalendarUtils.getEventStore(this);
		currentDay = CalendarUtils.daysSinceEpoch(Calendar.getInstance());
		timelineScrollY = (int) (7 * getResources().getDimensionPixelSize(R.dimen.hora)
				* PreferenceManager.getDefaultSharedPreferences(this).getFloat("scale", 1));

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		RecyclerView drawerList = (RecyclerView) findViewById(R.id.drawer_list);
		drawerList.setLayoutManager(new LinearLayoutManager(this));
		menuAdapter = new MenuAdapter(this);
		drawerList.setAdapter(menuAdapter);

		monthArea = findViewById(R.id.month_area);
		monthPager = (ViewPager) findViewById(R.id.month_pager);
		fullMonthPager = (ViewPager) findViewById(R.id.full_month_pager);
		weekPager = (ViewPager) findViewById(R.id.week_pager);
		dayPager = (ViewPager) findViewById(R.id.day_pager);
		dayListPager = (ViewPager) findViewById(R.id.day_list_pager);
		monthDayList = (ListView) findViewById(R.id.month_day_list);
		agendaList = (ListView) findViewById(R.id.agenda_list);
		// One listener serves all five pagers; pageSelected reads the position according to the
		// current mode.
		ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pageSelected(position);
			}
		};
		for (ViewPager pager : new ViewPager[] { monthPager, fullMonthPager, weekPager, dayPager, dayListPager })
			pager.addOnPageChangeListener(pageListener);

		navSpinner = (Spinner) findViewById(R.id.nav_spinner);
		navAdapter = new NavigationAdapter(this, CalendarUtils.calendarForDay(currentDay));
		navSpinner.setAdapter(navAdapter);
		int startPage = CalendarUtils.getStartPage(this);
		// The spinner is set before its listener is installed, and the listener skips the position
		// already in mode, so the start page is not set up twice.
		navSpinner.setSelection(startPage, false);
		navSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != mode)
					setMode(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setMode(startPage);

		registerReceiver(refreshReceiver, new IntentFilter("com.valtaren.calephant.actualizarpantalla"));
		registerReceiver(closeReceiver, new IntentFilter("com.valtaren.calephant.accessdenied"));
		BillingManager.getBillingManager(this).startBilling(this);
		new WeatherFetcher(this).updateIfStale();
		// Only on a fresh start; after the activity is recreated the launch intent was already
		// handled and is not replayed.
		if (savedInstanceState == null)
			handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() on the newest intent for later reads.
		setIntent(intent);
		handleIntent(intent);
	}

	/** Extras sent by widgets, notifications and the alarm popup. */
	void handleIntent(Intent intent) {
		// The first matching extra wins: a whole event, then an event id looked up in the store,
		// then a new event, the shop, or a mode and day.
		Elemento event = (Elemento) intent.getSerializableExtra("elemento");
		if (event == null && intent.hasExtra("elementoid"))
			event = repo.getEventById(intent.getLongExtra("elementoid", 0));
		if (event != null) {
			currentDay = event.inicioDias;
			// Re-shows the current mode at the event's day before its details open.
			setMode(mode);
			showDetail(event);
		} else if (intent.hasExtra("newevent")) {
			// Minute -1 asks the editor for a new event at the current time.
			addEvent(intent.getIntExtra("neweventday", currentDay), -1);
		} else if (intent.hasExtra("premium")) {
			openPremiumShop();
		} else if (intent.hasExtra("modo")) {
			currentDay = intent.getIntExtra("day", currentDay);
			setMode(intent.getIntExtra("modo", mode));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		PasswordHelper.checkLockOnStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshVisible();
		// The buy row shows a purchase made while this screen was away.
		menuAdapter.notifyItemChanged(2);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// recreate() after the settings stops this screen too: that is no leaving the app.
		if (!isChangingConfigurations())
			PasswordHelper.lockIfLeavingApp(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshReceiver);
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing gets the result first; when it takes the result, nothing else runs.
		if (BillingManager.getBillingManager(this).handleActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
		// The adapters read the settings only when they are built.
		if (requestCode == REQ_SETTINGS)
			recreate();
	}

	/** Shows the view of that mode at the current day. */
	void setMode(int newMode) {
		mode = newMode;
		// Keeps the spinner in step when the mode is changed by code; the listener's position
		// check stops this from calling setMode again.
		if (navSpinner.getSelectedItemPosition() != mode)
			navSpinner.setSelection(mode, false);
		Calendar day = CalendarUtils.calendarForDay(currentDay);
		// The month area holds the month pager with its day list, and the full-month pager; only
		// the views of the new mode stay visible.
		monthArea.setVisibility(mode == MODE_MONTH || mode == MODE_FULL_MONTH ? View.VISIBLE : View.GONE);
		monthPager.setVisibility(mode == MODE_MONTH ? View.VISIBLE : View.GONE);
		monthDayList.setVisibility(mode == MODE_MONTH ? View.VISIBLE : View.GONE);
		fullMonthPager.setVisibility(mode == MODE_FULL_MONTH ? View.VISIBLE : View.GONE);
		weekPager.setVisibility(mode == MODE_WEEK ? View.VISIBLE : View.GONE);
		agendaList.setVisibility(mode == MODE_AGENDA ? View.VISIBLE : View.GONE);
		dayPager.setVisibility(mode == MODE_DAY ? View.VISIBLE : View.GONE);
		dayListPager.setVisibility(mode == MODE_DAY_LIST ? View.VISIBLE : View.GONE);
		switch (mode) {
			case MODE_MONTH:
				// Each adapter is built once, on the first visit to its mode, and reused
				// afterwards; recreate() drops them all.
				if (monthAdapter == null) {
					monthAdapter = new MonthPagerAdapter2(this);
					monthPager.setAdapter(monthAdapter);
					monthDayAdapter = new EventAdapter(this, repo.getEventsForDay(currentDay), currentDay, true, true, 1);
					monthDayList.setAdapter(monthDayAdapter);
				}
				monthPager.setCurrentItem(CalendarUtils.monthOfEpoch(day), false);
				break;
			case MODE_FULL_MONTH:
				if (fullMonthAdapter == null) {
					fullMonthAdapter = new MonthPagerAdapter(this);
					fullMonthPager.setAdapter(fullMonthAdapter);
				}
				fullMonthPager.setCurrentItem(CalendarUtils.monthOfEpoch(day), false);
				break;
			case MODE_WEEK:
				if (weekAdapter == null) {
					weekAdapter = new HourPagerAdapter(getSupportFragmentManager());
					weekPager.setAdapter(weekAdapter);
				}
				weekPager.setCurrentItem(weekPage(currentDay), false);
				break;
			case MODE_AGENDA:
				if (agendaAdapter == null) {
					// Starts empty; refreshVisible fills it with the next 30 days.
					agendaAdapter = new EventAdapter(this, new ArrayList<Elemento>(), currentDay, true, true, 1);
					agendaList.setAdapter(agendaAdapter);
				}
				break;
			case MODE_DAY:
				if (dayAdapter == null) {
					dayAdapter = new DayPagerAdapter(this, getSupportFragmentManager());
					dayPager.setAdapter(dayAdapter);
				}
				// Day and day-list pages are indexed by the day number itself.
				dayPager.setCurrentItem(currentDay, false);
				break;
			case MODE_DAY_LIST:
				if (dayListAdapter == null) {
					dayListAdapter = new DayPagerAdapterAlt(this, getSupportFragmentManager());
					dayListPager.setAdapter(dayListAdapter);
				}
				dayListPager.setCurrentItem(currentDay, false);
				break;
		}
		// Posted so the refresh runs after the pager has laid out the pages that setCurrentItem
		// may have just added.
		monthArea.post(new Runnable() {
			public void run() {
				refreshVisible();
			}
		});
	}

	/** The first day of a week page and the week page of a day, as WeekFragment counts them. */
	int weekStartOffset() {
		Calendar c = Calendar.getInstance();
		int first = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dia_inicio", "0"));
		// Offset between the chosen first weekday (setting dia_inicio, or the locale's when 0) and
		// Monday; with a Sunday start, (2 - 1 + 7) % 7 = 1.
		return (Calendar.MONDAY - (first != 0 ? first : c.getFirstDayOfWeek()) + 7) % 7;
	}

	int weekPage(int day) {
		// With offset 1, day 13 falls on page (13 + 1) / 7 = 2, and pageSelected turns page 2 back
		// into its first day 7 * 2 - 1 = 13.
		return (day + weekStartOffset()) / 7;
	}

	void pageSelected(int position) {
		switch (mode) {
			case MODE_MONTH:
			case MODE_FULL_MONTH:
				// GregorianCalendar is lenient by default, so a month index past 11 rolls into
				// later years; position 14 gives March 1974.
				Calendar month = new GregorianCalendar(1973, position, 1);
				// currentDay moves to the 1st only when the page is a different month, so a day
				// picked inside the visible month is kept.
				if (CalendarUtils.monthOfEpoch(CalendarUtils.calendarForDay(currentDay)) != position)
					currentDay = CalendarUtils.daysSinceEpoch(month);
				break;
			case MODE_WEEK:
				if (weekPage(currentDay) != position)
					currentDay = 7 * position - weekStartOffset();
				break;
			case MODE_DAY:
			case MODE_DAY_LIST:
				currentDay = position;
				break;
		}
		refreshVisible();
	}

	/**
	 * Loads the events of the visible view, and of the pages beside it. The week and day pages
	 * measure their columns, so they are drawn once a page just added to its pager is laid out.
	 */
	void refreshVisible() {
		if (mode < 0)
			return;
		switch (mode) {
			case MODE_MONTH:
				for (int i = 0; i < monthPager.getChildCount(); i++) {
					View page = monthPager.getChildAt(i);
					monthAdapter.loadEvents(page);
					// Every laid-out page gets its events, but only the page whose tag is the
					// current item shows the selected day.
					if (Integer.valueOf(monthPager.getCurrentItem()).equals(page.getTag()))
						monthAdapter.selectDay(currentDay, page);
				}
				refreshDayList();
				break;
			case MODE_FULL_MONTH:
				for (int i = 0; i < fullMonthPager.getChildCount(); i++) {
					View page = fullMonthPager.getChildAt(i);
					fullMonthAdapter.loadMonthEvents(page);
					if (Integer.valueOf(fullMonthPager.getCurrentItem()).equals(page.getTag()))
						fullMonthAdapter.selectDayView(currentDay, page);
				}
				break;
			case MODE_WEEK:
				// The current week page and one on each side, so a swipe shows a filled neighbour;
				// a page with no view yet is skipped.
				for (int p = weekPager.getCurrentItem() - 1; p <= weekPager.getCurrentItem() + 1; p++) {
					WeekFragment f = (WeekFragment) weekAdapter.getFragmentAt(p);
					if (f != null && f.getView() != null)
						f.getView().post(new Runnable() {
							public void run() {
								f.refreshWeek();
							}
						});
				}
				break;
			case MODE_AGENDA:
				// Builds a flat list of the next 30 days: for each day in order, the events of
				// every partition for that day, partitions in the order the store returns them.
				SparseArray<ArrayList<Elemento>> days = repo.getEventsBetween(currentDay, currentDay + 30);
				ArrayList<SparseArray<ArrayList<Elemento>>> parts = repo.partitionEvents(days);
				ArrayList<Elemento> list = new ArrayList<Elemento>();
				for (int d = currentDay; d < currentDay + 30; d++)
					for (SparseArray<ArrayList<Elemento>> part : parts)
						if (part.get(d) != null)
							list.addAll(part.get(d));
				agendaAdapter.setEvents(list, currentDay);
				break;
			case MODE_DAY:
				for (int p = currentDay - 1; p <= currentDay + 1; p++) {
					DayFragment f = (DayFragment) dayAdapter.getFragmentAt(p);
					if (f != null && f.getView() != null)
						f.getView().post(new Runnable() {
							public void run() {
								f.refreshEvents();
							}
						});
				}
				break;
			case MODE_DAY_LIST:
				for (int p = currentDay - 1; p <= currentDay + 1; p++) {
					DayListFragment f = (DayListFragment) dayListAdapter.getFragmentAt(p);
					if (f != null && f.getView() != null)
						f.refreshEvents();
				}
				break;
		}
		// Keeps the spinner's date label on currentDay.
		navAdapter.setCalendar(CalendarUtils.calendarForDay(currentDay));
	}

	void showDetail(Elemento event) {
		EventDetailDialog dialog = new EventDetailDialog();
		Bundle args = new Bundle();
		args.putSerializable("elemento", event);
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "detail");
	}

	/** Asks which occurrences of a repeating event an action takes: 0 this, 1 this and following, 2 all. */
	void askOccurrences(Elemento event, int title, final DialogInterface.OnClickListener choice) {
		// An event with no repetition string and no rrule skips the dialog and is treated as
		// choice 2 (all), with a null dialog.
		if (event.repeticiones.length() == 0 && (event.rrule == null || event.rrule.length() == 0)) {
			choice.onClick(null, 2);
			return;
		}
		new AlertDialog.Builder(this).setTitle(title).setItems(R.array.occurrence_choices, choice).show();
	}

	@Override
	public void openWeek(Calendar date) {
		currentDay = CalendarUtils.daysSinceEpoch(date);
		setMode(MODE_WEEK);
	}

	@Override
	public void showDate(Calendar date) {
		currentDay = CalendarUtils.daysSinceEpoch(date);
		setMode(mode);
	}

	@Override
	public void goToDay(int day) {
		currentDay = day;
		navAdapter.setCalendar(CalendarUtils.calendarForDay(day));
	}

	@Override
	public void refreshDayList() {
		clearSelection();
		if (monthDayAdapter != null)
			monthDayAdapter.setEvents(repo.getEventsForDay(currentDay), currentDay);
	}

	@Override
	public void openDay(int day) {
		currentDay = day;
		setMode(MODE_DAY);
	}

	@Override
	public void showDayEvents(int day) {
		currentDay = day;
		refreshDayList();
	}

	@Override
	public void openFullMonth(int day) {
		currentDay = day;
		setMode(MODE_FULL_MONTH);
	}

	@Override
	public void clearSelection() {
		if (selectedEvent != null)
			selectedEvent.setSelected(false);
		selectedEvent = null;
	}

	@Override
	public boolean isNewEventBlocked() {
		// Month views never offer a new event from a long press.
		return mode == MODE_MONTH || mode == MODE_FULL_MONTH || actionMenuOpen;
	}

	@Override
	public void showActionMenu(View anchor, final DayTimelineLayout layout) {
		// The anchor's tag is an Elemento holding the slot's day and minute.
		final Elemento slot = (Elemento) anchor.getTag();
		actionMenuOpen = true;
		PopupMenu menu = new PopupMenu(this, anchor);
		menu.getMenu().add(R.string.new_event);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				addEvent(slot.inicioDias, slot.inicioMins);
				return true;
			}
		});
		menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				actionMenuOpen = false;
				// The layout is reloaded on dismiss whether or not a new event was chosen.
				layout.reload();
			}
		});
		menu.show();
	}

	@Override
	public void select(View eventView) {
		clearSelection();
		eventView.setSelected(true);
		selectedEvent = eventView;
		showDetail((Elemento) eventView.getTag());
	}

	@Override
	public void saveTimelineScroll(int scrollY, int viewType) {
		// The view type is not used, so week and day pages share one scroll offset.
		timelineScrollY = scrollY;
	}

	@Override
	public void zoomNeighbourPages(float scale, int viewType) {
		// Only p = -1 and +1: the two neighbour pages take the zoom of the page being pinched.
		for (int p = -1; p <= 1; p += 2) {
			if (viewType == 1 && weekAdapter != null) {
				WeekFragment f = (WeekFragment) weekAdapter.getFragmentAt(weekPager.getCurrentItem() + p);
				if (f != null && f.getView() != null)
					f.applyScale(scale);
			} else if (viewType == 3 && dayAdapter != null) {
				DayFragment f = (DayFragment) dayAdapter.getFragmentAt(dayPager.getCurrentItem() + p);
				if (f != null && f.getView() != null)
					f.applyScale(scale);
			}
		}
	}

	@Override
	public int getTimelineScroll() {
		return timelineScrollY;
	}

	@Override
	public void confirmMove(View dropped, final int day, final int minuteOfDay) {
		final Elemento event = (Elemento) dropped.getTag();
		new AlertDialog.Builder(this).setMessage(R.string.move_event_question)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Duration in minutes; an event from 23:00 on day 10 to 01:00 on day 11
						// gives 1440 + 60 - 1380 = 120.
						int duration = (event.finalDias - event.inicioDias) * 1440 + event.finalMins - event.inicioMins;
						event.inicioDias = day;
						event.inicioMins = minuteOfDay;
						// The end is carried over midnight; dropped on day 20 at minute 1380, that
						// event ends on day 20 + 1500 / 1440 = 21 at minute 1500 % 1440 = 60.
						event.finalDias = day + (minuteOfDay + duration) / 1440;
						event.finalMins = (minuteOfDay + duration) % 1440;
						// A series or a device event is moved in the editor, which knows both.
						if (event.accountType.length() == 0 && event.repeticiones.length() == 0)
							repo.updateEvent(event, event.id);
						else
							editEvent(event);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs after OK or cancel, so the dragged view is redrawn where the store
						// says the event is.
						refreshVisible();
					}
				}).show();
	}

	@Override
	public void addEvent(int day, int minuteOfDay) {
		startActivity(new Intent(this, EditActivity.class).putExtra("nuevo", 0).putExtra("dias", day).putExtra("mins", minuteOfDay));
	}

	@Override
	public void editEvent(final Elemento event) {
		askOccurrences(event, R.string.event_edit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "edicion" carries the chosen scope: 0 this occurrence, 1 this and following, 2
				// all.
				startActivity(new Intent(MainActivity.this, EditActivity.class).putExtra("nuevo", 1)
						.putExtra("elemento", event).putExtra("edicion", which));
			}
		});
	}

	@Override
	public void deleteEvent(final Elemento event) {
		askOccurrences(event, R.string.delete_event_question, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				new AlertDialog.Builder(MainActivity.this).setMessage(R.string.delete_event_question)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int w) {
								// Device-calendar events go to EventUpdater with the chosen scope,
								// local series get their recurrence changed, and any other event
								// is deleted from the store by id.
								if (event.accountType.length() > 0)
									EventUpdater.deleteEventInstance(MainActivity.this, event, which);
								else if (event.repeticiones.length() > 0)
									EventUpdater.updateRecurrence(MainActivity.this, event, which);
								else
									repo.deleteEvent(event.id);
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
	}

	@Override
	public void openAccounts() {
		startActivity(new Intent(this, BackupActivity.class));
	}

	@Override
	public void closeDrawer() {
		drawer.closeDrawers();
	}

	@Override
	public void openPremiumShop() {
		startActivity(new Intent(this, PremiumActivity.class));
	}

	@Override
	public void chooseShownTypes() {
		// Seven types; each enabled type code is used as an index into the checked array.
		final boolean[] checked = new boolean[7];
		for (int type : WidgetSettings.getEnabledTypes(this))
			checked[type] = true;
		new AlertDialog.Builder(this).setTitle(R.string.show_hide)
				.setMultiChoiceItems(R.array.lista_tipos, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArrayList<Integer> types = new ArrayList<Integer>();
						for (int i = 0; i < checked.length; i++)
							if (checked[i])
								types.add(i);
						// The codes are stored in type order, whatever order they were ticked in.
						int[] codes = new int[types.size()];
						for (int i = 0; i < codes.length; i++)
							codes[i] = types.get(i);
						new WidgetSettings().setEnabledTypes(MainActivity.this, codes);
						// Redraws drawer row 4, then the visible view and every widget, so all
						// show the new type filter.
						menuAdapter.notifyItemChanged(4);
						refreshVisible();
						CalendarUtils.updateAllWidgets(MainActivity.this);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public void openFeedback() {
		startActivity(new Intent(this, SupportActivity.class));
	}

	@Override
	public void showSettings() {
		// The request code makes onActivityResult recreate the screen, so the adapters pick up the
		// new settings.
		startActivityForResult(new Intent(this, OpcionesActivity.class), REQ_SETTINGS);
	}
}
