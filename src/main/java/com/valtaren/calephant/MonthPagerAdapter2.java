/*
 * Shows one month grid per page of a ViewPager, where page position counts months from January
 * 1973. Month views are inflated once and reused through a stack; bindMonth fills up to six week
 * rows of seven day cells and tags each cell with its day number, which the click listeners pass
 * to the hosting context through EventActionListener. loadEvents starts LoadMonthTask, which
 * queries each day's events off the UI thread and then shows counts, marked counts, weather icons
 * or a mini event list in the cells, depending on listStyle. The selected cell and the pending-tap
 * state live in the adapter, so all pages share them.
 */
package com.valtaren.calephant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WeatherFetcher;
import com.valtaren.calephant.util.WeatherPrefs;
import com.valtaren.calephant.util.WidgetSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Stack;

public class MonthPagerAdapter2 extends android.support.v4.view.PagerAdapter {

	LayoutInflater inflater ;

	Context context ;

	/**
	 * 2400 monthly pages, which is 200 years starting from January 1973.
	 */
	private int pageCount = 300* 8 ;

	EventRepository appModel ;
	EventActionListener listener;




	/**
	 * destroyItem pushes detached pages here and instantiateItem pops them, so a month layout is
	 * only inflated when the stack is empty.
	 */
	Stack<View> recycledViews = new Stack<View>();

	/**
	 * firstDayOfWeek comes from the "dia_inicio" preference: 1 forces Sunday, 2 forces Monday, and
	 * any other value keeps the locale default. listStyle 1 shows counts and weather; any other
	 * value shows the mini event grid.
	 */
	int firstDayOfWeek, listStyle ;
	boolean weatherEnabled = true ;

	WidgetSettings eventCounter = new WidgetSettings();

	public MonthPagerAdapter2( Context context) {
		this.context = context ;
        inflater = LayoutInflater.from(this.context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		weatherEnabled = WeatherPrefs.isWeatherShown(context);
		firstDayOfWeek=Integer.parseInt(prefs.getString("dia_inicio", "0"));
		listStyle=Integer.parseInt(prefs.getString("month_list_style", "1"));
        appModel=((AppClass) context.getApplicationContext()).getStore();
		// The context passed in must implement EventActionListener, or construction fails with a
		// ClassCastException.
		listener = (EventActionListener) this.context ;
	}

	
	private View takeRecycledView(){
		 // Stack.pop throws on an empty stack, so callers check the size first.
		 return recycledViews.pop();
	}
	

	@Override
	public Object instantiateItem(View container, int position) {
		View cachedView ;
		
		// Reuse a recycled month view when one is available
		if(recycledViews.size()>0){
			cachedView = takeRecycledView();
		}else{
			cachedView = inflater.inflate(R.layout.fragment_mes, null);
			
		}
		
		cachedView.setTag(Integer.valueOf(position));
		bindMonth(cachedView, position);

		((ViewPager) container).addView(cachedView,0);
		
		return cachedView ;
	}

	
	  /**
	   * Searches the six week rows for the cell whose tag equals day and stops looking once one is
	   * found. If no row holds it, setSelectedView receives null and only clears the old
	   * selection. Any exception is reported through CalendarUtils.showMessage.
	   */
	  void selectDay(int day, View container){
		  try {
			  LinearLayout mainLayout = (LinearLayout) container.findViewById(R.id.listaMes);
			  View dayView = null;

			  for(int i=0; i < 6; i++){
				  if(dayView == null){
					  dayView = mainLayout.getChildAt(i).findViewWithTag(day);
				  }
			  }
			  setSelectedView(dayView);			  
		  }catch (Exception e) {
			CalendarUtils.showMessage(context, "FragmentMonthAdapter", "selectDay-DayView", "" + e.getMessage());
			e.printStackTrace();
		}
	  }
	
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object obj) {
		((ViewPager) container).removeView((View) obj);

		
		// The view keeps its old month content until bindMonth rebinds it on reuse.
		recycledViews.push((View)obj);
	}


	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	OnClickListener weekLabelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v ;
			// The tag is the Calendar that bindMonth cloned for this week row.
			Calendar week = (Calendar) tv.getTag();

