package com.valtaren.calephant.util;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.valtaren.billing.AppLicenses;
import com.valtaren.logging.ErrorLogger;
import com.valtaren.calephant.AgendaWidgetProvider;
import com.valtaren.calephant.AppClass;
import com.valtaren.calephant.DiaWidgetProvider;
import com.valtaren.calephant.EventRepository;
import com.valtaren.calephant.MonthExtraWidgetProvider;
import com.valtaren.calephant.MonthWidgetProvider;
import com.valtaren.calephant.Week2WidgetProvider;
import com.valtaren.calephant.WeekListWidgetProvider;
import com.valtaren.calephant.WeekWidgetProvider;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarUtils {

	static String firstRunOfDay = "FirstRunOfDay";
	static String languageKey = "idiomas";
	static String runTimes = "RunTimes";
	static String alreadyVoted = "AlreadyVoted";

	/**
	 * Counts occurrences before nowDay for an event starting on dtStartDay, both day numbers as
	 * from daysSinceEpoch. Keywords are tested in this order with contains(), so the first match
	 * wins; no match returns -1. A zero rruleInterval throws ArithmeticException in EVERYDAY,
	 * DAYOFWEEK, and LISTOFWEEK across weeks.
	 */
	public static int countRecurrences(int nowDay, String rrule, int byday,
			int dtStartDay, int rruleInterval) {

		int numRecurrences = -1;

		if (rrule.contains("EVERYDAY")) {

			// Integer division truncates: nowDay 10, dtStartDay 3, interval 2 gives 3.
			numRecurrences = (nowDay - dtStartDay) / rruleInterval;
		}

		else if (rrule.contains("DAYOFWEEK")) {

			// nowDay 20, dtStartDay 3, interval 1 gives 17 / 7 = 2.
			numRecurrences = ((nowDay - dtStartDay) / (7 * rruleInterval));
		} else if (rrule.contains("LISTOFWEEK")) {

			SparseBooleanArray weekdays = weekdaySet(byday);
			// create calendars for today, and time of first event
			Calendar dateBegin = Calendar.getInstance();
			Calendar today = Calendar.getInstance();

			dateBegin.clear();
			today.clear();
			// Weeks run Sunday to Saturday here, as the walks below, whatever the locale's first day.
			dateBegin.setFirstDayOfWeek(Calendar.SUNDAY);
			today.setFirstDayOfWeek(Calendar.SUNDAY);

			// Same base date as daysSinceEpoch; clear() drops time fields so both sit at midnight.
			dateBegin.set(1973, Calendar.JANUARY, 1);
			today.set(1973, Calendar.JANUARY, 1);

			dateBegin.add(Calendar.DAY_OF_YEAR, dtStartDay);
			today.add(Calendar.DAY_OF_YEAR, nowDay);

			numRecurrences = 0;

			int weeksAfterBegin = CalendarUtils.weekOfEpoch(today)
					- CalendarUtils.weekOfEpoch(dateBegin);

			if (weeksAfterBegin == 0) {
				// same week (first one)
				Calendar tempDate = (Calendar) dateBegin.clone();
				// Counts valid days from the start weekday up to, but not including, today's
				// weekday.
				int startDay = dateBegin.get(Calendar.DAY_OF_WEEK);
				// all days from first day in first week until today
				for (int k = startDay; k < today.get(Calendar.DAY_OF_WEEK); k++) {

					// if it is a valid day, count it
					if (weekdays.get(tempDate.get(Calendar.DAY_OF_WEEK)))
						numRecurrences++;
					// advance one day
					tempDate.add(Calendar.DAY_OF_YEAR, 1);
				}

			} else {

				// not in same week (first one)
				Calendar tempDate = (Calendar) dateBegin.clone();
				// Counts from the start day through Saturday (DAY_OF_WEEK 7), start day included.
				int startDay = dateBegin.get(Calendar.DAY_OF_WEEK);
				// all days from first day in first week until last day of first
				// week
				for (int k = startDay; k < 8; k++) {

					// if it is a valid day, count it
					if (weekdays.get(tempDate.get(Calendar.DAY_OF_WEEK)))
						numRecurrences++;
					// advance one day
					tempDate.add(Calendar.DAY_OF_YEAR, 1);
				}

				// full weeks between this week and first one
				int fullWeeks = weeksAfterBegin / rruleInterval;
				// always whole weeks * valid days per week
				numRecurrences += fullWeeks * weekdays.size();

				// A zero remainder means today's week is itself active: its full-week count is
				// dropped and replaced by the valid days from Sunday up to yesterday. Otherwise
				// nothing is added for today's week.
				int remainder = weeksAfterBegin % rruleInterval;

				if (remainder == 0) {
					// remove full week count
					numRecurrences -= weekdays.size();

					// partial end week, counted from the day before today
					Calendar limitDay = (Calendar) today.clone();
					limitDay.add(Calendar.DAY_OF_YEAR, -1);
					// Walks back from yesterday to this week's Sunday (DAY_OF_WEEK 1), so today
					// itself is never counted; on a Sunday nothing is walked.
					for (int k = today.get(Calendar.DAY_OF_WEEK) - 1; k > 0; k--) {

						// if it is a valid day, count it
						if (weekdays.get(limitDay.get(Calendar.DAY_OF_WEEK)))
							numRecurrences++;
						// go back one day
						limitDay.add(Calendar.DAY_OF_YEAR, -1);
					}

				}

			}

		}
		// is monthly
		else if (rrule.contains("WEEKOFMONTH")) {

			// create calendars for today, and time of first event
			Calendar dateBegin = Calendar.getInstance();
			Calendar today = Calendar.getInstance();

			// clear
			dateBegin.clear();
			today.clear();

			// set to 1973
			dateBegin.set(1973, Calendar.JANUARY, 1);
			today.set(1973, Calendar.JANUARY, 1);

			// advance to correct day
			dateBegin.add(Calendar.DAY_OF_YEAR, dtStartDay);
			today.add(Calendar.DAY_OF_YEAR, nowDay);

			Calendar limitDay = (Calendar) today.clone();

			// set limit day with weekday of first event in the month of today
			int startDay = dateBegin.get(Calendar.DAY_OF_WEEK);
			// Here byday is a week of month from 1 to 5; 5 becomes -1 so DAY_OF_WEEK_IN_MONTH
			// picks the last such weekday.
			int weekOfMonth = byday;
			// hack for last week (-1)
			if (weekOfMonth == 5)
				weekOfMonth = -1;

			limitDay.set(Calendar.DAY_OF_WEEK, startDay);
			limitDay.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
			// how many months after
			int monthsAfterBegin = CalendarUtils.monthOfEpoch(today)
					- CalendarUtils.monthOfEpoch(dateBegin);

			// Active months since the start month, plus one when today's month is not active or
			// its occurrence is strictly before today.
			numRecurrences = monthsAfterBegin / rruleInterval;
			// count one more if limit day is already before today
			if (monthsAfterBegin % rruleInterval != 0 || limitDay.before(today)) {
				numRecurrences++;
			}

		} else if (rrule.contains("DAYOFMONTH")) {
			// create calendars for today, and time of first event
			Calendar dateBegin = Calendar.getInstance();
			Calendar today = Calendar.getInstance();

			// clear
			dateBegin.clear();
			today.clear();

			// set to 1973
			dateBegin.set(1973, Calendar.JANUARY, 1);
			today.set(1973, Calendar.JANUARY, 1);

			// advance to correct day
			dateBegin.add(Calendar.DAY_OF_YEAR, dtStartDay);
			today.add(Calendar.DAY_OF_YEAR, nowDay);

			int startDay = dateBegin.get(Calendar.DAY_OF_MONTH);

			Calendar limitDay = (Calendar) dateBegin.clone();
			limitDay.set(dateBegin.get(Calendar.YEAR),
					dateBegin.get(Calendar.MONTH),
					dateBegin.get(Calendar.DAY_OF_MONTH));
			int repCount = 0;
			int currMonth = 0;
			// Each pass is rebuilt from dateBegin, so a short month causes no drift. Lenient
			// Calendar turns Jan 31 plus one month into Mar 3, whose day differs, so it is not
			// counted. Example: start Jan 31, interval 1, today Apr 15 gives 2 (Jan 31, Mar 31).
			while (limitDay.before(today)) {

				if (limitDay.get(Calendar.DAY_OF_MONTH) == startDay) {
					repCount++;
				}
				currMonth += rruleInterval;
				limitDay.set(dateBegin.get(Calendar.YEAR),
						dateBegin.get(Calendar.MONTH) + currMonth,
						dateBegin.get(Calendar.DAY_OF_MONTH));

			}
			numRecurrences = repCount;
		} else if (rrule.contains("YEAR")) {
			// create calendars for today, and time of first event
			Calendar dateBegin = Calendar.getInstance();
			Calendar today = Calendar.getInstance();

			// clear
			dateBegin.clear();
			today.clear();

			// set to 1973
			dateBegin.set(1973, Calendar.JANUARY, 1);
			today.set(1973, Calendar.JANUARY, 1);

			// advance to correct day
			dateBegin.add(Calendar.DAY_OF_YEAR, dtStartDay);
			today.add(Calendar.DAY_OF_YEAR, nowDay);

			int startDay = dateBegin.get(Calendar.DAY_OF_MONTH);

			Calendar limitDay = (Calendar) dateBegin.clone();
			limitDay.set(dateBegin.get(Calendar.YEAR),
					dateBegin.get(Calendar.MONTH),
					dateBegin.get(Calendar.DAY_OF_MONTH));
			int repCount = 0;
			int currYear = 0;
			// Same scheme by years: a Feb 29 start rolls to Mar 1 in common years and counts only
			// in leap years. Only dates strictly before today count.
			while (limitDay.before(today)) {

				if (limitDay.get(Calendar.DAY_OF_MONTH) == startDay) {
					repCount++;
				}
				currYear += rruleInterval;
				limitDay.set(dateBegin.get(Calendar.YEAR) + currYear,
						dateBegin.get(Calendar.MONTH),
						dateBegin.get(Calendar.DAY_OF_MONTH));

			}
			numRecurrences = repCount;
		}

		return numRecurrences;
	}

	/**
	 *
	 * @return The day in daysSinceEpoch. Does not guarantee there is a
	 *         repetition there, there may not be that many recurrences, it may
	 *         end before
	 */
	public static int dayOfNthOccurrence(int repetitionNumber, String rrule,
			int byday, Calendar dtStart, int rruleInterval) {

		// repetitionNumber counts from 1; the result is a day number as from daysSinceEpoch.
		boolean done = false;
		int dayOfNthOcurrent = 0;

		if (rrule.contains("EVERYDAY")) {
			// dtStart on day 100, repetition 3, interval 2 gives 100 + 6 - 1 = 105.
			dayOfNthOcurrent = daysSinceEpoch(dtStart) + repetitionNumber
					* rruleInterval - 1;
		} else if (rrule.contains("DAYOFWEEK")) {
			dayOfNthOcurrent = daysSinceEpoch(dtStart) + repetitionNumber * 7
					* rruleInterval - 1;
		} else if (rrule.contains("LISTOFWEEK")) {

			SparseBooleanArray weekdays = weekdaySet(byday);

			Calendar tempDay = (Calendar) dtStart.clone();
			int startDay = dtStart.get(Calendar.DAY_OF_WEEK);

			// remaining days in first week
			for (int k = startDay; k < 8; k++) {
				// The counter k stands in for the weekday, from dtStart's weekday through
				// Saturday, while tempDay moves in step.
				if (weekdays.get(k))
					repetitionNumber--;
				if (repetitionNumber == 0) {
					dayOfNthOcurrent = daysSinceEpoch(tempDay);
					done = true;
					break;
				}

				tempDay.add(Calendar.DAY_OF_YEAR, 1);
			}

			if (done) {
				return dayOfNthOcurrent;
			}

			// skip whole blocks of weeks while more repetitions than valid days
			// per week remain
			while (repetitionNumber > weekdays.size()) {

				// With 3 valid days and 8 left, two blocks are skipped, leaving 2. Exactly
				// weekdays.size() left is not skipped, so that week is walked day by day.
				repetitionNumber -= weekdays.size();

				// After the first-week loop tempDay sits on the Sunday after dtStart's week; each
				// skipped block adds rruleInterval weeks and uses up one active week's days.
				tempDay.add(Calendar.WEEK_OF_YEAR, rruleInterval);

			}
			if (repetitionNumber > 0) {

				// Active weeks lie rruleInterval weeks apart from dtStart's week, and tempDay is
				// already one week past a week start, so adding rruleInterval - 1 weeks lands on
				// the Sunday of the next active week.
				tempDay.add(Calendar.WEEK_OF_YEAR, rruleInterval - 1);
				// go until all done, counting all days that are valid
				while (repetitionNumber > 0) {

					if (weekdays.get(tempDay.get(Calendar.DAY_OF_WEEK)))
						repetitionNumber--;

					tempDay.add(Calendar.DAY_OF_YEAR, 1);

				}

				// The loop steps one day past the day that used the last repetition, so step back
				// one.
				dayOfNthOcurrent = daysSinceEpoch(tempDay) - 1;
			} else {

				// Reached only when repetitionNumber was zero or negative on entry; the first-week
				// loop returns as soon as it hits zero.
				dayOfNthOcurrent = daysSinceEpoch(tempDay);
			}

		} else if (rrule.contains("WEEKOFMONTH")) {
			int startDay = dtStart.get(Calendar.DAY_OF_WEEK);
			int weekOfMonth = byday;
			// hack for last week (-1)
			if (weekOfMonth == 5)
				weekOfMonth = -1;

			Calendar tempDay = (Calendar) dtStart.clone();
			// Day 1 of the month (repetitionNumber - 1) * rruleInterval after dtStart's; overflow
			// rolls the year, so November plus 2 gives January.
			tempDay.set(dtStart.get(Calendar.YEAR),
					dtStart.get(Calendar.MONTH)
							+ ((repetitionNumber - 1) * rruleInterval), 1);

			tempDay.set(Calendar.DAY_OF_WEEK, startDay);
			// Set after the weekday; -1 resolves to the last matching weekday of that month.
			tempDay.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
			dayOfNthOcurrent = daysSinceEpoch(tempDay);

		} else if (rrule.contains("DAYOFMONTH")) {
			// keep adding months and check if it matches the day of month
			Calendar tempDay = (Calendar) dtStart.clone();
			// Each pass jumps rruleInterval months from dtStart and counts only if the day of
			// month survives. A single occurrence is dtStart itself.
			if (repetitionNumber <= 1)
				return daysSinceEpoch(dtStart);
			for (int currMonth = rruleInterval; !done; currMonth += rruleInterval) {

				// update to this month
				tempDay.set(dtStart.get(Calendar.YEAR),
						dtStart.get(Calendar.MONTH) + currMonth,
						dtStart.get(Calendar.DAY_OF_MONTH));

				if (tempDay.get(Calendar.DAY_OF_MONTH) == dtStart
						.get(Calendar.DAY_OF_MONTH))
					repetitionNumber--;
				if (repetitionNumber <= 1)
					done = true;

			}
			// update
			dayOfNthOcurrent = daysSinceEpoch(tempDay);

		} else if (rrule.contains("YEAR")) {
			// keep adding years and check if it matches the day of month
			Calendar tempDay = (Calendar) dtStart.clone();
			if (repetitionNumber <= 1)
				return daysSinceEpoch(dtStart);
			for (int currYear = rruleInterval; !done; currYear += rruleInterval) {

				// update to this year
				tempDay.set(dtStart.get(Calendar.YEAR) + currYear,
						dtStart.get(Calendar.MONTH),
						dtStart.get(Calendar.DAY_OF_MONTH));

				if (tempDay.get(Calendar.DAY_OF_MONTH) == dtStart
						.get(Calendar.DAY_OF_MONTH))
					repetitionNumber--;
				if (repetitionNumber <= 1)
					done = true;

			}
			// update
			dayOfNthOcurrent = daysSinceEpoch(tempDay);
		}

		return dayOfNthOcurrent;

	}
	
	/**
	 * "google_notif2" containing "2" denies every account, else containing "0" allows every
	 * account, else the account must exactly match a listed one. "2" is checked first, so it wins
	 * over "0".
	 */
	public static boolean isAccountAllowed(Context context,String account) {
		
		String accounts = PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"google_notif2", "1");

		if (accounts.contains("2"))
			return false;
		else
		{
			if (accounts.contains("0"))
				return true;
			else
			{
				List<String> allowedAccounts = AccountsProvider.getSelectedCalendarList(context);

				for (String aux : allowedAccounts) {
					Log.d("listacuentas", "" + aux);
					if (aux.contentEquals(account))
						return true;

				}
			}
		}

		return false;
	}

	/**
	 * Gets an id for a day.
	 * 
	 * @param calendar
	 * @return number of days after 1973-01-01
	 * */
	public static int daysSinceEpoch(Calendar calendar) {

		// Base is midnight 1973-01-01 in the default time zone. Adding each side's DST offset
		// keeps a summer date and the winter base whole days apart. Example: 1973-01-02 00:00 is
		// 86400000 ms later, giving 1. Null or earlier dates give 0.
		Calendar c = new GregorianCalendar(1973, Calendar.JANUARY, 1, 0, 0, 0);// zero calendar

		int numDays = 0;

		if (calendar != null) {

			// times are shifted by their daylight saving offsets before
			// subtracting
			long endTimeInFinalTimeZone = calendar.getTimeInMillis()
					+ calendar.get(Calendar.DST_OFFSET);

			long subtractedTime = endTimeInFinalTimeZone
					- (c.getTimeInMillis() + c
							.get(Calendar.DST_OFFSET));

			if (subtractedTime < 0)
				numDays = ((int) (subtractedTime / DateUtils.DAY_IN_MILLIS)) - 1;
			else
				numDays = (int) (subtractedTime / DateUtils.DAY_IN_MILLIS);
		}
		return (numDays >= 0 ? numDays : 0); // 0 if negative
	}

	public static Boolean hasLicense(Context context) {
		// The answer depends only on AppLicenses.isValidLicense("0"), not on context.
		if (AppLicenses.isValidLicense("0"))
			return true;
		else
			return false;
	}

	public static String sha1Hex(String key) throws UnsupportedEncodingException,
			NoSuchAlgorithmException {
		final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 has one byte per char, so key.length() equals the byte count.
		sha1.update(key.getBytes("iso-8859-1"), 0, key.length());
		return toHex(sha1.digest());
	}

	/**
	 * Emits high then low nibble as lowercase hex; 48 is '0', 97 is 'a'. The mask drops sign
	 * extension, so (byte) 0xAF, which is -81, gives "af".
	 */
	private static String toHex(byte[] bytes) {
		StringBuffer hexBuffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			for (int j = 1; j >= 0; j--) {
				int nibble = (bytes[i] >>> j * 4) & 0xF;
				if (nibble >= 0 && nibble <= 9)
					hexBuffer.append((char) (nibble + 48));
				else
					hexBuffer.append((char) ((nibble - 10) + 97));
			}
		}
		return hexBuffer.toString();
	}

	/**
	 * Day 31 gives 1973-02-01 at midnight in the default time zone.
	 */
	public static Calendar calendarForDay(int day) {
		Calendar today = Calendar.getInstance();

		today.clear();

		today.set(1973, Calendar.JANUARY, 1);
		today.add(Calendar.DAY_OF_YEAR, day);

		return today;
	}

	/**
	 * Lenient normalization rolls minutes over: 90 gives 01:30.
	 */
	public static Calendar calendarForDayAtMinute(int day, int minute) {
		Calendar calendarForDayWithTime = Calendar.getInstance();

		calendarForDayWithTime.clear();

		calendarForDayWithTime.set(1973, Calendar.JANUARY, 1);

		calendarForDayWithTime.add(Calendar.DAY_OF_YEAR, day);

		calendarForDayWithTime.set(Calendar.MINUTE, minute);

		return calendarForDayWithTime;
	}

	/**
	 * A non-Activity context or any error while showing is swallowed, so nothing appears.
	 */
	public static void showMessage(Context context, String title,
			String message, String yes) {
		try {
			ErrorLogger.show((Activity) context, title, message, yes);
		} catch (Exception e) {
		}
	}

	/**
	 *
	 * @param calendar
	 * @return Number of weeks after 1973-01-01
	 */
	public static int weekOfEpoch(Calendar calendar) {

		// Counts 7-day blocks from 1973-01-01, a Monday, rounding down with no clamp; null throws.
		// When weeks start on Sunday, a Sunday moves into the next block.
		Calendar c = new GregorianCalendar(1973, Calendar.JANUARY, 1, 0, 0, 0);// zero calendar

		int numWeeks = 0;

		// times are shifted by their daylight saving offsets before
		// subtracting
		long endTimeInFinalTimeZone = calendar.getTimeInMillis()
				+ calendar.get(Calendar.DST_OFFSET);

		long subtractedTime = endTimeInFinalTimeZone
				- (c.getTimeInMillis() + c
						.get(Calendar.DST_OFFSET));

		if (subtractedTime < 0)
			numWeeks = ((int) (subtractedTime / DateUtils.WEEK_IN_MILLIS)) - 1;
		else
			numWeeks = (int) (subtractedTime / DateUtils.WEEK_IN_MILLIS);

		// if first day week, shift number to be one ahead (leaving previous
		// week on 0)

		if ((calendar.getFirstDayOfWeek() == Calendar.SUNDAY)
				&& (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY))
			numWeeks++;

		return numWeeks;
	}

	/**
	 * Returns the time stored by the previous call and stores now; the first call returns one
	 * minute ago.
	 */
	public static long takeLastAlarmTime(Context context) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// get current time
		Calendar c = Calendar.getInstance();

		Calendar previous = Calendar.getInstance();
		previous.add(Calendar.MINUTE, -1);

		long auxMillis = c.getTimeInMillis();
		long current = prefs.getLong("lastAlarm", previous.getTimeInMillis());

		// create editor
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong("lastAlarm", auxMillis);
		editor.commit();
		return current;
	}

	/**
	 * Each decimal digit is a weekday with 0 as Sunday, mapped to DAY_OF_WEEK 1 to 7; 7 to 9 wrap
	 * to 1 to 3. Example: 135 gives keys 2, 4, 6. Repeated digits collapse; a negative number
	 * throws NumberFormatException on the '-'.
	 */
	public static SparseBooleanArray weekdaySet(int digits) {

		String rruleByday = digits + "";

		int weekday;

		final SparseBooleanArray weekdays = new SparseBooleanArray();

		for (int u = 0; u < rruleByday.length(); u++) {
			weekday = Integer.valueOf(rruleByday.charAt(u) + "");

			// add 1 to chars because, in googlespeak, sunday is zero.
			// Not in android
			weekday++;

			if (weekday > 7) {
				weekday -= 7;
			}

			// mark this weekday as valid
			weekdays.put(weekday, true);

		}

		return weekdays;

	}

	/**
	 *
	 * @param calendar
	 * @return Number of months after January 1973
	 */
	public static int monthOfEpoch(Calendar calendar) {

		// March 1974 gives 12 + 2 = 14; before 1973 goes negative.
		return ((calendar.get(Calendar.YEAR) - 1973) * 12)
				+ calendar.get(Calendar.MONTH);
	}

	/**
	 * Same swap, but the first call returns 0.
	 */
	public static long takeLastGoogleAlarm(Context context) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// get current time
		Calendar c = Calendar.getInstance();

		long auxMillis = c.getTimeInMillis();

		long lastAlarm = prefs.getLong("lastGoogleAlarm", 0);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong("lastGoogleAlarm", auxMillis);
		editor.commit();

		return lastAlarm;

	}

	/**
	 * Ranges 0 to 1439; 07:00 gives 420, the default quiet end.
	 */
	public static int minuteOfDay(Calendar now) {

		int hora = now.get(Calendar.HOUR_OF_DAY);
		int minuto = now.get(Calendar.MINUTE);

		return (hora * 60) + minuto;
	}

	/**
	 * Only the exact value "2" disables, unlike isAccountAllowed, which denies any value
	 * containing "2".
	 */
	public static boolean isGoogleNotifEnabled(Context context) {
		String accounts = PreferenceManager
				.getDefaultSharedPreferences(context).getString(
						"google_notif2", "1");
		Log.d("result", "" + accounts);

		return !accounts.contentEquals("2");

	}

	/**
	 * Times are minutes of day; defaults give 00:00 to 07:00. Quiet from the start minute up to,
	 * not including, the end minute. Example: start 1320, end 420 is quiet at 1320 and 1380, not
	 * at 420 or 600; start equal to end is quiet all day.
	 */
	public static boolean isQuietHour(Context context) {

		boolean ret = false;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// get time and get if quiet hour setting is active
		if (prefs.getBoolean("quiet_hours", false)) {

			Calendar t = Calendar.getInstance();
			int now = minuteOfDay(t);

			// get start and end time
			int start = prefs.getInt("quiet_start", 0);
			int end = prefs.getInt("quiet_end", 420);

			// quiet period within the same day
			if (start < end) {
				if (start <= now && now < end) {
					ret = true;
				}
			} else {
				// quiet period crosses midnight
				if (!((now >= end) && (now < start))) {
					ret = true;
				}

			}

		}

		return ret;
	}

	public static void sendRefreshBroadcast(Context context) {
		Intent i = new Intent("com.valtaren.calephant.actualizarpantalla");
		context.sendBroadcast(i);
	}

	/**
	 * Throws ClassCastException unless the application object is an AppClass.
	 */
	public static EventRepository getEventStore(Context context) {
		return ((AppClass)context.getApplicationContext()).getStore();
	}

	/**
	 * "default" and "0" both mean the system language; the country is dropped.
	 */
	public static Locale getPreferredLocale(Context context) {
		Locale localeSelected = null;

		String language = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(languageKey, "default");

		if (!language.contentEquals("default") && !language.contentEquals("0")) {
			localeSelected = new Locale(language);
		} else {
			language = Resources.getSystem().getConfiguration().locale
					.getLanguage();

			localeSelected = new Locale(language);
		}

		return localeSelected;
	}

	/**
	 * Changes the process-wide default Locale as well as this context's resources.
	 */
	public static void applyLocale(Context context) {
		String language = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(languageKey, "default");

		Configuration config = new Configuration(context.getResources()
				.getConfiguration());
		Locale localeSelected = null;
		if (!language.contentEquals("default") && !language.contentEquals("0")) {

			localeSelected = new Locale(language);
			Locale.setDefault(localeSelected);
			config.locale = localeSelected;
		} else {
			language = Resources.getSystem().getConfiguration().locale
					.getLanguage();

			localeSelected = new Locale(language);
			Locale.setDefault(localeSelected);
			config.locale = localeSelected;
		}

		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * A non-numeric stored value throws NumberFormatException.
	 */
	public static int getStartPage(Context context) {

		String startPageString = PreferenceManager
				.getDefaultSharedPreferences(context)
				.getString("start_page", "0");
		int startPage = Integer.valueOf(startPageString);

		return startPage;

	}

	/**
	 * One explicit broadcast per provider with only its widget ids, sent even when empty; a new
	 * provider needs its own block.
	 */
	public static void updateAllWidgets(Context context) {
		Intent intent = new Intent(context, AgendaWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		int[] ids = AppWidgetManager
				.getInstance(context.getApplicationContext())
				.getAppWidgetIds(
						new ComponentName(context.getApplicationContext(),
								AgendaWidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

		context.sendBroadcast(intent);

		intent = new Intent(context, WeekListWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		ids = AppWidgetManager.getInstance(context.getApplicationContext())
				.getAppWidgetIds(
						new ComponentName(context.getApplicationContext(),
								WeekListWidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

		context.sendBroadcast(intent);

		intent = new Intent(context, MonthWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		ids = AppWidgetManager.getInstance(context.getApplicationContext())
				.getAppWidgetIds(
						new ComponentName(context.getApplicationContext(),
								MonthWidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

		context.sendBroadcast(intent);

		intent = new Intent(context, MonthExtraWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		ids = AppWidgetManager.getInstance(context.getApplicationContext())
				.getAppWidgetIds(
						new ComponentName(context.getApplicationContext(),
								MonthExtraWidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

		context.sendBroadcast(intent);

		intent = new Intent(context, DiaWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		ids = AppWidgetManager.getInstance(context.getApplicationContext())
				.getAppWidgetIds(
						new ComponentName(context.getApplicationContext(),
								DiaWidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

		context.sendBroadcast(intent);

		intent = new Intent(context, WeekWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		ids = AppWidgetManager.getInstance(context.getApplicationContext())
				.getAppWidgetIds(
						new ComponentName(context.getApplicationContext(),
								WeekWidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

		context.sendBroadcast(intent);

		intent = new Intent(context, Week2WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

		ids = AppWidgetManager.getInstance(context.getApplicationContext())
				.getAppWidgetIds(
						new ComponentName(context.getApplicationContext(),
								Week2WidgetProvider.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

		context.sendBroadcast(intent);
	}

}
