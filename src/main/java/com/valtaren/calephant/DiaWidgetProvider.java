/*
 * Redraws each given agenda widget for the current day. For each id it reads that widget's theme
 * and transparency, tints the header with the theme's first color at the chosen alpha, and points
 * the settings button at ConfigurationActivity for that id. It then shows today's weekday and date
 * and binds the list to WidgetService2 for a single day. Row clicks open MainActivity, and the
 * finished views are pushed to the manager.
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
import com.valtaren.calephant.util.WidgetSettings;

import java.util.Calendar;

public class DiaWidgetProvider extends AppWidgetProvider {

	
	
CalendarUtils dayHelper = new CalendarUtils();

int maxDays = 1;

	
@Override
public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {


    CalendarUtils dayHelper = new CalendarUtils();

    DateFormatter df = new DateFormatter(context);

    for (int i=0;i<appWidgetIds.length;i++)
{

	Calendar actual = Calendar.getInstance();
	

     RemoteViews rv3 = new RemoteViews(context.getPackageName(), R.layout.widget_agenda);


    int trans = WidgetPrefs.getWidgetTransparency(context, appWidgetIds[i]);

    // The stored value is a percentage turned into a 0 to 255 alpha with integer division: 40
    // gives 10200/100 = 102, and 50 gives 127.
    int alphaTransparent = 255*trans/100;


    // Only the alpha comes from the slider; the red, green and blue come from the theme's first
    // color.
    int col = ThemeColors.getColors(context,WidgetPrefs.getWidgetTheme(context,appWidgetIds[i])).get(0);

    rv3.setInt(R.id.cabeceraWidget, "setBackgroundColor", Color.argb(alphaTransparent, Color.red(col),
            Color.green(col), Color.blue(col)));

    rv3.setInt(R.id.widget_background_image, "setColorFilter", Color.WHITE);



    // ImageView.setImageAlpha exists from Jelly Bean on, so older versions fall back to setAlpha.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        rv3.setInt(R.id.widget_background_image, "setImageAlpha",alphaTransparent);
    else
        rv3.setInt(R.id.widget_background_image, "setAlpha",alphaTransparent);



    context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    WidgetSettings selectionStore = new WidgetSettings();

    Intent settingsIntent = new Intent(context,ConfigurationActivity.class);
    settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetIds[i]);
    // Pending intents that differ only in extras count as the same, so the widget id in the data
    // keeps each settings button from reusing another widget's intent under request code 0.
    settingsIntent.setData(Uri.withAppendedPath(Uri.parse("abc://widget/id/"),String.valueOf(appWidgetIds[i])));
    rv3.setOnClickPendingIntent(R.id.settings,PendingIntent.getActivity(context, 0, settingsIntent,  PendingIntent.FLAG_UPDATE_CURRENT));




    rv3.setTextViewText(R.id.nombreDia, DateFormat.format("EEE",actual.getTime()).toString());
    rv3.setTextViewText(R.id.txtDia,""+df.formatDate(actual));



    Intent intentRemoteAdapter = new Intent(context,   WidgetService2.class);

    intentRemoteAdapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetIds[i]);


    // The day number in the data URI makes the adapter intent differ from day to day, so the list
    // is not reused from an earlier day; the widget id keeps two widgets from sharing one list.
    Uri myuri = Uri.fromParts("diawidgetprovider",appWidgetIds[i] + ":" + dayHelper.daysSinceEpoch(actual),null);

    intentRemoteAdapter.setData(myuri);

    intentRemoteAdapter.putExtra("widgetid",appWidgetIds[i]);


    intentRemoteAdapter.putExtra("dia",dayHelper.daysSinceEpoch(actual));
    intentRemoteAdapter.putExtra("maxdias",1);

    intentRemoteAdapter.putExtra("noheaders",true);



    rv3.setRemoteAdapter(appWidgetIds[i], R.id.listaContenedor, intentRemoteAdapter);


    Intent starterIntent = new Intent(context, MainActivity.class);
    starterIntent.setData(Uri.parse(starterIntent.toUri(Intent.URI_INTENT_SCHEME)));

  // Rows in a collection view cannot hold their own pending intents, so clicks on list rows are
  // routed through this template to MainActivity.
  rv3.setPendingIntentTemplate(R.id.listaContenedor,
  PendingIntent.getActivity(context, 0, starterIntent, PendingIntent.FLAG_UPDATE_CURRENT));



    // Passes the whole id array on every pass of the loop, asking each widget's list to reload its
    // rows for the new day.
    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listaContenedor);


    appWidgetManager.updateAppWidget(appWidgetIds[i], rv3);
}

super.onUpdate(context, appWidgetManager, appWidgetIds);
}
	
}
