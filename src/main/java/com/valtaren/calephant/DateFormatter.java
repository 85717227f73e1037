/*
 * Turns Calendar instants into display strings by passing their millisecond time and a chosen set
 * of DateUtils flags to DateUtils.formatDateTime or formatDateRange, with the Context supplying
 * locale and the 24-hour preference. The constructor calls CalendarUtils.applyLocale before any
 * formatting method can run, so whatever locale setup it does is already in place. Most methods
 * are a single flag choice. formatEventRange compares day numbers with today, tomorrow and the
 * selected day to pick a relative or an absolute label. The methods wrapped in try blocks log a
 * failure and return an empty string.
 */
package com.valtaren.calephant;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.valtaren.logging.ErrorLogger;
import com.valtaren.calephant.util.CalendarUtils;

import java.util.Calendar;

public class DateFormatter {

    Context context;
    /**
     * Instance used by formatEventRange for day numbers and minute-of-day values.
     */
    CalendarUtils calendarUtils = new CalendarUtils();

    public DateFormatter(Context myContext) {

        this.context = myContext;
        CalendarUtils.applyLocale(this.context);
    }

    String lastText = "";

    String formatShortWeekdayDate (Calendar cal)
    {
        // Starts empty so that a failed format returns "" rather than null.
        String texto = "";

        try {
            // Abbreviated weekday and date, with no clock time.
            int format_flags = DateUtils.FORMAT_ABBREV_ALL
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY;

            texto = DateUtils.formatDateTime(context, cal.getTimeInMillis(), format_flags);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The failure is recorded under these fixed tags, and the method still returns the
            // empty string.
            ErrorLogger.logError(context, "fechaformato", "getDayandHour", ex.getMessage());
        }

        return texto;
    }

    public String formatDateAndTime(Calendar eventCalendar) {

        int myFlags = DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE;

        // Adds FORMAT_24HOUR only when the device is set to 24-hour time.
        if (DateFormat.is24HourFormat(context))
        {
            myFlags = myFlags | DateUtils.FORMAT_24HOUR;
        }

        return DateUtils.formatDateTime(context, eventCalendar.getTimeInMillis(), myFlags);
    }

    public String formatHour(Calendar timeCalendar) {

        int myFlags = DateUtils.FORMAT_SHOW_TIME;

        if (DateFormat.is24HourFormat(context))
        {
            myFlags = myFlags | DateUtils.FORMAT_24HOUR;
        }

        return DateUtils.formatDateTime(context, timeCalendar.getTimeInMillis(), myFlags);
    }

    public String formatDate(Calendar dayCalendar) {

        int myFlags = DateUtils.FORMAT_SHOW_DATE;

        return DateUtils.formatDateTime(context, dayCalendar.getTimeInMillis(), myFlags);
    }

    public String formatNumericDate(Calendar dayCalendar) {

        // FORMAT_NUMERIC_DATE writes the month as a number instead of a name.
        int myFlags = DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_SHOW_DATE;

        return DateUtils.formatDateTime(context, dayCalendar.getTimeInMillis(), myFlags);
    }

    /*
    *   Formats the weekday and date
    * */
    public String formatMonthDay (Calendar dayCalendar)
    {
        int myFlags = DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE;

        return DateUtils.formatDateTime(context, dayCalendar.getTimeInMillis(), myFlags);
    }

    public String formatFullDate(Calendar dayCalendar) {

        // Names are abbreviated, and FORMAT_SHOW_YEAR forces the year even for dates in the
        // current year.
        int myFlags = DateUtils.FORMAT_ABBREV_ALL
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR;

        return DateUtils.formatDateTime(context, dayCalendar.getTimeInMillis(), myFlags);
    }

    public String formatDateRange (Calendar c_inicio, Calendar c_final)
    {
        String fechaTexto = "";

        try {
            // formatDateRange writes one date when both ends fall on the same day and a span
            // otherwise; month names are abbreviated.
            int myFlags = DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_MONTH;

            fechaTexto = DateUtils.formatDateRange(context, c_inicio.getTimeInMillis(), c_final.getTimeInMillis(), myFlags).toString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ErrorLogger.logError(context, "fechaformato", "getDayandHour", ex.getMessage());
        }

        return fechaTexto;

    }

