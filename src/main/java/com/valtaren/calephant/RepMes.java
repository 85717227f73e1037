/*
 * A fragment that offers two monthly repeat modes for an event date: the same day of the month, or
 * the nth weekday of the month. setCalendar must be called after the view exists, because it
 * stores the date and writes both radio labels. getRepeatType, getRepeatValue and getByDayRule
 * then read the checked radio and the stored date. Calling them before setCalendar fails on a null
 * calendar.
 */
package com.valtaren.calephant;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class RepMes extends android.support.v4.app.Fragment
{
	Calendar calendar;
	ViewGroup container;
	RadioButton dayOfMonthRadio;
	RadioButton nthWeekdayRadio;

	/**
	 * Returns "DAYOFMONTH" when the first radio is checked and "WEEKOFMONTH" otherwise; the
	 * initial value is always overwritten.
	 */
	public String getRepeatType()
	{
		String repeatType = "DAYOFMONTH";
		if(dayOfMonthRadio.isChecked())
			repeatType = "DAYOFMONTH";
		else
			repeatType = "WEEKOFMONTH";

		return repeatType;
	}

	/**
	 * Selects the nth-weekday mode; the occurrence shown and returned still comes from the date
	 * passed to setCalendar.
	 */
	public void selectNthWeekday(int nthWeekday)
	{
		nthWeekdayRadio.setChecked(true);
	}

	public void setContainerVisible(Boolean visible)
	{
		if(visible)
			container.setVisibility(View.VISIBLE);
		else
			container.setVisibility(View.GONE);
	}

	public void setCalendar(Calendar calendar)
	{
		this.calendar = calendar;
		// getWeekdays is indexed by the Calendar constants, 1 for Sunday to 7 for Saturday, so
		// DAY_OF_WEEK indexes it directly.
		String[] weekdays = DateFormatSymbols.getInstance().getWeekdays();
		int weekDayNum = calendar.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK_IN_MONTH counts the occurrences of this weekday so far: the 15th is always
		// the third of its weekday, since (15 - 1) / 7 + 1 = 3.
		int weekOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);

		dayOfMonthRadio.setText(getResources().getString(R.string.monthly_on_day, calendar.get(Calendar.DATE)));

		String[] dayByFirstDay = null;
		String dayInString = weekdays[weekDayNum];
		Log.d("asdsadsasd", "" + weekDayNum);
		// Picks the resource array of ordinal phrases for this weekday. DAY_OF_WEEK is always one
		// of the seven constants, so exactly one case matches.
		switch(weekDayNum)
		{
			case Calendar.MONDAY:
				dayByFirstDay = getResources().getStringArray(R.array.repeat_by_nth_mon);
				break;
			case Calendar.TUESDAY:
				dayByFirstDay = getResources().getStringArray(R.array.repeat_by_nth_tues);
				break;
			case Calendar.WEDNESDAY:
				dayByFirstDay = getResources().getStringArray(R.array.repeat_by_nth_wed);
				break;
			case Calendar.THURSDAY:
				dayByFirstDay = getResources().getStringArray(R.array.repeat_by_nth_thurs);
				break;
			case Calendar.FRIDAY:
				dayByFirstDay = getResources().getStringArray(R.array.repeat_by_nth_fri);
				break;
			case Calendar.SATURDAY:
				dayByFirstDay = getResources().getStringArray(R.array.repeat_by_nth_sat);
				break;
			case Calendar.SUNDAY:
				dayByFirstDay = getResources().getStringArray(R.array.repeat_by_nth_sun);
				break;
		}

		// Occurrence n sits at index n - 1, so the 15th takes index 2. The array needs five
		// entries because a month can hold a fifth occurrence.
		dayInString = dayByFirstDay[weekOfMonth-1];

		// Capitalize the first letter, so day will be always capital
		dayInString = dayInString.substring(0, 1).toUpperCase() + dayInString.substring(1).toLowerCase();
		nthWeekdayRadio.setText(dayInString);
	}

	public int getRepeatValue()
	{
		int repeatValue = 0;
		// Day-of-month mode returns the date, for example 15; weekday mode returns the occurrence,
		// which is 3 for that same date.
		if(dayOfMonthRadio.isChecked())
			repeatValue = calendar.get(Calendar.DAY_OF_MONTH);
		else
			repeatValue = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);

		return repeatValue;
	}

	/**
	 * Returns an empty string in day-of-month mode. Otherwise it returns one BYDAY part ending in
	 * a semicolon, such as "BYDAY=3TU;" for a third Tuesday.
	 */
	public String getByDayRule()
	{
		String rule = "";
		if(dayOfMonthRadio.isChecked())
		{
		}
		else
		{
			int weekOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			// A fifth weekday is the last one, as in the app's own series.
			if(weekOfMonth == 5) weekOfMonth = -1;
			int weekDayNum = calendar.get(Calendar.DAY_OF_WEEK);
			String byDay = "";

			// A fifth Friday therefore becomes "BYDAY=-1FR;".
			if(weekDayNum == Calendar.SATURDAY)
				byDay = "BYDAY="+weekOfMonth +"SA;";
			else if(weekDayNum == Calendar.SUNDAY)
				byDay = "BYDAY="+weekOfMonth +"SU;";
			else if(weekDayNum == Calendar.MONDAY)
				byDay = "BYDAY="+weekOfMonth +"MO;";
			else if(weekDayNum == Calendar.TUESDAY)
				byDay = "BYDAY="+weekOfMonth +"TU;";
			else if(weekDayNum == Calendar.WEDNESDAY)
				byDay = "BYDAY="+weekOfMonth +"WE;";
			else if(weekDayNum == Calendar.THURSDAY)
				byDay = "BYDAY="+weekOfMonth +"TH;";
			else if(weekDayNum == Calendar.FRIDAY)
				byDay = "BYDAY="+weekOfMonth +"FR;";

			rule = byDay;
		}

		return rule;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// container is this fragment's own view, so setContainerVisible shows or hides it as a whole.
		container = (ViewGroup)inflater.inflate(R.layout.rep_mes, parent, false);
		dayOfMonthRadio = (RadioButton)container.findViewById(R.id.radioButton1);
		nthWeekdayRadio = (RadioButton)container.findViewById(R.id.radioButton2);

		// Day of the month is the default mode until selectNthWeekday is called.
		dayOfMonthRadio.setChecked(true);
		return container;
	}
}
