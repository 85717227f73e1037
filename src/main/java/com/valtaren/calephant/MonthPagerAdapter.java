/*
 * Shows a scrolling month calendar in which each ViewPager page is one month counted from January
 * 1973, laid out as up to six week rows with week numbers, day numbers, selection and per-day
 * event markers. instantiateItem takes a view from the stack that destroyItem fills, or inflates a
 * new one. bindMonth then tags every day cell with its day index and every week label with a
 * Calendar. loadMonthEvents reads the first week label's Calendar, so it must run after bindMonth
 * on that view, and hands the month's day range to a background task that fills markers on the UI
 * thread. Clicks go out through the EventActionListener host, and selectedView and
 * selectedPosition are shared by the click handler, selectDayView and a 1.5 second reset timer.
 */
package com.valtaren.calephant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Stack;

import com.valtaren.logging.ErrorLogger;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WeatherFetcher;
import com.valtaren.calephant.util.WidgetSettings;

public class MonthPagerAdapter extends PagerAdapter {

    /**
     * Only used by the marker task, to count the marked events of each day.
     */
    WidgetSettings eventCounter;
    EventActionListener listener;
    /**
     * Created on the thread that builds the adapter, so the selection reset runs there; sharing
     * one handler lets clearSelectionDelayed cancel an earlier pending reset.
     */
    Handler refreshHandler = new Handler();
    LayoutInflater inflater;
    Context context;
    /**
     * 0 keeps the locale's first day of the week, 1 forces Sunday and 2 forces Monday; any other
     * value acts like 0.
     */
    int weekStart;
    /**
     * 1 shows event counts and weather in each cell; any other value shows a mini event list.
     */
    int monthStyle;
    SparseArray<android.support.v4.app.Fragment> pageFragments;
    boolean loading = false;
    /**
     * 2400 months is 200 years of pages, starting with page 0 as January 1973.
     */
    private int pageCount = 2400;
    View selectedView;
    /**
     * -1 means no cell was clicked within the last 1.5 seconds; otherwise it holds the day index
     * of the last clicked cell, so a second click on it opens the day.
     */
    int selectedPosition = -1;
    CalendarUtils calendarHelper = new CalendarUtils();
    Stack<View> recycledViews;
    Boolean showWeather = true;

    public MonthPagerAdapter(Context ctx) {
        pageFragments = new SparseArray<android.support.v4.app.Fragment>();
        eventCounter = new WidgetSettings();
        recycledViews = new Stack<View>();
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        showWeather = prefs.getBoolean("show_weather", true);
        // The preference is read as a string, so a non-numeric value throws NumberFormatException
        // here.
        weekStart = Integer.parseInt(prefs.getString("dia_inicio", "0"));
        monthStyle = Integer.parseInt(prefs.getString("month_full_style", "2"));
        // The Context must implement EventActionListener, or this cast throws ClassCastException
        // and the adapter cannot be built.
        listener = (EventActionListener) ctx;
    }

    /**
     * Callers check that the stack is non-empty first, since pop on an empty Stack throws
     * EmptyStackException.
     */
    private View takeRecycledView() {
        return recycledViews.pop();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        View view;
        if (recycledViews.size() > 0) {
            view = takeRecycledView();
        } else {
            view = inflater.inflate(R.layout.fragment_mes, null);
        }
        view.setTag(Integer.valueOf(position));
        bindMonth(view, position);
        ((ViewPager) container).addView(view, 0);
        return view;
    }

    /**
     * Marks the cell tagged with the given day index on a page built by bindMonth; any exception,
     * such as a missing row, is printed and the selection is left unchanged.
     */
    void selectDayView(int day, View mes) {
        try {
            LinearLayout lista = (LinearLayout) mes.findViewById(R.id.listaMes);
            View dia = null;
            // Searches the six week rows for the cell tagged with that day index. When no cell
            // matches, setSelectedView gets null and only the old selection is cleared.
            for (int i = 0; i < 6; i++) {
                if (dia == null) {
                    View semana = lista.getChildAt(i);
                    dia = semana.findViewWithTag(Integer.valueOf(day));
                }
            }
            setSelectedView(dia);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The view is kept for reuse, with its old tags and listeners, until bindMonth binds it again.
     */
    @Override
    public void destroyItem(ViewGroup view, int position, Object object) {
        ViewPager pager = (ViewPager) view;
        recycledViews.push((View) object);
        pager.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    // Pages are months and day tags are days, both counted from 1 January 1973.
    void bindMonth(View vista, int ind) {
        // Week labels carry a Calendar tag and day cells an Integer day index; each listener reads
        // the tag of the view it is attached to.
        View.OnClickListener weekClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openWeek((Calendar) view.getTag());
            }
        };

        View.OnClickListener otherDayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the date by adding the cell's day index to the epoch day: tag 31 lands
                // on the 1st of the following month.
                Calendar myDate = new GregorianCalendar(1973, 0, 1);
                myDate.add(Calendar.DAY_OF_YEAR, (int) view.getTag());
                listener.showDate(myDate);
            }
        };

