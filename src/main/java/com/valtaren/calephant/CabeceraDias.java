/*
 * Fills the seven weekday labels of a header row so that they start on the first day chosen in the
 * dia_inicio setting.
 */
package com.valtaren.calephant;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtaren.calephant.util.CalendarUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class CabeceraDias extends android.support.v4.app.Fragment {
    ViewGroup header;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        header = (ViewGroup)inflater.inflate(
                R.layout.cabecera_dias, container, false);

        // Load settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        CalendarUtils.applyLocale(getActivity());

        // '1' starts the week on Sunday and '2' on Monday; any other number, including the default
        // '0', keeps the locale's first day. A value that is not a number makes parseInt throw.
        int firstDay = Integer.parseInt(prefs.getString("dia_inicio", "0"));

        // getShortWeekdays is indexed by the Calendar day constants, 1 for Sunday through 7 for
        // Saturday, with index 0 unused.
        String[] days = DateFormatSymbols.getInstance().getShortWeekdays();
        Calendar dayCalendar = Calendar.getInstance();
        if (firstDay == 1)
            dayCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
        if (firstDay == 2)
            dayCalendar.setFirstDayOfWeek(Calendar.MONDAY);

        LinearLayout headerLayouts = (LinearLayout)header.findViewById(R.id.cabeceraDias);
        // Example: with Monday (2) as first day, column 0 gets (1+0)%7+1 = 2, which is Monday, and
        // column 6 gets (1+6)%7+1 = 1, which is Sunday.
        for (int i = 0; i < 7; i++) {
            TextView textView = (TextView) headerLayouts.getChildAt(i);
            // Column i is the i-th day from the first day of the week, as in the month grid.
            textView.setText(days[(dayCalendar.getFirstDayOfWeek() - 1 + i) % 7 + 1].toUpperCase());
        }

        return header;
    }
}
