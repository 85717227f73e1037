/*
 * A fragment showing a Monday-first grid of seven short weekday names, used for weekly repetition.
 * A boolean resource read at creation decides whether the grid uses the GridView's own multiple
 * choice or checks the item views directly. That flag changes the repeat type, the stored value
 * and how hiding works. setCalendar marks the event's weekday, which the click handler keeps
 * checked. getWeekValue, selectDays and getByDayRule translate between grid positions and the
 * stored forms.
 */
package com.valtaren.calephant;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class RepSemana extends android.support.v4.app.Fragment
{
	ViewGroup container;
	GridView weekGrid;
	ArrayAdapter<String> weekAdapter;
	Calendar calendar;
	Boolean multiChoice;

    /**
     * Returns "LISTOFWEEK" in multi-choice mode and "DAYOFWEEK" otherwise.
     */
    public String getRepeatType()
    {
		String repeatType = "DAYOFWEEK";
		if(multiChoice)
			repeatType = "LISTOFWEEK";

		return repeatType;
    }

	/**
	 * Reads the number digit by digit, each digit a 1-based Monday-first day, so 135 checks
	 * Monday, Wednesday and Friday. This reverses the multi-choice encoding in getWeekValue.
	 */
	public void selectDays(int days)
	{
		String str = ""+days;
		for(int i = 0; i < str.length(); ++i)
		{
			char c = str.charAt(i);
			int listPosition = Integer.valueOf(""+c) - 1;
			if(multiChoice)
				weekGrid.setItemChecked(listPosition, true);
			else
			{
				// In single-choice mode the item views are checked directly. If the grid has no
				// child at that position yet, getChildAt gives null, the exception is caught and
				// that day stays unchecked.
				try {
					CheckedTextView v = (CheckedTextView)weekGrid.getChildAt(listPosition);
					v.setChecked(true);
				} catch (Exception e) { }
			}
		}
	}

	public void setContainerVisible(Boolean visible)
	{
		// The container is always made visible, and hiding is done by giving the view zero height
		// instead. In single-choice mode it always gets zero height.
		container.setVisibility(View.VISIBLE);
		if(multiChoice)
		{
			if(visible)
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.semanaheight));
				getView().setLayoutParams(params);
			}
			else
			{
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0);
				getView().setLayoutParams(params);
			}
		}
		else
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);
			getView().setLayoutParams(params);
		}
	}

	public void setCalendar(Calendar calendar)
	{
		// The grid starts on Monday
		int listPosition = calendar.get(Calendar.DAY_OF_WEEK) - 2;
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so Monday maps to 0 and Sunday's -1
		// wraps to 6.
		if(listPosition < 0) listPosition += 7;
		this.calendar = calendar;
		if(multiChoice)
		{
			// Multi-choice mode starts over with only the event's day checked.
			weekGrid.clearChoices();
			weekGrid.setItemChecked(listPosition, true);
		}
		else
		{
			// Walks the seven child views and checks only the event's day, clearing the rest.
			for(int i = 1; i < 8; ++i)
			{
				try {
					CheckedTextView v = (CheckedTextView)weekGrid.getChildAt(i-1);
					if(i - 1 == listPosition) v.setChecked(true);
					else v.setChecked(false);
				} catch (Exception e) { }
			}
		}
	}

	public int getWeekValue()
	{
		int repeatValue = 0;
		if(multiChoice)
		{
			// One decimal digit per checked day, 1 = Monday
			SparseBooleanArray checkedPositions = weekGrid.getCheckedItemPositions();
			// For example, Monday, Wednesday and Friday checked give 1, then 13, then 135. All
			// seven checked give 1234567, which fits in an int.
			for(int i = 0; i < 7; ++i)
			{
				if(checkedPositions.get(i))
					repeatValue = (10*repeatValue) + (i + 1);
			}
		}
		else
		{
			// Single-choice mode returns the Calendar constant instead, on the Sunday-first scale
			// from 1 to 7.
			repeatValue = calendar.get(Calendar.DAY_OF_WEEK);
		}

		return repeatValue;
	}

	/**
	 * Lists the checked days in Monday-to-Sunday order, then swaps the trailing comma for a
	 * semicolon: Monday and Wednesday give "BYDAY=MO,WE;".
	 */
	public String getByDayRule()
	{
		String rule = "BYDAY=";
		SparseBooleanArray checkedPositions = weekGrid.getCheckedItemPositions();

		if(checkedPositions.get(0))
			rule = "BYDAY="+"MO,";
		if(checkedPositions.get(1))
			rule = rule + "TU,";
		if(checkedPositions.get(2))
			rule = rule + "WE,";
		if(checkedPositions.get(3))
			rule = rule + "TH,";
		if(checkedPositions.get(4))
			rule = rule + "FR,";
		if(checkedPositions.get(5))
			rule = rule + "SA,";
		if(checkedPositions.get(6))
			rule = rule + "SU,";
		rule = rule.substring(0, rule.length() - 1) + ";";

		return rule;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		container = (ViewGroup)inflater.inflate(R.layout.rep_semana, parent, false);
		multiChoice = getResources().getBoolean(R.bool.is_post_api_11);
		String[] days = DateFormatSymbols.getInstance().getShortWeekdays();
		ArrayList<String> weekDayList = new ArrayList<String>();

		// getShortWeekdays has an empty slot 0 and Sunday at index 1, so taking indexes 2 to 7 and
		// then 1 builds Monday to Sunday, matching the positions used elsewhere.
		for(int i = 2; i < days.length; ++i)
			weekDayList.add(days[i]);
		weekDayList.add(days[1]);

		weekAdapter = new ArrayAdapter<String>(getActivity(),
											   R.layout.weekpicker, weekDayList);
		weekGrid = (GridView)container.findViewById(R.id.repSemana);
		weekGrid.setAdapter(weekAdapter);
		weekGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Recomputed from the stored calendar on every click, so setCalendar must have run
				// before the first click.
				int posicion = calendar.get(Calendar.DAY_OF_WEEK) - 2;
				if(posicion < 0)
					posicion += 7;
				if(!multiChoice)
				{
					CheckedTextView ctv = (CheckedTextView)view;
					// The event's own day stays checked, and any other day toggles.
					if(position == posicion)
						ctv.setChecked(true);
					else
						ctv.setChecked(!ctv.isChecked());
				}
				else
				{
					// In multi-choice mode a click on the event's day re-checks it, so that day
					// cannot be cleared.
					if(position == posicion)
						weekGrid.setItemChecked(position, true);
				}
			}
		});

		// Starts hidden; setContainerVisible makes it visible and sets its height.
		container.setVisibility(View.GONE);
		return container;
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
	}
}
