/*
 * Draws a month-grid calendar widget whose arrows step one month back or forward and whose day
 * cells open the app on that day. onReceive handles only the month-arrow broadcast. It stores that
 * broadcast's day number in dayOffset and calls onUpdate for that widget. onUpdate then builds the
 * grid for the month of that date, or of the current date when dayOffset is -1, with per-day event
 * counts from the application's EventRepository. Each arrow intent carries the day number one
 * month away, so the shown month passes from one render to the next in those extras.
 */
package com.valtaren.calephant;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.valtaren.util.ThemeColors;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetPrefs;
import com.valtaren.calephant.util.WidgetSettings;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

public class MonthWidgetProvider extends AppWidgetProvider {

    public int todayIndex = -1;
    /**
     * Day number of the date whose month is shown, set by onReceive; -1 means the current date.
     */
    int dayOffset = -1;
    CalendarUtils dayHelper = new CalendarUtils();

    int toDayNumber(Calendar cal) {
        return dayHelper.daysSinceEpoch(cal);
    }


    @Override
    public void onReceive(final Context context, Intent intent) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Only month-arrow broadcasts are handled here; a missing "daymonth" extra gives -1, which
        // shows the current month.
        if (intent.getAction().equals("com.valtaren.calephant.updatewidgetmonth")) {
            int WidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            dayOffset = intent.getIntExtra("daymonth", -1);
            int[] appWidgetIds = {WidgetID};
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        // The base class dispatches standard widget broadcasts, such as the system update, which
        // reach onUpdate with dayOffset still -1.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            // Current date's day number, recomputed for each widget and compared with each cell to
            // pick the highlighted layout.
            todayIndex = toDayNumber(Calendar.getInstance());

            RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_mes);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            int transparency = WidgetPrefs.getWidgetTransparency(context, appWidgetIds[i]);
            // The 0-100 percentage becomes an alpha of 0-255 by integer division: 80 gives 20400 /
            // 100 = 204.
            transparency = (transparency * 255) /100;

            int theme =  WidgetPrefs.getWidgetTheme(context, appWidgetIds[i]);

            int color = ThemeColors.getColors(context, theme).get(0);
            int colorT = Color.argb(transparency, Color.red(color), Color.green(color), Color.blue(color));
            // The color filter keeps the theme's first color at a fixed alpha of 215; the user's
            // transparency goes into the image alpha below.
            int colorT2 = Color.argb(215, Color.red(color), Color.green(color), Color.blue(color));

            widgetViews.setInt(R.id.widget_background_image, "setColorFilter",colorT2);
            widgetViews.setInt(R.id.widget_background_image2, "setColorFilter",colorT2);