        View.OnClickListener monthClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A first click on an unselected cell moves the selection there; the block below
                // then decides between previewing and opening.
                if (!view.isSelected()) {
                    listener.goToDay((int) view.getTag());
                    setSelectedView(view);
                }

                int tag = (Integer) view.getTag();
                // Equal only when the same cell was clicked again before the 1.5 second reset:
                // clicking tag 1017 twice in that time opens the day, while a single click only
                // shows its events.
                if (selectedPosition == tag) {
                    listener.refreshDayList();
                    listener.openDay((int) view.getTag());
                } else {
                    selectedPosition = tag;
                    listener.showDayEvents((int) view.getTag());
                    clearSelectionDelayed();
                }
            }
        };
        Calendar hoy = Calendar.getInstance();
        if (weekStart == 1) hoy.setFirstDayOfWeek(Calendar.SUNDAY);
        if (weekStart == 2) hoy.setFirstDayOfWeek(Calendar.MONDAY);
        // Today's index is taken before hoy is reused for the page's month.
        int inthoy = calendarHelper.daysSinceEpoch(hoy);

        // Page ind is ind months after January 1973, so page 25 is February 1975.
        hoy.set(1973, 0, 1, 0, 0, 0);
        hoy.add(Calendar.MONTH, ind);
        int mes = hoy.get(Calendar.MONTH);
        int anio = hoy.get(Calendar.YEAR);
        int diassinceepoch = calendarHelper.daysSinceEpoch(hoy);

        int diasMes = hoy.getActualMaximum(Calendar.DATE);
        int semanasMaximo = hoy.getActualMaximum(Calendar.WEEK_OF_MONTH);

        Calendar primerDia = Calendar.getInstance();
        // Week 1 holds the 1st in every locale, so WEEK_OF_MONTH of the last day counts the rows.
        primerDia.setMinimalDaysInFirstWeek(1);
        if (weekStart == 1) primerDia.setFirstDayOfWeek(Calendar.SUNDAY);
        if (weekStart == 2) primerDia.setFirstDayOfWeek(Calendar.MONDAY);
        primerDia.set(Calendar.YEAR, anio);
        primerDia.set(Calendar.MONTH, mes);
        primerDia.set(Calendar.DAY_OF_MONTH, 1);
        int monthStartDay = calendarHelper.daysSinceEpoch(primerDia);
        // Moves back to the first day of the week that contains the 1st, so primerInicio is the
        // day index of the top-left cell and startDay is its day of month: 1 when the month
        // starts on the week start, otherwise a date in the previous month.
        primerDia.set(Calendar.DAY_OF_WEEK, primerDia.getFirstDayOfWeek());
        int primerInicio = calendarHelper.daysSinceEpoch(primerDia);
        int startDay = primerDia.get(Calendar.DAY_OF_MONTH);
        // Length of the month the top-left cell falls in, which is how many leading check values
        // belong to the previous month; it is reset to 0 when there are no leading days.
        int finanterior = (primerDia.getActualMaximum(Calendar.DATE));

        if (startDay == 1) finanterior = 0;

        // Year and month are set again because moving to the week start may have left primerDia in
        // the previous month.
        primerDia.set(Calendar.YEAR, anio);
        primerDia.set(Calendar.MONTH, mes);
        primerDia.set(Calendar.DAY_OF_MONTH, diasMes);
        int weekCount = primerDia.get(Calendar.WEEK_OF_MONTH);

        LinearLayout lista = (LinearLayout) vista.findViewById(R.id.listaMes);
        // Starts at the month's 1st and advances a week per row, so each label shows the week
        // number of a day that lies in that row.
        Calendar ultimo = Calendar.getInstance();
        ultimo.set(1973, 0, 1, 0, 0, 0);
        ultimo.add(Calendar.DAY_OF_YEAR, monthStartDay);

        for (int i = 0; i < 6; i++) {
            LinearLayout fila_mes = (LinearLayout) lista.getChildAt(i);
            // Hidden rows keep whatever tags they last had; the marker task skips rows that are
            // not visible.
            if (i >= weekCount) {
                fila_mes.setVisibility(View.GONE);
            } else {
                fila_mes.setVisibility(View.VISIBLE);

                TextView semana = (TextView) fila_mes.getChildAt(0);
                semana.setText("" + ultimo.get(Calendar.WEEK_OF_YEAR));
                // A clone is stored because ultimo keeps advancing one week per row. Each label
                // needs its own date for openWeek.
                semana.setTag(ultimo.clone());
                ultimo.add(Calendar.WEEK_OF_YEAR, 1);
                semana.setOnClickListener(weekClickListener);
                for (int j = 0; j < 7; j++) {
                    // check counts cells onward from startDay. With a 30-day previous month and
                    // startDay 29, cells 29 and 30 show 29 and 30, check 31 shows 1, and past
                    // finanterior + diasMes the numbering restarts at 1 for the next month.
                    int check = ((7 * i) + startDay + j);
                    int itemdia = check;
                    if (check > finanterior + diasMes) {
                        itemdia -= finanterior;
                        itemdia -= diasMes;

                    } else if (check > finanterior) itemdia -= finanterior;

                    RelativeLayout ll = ((RelativeLayout) fila_mes.getChildAt(j + 1));

                    // Every child but the day number at index 2 starts hidden on each bind,
                    // including on a view taken from the recycle stack.
                    ll.getChildAt(0).setVisibility(View.GONE);
                    ll.getChildAt(1).setVisibility(View.GONE);
                    ll.getChildAt(3).setVisibility(View.GONE);
                    ll.getChildAt(4).setVisibility(View.GONE);

                    TextView itemText = (TextView) ll.getChildAt(2);
                    itemText.setTypeface(MainActivity.normalTypeface);
                    itemText.setText("" + itemdia);
                    if (check <= finanterior + diasMes && check > finanterior) {
                        // Cell tags run consecutively from primerInicio: with primerInicio 1000,
                        // row 2 column 3 gets 1017.
                        ll.setTag(Integer.valueOf((7 * i) + primerInicio + j));
                        if (inthoy == (7 * i) + primerInicio + j) {
                            ll.setBackgroundResource(R.drawable.hoy);

                            itemText.setTextColor(context.getResources().getColorStateList(R.color.numhoy));
                            itemText.setTypeface(MainActivity.boldTypeface);
                        } else {
                            ll.setBackgroundResource(R.drawable.diames);
                            itemText.setTextColor(context.getResources().getColorStateList(R.color.nummes));
                        }
                        ll.setOnClickListener(monthClickListener);
                    } else {
                        // Days of the neighbouring months still get day-index tags, but a click
                        // only jumps to that date through showDate.
                        ll.setBackgroundResource(R.drawable.dianomes);
                        itemText.setTextColor(context.getResources().getColorStateList(R.color.numnomes));
                        ll.setOnClickListener(otherDayClickListener);
                        ll.setTag(Integer.valueOf((7 * i) + primerInicio + j));

                    }
                }
            }

        }
    }

    /**
     * Starts a 1.5 second timer, after which a second click on the same cell counts as a new first
     * click.
     */
    void clearSelectionDelayed() {
        Runnable load = new Runnable() {
            @Override
            public void run() {
                selectedPosition = -1;
            }
        };

        // Dropping every pending message first means only the latest click's timer runs.
        refreshHandler.removeCallbacksAndMessages(null);
        refreshHandler.postDelayed(load, 1500L);
    }

    /**
     * refreshDayList runs even for null. A null view leaves selectedView pointing at the previously
     * deselected view.
     */
    void setSelectedView(View view) {
        listener.refreshDayList();
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        if (view != null) {
            view.setSelected(true);
            selectedView = view;
        }
    }

    /**
     * Needs a page already bound by bindMonth, since the month is read from the first week label's
     * Calendar tag.
     */
    void loadMonthEvents(View vista) {
        try {
            ((AppClass) context.getApplicationContext()).getStore();
            Calendar pickedDate = Calendar.getInstance();
            int currentDay = calendarHelper.daysSinceEpoch(pickedDate);

            LinearLayout lista = (LinearLayout) vista.findViewById(R.id.listaMes);
            LinearLayout semana = (LinearLayout) lista.getChildAt(0);
            View dia = semana.getChildAt(0);
            Calendar diaparse = (Calendar) dia.getTag();
            // Row 0's label already holds the 1st, so this changes the stored tag in place without
            // moving its date.
            diaparse.set(Calendar.DAY_OF_MONTH, 1);
            int primero = calendarHelper.daysSinceEpoch(diaparse);

            int maximo = diaparse.getActualMaximum(Calendar.DAY_OF_MONTH);
            // One past the last day: a 30-day month starting at index 1000 gives 1030.
            int ultimo = primero + maximo;
            LoadMonthTask task = new LoadMonthTask(context, lista);
            task.execute(primero, ultimo);
        } catch (Exception ex) {
            // Any failure, such as a view not yet bound, is logged and no task starts.
            ex.printStackTrace();
            ErrorLogger.logError(context, "FragmentFullMonth", "ActOutsideLoop", "" + ex.getMessage());
        }

    }

    /**
     * Fetches each day's events off the UI thread, then fills the marker views in the visible rows
     * of one page.
     */
    private class LoadMonthTask extends AsyncTask<Integer, Integer, SparseArray<ArrayList<Elemento>>> {

        private Context context;
        LinearLayout layout;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        int inicio;
        int fin;

        public LoadMonthTask(Context ctx, LinearLayout lista) {
            context = ctx;
            layout = lista;
        }

        @Override
        protected SparseArray<ArrayList<Elemento>> doInBackground(Integer... params) {
            inicio = params[0];
            fin = params[1];
            SparseArray<ArrayList<Elemento>> eventos = new SparseArray<ArrayList<Elemento>>();
            // The bound is inclusive, so the day after the month is fetched too; onPostExecute
            // leaves it out through its fin - 1 bound.
            for (int i = params[0]; i <= params[1]; i++) {
                eventos.append(i, CalendarUtils.getEventStore(context).getEventsForDay(i));
            }

            return eventos;
        }

        @Override
        protected void onPostExecute(SparseArray<ArrayList<Elemento>> data) {
            // Today's index, used to limit weather to the coming days.
            int checkDay = CalendarUtils.daysSinceEpoch(Calendar.getInstance());
            for (int i = 0; i < 6; i++) {
                LinearLayout semana = (LinearLayout) layout.getChildAt(i);
                if (semana.getVisibility() == View.VISIBLE) {
                    // Columns 1 to 7 are day cells, and column 0 is the week label.
                    for (int j = 1; j < 8; j++) {
                        try {
                            RelativeLayout dia = (RelativeLayout) semana.getChildAt(j);
                            // Only cells of the month itself fall inside this range, so the
                            // leading and trailing days of other months get no markers.
                            if ((int) dia.getTag() >= inicio && (int) dia.getTag() <= fin - 1) {

                                ArrayList<Elemento> eventos = data.get((int) dia.getTag());

                                GridView lv = (GridView) dia.findViewById(R.id.marcador);
                                TextView marca2 = (TextView) dia.findViewById(R.id.marcador2);
                                TextView marca3 = (TextView) dia.findViewById(R.id.marcador3);
                                ImageView clima = (ImageView) dia.findViewById(R.id.idWeather);


                                if (monthStyle == 1) {

                                    int daysFromToday;
                                    // The number of days from today: tag 1003 with today
                                    // at 1000 gives 3.
                                    daysFromToday = (int) dia.getTag() - checkDay;

                                    // Weather is only shown for today and the next four days.
                                    if (daysFromToday <= 4 && daysFromToday >= 0) {
                                        WeatherFetcher fetcher = new WeatherFetcher(context);
                                        DayWeather weather = fetcher.getWeatherForDay((int) dia.getTag());
                                        if (showWeather && weather != null) {
                                            clima.setVisibility(View.VISIBLE);
                                            clima.setImageDrawable(fetcher.getWeatherIcon(weather.iconCode, 1));
                                        }
                                    }
                                    lv.setVisibility(View.GONE);

                                    // Two counters: marca2 shows the total number of events and
                                    // marca3 the countMarked subset, each hidden when its count is
                                    // zero.
                                    if(eventos.size()>0) {
                                        marca2.setText("" + eventos.size());
                                        marca2.setVisibility(View.VISIBLE);
                                        int marcados = eventCounter.countMarked(eventos);
                                        if (marcados > 0) {
                                            marca3.setVisibility(View.VISIBLE);
                                            marca3.setText("" + marcados);
                                        } else marca3.setVisibility(View.GONE);
                                    }
                                    else {
                                        marca3.setVisibility(View.GONE);
                                        marca2.setVisibility(View.GONE);
                                    }
                                } else {

                                        marca3.setVisibility(View.GONE);
                                    marca2.setVisibility(View.GONE);
                                    lv.setVisibility(View.VISIBLE);
                                    MiniEventAdapter adapter;
                                    // Both branches build the same adapter; on newer platforms the
                                    // grid is also forced to one column.
                                    if(Build.VERSION.SDK_INT>10) {
                                        lv.setNumColumns(1);
                                        adapter = new MiniEventAdapter(context, eventos, 1,1);
                                    }
                                    else
                                        adapter = new MiniEventAdapter(context, eventos, 1,1);
                                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            // Climbs from the item view through the GridView to
                                            // the day cell, so tapping an event acts like tapping
                                            // its day through monthClickListener.
                                            RelativeLayout dia=(RelativeLayout)view.getParent().getParent();
                                            dia.performClick();
                                        }
                                    });
                                    lv.setAdapter(adapter);
                                }



                            }
                        } catch (Exception ex) {
                            // A failure ends only the current row; later rows still get their
                            // markers.
                            ex.printStackTrace();
                            calendarHelper.showMessage(context, "FragmentFullMonth", "ActInsideLoop", "" + ex.getMessage());
                            break;
                        }
                    }
                }
            }
        }
    }
}