    public String formatTimeRange(Calendar l_inicio, Calendar l_final)
    {

        String fechaTexto = "";

        try {

            // Only the date flag is passed, so the result shows the dates of the range and no
            // clock times.
            int myFlags = DateUtils.FORMAT_SHOW_DATE;

            if (DateFormat.is24HourFormat(context)) {
            }

            fechaTexto = DateUtils.formatDateRange(context, l_inicio.getTimeInMillis(), l_final.getTimeInMillis(), myFlags).toString();

        }
        catch (Exception ex) {
            ex.printStackTrace();

            ErrorLogger.logError(context, "fechaformato", "getDayandHour", ex.getMessage());
        }

        return fechaTexto;

    }

    public String formatDateWithYear (Calendar c_inicio) {

        int myFlags = DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_ALL;

        return DateUtils.formatDateTime(context, c_inicio.getTimeInMillis(), myFlags);
    }

    /**
     * selectedDay and the values from daysSinceEpoch are compared directly as day counts, so all
     * of them must use the same day numbering.
     */
    public String formatEventRange (int selectedDay, Calendar c_inicio, Calendar c_final)
    {

        int myFlags = DateUtils.FORMAT_SHOW_TIME;

        if (DateFormat.is24HourFormat(context)) {
            myFlags = myFlags | DateUtils.FORMAT_24HOUR;
        }

        Calendar now = Calendar.getInstance();

        calendarUtils.calendarForDay(selectedDay);
        // Today's day number, used for the today and tomorrow labels; tomorrow is today + 1.
        int today = calendarUtils.daysSinceEpoch(now);

        int dia_inicio = calendarUtils.daysSinceEpoch(c_inicio);
        int dia_final = calendarUtils.daysSinceEpoch(c_final);

        String fechaTexto = "";

        Resources res = this.context.getResources();

        // Same-day event: the label is its time range, sometimes with a relative or absolute date
        // in front.
        if (dia_inicio == dia_final) {

            String horaTexto = DateUtils.formatDateRange(context, c_inicio.getTimeInMillis(), c_final.getTimeInMillis(), myFlags).toString();

            // This check comes before the today check, so on the day the list shows only the time
            // range appears (for example "9:00 – 10:00"), even when that day is today.
            if (dia_inicio == selectedDay) {
                fechaTexto = fechaTexto + DateUtils.formatDateRange(context, c_inicio.getTimeInMillis(), c_final.getTimeInMillis(), myFlags).toString();
            }
            else if (dia_inicio == today ) {
                fechaTexto = res.getString(R.string.today_at_time_fmt, horaTexto );
            }
            else if (dia_inicio == today + 1) {
                fechaTexto = res.getString(R.string.tomorrow_at_time_fmt, horaTexto );
            }
            else {

                int r_flags = DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_DATE;

                String rangoTexto = DateUtils.formatDateTime(context, c_inicio.getTimeInMillis(), r_flags);
                // For other days the date_time_fmt resource joins the abbreviated date, a space
                // and the time range.
                fechaTexto = res.getString(R.string.date_time_fmt, rangoTexto + " ", horaTexto);
            }

        }
        else {

            int startDayMinute = calendarUtils.minuteOfDay(c_inicio);
            int finalDayMinute = calendarUtils.minuteOfDay(c_final);

            // Two ends exactly one day apart, both at minute 0 (for example day 200 at 00:00 to
            // day 201 at 00:00), count as a whole-day span and get a date label with no times.
            if ((dia_inicio + 1 == dia_final) && (startDayMinute == 0) && (finalDayMinute == 0)) {

                if (dia_inicio == today) {
                    fechaTexto = res.getString(R.string.today);
                }
                else if (dia_inicio == today + 1) {
                    fechaTexto = res.getString(R.string.tomorrow);
                }
                else {
                    int r_flags = DateUtils.FORMAT_ABBREV_ALL
                            | DateUtils.FORMAT_SHOW_DATE;

                    // The start is passed as both ends, so only the start date is written.
                    String rangoTexto = DateUtils.formatDateRange(context, c_inicio.getTimeInMillis(), c_inicio.getTimeInMillis(), r_flags).toString();
                    fechaTexto = rangoTexto;
                }
            }
            else {

                // Any other multi-day span keeps the time flags and adds abbreviated dates, so
                // both ends show a date and a time.
                myFlags = DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_DATE
                        | myFlags;

                fechaTexto = DateUtils.formatDateRange(context, c_inicio.getTimeInMillis(), c_final.getTimeInMillis(), myFlags).toString();
            }
        }

        return fechaTexto;
    }

    public String formatWeekdayDate(Calendar calendar ) {

        // Numeric, abbreviated date with the weekday.
        int f_flags = DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_ABBREV_ALL;

        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), f_flags);
    }
}
