/*
 * Loads calendar events from the SQLite database for single days or day ranges, and writes,
 * soft-deletes and migrates them. Days are integer indexes counted from 1 January 1973. A day's
 * list joins three sources: stored one-off events, stored repeating events expanded to the
 * occurrences that cover that day, and events from the device's calendar accounts. Every write is
 * followed by the same steps: recompute alarms, broadcast a refresh, update widgets and schedule a
 * sync. All queries read the shared `database` field, and within this class only addMissingColumns
 * assigns it.
 */
package com.valtaren.calephant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.valtaren.calephant.EventosDbHelper.AlarmTable;
import com.valtaren.calephant.EventosDbHelper.BirthdayTable;
import com.valtaren.calephant.EventosDbHelper.EventTable;
import com.valtaren.calephant.util.AccountsProvider;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class EventRepository {
    /**
     * Used for settings lookups, resources, broadcasts, widget updates and reaching the
     * application object.
     */
    private Context context;
    /**
     * Instance helper used by rescheduleAlarms to get today's day index and the current minute of
     * the day.
     */
    CalendarUtils dateUtils = new CalendarUtils();
    /**
     * Supplies the comma-separated type list that callers who pass no types get, and the default
     * list used for alarms.
     */
    WidgetSettings settings = new WidgetSettings();

    private EventosDbHelper dbHelper;
    /**
     * Shared handle that every query, insert, update and delete here goes through; it must be open
     * before any of them run.
     */
    public SQLiteDatabase database;

    public EventRepository(Context context) {
        this.context = context;
        this.dbHelper = new EventosDbHelper(context);
    }

    /**
     * Uses the types enabled in the widget settings as the filter.
     */
    public SparseArray<ArrayList<Elemento>> getEventsBetween(int currentDay, int lastDay) {
        return getEventsBetween(currentDay, lastDay, settings.getEnabledTypesString(context));
    }

    /**
     * Returns one entry per day in the half-open range [currentDay, lastDay), keyed by day index;
     * it is empty when lastDay <= currentDay.
     */
    public SparseArray<ArrayList<Elemento>> getEventsBetween(int currentDay, int lastDay, String types) {
        SparseArray<ArrayList<Elemento>> elementos = new SparseArray<>();

        // Keys are appended in ascending order, which SparseArray.append handles without a
        // binary-search insert; each day runs its own full set of queries.
        for (int currentTempDay = currentDay; currentTempDay < lastDay; ++currentTempDay) {
            elementos.append(currentTempDay, getEventsForDay(currentTempDay, types));
        }

        return elementos;
    }

    /**
     * Uses the types enabled in the widget settings as the filter.
     */
    public ArrayList<Elemento> getEventsForDay(int currentDay) {
        return getEventsForDay(currentDay, settings.getEnabledTypesString(context));
    }

    /**
     * `types` is pasted into an SQL IN clause, so it must already be a valid comma-separated list
     * of type values.
     */
    public ArrayList<Elemento> getEventsForDay(int currentDay, String types) {
        ArrayList<Elemento> elementos = new ArrayList<>();

        // Selects non-deleted, non-repeating events whose start..end day span covers currentDay,
        // ordered by start day and then start minute.
        String query = "select * from " + EventTable.tableName + " where (" + EventTable.deleted + " = 0 " + " AND " + EventTable.start + "<=" + currentDay + " AND " + EventTable.end + ">=" + currentDay + " AND " + EventTable.repetitions + "='' " + " AND " + EventTable.type + " IN (" + types + ")) ORDER BY " + EventTable.start + " ASC, " + EventTable.startMinute + " ASC";

        Cursor cursor = this.database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Elemento elemento = Elemento.fromCursor(cursor);
            // Drops a multi-day event on its last day when it ends exactly at minute 0, because it
            // occupies none of that day. For example, an event from day 10 to day 11 ending at
            // 00:00 is listed for day 10 but not for day 11. A single-day event is always kept.
            if (!(elemento.getFinalDias() == currentDay && elemento.getFinalMins() == 0) || elemento.getInicioDias() == elemento.getFinalDias()) {
                elementos.add(elemento);
            }
            cursor.moveToNext();
        }
        cursor.close();

        // Look for repeating events.
        elementos.addAll(getRepeatingEventsForDay(currentDay, types));

        // look for new calendars.
        try {
            // Account calendars are read only when this resource flag is true. Any exception is
            // caught, so the day still returns its database events.
            if (this.context.getResources().getBoolean(R.bool.is_post_api_14)) {
                elementos.addAll(new AccountsProvider().getEventsForDay(this.context, currentDay));
            }
        } catch (Exception e) {
            // The empty string appended keeps the message non-null when the exception carries no
            // message.
            CalendarUtils.showMessage(this.context, "DataSource", "NewCalendars", e.getMessage() + "");
            e.printStackTrace();
        }

        // Merges the three sources into Elemento's natural order.
        Collections.sort(elementos);
        return elementos;
    }

    /**
     * Splits each day's list into multi-day and single-day events. Index 0 of the result holds the
     * multi-day map and index 1 the single-day map, both keyed like the input. On the first day
     * every multi-day event is kept, including one that began earlier. On later days a multi-day
     * event is kept only on the day it starts, so it appears once across the range.
     */
    public ArrayList<SparseArray<ArrayList<Elemento>>> partitionEvents(SparseArray<ArrayList<Elemento>> sparseArray) {


        ArrayList<SparseArray<ArrayList<Elemento>>> finalReturn = new ArrayList<>();

        SparseArray<ArrayList<Elemento>> SaMultidiaElementos = new SparseArray<>();
        SparseArray<ArrayList<Elemento>> SaUnidiaElementos = new SparseArray<>();

        for (int i = 0; i < sparseArray.size(); ++i) {

            ArrayList<Elemento> allElementos = sparseArray.valueAt(i);
            ArrayList<Elemento> multidiaElementos = new ArrayList<>();
            ArrayList<Elemento> unidiaElementos = new ArrayList<>();
            int key = sparseArray.keyAt(i);

            // The first day has the smallest key only when the input was built with ascending
            // keys, as getEventsBetween does.
            if (i == 0) {
                for (int j = 0; j < allElementos.size(); j++) {
                    Elemento elemento = allElementos.get(j);
                    if (elemento.inicioDias != elemento.finalDias) {
                        multidiaElementos.add(elemento);
                    } else {
                        unidiaElementos.add(elemento);
                    }
                }
            } else {
                for (int j = 0; j < allElementos.size(); j++) {
                    Elemento elemento = allElementos.get(j);
                    // A multi-day event that started before this key falls into neither list here,
                    // having already been placed on the first day or on its start day.
                    if (elemento.inicioDias == key && elemento.inicioDias != elemento.finalDias) {
                        multidiaElementos.add(elemento);
                    } else if (elemento.inicioDias == elemento.finalDias) {
                        unidiaElementos.add(elemento);
                    }
                }
            }
            // Every key gets both lists, even when they are empty.
            SaMultidiaElementos.append(key, multidiaElementos);
            SaUnidiaElementos.append(key, unidiaElementos);
        }

        finalReturn.add(SaMultidiaElementos);
        finalReturn.add(SaUnidiaElementos);

        return finalReturn;
    }

    /**
     * Walks every pending birthday row. When the row has a positive year, that year is written
     * into custom1 of its related event through updateEvent, which also triggers the refresh,
     * widget and sync steps. The row is then deleted whether or not an event was found.
     */
    public void processPendingEntries() {
        Cursor c = database.query(BirthdayTable.tableName, // Table name
                null, // Columns
                null, // Selections
                null, // Selection args
                null, // groupBy
                null, // having
                null); // sortBy
        c.moveToFirst();

        while (!c.isAfterLast()) {
            int year = c.getInt(c.getColumnIndex(BirthdayTable.year));
            long relId = c.getLong(c.getColumnIndex(BirthdayTable.relation));

            // A year of 0 or less carries nothing to copy, but the row is still removed below.
            if (year > 0) {
                Elemento ev = getEventById(relId);
                if (ev != null) {
                    ev.custom1 = year + "";
                    updateEvent(ev, relId);
                }
            }

            // Delete the row in the database
            deletePendingEntry(relId);

            c.moveToNext();
        }

        c.close();
    }

    /**
     * Removes every pending birthday row that points at this event id.
     */
    public void deletePendingEntry(long id) {
        database.delete(BirthdayTable.tableName, BirthdayTable.relation + " = " + id, null);
    }

    /**
     * A new event starts unsynced: an empty objectId (which deleteEvent later reads to choose a
     * hard delete), parseSync 0 and not deleted.
     */
    public void insertEvent(Elemento elemento) {
        ContentValues values = elemento.getContentValues();
        values.put(EventTable.objectId, "");
        values.put(EventTable.parseSync, 0);
        values.put(EventTable.deleted, 0);

        long newElementId = database.insert(EventosDbHelper.EventTable.tableName, // Table
                // name
                null, // null column hack
                values); // content values

        // Alarms are recomputed after the row exists, so the new event's reminders are included.
        notifyCreated(newElementId);
        // Broadcast the change.
        CalendarUtils.sendRefreshBroadcast(this.context);
        CalendarUtils.updateAllWidgets(this.context);

        // Schedule a sync.
        AppClass myApp = (AppClass) this.context.getApplicationContext();
        // Any Context reaching here must belong to an application whose class is AppClass, or the
        // cast throws.
        myApp.scheduleSync();
    }

    /**
     * Overwrites the stored row with the given event's values. If no row has this id, nothing is
     * written, but alarms, broadcasts, widgets and sync still run.
     */
    public void updateEvent(Elemento elemento, long id) {
        Elemento oldElemento = getEventById(id);
        if (oldElemento != null) {
            ContentValues values = elemento.getContentValues();
            // Keeps the stored objectId so the row stays linked to its synced copy, and marks it
            // for sync with parseSync 0.
            values.put(EventTable.objectId, oldElemento.objectId);
            values.put(EventTable.parseSync, 0);
            String strFilter = EventTable.id + " = " + id;
            database.update(EventTable.tableName, // Table name
                    values, // Values to update
                    strFilter, // WHERE condition
                    null); // WHERE args
        }
        notifyUpdated(id);
        // Broadcast the change.
        CalendarUtils.sendRefreshBroadcast(this.context);
        CalendarUtils.updateAllWidgets(this.context);

        // Schedule a sync.
        AppClass myApp = (AppClass) this.context.getApplicationContext();
        myApp.scheduleSync();
    }


    /**
     * First drops alarm rows of deleted events. It then recomputes today's alarms and inserts rows
     * only for events in either list, before asking the receiver to refresh.
     */
    public void rescheduleAlarms(ArrayList<Long> uids, ArrayList<Long> eliminados) {

        // Eliminar las alarmas de todos los elementos borrados.
        for (int i = 0; i < eliminados.size(); i++) {
            // One delete per deleted id. An id with no alarm rows just deletes nothing.
            String strFilter = AlarmTable.eventId + " = " + eliminados.get(i) + "";
            database.delete(AlarmTable.tableName, strFilter, null);
        }

        // Refrescar las alarmas de los elementos modificados.
        Calendar now = Calendar.getInstance();
        int today = dateUtils.daysSinceEpoch(now);
        int minuteOfDay = dateUtils.minuteOfDay(now);

        // getAlarmsForDay reads through the shared database, so deleted events, filtered out by
        // its day queries, produce no alarms here.
        ArrayList<EventRecord> alarms = getAlarmsForDay(today);
        for (int i = 0; i < alarms.size(); i++) {
            if (uids.contains(alarms.get(i).eventId)||eliminados.contains(alarms.get(i).eventId)) {
                EventRecord ev = alarms.get(i);
                // A reminder whose minute has already passed today is stored with status 1 and a
                // future one with status 0. For example, at minute 600, a reminder at minute 540
                // gets status 1.
                if (ev.startMinute < minuteOfDay) // Alarma previa.
                {
                    ev.status = 1;
                } else { // Alarma futura.
                    ev.status = 0;
                }

                database.insert(AlarmTable.tableName, // Table
                        // name
                        null, // null column hack
                        ev.toContentValues()); // content values
            }
        }

        AlarmReceiver.refreshAlarms(
                this.context
        );
    }

    // Devuelve el intervalo escrito tras el '.' de la cadena de repeticion, o 1.
    int parseRepeatInterval(String repeatString) {
        // Splits on a literal dot: "WEEK.3" yields 3, and "EVERYDAY" yields 1. A trailing dot
        // gives one part, because split drops trailing empty strings, so it also yields 1.
        String[] data = repeatString.split("\\.");
        if (data.length != 1) {
            // A non-numeric interval makes Integer.valueOf throw NumberFormatException.
            return parseIntOrDefault(data[1]);
        }
        return 1;
    }

    // Obtiene las alarmas que saltan en el dia indicado, de los eventos que empiezan en ese dia o en los tres siguientes.
    public ArrayList<EventRecord> getAlarmsForDay(int currentDay) {
        ArrayList<Elemento> dayEvents = new ArrayList<>();
        ArrayList<Elemento> auxElementos = new ArrayList<>();
        ArrayList<EventRecord> alarms = new ArrayList<>();

        // Each of the four look-ups keeps only events that start on the looked-up day, so each
        // event is counted once, on its start day.
        auxElementos = getEventsForDay(currentDay, settings.defaultTypes());
        for (int i = 0; i < auxElementos.size(); i++) {
            if (auxElementos.get(i).inicioDias == currentDay) {
                dayEvents.add(auxElementos.get(i));
            }

        }
        auxElementos.clear();
        auxElementos = getEventsForDay(currentDay + 1, settings.defaultTypes());
        for (int i = 0; i < auxElementos.size(); i++) {
            if (auxElementos.get(i).inicioDias == currentDay + 1) {
                dayEvents.add(auxElementos.get(i));
            }
        }
        auxElementos.clear();
        auxElementos = getEventsForDay(currentDay + 2, settings.defaultTypes());
        for (int i = 0; i < auxElementos.size(); i++) {
            if (auxElementos.get(i).inicioDias == currentDay + 2) {
                dayEvents.add(auxElementos.get(i));
            }
        }

        auxElementos.clear();
        auxElementos = getEventsForDay(currentDay + 3, settings.defaultTypes());
        for (int i = 0; i < auxElementos.size(); i++) {
            if (auxElementos.get(i).inicioDias == currentDay + 3) {
                dayEvents.add(auxElementos.get(i));
            }
        }

        // Each event has alarm slots 1 to 5, and a slot with an empty string holds no alarm.
        for (int j = 0; j < dayEvents.size(); j++) {
            Elemento elemento = dayEvents.get(j);
            for (int k = 1; k < 6; k++) {

                if (elemento.getAlarma(k).length() > 0) {
                    // The first character picks the type: "A" gives 1, "P" gives 2, and anything
                    // else gives 0.
                    int type = 0;
                    if (elemento.getAlarma(k).substring(0, 1).contentEquals("A"))
                        type = 1;
                    else if (elemento.getAlarma(k).substring(0, 1).contentEquals("P"))
                        type = 2;

                    // The text after the first two characters is the lead time in minutes; if it
                    // is not a number, the whole call throws.
                    int val = Integer.valueOf(elemento.getAlarma(k).substring(2));
                    Elemento reminderElemento = Elemento.fromElemento(elemento);
                    int reminderStartDay = reminderElemento.getInicioDias();
                    int reminderStartMin = reminderElemento.getInicioMins();
                    // Splits the lead time into whole days and leftover minutes and subtracts each
                    // from the event start, borrowing a day when the minute goes negative.
                    // Example: start day 100 at minute 30 with a lead of 1500 gives 1 day and 60
                    // minutes, then day 99 at minute -30, then day 98 at minute 1410.
                    int daysPrior = val / (60 * 24);
                    int minutesPrior = val % (60 * 24);
                    reminderStartDay = reminderStartDay - daysPrior;
                    reminderStartMin = reminderStartMin - minutesPrior;
                    if (reminderStartMin < 0) {
                        reminderStartDay -= 1;
                        reminderStartMin += (60 * 24);
                    }
                    // Only reminders that fire on currentDay are returned; a reminder for a later
                    // event that lands on another day is skipped.
                    if (reminderStartDay == currentDay) {

                        // The sound field holds the notification and alarm sounds separated by '|'. Either
                        // part may be missing.
                        String[] parts = elemento.sound.split("\\|");

                        // Splitting "a|b" gives notification a and alarm b, "|b" gives an empty
                        // notification part and alarm b, and "a" gives only a notification sound.
                        EventRecord rec = new EventRecord();

                        rec.startDay = reminderStartDay;
                        rec.startMinute = reminderStartMin;
                        rec.eventStartDay = reminderElemento.inicioDias;
                        rec.eventStartMinute = reminderElemento.inicioMins;
                        rec.eventId = reminderElemento.id;
                        rec.status = 0;
                        rec.type = type;
                        rec.alarmIndex = k;
                        if (parts.length > 0)
                            rec.notificationSound = parts[0];
                        if (parts.length > 1)
                            rec.alarmSound = parts[1];
                        alarms.add(rec);
                    }
                }
            }
        }
        // Order comes from EventRecord's compareTo.
        Collections.sort(alarms);
        return alarms;
    }

    /**
     * Empty text yields 1. Anything else is parsed strictly and throws on non-digits.
     */
    int parseIntOrDefault(String intString) {
        if (intString.length() == 0) return 1;
        return Integer.valueOf(intString);
    }

    /**
     * Expands each stored repeating event into the occurrences whose start..end span covers `day`.
     * Every occurrence is a copy with shifted start and end days, and the same ending-at-midnight
     * rule as getEventsForDay is applied. The first rule keyword found in the repetition string
     * wins, in the order shown.
     */
    public ArrayList<Elemento> getRepeatingEventsForDay(int day, String types) {
        ArrayList<Elemento> elementos = new ArrayList<>();
        // `cal` is midnight of the requested day, rebuilt from the 1973 day index. Every rule's
        // loop stops by comparing candidate dates against it.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(1973, Calendar.JANUARY, 1);
        cal.add(Calendar.DAY_OF_YEAR, day);

        // The SQL pre-filter keeps non-deleted repeating events that started on or before `day`
        // and where either repetitionCount + end - start >= day or repetitionCount <= 0.
        String query = "select * from " + EventosDbHelper.EventTable.tableName
                + " where ("
                + EventosDbHelper.EventTable.deleted+ " = 0 AND "
                + EventosDbHelper.EventTable.repetitions+ " !=''  AND "
                + EventosDbHelper.EventTable.start + " <= " + day + " AND ( ("
                + EventosDbHelper.EventTable.repetitionCount + "+"
                + EventosDbHelper.EventTable.end + "-"
                + EventosDbHelper.EventTable.start + ") >= " + (day)+" OR "
                + EventosDbHelper.EventTable.repetitionCount + " <= 0 ) AND "
                + EventTable.type + " IN ("+types+")) ORDER BY "
                + EventosDbHelper.EventTable.startMinute + " ASC";

        Cursor cursor = this.database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Elemento ev = Elemento.fromCursor(cursor);
            // extract event repeat values
            String repeatRule = ev.getRepeticiones();
            // When positive, this value is compared with occurrence start day indexes, so an
            // occurrence must not start after it; zero or less means no limit.
            int durationOfRepetition = ev.getNumReps();
            int startDay = ev.getInicioDias();
            Calendar start = Calendar.getInstance();
            start.clear();
            start.set(1973, Calendar.JANUARY, 1, 0, 0, 0);
            start.add(Calendar.DAY_OF_YEAR, startDay);
            // The start's week, month and year indexes anchor the interval checks for the
            // list-of-weeks, monthly and yearly rules.
            int startEpochWeek = CalendarUtils.weekOfEpoch(start);
            int startEpochMonth = CalendarUtils.monthOfEpoch(start);
            int startYear = start.get(Calendar.YEAR);

            // Length in days, 0 for a single-day event. Each occurrence keeps this same length.
            int eventLength = ev.getFinalDias()
                    - ev.getInicioDias();

            int eventPeriod = parseRepeatInterval(ev.getRepeticiones());

            // Each occurrence that covers `day` must start between day - eventLength and day, so
            // only those start days are tested.
            if (repeatRule.contains("EVERYDAY")) {
                for (int i = 0; i <= eventLength; i++) {
                    // The start must fall on a multiple of the period after startDay. Example:
                    // start 100, period 2, length 1 and day 103. Start 103 gives 3, odd, so it is
                    // rejected. Start 102 gives 2, so occurrence 102–103 is accepted.
                    if ((day - i >= startDay)
                            && ((day - i - startDay) % eventPeriod == 0)) {
                        if (durationOfRepetition > 0) {
                            if (day - i <= durationOfRepetition) {
                                Elemento rev = Elemento.fromElemento(ev);
                                rev.setInicioDias(day - i);
                                rev.setFinalDias(day
                                        - i
                                        + eventLength);
                                if (!(rev.getFinalDias() == day
                                        && rev.getFinalMins() == 0)
                                        || rev.getInicioDias() == rev
                                        .getFinalDias()) {
                                    elementos.add(rev);
                                }
                            }
                        } else {
                            Elemento rev = Elemento.fromElemento(ev);
                            rev.setInicioDias(day - i);
                            rev.setFinalDias(day
                                    - i
                                    + eventLength);
                            if (!(rev.getFinalDias() == day
                                    && rev.getFinalMins() == 0)
                                    || rev.getInicioDias() == rev
                                    .getFinalDias()) {
                                elementos.add(rev);
                            }

                        }
                    }

                }
            } else if (repeatRule.contains("DAYOFWEEK")) {
                // Holds the weekday in Calendar.DAY_OF_WEEK numbering.
                int startDayOfWeek = ev.getInicioReps();

                // testDay moves to the chosen weekday within the week of `day`, following the
                // calendar's first-day-of-week. The walk back in weeks starts from there.
                Calendar testDay = Calendar.getInstance();
                testDay.clear();
                testDay.set(1973, Calendar.JANUARY, 1);
                testDay.add(Calendar.DAY_OF_YEAR, day);
                // Forces the calendar fields to be computed before the day of week is set.
                int dayOfMonth = testDay.get(Calendar.DAY_OF_MONTH);
                testDay.set(Calendar.DAY_OF_WEEK, startDayOfWeek);

                Calendar testDayEnd = (Calendar) cal.clone();

                boolean endOfRepeat = false;
                // The candidate start moves back one week per pass. Each pass rebuilds both dates
                // from 1973 plus this index.
                int daysJumped = toDayIndex(testDay);
                while (!endOfRepeat) {

                    testDay.set(1973, Calendar.JANUARY, 1);
                    testDayEnd.set(1973, Calendar.JANUARY, 1);
                    testDay.add(Calendar.DAY_OF_YEAR, daysJumped);
                    testDayEnd.add(Calendar.DAY_OF_YEAR, daysJumped
                            + eventLength);
                    // Earlier weeks only end earlier, so the walk stops once an occurrence ends
                    // before `day` or starts before the event itself.
                    if (testDayEnd.before(cal) || daysJumped < startDay) {
                        endOfRepeat = true;
                    } else {

                        // Keeps a candidate that starts on or before `day`, within the repetition
                        // limit, on a multiple of 7 × period days after the first start.
                        if ((!testDay.after(cal))
                                && ( (durationOfRepetition < 1) || (daysJumped <= durationOfRepetition))
                                && (daysJumped - startDay)
                                % (7 * eventPeriod) == 0) {

                            Elemento rev = Elemento.fromElemento(ev);
                            rev.setInicioDias(daysJumped);
                            rev.setFinalDias(daysJumped + eventLength);
                            if (!(rev.getFinalDias() == day && rev
                                    .getFinalMins() == 0)
                                    || rev.getInicioDias() == rev
                                    .getFinalDias()) {
                                elementos.add(rev);
                            }
                        }
                    }
                    // Steps back one week, which is what eventually ends the walk through the stop
                    // test.
                    daysJumped -= 7;

                }

            } else if (repeatRule.contains("LISTOFWEEK")) {
                // Each digit of the stored number is a weekday shifted by one and wrapped. Digit 1
                // becomes 2 and 7 becomes 1, so 135 yields Calendar weekdays 2, 4 and 6. Each
                // weekday then runs its own weekly walk.
                ArrayList<Integer> arlDaysOfWeek = new ArrayList<>();
                String weeks = "" + ev.getInicioReps();
                for (int i = 0; i < weeks.length(); i++) {
                    // The digit is read by converting the single character back to an int.
                    int orgWeek = Integer.valueOf("" + weeks.charAt(i));
                    int newWeek = orgWeek + 1;
                    if (newWeek > 7)
                        newWeek -= 7;
                    arlDaysOfWeek.add(newWeek);
                }
                for (int i = 0; i < arlDaysOfWeek.size(); i++) {
                    int startDayOfWeek = arlDaysOfWeek.get(i);
                    Calendar testDay = Calendar.getInstance();
                    testDay.clear();
                    testDay.set(1973, Calendar.JANUARY, 1);
                    testDay.add(Calendar.DAY_OF_YEAR, day);
                    // Forces the calendar fields to be computed before the day of week is set.
                    int dayOfMonth = testDay.get(Calendar.DAY_OF_MONTH);

                    testDay.set(Calendar.DAY_OF_WEEK, startDayOfWeek);

                    Calendar testDayEnd = (Calendar) cal.clone();

                    boolean endOfRepeat = false;
                    int daysJumped = toDayIndex(testDay);

                    while (!endOfRepeat) {

                        testDay.set(1973, Calendar.JANUARY, 1);
                        testDayEnd.set(1973, Calendar.JANUARY, 1);
                        testDay.add(Calendar.DAY_OF_YEAR, daysJumped);
                        testDayEnd.add(Calendar.DAY_OF_YEAR, daysJumped
                                + eventLength);
                        // Here the period counts calendar weeks from the event's first week, not
                        // days from its first start.
                        int weekDriver = CalendarUtils.weekOfEpoch(testDay);

                        if (testDayEnd.before(cal) || daysJumped < startDay) {
                            endOfRepeat = true;
                        } else {

                            // Same tests as the single-weekday rule, except that the period is
                            // matched on week indexes.
                            if ((!testDay.after(cal))
                                    && ((durationOfRepetition < 1) || (daysJumped <= durationOfRepetition))
                                    && (weekDriver - startEpochWeek)
                                    % eventPeriod == 0) {
                                Elemento rev = Elemento.fromElemento(ev);
                                rev.setInicioDias(daysJumped);
                                rev.setFinalDias(daysJumped + eventLength);
                                if (!(rev.getFinalDias() == day && rev
                                        .getFinalMins() == 0)
                                        || rev.getInicioDias() == rev
                                        .getFinalDias()) {
                                    elementos.add(rev);
                                }
                            }
                        }
                        daysJumped -= 7;
                    }
                }

            } else if (repeatRule.contains("DAYOFMONTH")) {

                // Stored day of the month on which each occurrence starts.
                int dayOfMonth = ev.getInicioReps();

                int startMonth = cal.get(Calendar.MONTH);
                int calDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                Calendar testDayStart = (Calendar) cal.clone();
                Calendar testDayEnd = (Calendar) cal.clone();
                // When that day of the month is later than the requested day's, no occurrence can
                // start in the current month, so the walk begins one month earlier.
                if (dayOfMonth > calDayOfMonth) {
                    startMonth--;
                }
                boolean endProcess = false;
                while (!endProcess) {
                    // Setting the month and day can overflow a short month into the next one, such
                    // as day 31 in a 30-day month. The day-of-month check below rejects those
                    // dates.
                    testDayStart.set(Calendar.MONTH, startMonth);
                    testDayStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    int monthDriver = CalendarUtils
                            .monthOfEpoch(testDayStart);

                    testDayEnd.set(Calendar.MONTH, startMonth);
                    testDayEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth + eventLength);

                    // Months walk backwards, so the first occurrence that ends before `day` ends
                    // the search.
                    if (testDayEnd.before(cal)) {
                        endProcess = true;
                    } else {

                        if (!testDayStart.after(cal) && !testDayEnd.before(cal)) {
                            int testDayStartDay = testDayStart
                                    .get(Calendar.DAY_OF_MONTH);
                            // The date kept its day of the month, so this month really has that
                            // day.
                            if (testDayStartDay == dayOfMonth) {
                                int newDayIndex = toDayIndex(testDayStart);

                                // Needs the repetition limit to hold and the month distance from
                                // the event's first month to be a multiple of the period.
                                if (((durationOfRepetition < 1) || (newDayIndex <= durationOfRepetition))
                                        && (monthDriver - startEpochMonth)
                                        % eventPeriod == 0) {

                                    Elemento rev = Elemento.fromElemento(ev);
                                    rev.setInicioDias(newDayIndex);
                                    rev.setFinalDias(toDayIndex(testDayEnd));
                                    if (!(rev.getFinalDias() == day && rev
                                            .getFinalMins() == 0)
                                            || rev.getInicioDias() == rev
                                            .getFinalDias()) {
                                        elementos.add(rev);
                                    }
                                }

                            }
                        }
                    }
                    startMonth--;
                }

            } else if (repeatRule.contains("WEEKOFMONTH")) {
                // Holds which week of the month to use. 5 is mapped to -1, which Calendar reads as
                // the last such weekday in the month.
                int weekOfMonth = ev.getInicioReps();

                int weekOfMonthCompare = weekOfMonth;
                if (weekOfMonthCompare == 5)
                    weekOfMonthCompare = -1;
                // The weekday is taken from the event's own start date.
                int weekOfMonthDayOfWeek = start.get(Calendar.DAY_OF_WEEK);

                // Starts from the requested day's month and steps back one month per pass.
                int startMonth = cal.get(Calendar.MONTH);
                int currentYear = cal.get(Calendar.YEAR);
                Calendar testDayStart = (Calendar) cal.clone();

                boolean endProcess = false;
                while (!endProcess) {
                    // Anchors on the first of the month before choosing the weekday and its
                    // ordinal within that month.
                    testDayStart.set(currentYear, startMonth, 1);
                    testDayStart.set(Calendar.DAY_OF_WEEK,
                            weekOfMonthDayOfWeek);
                    testDayStart.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonthCompare);
                    Calendar testDayEnd = (Calendar) testDayStart.clone();
                    testDayEnd.add(Calendar.DAY_OF_YEAR, eventLength);

                    int monthDriver = CalendarUtils
                            .monthOfEpoch(testDayStart);

                    // Going back only moves occurrences earlier, so the first one ending before
                    // `day` stops the walk.
                    if (testDayEnd.before(cal)) {
                        endProcess = true;
                    } else {

                        if (!testDayStart.after(cal) && !testDayEnd.before(cal)) {
                            int testDayStartDay = testDayStart
                                    .get(Calendar.DAY_OF_WEEK);
                            // Checks that the resolved date has the wanted weekday before it is
                            // accepted.
                            if (testDayStartDay == weekOfMonthDayOfWeek) {
                                int newDayIndex = toDayIndex(testDayStart);

                                // The monthly period is counted in months since the event's first
                                // month.
                                if (((durationOfRepetition < 1) || (newDayIndex <= durationOfRepetition))
                                        && (monthDriver - startEpochMonth)
                                        % eventPeriod == 0) {

                                    Elemento rev = Elemento.fromElemento(ev);
                                    rev.setInicioDias(newDayIndex);
                                    rev.setFinalDias(toDayIndex(testDayEnd));
                                    if (!(rev.getFinalDias() == day && rev
                                            .getFinalMins() == 0)
                                            || rev.getInicioDias() == rev
                                            .getFinalDias()) {
                                        elementos.add(rev);
                                    }
                                }

                            }
                        }
                    }
                    startMonth--;
                }

            } else if (repeatRule.contains("YEAR")) {

                // The day of the month and the month, as passed to Calendar.set, come from the two
                // repetition fields.
                int dayOfMonth = ev.getInicioReps();
                int month = ev.getFinalReps();

                int currentYear = cal.get(Calendar.YEAR);

                Calendar testDayStart = (Calendar) cal.clone();
                Calendar testDayEnd = (Calendar) cal.clone();
                testDayStart.set(currentYear, month, dayOfMonth);
                // If this year's date is still after `day`, the search starts with the year
                // before.
                if (testDayStart.after(cal)) {
                    currentYear--;
                }
                boolean endProcess = false;
                while (!endProcess) {
                    // For 29 February in a year that is not a leap year, Calendar rolls the date
                    // to 1 March. The day-of-month check below then skips that year.
                    testDayStart.set(currentYear, month, dayOfMonth);
                    testDayEnd.set(currentYear, month, dayOfMonth
                            + eventLength);

                    // Years walk backwards, so the first occurrence that ends before `day` stops
                    // the loop.
                    if (testDayEnd.before(cal)) {
                        endProcess = true;
                    } else {

                        if (!testDayStart.after(cal) && !testDayEnd.before(cal)) {
                            int testDayStartDay = testDayStart
                                    .get(Calendar.DAY_OF_MONTH);
                            if (testDayStartDay == dayOfMonth) {
                                int newDayIndex = toDayIndex(testDayStart);

                                // The yearly period is counted in calendar years from the event's
                                // start year.
                                if (((durationOfRepetition < 1) || (newDayIndex <= durationOfRepetition))
                                        && (currentYear - startYear)
                                        % eventPeriod == 0) {

                                    Elemento rev = Elemento.fromElemento(ev);
                                    rev.setInicioDias(newDayIndex);
                                    rev.setFinalDias(toDayIndex(testDayEnd));
                                    if (!(rev.getFinalDias() == day && rev
                                            .getFinalMins() == 0)
                                            || rev.getInicioDias() == rev
                                            .getFinalDias()) {
                                        elementos.add(rev);
                                    }
                                }

                            }
                        }
                    }
                    // Steps back one year.
                    currentYear--;
                }

            }

            cursor.moveToNext();
        }
        cursor.close();

        return elementos;
    }

    // Adds the alarm columns that are missing from an existing database.
    public void addMissingColumns() {
        // Opens the writable database and stores it in the shared field that every other query
        // here reads.
        database = dbHelper.getWritableDatabase();
        // Reads at most one row; only the cursor's column set is needed.
        Cursor c = database.query(EventTable.tableName, // Table name
                null, // Columns
                null, // Selections
                null, // Selection args
                null, // groupBy
                null, // having
                null, // sortBy
                "1"); // LIMIT
        // getColumnIndex returns -1 for a column the table lacks. Each absent alarm column is
        // added as TEXT with an empty default, matching the empty-slot test in getAlarmsForDay.
        if (c.getColumnIndex(EventosDbHelper.EventTable.alarms2) == -1) {
            String ALTER_TBL = "ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.alarms2 + " TEXT DEFAULT ''";
            database.execSQL(ALTER_TBL);
        }
        if (c.getColumnIndex(EventosDbHelper.EventTable.alarms3) == -1) {
            String ALTER_TBL = "ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.alarms3 + " TEXT DEFAULT ''";
            database.execSQL(ALTER_TBL);
        }
        if (c.getColumnIndex(EventosDbHelper.EventTable.alarms4) == -1) {
            String ALTER_TBL = "ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.alarms4 + " TEXT DEFAULT ''";
            database.execSQL(ALTER_TBL);
        }
        if (c.getColumnIndex(EventosDbHelper.EventTable.alarms5) == -1) {
            String ALTER_TBL = "ALTER TABLE " + EventTable.tableName + " ADD COLUMN " + EventTable.alarms5 + " TEXT DEFAULT ''";
            database.execSQL(ALTER_TBL);
        }

        // The cursor is closed only after all four column checks have used it.
        c.close();

        // v19 upgrade: copies the pending birthday years into their events.
        if (dbHelper.migrationPending) {
            // The flag is cleared after processing, so the copy runs at most once per helper
            // instance.
            processPendingEntries();
            dbHelper.migrationPending = false;
        }
    }

    /**
     * Does nothing when no event has this id. Otherwise it deletes the row or flags it, then runs
     * the same refresh, widget and sync steps as an insert or update.
     */
    public void deleteEvent(long id) {
        Elemento ev = getEventById(id);
        if (ev != null) {
            // An empty objectId is the state insertEvent gives a new row.
            if (ev.objectId.length() == 0) {// never synced, delete
                // physically
                String strFilter = EventTable.id + " = " + id;
                database.delete(EventTable.tableName, strFilter, null);
            } else {

                // A synced event is kept with deleted set to 1, which every day query filters out,
                // and parseSync 0 so the deletion is picked up for syncing.
                ContentValues values = ev.getContentValues();
                values.put(EventTable.objectId, ev.objectId);
                values.put(EventTable.parseSync, 0);
                values.put(EventTable.deleted, 1);
                String strFilter = EventTable.id + " = " + id;
                database.update(EventTable.tableName, // Table name
                        values, // Values to update
                        strFilter, // WHERE condition
                        null); // WHERE args
            }

            // Alarms are recomputed after the row is gone or flagged, so its reminders are
            // dropped.
            notifyDeleted(id);
            // Broadcast the change.
            CalendarUtils.sendRefreshBroadcast(this.context);
            CalendarUtils.updateAllWidgets(this.context);

            // Schedule a sync.
            AppClass myApp = (AppClass) this.context.getApplicationContext();
            myApp.scheduleSync();
        }
    }

    // Obtiene elemento con Id especificado.
    public Elemento getEventById(long id) {
        // Returns null when no row has the id. Deleted-flagged rows are still returned, since this
        // query has no deleted filter.
        Elemento e = null;
        String query = "select * from " + EventTable.tableName
                + " where (" + EventTable.id
                + "=" + id + ") ORDER BY " + EventTable.start
                + " ASC, " + EventTable.startMinute + " ASC";
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        // The loop runs at most once, because it breaks after reading the first row.
        while (!cursor.isAfterLast()) {
            e = Elemento.fromCursor(cursor);
            break;
        }
        cursor.close();
        return e;
    }

    /**
     * Each of the three notify methods only asks AlarmReceiver to rebuild alarms from the current
     * data.
     */
    public void notifyDeleted(long id) {
        AlarmReceiver.refreshAlarms(
                this.context
        );
    }

    public void notifyUpdated(long id) {
        AlarmReceiver.refreshAlarms(
                this.context
        );
    }

    public void notifyCreated(long id) {
        AlarmReceiver.refreshAlarms(
                this.context
        );
    }

    /**
     * Converts a Calendar date into a day index through CalendarUtils.daysSinceEpoch, which the
     * repeat rules use to set occurrence days.
     */
    int toDayIndex(Calendar cal) {
        return CalendarUtils.daysSinceEpoch(cal);
    }


}
