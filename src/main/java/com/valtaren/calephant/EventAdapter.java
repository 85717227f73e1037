/*
 * Backs a ListView of event rows. The list is re-sorted by WidgetSettings.sortByMarked each time
 * it is set. Each row's start and end are rebuilt from day and minute offsets and labelled by
 * DateFormatter.formatEventRange relative to selectedDay, and icons show importance, task status,
 * repeats, alarms and account. When showEmptyState is on, an empty list shows a single placeholder
 * row. Taps go to the hosting Context, which must implement EventActionListener, and task status
 * changes are written back through the app's EventRepository.
 */
package com.valtaren.calephant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetSettings;

import java.util.ArrayList;
import java.util.Calendar;

public class EventAdapter extends BaseAdapter {

    DateFormatter formatter;

    ArrayList<Elemento> events;

    Context context;
    /**
     * Day number of the day the list shows; it goes to formatEventRange and, from the placeholder
     * row, to addEvent.
     */
    int selectedDay;
    EventRepository store;

    boolean showEditButton = true;
    boolean showEmptyState = false;
    /**
     * 0 sets no row listener here, 1 reports taps through select, 2 or more open the editor.
     */
    int clickMode = 0;

    public EventAdapter (Context context, ArrayList<Elemento> events, int selectedDay)
    {
        this.context = context;
        this.events = events;
        this.selectedDay = selectedDay;
        // This constructor always hides the edit button, overriding the field's true default, and
        // leaves showEmptyState false.
        this.showEditButton = false;

        // The application object must be an AppClass; this store receives task status updates.
        this.store = ((AppClass)context.getApplicationContext()).getStore();
        this.formatter = new DateFormatter(context);
        sortEvents();
    }

    public EventAdapter(Context context, ArrayList<Elemento> events, int selectedDay, boolean showEditButton, boolean showEmptyState, int clickMode) {

        this.context = context;
        this.events = events;
        this.selectedDay = selectedDay;
        this.formatter = new DateFormatter(context);
        this.showEditButton = showEditButton;
        this.showEmptyState = showEmptyState;
        this.clickMode = clickMode;

        this.store = ((AppClass)context.getApplicationContext()).getStore();
        sortEvents();
    }

