/*
 * Redraws each agenda widget: a header with today's short weekday name and the date range for the
 * next seven days, a background tinted and faded from that widget's theme and transparency
 * settings, a settings button, and a list whose rows come from WidgetService2. Each widget's list
 * intent carries its id, today's day number and a span of 7 days, and the widget's views are
 * pushed only after its list has been told to reload.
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
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.valtaren.util.ThemeColors;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetPrefs;
import com.valtaren.calephant.util.WidgetSettings;

import java.util.Calendar;

public class WeekListWidgetProvider extends AppWidgetProvider {
	
    CalendarUtils utils=new CalendarUtils();

    int sequence=1;
 
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // update each of the app widgets with the remote adapter
    	DateFormatter dateFormatter=new DateFormatter(context);
    	new CalendarUtils();
        for (int i = 0; i < appWidgetIds.length; ++i) {
        	//Obtenemos calendario actual y el del último día mostrado
        	Calendar calNow = Calendar.getInstance();
        	Calendar calLast = Calendar.getInstance();
        	// Six days on, so the shown range covers today plus six, the same seven days as
        	// maxdias.
        	calLast.add(Calendar.DAY_OF_YEAR, 6);
	       		
	        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_agenda);
	        
	        //Transparencia
	        int transparencia=WidgetPrefs.getWidgetTransparency(context,appWidgetIds[i])*255/100;
	        int widgetBackgroundColor = ThemeColors.getColors(context, WidgetPrefs.getWidgetTheme(context,appWidgetIds[i])).get(0);
	        // The stored percentage becomes an alpha of 0-255 by integer division, e.g. 50 gives
	        // 127; the theme's first color keeps its RGB and takes that alpha.
	        rv.setInt(R.id.cabeceraWidget, "setBackgroundColor", Color.argb(transparencia,Color.red(widgetBackgroundColor), Color.green(widgetBackgroundColor), Color.blue(widgetBackgroundColor)));
	        rv.setInt(R.id.widget_background_image, "setColorFilter", Color.WHITE);
			// setImageAlpha exists only from API 16; older versions use setAlpha.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
				rv.setInt(R.id.widget_background_image, "setImageAlpha", transparencia);
			}else{
				rv.setInt(R.id.widget_background_image, "setAlpha", transparencia);
			}
	        WidgetSettings widgetSettings=new WidgetSettings();
	        // Create an intent to launch the widget configuration
	        Intent intentConfig = new Intent(context, ConfigurationActivity.class);
	        intentConfig.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intentConfig.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// The per-widget data URI keeps the intents of different widgets distinct, since
			// extras are ignored when matching PendingIntents and all use request code 0; without
			// it one widget's settings button could open another widget's configuration.
			Uri data=Uri.withAppendedPath(Uri.parse("abc://widget/id/"), String.valueOf(appWidgetIds[i]));
			intentConfig.setData(data);
	        // Get the PendingIntent, that will be executed when the user clicks the button.
	        PendingIntent pi = PendingIntent.getActivity(context, 0, intentConfig, PendingIntent.FLAG_UPDATE_CURRENT);
	        rv.setOnClickPendingIntent(R.id.settings, pi);
			
			// Nombre del día
			rv.setTextViewText(R.id.nombreDia, DateFormat.format("EEE", calNow.getTime()).toString());
    
			// Rango de fechas
			rv.setTextViewText(R.id.txtDia, dateFormatter.formatDateRange(calNow,calLast));

            Intent intent = new Intent(context, WidgetService2.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            //inserto fecha actual que identifica a la vista
            Uri data2=Uri.fromParts("weeklistwidgetprovider", appWidgetIds[i] + ":" + CalendarUtils.daysSinceEpoch(calNow), null);
            // Widget id and day number in the data make the intent differ per widget and per day,
            // so the list service builds a new factory instead of reusing a cached one.
            intent.setData(data2);
            //otras extras
            intent.putExtra("widgetid", appWidgetIds[i]);
            intent.putExtra("dia", CalendarUtils.daysSinceEpoch(calNow));
            intent.putExtra("maxdias",  7);
            intent.putExtra("noheaders",  true);
            rv.setRemoteAdapter(appWidgetIds[i], R.id.listaContenedor, intent);
                        
	        Intent viewDayIntent = new Intent(context, MainActivity.class);
	        // The template gets a data string made from the intent's own URI; clicks on list rows
	        // are sent through it.
	        viewDayIntent.setData(Uri.parse(viewDayIntent.toUri(Intent.URI_INTENT_SCHEME)));
	        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewDayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        rv.setPendingIntentTemplate(R.id.listaContenedor, viewPendingIntent);

            // Passes the whole id array, so every widget in this update reloads its list.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listaContenedor);

            
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
