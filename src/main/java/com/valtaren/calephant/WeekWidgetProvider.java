/*
 * Redraws each seven-column week widget: each column gets a short weekday-and-date label, the
 * widget's theme color faded by its transparency setting, and its own list whose rows come from
 * WidgetService. The getDay*Id methods map a column index 0-6 to that column's view ids, and the
 * first loop prepares the labels and list intents in order before the second loop applies them.
 * The settings button is attached to the fourth column only.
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

import com.valtaren.util.ThemeColors;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetPrefs;

import java.util.ArrayList;
import java.util.Calendar;

public class WeekWidgetProvider extends AppWidgetProvider {

    public WeekWidgetProvider() {
		super();
	}
    
    /**
     * Maps column 0-6 to its label view, e.g. 3 gives idNombre4; any other value falls back to the
     * first column's label.
     */
    int getDayNameId(int dayOfTheWeek){
    	int dayNameId=R.id.idNombre1;
    	switch(dayOfTheWeek){
	    	case 1:
	    		dayNameId=R.id.idNombre2;
	    		break;
	    	case 2:
	    		dayNameId=R.id.idNombre3;
	    		break;
	    	case 3:
	    		dayNameId=R.id.idNombre4;
	    		break;
	    	case 4:
	    		dayNameId=R.id.idNombre5;
	    		break;
	    	case 5:
	    		dayNameId=R.id.idNombre6;
	    		break;
	    	case 6:
	    		dayNameId=R.id.idNombre7;
	    		break;
    	}
    	return dayNameId;
    }

    /**
     * Same mapping for the column's background image, with the same fallback to the first column.
     */
    int getDayBackgroundId(int dayOfTheWeek){
    	int bkgndId=R.id.widget_background_image1;
    	switch(dayOfTheWeek){
	    	case 1:
	    		bkgndId=R.id.widget_background_image2;
	    		break;
	    	case 2:
	    		bkgndId=R.id.widget_background_image3;
	    		break;
	    	case 3:
	    		bkgndId=R.id.widget_background_image4;
	    		break;
	    	case 4:
	    		bkgndId=R.id.widget_background_image5;
	    		break;
	    	case 5:
	    		bkgndId=R.id.widget_background_image6;
	    		break;
	    	case 6:
	    		bkgndId=R.id.widget_background_image7;
	    		break;
    	}
    	return bkgndId;
    }
    	
    /**
     * Same mapping for the column's list view.
     */
    int getDayListId(int dayOfTheWeek){
    	int listId=R.id.idLista1;
    	switch(dayOfTheWeek){
	    	case 1:
	    		listId=R.id.idLista2;
	    		break;
	    	case 2:
	    		listId=R.id.idLista3;
	    		break;
	    	case 3:
	    		listId=R.id.idLista4;
	    		break;
	    	case 4:
	    		listId=R.id.idLista5;
	    		break;
	    	case 5:
	    		listId=R.id.idLista6;
	    		break;
	    	case 6:
	    		listId=R.id.idLista7;
	    		break;
    	}
    	return listId;
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	new CalendarUtils();
    	DateFormatter dateFormatter=new DateFormatter(context);

    	for (int widgetId : appWidgetIds) {
    		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_week);
	        // Advanced one day per pass of the first loop, so each column's label and data URI
	        // come from its own date.
	        Calendar calNow = Calendar.getInstance();
	        ArrayList<Intent> listIntent=new ArrayList<>();
	        ArrayList<String> listDate=new ArrayList<>();

	        for(int i=0; i<7; i++){
                Intent intent = new Intent(context, WidgetService.class);
                // Add the app widget ID to the intent extras.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                //inserto fecha actual que identifica a la vista
                Uri data=Uri.fromParts("semanawidgetprovider", widgetId + ":" + CalendarUtils.daysSinceEpoch(calNow), null);
                // The data holds the widget id and the day number of calNow, which moves a day per
                // column, so the columns' intents differ and each list gets its own factory rather
                // than a shared cached one; a new day gives new ones.
                intent.setData(data);
                //otras extras
                intent.putExtra("widgetid", widgetId);
                // The column's offset from today, 0 for today through 6.
                intent.putExtra("today", i);
                intent.putExtra("mini",  true);
                String date=dateFormatter.formatShortWeekdayDate(calNow);
                listDate.add(date);
                listIntent.add(intent);
		    	calNow.add(Calendar.DAY_OF_YEAR, 1);
		    }

            //Transparencia
	        int transparencia=WidgetPrefs.getWidgetTransparency(context,widgetId)*255/100;
	        int widgetBackgroundColor = ThemeColors.getColors(context, WidgetPrefs.getWidgetTheme(context,widgetId)).get(0);
	        // Percentage to 0-255 alpha by integer division, e.g. 80 gives 204; only the alpha of
	        // the theme's first color changes.
	        widgetBackgroundColor=Color.argb(transparencia,Color.red(widgetBackgroundColor), Color.green(widgetBackgroundColor), Color.blue(widgetBackgroundColor));
	
	        for(int i=0; i<7; i++){
	    		row.setTextViewText(getDayNameId(i), listDate.get(i));
		        row.setInt(getDayNameId(i), "setBackgroundColor", widgetBackgroundColor);
		        row.setInt(getDayBackgroundId(i), "setColorFilter", Color.WHITE);
				// setImageAlpha exists only from API 16.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
					row.setInt(getDayBackgroundId(i), "setImageAlpha", transparencia);
				}else{
					row.setInt(getDayBackgroundId(i), "setAlpha", transparencia);
				}
		        
		        if(i==3){
			        // Botón de configuración sobre el cuarto día
			        row.setViewVisibility(R.id.settings, View.VISIBLE);
			        // Create an intent to launch the widget configuration
			        Intent intent = new Intent(context, ConfigurationActivity.class);
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					// Per-widget data keeps each widget's settings PendingIntent separate, as all
					// share request code 0 and extras don't count when matching.
					Uri data=Uri.withAppendedPath(Uri.parse("abc://widget/id/"), String.valueOf(widgetId));
					intent.setData(data);
			        // Get the PendingIntent, that will be executed when the user clicks the button.
			        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			        row.setOnClickPendingIntent(R.id.settings, pi);
			        		
		        }

		    	row.setRemoteAdapter(widgetId, getDayListId(i), listIntent.get(i));
		    	
		        Intent viewDayIntent = new Intent(context, MainActivity.class);
		        viewDayIntent.setData(Uri.parse(viewDayIntent.toUri(Intent.URI_INTENT_SCHEME)));
		        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewDayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        row.setPendingIntentTemplate(getDayListId(i), viewPendingIntent);
		
		        // Each column's list is told to reload separately, as each has its own view id.
		        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, getDayListId(i));
	        }
		    // One update per widget, after all seven columns are set.
		    appWidgetManager.updateAppWidget(widgetId, row);
    	}
    	super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
