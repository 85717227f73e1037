/*
 * Builds a home-screen widget with seven columns, one per day starting today, each column a list
 * filled by WidgetService. For each widget id, onUpdate first steps a calendar forward to collect
 * a service intent and a short date title for each day. It then applies the titles, a color and
 * alpha taken from the widget's saved theme and transparency, the list adapters and the click
 * templates. Finally it pushes the RemoteViews to that widget. The three lookup methods map a
 * column index from 0 to 6 to that column's view ids.
 */
package com.valtaren.calephant;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

public class Week2WidgetProvider extends AppWidgetProvider
{
	/**
	 * Maps columns 0 to 6 to their list ids; any other value falls back to the first column, as in
	 * the two lookups below.
	 */
	int getDayListId(int day)
	{
		int idList = R.id.idLista1;
		switch(day)
		{
			case 0: idList = R.id.idLista1; break;
			case 1: idList = R.id.idLista2; break;
			case 2: idList = R.id.idLista3; break;
			case 3: idList = R.id.idLista4; break;
			case 4: idList = R.id.idLista5; break;
			case 5: idList = R.id.idLista6; break;
			case 6: idList = R.id.idLista7; break;
		}

		return idList;
	}
	int getDayBackgroundId(int day)
	{
		int backgroundId = R.id.widget_background_image1;
		switch(day)
		{
			case 0: backgroundId = R.id.widget_background_image1; break;
			case 1: backgroundId = R.id.widget_background_image2; break;
			case 2: backgroundId = R.id.widget_background_image3; break;
			case 3: backgroundId = R.id.widget_background_image4; break;
			case 4: backgroundId = R.id.widget_background_image5; break;
			case 5: backgroundId = R.id.widget_background_image6; break;
			case 6: backgroundId = R.id.widget_background_image7; break;
		}

		return backgroundId;
	}
	int getDayTextViewId(int day)
	{
		int textViewId = R.id.idNombre1;
		switch(day)
		{
			case 0: textViewId = R.id.idNombre1; break;
			case 1: textViewId = R.id.idNombre2; break;
			case 2: textViewId = R.id.idNombre3; break;
			case 3: textViewId = R.id.idNombre4; break;
			case 4: textViewId = R.id.idNombre5; break;
			case 5: textViewId = R.id.idNombre6; break;
			case 6: textViewId = R.id.idNombre7; break;
		}

		return textViewId;
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						int[] appWidgetIds)
	{
		RemoteViews rv;
		com.valtaren.calephant.util.CalendarUtils helper = new com.valtaren.calephant.util.CalendarUtils();
		DateFormatter formatter = new DateFormatter(context);

		for(int i = 0; i < appWidgetIds.length; ++i)
		{
			rv = new RemoteViews(context.getPackageName(),
	                             R.layout.widget_week2);
			// Starts from the current time. Each pass of the inner loop moves it forward one day,
			// so column j shows today plus j days.
			Calendar cal = Calendar.getInstance();
			ArrayList<Intent> intentList = new ArrayList<Intent>();
			ArrayList<CharSequence> titleList = new ArrayList<CharSequence>();

			for(int j = 0; j < 7; ++j)
			{
				Intent intent = new Intent(context, WidgetService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				// Extras are ignored when intents are compared. The day number in the data keeps
				// the seven column intents distinct, and the widget id those of other widgets.
				intent.setData(Uri.fromParts("semanawidgetprovider", appWidgetIds[i] + ":" + com.valtaren.calephant.util.CalendarUtils.daysSinceEpoch(cal),	null));

				intent.putExtra("widgetid", appWidgetIds[i]);
				// The service learns which column it fills from "today", which runs from 0 for
				// today to 6.
				intent.putExtra("today", j);
				intent.putExtra("mini", true);
				titleList.add(formatter.formatShortWeekdayDate(cal));

				intentList.add(intent);
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}

			int transparency = com.valtaren.calephant.util.WidgetPrefs.getWidgetTransparency(context, appWidgetIds[i]);
			// The saved transparency is a percentage, turned here into an alpha from 0 to 255 with
			// integer division: 50 gives 12750 / 100 = 127.
			transparency = (transparency*255)/100;
			// Only the first theme color is used, as the tint of the day titles.
			int color = com.valtaren.util.ThemeColors.getColors(context, com.valtaren.calephant.util.WidgetPrefs.getWidgetTheme(context, appWidgetIds[i])).get(0);
			// The same alpha is applied to the title backgrounds and to the background images.
			int tranparentColorTitle = Color.argb(transparency, Color.red(color), Color.green(color), Color.blue(color));

			for(int j = 0; j < 7; ++j)
			{
				rv.setTextViewText(getDayTextViewId(j), titleList.get(j));
				rv.setInt(getDayTextViewId(j), "setBackgroundColor", tranparentColorTitle);

				rv.setInt(getDayBackgroundId(j), "setColorFilter", Color.WHITE);
				// ImageView.setImageAlpha exists from API 16 on, so older versions use setAlpha
				// instead.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					rv.setInt(getDayBackgroundId(j), "setImageAlpha", transparency);
				else
					rv.setInt(getDayBackgroundId(j), "setAlpha", transparency);

				// Only the fourth column's pass wires the settings button, so that happens once
				// per widget.
				if(j == 3)
				{
					rv.setViewVisibility(R.id.settings, View.VISIBLE);
					Intent configIntent = new Intent(context, ConfigurationActivity.class);
					configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
					// The data URI carries the widget id, so each widget keeps its own
					// PendingIntent. Extras alone do not make intents distinct, and
					// FLAG_UPDATE_CURRENT would then overwrite another widget's id.
					configIntent.setData(Uri.withAppendedPath(Uri.parse("abc://widget/id/"),
											String.valueOf(appWidgetIds[i])));
					PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0,
							configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setOnClickPendingIntent(R.id.settings, configPendingIntent);
				}

				rv.setRemoteAdapter(appWidgetIds[i], getDayListId(j), intentList.get(j));
				Intent clickIntent = new Intent(context, MainActivity.class);
				clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
				PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// All seven lists share the same click template, which opens MainActivity.
				rv.setPendingIntentTemplate(getDayListId(j), clickPI);
				// Tells each list that its data changed, so the service is queried again on every
				// update and not only when the widget is first bound.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], getDayListId(j));
			}
			// None of the settings above reach the home screen until this call sends the built
			// views.
			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
