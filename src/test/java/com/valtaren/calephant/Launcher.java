package com.valtaren.calephant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app: asks for the launch intent, starts that activity, draws
 * its window to target/screen.png and prints the texts on screen.
 * Run with: mvn -q test -Dtest=Launcher
 * With -Dweather.server=http://127.0.0.1:PORT (a running weather.WeatherServer) the start fetches
 * the forecast from it and the drawing waits for it; without, the fetch reaches no server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		String weather = System.getProperty("weather.server");
		StartTest.pointWeatherAt(weather != null ? weather : StartTest.NO_SERVER);
		StartTest.deviceCalendars(); // the phone's calendar provider, with two calendars
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().visible().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		if (weather != null) {
			// Waits for the forecast to be cached, then for the month view to redraw with it.
			int today = com.valtaren.calephant.util.CalendarUtils.daysSinceEpoch(java.util.Calendar.getInstance());
			for (int i = 0; i < 50 && android.preference.PreferenceManager.getDefaultSharedPreferences(context)
					.getInt("dayWeather", 0) != today; i++) {
				Thread.sleep(200);
				StartTest.idle();
			}
			for (int i = 0; i < 10; i++) {
				Thread.sleep(200);
				StartTest.idle();
			}
		}

		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(root);
	}

	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