			listener.openWeek(week);
		}

	};

	OnClickListener emptyDayListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cell tags count days from 1 January 1973, so adding the tag rebuilds the date; for
			// example, a tag of 31 gives 1 February 1973.
			Calendar cal = new GregorianCalendar(1973, 0, 1) ;
			int dayEpoch = (Integer) v.getTag();
			cal.add(Calendar.DAY_OF_YEAR, dayEpoch);
			listener.showDate(cal);
		}

	};
	
	OnClickListener dayListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Select the view
			if(!v.isSelected()){
				listener.goToDay((Integer) v.getTag());
				setSelectedView(v);

			}

			// A second tap on the same day within the delay opens it
			int selected=(Integer)v.getTag();
			// A day counts as tapped twice when lastTappedDay still holds it, which lasts for 1500
			// ms after the first tap. For example, tapping day 100 twice inside that window calls
			// openDay(100). Because this branch leaves lastTappedDay as it is, a third quick tap
			// also opens the day.
			if(lastTappedDay==selected){
				listener.refreshDayList();
				listener.openDay((Integer)v.getTag());
			}else{
				lastTappedDay = selected ;
				clearSelectionDelayed();
				listener.showDayEvents((Integer)v.getTag());
			}
			
		}
	};

	OnLongClickListener longDayListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so no click follows it.
			listener.openFullMonth((Integer)v.getTag());
			return true;
		}
	};

	/**
	 * Only one cell can be selected across all pages, because this field is shared by every bound
	 * month view.
	 */
	View selectedView ;
	/**
	 * Keeps at most one selected cell by clearing the old one first. A null argument only clears,
	 * and refreshDayList runs either way.
	 */
	void setSelectedView(View v){
		listener.refreshDayList();

		try{
			// A failure while clearing the old cell is only printed, so the new cell is still
			// selected.
			if(selectedView!=null){
				selectedView.setSelected(false);
				selectedView=null;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}


		if(v!=null){
			try {			
				v.setSelected(true) ;
				listener.goToDay((Integer)v.getTag());

				selectedView = v ;

			} catch (Exception e) {
				CalendarUtils.showMessage(context, "FragmentMonthAdapter", "selectDayView", "" + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Rebinds every cell of a new or recycled month view for the month at currentPosition,
	 * resetting any state a previous binding left behind.
	 */
	void bindMonth(View container, int currentPosition){




		Calendar now = Calendar.getInstance() ;
		if(firstDayOfWeek==1)
			now.setFirstDayOfWeek(Calendar.SUNDAY);
		if(firstDayOfWeek==2)
			now.setFirstDayOfWeek(Calendar.MONDAY);

		// Today's day number is taken before now is moved to the page's month.
		int todayEpoch = CalendarUtils.daysSinceEpoch(now);

		//1.- Set base date and change by page
		now.set(1973, 0, 1, 0, 0,0);
		// For example, position 14 gives March 1974.
		now.add(Calendar.MONTH, currentPosition);


		int pageMonth = now.get(Calendar.MONTH);
		int monthYr = now.get(Calendar.YEAR);

		CalendarUtils.daysSinceEpoch(now);
		//Its a month, so its going to be in this range [28,31]
		int maxDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);
		now.getActualMaximum(Calendar.WEEK_OF_MONTH);


		// Now, we need to figure out which day does fit this month
		Calendar monthCal = Calendar.getInstance();
		// Week 1 holds the 1st in every locale, so WEEK_OF_MONTH of the last day counts the rows.
		monthCal.setMinimalDaysInFirstWeek(1);
		if(firstDayOfWeek==1)
			monthCal.setFirstDayOfWeek(Calendar.SUNDAY);
		if(firstDayOfWeek==2)
			monthCal.setFirstDayOfWeek(Calendar.MONDAY);


		monthCal.set(Calendar.YEAR, monthYr);
		monthCal.set(Calendar.MONTH, pageMonth);
		monthCal.set(Calendar.DAY_OF_MONTH, 1);
		// Day number of the 1st of the page month, used later to place monthMarker.
		int realMonthEpoch = CalendarUtils.daysSinceEpoch(monthCal);


		// Moves back to the first day of the week that holds the 1st, which may fall in the
		// previous month. For example, with Monday-first weeks, March 2023 (which starts on a
		// Wednesday) starts its grid on Monday 27 February, so startDay is 27 and offsetEpoch is
		// that Monday's day number.
		monthCal.set(Calendar.DAY_OF_WEEK, monthCal.getFirstDayOfWeek());
		int offsetEpoch = CalendarUtils.daysSinceEpoch(monthCal);
		int startDay = monthCal.get(Calendar.DAY_OF_MONTH);

		// prevDays is the length of the month that startDay falls in (28 in the example), or 0
		// when the grid starts exactly on the 1st. This lets numeroDia run past month ends and be
		// folded back.
		int prevDays = monthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		if(startDay  ==  1) prevDays = 0 ;
		// Resets to the last day of the page month, since setting DAY_OF_WEEK may have moved
		// monthCal into the previous month.
		monthCal.set(Calendar.YEAR, monthYr);
		monthCal.set(Calendar.MONTH, pageMonth);
		monthCal.set(Calendar.DAY_OF_MONTH,  maxDay);

		// How many weeks long this month is
		int currentMaxWeek = monthCal.get(Calendar.WEEK_OF_MONTH);

		LinearLayout linearLayout=(LinearLayout) container.findViewById(R.id.listaMes);

		Calendar monthMarker = Calendar.getInstance() ;
		monthMarker.set(1973, 0, 1, 0, 0,0);
		// monthMarker becomes the 1st of the page month; each week row labels itself with the
		// marker's week of the year and then moves it on by one week.
		monthMarker.add(Calendar.DAY_OF_YEAR, realMonthEpoch);

		//bucle cambio mes
		for(int i=0; i < 6; i++){
			LinearLayout semana = (LinearLayout) linearLayout.getChildAt(i);

			// Rows beyond the month's week count are hidden and skipped, and bindEvents also skips
			// them by checking visibility.
			if(i < currentMaxWeek){
				semana.setVisibility(View.VISIBLE);
			}else{

				semana.setVisibility(View.GONE);
				continue;
			}


			TextView numSemana = (TextView)semana.getChildAt(0);
			numSemana.setText(monthMarker.get(Calendar.WEEK_OF_YEAR) +"");
			// A clone is needed because monthMarker keeps advancing after this row is labelled.
			numSemana.setTag(monthMarker.clone());
			monthMarker.add(Calendar.WEEK_OF_YEAR, 1);

			numSemana.setOnClickListener(weekLabelListener);

			for(int j=0; j < 7 ; j++){
				// numeroDia continues from startDay. In the March 2023 example, with prevDays 28
				// and maxDay 31, values up to 28 stay as they are (27, 28), values 29 to 59 become
				// 1 to 31, and anything above 59 restarts at 1 in April.
				int numeroDia = (i * 7) + startDay  + j;

				int realDay ;
				if(numeroDia > prevDays + maxDay) realDay = numeroDia - prevDays - maxDay ;
				else if(numeroDia > prevDays) realDay = numeroDia - prevDays ;
				else realDay = numeroDia ;

				RelativeLayout dia = (RelativeLayout) semana.getChildAt(j+1);

				// Recycled cells may still show indicators from an earlier binding, so they are
				// hidden here; bindEvents turns on the ones that apply.
				dia.getChildAt(0).setVisibility(View.GONE);
				dia.getChildAt(1).setVisibility(View.GONE);
				dia.getChildAt(3).setVisibility(View.GONE);
				dia.getChildAt(4).setVisibility(View.GONE);

				TextView dayLabel = (TextView) dia.getChildAt(2);

				// The normal typeface is reset because the cell for today is set to bold and views
				// are reused.
				dayLabel.setTypeface(MainActivity.normalTypeface);

				dayLabel.setText(realDay+"");


				// Main epoch tag
				dia.setTag(
						((i * 7) + offsetEpoch + j));


				// Cells from the neighbouring months get the dimmed style and the
				// emptyDayListener, and no long-press handler.
				if( (numeroDia > prevDays + maxDay)
						|| (numeroDia <= prevDays) ){
					dia.setBackgroundResource(R.drawable.dianomes);
					dayLabel.setTextColor(context.getResources().getColorStateList(R.color.numnomes));
					dia.setOnClickListener(emptyDayListener);
					dia.setOnLongClickListener(null);

				}else{
					// Today is found by comparing day numbers, not calendar fields.
					if(  todayEpoch == (  (i  * 7) + offsetEpoch + j)	){
						//mostrar como "hoy"
						dia.setBackgroundResource(R.drawable.hoy);
						dayLabel.setTextColor(context.getResources().getColorStateList(R.color.numhoy)); // Setting color of this date
						dayLabel.setTypeface(MainActivity.boldTypeface);

					}else{
						//mostrar el mes regular
						dia.setBackgroundResource(R.drawable.diames); //cabiar el fondo
						dayLabel.setTextColor(context.getResources().getColorStateList(R.color.nummes));
					}

					dia.setOnClickListener(dayListener) ;
					dia.setOnLongClickListener(longDayListener);

				}
			}//for de los dias

		}

	}

	/**
	 * -1 means no first tap is waiting for a second one.
	 */
	int lastTappedDay = -1 ;
	Handler tapHandler = new Handler();


	void clearSelectionDelayed(){
		Runnable action = new Runnable() {

			@Override
			public void run() {
				lastTappedDay = -1;				
			}
		};
		// Cancels any earlier reset, so the 1500 ms window is measured from the latest first tap.
		tapHandler.removeCallbacksAndMessages(null);
		tapHandler.postDelayed(action, 1500);
	}





	/**
	 * Reads the Calendar tag on the first row's week label, which holds the 1st of the month. It
	 * then passes the range from that day number to start plus the month length, end exclusive, to
	 * the task; a 31-day month starting at day 100 gives 100 and 131. Failures are logged and no
	 * events are shown.
	 */
	void loadEvents(View container){

		try {

			LinearLayout linearLayout=(LinearLayout) container.findViewById(R.id.listaMes);

			CalendarUtils.daysSinceEpoch(Calendar.getInstance());

			Calendar firstDayOfMonth = (Calendar) ((LinearLayout) linearLayout.getChildAt(0)).getChildAt(0).getTag();


			//We have the first one, lets add epoch info
			firstDayOfMonth.set(Calendar.DAY_OF_MONTH, 1);
			int monthTagstart = CalendarUtils.daysSinceEpoch(firstDayOfMonth);
			int monthTagend = monthTagstart+firstDayOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);


			new LoadMonthTask(context,linearLayout)
					.execute(new Integer[]{monthTagstart, monthTagend});

		}catch (Exception e) {
			e.printStackTrace();
			com.valtaren.logging.ErrorLogger.logError(context, "FragmentMonth", "ActOutsideLoop", "" + e.getMessage());
		}
	}

	//Month runnable
	private class LoadMonthTask extends AsyncTask{

		private Context context ;


		LinearLayout weekLayout ;

		int fromDay ;
		int toDay ;

		public LoadMonthTask(Context context,LinearLayout weekLayout) {
			this.context = context;
			this.weekLayout = weekLayout;

		}



		/**
		 * Runs off the UI thread; onPostExecute then binds the result on the UI thread.
		 */
		@Override
		protected Object doInBackground(Object[] params) {

			return queryEvents((Integer[])params);
		}

		//Loads all events in one month
		protected SparseArray<ArrayList<Elemento>> queryEvents(Integer... params){
			this.fromDay=params[0];
			this.toDay=params[1];

			SparseArray<ArrayList<Elemento>> eventsByDay = new SparseArray<ArrayList<Elemento>>();

			//iterate through the month with queries
			//And add results to sparsearray

			for(int i=params[0] ; i<=params[1]; i++){
				// Makes one event-store query per day. append is used because the keys arrive in
				// ascending order.
				eventsByDay.append(i,CalendarUtils.getEventStore(context).getEventsForDay(i));
			}

			return eventsByDay ;
		}



		// Updates agenda from the fragment
		protected void bindEvents(SparseArray<ArrayList<Elemento>> eventsByDay) {

			int todayEpoch = CalendarUtils.daysSinceEpoch(Calendar.getInstance());

			// There are 6 weeks
			for(int i=0; i<6;i++){
				LinearLayout semana = (LinearLayout) weekLayout.getChildAt(i);

				//If not visible skip
				if(semana.getVisibility()!=View.VISIBLE) continue;

				for(int j=1;j<8;j++){


					RelativeLayout dia =(RelativeLayout) semana.getChildAt(j);
					//Get date of this day
					int dayEpoch = (Integer) dia.getTag();


					// Only cells inside the page month are filled; cells from the neighbouring
					// months keep no event data.
					if(	dayEpoch >= fromDay
							&&	dayEpoch <= toDay - 1){


						//Get events for this date

						ArrayList<Elemento> resultEvents = eventsByDay.get(dayEpoch);


						GridView mGrid = (GridView) dia.findViewById(R.id.marcador);
						TextView mCount = (TextView) dia.findViewById(R.id.marcador2) ;
						ImageView imgWeather = (ImageView) dia.findViewById(R.id.idWeather);
						TextView mMarked= (TextView) dia.findViewById(R.id.marcador3) ;

						//CONFIGURACION DEL TIPO DE VISTA DEL MES

						if(listStyle==1){

							// Weather is shown for today through four days ahead, and only when it
							// is enabled and data exists; otherwise the icon stays as bindMonth
							// left it.
							if((0<=dayEpoch-todayEpoch) && (dayEpoch-todayEpoch<=4)){
								WeatherFetcher weather=new WeatherFetcher(MonthPagerAdapter2.this.context);
								DayWeather actdaywhr=weather.getWeatherForDay(dayEpoch);
								if(weatherEnabled && actdaywhr!=null){
									imgWeather.setVisibility(View.VISIBLE);
									imgWeather.setImageDrawable(weather.getWeatherIcon(actdaywhr.iconCode,1));
								}
							}

							mGrid.setVisibility(View.GONE);


							// When the day has events, the cell shows their count; a second badge
							// showing the count of marked events appears only when that count is
							// above zero.
							if(resultEvents.size() > 0){
								mCount.setText(resultEvents.size()+ "");
								mCount.setVisibility(View.VISIBLE);

								int marcados = eventCounter.countMarked(resultEvents);

								if(marcados > 0){
									mMarked.setVisibility(View.VISIBLE);
									mMarked.setText(marcados+"");
								}else{
									mMarked.setVisibility(View.GONE);
								}
							}else{
								mMarked.setVisibility(View.GONE);
								mCount.setVisibility(View.GONE);
							}

						}else{

							imgWeather.setVisibility(View.GONE);
							mCount.setVisibility(View.GONE);
							mMarked.setVisibility(View.GONE);
							mGrid.setVisibility(View.VISIBLE);

								MiniEventAdapter mAdapter;
								// Both branches build the same adapter; only SDK levels above 10
								// also set the grid to a single column.
								if(Build.VERSION.SDK_INT > 10 ){
									mGrid.setNumColumns(1);
									mAdapter = new MiniEventAdapter(MonthPagerAdapter2.this.context, resultEvents, 1,1);
								}else{
									mAdapter = new MiniEventAdapter(MonthPagerAdapter2.this.context, resultEvents, 1,1);
								}

								mGrid.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent, View v,
                                                            int position, long id) {

										((RelativeLayout)v.getParent().getParent()).performClick();

									}

								});
								mGrid.setAdapter(mAdapter); // adaptador creado



						}
					}
				}
			}

		}


		@Override
		protected void onPostExecute(Object result) {

			// The background result is always the SparseArray built by queryEvents.
			bindEvents((SparseArray<ArrayList<Elemento>>)result);
		}

	}
	
	
}