            // setImageAlpha exists only from API 16, so older devices get setAlpha by name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                widgetViews.setInt(R.id.widget_background_image, "setImageAlpha",transparency);
                widgetViews.setInt(R.id.widget_background_image2, "setImageAlpha",transparency);
            }else {
                widgetViews.setInt(R.id.widget_background_image, "setAlpha",transparency);
                widgetViews.setInt(R.id.widget_background_image2, "setAlpha",transparency);
            }
            DateFormatSymbols dfs = DateFormatSymbols.getInstance();
            String weekdays[] = dfs.getShortWeekdays();

            Calendar today = Calendar.getInstance();

            if (dayOffset > -1) {
                // dayOffset is a day number counted from 1 January 1973
                today.clear();
                today.set(1973, 0, 1, 0, 0, 0);
                // Adding the offset to the cleared 1 January gives the chosen date at midnight;
                // 365 gives 1 January 1974, since 1973 has 365 days.
                today.add(Calendar.DAY_OF_YEAR, dayOffset);
            }

        // day keeps the selected date so each cell's month can be compared with it while today
        // walks the grid.
        Calendar day = (Calendar) today.clone();

            Calendar back = (Calendar) today.clone();
            // Calendar.add clamps the day of month, so 31 March steps back to the last day of
            // February.
            back.add(Calendar.MONTH, -1);
            Intent activeBack = new Intent(context,
                    MonthWidgetProvider.class);
            activeBack.setAction("com.valtaren.calephant.updatewidgetmonth");

            activeBack.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            activeBack.putExtra("daymonth",toDayNumber(back));
            // PendingIntent matching looks at data but not extras, so writing the whole intent as
            // its data keeps the back and forward intents, both on request code 0, from merging
            // into one.
            activeBack.setData(Uri.parse(activeBack.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingBack = PendingIntent.getBroadcast(
                    context, 0, activeBack,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.back, pendingBack);

            //forward

            Calendar forward  = (Calendar) today.clone();
            forward.add(Calendar.MONTH, 1);
            Intent activeForward = new Intent(context,
                    MonthWidgetProvider.class);
            activeForward.setAction("com.valtaren.calephant.updatewidgetmonth");
            activeForward.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            activeForward.putExtra("daymonth",toDayNumber(forward));
            activeForward.setData(Uri.parse(activeForward.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingFor = PendingIntent.getBroadcast(
                    context, 0, activeForward,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.next, pendingFor);


            // "dia_inicio" holds a Calendar day constant as a string; "0" or no value keeps the
            // locale's first day of the week, and a non-numeric value makes parseInt throw.
            int startDay = Integer.parseInt(pref.getString("dia_inicio", "0"));
            if (startDay == 0)
                startDay = today.getFirstDayOfWeek();
            today.setFirstDayOfWeek(startDay);
            // One minimal day makes the week holding the 1st week 1, so the row count covers every
            // week that touches the month.
            today.setMinimalDaysInFirstWeek(1);
            // With Sunday (1) first, column 0 reads weekdays[(0 + 0) % 7 + 1] = weekdays[1],
            // Sunday, and column 6 reads weekdays[7], Saturday.
            final String d[] = new String[7];
            // Column k is the k-th day from the first day of the week, as in the grid below.
            // getShortWeekdays is indexed by the Calendar day constants.
            for (int k = 0; k < 7; k++)
                d[k] = weekdays[(today.getFirstDayOfWeek() - 1 + k) % 7 + 1].toUpperCase();

            String titulo =  DateFormat.format("MMMM yyyy",
                        today.getTime()).toString();
            // The title and the row count are taken before today moves to the grid's first cell,
            // which may lie in the previous month.
            int maxWeeks = today.getActualMaximum(Calendar.WEEK_OF_MONTH);
            today.set(Calendar.DAY_OF_MONTH, 1);
            // Reading a field recomputes the calendar from the 1st, so the following DAY_OF_WEEK
            // set moves back to the first day of the week holding the 1st.
            int currentMonth = today.get(Calendar.MONTH);
            today.set(Calendar.DAY_OF_WEEK,
                        today.getFirstDayOfWeek());
            // Day number of the top-left cell; the event lists are fetched from it onward.
            int first = toDayNumber(today);


                widgetViews.setTextViewText(R.id.nombreMes, titulo);


                widgetViews.setTextViewText(R.id.dia1, d[0]);
                widgetViews.setTextViewText(R.id.dia2, d[1]);
                widgetViews.setTextViewText(R.id.dia3, d[2]);
                widgetViews.setTextViewText(R.id.dia4, d[3]);
                widgetViews.setTextViewText(R.id.dia5, d[4]);
                widgetViews.setTextViewText(R.id.dia6, d[5]);
                widgetViews.setTextViewText(R.id.dia7, d[6]);

            ArrayList<ArrayList<Elemento>> dataArrayList = new ArrayList<ArrayList<Elemento>>();
            dataArrayList.clear();

            EventRepository repository = ((AppClass) context.getApplicationContext()).getStore();
            WidgetSettings wdgSettings = new WidgetSettings();

            // Lists are fetched in grid order, so the cell at (week, column) reads entry week * 7
            // + column; the range runs from first to first + 7 * maxWeeks inclusive.
            for (int day2 = first; day2 <= (7 * maxWeeks) + first; day2++) {
                   dataArrayList.add(repository.getEventsForDay(day2, wdgSettings.getWidgetTypes(context, appWidgetIds[i])));
           }

                // Emptying the container first keeps rows already in it from remaining alongside
                // the new ones.
                widgetViews.removeAllViews(R.id.listaMes);

                for (int week = 0; week < maxWeeks; week++) {
                    RemoteViews fila = new RemoteViews(context.getPackageName(), R.layout.widget_linea);

                    RemoteViews separador = null;
                    // Separators go before every row but the first, and before every cell but the
                    // first, so they fall only between items.
                    if (week > 0) {
                        separador = new RemoteViews(
                                context.getPackageName(),
                                R.layout.widgetmonthseparator);
                        widgetViews.addView(R.id.listaMes, separador);
                    }

                    RemoteViews separador2;
                    for (int testdia = 0; testdia < 7; testdia++) {
                        if (testdia > 0) {
                            separador2 = new RemoteViews(
                                    context.getPackageName(),
                                    R.layout.widgetmonthseparator2);
                            fila.addView(R.id.lineaMes, separador2);
                        }

                        RemoteViews dia;
                        // Cells outside the selected date's month get their own layout and no
                        // badge; numDia and the tap action are set only for days in the month.
                        if (today.get(Calendar.MONTH) != day.get(Calendar.MONTH)) {
                            dia = new RemoteViews(context.getPackageName(), R.layout.widget_casilla_no_mes);
                            dia.setViewVisibility(R.id.widgetEvent, View.GONE);
                        } else {
                            // Only the cell whose day number equals the current date gets the
                            // today layout.
                            if (todayIndex == dayHelper.daysSinceEpoch(today)) {
                                dia = new RemoteViews(context.getPackageName(), R.layout.widget_casilla_today);
                            } else {
                                dia = new RemoteViews(context.getPackageName(), R.layout.widget_casilla);
                            }

                            dia.setTextViewText(R.id.numDia, "" + today.get(Calendar.DAY_OF_MONTH));

                            // The badge shows how many events the day has; an empty list hides it.
                            if (dataArrayList.get(week * 7 + testdia).isEmpty()) {
                                dia.setViewVisibility(R.id.widgetEvent, View.GONE);
                            } else {
                                dia.setTextViewText(R.id.widgetEvent, ""+ dataArrayList.get(week * 7 + testdia).size());
                            }

                            Intent startActivityIntent2 = new Intent(context,
                                    MainActivity.class);
                            PendingIntent startActivityPendingIntent2 = null;

                            // MainActivity is started with "modo" 4 and the cell's day number in
                            // "day".
                            startActivityIntent2.putExtra("modo", 4);

                             int dia2 = toDayNumber(today);
                            startActivityIntent2.setData(Uri.withAppendedPath(
                                    Uri.parse(dia2 + "://widget/id/"),
                                    String.valueOf(appWidgetIds[i])));

                            startActivityIntent2.putExtra("day", dia2);


                            startActivityPendingIntent2 = PendingIntent
                                    .getActivity(context, 0, startActivityIntent2,
                                            PendingIntent.FLAG_UPDATE_CURRENT);

                            dia.setOnClickPendingIntent(R.id.idContenedor,
                                    startActivityPendingIntent2);
                        }

                        // Advancing one day per cell keeps today in step with the week * 7 +
                        // column index.
                        today.add(Calendar.DAY_OF_YEAR, 1);

                        fila.addView(R.id.lineaMes, dia);

                    }

                    widgetViews.addView(R.id.listaMes, fila);

                }



            SharedPreferences sharePrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);


            Intent configIntent = new Intent(context, ConfigurationActivity.class);
            configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Putting the widget id in the data keeps each widget's settings PendingIntent
            // separate.
            configIntent.setData(Uri.withAppendedPath(
                    Uri.parse("abc://widget/id/"), String.valueOf(appWidgetIds[i])));
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.settings, configPendingIntent);
            // Replaces this widget's whole view, including the grid built above.
            appWidgetManager.updateAppWidget(appWidgetIds[i], widgetViews);

        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


}
