/*
 * Creates or edits one calendar item and saves it either to the app's own event store (account
 * position 0) or as a row in the Android calendar provider (positions 1 and up). onCreate reads
 * the intent extras and binds views and listeners. For an edit it first reshapes the series with
 * prepareEditRecurrence or prepareEditSeries, then loadElemento fills the form. Dates, repeats,
 * alarms, attendees, color and icon keep their state in fields and in the view tree itself. The
 * toolbar save action reads that state back through buildElemento or buildContentValues and writes
 * it, splitting repeating series according to editMode.
 */
package com.valtaren.calephant;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtaren.billing.AppLicenses.CalephantLicense;
import com.valtaren.calephant.util.AccountsProvider;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.EventUpdater;
import com.valtaren.calephant.util.PasswordHelper;
import com.valtaren.calephant.util.PermissionHelper;
import com.valtaren.calephant.util.WidgetPrefs;
import com.valtaren.logging.ErrorLogger;
import com.valtaren.widgets.ColorAdapter;
import com.valtaren.widgets.ColorPickerDialog;
import com.valtaren.widgets.IconAdapter;
import com.valtaren.widgets.IconPickerDialog;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class EditActivity extends AppCompatActivity implements SoundPickerDialog.SoundSelectionListener, OnNumberSetListener {

    LinearLayout taskContainer;
    Spinner taskPrioritySpinner, taskStateSpinner;
    LinearLayout attendeesLayout;
    TextView addAttendeesText;
    CheckBox finalCheckBox;
    LinearLayout everyLayout;
    TextView everyText, everyNameText;
    EditText everyNumberEdit;

    RelativeLayout colorLayout;
    TextView colorText;
    RelativeLayout iconLayout;
    TextView iconText;
    TextView addAlarmText, textEnd;
    LinearLayout alarmsLayout, notificationLayout, alarmLayout;
    TextView alarmSoundNameText, alarmSoundKeyText, notifSoundNameText, notifSoundKeyText;
    /**
     * Start day number and minute of day taken from the intent extras for a new item; a minute
     * value of -1 is replaced by the current time of day.
     */
    int startDays, startMins;
    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
    private EventRepository elementoRepository;
    RepSemana weeklyFragment;
    RepMes monthlyFragment;
    Calendar startCalendar, endCalendar;
    EditText startDayEdit, startTimeEdit, endDayEdit, endTimeEdit, titleEdit, locationEdit, descriptionEdit;
    Spinner accountSpinner, typeSpinner, repeatSpinner, birthYearSpinner, endTypeSpinner;
    CheckBox allDayCheck;
    int defaultColor = Color.GREEN;
    /**
     * Color of the loaded item; buildContentValues writes EVENT_COLOR only when the color text no
     * longer matches this value.
     */
    int colorValue = 0;
    int spareCount=0;
    LinearLayout typeLayout;
    RelativeLayout adLayout;

    /**
     * The item passed in for editing; its hasAlarm, hasAtendee and id fields drive how provider
     * alarms and attendees are loaded.
     */
    Elemento currentElemento = null;
    /**
     * The item the form is filled from: a fresh one holding only start and end for a new item,
     * currentElemento when editing.
     */
    Elemento originalElemento = null;
    /**
     * Repeat end in the compact RFC 2445 date-time form, set by setRepeatEndAdapter and used for
     * the RRULE UNTIL part.
     */
    String untilDate = "";
    /**
     * 0 creates a new item; any other value edits currentElemento. Read from the 'nuevo' extra.
     */
    int mode = 0;
    /**
     * From the 'edicion' extra: 0 edits one occurrence by splitting the series around it, 2 edits
     * the whole series, and any other value edits from this occurrence on.
     */
    int editMode = 0;
    CalendarUtils calendarUtils = new CalendarUtils();
    /**
     * Upper limit on alarm rows, raised to 5 in onCreate for a full license; buildElemento has
     * exactly five alarm slots.
     */
    int maxAlarms = 3;

    ArrayList<String[]> attendeeEmailsList = new ArrayList<>();
    /**
     * Reminders read from the provider when a provider event is opened for editing.
     */
    ArrayList<Alarm> alarmRecords = new ArrayList<>();

    /**
     * Repeat text in the app's own format built by buildRepeatRule; a yearly rule ended by a
     * count, every second year, reads 'YEAR+.2'.
     */
    String repeatRule="";
    /**
     * Extra rule values for the app store: a code from the weekly or monthly fragment, or day of
     * month and month for yearly rules.
     */
    int repeatStart=-1;
    int repeatEnd=-1;
    /**
     * -1 for no end. After onNumberSelected it holds an occurrence count, after
     * setRepeatEndAdapter an end day number; buildElemento turns a count into a day number before
     * storing.
     */
    int repeatCount=-1;
    /**
     * Interval parsed from the stored rule text in loadElemento.
     */
    int repeatInterval=1;
    /**
     * 1 means no end, 2 ends after a count, 3 ends on a date; it stays 0 until one of those is
     * chosen or loaded.
     */
    int repeatMode=0;

    /**
     * Attendee records kept in the same order as the child views of attendeesLayout; removing one
     * only hides its view, so index i of the list still matches child i.
     */
    ArrayList<PipeRecord> attendees = new ArrayList<>();

    /**
     * Closes the screen when the access-denied broadcast registered in onCreate arrives.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context,Intent intent){
            finish();
        }
    };

    /**
     * Appends an alarm row and hides the add link once maxAlarms rows exist; with maxAlarms 3,
     * adding the third row hides it.
     */
    private void addAlarmView(RelativeLayout view){
        alarmsLayout.addView(view);
        if(alarmsLayout.getChildCount() >=maxAlarms){
            addAlarmText.setVisibility(View.GONE);
        }
        else{
            addAlarmText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two stored formats: text containing 'new:' holds serialized PipeRecords after its first four
     * characters, split on ';'; other text is a ';' list of contact lookup keys resolved through
     * the contacts provider. For 'new:a;b;' the split of 'a;b;' gives two items, since Java's
     * split drops trailing empty strings.
     */
    private ArrayList<PipeRecord> readAttendees(Elemento elemento){
        ArrayList<PipeRecord> attendees = new ArrayList<>();
        if(elemento.getParticipantes().contains("new:") ){
            if(elemento.getParticipantes().length() >4){
                String[] participantes = elemento.getParticipantes().substring(4).split(";");
                for(String att: participantes){
                    attendees.add(PipeRecord.parse(att));
                }
            }
        }
        else{
            if(elemento.getParticipantes().length()!=0){
                String[] participantes = elemento.getParticipantes().split(";");
                for(String part:participantes){
                    // Each lookup key is turned into the contact's current URI, then its id and
                    // display name are queried and handed to readContact.
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, part);
                    Uri lookupUri = ContactsContract.Contacts.lookupContact(getContentResolver(), contactUri);
                    String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
                    try {
                        // When the permission check fails the key is skipped; a failure for one
                        // key is printed and the loop goes on to the next.
                        if(PermissionHelper.hasPermission(this, 0)) {
                            Cursor c = getContentResolver().query(lookupUri, projection, null, null, null);
                            c.moveToFirst();
                            try {
                                attendees.add(readContact(c));
                            } catch (Exception e) {
                                CalendarUtils.showMessage(this, "EditActivity", "addAtendee", e.getMessage() + "");
                            }
                            c.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        }
        return attendees;

    }

    /**
     * Rebuilds app-store alarm rows from alarm slots 1 to 5 of the item, skipping empty slots.
     * Each slot reads like 'P.30': the first character is the kind, the minutes follow the dot.
     */
    private void loadAlarms(Elemento elemento){
        for(int i=1;i<6;i++){
            if(elemento.getAlarma(i).length() != 0){
                LayoutInflater inflater = LayoutInflater.from(this);
                RelativeLayout newView =  createAlarmRowWithCustom(inflater);
                Spinner tiempo = (Spinner) newView.findViewById(R.id.idTiempo);
                Spinner tipoNotificacion = (Spinner) newView.findViewById(R.id.idTipoNotificacion);
                // For 'A.15' this gives kind 'A' and 15 minutes; substring(2) skips both the kind
                // and the dot.
                String tipo = elemento.getAlarma(i).substring(0,1);
                int cantidad = Integer.valueOf(elemento.getAlarma(i).substring(2));
                Boolean found = false;
                int posicion = 0;
                // Looks for a preset with the same minutes; the last entry is the 'Custom...' item
                // with 0 minutes.
                for(int j =0; j < tiempo.getAdapter().getCount() && !found;j++){
                    if(((DurationLabel)tiempo.getItemAtPosition(j)).minutes == cantidad){
                        found = true;
                        posicion = j;
                    }
                }
                if(found){
                    tiempo.setSelection(posicion);
                }
                else{
                    ((ArrayAdapter) tiempo.getAdapter()).insert(DurationLabel.formatMinutes(this, cantidad), tiempo.getCount() - 1);
                    tiempo.setSelection(tiempo.getAdapter().getCount() - 2);
                }

                // Kind 'A' selects method entry 1 and 'P' entry 2; any other kind keeps entry 0,
                // matching the 'N' that buildElemento writes for entry 0.
                if(tipo.contentEquals("A"))
                    tipoNotificacion.setSelection(1);
                if(tipo.contentEquals("P"))
                    tipoNotificacion.setSelection(2);

                addAlarmView(newView);
            }
        }
    }

    /**
     * Label order is name, else email, else phone. Views are added in list order, so child i of
     * attendeesLayout matches attendees[i]; buildElemento relies on this.
     */
    private void addAttendeeViews(){
        for(int i=0;i<attendees.size();i++){
            PipeRecord atendee = attendees.get(i);
            if(atendee.name.length()>0){
                addAttendeeView(atendee.name);
            }
            else if(atendee.email.length()>0){
                addAttendeeView(atendee.email);
            }
            else{
                addAttendeeView(atendee.phone);
            }
        }
    }

    /**
     * Turns the form into a calendar provider row for an insert or a whole-series update. Title,
     * place, description and DTSTART are always set; end, duration, rule, all-day flag and time
     * zone depend on whether the item repeats and whether it is all-day.
     */
    private ContentValues buildContentValues(){
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, titleEdit.getText().toString());
        values.put(Events.EVENT_LOCATION, locationEdit.getText().toString());
        values.put(Events.DESCRIPTION, descriptionEdit.getText().toString());
        values.put(Events.DTSTART, startCalendar.getTimeInMillis());
        // HAS_ALARM follows the number of alarm rows, HAS_ATTENDEE_DATA the number of attendee
        // views.
        if(alarmsLayout.getChildCount()==0){
            values.put(Events.HAS_ALARM, 0);
        }
        else {
            values.put(Events.HAS_ALARM, 1);
        }
        if (attendeesLayout.getChildCount() == 0) {
            values.put(Events.HAS_ATTENDEE_DATA, 0);
        } else {
            values.put(Events.HAS_ATTENDEE_DATA, 1);
        }
        // EVENT_COLOR is only written when the color text differs from the loaded color; the text
        // '-1' puts a null color instead.
        if (!colorText.getText().toString().contentEquals(colorValue + "")) {
            if (colorText.getText().toString().contentEquals(-1 + "")) {
                values.putNull(Events.EVENT_COLOR);
            } else {
                values.put(Events.EVENT_COLOR, colorText.getText().toString());
            }
        }
        values.remove(Calendars.CALENDAR_COLOR);

        if (repeatSpinner.getSelectedItemPosition() > 0) {
            // The length in seconds is written as P, then days D, hours H and leftover seconds S.
            // A 90-minute event gives 5400 seconds: 1800 left over and 1 hour, so 'P1H1800S'; 26
            // hours gives 'P1D2H'.
            long diff = (endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()) / 1000;
            String duration = "";
            int resto = (int) (diff % (60 * 60));
            int horas = (int) (diff / (60 * 60));
            int dias = 0;
            if (horas > 1) {
                dias = horas / 24;
                horas = horas % 24;
            }
            duration += "P";
            if (dias > 0) {
                duration += dias + "D";
            }
            if (horas > 0) {
                duration += horas + "H";
            }
            if (resto > 0) {
                duration += resto + "S";
            }

            // RRULE parts follow the repeat spinner: 1 daily on every weekday, 2 weekly with the
            // weekly fragment's day part, 3 monthly with the monthly fragment's part, 4 yearly.
            String rrule = "";
            if (repeatSpinner.getSelectedItemPosition() == 1) {
                rrule += "FREQ=DAILY;";
                rrule += "BYDAY=MO,TU,WE,TH,FR,SA,SU;";
            } else if (repeatSpinner.getSelectedItemPosition() == 2) {
                rrule += "FREQ=WEEKLY;";
                rrule += weeklyFragment.getByDayRule();
            } else if (repeatSpinner.getSelectedItemPosition() == 3) {
                rrule += "FREQ=MONTHLY;";
                rrule += monthlyFragment.getByDayRule();
            } else if (repeatSpinner.getSelectedItemPosition() == 4) {
                rrule += "FREQ=YEARLY;";
            }

            // The save path for provider events calls this without buildElemento, so repeatCount
            // here is the raw count from onNumberSelected; date mode uses the stored untilDate
            // text.
            if (repeatMode == 2) {
                rrule += "COUNT=" + repeatCount + ";";
            } else if (repeatMode == 3) {
                rrule += "UNTIL=" + untilDate + ";";
            }
            // A blank or non-numeric interval stays 1 and adds no INTERVAL part. Weekly, count 5,
            // interval 2 ends as '...COUNT=5;INTERVAL=2;WKST=SU'.
            int intervalRepeat = 1;
            try {
                intervalRepeat = Integer.valueOf(everyNumberEdit.getText().toString());
            } catch (Exception e) {

            }
            if (intervalRepeat > 1) {
                rrule += "INTERVAL=" + intervalRepeat + ";";
            }
            rrule += "WKST=SU";
            // Repeating rows carry DURATION and RRULE with DTEND cleared.
            values.putNull(Events.DTEND);
            // All-day: DTSTART becomes UTC midnight of the start's local date, with a one-day
            // duration and the UTC time zone.
            if (allDayCheck.isChecked()) {
                Calendar temp = Calendar.getInstance();
                temp.clear();
                temp.setTimeZone(TimeZone.getTimeZone("UTC"));
                temp.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
                values.put(Events.DTSTART, temp.getTimeInMillis());
                values.put(Events.ALL_DAY, 1);
                values.put(Events.DURATION, "P1D");
                values.put(Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
            } else {
                values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                values.put(Events.ALL_DAY, 0);
                values.put(Events.DURATION, duration);
            }
            values.put(Events.RRULE, rrule);

        } else {
            // A single all-day event ends one day (86400000 ms) after that UTC midnight; DURATION
            // and RRULE are set to null so an updated row drops any earlier rule.
            if (allDayCheck.isChecked()) {
                Calendar temp = Calendar.getInstance();
                temp.clear();
                temp.setTimeZone(TimeZone.getTimeZone("UTC"));
                temp.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH));
                values.put(Events.DTSTART, temp.getTimeInMillis());
                values.put(Events.DTEND, temp.getTimeInMillis() + 86400000);
                values.putNull(Events.DURATION);
                values.putNull(Events.RRULE);
                values.put(Events.ALL_DAY, 1);
                values.put(Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getID());
            } else {
                // Timed single events keep the real end time and the device's time zone.
                values.put(Events.ALL_DAY, 0);
                values.put(Events.DTEND, endCalendar.getTimeInMillis());
                values.putNull(Events.DURATION);
                values.putNull(Events.RRULE);
                values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            }
        }
        return values;
    }

    /**
     * Builds an app-store item from the form. Start and end become day numbers plus minute of day,
     * alarms up to five 'kind.minutes' strings, sounds a 'notification|alarm' key pair and
     * attendees 'new:' plus records. It also runs buildRepeatRule and, for count-ended rules,
     * replaces repeatCount in place.
     */
    private Elemento buildElemento(){
        Elemento nuevo = new Elemento();
        nuevo.asunto = "" + titleEdit.getText();
        nuevo.ubicacion = "" + locationEdit.getText();
        nuevo.descripcion = "" + descriptionEdit.getText();
        nuevo.tipo = typeSpinner.getSelectedItemPosition();
        nuevo.setInicioDias(CalendarUtils.daysSinceEpoch(startCalendar));
        nuevo.setInicioMins(CalendarUtils.minuteOfDay(startCalendar));
        // All-day items run from minute 0 of the start day to minute 0 of the next day; with the
        // end checkbox unchecked the end equals the start.
        if(allDayCheck.isChecked()){
            nuevo.setInicioMins(0);
            nuevo.setFinalDias(CalendarUtils.daysSinceEpoch(startCalendar)+1);
            nuevo.setFinalMins(0);
        }
        else if(finalCheckBox.isChecked()==false){
            nuevo.setFinalDias(CalendarUtils.daysSinceEpoch(startCalendar));
            nuevo.setFinalMins(CalendarUtils.minuteOfDay(startCalendar));
        }
        else{
            nuevo.setFinalDias(CalendarUtils.daysSinceEpoch(endCalendar));
            nuevo.setFinalMins(CalendarUtils.minuteOfDay(endCalendar));
        }
        if(colorText.getText().equals("-1"))
            nuevo.setColor(defaultColor);
        else
        nuevo.setColor(Integer.valueOf(colorText.getText().toString()));
        String participantes = "new:";
        // Only visible attendee views are written; a removed attendee's view is hidden, and child
        // i matches attendees[i].
        for(int i=0;i<attendees.size();i++){
            if(attendeesLayout.getChildAt(i).getVisibility()== View.VISIBLE){
                participantes += attendees.get(i).toString() + ";";
            }
        }
        nuevo.setParticipantes(participantes);
        nuevo.setIcon(""+iconText.getText());
        // Five slots filled in row order; slots with no row stay empty strings, which loadAlarms
        // skips.
        String[] alarmas = new String[]{"", "", "", "", ""};
        for(int i=0;i < alarmsLayout.getChildCount(); i++){
            RelativeLayout temp = (RelativeLayout) alarmsLayout.getChildAt(i);
            Spinner tiempo = (Spinner) temp.findViewById(R.id.idTiempo);
            Spinner tipoNotificacion = (Spinner) temp.findViewById(R.id.idTipoNotificacion);

            int cantidad = ((DurationLabel) tiempo.getSelectedItem()).minutes;
            // Method entry 0 is written as 'N', entry 2 as 'P' and entry 1 as 'A'; a 45-minute row
            // on entry 2 becomes 'P.45'.
            if(tipoNotificacion.getSelectedItemPosition()==0)
                alarmas[i] = "N."+cantidad;
            else if(tipoNotificacion.getSelectedItemPosition()==2){
                alarmas[i] = "P."+cantidad;
            }
            else
                alarmas[i] = "A."+cantidad;
        }
        nuevo.setAlarmas(alarmas[0]);
        nuevo.setAlarmas2(alarmas[1]);
        nuevo.setAlarmas3(alarmas[2]);
        nuevo.setAlarmas4(alarmas[3]);
        nuevo.setAlarmas5(alarmas[4]);
        // Notification and alarm sound keys are joined with '|'; loadElemento splits them again.
        nuevo.setSound(notifSoundKeyText.getText() + "|" + alarmSoundKeyText.getText());
        // Refreshes repeatRule, repeatStart and repeatEnd from the spinners before they are copied
        // into the item.
        buildRepeatRule(startCalendar, endCalendar);
        nuevo.setRepeticiones(repeatRule);
        nuevo.setInicioReps(repeatStart);
        nuevo.setFinalReps(repeatEnd);

        // Count-ended rules replace repeatCount with what CalendarUtils.dayOfNthOccurrence
        // computes from the count, rule, rule value, start and interval; loadElemento later reads
        // numReps back as a day number.
        if(repeatMode == 1)
            repeatCount = -1;
        if(repeatMode == 2){
            repeatCount = CalendarUtils.dayOfNthOccurrence(repeatCount, repeatRule, repeatStart, startCalendar, parseCount(everyNumberEdit.getText() + ""));
        }
        nuevo.setNumReps(repeatCount);
        // custom2 holds the priority position; custom1 holds the birth year text, or '0' when none
        // is picked, for type 3, the task state position for type 6, and is empty otherwise.
        nuevo.custom2 = taskPrioritySpinner.getSelectedItemPosition() + "";
        if(typeSpinner.getSelectedItemPosition() == 3){
            nuevo.custom1 = birthYearSpinner.getSelectedItemPosition()!=0? Integer.valueOf(birthYearSpinner.getSelectedItem().toString())+"": 0 + "";
        }
        else if(typeSpinner.getSelectedItemPosition() == 6){
            nuevo.custom1 = taskStateSpinner.getSelectedItemPosition() + "";
        }
        else
            nuevo.custom1 = "";
        return nuevo;
    }

    /**
     * Looks up every view and fragment, wires their listeners, then fills the spinners, so
     * selections made when the adapters are set reach the listeners. The weekly and monthly repeat
     * fragments are found by tag and must already be in the layout.
     */
    protected void bindViews(){
        finalCheckBox = (CheckBox)findViewById(R.id.idCheckFinal);
        everyLayout = (LinearLayout)findViewById(R.id.idEvery);
        everyText = (TextView)findViewById(R.id.idEveryText);
        everyNameText = (TextView)findViewById(R.id.idEveryName);
        everyNumberEdit = (EditText)findViewById(R.id.idEveryNumber);
        startDayEdit = (EditText)findViewById(R.id.idDiaInicio);
        startTimeEdit = (EditText)findViewById(R.id.idHoraInicio);
        endDayEdit = (EditText)findViewById(R.id.idDiaFinal);
        endTimeEdit = (EditText)findViewById(R.id.idHoraFinal);
        titleEdit = (EditText)findViewById(R.id.idAsunto);
        accountSpinner = (Spinner)findViewById(R.id.idAccount);
        typeSpinner = (Spinner)findViewById(R.id.idTipo);
        repeatSpinner = (Spinner)findViewById(R.id.idRepeticiones);
        birthYearSpinner = (Spinner)findViewById(R.id.idCumple);
        endTypeSpinner = (Spinner)findViewById(R.id.idTipoRepeticiones);
        taskPrioritySpinner = (Spinner)findViewById(R.id.idTask1);
        taskStateSpinner= (Spinner)findViewById(R.id.idTask2);
        taskContainer = (LinearLayout)findViewById(R.id.idTaskContainer);
        monthlyFragment = (RepMes) getSupportFragmentManager().findFragmentByTag("fragmentmes");
        weeklyFragment = (RepSemana) getSupportFragmentManager().findFragmentByTag("fragmentsemana");
        descriptionEdit = (EditText)findViewById(R.id.idDescripcion);
        locationEdit = (EditText)findViewById(R.id.idUbicacion);
        addAlarmText = (TextView)findViewById(R.id.idAddAlarmas);
        alarmsLayout = (LinearLayout)findViewById(R.id.idAlarmas);
        alarmLayout = (LinearLayout) findViewById(R.id.idAlarmaLayout);
        alarmSoundNameText = (TextView) findViewById(R.id.idAlarm2);
        alarmSoundKeyText = (TextView) findViewById(R.id.idAlarm3);

        notificationLayout = (LinearLayout) findViewById(R.id.idNotificacionLayout);

        notifSoundNameText = (TextView) findViewById(R.id.idNotif2);
        notifSoundKeyText = (TextView) findViewById(R.id.idNotif3);

        attendeesLayout = (LinearLayout)findViewById(R.id.idParticipantes);
        addAttendeesText = (TextView)findViewById(R.id.idAddParticipantes);
        everyLayout = (LinearLayout)findViewById(R.id.idEvery);
        textEnd = (TextView)findViewById(R.id.idTextEnd);

        colorLayout = (RelativeLayout)findViewById(R.id.idColor);
        colorText = (TextView)findViewById(R.id.txtColor);
        iconLayout = (RelativeLayout)findViewById(R.id.idIcon);
        iconText = (TextView)findViewById(R.id.txtIcon);
        typeLayout = (LinearLayout) findViewById(R.id.caleTipo);

        allDayCheck = (CheckBox) findViewById(R.id.idAllDay);

        // All-day hides both time fields and the end controls. When unchecked, the end checkbox
        // comes back only for the app store; provider calendars get INVISIBLE, which keeps its
        // space.
        allDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    endTimeEdit.setVisibility(View.GONE);
                    startTimeEdit.setVisibility(View.GONE);
                    finalCheckBox.setVisibility(View.GONE);
                    endDayEdit.setVisibility(View.GONE);
                    textEnd.setVisibility(View.GONE);
                } else {
                    textEnd.setVisibility(View.VISIBLE);
                    startTimeEdit.setVisibility(View.VISIBLE);
                    endTimeEdit.setVisibility(View.VISIBLE);
                    if (accountSpinner.getSelectedItemPosition() == 0) {
                        finalCheckBox.setVisibility(View.VISIBLE);

                    } else {
                        finalCheckBox.setVisibility(View.INVISIBLE);
                    }
                    endDayEdit.setVisibility(View.VISIBLE);
                }
            }
        });

        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Any account change checks the end checkbox, which through its own listener
                // enables the end fields.
                finalCheckBox.setChecked(true);
                // For new items the color view is redrawn for the new account, and alarm rows are
                // cleared when the choice moves between the app store and a provider calendar,
                // since the two row kinds use different method lists; lastAccountPosition records
                // which side was last chosen.
                if (mode == 0) {
                    setEventColor(Integer.valueOf("" + colorText.getText()));
                    if (lastAccountPosition == 0 && pos > 0) {
                        lastAccountPosition = pos;
                        alarmsLayout.removeAllViews();
                        updateAddAlarmVisibility();
                    }
                    if (lastAccountPosition > 0 && pos == 0) {
                        lastAccountPosition = pos;
                        alarmsLayout.removeAllViews();
                        updateAddAlarmVisibility();
                    }
                }
                // Type, icon, alarm sound and notification sound apply to the app store only.
                if (pos == 0) {
                    typeLayout.setVisibility(View.VISIBLE);
                    iconLayout.setVisibility(View.VISIBLE);
                    if (allDayCheck.isChecked())
                        finalCheckBox.setVisibility(View.GONE);
                    else
                        finalCheckBox.setVisibility(View.VISIBLE);
                    alarmLayout.setVisibility(View.VISIBLE);
                    notificationLayout.setVisibility(View.VISIBLE);
                } else {
                    typeLayout.setVisibility(View.GONE);
                    iconLayout.setVisibility(View.GONE);
                    if (allDayCheck.isChecked())
                        finalCheckBox.setVisibility(View.GONE);
                    else
                        finalCheckBox.setVisibility(View.INVISIBLE);
                    alarmLayout.setVisibility(View.GONE);
                    notificationLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        colorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For provider calendars the picker starts on that calendar's color, taken from
                // calendarColors at position - 1.
                final ColorPickerDialog picker = new ColorPickerDialog();
                if (accountSpinner.getSelectedItemPosition()>0) {
                    picker.setColor(calendarColors.get(accountSpinner.getSelectedItemPosition() - 1));
                }
                picker.setOnColorClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // The adapter item holds the color as an integer in text form, which
                        // setEventColor stores.
                        String color = ((ColorAdapter) adapterView.getAdapter()).getItem(position).toString();
                        setEventColor(Integer.valueOf(color));
                        picker.dismiss();
                    }
                });
                picker.show(EditActivity.this);
            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Type 3 shows the birth year spinner. Type 6 is a task that cannot repeat: the
                // repeat spinner is reset to 0 and locked, and the task spinners appear.
                if (pos == 3)
                    birthYearSpinner.setVisibility(View.VISIBLE);
                else
                    birthYearSpinner.setVisibility(View.GONE);
                if (pos == 6) {
                    repeatSpinner.setSelection(0);
                    repeatSpinner.setEnabled(false);
                    taskContainer.setVisibility(View.VISIBLE);
                } else {
                    repeatSpinner.setEnabled(true);
                    taskContainer.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        everyNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the interval labels in step with the typed number.
                refreshInterval();
            }
        });

        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Position 0 means no repeat and hides the end and interval controls; position 2
                // shows the weekly day picker and 3 the monthly one.
                if (pos == 0) {
                    endTypeSpinner.setVisibility(View.GONE);
                    everyLayout.setVisibility(View.GONE);
                } else {
                    everyLayout.setVisibility(View.VISIBLE);
                    endTypeSpinner.setVisibility(View.VISIBLE);
                }
                refreshInterval();
                if (pos == 2)
                    weeklyFragment.setContainerVisible(true);
                else
                    weeklyFragment.setContainerVisible(false);
                if(pos==3)
                    monthlyFragment.setContainerVisible(true);
                else{
                    monthlyFragment.setContainerVisible(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        endTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Entry 2 asks for an occurrence count and entry 3 for an end date. Each result
                // replaces the adapter, whose entry 0 then shows the choice; going back to 0 keeps
                // the prompt entries from staying selected. Entry 1 goes back to no end.
                if (pos == 1) {
                    repeatMode = 1;
                    repeatCount = -1;
                    setupEndSpinnerDefault();
                }
                if(pos == 2){
                    // The activity, which implements onNumberSelected, is handed to the picker;
                    // that method replaces the end adapter and switches to count mode.
                    NumericPickerDialog picker = new NumericPickerDialog(EditActivity.this);
                    picker.show();
                    endTypeSpinner.setSelection(0,false);
                }
                // For an ArrayAdapter the item id equals the position, so this is entry 3. The
                // picked day's time fields come from the current time; setRepeatEndAdapter reads
                // only its date.
                if(id == 3){
                    final DatePickerDialog.Builder listener = new DatePickerDialog.Builder(){
                        @Override
                        public void onPositiveActionClicked(DialogFragment dialog){
                            DatePickerDialog picker = (DatePickerDialog)dialog.getDialog();
                            Calendar temp = Calendar.getInstance();
                            temp.set(picker.getYear(), picker.getMonth(), picker.getDay());
                            setRepeatEndAdapter(temp);
                            super.onPositiveActionClicked(dialog);
                        }
                        @Override
                        public void onNegativeActionClicked(DialogFragment dialog){
                            super.onNegativeActionClicked(dialog);
                        }
                    };
                    // The end-date picker opens on the item's start date.
                    listener.date(startCalendar.getTimeInMillis());
                    listener.positiveAction(getResources().getString(R.string.save_label)).negativeAction(getResources().getString(R.string.discard_label));
                    DialogFragment.newInstance(listener).show(getSupportFragmentManager(),null);
                    endTypeSpinner.setSelection(0,false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        finalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The end fields can be edited only while the end checkbox is checked;
                // buildElemento ignores them otherwise.
                endDayEdit.setEnabled(b);
                endTimeEdit.setEnabled(b);
            }
        });

        addAlarmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = LayoutInflater.from(EditActivity.this);
                RelativeLayout newView;
                // App-store rows get the three-entry method list, provider rows the full reminder
                // method list.
                if(accountSpinner.getSelectedItemPosition()==0) {
                    newView =  createAlarmRowWithCustom(inflater);
                }
                else{
                    newView = createAlarmRow(inflater);
                }
                addAlarmView(newView);
            }
        });

        addAttendeesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Request code 3001 is answered in onRequestPermissionsResult, which opens the
                    // picker once granted.
                    if(PermissionHelper.hasPermission(EditActivity.this, Manifest.permission.READ_CONTACTS)) {
                        openContactPicker();
                    }
                    else{
                        PermissionHelper.requestPermission(EditActivity.this, Manifest.permission.READ_CONTACTS, 3001);
                    }
            }
        });

        startDayEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A picked date goes through setStartDate, which moves the end by the same number
                // of days.
                final DatePickerDialog.Builder listener = new DatePickerDialog.Builder(){
                    @Override
                    public void onPositiveActionClicked(DialogFragment dialog){
                        DatePickerDialog picker = (DatePickerDialog)dialog.getDialog();
                        setStartDate(picker.getDay(), picker.getMonth(),picker.getYear());
                        super.onPositiveActionClicked(dialog);
                    }
                    @Override
                    public void onNegativeActionClicked(DialogFragment dialog){
                        super.onNegativeActionClicked(dialog);
                    }
                };
                listener.date(startCalendar.getTimeInMillis());
                listener.positiveAction(getResources().getString(R.string.save_label)).negativeAction(getResources().getString(R.string.discard_label));
                DialogFragment.newInstance(listener).show(getSupportFragmentManager(),null);
            }
        });
        startTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStartTimePicker();
            }
        });
        endDayEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setEndDate rejects a date that is not after the start and shows a message
                // instead.
                final DatePickerDialog.Builder listener = new DatePickerDialog.Builder(){
                    @Override
                    public void onPositiveActionClicked(DialogFragment dialog){
                        DatePickerDialog picker = (DatePickerDialog)dialog.getDialog();
                        setEndDate(picker.getDay(), picker.getMonth(),picker.getYear());
                        super.onPositiveActionClicked(dialog);
                    }
                    @Override
                    public void onNegativeActionClicked(DialogFragment dialog){
                        super.onNegativeActionClicked(dialog);
                    }
                };
                listener.date(endCalendar.getTimeInMillis());
                listener.positiveAction(getResources().getString(R.string.save_label)).negativeAction(getResources().getString(R.string.discard_label));
                DialogFragment.newInstance(listener).show(getSupportFragmentManager(),null);
            }
        });
        endTimeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEndTimePicker();
            }
        });
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type 1 asks for a notification sound and type 2 for an alarm sound, passing the
                // current key; onSoundSelected, the listener method this class implements, applies
                // the choice.
                SoundPickerDialog fragment = new SoundPickerDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                bundle.putString("current", notifSoundKeyText.getText().toString());
                fragment.setArguments(bundle);
                fragment.show(getSupportFragmentManager(), "notificacion");
            }
        });
        alarmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundPickerDialog fragment = new SoundPickerDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                bundle.putString("current", alarmSoundKeyText.getText().toString());
                fragment.setArguments(bundle);
                fragment.show(getSupportFragmentManager(), "alarma");
            }
        });
        setupAccountSpinner();
        setupTypeSpinners();
        setupRepeatSpinner();
        setupYearSpinner();

    }

    /**
     * Stores the color as decimal text in colorText and redraws colorLayout. -1 means no own
     * color: for a provider calendar the calendar's color is drawn while colorText stays '-1'; for
     * the app store a random color is drawn and its value replaces '-1'.
     */
    public void setEventColor(int newcolor){
        colorText.setText(""+newcolor);
        colorLayout.removeAllViews();
        ColorAdapter adapter = new ColorAdapter(this);
        iconLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        if(newcolor==-1){
            if(accountSpinner.getSelectedItemPosition()>0){
                int color = calendarColors.get(accountSpinner.getSelectedItemPosition()-1);
                colorLayout.addView(adapter.createViewForColor(color, colorLayout));
            }
            else{
                int randomOne = adapter.randomColor(22);
                colorLayout.addView(adapter.createViewForColorSelected(randomOne, colorLayout));
                colorText.setText(""+randomOne);
            }
        }
        else{
            colorLayout.addView(adapter.createViewForColorSelected(newcolor, colorLayout));

        }
    }

    /**
     * Maps a sound key to a label and stores both, for type 1 in the notification views and for
     * any other type in the alarm views. An empty key is the app default, 'null' means no sound,
     * the system default URI for that type gets the system label, and any other key is looked up
     * by ringtone title.
     */
    @Override
    public void onSoundSelected(int type, String key){
        Uri soundUri = Uri.parse(key);
        String sonido;
        if(key.length()==0){
            sonido = getResources().getString(R.string.calephant_default);
            key = "";
        }
        else if (key.contentEquals("null")) {
            sonido = getResources().getString(R.string.no_sound);
            key = "null";
        } else if (key.equals(RingtoneManager.getDefaultUri(type == 1 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM).toString())) {
            sonido = getResources().getString(R.string.system_default);
        } else {
            sonido = getRingtoneName(type, soundUri);
        }
        if (type == 1) {
            notifSoundNameText.setText(sonido);
            notifSoundKeyText.setText(key);
        } else {
            alarmSoundNameText.setText(sonido);
            alarmSoundKeyText.setText(key);
        }
    }

    /**
     * Writes attendees and reminders for a provider event whose row already exists. Old attendee
     * and reminder rows under eventID are deleted, the calendar's account is added as organizer
     * when there are attendees, then each visible attendee and each alarm row is inserted.
     */
    protected void saveAttendeesAndAlarms(long eventID){
        // remove old attendees first
        ContentValues values = new ContentValues();
        int deleted=0;
        // Each pass deletes every attendee row that matches the event id; the loop runs once per
        // entry in attendees.
        for(int j=0;j<attendees.size();j++) {
            deleted += getContentResolver().delete(
                    Attendees.CONTENT_URI,
                    Attendees.EVENT_ID + "=" + eventID,
                    null);
        }

        if (attendees.size() > 0) {
            values = new ContentValues();
            // The organizer email is the calendar's account name at account position - 1.
            values.put(Attendees.ATTENDEE_EMAIL, accountNames.get(accountSpinner.getSelectedItemPosition()-1));
            values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
            values.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
            values.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
            values.put(Attendees.EVENT_ID, eventID);
            Uri attendeeUri = getContentResolver().insert(Attendees.CONTENT_URI, values);
        }
        for (int i = 0; i < attendees.size(); i++) {
            // Hidden views mark removed attendees; child i matches attendees[i].
            if (attendeesLayout.getChildAt(i).getVisibility() == View.VISIBLE) {
                values = new ContentValues();
                values.put(Attendees.ATTENDEE_EMAIL, "" + attendees.get(i).email);
                values.put(Attendees.ATTENDEE_NAME, "" + attendees.get(i).name);
                values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
                values.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_NONE);
                values.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_OPTIONAL);
                values.put(Attendees.EVENT_ID, eventID);
                Uri attendeeUri = getContentResolver().insert(Attendees.CONTENT_URI, values);
            }
        }
        deleted=0;
        // remove old alarms
        for(int j=0;j<alarmRecords.size();j++) {
            deleted += getContentResolver().delete(
                    Reminders.CONTENT_URI,
                    Reminders.EVENT_ID + "=" + eventID,
                    null);
        }
        Log.d("removed: "+eventID, "alarmas:  "+deleted);
        for(int i=0;i < alarmsLayout.getChildCount(); i++){
            RelativeLayout temp = (RelativeLayout) alarmsLayout.getChildAt(i);
            Spinner tiempo = (Spinner) temp.findViewById(R.id.idTiempo);
            Spinner tipoNotificacion = (Spinner) temp.findViewById(R.id.idTipoNotificacion);
            int cantidad = ((DurationLabel)tiempo.getSelectedItem()).minutes;
            // The reminder method is the spinner position plus 1, the reverse of loadAlarmRecords
            // selecting method - 1.
            int tipo = tipoNotificacion.getSelectedItemPosition() + 1;

            values = new ContentValues();
            values.put(Reminders.EVENT_ID, eventID);
            values.put(Reminders.METHOD, tipo);
            values.put(Reminders.MINUTES, cantidad);
            Uri uri = getContentResolver().insert(Reminders.CONTENT_URI, values);
        }
    }

    void setDateText(TextView tv, Calendar calendar){
        tv.setText(dateFormatter.formatShortWeekdayDate(calendar));
    }

    /**
     * Fills the form from an item. Times come from day numbers and minutes through
     * setCalendarTime, and an item running from minute 0 of one day to minute 0 of the next is
     * shown as all-day. Provider items (non-empty accountType) load alarms and attendees from the
     * provider; app-store items read them from the item's own fields. The repeat spinners are set
     * last from the rule text.
     */
    public void loadElemento(Elemento datos){
        titleEdit.setText("" + datos.asunto);
        titleEdit.setSelection(titleEdit.getText().length());
        colorValue = datos.getColor();
        // The split limit -1 keeps empty keys, so 'null|' gives 'null' and ''. A value of length 1
        // or less, such as '|', is not applied.
        if(datos.sound.length()>1){
            String[] alarmas = datos.sound.split("\\|", -1);
            Log.d("load", "lenght" + datos.sound);
            Log.d("load1", "1: " + alarmas[0] + " 2: " + alarmas[1]);
            onSoundSelected(1, alarmas[0]);
            onSoundSelected(2, alarmas[1]);
        }
        setCalendarTime(startCalendar, datos.getInicioDias(), datos.getInicioMins());
        setCalendarTime(endCalendar, datos.getFinalDias(), datos.getFinalMins());
        setDateText(startDayEdit, startCalendar);
        setDateText(endDayEdit, endCalendar);
        setTimeText(startTimeEdit, startCalendar);
        setTimeText(endTimeEdit, endCalendar);

        // Start day 500 minute 0 with end day 501 minute 0 checks all-day.
        if((datos.inicioDias == datos.finalDias-1) && datos.finalMins == 0 && datos.inicioMins == 0){
            allDayCheck.setChecked(true);
        }

        monthlyFragment.setCalendar(startCalendar);
        weeklyFragment.setCalendar(startCalendar);

        locationEdit.setText("" + datos.ubicacion);
        descriptionEdit.setText("" + datos.descripcion);
        typeSpinner.setSelection(datos.getTipo(), false);
        // Stored custom fields are matched with contains: priority '1' selects important, and
        // state '1' or '2' selects cancelled or done.
        if (datos.custom2.contains("1"))
            taskPrioritySpinner.setSelection(1, false);
        if (datos.getTipo() == 6) {
            if (datos.custom1.contains("1"))
                taskStateSpinner.setSelection(1, false);
            else if (datos.custom1.contains("2"))
                taskStateSpinner.setSelection(2, false);
        }
        if (datos.getTipo() == 3) {
            // Finds the stored year text in the year list; position 0 is the prompt, so only a
            // real year is selected.
            int year = ((ArrayAdapter<String>) birthYearSpinner.getAdapter()).getPosition(datos.custom1);
            if (year > 0)
                birthYearSpinner.setSelection(year, false);
        }
        if (datos.accountType.length() > 0) {
            AccountsProvider provider = new AccountsProvider();
            // accountTypes holds each calendar's owner account; the matching index plus 1 is
            // selected because position 0 is the app store, and with several matches the last one
            // wins.
            for (int i = 0; i < accountNames.size(); i++) {
                if (accountTypes.get(i).equalsIgnoreCase(datos.accountType)) {
                    accountSpinner.setSelection(i + 1);
                }
            }
            setEventColor(datos.color);
            // These flags and the id are read from currentElemento, the item passed in for
            // editing.
            if (currentElemento.hasAlarm) {
                alarmRecords = provider.getAlarms(this, currentElemento.id);
                loadAlarmRecords();
            }
            if (currentElemento.hasAtendee) {
                attendees = provider.getAttendees(this, currentElemento.id);
                addAttendeeViews();
            }
        } else {
            // The icon is stored by name and shown by its index in IconAdapter.
            IconAdapter iconer = new IconAdapter(this);
            setIcon(iconer.getIconIndex(datos.getIcon()));
            setEventColor(datos.color);
            loadAlarms(datos);
            attendees = readAttendees(datos);
            addAttendeeViews();
        }
        if (datos.getRepeticiones().length() == 0) {
            setupEndSpinnerDefault();
        } else {
            // day numbers count from 1 January 1973
            Calendar finish = Calendar.getInstance();
            finish.clear();
            finish.set(1973, Calendar.JANUARY, 1);
            finish.add(Calendar.DAY_OF_YEAR, datos.getNumReps());
            everyLayout.setVisibility(View.VISIBLE);
            endTypeSpinner.setVisibility(View.VISIBLE);
            // Rule names map back to repeat positions: EVERYDAY 1, DAYOFWEEK and LISTOFWEEK 2,
            // WEEKOFMONTH and DAYOFMONTH 3, anything else 4. LISTOFWEEK and WEEKOFMONTH also
            // restore the fragment's selection from inicioReps.
            if (datos.getRepeticiones().contains("EVERYDAY"))
                repeatSpinner.setSelection(1, false);
            else if (datos.getRepeticiones().contains("DAYOFWEEK"))
                repeatSpinner.setSelection(2, false);
            else if (datos.getRepeticiones().contains("LISTOFWEEK")) {
                repeatSpinner.setSelection(2, false);
                weeklyFragment.selectDays(datos.getInicioReps());
            } else if (datos.getRepeticiones().contains("WEEKOFMONTH")) {
                repeatSpinner.setSelection(3, false);
                monthlyFragment.selectNthWeekday(datos.getInicioReps());
            } else if (datos.getRepeticiones().contains("DAYOFMONTH"))
                repeatSpinner.setSelection(3, false);
            else
                repeatSpinner.setSelection(4, false);
            // The interval follows a '.', so 'EVERYDAY.3' gives 3.
            repeatInterval = parseInterval(datos.getRepeticiones());
            if (repeatInterval > 1)
                everyNumberEdit.setText("" + repeatInterval);
            // numReps below 1 means the series has no end.
            if (datos.getNumReps() < 1) {
                setupEndSpinnerDefault();
                repeatMode = 1;
            } else {
                // A '+' marks a count-ended rule: countRecurrences gets the day after the stored
                // end day, the rule, rule value, start day and interval, and its result is shown
                // through onNumberSelected. Otherwise the end day is shown as a date.
                if (datos.getRepeticiones().contains("+")) {
                    int fijarCount = CalendarUtils.countRecurrences(CalendarUtils.daysSinceEpoch(finish)+1, datos.getRepeticiones(),
                            datos.getInicioReps(), datos.getInicioDias(), repeatInterval);
                    onNumberSelected(fijarCount);
                    repeatMode = 2;
                } else {
                    setRepeatEndAdapter(finish);
                    repeatMode = 3;
                }
            }
        }
    }

    void showToast(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the chosen end date in entry 0 of the end spinner, followed by the forever, count and
     * date prompts. It switches to date mode, keeps the day number in repeatCount and prepares
     * untilDate for the provider RRULE.
     */
    public void setRepeatEndAdapter(Calendar until){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        String date = getResources().getString(R.string.recurrence_end_date,dateFormatter.formatWeekdayDate(until));
        String forever = getResources().getString(R.string.recurrence_end_continously);
        String count = getResources().getString(R.string.recurrence_end_count_label);
        String end = getResources().getString(R.string.recurrence_end_date_label);
        adapter.add(date);
        adapter.add(forever);
        adapter.add(count);
        adapter.add(end);
        repeatMode = 3;
        repeatCount = CalendarUtils.daysSinceEpoch(until);
        Time time = new Time();
        // The end of that day, so that its own occurrence stays in the series.
        time.set(59, 59, 23, until.get(Calendar.DAY_OF_MONTH), until.get(Calendar.MONTH), until.get(Calendar.YEAR));
        time.normalize(false);
        // format2445 writes the compact date-time form that RRULE UNTIL takes.
        untilDate = time.format2445();
        endTypeSpinner.setAdapter(adapter);
    }

    /**
     * Sets a calendar to a stored day number and minute of day, counted from the fixed base day.
     * MINUTE takes the whole minute of day and the lenient calendar carries it over, so 630
     * becomes 10:30 and a negative value moves into the previous day; clear() leaves seconds at
     * zero.
     */
    public void setCalendarTime(Calendar calendar, int days, int minutes){
        calendar.clear();
        calendar.set(1973, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.MINUTE, minutes);
    }

    /**
     * Builds the app's own repeat text from the repeat spinner: EVERYDAY, the weekly or monthly
     * fragment's type, or YEAR, then '+' when ended by count and '.N' for an interval above 1.
     * Weekly and monthly rules take repeatStart from the fragment, yearly rules store day of month
     * and month. Yearly, by count, every 2 gives 'YEAR+.2'.
     */
    void buildRepeatRule(Calendar inicio, Calendar fin){
        if (repeatSpinner.getSelectedItemId() == 1)
            repeatRule = "EVERYDAY";
        else if (repeatSpinner.getSelectedItemId() == 2) {
            repeatRule = weeklyFragment.getRepeatType();
            repeatStart = weeklyFragment.getWeekValue();
            repeatEnd = -1;
        } else if (repeatSpinner.getSelectedItemId() == 3) {
            repeatRule = monthlyFragment.getRepeatType();
            repeatStart = monthlyFragment.getRepeatValue();
            repeatEnd = -1;
        } else if (repeatSpinner.getSelectedItemId() == 4) {
            repeatRule = "YEAR";
            repeatStart = inicio.get(Calendar.DAY_OF_MONTH);
            repeatEnd = inicio.get(Calendar.MONTH);
        } else
            repeatRule = "";
        if (repeatMode == 2 && repeatSpinner.getSelectedItemPosition() > 0)
            repeatRule += "+";
        if (repeatSpinner.getSelectedItemPosition() > 0) {
            int intervalRepeat = 1;
            if (everyNumberEdit.getText().length() == 0)
                intervalRepeat = 1;
            else
                intervalRepeat = Integer.valueOf(everyNumberEdit.getText() + "");
            if (intervalRepeat > 1)
                repeatRule += "." + intervalRepeat;
        }
    }

    /**
     * Empty text counts as 1; any other text must parse as an integer.
     */
    int parseCount(String count){
        if(count.length()==0)
            return 1;
        return Integer.valueOf(count);
    }

    /**
     * Builds an app-store alarm row: a time spinner of the preset minutes from R.array.not_tiempo
     * plus a final 'Custom...' entry, and a method spinner of three entries that buildElemento
     * writes as 'N', 'A' and 'P'. The row is inflated against alarmsLayout without being attached;
     * addAlarmView attaches it.
     */
    RelativeLayout createAlarmRowWithCustom(LayoutInflater inflater){
        RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.alarma, alarmsLayout, false);
        ImageView imageButton = (ImageView) row.findViewById(R.id.idBorrar);
        final Spinner tiempo = (Spinner) row.findViewById(R.id.idTiempo);
        Spinner tipoNotificacion = (Spinner) row.findViewById(R.id.idTipoNotificacion);
        final ArrayAdapter<DurationLabel> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        int[] tiempos = getResources().getIntArray(R.array.not_tiempo);
        for (int tiempo1 : tiempos) {
            adapter.add(DurationLabel.formatMinutes(this, tiempo1));
        }
        adapter.add(new DurationLabel("Custom...", 0));
        tiempo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing the last entry opens CustomTimeDialog for this spinner.
                if (adapter.getCount() == i + 1) {
                    CustomTimeDialog dialog = new CustomTimeDialog();
                    dialog.setSpinner(tiempo);
                    dialog.show(getSupportFragmentManager(), "timenotif");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        String[] array = getResources().getStringArray(R.array.reminder_methods_labels);
        String message = getResources().getString(R.string.preferences_alerts_popup_title);
        // Reminder labels 0 and 3, then the popup title, give positions 0, 1 and 2.
        String[] tipos = new String[]{array[0], array[3], message};
        ArrayAdapter<String> methodAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, tipos);
        methodAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        tipoNotificacion.setAdapter(methodAdapter);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        tiempo.setAdapter(adapter);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete icon's parent is the row and the row's parent is alarmsLayout; after
                // removal the add link shows again if the count is below the limit.
                LinearLayout vwParentRow = (LinearLayout)((View)view.getParent()).getParent();
                vwParentRow.removeView((View) view.getParent());
                updateAddAlarmVisibility();
            }
        });
        return row;
    }
    /**
     * Reads a contact into a PipeRecord with id -1: the display name from the first row of c, then
     * the first phone number and first email stored for that contact id. An empty cursor gives a
     * record with empty fields; a failure reading c gives an empty name, and a failure in the
     * phone or email lookups keeps what was read so far.
     */
    PipeRecord readContact(Cursor c){
        String nombre = "";
        String email = "";
        String numero = "";
        long contactId;
        try{
            int idIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

            if (c.getCount() <= 0) {
                return new PipeRecord(-1L, nombre, email, numero);
            }
            c.moveToFirst();
            contactId = c.getLong(idIndex);
            nombre = c.getString(nameIndex);
        }
        catch(Exception ex){
            CalendarUtils.showMessage(this, "editactivity", "atendeeOutside", "" + ex.getMessage());
            ex.printStackTrace();
            return new PipeRecord(-1L, "", email, numero);
        }
        try{
            // Get all phone numbers.
            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
            phones.moveToFirst();
            if(phones.getCount()>0) {
                // 'data1' is the column holding the number in phone rows and the address in email
                // rows.
                numero = phones.getString(phones.getColumnIndex("data1"));
            }
            phones.close();
            Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId,null, null);
            emails.moveToFirst();
            if(emails.getCount()>0) {
                email = emails.getString(emails.getColumnIndex("data1"));
            }
            emails.close();
        }
        catch(Exception ex){
            try {
                CalendarUtils.showMessage(this, "editactivity", "atendee", "" + ex.getMessage());
                ex.printStackTrace();
            } catch (Exception e2) {
                   CalendarUtils.showMessage(this, "editactivity", "atendeeOutside", "" + e2.getMessage());
                e2.printStackTrace();
            }
        }
        return new PipeRecord(-1L,nombre,email,numero);
    }

    /**
     * Type 1 looks in notification sounds, anything else in alarm sounds. A URI not in the list
     * gives position -1, the read throws, and an empty name is returned.
     */
    String getRingtoneName(int type, Uri uri){
        RingtoneManager manager = new RingtoneManager(this);
        if(type == 1) {
            manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        }
        else {
            manager.setType(RingtoneManager.TYPE_ALARM);
        }
        Cursor rCursor = null;
        String name="";
        try {
            rCursor = manager.getCursor();
            rCursor.moveToPosition(manager.getRingtonePosition(uri));
            name = rCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        } catch (Exception e) {
            e.printStackTrace();
            CalendarUtils.showMessage(this, "editacctivity", "getname", e.getMessage() + "");
        }
        return name;
    }

    /**
     * Same conversion as setCalendarTime, on a new Calendar; onCreate uses it for a new item's
     * end.
     */
    public Calendar makeDate(int days, int mins){
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(1973, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.MINUTE, mins);
        return calendar;
    }

    /**
     * Opens the system contact list; the pick comes back to onActivityResult with request code 1.
     */
    void openContactPicker(){
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            startActivityForResult(contactPickerIntent, 1);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("Can't load list of contacts");
        }
    }

    /**
     * Shows icon number icono and makes it clickable to choose another, which calls setIcon again.
     * iconText keeps the icon's name, or empty text for icon 0; buildElemento saves that text.
     */
    public void setIcon(int icono){
        iconLayout.removeAllViews();
        IconAdapter adapter  = new IconAdapter(this);
        View child = adapter.createIconView(icono, iconLayout);
        iconLayout.addView(child);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final IconPickerDialog picker = new IconPickerDialog(EditActivity.this);
                picker.setOnIconClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        setIcon(position);
                        picker.dismiss();
                    }
                });
                picker.show();
            }
        });
        if(icono==0){
            iconText.setText("");
        }
        else {
            iconText.setText("" + adapter.getIconName(icono).toString());
        }
    }

    /**
     * Applies the hour and minute to the end day only when the result is after the start;
     * otherwise the end is kept and a message is shown. Seconds are set to 0.
     */
    public void setEndTime(int hour, int minute){
        Calendar temp = (Calendar) endCalendar.clone();
        temp.set(Calendar.HOUR_OF_DAY, hour);
        temp.set(Calendar.MINUTE, minute);
        temp.set(Calendar.SECOND, 0);
        if(temp.after(startCalendar)){
            endCalendar.set(Calendar.HOUR_OF_DAY, hour);
            endCalendar.set(Calendar.MINUTE, minute);
            endCalendar.set(Calendar.SECOND,0);
            setTimeText(endTimeEdit, endCalendar);
        }
        else{
            showToast(getResources().getString(R.string.event_cant_finish));
        }
    }

    /**
     * Moves the start to a new date and the end by the same number of days, keeping the length.
     * Moving from day 100 to 103 gives diffDays -3, so an end on day 101 goes to 104; only the
     * date changes, so diffMins is normally 0. The repeat fragments get the new start.
     */
    public void setStartDate(int day, int month,int year){
        Calendar temp = (Calendar) startCalendar.clone();
        temp.set(year, month, day);
        int diffDays = CalendarUtils.daysSinceEpoch(startCalendar) - CalendarUtils.daysSinceEpoch(temp);
        int diffMins = CalendarUtils.minuteOfDay(startCalendar)-CalendarUtils.minuteOfDay(temp);
        startCalendar.set(year, month, day);
        setCalendarTime(endCalendar, CalendarUtils.daysSinceEpoch(endCalendar) - diffDays, CalendarUtils.minuteOfDay(endCalendar) - diffMins);
        setDateText(startDayEdit, startCalendar);
        setDateText(endDayEdit, endCalendar);
        monthlyFragment.setCalendar(startCalendar);
        weeklyFragment.setCalendar(startCalendar);
    }

    void setTimeText(TextView tv, Calendar calendar){
        tv.setText(""+dateFormatter.formatHour(calendar));
    }

    /**
     * Returns the number after the first '.', or 1 when there is none: 'YEAR+.2' gives 2 and
     * 'EVERYDAY' gives 1.
     */
    int parseInterval(String count){
        String[] repeats = count.split("\\.");
        if(repeats.length==1)
            return 1;
        else
            return parseCount(repeats[1]);
    }

    /**
     * Position 0 is no repeat, followed by the frequency names with only the first letter upper
     * case; the rest of the class reads positions 1 to 4 as daily, weekly, monthly and yearly. The
     * previous position is selected again on the new adapter.
     */
    void setupRepeatSpinner(){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        adapter.add(getResources().getString(R.string.does_not_repeat));
        String[] freq = getResources().getStringArray(R.array.recurrence_freq);
        for (String aFreq : freq) {
            adapter.add(Character.toUpperCase(aFreq.charAt(0))
                    + aFreq.substring(1).toLowerCase());
        }
        int op = repeatSpinner.getSelectedItemPosition();
        repeatSpinner.setAdapter(adapter);
        repeatSpinner.setSelection(op, false);
    }

    /**
     * Last account position the account listener saw for a new item, used to tell when the choice
     * crosses between the app store (0) and a provider calendar.
     */
    int lastAccountPosition = 0;
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data){
        if(resultCode == RESULT_OK){
            if(reqCode == 1){
                String id = data.getData().getLastPathSegment();
                String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
                Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + " = ?" , new String[]{""+id}, null);
                if (c != null) {
                    try {
                        PipeRecord record = readContact(c);
                        attendees.add(record);
                        addAttendeeView(record.name);
                        c.close();
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Locale is reapplied after each configuration change.
        CalendarUtils.applyLocale(this);
    }
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Sets up the screen and chooses between new and edit. A new item takes its start from the
        // 'dias' and 'mins' extras with an end one hour later; an edit takes the 'elemento' extra
        // and the 'edicion' mode, locks the account spinner and prepares the series parts.
        // loadElemento then fills the form from originalElemento.
        super.onCreate(savedInstanceState);

        // The receiver is unregistered in onDestroy.
        registerReceiver(finishReceiver,new IntentFilter("com.valtaren.calephant.accessdenied"));

        setContentView(R.layout.nuevo_elemento2);

        calendarUtils = new CalendarUtils();
        elementoRepository = ((AppClass) getApplicationContext()).getStore();

        // A full purchase allows five alarm rows instead of three.
        if (CalephantLicense.isFullAppPurchased(this)) {
            maxAlarms = 5;
        }
        dateFormatter = new DateFormatter(this);
        adLayout = (RelativeLayout) findViewById(R.id.viewPubli);
        bindViews();
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.nuevo);
        // Save action. New items go to the app store through buildElemento or to the provider
        // through buildContentValues; edits follow editMode as prepared by prepareEditRecurrence
        // or prepareEditSeries. Each branch that saves closes the screen.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mode == 0) {
                    if (accountSpinner.getSelectedItemPosition() == 0) {
                        Elemento e = buildElemento();
                        elementoRepository.insertEvent(e);
                        finish();
                    } else {
                        // Without write permission the request is made and nothing is saved;
                        // request 3002 has no branch in onRequestPermissionsResult, so saving
                        // waits for another tap.
                        if(!PermissionHelper.hasPermission(EditActivity.this, Manifest.permission.WRITE_CALENDAR)) {
                            PermissionHelper.requestPermission(EditActivity.this, Manifest.permission.WRITE_CALENDAR, 3002);
                            return true;
                        }
                        ContentResolver cr = getContentResolver();
                        ContentValues values = buildContentValues();
                        // calendarIds, like the other account lists, is indexed by spinner
                        // position - 1.
                        values.put(Events.CALENDAR_ID, calendarIds.get(accountSpinner.getSelectedItemPosition() - 1));
                        // Overrides the attendee flag set by buildContentValues.
                        values.put(Events.HAS_ATTENDEE_DATA, 1);
                        values.put(Events.STATUS, Events.STATUS_CONFIRMED);
                        AccountsProvider provider = new AccountsProvider();
                        String ownerAccount = "" + accountTypes.get(accountSpinner.getSelectedItemPosition() - 1);
                        // Only a warning; the event is still inserted.
                        if (provider.getVisibleCalendars(EditActivity.this).contains(ownerAccount) == false) {
                            showToast("You added an event in a hidden calendar!");
                        }

                        Uri eventUri = cr.insert(Events.CONTENT_URI, values);
                        if (eventUri != null) {
                            // The new event id is the last path segment of the returned URI;
                            // attendees and reminders are written against it.
                            long eventID = Long.parseLong(eventUri.getLastPathSegment());

                            saveAttendeesAndAlarms(eventID);

                        }
                        finish();
                    }
                } else {
                    if (accountSpinner.getSelectedItemPosition() == 0) {
                        Elemento e = buildElemento();
                        if (editMode == 0) {
                            // editMode 0: the old series is cut before this day and deleted if
                            // that leaves it ending before it starts; the edited occurrence is
                            // saved alone, then seriesAfter is added unless it also starts after
                            // its end, with numReps -1 meaning no end. Editing a first occurrence
                            // on day 200 sets seriesBefore's end to 199, below its start of 200,
                            // so it is deleted.
                            if (seriesBefore.getInicioDias() > seriesBefore.getNumReps()) {
                                elementoRepository.deleteEvent(seriesBefore.getId());
                            } else {
                                elementoRepository.updateEvent(seriesBefore, seriesBefore.getId());
                            }
                            elementoRepository.insertEvent(e);
                            if (seriesAfter.getInicioDias() > seriesAfter.getNumReps() && seriesAfter.getNumReps() != -1)
                            {}
                            else
                                elementoRepository.insertEvent(seriesAfter);
                        } else if (editMode == 2) {
                            // Whole-series edit: the stored item is replaced under its original
                            // id.
                            elementoRepository.updateEvent(e, originalElemento.getId());
                        } else {
                            // From this occurrence on: the old series is cut before this day and
                            // the edited item is saved as a new series.
                            if (seriesBefore.getInicioDias() > seriesBefore.getNumReps()) {
                                elementoRepository.deleteEvent(seriesBefore.getId());
                            } else {
                                elementoRepository.updateEvent(seriesBefore, seriesBefore.getId());
                            }
                            elementoRepository.insertEvent(e);
                        }
                        finish();
                    } else {
                        if(!PermissionHelper.hasPermission(EditActivity.this, Manifest.permission.WRITE_CALENDAR)) {
                            PermissionHelper.requestPermission(EditActivity.this, Manifest.permission.WRITE_CALENDAR, 3002);
                            return true;
                        }
                        ContentValues values;
                        if (editMode == 0) {
                            // EventUpdater.deleteEventInstance is called with option 0 for this
                            // instance, then the edited data is inserted as a new event with its
                            // attendees and reminders.
                            EventUpdater.deleteEventInstance(EditActivity.this, currentElemento, 0);
                            values = buildContentValues();
                            values.put(Events.CALENDAR_ID, calendarIds.get(accountSpinner.getSelectedItemPosition() - 1));
                            Uri.Builder builder = Events.CONTENT_URI.buildUpon();
                            Uri uri = getContentResolver().insert(builder.build(), values);
                            if (uri != null) {
                                long eventID = Long.parseLong(uri.getLastPathSegment());
                                saveAttendeesAndAlarms(eventID);
                            }
                        } else if (editMode == 2) {
                            // Whole series: the event row is updated in place by id and its
                            // attendees and reminders are rewritten.
                            values = buildContentValues();
                            Uri.Builder builder = Events.CONTENT_URI.buildUpon();
                            ContentUris.appendId(builder, currentElemento.id);
                            getContentResolver().update(builder.build(), values, null, null);
                            saveAttendeesAndAlarms(currentElemento.id);
                        } else {
                            // Same steps as editMode 0 but with option 1 passed to
                            // deleteEventInstance.
                            EventUpdater.deleteEventInstance(EditActivity.this, currentElemento, 1);
                            values = buildContentValues();
                            values.put(Events.CALENDAR_ID, calendarIds.get(accountSpinner.getSelectedItemPosition() - 1));
                            Uri.Builder builder = Events.CONTENT_URI.buildUpon();
                            Uri uri = getContentResolver().insert(builder.build(), values);
                            if (uri != null) {
                                long eventID = Long.parseLong(uri.getLastPathSegment());
                                saveAttendeesAndAlarms(eventID);
                            }

                        }
                        finish();
                    }
                }
                return true;
            }
        });
        if (CalephantLicense.hasAnyLicense(this)) {
        }

        // Both start at the current time; loadElemento later sets them from originalElemento.
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        Intent intent = getIntent();
        Bundle datos = intent.getExtras();
        originalElemento = null;
        if (datos != null) {
            mode = datos.getInt("nuevo", 0);
            if (mode == 0) {
                toolbar.setTitle(R.string.new_event_dialog_label);
                startDays = datos.getInt("dias");
                startMins = datos.getInt("mins");
                if (startMins==-1) {
                    startMins = CalendarUtils.minuteOfDay(startCalendar);
                }
                // A 'mins' value of 1410 (23:30) gives an end on the next day at minute 30.
                endCalendar = makeDate(startDays, startMins);
                endCalendar.add(Calendar.HOUR_OF_DAY, 1);
                originalElemento = new Elemento();
                originalElemento.inicioDias = startDays;
                originalElemento.inicioMins = startMins;
                originalElemento.finalDias = CalendarUtils.daysSinceEpoch(endCalendar);
                originalElemento.finalMins = CalendarUtils.minuteOfDay(endCalendar);
            } else {
                toolbar.setTitle(R.string.event_edit);
                editMode = datos.getInt("edicion", 0);
                accountSpinner.setEnabled(false);
                currentElemento = (Elemento) datos.getSerializable("elemento");
                // Provider events, which have a non-empty accountType, use prepareEditSeries;
                // app-store items use prepareEditRecurrence.
                if (currentElemento.accountType.length() > 0) {
                    prepareEditSeries(editMode);
                    originalElemento = currentElemento;
                } else {
                    prepareEditRecurrence(editMode);
                    originalElemento = currentElemento;
                }

            }
        }
        loadElemento(originalElemento);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering can throw if the receiver is not registered; the error is only
            // printed.
            unregisterReceiver(finishReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("perm", "result");
        // Only request 3001 (contacts) is handled: a grant opens the picker, a refusal shows a
        // message.
        switch (requestCode) {
            case 3001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("perm", "true");
                    openContactPicker();
                } else {
                    Log.d("perm", "false");
                    Toast.makeText(getApplicationContext(), "Need Read Contacts permission", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onNumberSelected(int number) {
        // Receives an occurrence count: entry 0 of a new end adapter shows it with the plural
        // text, count mode is set and repeatCount holds the count.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        String count = getResources().getQuantityString(R.plurals.recurrence_end_count, number, number);
        String forever = getResources().getString(R.string.recurrence_end_continously);
        String counter = getResources().getString(R.string.recurrence_end_count_label);
        String end = getResources().getString(R.string.recurrence_end_date_label);
        adapter.add(count);
        adapter.add(forever);
        adapter.add(counter);
        adapter.add(end);
        repeatMode = 2;
        repeatCount = number;
        endTypeSpinner.setAdapter(adapter);
    }

    void addAttendeeView(String nombre){
        // Adds an attendee row with the given label. Its delete icon only hides the row, so index
        // alignment with attendees holds and hidden rows are skipped when saving.
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View attendeeLayout = vi.inflate(R.layout.contacto, null);
        TextView tvAtendee = (TextView)attendeeLayout.findViewById(R.id.idNombre);
        ImageView ivDelete = (ImageView)attendeeLayout.findViewById(R.id.idBorrar);
        tvAtendee.setText(""+nombre);
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attendeeLayout.setVisibility(View.GONE);
            }
        });
        attendeesLayout.addView(attendeeLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checks the app lock each time the screen starts and starts error logging; onStop locks
        // when leaving and stops logging.
        PasswordHelper.checkLockOnStart(this);
        ErrorLogger.init(this);
        ErrorLogger.start(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PasswordHelper.lockIfLeavingApp(this);
        ErrorLogger.stop(this);
    }

    void setupYearSpinner(){
        // Position 0 is the prompt, followed by years from the current one down to the loop's
        // lower limit, so position 1 is the current year.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        String choose = getResources().getString(R.string.year_of_birth);
        adapter.add(choose);
        for (int i = year; i > 1899; i--) {
            adapter.add("" + i);
        }
        birthYearSpinner.setAdapter(adapter);
    }
    ContentValues originalValues, editedValues;
    /**
     * Prepares an app-store edit from the stored item. Action 0 splits the series around the
     * edited occurrence into seriesBefore and seriesAfter. Action 1 only
     * cuts the series before it, and action 2 edits the stored series itself.
     */
    public void prepareEditRecurrence(int action){
        // The stored series is reloaded by id, while currentElemento keeps the tapped occurrence's
        // own days.
        Elemento prototipo = elementoRepository.getEventById(currentElemento.getId());
        int initial = currentElemento.getInicioDias();
        if(action==0){
            seriesBefore = Elemento.fromElemento(prototipo);
            // The earlier part ends the day before this occurrence, stored as a day number in
            // numReps.
            seriesBefore.setNumReps(currentElemento.getInicioDias()-1);
            // The edited occurrence is saved with no rule and no end.
            currentElemento.setRepeticiones("");
            currentElemento.setNumReps(-1);
            seriesAfter = Elemento.fromElemento(prototipo);
            int interval = parseInterval(prototipo.getRepeticiones());



            // seriesAfter starts at the next occurrence after this one and keeps the original
            // length: EVERYDAY adds the interval in days, DAYOFWEEK adds interval weeks.
            if (seriesAfter.getRepeticiones().contains("EVERYDAY")) {
                seriesAfter.setInicioDias(currentElemento.getInicioDias() + (interval));
                seriesAfter.setFinalDias(currentElemento.getFinalDias() + (interval));
            } else if (seriesAfter.getRepeticiones().contains("DAYOFWEEK")) {
                seriesAfter.setInicioDias(currentElemento.getInicioDias() + (interval*7));
                seriesAfter.setFinalDias(currentElemento.getFinalDias() + (interval*7));
            } else if (seriesAfter.getRepeticiones().contains("LISTOFWEEK")) {
                int currentWeek = seriesAfter.getInicioReps();
                SparseBooleanArray weekdays = CalendarUtils.weekdaySet(currentWeek);
                Calendar actual = new GregorianCalendar(1973, Calendar.JANUARY, 1);
                actual.add(Calendar.DAY_OF_YEAR, currentElemento.getInicioDias());
                int current;
                int dayweek = 0;
                boolean yaPaso = false;
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 and the scan starts the day after this
                // occurrence. On a Tuesday (3) with Monday (2) and Thursday (5) chosen, 5 is found
                // and the next start is that week's Thursday.
                current = actual.get(Calendar.DAY_OF_WEEK) + 1;
                // first selected weekday later in the same week
                while (current < 8) {
                    if (weekdays.get(current) && !(yaPaso)) {
                        dayweek = current;
                        yaPaso = true;
                    }
                    current++;


                }
                // No later weekday this week: move interval weeks on and use the lowest chosen
                // weekday, since SparseBooleanArray keeps its keys in ascending order. From a
                // Friday with Monday and Thursday chosen and interval 1, that is the following
                // Monday.
                if (yaPaso == false) {
                    actual.add(Calendar.WEEK_OF_YEAR, interval);
                    actual.set(Calendar.DAY_OF_WEEK, weekdays.keyAt(0));
                } else {
                    actual.set(Calendar.DAY_OF_WEEK, dayweek);
                }
                seriesAfter.setInicioDias(CalendarUtils.daysSinceEpoch(actual));
                seriesAfter.setFinalDias(seriesAfter.getInicioDias() + (currentElemento.getFinalDias() - currentElemento.getInicioDias()));
            } else if (seriesAfter.getRepeticiones().contains("WEEKOFMONTH")) {
                Calendar next = new GregorianCalendar(1973, Calendar.JANUARY, 1);
                next.add(Calendar.DAY_OF_YEAR, currentElemento.getInicioDias());
                int nth = seriesAfter.getInicioReps();
                // Position 5 means the last such weekday of the month, which DAY_OF_WEEK_IN_MONTH
                // takes as -1.
                if (nth == 5) {
                    nth = -1;
                }
                // Moves interval months ahead and keeps the same nth weekday; with nth 2 and
                // interval 1 a second-Tuesday series goes to the second Tuesday of the next month.
                int weekday = next.get(Calendar.DAY_OF_WEEK);
                next.add(Calendar.MONTH, interval);
                next.set(Calendar.DAY_OF_WEEK, weekday);
                next.set(Calendar.DAY_OF_WEEK_IN_MONTH, nth);
                seriesAfter.setInicioDias(CalendarUtils.daysSinceEpoch(next));
                seriesAfter.setFinalDias(seriesAfter.getInicioDias() + (currentElemento.getFinalDias() - currentElemento.getInicioDias()));

            } else if (seriesAfter.getRepeticiones().contains("DAYOFMONTH")) {

                Calendar primerCalendario = Calendar.getInstance();
                primerCalendario.clear();
                primerCalendario.set(1973,Calendar.JANUARY,1);
                primerCalendario.add(Calendar.DAY_OF_YEAR,initial);
                int day = primerCalendario.get(Calendar.DAY_OF_MONTH);
                int month = primerCalendario.get(Calendar.MONTH);
                int year = primerCalendario.get(Calendar.YEAR);
                boolean listo = false;
                // Steps interval months at a time until a month has this day: from the 31st with
                // interval 1, a 30-day month rolls the date over, so the month after is tried.
                int i = interval;
                // skip months that do not have this day
                while (listo == false) {
                    primerCalendario.set(year, month + i, day);
                    if (primerCalendario.get(Calendar.DAY_OF_MONTH) == day) {
                        listo = true;
                    } else {
                        i = i + interval;
                    }
                }
                seriesAfter.setInicioDias(CalendarUtils.daysSinceEpoch(primerCalendario));
                seriesAfter.setFinalDias(seriesAfter.getInicioDias() + (currentElemento.getFinalDias() - currentElemento.getInicioDias()));




            } else if (seriesAfter.getRepeticiones().contains("YEAR")) {
                Calendar primerCalendario = Calendar.getInstance();
                primerCalendario.clear();
                primerCalendario.set(1973,Calendar.JANUARY,1);
                primerCalendario.add(Calendar.DAY_OF_YEAR,initial);
                int day = primerCalendario.get(Calendar.DAY_OF_MONTH);
                int month = primerCalendario.get(Calendar.MONTH);
                int year = primerCalendario.get(Calendar.YEAR);
                boolean listo = false;
                // A leap-day start is tried interval years at a time until a year has that date.
                int i = interval;
                // skip years that do not have this day
                while (listo == false) {
                    primerCalendario.set(year + i, month, day);
                    if (primerCalendario.get(Calendar.DAY_OF_MONTH) == day) {
                        listo = true;
                    } else {
                        i = i + interval;
                    }
                }
                seriesAfter.setInicioDias(CalendarUtils.daysSinceEpoch(primerCalendario));
                seriesAfter.setFinalDias(seriesAfter.getInicioDias() + (currentElemento.getFinalDias() - currentElemento.getInicioDias()));


            }
        }
        // Action 2 edits the stored series, so the form shows the series rather than the
        // occurrence.
        if(action==2){
            currentElemento = prototipo;
        }
        if(action==1) {
            seriesBefore = Elemento.fromElemento(prototipo);
            seriesBefore.setNumReps(currentElemento.getInicioDias()-1);
        }

    }

    /**
     * The type list comes from R.array.lista_tipos. Priority has normal (0) and important (1);
     * task state has pending (0), cancelled (1) and done (2), the positions loadElemento and
     * buildElemento use.
     */
    void setupTypeSpinners(){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        String[] tipos = getResources().getStringArray(R.array.lista_tipos);
        for (String tipo : tipos) {
            adapter.add(tipo);
        }
        typeSpinner.setAdapter(adapter);

        ArrayList<String> priorities = new ArrayList<>();
        ArrayList<String> states = new ArrayList<>();
        priorities.add(getResources().getString(R.string.normal));
        priorities.add(getResources().getString(R.string.important));
        states.add(getResources().getString(R.string.taskpending));
        states.add(getResources().getString(R.string.taskcancelled));
        states.add(getResources().getString(R.string.taskdone));

        ArrayAdapter<String> priorityAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        priorityAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        stateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        for (int i = 0; i < priorities.size(); i++) {
            priorityAdapter.add(priorities.get(i));
        }
        for (int i = 0; i < states.size(); i++) {
            stateAdapter.add(states.get(i));
        }
        taskPrioritySpinner.setAdapter(priorityAdapter);
        taskStateSpinner.setAdapter(stateAdapter);
    }
    /**
     * Parallel lists with one entry per writable provider calendar; spinner position p maps to
     * index p - 1.
     */
    ArrayList<Integer> calendarIds = new ArrayList<>();
    ArrayList<String> accountNames = new ArrayList<>();
    ArrayList<String> accountTypes = new ArrayList<>();
    ArrayList<Integer> calendarColors = new ArrayList<>();
    /**
     * Position 0 is always the app's own store, and writable provider calendars follow in cursor
     * order. The provider is read only when the is_post_api_14 flag is set; otherwise the spinner
     * is hidden. A failure is logged and keeps the entries read so far.
     */
    protected void setupAccountSpinner(){

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        adapter.add("Calephant calendar");
        if(getResources().getBoolean(R.bool.is_post_api_14)){

            try {
                Cursor c = getContentResolver().query(Calendars.CONTENT_URI, null, null, null, null);
                calendarIds.clear();
                accountNames.clear();
                calendarColors.clear();
                if (c != null) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        int calID = c.getInt(c.getColumnIndex("_id"));
                        String calendarType = c.getString(c.getColumnIndex(Calendars.OWNER_ACCOUNT));
                        String accountName = c.getString(c.getColumnIndex(Calendars.ACCOUNT_NAME));
                        String calendarName = c.getString(c.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));
                        int level = c.getInt(c.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL));
                        int color = c.getInt(c.getColumnIndex(Calendars.CALENDAR_COLOR));
                        String remindMax = c.getString(c.getColumnIndex(Calendars.MAX_REMINDERS));
                        String allowedReminders = c.getString(c.getColumnIndex(Calendars.ALLOWED_REMINDERS));
                        // only calendars the user can write to
                        if (level >= Calendars.CAL_ACCESS_CONTRIBUTOR) {
                            calendarIds.add(calID);
                            accountNames.add(accountName);
                            calendarColors.add(color);
                            accountTypes.add(calendarType);
                            adapter.add(calendarName);
                        }
                        c.moveToNext();
                    }
                    c.close();
                }
            } catch (Exception ex) {
                ErrorLogger.logError(this, "editactivity", "loadaccounts", ex.getMessage() + "");
            }
        }
        else{
            accountSpinner.setVisibility(View.GONE);
        }
        accountSpinner.setAdapter(adapter);

    }

    /**
     * Prepares an edit of a provider event. Action 0 edits one instance and drops its rule from
     * the form; action 2 moves the form to the start of the whole series, taken from DTSTART,
     * keeping the instance's length; action 1 only records the stored values.
     */
    public void prepareEditSeries(int action){
        AccountsProvider provider = new AccountsProvider();
        ContentValues eventValues = provider.queryEventValues(this, currentElemento.id);

        Calendar newStart = Calendar.getInstance();
        Calendar newFinish = Calendar.getInstance();
        setCalendarTime(newStart, currentElemento.getInicioDias(), currentElemento.getInicioMins());
        setCalendarTime(newFinish, currentElemento.getFinalDias(), currentElemento.getFinalMins());
        if(action == 0){
            originalValues = eventValues;
            currentElemento.setRepeticiones("");
            currentElemento.setNumReps(-1);
            editedValues = eventValues;
        }
        if(action == 2) {
            Calendar seriesStart = Calendar.getInstance();
            Calendar seriesEnd = Calendar.getInstance();
            // DTSTART is the start of the whole series in milliseconds.
            seriesStart.setTimeInMillis(eventValues.getAsLong(Events.DTSTART));
            if (currentElemento.allDay == 1) {
                // all-day instances are stored in UTC
                int tz = seriesEnd.get(Calendar.ZONE_OFFSET);
                tz += seriesEnd.get(Calendar.DST_OFFSET);
                seriesStart.add(Calendar.MILLISECOND, -tz);
            }
            seriesEnd.setTimeInMillis(seriesStart.getTimeInMillis());
            // End is the series start plus the instance's own length.
            seriesEnd.add(Calendar.MILLISECOND,(int)(newFinish.getTimeInMillis() - newStart.getTimeInMillis()));
            currentElemento.inicioDias = CalendarUtils.daysSinceEpoch(seriesStart);
            currentElemento.inicioMins = CalendarUtils.minuteOfDay(seriesStart);
            currentElemento.finalDias = CalendarUtils.daysSinceEpoch(seriesEnd);
            currentElemento.finalMins = CalendarUtils.minuteOfDay(seriesEnd);
        }
        if (action == 1) {
            originalValues = eventValues;
        }

    }

    /**
     * Same limit check as addAlarmView, run after rows are removed.
     */
    private void updateAddAlarmVisibility() {
        if (alarmsLayout.getChildCount() >= maxAlarms) {
            addAlarmText.setVisibility(View.GONE);
        } else {
            addAlarmText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds provider alarm rows from alarmRecords. Minutes are matched to a preset or inserted
     * before 'Custom...', the method spinner is set to method - 1, and each row is tagged with its
     * reminder id.
     */
    private void loadAlarmRecords(){
        for(int i=0;i<alarmRecords.size();i++){
            LayoutInflater inflater = LayoutInflater.from(this);
            RelativeLayout newView = createAlarmRow(inflater);
            Spinner tiempo = (Spinner) newView.findViewById(R.id.idTiempo);
            Spinner tipoNotificacion = (Spinner) newView.findViewById(R.id.idTipoNotificacion);
            int method = alarmRecords.get(i).method;
            int cantidad = alarmRecords.get(i).minutes;
            Boolean found = false;
            int posicion = 0;
            for(int j =0; j < tiempo.getAdapter().getCount() && !found;j++){
                if(((DurationLabel)tiempo.getItemAtPosition(j)).minutes == cantidad){
                    found = true;
                    posicion = j;
                }
            }
            if(found){
                tiempo.setSelection(posicion);
            }
            else{
                ((ArrayAdapter) tiempo.getAdapter()).insert(DurationLabel.formatMinutes(this, cantidad), tiempo.getCount() - 1);
                tiempo.setSelection(tiempo.getAdapter().getCount() - 2);
            }
            newView.setTag(alarmRecords.get(i).id);
            tipoNotificacion.setSelection(method-1);
            addAlarmView(newView);
        }

    }

    /**
     * Parts of a split app-store series made by prepareEditRecurrence and saved by the edit branch
     * of the save action.
     */
    Elemento seriesBefore, seriesAfter;

    /**
     * Formats dates and hours in the form; set in onCreate before bindViews runs.
     */
    DateFormatter dateFormatter;

    /**
     * Entry 0 shows the no-end text as the current choice and entry 1 repeats it as a selectable
     * option; entries 2 and 3 prompt for a count or a date. repeatMode is left as it is.
     */
    void setupEndSpinnerDefault(){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        String future = getResources().getString(R.string.recurrence_end_continously);
        String forever = getResources().getString(R.string.recurrence_end_continously);
        String counter = getResources().getString(R.string.recurrence_end_count_label);
        String end = getResources().getString(R.string.recurrence_end_date_label);
        adapter.add(future);
        adapter.add(forever);
        adapter.add(counter);
        adapter.add(end);
        endTypeSpinner.setAdapter(adapter);
    }

    void refreshInterval(){
        // Empty interval text counts as 1.
        int value = 1;
        if(everyNumberEdit.getText().length()!=0)
            value = Integer.valueOf(everyNumberEdit.getText().toString());
        updateIntervalLabels(value);
    }

    /**
     * Splits the plural interval text around the number into the words before and after the number
     * field; if the text were 'Every 3 weeks', 'Every ' goes before and ' weeks' after. Position 0
     * leaves the labels unchanged.
     */
    void updateIntervalLabels(int value){
        int op = repeatSpinner.getSelectedItemPosition();
        String base;
        String[] arr;
        if(op ==1){
            base = getResources().getQuantityString(R.plurals.recurrence_interval_daily, value, value);
            arr = base.split(""+value);
            everyText.setText(""+arr[0]);
            if(arr.length>1){
                everyNameText.setText(""+arr[1]);
            }
            else{
                everyNameText.setText("");
            }
        }
        if(op ==2){
            base = getResources().getQuantityString(R.plurals.recurrence_interval_weekly, value, value);
            arr = base.split(""+value);
            everyText.setText(""+arr[0]);
            if(arr.length>1){
                everyNameText.setText(""+arr[1]);
            }
            else{
                everyNameText.setText("");
            }
        }

        if(op ==3){
            base = getResources().getQuantityString(R.plurals.recurrence_interval_monthly, value, value);
            arr = base.split(""+value);
            everyText.setText(""+arr[0]);
            if(arr.length>1){
                everyNameText.setText(""+arr[1]);
            }
            else{
                everyNameText.setText("");
            }
        }
        if(op ==4){
            base = getResources().getQuantityString(R.plurals.recurrence_interval_yearly, value, value);
            arr = base.split(""+value);
            everyText.setText(""+arr[0]);
            if(arr.length>1){
                everyNameText.setText(""+arr[1]);
            }
            else{
                everyNameText.setText("");
            }
        }
    }
    void showEndTimePicker(){
        // A stored hour-picker setting of 0 uses the app's own time picker; any other value uses
        // the library dialog, opened on the current end time. Both end in setEndTime.
        if(WidgetPrefs.getHourPicker(this)==0){
            final com.valtaren.widgets.TimePickerDialog picker = new com.valtaren.widgets.TimePickerDialog(this);
            picker.setOnAcceptListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setEndTime(picker.getHour(), picker.getMinute());
                    picker.dismiss();
                }
            });
            picker.show();
        }
        else{
            final com.rey.material.app.TimePickerDialog.Builder builder = new com.rey.material.app.TimePickerDialog.Builder(){
                @Override
                public void onPositiveActionClicked(DialogFragment dialog) {
                    com.rey.material.app.TimePickerDialog picker = (com.rey.material.app.TimePickerDialog)dialog.getDialog();
                    setEndTime(picker.getHour(), picker.getMinute());
                    super.onPositiveActionClicked(dialog);
                }
                @Override
                public void onNegativeActionClicked(DialogFragment dialog) {
                    super.onNegativeActionClicked(dialog);
                }
            };
            builder.hour(endCalendar.get(Calendar.HOUR_OF_DAY));
            builder.minute(endCalendar.get(Calendar.MINUTE));
            builder.positiveAction(getResources().getString(R.string.save_label)).negativeAction(getResources().getString(R.string.discard_label));
            DialogFragment.newInstance(builder).show(getSupportFragmentManager(),null);
        }
    }

    void showStartTimePicker(){
        // Same picker choice as showEndTimePicker, ending in setStartTime.
        if(WidgetPrefs.getHourPicker(this)==0){
            final com.valtaren.widgets.TimePickerDialog picker = new com.valtaren.widgets.TimePickerDialog(this);
            picker.setOnAcceptListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setStartTime(picker.getHour(), picker.getMinute());
                    picker.dismiss();
                }
            });
            picker.show();
        }
        else{
            final com.rey.material.app.TimePickerDialog.Builder builder = new com.rey.material.app.TimePickerDialog.Builder(){
                @Override
                public void onPositiveActionClicked(DialogFragment dialog) {
                    com.rey.material.app.TimePickerDialog picker = (com.rey.material.app.TimePickerDialog)dialog.getDialog();
                    setStartTime(picker.getHour(), picker.getMinute());
                    super.onPositiveActionClicked(dialog);
                }

                @Override
                public void onNegativeActionClicked(DialogFragment dialog) {super.onNegativeActionClicked(dialog); }
            };
            builder.hour(startCalendar.get(Calendar.HOUR_OF_DAY));
            builder.minute(startCalendar.get(Calendar.MINUTE));
            builder.positiveAction(getResources().getString(R.string.save_label)).negativeAction(getResources().getString(R.string.discard_label));
            DialogFragment.newInstance(builder).show(getSupportFragmentManager(),null);
        }
    }
    public void setStartTime(int hour, int minute)
    {
        // Changes the start time and moves the end by the same minutes. From 10:00 to 11:30,
        // diffMins is 600 - 690 = -90, so an 11:00 end (660) becomes 750, that is 12:30. The date
        // does not change, so diffDays is 0, and setCalendarTime carries minutes past midnight
        // into the next day.
        Calendar temp = (Calendar) startCalendar.clone();
        temp.set(Calendar.HOUR_OF_DAY, hour);
        temp.set(Calendar.MINUTE, minute);
        temp.set(Calendar.SECOND, 0);
        int diffDays = CalendarUtils.daysSinceEpoch(startCalendar) - CalendarUtils.daysSinceEpoch(temp);
        int diffMins = CalendarUtils.minuteOfDay(startCalendar)-CalendarUtils.minuteOfDay(temp);
        startCalendar.set(Calendar.HOUR_OF_DAY, hour);
        startCalendar.set(Calendar.MINUTE, minute);
        startCalendar.set(Calendar.SECOND,0);
        setCalendarTime(endCalendar, CalendarUtils.daysSinceEpoch(endCalendar) - diffDays, CalendarUtils.minuteOfDay(endCalendar)-diffMins);
        setTimeText(startTimeEdit,startCalendar);
        setDateText(endDayEdit, endCalendar);
        setTimeText(endTimeEdit, endCalendar);
    }

    public void setEndDate(int day,int month, int year)
    {
        // The new date keeps the end's time and is accepted only if later than the start.
        Calendar temp = (Calendar) endCalendar.clone();
        temp.set(year,month,day);
        if(temp.after(startCalendar)){
            endCalendar.set(year,month,day);
            setDateText(endDayEdit, endCalendar);
        }
        else{
            showToast(getResources().getString(R.string.event_cant_finish));
        }
    }

    RelativeLayout createAlarmRow(LayoutInflater inflater){
        // Same row as createAlarmRowWithCustom but with the full reminder method list;
        // saveAttendeesAndAlarms writes the method as position + 1.
        RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.alarma, alarmsLayout, false);
        ImageView imageButton = (ImageView) row.findViewById(R.id.idBorrar);
        final Spinner tiempo = (Spinner) row.findViewById(R.id.idTiempo);
        Spinner tipoNotificacion = (Spinner) row.findViewById(R.id.idTipoNotificacion);
        final ArrayAdapter<DurationLabel> adapter = new ArrayAdapter<DurationLabel>(this, R.layout.simple_spinner_item);
        int[] tiempos = getResources().getIntArray(R.array.not_tiempo);
        for (int tiempo1 : tiempos) {
            adapter.add(DurationLabel.formatMinutes(this, tiempo1));
        }
        adapter.add(new DurationLabel("Custom...", 0));
        tiempo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(adapter.getCount() == i+1) {
                    CustomTimeDialog dialog = new CustomTimeDialog();
                    dialog.setSpinner(tiempo);
                    dialog.show(getSupportFragmentManager(), "timenotif");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        String[] array = getResources().getStringArray(R.array.reminder_methods_labels);
        ArrayAdapter<String> methodAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, array);
        methodAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        tipoNotificacion.setAdapter(methodAdapter);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        tiempo.setAdapter(adapter);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout vwParentRow = (LinearLayout)((View)view.getParent()).getParent();
                vwParentRow.removeView((View) view.getParent());
                updateAddAlarmVisibility();
            }
        });
        return row;
    }
}
