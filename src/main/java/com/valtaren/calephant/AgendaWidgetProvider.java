/*
 * Redraws every agenda widget that the system asks to update. Each widget gets its own
 * RemoteViews: a header tinted with the widget theme's first colour at the widget's transparency,
 * today's weekday and date, a settings button that opens ConfigurationActivity for that widget,
 * and an event list whose rows come from WidgetService2. Taps on rows go through one click
 * template to MainActivity. The list data is marked changed before the views are pushed, so the
 * rows reload as well as the frame.
 */
package com.valtaren.calephant;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.valtaren.util.ThemeColors;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetPrefs;

import java.util.Calendar;

/**
 * Home-screen widget with the coming events in one endless list, under week and month headers.
 */
public class AgendaWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Calendar calNow = Calendar.getInstance();
        // Computed once before the loop, so every widget in one call is drawn for the same day.
        int today = CalendarUtils.daysSinceEpoch(calNow);
        for (int widgetId : appWidgetIds) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_agenda);

            // The stored transparency is a percentage scaled to an alpha byte; for example 40
            // gives 40 * 255 / 100 = 102.
            int transparencia = WidgetPrefs.getWidgetTransparency(context, widgetId) * 255 / 100;
            int color = ThemeColors.getColors(context, WidgetPrefs.getWidgetTheme(context, widgetId)).get(0);
            rv.setInt(R.id.cabeceraWidget, "setBackgroundColor", Color.argb(transparencia, Color.red(color), Color.green(color), Color.blue(color)));
            rv.setInt(R.id.widget_background_image, "setColorFilter", Color.WHITE);
            rv.setInt(R.id.widget_background_image, "setImageAlpha", transparencia);

            Intent intentConfig = new Intent(context, ConfigurationActivity.class);
            intentConfig.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Extras do not count when PendingIntents are matched, so a URI with the widget id
            // keeps each widget's settings button from reusing another widget's intent.
            intentConfig.setData(Uri.withAppendedPath(Uri.parse("abc://widget/id/"), String.valueOf(widgetId)));
            rv.setOnClickPendingIntent(R.id.settings, PendingIntent.getActivity(context, 0, intentConfig, PendingIntent.FLAG_UPDATE_CURRENT));

            rv.setTextViewText(R.id.nombreDia, DateFormat.format("EEE", calNow.getTime()).toString());
            rv.setTextViewText(R.id.txtDia, new DateFormatter(context).formatDate(calNow));

            // No "maxdias" and no "noheaders": the list runs on with week and month headers.
            Intent intent = new Intent(context, WidgetService2.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The data holds both the widget id and today's day number, so each widget gets a
            // distinct service intent, and a new one once the day changes.
            intent.setData(Uri.fromParts("agendawidgetprovider", widgetId + ":" + today, null));
            intent.putExtra("widgetid", widgetId);
            rv.setRemoteAdapter(widgetId, R.id.listaContenedor, intent);

            Intent viewIntent = new Intent(context, MainActivity.class);
            viewIntent.setData(Uri.parse(viewIntent.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setPendingIntentTemplate(R.id.listaContenedor, PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Without this the list keeps its old rows; updateAppWidget alone redraws only the
            // frame.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listaContenedor);
            appWidgetManager.updateAppWidget(widgetId, rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
