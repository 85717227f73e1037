/*
 * Runs the settings screen built from R.xml.settings, filling list preferences with entries built
 * at runtime and keeping each summary in step with the stored value. onCreate looks up the
 * preferences by key into static fields and wires click handlers that open PasswordSet or a time
 * picker. It then calls populateEntries before any entry is read for a summary. Turning the
 * password on or off goes through PasswordSet with request code 1004 and is settled in
 * onActivityResult, while onStart and onStop pass lock checks to PasswordHelper. Quiet hours are
 * stored as minutes after midnight, and the shared-preference listener is registered only between
 * onResume and onPause.
 */
package com.valtaren.calephant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.PasswordHelper;
import com.valtaren.commonlibs.AppCompatPreferenceActivity;
import com.valtaren.logging.ErrorLogger;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class OpcionesActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Default shared preferences, set in onCreate; the editor is reused by both time-picker save
	 * actions.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	CalendarUtils calendarUtils = new CalendarUtils();
	/**
	 * Assigned in onCreate by key; populateEntries and the summary calls dereference them, so the
	 * lookups must run first.
	 */
	static ListPreference languagePref, // idiomas
			firstDayPref, // dia_inicio
			startPagePref, remindHourPref, remindPref, monthListStylePref, monthFullStylePref;
	static Preference passwordPref, quietStartPref, quietEndPref;
	static CheckBoxPreference passwordActivatePref, quietHoursPref;
	static ListPreference googleNotifPref;

	/**
	 * Supplies entries that depend on locale or resources. Weekday names come from one Calendar
	 * moved to each day and formatted with "EEEE", so they follow the device language.
	 */
	protected void populateEntries() {

		Resources res = getResources();

		String dayOfTheWeek_2 = "";
		String dayOfTheWeek_1 = "";
		String dayOfTheWeek_5 = "";
		String dayOfTheWeek_6 = "";
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		dayOfTheWeek_2 = (String) DateFormat.format("EEEE", c.getTime());
		c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		dayOfTheWeek_1 = (String) DateFormat.format("EEEE", c.getTime());
		c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		dayOfTheWeek_6 = (String) DateFormat.format("EEEE", c.getTime());
		c.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		dayOfTheWeek_5 = (String) DateFormat.format("EEEE", c.getTime());

		// Stored values map as "0" to Default, "1" to Sunday and "2" to Monday.
		CharSequence[] entradas_dia = { "Default", dayOfTheWeek_1,
				dayOfTheWeek_2 };
		CharSequence[] numeros_dia = { "0", "1", "2" };

		// Values "0", "1" and "2" stand for all calendars, only selected ones and none.
		CharSequence[] entradas_google_notif = { "All calendars",
				"Only Selected", "None" };
		CharSequence[] numeros_google_notif = { "0", "1", "2" };
		googleNotifPref.setEntryValues(numeros_google_notif);
		googleNotifPref.setEntries(entradas_google_notif);
		googleNotifPref.setDefaultValue("1");

		firstDayPref.setEntries(entradas_dia);
		firstDayPref.setEntryValues(numeros_dia);
		firstDayPref.setDefaultValue("0");

		// Each label's index matches its stored value, e.g. value "2" shows the week view label.
		CharSequence[] strMode = new CharSequence[6];
		CharSequence[] modeSets = { "0", "1", "2", "3", "4", "5" };
		strMode[0] = getResources().getString(R.string.month_view);
		strMode[1] = getResources().getString(R.string.fullmonthnavi);
		strMode[2] = getResources().getString(R.string.week_view);
		strMode[3] = getResources().getString(R.string.agenda_view);
		strMode[4] = getResources().getString(R.string.day_view);
		strMode[5] = getResources().getString(R.string.daynavilist);
		startPagePref.setEntries(strMode);
		startPagePref.setDefaultValue("0");
		startPagePref.setEntryValues(modeSets);

		// Remind hour show

		DateFormatter sdf = new DateFormatter(this);
		// After clear() only HOUR_OF_DAY is set, so label a is the time a:00 formatted by
		// DateFormatter and its value is a as text; index 22 gives "22", the default.
		Calendar hourTime = Calendar.getInstance();
		hourTime.clear();
		CharSequence[] hourNames = new CharSequence[24];
		CharSequence[] remindh = new CharSequence[24];
		hourTime.clear();
		for (int a = 0; a < 24; a++) {
			hourTime.set(Calendar.HOUR_OF_DAY, a);
			hourNames[a] = sdf.formatHour(hourTime);
			remindh[a] = hourTime.get(Calendar.HOUR_OF_DAY) + "";

		}
		remindHourPref.setEntries(hourNames);
		remindHourPref.setEntryValues(remindh);
		remindHourPref.setDefaultValue("22");


		
		// The labels are every day, Sunday to Thursday, Monday to Friday and never. Their values
		// come from the R.array.value_fecha resource, so the order here must match that array.
		remindPref.setEntries(new CharSequence[] { res.getString(R.string.every_day),
				dayOfTheWeek_1 + "-" + dayOfTheWeek_5,
				dayOfTheWeek_2 + "-" + dayOfTheWeek_6,
				res.getString(R.string.never) });
		remindPref.setEntryValues(R.array.value_fecha);
		remindPref.setDefaultValue("0");

	}

	/**
	 * Shows a time stored as minutes after midnight. The minutes go straight into MINUTE after
	 * clear(), and the lenient Calendar rolls the excess into hours, so 420 becomes 07:00 and 0
	 * becomes midnight.
	 */
	protected void updateTimeSummary(Preference p, int defaultValue) {
		Calendar c = Calendar.getInstance();
		int quietTime = defaultValue;
		c.clear();
		quietTime = prefs.getInt(p.getKey(), defaultValue);
		c.set(Calendar.MINUTE, quietTime);
		DateFormatter sdf = new DateFormatter(this);
		p.setSummary(sdf.formatHour(c));
	}

	/**
	 * Only request 1004, from the activation checkbox, is handled; a 1003 change result needs
	 * nothing here. The box is set from whether a password string is now stored, not from its
	 * earlier state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1004:
				if (resultCode == RESULT_OK) {
					// onStart has already unchecked the box when PasswordSet removed the password.
					passwordActivatePref.setChecked(prefs.getString("password", "").length() > 0);
					if (!passwordActivatePref.isChecked()) {
						PasswordHelper.lockApp(getBaseContext());
					}
					else {
						// The user has just typed the new password: not asked for it again in this run.
						((AppClass) getApplication()).setSuppressed(true);
					}
				}
				break;
		}
	}

	/**
	 * Finishes this screen when the access-denied broadcast arrives, which PasswordGet.denyAccess
	 * sends when unlocking is refused; registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(closeReceiver, new IntentFilter("com.valtaren.calephant.accessdenied"));

		addPreferencesFromResource(R.xml.settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		languagePref = (ListPreference) findPreference("idiomas");
		firstDayPref = (ListPreference) findPreference("dia_inicio");
		startPagePref = (ListPreference) findPreference("start_page");
		remindHourPref = (ListPreference) findPreference("remind_hour");
		monthListStylePref = (ListPreference) findPreference("month_list_style");
		monthFullStylePref = (ListPreference) findPreference("month_full_style");
		passwordPref = findPreference("password");
		passwordActivatePref = (CheckBoxPreference) findPreference("password_activate");
		googleNotifPref = (ListPreference) findPreference("google_notif2");

		// The checkbox has already flipped itself when this listener runs, so it is flipped back
		// and left for onActivityResult to set once PasswordSet reports the outcome.
		passwordActivatePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				passwordActivatePref.setChecked(!passwordActivatePref.isChecked());
				Intent intent = new Intent(preference.getContext(), PasswordSet.class);
				intent.putExtra("requestCode", 1004);
				startActivityForResult(intent, 1004);
				return true;
			}
		});
		// Request code 1003 opens PasswordSet in change mode, asking for the old, new and
		// confirmation passwords.
		passwordPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(preference.getContext(), PasswordSet.class);
				intent.putExtra("requestCode", 1003);
				startActivityForResult(intent, 1003);
				return true;
			}
		});
		// Changing the password is enabled only while password_activate is checked.
		passwordPref.setDependency("password_activate");

		remindPref = (ListPreference) findPreference("remind");

		quietStartPref = findPreference("quiet_start");
		quietEndPref = findPreference("quiet_end");
		quietHoursPref = (CheckBoxPreference) findPreference("quiet_hours");

		quietStartPref.setDependency("quiet_hours");
		quietEndPref.setDependency("quiet_hours");

		// With nothing stored, quiet hours run from 0 (00:00) to 420 (07:00).
		updateTimeSummary(quietStartPref, 0);
		updateTimeSummary(quietEndPref, 420);

		quietStartPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Splits the stored minutes into picker values, e.g. 420 gives hour 7 and minute
				// 0.
				int quietTime = prefs.getInt(preference.getKey(), 0);
				int hm = quietTime / 60;
				int mm = quietTime % 60;
				final com.rey.material.app.TimePickerDialog dialog = new com.rey.material.app.TimePickerDialog(OpcionesActivity.this);
				dialog.minute(mm);
				dialog.hour(hm);
				dialog.negativeAction(R.string.discard_label);
				dialog.positiveAction(R.string.save_label);
				dialog.negativeActionClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.positiveActionClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Saves hour*60+minute as one int, e.g. 22:30 becomes 1350; the commit
						// triggers onSharedPreferenceChanged, which redraws the summary.
						prefsEditor.putInt(quietStartPref.getKey(), dialog.getHour() * 60
								+ dialog.getMinute());
						prefsEditor.commit();
						dialog.dismiss();
					}
				});

				dialog.show();

				return false;
			}
		});
		// Same as the start picker, with 420 as the default end time.
		quietEndPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				int quietTime = prefs.getInt(preference.getKey(), 420);
				int hm = quietTime / 60;
				int mm = quietTime % 60;
				final com.rey.material.app.TimePickerDialog dialog = new com.rey.material.app.TimePickerDialog(OpcionesActivity.this);
				dialog.minute(mm);
				dialog.hour(hm);
				dialog.negativeAction(R.string.discard_label);
				dialog.positiveAction(R.string.save_label);
				dialog.negativeActionClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.positiveActionClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						prefsEditor.putInt(quietEndPref.getKey(), dialog.getHour() * 60
								+ dialog.getMinute());
						prefsEditor.commit();
						dialog.dismiss();
					}
				});

				dialog.show();

				return false;
			}
		});

		// Must follow the lookups above and precede the summaries below, since getEntry maps the
		// stored value through the entries set here.
		populateEntries();
		languagePref.setSummary(languagePref.getEntry());
		startPagePref.setSummary(startPagePref.getEntry());
		firstDayPref.setSummary(firstDayPref.getEntry());
		remindHourPref.setSummary(remindHourPref.getEntry());
		remindPref.setSummary(remindPref.getEntry());
		monthListStylePref.setSummary(monthListStylePref.getEntry());
		monthFullStylePref.setSummary(monthFullStylePref.getEntry());
		googleNotifPref.setSummary(googleNotifPref.getEntry());

	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(closeReceiver);
	}
	
	/**
	 * The action bar up arrow just closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked; go home
	        finish();
	        break;
	    default:
	        break;
	    }

	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Summaries stop following stored changes while the screen is not in front; onResume registers
	 * the listener again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * List keys show the chosen entry's label and ringtone keys show the key itself. A new
	 * remind_hour reschedules the reminder through AlarmReceiver, and the quiet-hour keys, stored
	 * as ints, get their time summary redrawn.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											String key) {
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());

		} else if (preference instanceof RingtonePreference) {
			preference.setSummary(preference.getKey());
		}

		if (key.equalsIgnoreCase("remind_hour")) {
			AlarmReceiver.updateReminderAlarm(this);
		}

		if (key.equalsIgnoreCase("quiet_start")) {
			updateTimeSummary(preference, 0);
		}

		if (key.equalsIgnoreCase("quiet_end")) {
			updateTimeSummary(preference, 420);
		}

	}

	/**
	 * Runs the lock check on each start, then unchecks the activation box whenever PasswordHelper
	 * reports no active password.
	 */
	@Override
	public void onStart() {
		super.onStart();
		PasswordHelper.checkLockOnStart(this);
		ErrorLogger.init(this);
		ErrorLogger.start(this);

		if (!PasswordHelper.isPasswordActive(this)) {
			passwordActivatePref.setChecked(false);
		}
	}

	/**
	 * Lets PasswordHelper lock when the user leaves the app from this screen, and stops error
	 * logging.
	 */
	@Override
	public void onStop() {
		super.onStop();
		PasswordHelper.lockIfLeavingApp(this);
		ErrorLogger.stop(this);
	}
}
