/*
 * Draws one week of a zoomable day timeline: seven day columns, hour lines and labels, a strip for
 * long events, per-day event counts and a current-time marker. onCreate and onCreateView pick the
 * week from the page index, fill the headers and columns, and apply the saved zoom. refreshWeek
 * then loads that week's events from the application's EventRepository and renders them; it needs
 * the columns laid out, because it uses their sizes. Scroll and pinch-zoom changes go to the host
 * activity as an EventActionListener. The zoom is saved in the "scale" preference, which the drag
 * listener reads back to turn a drop position into a time.
 */
package com.valtaren.calephant;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.logging.ErrorLogger;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.commonlibs.ObservableScrollView;
import com.valtaren.commonlibs.ScrollViewListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class WeekFragment extends Fragment implements ScrollViewListener {
    ArrayList<ArrayList<Elemento>> eventsByDay = new ArrayList<ArrayList<Elemento>>();

    // Scale management
    float scale = 1;
    /**
     * One toast is reused, so each drag position replaces the previous text instead of queuing new
     * toasts.
     */
    Toast toast;

    // Drawing scale views
    ObservableScrollView scrollView;
    RelativeLayout scalableLayout;
    /**
     * refreshWeek sets this marker's top, left and width; applyScale changes only its top.
     */
    View markerView;
    /**
     * Half of 9dp in pixels, subtracted from the marker's top so the marker is centred on the
     * current time.
     */
    int markerOffset;
    /**
     * Also used as the marker's left inset inside today's column, and is subtracted from its
     * width.
     */
    int markerWidth;
    /**
     * One renderer per column, with index 0 for weekStart. refreshWeek rebuilds the list;
     * applyScale zooms the entries only once the list is filled.
     */
    ArrayList<DayTimelineLayout> dayViews = new ArrayList<DayTimelineLayout>();
    LinearLayout weekColumns;

    LinearLayout dayHeaders;
    LinearLayout eventCounts;
    RelativeLayout longEventsContainer;
    SharedPreferences prefs;

    // Config options
    int firstDayOfWeek;
    /**
     * Day number of the first shown day, from CalendarUtils.daysSinceEpoch. The week covers
     * weekStart to weekStart + 6, and the header and column tags use the same numbers.
     */
    private int weekStart;

    CalendarUtils calendarHelper = new CalendarUtils();
    /**
     * Set to true at the end of onCreateView.
     */
    Boolean created = false;
    private int pageIndex;
    private float screenHeight;
    private float screenWidth;
    /**
     * Pixels per hour at scale 1, taken from R.dimen.hora. The drag listener overwrites it with
     * R.dimen.hora4, so marker positions use whichever value was set last.
     */
    private int hourHeight;
    EventActionListener host;
    Boolean visible = false;

    /**
     * Relies on onCreateView having set weekStart and the column views. The columns must also be
     * laid out, because their widths and heights size the marker and the day renderers.
     */
    void refreshWeek() {
        try
        {
            updateScreenSize();
            Calendar today = Calendar.getInstance();
            if (CalendarUtils.daysSinceEpoch(today) >= weekStart && CalendarUtils.daysSinceEpoch(today) < weekStart + 7) {
                int currenthours24 = today.get(Calendar.HOUR_OF_DAY);
                int currentminute = today.get(Calendar.MINUTE);
                // Example with hourHeight 60 px, scale 1 and the time 14:30: 14*60 + 30*1 = 870
                // px, minus markerOffset.
                float hourY = currenthours24 * hourHeight * scale + currentminute
                        * (hourHeight * scale / 60) - markerOffset;
                try {
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) markerView
                            .getLayoutParams();
                    // Today's column is the child at today's offset from weekStart. The marker
                    // spans that column, starting markerWidth to the right of its left edge.
                    RelativeLayout currentView = (RelativeLayout) this.weekColumns
                            .getChildAt(CalendarUtils.daysSinceEpoch(today) - weekStart);
                    rp.topMargin = (int) hourY;
                    rp.leftMargin = currentView.getLeft() + markerWidth;
                    rp.width = currentView.getWidth() - markerWidth;
                    markerView.setLayoutParams(rp);
                    markerView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                markerView.setVisibility(View.GONE);
            }

            // Cleared before the loop so that index i - weekStart matches the column rendered for
            // day i.
            dayViews.clear();

            EventRepository store = ((AppClass) getActivity()
                    .getApplicationContext()).getStore();
            // The result is keyed by day number. The count loop below reads cache.get(i), so each
            // day of the range needs an entry.
            SparseArray<ArrayList<Elemento>> cache = store.getEventsBetween(weekStart, weekStart + 7);
            // Partition 0 goes to the long-event strip in one pass; partition 1 gives each day's
            // remaining events to its own column.
            ArrayList<SparseArray<ArrayList<Elemento>>> splittedEventsCache = store.partitionEvents(cache);
            try
            {
                MiniEventLayout allday = new MiniEventLayout(getActivity());
                allday.populate(longEventsContainer, splittedEventsCache.get(0), weekStart);
            }
            catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.logError(getActivity(), "ViewDataLarge", "Error", ""
                        + e.getMessage());
            }

            for (int i = weekStart; i < weekStart + 7; i++) {
                RelativeLayout dayLayout = (RelativeLayout) weekColumns
                        .getChildAt(i - weekStart);

                // Get events from this day
                ArrayList<Elemento> eventsShort = splittedEventsCache.get(1).get(i);

                // Render the day
                try {
                    // Each renderer gets a seventh of the container's width and its full height,
                    // so the container must already be laid out.
                    dayViews.add(new DayTimelineLayout(getActivity(),
                            weekColumns.getWidth() / 7, weekColumns
                            .getHeight()));
                    dayViews.get(i - weekStart).render(dayLayout, i, eventsShort, scale);
                } catch (Exception e) {
                    // A failure in one day is logged, and the loop goes on to the next column.
                    e.printStackTrace();
                    ErrorLogger.logError(getActivity(), "ViewData", "Error", ""
                            + e.getMessage());
                }
                LinearLayout countCell = (LinearLayout) eventCounts.getChildAt(i - weekStart);
                TextView nEventos = (TextView) countCell.getChildAt(0);
                // The count comes from the full cache for the day, long events included, not only
                // from the short partition. A count of zero hides the label.
                if (cache.get(i).size() == 0) {
                    nEventos.setText("");
                    nEventos.setVisibility(View.GONE);
                } else {
                    nEventos.setText("" + cache.get(i).size());
                    nEventos.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e)
        {
            // Anything not caught above, such as a missing child view, ends the refresh and is
            // only logged.
            ErrorLogger.logError(getActivity(), "pageweek", "actualiza",  e.getMessage());
        }
    }

    /**
     * Positions depend on both the R.dimen.horas24 day height and the hourHeight field. The scale
     * field is updated only at the end, after every view has used the new value.
     */
    void applyScale(float scale) {
        int dayHeight = this.getResources().getDimensionPixelSize(R.dimen.horas24);
        // Integer division: a 1440 px day gives 60 px per hour. At scale 1.5 the lines land at 90,
        // 180, … and the labels at 0, 90, 180, ….
        int hourinterval = dayHeight / 24;
        int initHourY;
        int columnHeight;

        // Lineas horarias
        RelativeLayout horaslinea = (RelativeLayout) this.scalableLayout
                .findViewById(R.id.listaHoras);
        // Set current time bar
        Calendar today = Calendar.getInstance();

        // Calcular semana
        if (CalendarUtils.daysSinceEpoch(today) >= weekStart && CalendarUtils.daysSinceEpoch(today) < weekStart + 7) {
            // Only the top margin changes; the left margin and width set by refreshWeek are kept.
            float hourY = CalendarUtils.minuteOfDay(today) * hourHeight * scale / 60 - markerOffset;
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) markerView
                    .getLayoutParams();
            rp.topMargin = (int) hourY;
            markerView.setLayoutParams(rp);
            markerView.setVisibility(View.VISIBLE);
        } else {
            markerView.setVisibility(View.GONE);
        }
        for (int i = 0; i < horaslinea.getChildCount(); i++) {
            // Line i sits at the bottom of hour i, so the first line is one hour down.
            initHourY = (int) (hourinterval * scale * (i + 1));
            View hour1 = horaslinea.getChildAt(i);
            RelativeLayout.LayoutParams hour1parms = (RelativeLayout.LayoutParams) hour1
                    .getLayoutParams();
            hour1parms.topMargin = initHourY;
            hour1.setLayoutParams(hour1parms);
        }

        // Numeros
        horaslinea = (RelativeLayout) this.scalableLayout
                .findViewById(R.id.numHoras);
        for (int i = 0; i < horaslinea.getChildCount(); i++) {
            // Label i sits at the top of hour i, so the first label is at 0.
            initHourY = (int) (hourinterval * scale * (i));
            View hour1 = horaslinea.getChildAt(i);
            RelativeLayout.LayoutParams hour1parms = (RelativeLayout.LayoutParams) hour1
                    .getLayoutParams();
            hour1parms.topMargin = initHourY;
            hour1.setLayoutParams(hour1parms);
        }

        // Days
        LinearLayout dayrows = (LinearLayout) this.scalableLayout
                .findViewById(R.id.padre1);
        // The container and every column get the full scaled day height.
        dayrows.getLayoutParams().height = (int) (dayHeight * scale);
        for (int i = 0; i < dayrows.getChildCount(); i++) {

            // Actualizar altura del dia
            columnHeight = (int) (dayHeight * scale);
            View daycolumn = dayrows.getChildAt(i);
            daycolumn.getLayoutParams().height = columnHeight;
            // Renderers exist only after refreshWeek, so before that only the view heights change.
            // Afterwards the list must have an entry for each column.
            if (this.dayViews.size() > 0)
                this.dayViews.get(i).applyZoom(scale);
        }
        this.scale = scale;

    }

    public void scrollToPosition(int y) {
        if (this.scrollView != null)
            this.scrollView.scrollTo(0, y);
    }

    @Override
    public void onScrollChanged(ObservableScrollView view, int l, int t, int oldl,
                                int oldt) {
        // Passes the new top offset t to the host; onResume reads it back through
        // getTimelineScroll.
        this.host.saveTimelineScroll(t, 1);
    }

    @Override
    public void onScaleChanged(ObservableScrollView v, ScaleGestureDetector gestureDetector) {
        int globalhour = getResources().getDimensionPixelSize(R.dimen.horas24);
        // Factors compound across gesture events. For example, 2.4 × 1.1 = 2.64 is clamped to 2.5,
        // and 0.8 × 0.9 = 0.72 is raised to 0.75.
        scale *= gestureDetector.getScaleFactor();

        Boolean notify = false;
        if (scale < 0.75f) {
            scale = 0.75f;
            notify = true;
        }
        if (scale > 2.5f) {
            scale = 2.5f;
            notify = true;
        }
        applyScale(scale);
        // The host is given the new scale so that neighbouring pages can apply it too.
        this.host.zoomNeighbourPages(scale, 1);

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).edit();
        // Saved with commit, which writes synchronously, so the drag listener's later read of
        // "scale" gets this value.
        editor.putFloat("scale", scale);
        editor.commit();
    }

    /**
     * Uses getSize from API 13 onward and the older Display getters below that. Then 15 dp is
     * taken off the width, for example 30 px at density 2.
     */
    void updateScreenSize() {
        WindowManager wm = this.getActivity().getWindowManager();
        Point size = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            wm.getDefaultDisplay().getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            this.screenWidth = d.getWidth();
            this.screenHeight = d.getHeight();
        }
        this.screenWidth -= TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
                        .getDisplayMetrics());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments give page 0.
        this.pageIndex = args != null ? args.getInt("current_page") : 0;

        hourHeight = getResources().getDimensionPixelSize(R.dimen.hora);

        // The activity must implement EventActionListener, or this cast throws ClassCastException.
        host = (EventActionListener) getActivity();
        toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

        // Width of the current time marker
        markerWidth = getResources().getDimensionPixelSize(R.dimen.marcahora);
        // The value is cast to int before halving, so at density 1.5 the 13.5 px become 13 and the
        // offset becomes 6.
        markerOffset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 9, getResources()
                        .getDisplayMetrics()) / 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_week, container, false);

        // Find & cache view references
        this.dayHeaders = (LinearLayout) rootView.findViewById(R.id.idSemana);
        this.eventCounts = (LinearLayout) rootView
                .findViewById(R.id.idEventosNum);
        this.longEventsContainer = (RelativeLayout) rootView
                .findViewById(R.id.idContenedorLargos);
        this.weekColumns = (LinearLayout) rootView.findViewById(R.id.padre1);
        this.scrollView = (ObservableScrollView) rootView
                .findViewById(R.id.scroll);
        this.scalableLayout = (RelativeLayout) rootView
                .findViewById(R.id.escalable);
        this.markerView = this.scalableLayout.findViewById(R.id.marcadorHora);

        this.scrollView.setScrollViewListener(this);

        // Obtain today
        Calendar today = new GregorianCalendar();
        int todayJulianDay = CalendarUtils.daysSinceEpoch(today);

        // Get and apply scale
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The zoom saved by onScaleChanged is applied before any events exist, so only view
        // heights and positions change here.
        scale = prefs.getFloat("scale", 1);
        applyScale(scale);

        // Config from shared preferences
        // for events and layout
        this.firstDayOfWeek = Integer.parseInt(prefs.getString("dia_inicio",
                "0"));
        // A value of 0 keeps the locale's first day. Any other value goes to setFirstDayOfWeek as
        // a Calendar day constant, from 1 for Sunday to 7 for Saturday.
        if (firstDayOfWeek != 0) {
            today.setFirstDayOfWeek(firstDayOfWeek);
            firstDayOfWeek = today.getFirstDayOfWeek();
        }

        // Format options
        int timeFormat = Integer.parseInt(prefs.getString("formato_hora", "0"));

        // Move to the first day of this page's week
        today.set(1973, 0, 1, 0, 0, 0);
        // Weeks are counted from the week that holds 1 January 1973: page n moves n weeks on from
        // it, and the calendar is then set to that week's first day.
        today.add(Calendar.WEEK_OF_YEAR, this.pageIndex);
        today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());

        // Inicializar horas
        ArrayList<String> allHours = null;
        if (getArguments() != null) {
            allHours = getArguments().getStringArrayList("hora12");
        }
        RelativeLayout columna = (RelativeLayout) rootView
                .findViewById(R.id.numHoras);
        for (int i = 0; i < columna.getChildCount(); i++) {
            TextView child = (TextView) columna.getChildAt(i);
            // && binds before ||. The "hora12" labels from the arguments replace the layout's
            // labels either when formato_hora is 0 and the system uses 12-hour time, or when
            // formato_hora is 1.
            if (!DateFormat.is24HourFormat(getActivity()) && timeFormat == 0
                    || timeFormat == 1) {
                child.setText(allHours.get(i));
            }
        }

        // Inicializar dias
        today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
        // Uses the same day numbering as the header and column tags below.
        weekStart = CalendarUtils.daysSinceEpoch(today);
        ArrayList<String> weekDaysArray = new ArrayList<String>();
        Locale preferredLocale = CalendarUtils.getPreferredLocale(getActivity());
        SimpleDateFormat formatoSemana = new SimpleDateFormat("EE dd",
                preferredLocale);
        // Each of the seven days is formatted as "EE dd" and upper-cased, for example "MON 05" in
        // an English locale.
        for (int i = today.getFirstDayOfWeek(); i < (today.getFirstDayOfWeek() + 7); i++) {
            today.set(Calendar.DAY_OF_WEEK, i);
            weekDaysArray.add(formatoSemana.format(today.getTime())
                    .toString().toUpperCase());
        }
        for (int addedDays = 1; addedDays < 8; addedDays++) {
            LinearLayout dayWrapper = (LinearLayout) dayHeaders
                    .getChildAt(addedDays - 1);

            TextView text = (TextView) dayWrapper.getChildAt(0);
            text.setText(weekDaysArray.get(addedDays - 1));
            // The tag holds the day number, which the click handler reads back.
            dayWrapper.setTag(weekStart + addedDays - 1);

            if (todayJulianDay == weekStart + addedDays - 1) {
                text.setTypeface(null, Typeface.BOLD);
            } else {
                text.setTypeface(null, Typeface.NORMAL);
            }
            dayWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host refreshes its day list before opening the tapped day.
                    host.refreshDayList();
                    host.openDay((Integer) v.getTag());
                }

            });
        }

        // Inicializar eventos para cada dia
        for (int j = weekStart; j < weekStart + 7; j++) {
            RelativeLayout layout = (RelativeLayout) weekColumns
                    .getChildAt(j - weekStart);
            // The drag listener parses this tag as the column's day number, both for the shown
            // time and for the move.
            layout.setTag(j);
            if (j == todayJulianDay) {
                layout.setBackgroundColor(getResources().getColor(
                        R.color.colortoday));
            }

            // The listener is attached only when the is_post_api_11 resource is true; the drag and
            // drop API starts at API 11.
            if (getResources().getBoolean(R.bool.is_post_api_11)) {
                layout.setOnDragListener(new WeekDragListener());
            }
        }

        // Finish initialization
        this.created = true;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scrollView != null) {
            // The post puts the scroll on the UI thread's queue, behind pending layout work.
            // getTimelineScroll is used as a y offset in pixels.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    scrollView.post(new Runnable() {
                        public void run() {
                           try {
                                // Errors are shown through CalendarUtils.showMessage instead of
                                // escaping from the posted runnable.
                                scrollToPosition(host.getTimelineScroll());
                            } catch (Exception e) {
                                CalendarUtils.showMessage(getActivity(), "pageweek", "scroll",  e.getMessage());
                            }
                        }
                    });
                }
            }
            ).start();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Stores the visibility hint in the visible field.
        this.visible = visible;
    }

    // Clase para el drag and drop
    class WeekDragListener implements View.OnDragListener {

        /**
         * Returns true for every action, which keeps the column receiving the rest of a drag after
         * ACTION_DRAG_STARTED.
         */
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            int hourtag = 0;
            Calendar now;
            View dropped;
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:

                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    dropped = (View) event.getLocalState();

                    // Overwrites the fragment's hourHeight field with R.dimen.hora4; the time
                    // marker also uses that field.
                    hourHeight = getResources().getDimensionPixelSize(
                            R.dimen.hora4);
                    // Reads the zoom saved by onScaleChanged.
                    float scale = prefs.getFloat("scale", 1);

                    // Calculo de hora que se muestra
                    float yposition = event.getY()
                            - dropped.getHeight() / 2;
                    int currenthours24 = (int) (yposition / ((float) hourHeight * scale));
                    int currentmin5 = (int) (yposition % ((float) hourHeight * scale));
                    // Rounds down to 5 minutes. Example with hora4 = 100 px, scale 1 and the top
                    // at 250 px: hour 2, remainder 50 px, 50*12/100 = 6 steps of 5, so 30 minutes,
                    // giving 2:30.
                    int actualmin = ((int) (currentmin5 * 12 / ((float) hourHeight * scale))) * 5;

                    int tag = Integer.parseInt((v.getTag().toString()));
                    DateFormatter df = new DateFormatter(
                            WeekFragment.this.getActivity());

                    now = Calendar.getInstance();
                    now.clear();
                    now.set(1973, 0, 1, 0, 0, 0);
                    // The tag counts days from 1 January 1973. clear drops the current time, and
                    // the lenient calendar rolls the minute total into hours, so 150 minutes
                    // becomes 02:30.
                    now.add(Calendar.DAY_OF_YEAR, tag);
                    now.set(Calendar.MINUTE, ((currenthours24 * 60) + actualmin));
                    toast.setText(df.formatHour(now));
                    toast.show();
                    break;
                case DragEvent.ACTION_DROP:
                    // Conseguir la vista y quitarla del padre elemental
                    dropped = (View) event.getLocalState();

                    // The dragged view is taken from its current parent, added to the target
                    // column and made visible.
                    ViewGroup owner = (ViewGroup) dropped.getParent();
                    owner.removeView(dropped);

                    // Ańadir la vista nueva al
                    // contenedor
                    ViewGroup container = (ViewGroup) v;
                    container.addView(dropped);

                    dropped.setVisibility(View.VISIBLE);

                    hourHeight = getResources().getDimensionPixelSize(
                            R.dimen.hora4);
                    scale = prefs.getFloat("scale", 1);

                    // Calculo de hora que se muestra
                    yposition = event.getY() - dropped.getHeight() / 2;
                    currenthours24 = (int) (yposition / ((float) hourHeight * scale));
                    currentmin5 = (int) (yposition % ((float) hourHeight * scale));
                    actualmin = ((int) (currentmin5 * 12 / ((float) hourHeight * scale))) * 5;

                    // aplicar posicion correcta
                    dropped.setY(scale * hourHeight
                            * ((currenthours24 * 60) + actualmin) / 60);
                    tag = Integer.parseInt((v.getTag().toString()));
                    // The host gets the view, the day number and the minutes from midnight of the
                    // drop.
                    host.confirmMove(dropped, tag, (currenthours24 * 60) + actualmin);
                    break;
                default:
                    break;
            }
            return (true);
        }

    }
}
