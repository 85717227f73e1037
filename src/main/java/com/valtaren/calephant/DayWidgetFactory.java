/*
 * Builds the rows of a day-by-day agenda list for one home-screen widget, one row per day counted
 * from today. The constructor reads the widget id, the header switch and the day limit from the
 * intent and loads the settings; onDataSetChanged rereads the event types, the week start, today's
 * day index and the licence state. getViewAt then stacks into each row an optional week header, an
 * optional month header and a day block with that day's events from the shared event store, and
 * fillEventView fills each event row. Taps are wired through fill-in intents and, for listed
 * events, also through per-row pending intents to MainActivity.
 */
package com.valtaren.calephant;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valtaren.util.ThemeColors;
import com.valtaren.billing.AppLicenses.CalephantLicense;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetPrefs;
import com.valtaren.calephant.util.WidgetSettings;

import java.util.ArrayList;
import java.util.Calendar;

public class DayWidgetFactory implements RemoteViewsService.RemoteViewsFactory{

	DateFormatter formatter;
	WidgetSettings widgetSettings;
	/**
	 * Event types shown by this widget, as the string WidgetSettings gives for widgetId; passed on
	 * to the event store.
	 */
	String widgetTypes = "";
	CalendarUtils dateHelper;
	/**
	 * Number of list rows; taken from the maxdias extra, or Integer.MAX_VALUE when the extra is
	 * absent.
	 */
	int dayCount;
	/**
	 * When true, neither week nor month headers are added to any row.
	 */
	Boolean noHeaders = false;
	private int widgetId;
	Context context=null;
	SharedPreferences preferences;
	EventRepository eventSource;
	/**
	 * A Calendar.DAY_OF_WEEK value; a stored 0 is replaced by the locale's first day of the week.
	 */
	int weekStart;
	/**
	 * Licence trial state; above zero the events are listed, otherwise a trial-ended row takes
	 * their place.
	 */
	int trialState;
	/**
	 * Day index of today from CalendarUtils.daysSinceEpoch; row pos shows day index firstDay +
	 * pos.
	 */
	int firstDay;
	
	@Override
	public int getCount() {
		return dayCount;
	}

	@Override
	public long getItemId(int pos) {
		// Ids equal positions, which matches hasStableIds returning true.
		return(pos);
	}

	@Override
	public RemoteViews getLoadingView() {
		return(new RemoteViews(context.getPackageName(),
				R.layout.dummy));

	}

	@Override
	public RemoteViews getViewAt(int pos) {
		RemoteViews row=new RemoteViews(context.getPackageName(),
				R.layout.experimental_day);		
		
		row.removeAllViews(R.id.container); 

		// The row's date is today plus pos days, e.g. pos 3 on a Friday gives Monday.
		Calendar day = Calendar.getInstance();	
        day.add(Calendar.DATE, pos);

        // Events are fetched by day index, applying the same pos offset to firstDay.
        ArrayList<Elemento> events = eventSource.getEventsForDay(firstDay + pos, widgetTypes);
          
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);


        // A week header opens any row whose weekday equals weekStart and spans that day and the
        // six after it.
        if ((dayOfWeek == this.weekStart) && !this.noHeaders) {
			RemoteViews headerWeek = new RemoteViews(context.getPackageName(),
				 R.layout.agenda_cabecera_semana_widget);
			 
			 Calendar endweek = Calendar.getInstance();
			 // Six days of milliseconds past the row's date: a header on Monday the 5th ends on
			 // Sunday the 11th.
			 endweek.setTimeInMillis(day.getTimeInMillis() + 24L * 60 * 60 * 1000 * 6);
			 
			 String headerText = formatter.formatDateRange(day, endweek);
			 
			 row.addView(R.id.container, headerWeek);
			 // The separator takes the first colour of the widget's theme; the month header below
			 // takes the second.
			 headerWeek.setInt(R.id.separator, "setBackgroundColor", ThemeColors.getColors(context, WidgetPrefs.getWidgetTheme(context,widgetId)).get(0));
			 headerWeek.setTextViewText(R.id.cabeceraSemana, headerText);

		}
        
		
		
		// A month header goes before the first day of each month, showing the short month name in
		// the preferred locale.
		if ((day.get(Calendar.DAY_OF_MONTH) == 1)  && !this.noHeaders) {

		RemoteViews cabeceraMes=new RemoteViews(context.getPackageName(),
				R.layout.agenda_cabecera_mes);
		cabeceraMes.setTextViewText(R.id.cabeceraMes,day.getDisplayName(Calendar.MONTH, Calendar.SHORT, CalendarUtils.getPreferredLocale(context)));
		cabeceraMes.setInt(R.id.cabeceraMes, "setBackgroundColor", ThemeColors.getColors(context, WidgetPrefs.getWidgetTheme(context,widgetId)).get(1));    
		row.addView(R.id.container, cabeceraMes);
		}
			
        // Today always gets a day block, even when it has no events; later days without events get
        // none, so their row holds at most headers.
        if (pos==0 || events.size()>0  ) {
        	RemoteViews item=new RemoteViews(context.getPackageName(),
    				R.layout.agenda_eventos);
        
        	item.setTextViewText(R.id.textNum, day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, CalendarUtils.getPreferredLocale(context))+"");
        
