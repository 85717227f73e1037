/*
 * Supplies the list of one day's events for a widget, one row per event from the shared event
 * store. The constructor fixes the day, either from the dia extra or as today plus the today
 * offset, and loads that day's events; onDataSetChanged reloads the events and the licence state
 * for the same day. getViewAt builds each row through WidgetViewBuilder and attaches a fill-in
 * intent: the event itself, a new-event request for the day, or a premium request once the trial
 * has ended.
 */
package com.valtaren.calephant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valtaren.billing.AppLicenses.CalephantLicense;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetSettings;
import com.valtaren.calephant.util.WidgetViewBuilder;

import java.util.ArrayList;
import java.util.Calendar;

public class EventsWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	Context context=null;
	/**
	 * Day index whose events are listed; fixed at construction.
	 */
	int startDay;
	WidgetSettings widgetSettings;
	CalendarUtils dateHelper;
	String widgetTypes;
	int widgetId;
	ArrayList<Elemento> events;
	/**
	 * Licence trial state; above zero the events are listed.
	 */
	int enabled;
	EventRepository eventSource;
	WidgetViewBuilder viewBuilder;
	/**
	 * Offset in days from the current date; -1000 when the extra is absent.
	 */
	int today;
	Boolean mini;
	private Boolean updatable;

	public EventsWidgetFactory(Context context, Intent intent) {
		widgetTypes = "";
        widgetSettings =new WidgetSettings();
        dateHelper = new CalendarUtils();
        viewBuilder = new WidgetViewBuilder(context);
       
        startDay = intent.getIntExtra("dia", 0);
        today = intent.getIntExtra("today", -1000);
        updatable = intent.getBooleanExtra("actualizable", false);
        mini = intent.getBooleanExtra("mini",false);
        // Any offset above -100 replaces dia: an offset of 1 lists tomorrow, while the default
        // -1000 keeps dia.
        if (today > -100) {
        	Calendar calToday =  Calendar.getInstance();
        	startDay = dateHelper.daysSinceEpoch(calToday) + today;
        }
        
		  
		eventSource = ((AppClass)context.getApplicationContext()).getStore();
		widgetId = intent.getIntExtra("widgetid", 0);
		widgetTypes = widgetSettings.getWidgetTypes(context, widgetId);
		// Loaded here as well so getCount has a list before the first refresh.
		events = eventSource.getEventsForDay(startDay, widgetTypes);
		enabled = CalephantLicense.getTrialState(context);
		this.context=context;
	}
		
	 
	  @Override
	  public int getCount() {
			  // With no events, or with the trial over, the list still has one row: the empty-day
			  // view or the trial-ended view.
			  return (enabled > 0 && events.size() > 0 ? events.size() : 1);
	  }

	  @Override
	  public long getItemId(int pos) {
	    // Every row shares id 0; hasStableIds returns false, so the host does not rely on these
	    // ids.
	    return(0);
	  }

	  @Override
	  public RemoteViews getLoadingView() {
	    // Returning null lets the host use its default loading view.
	    return(null);
	  }

	  @Override
	  public RemoteViews getViewAt(int pos) {
		RemoteViews row=new RemoteViews(context.getPackageName(),
			      R.layout.agenda_eventos2);
	    row.removeAllViews(R.id.idLista);
	    if (enabled>0) { 
	    if (events.size() > 0) {
	    	row.addView(R.id.idLista, viewBuilder.buildEventView(events.get(pos), startDay, this.mini));
	    	
	    	Intent startActivityIntent = new Intent();
	   		startActivityIntent.putExtra("elemento", events.get(pos));
	   		row.setOnClickFillInIntent(R.id.idEvento, startActivityIntent);
	    }
	    	else {
	    		row.addView(R.id.idLista, viewBuilder.buildNoEventView(startDay, widgetId));
	    		
	    		Intent startActivityIntent = new Intent();
	    		// The fill-in data carries startDay in a nuevo URI, next to the extras that ask
	    		// for a new event on that day.
	    		startActivityIntent.setData(Uri.withAppendedPath (Uri.parse("nuevo://new/id/"), "" + startDay));
		    	startActivityIntent.putExtra("newevent", 1);
		    	startActivityIntent.putExtra("neweventday", startDay) ;
		    	row.setOnClickFillInIntent(R.id.idEvento, startActivityIntent);
	    	}
	    	} else {
	    		// getCount gives one row here, so pos is 0.
	    		row.addView(R.id.idLista, viewBuilder.buildTrialEndedView(pos));
	    		Intent startActivityIntent = new Intent();
	    		startActivityIntent.setData(Uri.withAppendedPath (Uri.parse("premium://premium/id/"), "" + startDay));
		    	startActivityIntent.putExtra("premium", 1);
		    	row.setOnClickFillInIntent(R.id.idEvento, startActivityIntent);
	    	}
	    return(row);
	  }

	  @Override
	  public int getViewTypeCount() {
	    return(4);
	  }

	  @Override
	  public boolean hasStableIds() {
	    return(false);
	  }

	  @Override
	  public void onCreate() {
	    // no-op
	  }

	  @Override
	  public void onDataSetChanged() {
        enabled = CalephantLicense.getTrialState(context);
		widgetTypes = widgetSettings.getWidgetTypes(context,widgetId);
		// startDay is not recomputed, so a list opened with a today offset keeps the day computed
		// at construction.
		events = eventSource.getEventsForDay(startDay, widgetTypes);
	  }

	  @Override
	  public void onDestroy() {
	    // no-op
	  }
	}
