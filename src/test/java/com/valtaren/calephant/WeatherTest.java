/*
 * Robolectric tests of the weather icons on the month pagers. Each test starts a local HTTP server
 * on a free port and aims the app's forecast fetch at it, either through StartTest.pointWeatherAt
 * or the "weather_ip_url" preference. It then launches MainActivity and polls the main looper
 * until icons appear or the fetch ends. The helpers find a day's cell by the month tag of the
 * pager's loaded pages and read which drawable resource an icon shows. Cached forecasts are
 * written straight into the default SharedPreferences under the same "weather"+i and "dayWeather"
 * keys that the assertions read after a fetch.
 */
package com.valtaren.calephant;

import static com.valtaren.calephant.StartTest.event;
import static com.valtaren.calephant.StartTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WeatherFetcher;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Weather on the month views, fetched at the start from the stand-in weather.WeatherServer. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	/**
	 * A new server is made for each test by startServer and stopped by stopServer, so contexts
	 * added by lookupThrough never carry over to the next test.
	 */
	HttpServer server;
	String address;
	/**
	 * The same default preferences the app reads, so values committed here are seen on the next
	 * launch.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * Day number since the epoch, taken when the test instance is built; cells are tagged with
	 * these numbers.
	 */
	int today = CalendarUtils.daysSinceEpoch(Calendar.getInstance());

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which the next line reads back so the address
		// matches it.
		server = weather.WeatherServer.start(0);
		address = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	/** Runs the main looper until the check holds, for half a minute at most. */
	static void await(Callable<Boolean> check) throws Exception {
		// 75 rounds of 400 ms give the 30 s limit. A check that never holds only ends the loop
		// without failing, so the caller's later assertions report the problem.
		for (int i = 0; i < 75 && !check.call(); i++) {
			// Runs the tasks posted to the main looper, so UI updates posted by the fetch reach
			// the views between polls.
			StartTest.idle();
			Thread.sleep(400);
		}
	}

	/** Waits until the day's cell shows the count of its one event, so the page has been drawn. */
	static void awaitDrawn(MainActivity activity, int pagerId, int day) throws Exception {
		// This only works because each test inserts exactly one event on that day through
		// eventToday, so the count "1" in marcador2 marks a drawn page.
		await(() -> "1".equals(((TextView) cell(activity, pagerId, day).findViewById(R.id.marcador2)).getText().toString()));
	}

	static void awaitIcon(MainActivity activity, int pagerId, int day) throws Exception {
		// A visible icon is the sign that a forecast was applied to the cell.
		await(() -> icon(activity, pagerId, day).getVisibility() == View.VISIBLE);
	}

	/** The cell of that day on the loaded page of its month. */
	static View cell(MainActivity activity, int pagerId, int day) {
		// The pager keeps only a few pages as children. Each page is tagged with its month number
		// and each cell with its day number.
		ViewPager pager = (ViewPager) activity.findViewById(pagerId);
		// Boxed as an Integer so that equals can compare it with the page's tag object.
		Integer month = CalendarUtils.monthOfEpoch(CalendarUtils.calendarForDay(day));
		for (int i = 0; i < pager.getChildCount(); i++)
			if (month.equals(pager.getChildAt(i).getTag()))
				return pager.getChildAt(i).findViewWithTag(day);
		// Null when that month's page is not loaded, so the callers' findViewById would throw.
		return null;
	}

	static ImageView icon(MainActivity activity, int pagerId, int day) {
		return (ImageView) cell(activity, pagerId, day).findViewById(R.id.idWeather);
	}

	/** The drawable resource an icon shows in its present state. */
	static int shown(Drawable icon) {
		// getCurrent picks the state-list child for the present state, so after setState(selected)
		// the same drawable reports the selected variant's resource id.
		return shadowOf(icon.getCurrent()).getCreatedFromResId();
	}

	void eventToday() {
		((AppClass) RuntimeEnvironment.getApplication()).getStore().insertEvent(event("Dentist", today));
	}

	/**
	 * Writes five entries for fetchDay to fetchDay+4, each with its day number first and the code
	 * in the sixth field. dayWeather then marks the day of the fetch. commit writes synchronously,
	 * so the next launch reads the cache.
	 */
	static void cache(int fetchDay, int code) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < 5; i++)
			editor.putString("weather" + i, (fetchDay + i) + ";10;50;2;36;" + code + ";Overcast;0.0;07:00 AM;07:00 PM");
		editor.putInt("dayWeather", fetchDay).commit();
	}

	/** The address lookup goes through /held: the hold runs, then the request is sent on to the stand-in's lookup. */
	void lookupThrough(Runnable hold) {
		// The handler runs on the server's thread, so a hold that blocks delays only the app's
		// lookup request and not the test thread.
		server.createContext("/held", exchange -> {
			hold.run();
			exchange.getResponseHeaders().set("Location", address + "/json");
			// Answers with a 302 and a body length of -1, meaning no body, so the client follows
			// Location to /json.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		// The app takes its address-lookup URL from this preference, which routes the lookup
		// through /held.
		prefs.edit().putString("weather_ip_url", address + "/held").commit();
	}

	/**
	 * The latch keeps the first draw free of forecasts, which checks that the page is drawn first
	 * and redrawn once the fetch ends.
	 */
	@Test
	public void startFetchesFiveDaysAndTheMonthRedraws() throws Exception {
		// The address lookup is held until the month has been drawn once.
		final CountDownLatch drawn = new CountDownLatch(1);
		StartTest.pointWeatherAt(address);
		lookupThrough(() -> {
			try {
				// The 60 s bound keeps the server thread from hanging if the test fails before
				// countDown.
				drawn.await(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		eventToday();
		MainActivity activity = launch();
		awaitDrawn(activity, R.id.month_pager, today);
		// The page is drawn while the lookup is still held, so no forecast exists yet and the icon
		// must be hidden.
		assertEquals(View.GONE, icon(activity, R.id.month_pager, today).getVisibility());

		drawn.countDown();
		for (int d = 0; d < 5; d++)
			awaitIcon(activity, R.id.month_pager, today + d);

		assertEquals(today, prefs.getInt("dayWeather", 0));
		// The fifth stored line starts with the day number today+4 followed by the server's values
		// for that day.
		assertTrue(prefs.getString("weather4", "").startsWith((today + 4) + ";2;36;-3;27;329;"));
		// Today is selected; the next four days show the plain icons of the stand-in's codes.
		int[] icons = { R.drawable.weather2w, R.drawable.weather5, R.drawable.weather4, R.drawable.weather14, R.drawable.weather15 };
		for (int d = 0; d < 5; d++)
			assertEquals(icons[d], shown(icon(activity, R.id.month_pager, today + d).getDrawable()));
		// The server gives five days, so the sixth day keeps a hidden icon.
		assertEquals(View.GONE, icon(activity, R.id.month_pager, today + 5).getVisibility());
	}

	@Test
	public void fullMonthShowsIconsSelectedVariantOnTheSelectedDayAndNoneWhenOff() throws Exception {
		// start_page "1" together with month_full_style "1" opens the app on the full_month_pager
		// used below.
		prefs.edit().putString("start_page", "1").putString("month_full_style", "1").commit();
		StartTest.pointWeatherAt(address);
		eventToday();
		MainActivity activity = launch();
		awaitIcon(activity, R.id.full_month_pager, today);
		awaitIcon(activity, R.id.full_month_pager, today + 1);
		// Today's cell is selected, which is why its icon shows the "w" variant while tomorrow's
		// shows the plain one.
		assertTrue(cell(activity, R.id.full_month_pager, today).isSelected());
		assertEquals(R.drawable.weather2w, shown(icon(activity, R.id.full_month_pager, today).getDrawable()));
		assertEquals(R.drawable.weather5, shown(icon(activity, R.id.full_month_pager, today + 1).getDrawable()));

		// With show_weather false, a new launch hides all five icons although the forecast is
		// still cached.
		prefs.edit().putBoolean("show_weather", false).commit();
		MainActivity off = launch();
		awaitDrawn(off, R.id.full_month_pager, today);
		for (int d = 0; d < 5; d++)
			assertEquals(View.GONE, icon(off, R.id.full_month_pager, today + d).getVisibility());
	}

	/** Whether a thread runs WeatherFetcher's code. */
	static boolean fetching() {
		// Matching by prefix also counts nested and anonymous classes, such as WeatherFetcher$1,
		// which are named after the outer class.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(WeatherFetcher.class.getName()))
					return true;
		return false;
	}

	@Test
	public void withoutAForecastTheAppWorksWithoutIcons() throws Exception {
		// Once the fetch has asked for the address, it runs until it has failed to reach a forecast.
		final CountDownLatch asked = new CountDownLatch(1);
		// With no forecast server, the lookup still passes through /held, so the latch proves that
		// a fetch started.
		StartTest.pointWeatherAt(StartTest.NO_SERVER);
		lookupThrough(asked::countDown);
		eventToday();
		MainActivity activity = launch();
		// Without this check a fetch that never began would also pass the !fetching() checks
		// below.
		assertTrue(asked.await(30, TimeUnit.SECONDS));
		await(() -> !fetching());
		awaitDrawn(activity, R.id.month_pager, today);

		assertFalse(fetching());
		// A failed fetch stores nothing, so no dayWeather is written.
		assertFalse(prefs.contains("dayWeather"));
		assertEquals(View.GONE, icon(activity, R.id.month_pager, today).getVisibility());
	}

	@Test
	public void iconOfACodeOfEachGroup() {
		WeatherFetcher fetcher = new WeatherFetcher(RuntimeEnvironment.getApplication());
		// Each row holds a code, its plain icon and its selected icon. Codes 329 and 371 share
		// weather15.
		int[][] groups = { { 122, R.drawable.weather1, R.drawable.weather1w }, { 113, R.drawable.weather2, R.drawable.weather2w },
				{ 143, R.drawable.weather3, R.drawable.weather3w }, { 119, R.drawable.weather4, R.drawable.weather4w },
				{ 116, R.drawable.weather5, R.drawable.weather5w }, { 248, R.drawable.weather7, R.drawable.weather7w },
				{ 182, R.drawable.weather8, R.drawable.weather8w }, { 185, R.drawable.weather9, R.drawable.weather9w },
				{ 176, R.drawable.weather14, R.drawable.weather14w }, { 329, R.drawable.weather15, R.drawable.weather15w },
				{ 371, R.drawable.weather15, R.drawable.weather15w },
				{ 200, R.drawable.weather16, R.drawable.weather16w } };
		for (int[] group : groups) {
			Drawable icon = fetcher.getWeatherIcon(group[0], 1);
			assertEquals("code " + group[0], group[1], shown(icon));
			// Setting the selected state switches the state list to the "w" variant, which shown
			// reads through getCurrent.
			icon.setState(new int[] { android.R.attr.state_selected });
			assertEquals("code " + group[0], group[2], shown(icon));
		}
	}

	@Test
	public void onlyACacheFromTodayIsShownAndKept() throws Exception {
		eventToday();
		// A cache from yesterday, with no server to refresh it, must not be shown, so today's icon
		// stays hidden.
		cache(today - 1, 122);
		StartTest.pointWeatherAt(StartTest.NO_SERVER);
		MainActivity stale = launch();
		awaitDrawn(stale, R.id.month_pager, today);
		assertEquals(View.GONE, icon(stale, R.id.month_pager, today).getVisibility());

		// A cache from today with code 122 is shown even with the server reachable. weather1 is
		// 122's plain icon, as listed in iconOfACodeOfEachGroup.
		cache(today, 122);
		StartTest.pointWeatherAt(address);
		MainActivity fresh = launch();
		awaitIcon(fresh, R.id.month_pager, today + 1);
		// Extra looper rounds give any fetch time to write. weather0 still holding 122 shows that
		// today's cache was kept rather than replaced by the server's forecast.
		for (int i = 0; i < 5; i++)
			StartTest.idle();
		assertEquals(R.drawable.weather1, shown(icon(fresh, R.id.month_pager, today + 1).getDrawable()));
		assertTrue(prefs.getString("weather0", "").contains(";122;"));
	}
}
