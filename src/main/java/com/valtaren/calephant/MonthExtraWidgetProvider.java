/*
 * Draws a month-grid calendar widget with a list of the selected day's events below it, and
 * handles its own navigation broadcasts. onReceive turns a month-arrow or day-cell tap into a day
 * number in dayOffset, then calls onUpdate for that one widget. onUpdate rebuilds every view from
 * scratch. It takes the selected date from dayOffset or the clock, lays out the weeks around it,
 * counts events per cell from the application's EventRepository, and points the list at
 * WidgetService for the selected day. Each tap target is a broadcast back to this provider that
 * carries the day number to show next, so the shown date passes from one render to the next in
 * those extras.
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

public class MonthExtraWidgetProvider extends AppWidgetProvider {

    /**
     * Day number of the current date, recomputed for each widget in onUpdate and compared with
     * each cell to pick the highlighted layout.
     */
    public int todayIndex = -1;
    RemoteViews widgetViews;
    int defaultStart = 1;
    /**
     * Day number of the date to show, set by onReceive from the tapped intent; -1 means the
     * current date, and 0 is a real day, which is why the test in onUpdate is > -1.
     */
    int dayOffset = -1;
    CalendarUtils dayHelper = new CalendarUtils() ;

    /**
     * All day numbers written into intent extras here come from this method, so a value sent by an
     * arrow or a cell can be read back as dayOffset.
     */
    int toDayNumber(Calendar cal) {
        return dayHelper.daysSinceEpoch(cal);
    }


    @Override
    public void onReceive(final Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Month arrows send this action with the target day in "daymonth"; a missing extra gives
        // -1, which onUpdate reads as the current date.
        if (intent.getAction().equals("com.valtaren.calephant.updatewidgetmonth")) {
            int WidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            dayOffset = intent.getIntExtra("daymonth", -1);
            int[] appWidgetIds = {WidgetID};
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        else if (intent.getAction().equals("com.valtaren.calephant.updatewidgetlist")) {
            int WidgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Day cells send this action with the tapped day in "dia"; unlike the -1 above, the
            // default 0 is itself a valid day number, so a missing extra renders that day rather
            // than today.
            dayOffset = intent.getIntExtra("dia", 0);
            int[] appWidgetIds = {WidgetID};
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        // The base class dispatches the standard widget broadcasts, such as the system update,
        // which reach onUpdate with dayOffset still -1.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;
        DateFormatter dateFormat = new DateFormatter(context);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++) {
            todayIndex = toDayNumber(Calendar.getInstance());

            widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_mes_extra);
            int transparency = WidgetPrefs.getWidgetTransparency(context, appWidgetIds[i]);
            // The stored value is a 0-100 percentage scaled to an alpha of 0-255 by integer
            // division: 50 gives 12750 / 100 = 127.
            transparency = (transparency * 255) /100;

            int theme =  WidgetPrefs.getWidgetTheme(context, appWidgetIds[i]);

            int color = ThemeColors.getColors(context, theme).get(0);
            int colorT = Color.argb(transparency, Color.red(color), Color.green(color), Color.blue(color));
            // The color filter uses the theme's first color at a fixed alpha of 215, and the
            // user's transparency is applied separately as the image alpha below.
            int colorT2 = Color.argb(215, Color.red(color), Color.green(color), Color.blue(color));

            widgetViews.setInt(R.id.widget_background_image, "setColorFilter",colorT2);
            widgetViews.setInt(R.id.widget_background_image2, "setColorFilter",colorT2);

            // setImageAlpha exists only from API 16, so older devices get the setAlpha method by
            // name instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                widgetViews.setInt(R.id.widget_background_image, "setImageAlpha",transparency);
                widgetViews.setInt(R.id.widget_background_image2, "setImageAlpha",transparency);

            }else {
                widgetViews.setInt(R.id.widget_background_image, "setAlpha",transparency);
                widgetViews.setInt(R.id.widget_background_image2, "setAlpha",transparency);
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            Calendar today = Calendar.getInstance();

            if (dayOffset > -1) {
                // dayOffset is a day number counted from 1 January 1973
                today.clear();
                today.set(1973, 0, 1, 0, 0, 0);
                // Adding days to the cleared 1 January gives the chosen date at midnight; an
                // offset of 31 gives 1 February 1973.
                today.add(Calendar.DAY_OF_YEAR, dayOffset);
            }

            // day keeps the selected date while today is walked across the grid below; day's month
            // decides which cells belong to the month, and its day number feeds the event list.
            Calendar day = (Calendar) today.clone();

            widgetViews.setTextViewText(R.id.cabeceraTexto, dateFormat.formatMonthDay(today));

            DateFormatSymbols dfs = DateFormatSymbols.getInstance();
            String weekdays[] = dfs.getShortWeekdays();

            Calendar back = (Calendar) today.clone();
            // Calendar.add clamps the day of month, so 31 March steps back to the last day of
            // February rather than into March.
            back.add(Calendar.MONTH, -1);
            Intent activeBack = new Intent(context,
                    MonthExtraWidgetProvider.class);
            activeBack.setAction("com.valtaren.calephant.updatewidgetmonth");

            activeBack.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            activeBack.putExtra("daymonth", toDayNumber(back));
            // PendingIntent matching looks at data but not extras, so writing the whole intent
            // into its data keeps the back and forward intents, which share request code 0, from
            // collapsing into one whose extras FLAG_UPDATE_CURRENT would overwrite.
            activeBack.setData(Uri.parse(activeBack.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingBack = PendingIntent.getBroadcast(
                    context, 0, activeBack,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.back, pendingBack);

            //forward

            Calendar forward =  (Calendar) today.clone();
            forward.add(Calendar.MONTH, 1);
            Intent activeForward = new Intent(context,
                    MonthExtraWidgetProvider.class);
            activeForward.setAction("com.valtaren.calephant.updatewidgetmonth");
            activeForward.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            activeForward.putExtra("daymonth", toDayNumber(forward));
            activeForward.setData(Uri.parse(activeForward.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingFor = PendingIntent.getBroadcast(
                    context, 0, activeForward,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.next, pendingFor);

            WidgetSettings widgetSettings =  new WidgetSettings();

            Intent configIntent = new Intent(context, ConfigurationActivity.class);
            configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Putting the widget id in the data keeps each widget's settings PendingIntent
            // separate for the same reason.
            configIntent.setData(Uri.withAppendedPath(
                    Uri.parse("abc://widget/id/"), String.valueOf(appWidgetIds[i])));
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            widgetViews.setOnClickPendingIntent(R.id.settings, configPendingIntent);

            // "dia_inicio" holds a Calendar day constant as a string; "0" or an absent value keeps
            // the locale's first day of the week, and a non-numeric value makes parseInt throw.
            int startDay = Integer.parseInt(pref.getString("dia_inicio", "0"));
            if (startDay == 0)
                startDay = today.getFirstDayOfWeek();
            today.setFirstDayOfWeek(startDay);
            // With one minimal day, the week holding the 1st is week 1, so
            // getActualMaximum(WEEK_OF_MONTH) counts every row that holds any day of the month.
            today.setMinimalDaysInFirstWeek(1);
            // With Monday (2) first, column 0 reads weekdays[(2 - 1 + 0) % 7 + 1] = weekdays[2],
            // Monday, and column 6 wraps to weekdays[(1 + 6) % 7 + 1] = weekdays[1], Sunday.
            final String d[] = new String[7];
            // Column k is the k-th day from the first day of the week, as in the grid below.
            // getShortWeekdays is indexed by the Calendar day constants.
            for (int k = 0; k < 7; k++)
                d[k] = weekdays[(today.getFirstDayOfWeek() - 1 + k) % 7 + 1].toUpperCase();

            // The title and the row count are taken while today still holds the selected date,
            // before it is moved to the grid's first cell, which may fall in the previous month.
            String titulo =  DateFormat.format("MMMM yyyy",
                    today.getTime()).toString();
            // A 31-day month that starts on a Saturday, with weeks starting on Sunday, spans 6
            // rows: 1, 2-8, 9-15, 16-22, 23-29 and 30-31.
            int maxWeeks = today.getActualMaximum(Calendar.WEEK_OF_MONTH);
            today.set(Calendar.DAY_OF_MONTH, 1);
            // Reading a field here makes the calendar recompute from the 1st, so the DAY_OF_WEEK
            // set that follows lands in the week holding the 1st; with Monday first and the 1st on
            // a Thursday, today moves back three days.
            int currentMonth = today.get(Calendar.MONTH);
            today.set(Calendar.DAY_OF_WEEK,
                    today.getFirstDayOfWeek());
            // Day number of the top-left cell; the event lists below are indexed from it.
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
            EventRepository repository = ((AppClass) context.getApplicationContext()).getStore();
            // Lists are fetched in grid order, so the cell at (week, column) reads entry week * 7
            // + column; the range runs from first to first + 7 * maxWeeks inclusive.
            for (int day2 = first; day2 <= (7 * maxWeeks) + first; day2++) {
                dataArrayList.add(repository.getEventsForDay(day2, widgetSettings.getWidgetTypes(context, appWidgetIds[i])));
            }

            // Emptying the container first keeps rows already in it from remaining alongside the
            // newly added ones.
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
                    // Cells outside the selected date's month use their own layout, with no event
                    // badge and no tap action.
                    if (today.get(Calendar.MONTH) != day.get(Calendar.MONTH)) {
                        dia = new RemoteViews(context.getPackageName(), R.layout.widget_casilla_no_mes);
                        dia.setViewVisibility(R.id.widgetEvent, View.GONE);
                    } else {
                        // Only the cell whose day number equals the current date gets the today
                        // layout.
                        if (todayIndex == dayHelper.daysSinceEpoch(today)) {
                            dia = new RemoteViews(context.getPackageName(), R.layout.widget_casilla_today);
                        } else {
                            dia = new RemoteViews(context.getPackageName(), R.layout.widget_casilla);
                        }
                        Intent selectDayIntent = new Intent(context, MonthExtraWidgetProvider.class);
                        selectDayIntent.setAction("com.valtaren.calephant.updatewidgetlist");
                        selectDayIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

                        // Tapping a day re-renders this widget with that day selected; the month
                        // on screen stays the same and the list shows that day.
                        selectDayIntent.putExtra("dia", toDayNumber(today));
                        selectDayIntent.setData(Uri.parse(selectDayIntent.toUri(Intent.URI_INTENT_SCHEME)));

                        dia.setOnClickPendingIntent(R.id.idContenedor,PendingIntent.getBroadcast(context, 0, selectDayIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                        if (dataArrayList.get(week * 7 + testdia).isEmpty()) {
                            dia.setViewVisibility(R.id.widgetEvent, View.GONE);
                        } else {
                            // The badge shows how many events the day has; an empty list hides it
                            // instead.
                            dia.setTextViewText(R.id.widgetEvent, ""+ dataArrayList.get(week * 7 + testdia).size());
                        }
                    }

                    dia.setTextViewText(R.id.numDia, "" + today.get(Calendar.DAY_OF_MONTH));
                    // Advancing one day per cell keeps today in step with the week * 7 + column
                    // index used above.
                    today.add(Calendar.DAY_OF_YEAR, 1);

                    fila.addView(R.id.lineaMes, dia);

                }

                widgetViews.addView(R.id.listaMes, fila);

            }

            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            // The day number in the data makes the adapter intent differ per day, so the host does
            // not reuse a list built for another day, or (with the widget id) for another widget.
            intent.setData(Uri.fromParts("content", appWidgetIds[i] + ":" + toDayNumber(day), null));
            intent.putExtra("widgetid", appWidgetIds[i]);
            intent.putExtra("dia", toDayNumber(day));
            intent.putExtra("actualizable", true);
            intent.putExtra("header", true);

            // The list below the grid is filled by WidgetService from this intent, which carries
            // the selected day.
            widgetViews.setRemoteAdapter(R.id.listaContenedor, intent);

            Intent startActivityIntent = new Intent(context,
                    MainActivity.class);
            PendingIntent startActivityPendingIntent = null;
            startActivityIntent.setData(Uri.parse(startActivityIntent.toUri(Intent.URI_INTENT_SCHEME)));

            startActivityPendingIntent = PendingIntent
                    .getActivity(context, 0, startActivityIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);


            // Taps on list items open MainActivity; any fill-in intent an item sets is merged into
            // this template.
            widgetViews.setPendingIntentTemplate(R.id.listaContenedor,
                    startActivityPendingIntent);

            // Asks the host to reload list data for every id in the array, not just the one being
            // drawn, so the adapter refetches for the new day.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                    R.id.listaContenedor);
            appWidgetManager.updateAppWidget(appWidgetIds[i], widgetViews);

        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }





}