        	item.setTextViewText(R.id.textDia, day.get(Calendar.DAY_OF_MONTH)+"");
        	// Today's weekday and date are drawn in the azul colour.
        	if (pos==0) { item.setTextColor(R.id.textDia, context.getResources().getColor(R.color.azul));
        				  item.setTextColor(R.id.textNum, context.getResources().getColor(R.color.azul));}
        
        
        	// Given the condition above, only today can reach this branch with no events.
        	if (events.size()==0) {
        		RemoteViews row1 = new RemoteViews(context.getPackageName(),
        				R.layout.no_event);
        		item.addView(R.id.idLista, row1);
        	
        		// A launcher ignores a pending intent of a view inside a list item, so the tap fills
        		// the day into the list's template intent. It is set on item: on the root of row1
        		// it would only be kept as a tag that the list does not read.
        		Intent startActivityIntent = new Intent();
        		startActivityIntent.putExtra("newevent", 1);
        		startActivityIntent.putExtra("neweventday", firstDay + pos);
        		item.setOnClickFillInIntent(R.id.idEvento, startActivityIntent);
        
        	}
        	else if (trialState > 0) { 
        		
        		for(int i=0; i < events.size(); i++)  {
        	
            		RemoteViews row1 = new RemoteViews(context.getPackageName(),
            				R.layout.widget_evento2);
            		RemoteViews separador = new RemoteViews(context.getPackageName(),
            				R.layout.agenda_separator);
            		item.addView(R.id.idLista, row1);
            		item.addView(R.id.idLista, separador);
  
        			fillEventView(row1,events.get(i),firstDay + pos);
        		
        		Intent startActivityIntent = new Intent(context,MainActivity.class);
        		// Appending pos and i to the intent's own URI gives every event row distinct data;
        		// PendingIntent matching ignores extras, so with request code 0 and
        		// FLAG_UPDATE_CURRENT, identical data would make all rows share one PendingIntent
        		// carrying the last extras.
        		startActivityIntent.setData(Uri.parse(startActivityIntent.toUri(Intent.URI_INTENT_SCHEME) + "//"  + pos + "//" + i));
        		startActivityIntent.putExtra("elemento", events.get(i)); 
        		PendingIntent startActivityPendingIntent = PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        		row1.setOnClickPendingIntent(R.id.idEvento, startActivityPendingIntent);
        		}
        	} else {
        		
        		// With trialState at zero or below, one trial-ended row replaces the day's events
        		// and its tap sends premium to MainActivity; the URI carries pos so each day keeps
        		// its own pending intent.
        		RemoteViews row1 = new RemoteViews(context.getPackageName(),
        				R.layout.widget_evento_premium2);
        		row1.setTextViewText(R.id.idSuperior,context.getResources().getString(R.string.trial_ended));
        		item.addView(R.id.idLista, row1);
        	
        		Intent startActivityIntent = new Intent(context,MainActivity.class);
        		startActivityIntent.setData(Uri.parse(startActivityIntent.toUri(Intent.URI_INTENT_SCHEME) + "//"  + pos ));
        		startActivityIntent.putExtra("premium", 1);
        		
        		PendingIntent startActivityPendingIntent = PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        		row1.setOnClickPendingIntent(R.id.idEvento, startActivityPendingIntent);        	
        	}
        	row.addView(R.id.container, item);
        }
        return(row);
	}

	@Override
	public int getViewTypeCount() {
		return(3);
	}

	@Override
	public boolean hasStableIds() {
		return(true);
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {

		// Rereads the values the constructor first set, so a settings or date change takes effect
		// on the next refresh.
		widgetTypes = widgetSettings.getWidgetTypes(context, widgetId);
		// The preference holds a number as text; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		weekStart = Integer.valueOf(preferences.getString("dia_inicio", "0"));
		Calendar today = Calendar.getInstance();
		if (weekStart == 0) weekStart = today.getFirstDayOfWeek();
		firstDay = CalendarUtils.daysSinceEpoch(today);
		// Read again so a licence change shows on the next refresh.
		trialState = CalephantLicense.getTrialState(context);
		
		
	}

	@Override
	public void onDestroy() {
		
	}
	// Constructor
	public DayWidgetFactory(Context ctxt, Intent intent) {
		
		preferences = PreferenceManager.getDefaultSharedPreferences(ctxt);
		formatter = new DateFormatter(ctxt);
		dateHelper = new CalendarUtils();
		widgetSettings = new WidgetSettings();
		// Events come from the store held by the application object, so the application context
		// must be an AppClass.
		eventSource = ((AppClass)ctxt.getApplicationContext()).getStore();
		context = ctxt;
		trialState = CalephantLicense.getTrialState(ctxt);
		// Without a widgetid extra the id is 0, and the settings and theme are looked up for id 0.
		widgetId = intent.getIntExtra("widgetid", 0);
	
		// These are the same values onDataSetChanged sets, computed here as well so the factory
		// can answer before its first refresh.
		widgetTypes = widgetSettings.getWidgetTypes(context, widgetId);
		weekStart = Integer.valueOf(preferences.getString("dia_inicio", "0"));
		this.noHeaders = intent.getBooleanExtra("noheaders",false);
		this.dayCount = intent.getIntExtra("maxdias", Integer.MAX_VALUE);
		
		Calendar today = Calendar.getInstance();
		if (weekStart == 0) weekStart = today.getFirstDayOfWeek();
		firstDay = CalendarUtils.daysSinceEpoch(today);
	}

	/**
	 * Fills one event row with its colours, colour mark, status icons, title, time range and a
	 * fill-in intent carrying the event; numDay is the day index the row appears on and is passed
	 * to the range formatter.
	 */
	public void fillEventView(RemoteViews row1,Elemento item, int numDay) {
		// event days and minutes are counted from 1 January 1973
    	Calendar cstart = Calendar.getInstance();
		cstart.clear();
		cstart.set(1973,0,1);
		// After clear the time is midnight, and the lenient Calendar carries minutes past 59 into
		// hours: inicioDias 2 and inicioMins 90 give 3 January 1973 at 01:30.
		cstart.add(Calendar.DAY_OF_YEAR,item.inicioDias);
		cstart.set(Calendar.MINUTE, item.inicioMins);

		Calendar cend = Calendar.getInstance();
		cend.clear();
		cend.set(1973,0,1);
		cend.add(Calendar.DAY_OF_YEAR,item.finalDias);
		cend.set(Calendar.MINUTE, item.finalMins);
	
		try {
			// The background is the event colour with its alpha byte masked by 0x70, and the text
			// gets only the alpha byte over black: 0xFF3366CC gives background 0x703366CC and text
			// 0xFF000000.
			int newcolor = item.color & 0x70FFFFFF;
			int alpha = item.color & 0xFF000000;
	    
			row1.setInt(R.id.idEvento, "setBackgroundColor", newcolor);
	    
			row1.setInt(R.id.idInferior, "setTextColor", alpha);
	    	row1.setInt(R.id.idSuperior, "setTextColor", alpha);
		} catch (Exception e) { e.printStackTrace();}
	
		GradientDrawable shape = ShapeFactory.fillShape(item.color);
		// The colour mark is drawn into a bitmap sized from the widget mark dimensions, because
		// RemoteViews can pass a bitmap but not a drawable.
		Bitmap imagen_bmp = Bitmap.createBitmap(Math.round(context.getResources().getDimension(R.dimen.marca_ancho_widget)), Math.round(context.getResources().getDimension(R.dimen.marca_alto_widget)), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(imagen_bmp);
		shape.setBounds(0, 0, imagen_bmp.getWidth(), imagen_bmp.getHeight());
		shape.draw(canvas);
		
		row1.setImageViewBitmap(R.id.idMarcaColor, imagen_bmp);
		
	// There is no else branch, so when custom2 holds no 1 the layout's own visibility for the mark
	// stays.
	if (item.custom2.contains("1")) row1.setViewVisibility(R.id.idImportant2, View.VISIBLE);
	// tasks show their completion state
	if (item.tipo == 6) { row1.setViewVisibility(R.id.idTask, View.VISIBLE); 
								// The check for 1 comes before the check for 2, so a value holding
								// both gives level 1; anything else gives level 0.
								if (item.custom1.contains("1"))
									row1.setInt(R.id.idTask, "setImageLevel", 1);
								else if (item.custom1.contains("2"))
									row1.setInt(R.id.idTask, "setImageLevel", 2);
								else row1.setInt(R.id.idTask, "setImageLevel", 0);
	}
	if (("" + item.icon).length()>0) { 
				// The icon view takes the event colour as the background behind the icon image.
				row1.setInt(R.id.idIconW, "setBackgroundColor", item.color);
				row1.setImageViewUri(R.id.idIconW, Uri.parse("" + item.icon));   
				row1.setViewVisibility(R.id.idIconW, View.VISIBLE);
	} else row1.setViewVisibility(R.id.idIconW, View.INVISIBLE);
    
	// The alarm icon shows when hasAlarm is set or the alarm string is non-empty, and is gone only
	// when both are absent.
	if (item.hasAlarm) row1.setViewVisibility(R.id.idAlarms, View.VISIBLE);
	else if (item.alarmas.length()==0)  row1.setViewVisibility(R.id.idAlarms, View.GONE);
	else row1.setViewVisibility(R.id.idAlarms, View.VISIBLE);

	// The repeat icon shows only for a non-empty repetition string.
	if (item.repeticiones.length()==0) row1.setViewVisibility(R.id.idRepeat, View.GONE);
	else row1.setViewVisibility(R.id.idRepeat, View.VISIBLE);

	row1.setTextViewText(R.id.idSuperior, "" + item.asunto );
	row1.setTextViewText(R.id.idInferior, "" + new DateFormatter(context).formatEventRange(numDay,cstart, cend ) );
	// The fill-in intent carries the event and merges with the list's template intent on tap.
	Intent i = new Intent();
	i.putExtra("elemento", item);   
	row1.setOnClickFillInIntent(R.id.idEvento, i);
	}
	
	
}