    GradientDrawable makeGradient(int eventColor) {

        int [] myColors = {eventColor, eventColor};
        // Two equal colours, so the gradient is a flat fill.
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, myColors);
    }

    GradientDrawable makeBorderedGradient (int eventColor, int darkerColor)
    {
        int [] myColors = {eventColor, eventColor};
        GradientDrawable myGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, myColors);
        // 2-pixel outline in darkerColor around an oval fill.
        myGradient.setStroke(2, darkerColor);
        myGradient.setShape(GradientDrawable.OVAL);
        return  myGradient;
    }

    void sortEvents () {
        WidgetSettings wSettings = new WidgetSettings();
        // Replaces the list reference with the sorted result; setEvents sorts before
        // notifyDataSetChanged so the list redraws in sorted order.
        events = wSettings.sortByMarked(events);
    }

    public void setEvents(ArrayList<Elemento> events, int selectedDay) {
        this.events = events;
        this.selectedDay = selectedDay;
        sortEvents();
        notifyDataSetChanged();
    }

    StateListDrawable makeStateDrawable (int eventColor, int darkerColor)
    {
        // Negative attribute ids mean "state absent", so this pattern matches only a row that is
        // neither pressed nor selected.
        int [] pressPattern = {-(android.R.attr.state_pressed),-(android.R.attr.state_selected)};

        int [] normalColors = {eventColor, eventColor};
        GradientDrawable normalStyle = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, normalColors);
        normalStyle.setStroke(1, darkerColor);

        int [] pressedColors = {0xFF127BBD, 0x991E90FF};
        GradientDrawable pressedStyle = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, pressedColors);


        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so the idle entry comes first;
        // pressed or selected rows get pressedStyle.
        stateListDrawable.addState(pressPattern, normalStyle);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},pressedStyle);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected},pressedStyle);
        return stateListDrawable;
    }

    @Override
    public int getCount() {
        int eventCount = 0;

        // An empty list with showEmptyState yields one placeholder row instead of zero rows.
        if (showEmptyState && events.size() == 0) {
            eventCount = 1;
        }
        else
        {
            eventCount = events.size();
        }

        return eventCount;
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        int vType = 0;

        // Type 1 is the placeholder row; every real event row is type 0.
        if (showEmptyState && events.size() == 0) {
            vType = 1;
        }

        return vType;

    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Placeholder branch: a tap asks the host to add an event on selectedDay, with -1 as the
        // second argument.
        if (getItemViewType(position) == 1) {

            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.no_event2, parent, false);
            }

            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    EventActionListener eventListener = (EventActionListener) context;
                    eventListener.addEvent(selectedDay, -1);

                }
            });
        }
        else
        {

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.muestra_eventov2, parent, false);
            }

            // Row views are recycled, so most icons and visibilities below are set in both
            // branches for each event.
            final Elemento event = this.events.get(position);

            TextView textoInicial = (TextView) v.findViewById(R.id.idInicial);
            TextView textoSecundario = (TextView) v.findViewById(R.id.idAsunto);
            View marcaColor = v.findViewById(R.id.idMarcaColor);
            ImageView botonEdit = (ImageView) v.findViewById(R.id.idEdit);
            ImageView botonRepeat = (ImageView) v.findViewById(R.id.idRepeat);
            ImageView botonAlarm = (ImageView) v.findViewById(R.id.idAlarms);
            ImageView eventIcon = (ImageView) v.findViewById(R.id.idIcon);

            final ImageView botonDone = (ImageView) v.findViewById(R.id.idDone);

            // The event is stored as the row's tag, so code that receives the view can get the
            // event back.
            v.setTag(event);

            try {
                // Colours are masked before use; if building a background throws, the exception is
                // printed and the view keeps its earlier background.
                StateListDrawable myDrawable = makeStateDrawable(event.color & 0x75FFFFFF, event.color & 0xFF999999);
                v.setBackgroundDrawable(myDrawable);

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                GradientDrawable drawable2 = makeGradient(event.color & 0xFFFFFFFF);
                marcaColor.setBackgroundDrawable(drawable2);

                GradientDrawable drawable3 = makeBorderedGradient(event.color, event.color & 0xFFFFFFFF);
                eventIcon.setBackgroundDrawable(drawable3);

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            int i_dias = event.inicioDias;
            int i_mins = event.inicioMins;
            Calendar c_inicio = Calendar.getInstance();
            c_inicio.clear();

            // Rebuilds the start from day and minute offsets counted from 1 January 1973. On a
            // lenient Calendar set(MINUTE) carries overflow into hours, so inicioMins 570 becomes
            // 09:30.
            c_inicio.set(1973,0,1,0,0,0);
            c_inicio.add(Calendar.DAY_OF_YEAR, i_dias);
            c_inicio.set(Calendar.MINUTE, i_mins);

            int f_dias = event.finalDias;
            int f_mins = event.finalMins;
            Calendar c_final = Calendar.getInstance();
            c_final.clear();

            // The end is rebuilt the same way from finalDias and finalMins.
            c_final.set(1973, 0, 1, 0, 0, 0);
            c_final.add(Calendar.DAY_OF_YEAR, f_dias);
            c_final.set(Calendar.MINUTE, f_mins);

            String fechaTexto = formatter.formatEventRange(selectedDay, c_inicio, c_final);

            try {
                textoInicial.setText("" + fechaTexto);
                textoSecundario.setText("" + event.asunto);
            }
            catch (Exception ex) {
                CalendarUtils.showMessage(this.context, "EventAdapter", "SetText", "" + ex.getMessage());
            }

            botonDone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // Status picker: list items 0, 1 and 2 map to pending, cancelled and done,
                    // stored in custom1 as "0", "1" and "2" and shown as image levels 0 to 2.
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                    builder2.setItems(
                        new String[]{context.getResources().getString(R.string.taskpending),
                        context.getResources().getString(R.string.taskcancelled),
                        context.getResources().getString(R.string.taskdone)},
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {

                                if (item == 0) {
                                    botonDone.setImageLevel(0);
                                    event.custom1 = "0";
                                }
                                else if (item == 1) {
                                    botonDone.setImageLevel(1);
                                    event.custom1 = "1";
                                }
                                else {
                                    botonDone.setImageLevel(2);
                                    event.custom1 = "2";
                                }

                                // A repeating task's row holds one occurrence, moved to its day;
                                // the status goes to the stored series, which keeps its days.
                                Elemento task = event.repeticiones.length() > 0 ? store.getEventById(event.id) : event;
                                task.custom1 = event.custom1;
                                // The status is saved as soon as it is picked, under the row
                                // event's id.
                                store.updateEvent(task, event.id);
                            } });
                    builder2.show();
                }
            });

            // When custom2 contains "1" the event is important, and the important icon goes before
            // the subject text.
            if (event.custom2.contains("1")) {
                textoSecundario.setCompoundDrawablesWithIntrinsicBounds(R.drawable.important, 0, 0, 0);
            }
            else {
                textoSecundario.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // Only type 6 events show the status button. Its level follows custom1, with "1"
            // checked before "2"; anything else shows as pending.
            if (event.tipo == 6) {
                //set the color fill level
                botonDone.setVisibility(View.VISIBLE);

                if (event.custom1.contains("1")) {
                    botonDone.setImageLevel(1);
                }
                else if (event.custom1.contains("2")) {
                    botonDone.setImageLevel(2);
                }
                else {
                    botonDone.setImageLevel(0);
                }
            }
            else {
                botonDone.setVisibility(View.GONE);
            }

            // A null or empty icon takes the hiding branch.
            if (event.icon != null && event.icon.length() > 0)
            {
                Uri testUri = null;

                try {
                    // If parsing throws, testUri stays null and the icon view keeps whatever
                    // visibility it had.
                    testUri = Uri.parse(event.icon);
                }
                catch (Exception exp){

                }

                if (testUri != null)
                {
                    eventIcon.setVisibility(View.VISIBLE);
                    eventIcon.setImageURI(Uri.parse(event.icon));
                }
            }
            else {
                eventIcon.setVisibility(View.INVISIBLE);
            }

            // A non-empty account type replaces any URI icon with the googleicon2 drawable and
            // makes it visible.
            if (event.accountType.length() > 0)
            {
                eventIcon.setImageResource(R.drawable.googleicon2);
                eventIcon.setVisibility(View.VISIBLE);
            }

            if (event.repeticiones.length() == 0) {
                botonRepeat.setVisibility(View.INVISIBLE);
            }
            else {
                botonRepeat.setVisibility(View.VISIBLE);
            }

            // The alarm icon shows when hasAlarm is set or the alarmas string is not empty.
            if (event.hasAlarm) {
                botonAlarm.setVisibility(View.VISIBLE);
            }
            else if (event.alarmas.length() == 0) {
                botonAlarm.setVisibility(View.INVISIBLE);
            }
            else {
                botonAlarm.setVisibility(View.VISIBLE);
            }

            if (showEditButton == false) {
                botonEdit.setVisibility(View.GONE);
            }
            else {
                botonEdit.setVisibility(View.VISIBLE);
            }

            botonEdit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {

                    EventActionListener eventListener = (EventActionListener) context;
                    eventListener.editEvent(event);
                }
            });

            // Click mode 2 and above open the editor when the row is tapped; mode 1 shows the event.
            if (clickMode > 1)
            {
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        EventActionListener eventListener = (EventActionListener) context;
                        eventListener.editEvent(event);

                    }
                });
            }
            else if (clickMode == 1)
            {
                v.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        EventActionListener eventListener = (EventActionListener) context;
                        eventListener.select(view);

                    }
                });
            }

            try {
                // Measures the row with no constraints and stretches the colour marker to the
                // row's height; failures are ignored, and the marker keeps its layout height.
                v.measure(0,0);
                int height = v.getMeasuredHeight();
                marcaColor.getLayoutParams().height = height;
            }
            catch (Exception ex) {

            }
        }
        return v;
    }
}
