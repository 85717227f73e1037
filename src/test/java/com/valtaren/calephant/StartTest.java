package com.valtaren.calephant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

	static MainActivity launch() {
		// The month's loads run at once on this thread; their results still go through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valtaren.calephant");
		MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
		idle();
		return activity;
	}

	/** Runs the main looper until the month's background loads have been delivered. */
	static void idle() {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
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
