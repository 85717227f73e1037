package com.valtaren.calephant.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.SparseBooleanArray;

import com.valtaren.recurrence.RRule;
import com.valtaren.calephant.Elemento;
import com.valtaren.calephant.EventRepository;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class EventUpdater {

    public static int parseRepeatInterval(String repeats) {
        int repeatInt;

        // Splits the repeat string on '.'; the second part, if present, is the repeat value.
        // If there is only one part the value is 1.
        String[] repeatsStrings = repeats.split("\\.");

        if(repeatsStrings.length != 1) {
            repeatInt = parseRepeatValue(repeatsStrings[1]);
        }
        else{
            repeatInt = 1;
        }
        return repeatInt;
    }

    public static void updateRecurrence(Context context, Elemento elemento, int scope) {
        EventRepository repository = CalendarUtils.getEventStore(context);

        // Handle updating future instances.
        if(scope==0) {
            // Find existing event. It will be cut short so that it ends before this instance,
            // and a copy starting at the next instance is inserted.
            Elemento existing = repository.getEventById(elemento.id);
            if(existing == null) return;

            int repeats = parseRepeatInterval(existing.getRepeticiones());

            // Build new event to insert.
            Elemento copy = Elemento.fromElemento(existing);

            // The old series ends on the day before this instance's day.
            existing.num_repeticiones = elemento.inicioDias - 1;

            if(copy.repeticiones.contains(("EVERYDAY"))){

                copy.setInicioDias(elemento.getInicioDias() + repeats);
                copy.setFinalDias(elemento.getFinalDias() + repeats);
            }

            else if(copy.getRepeticiones().contains("DAYOFWEEK")) {
                copy.setInicioDias(elemento.getInicioDias() + repeats * 7);
                copy.setFinalDias(elemento.getFinalDias() + repeats * 7);
            }else if(copy.getRepeticiones().contains("LISTOFWEEK")) {
                SparseBooleanArray weekdays = CalendarUtils.weekdaySet(copy.getInicioReps());

                Calendar c = new GregorianCalendar(1973, Calendar.JANUARY, 1);

                c.add(Calendar.DAY_OF_YEAR, elemento.getInicioDias());

                // The new instance is on the first later day of this week which is in weekdays;
                // otherwise on the first flagged day 'repeats' weeks later.
                boolean diaOk = false;
                int diaNuevo=0;
                for (int i = c.get(Calendar.DAY_OF_WEEK)+1; i<8; i++){
                    if(weekdays.get(i) && diaOk==false){
                        diaOk = true;
                        diaNuevo = i;
                    }
                }
                if (diaOk){
                    c.set(Calendar.DAY_OF_WEEK, diaNuevo);
                }
                else{
                    c.add(Calendar.WEEK_OF_YEAR, repeats);
                    c.set(Calendar.DAY_OF_WEEK, weekdays.keyAt(0));
                }

                copy.setInicioDias(CalendarUtils.daysSinceEpoch(c));
                copy.setFinalDias(copy.getInicioDias()
                        + elemento.getFinalDias() - elemento.getInicioDias());

            }else if(copy.getRepeticiones().contains(("WEEKOFMONTH"))) {
                Calendar c = new GregorianCalendar(1973, Calendar.JANUARY, 1);
                c.add(Calendar.DAY_OF_YEAR, elemento.getInicioDias());
                int w = copy.getInicioReps();
                if(w == 5) w = -1;  // 5 stands for the last week of the month

                int d = c.get(Calendar.DAY_OF_WEEK);
                c.add(Calendar.MONTH, repeats);
                c.set(Calendar.DAY_OF_WEEK, d);
                c.set(Calendar.DAY_OF_WEEK_IN_MONTH, w);

                // Start day of the copy is the start of the next instance.
                copy.setInicioDias(CalendarUtils.daysSinceEpoch(c));
                copy.setFinalDias(copy.getInicioDias()
                        + elemento.getFinalDias() - elemento.getInicioDias());

            }else if(copy.getRepeticiones().contains(("DAYOFMONTH"))) {
                Calendar c = new GregorianCalendar(1973, Calendar.JANUARY, 1);
                c.add(Calendar.DAY_OF_YEAR, elemento.getInicioDias());
                int w = c.get(Calendar.DAY_OF_MONTH);
                int m = c.get(Calendar.MONTH);
                int y = c.get(Calendar.YEAR);
                int ultimototal = repeats;
                boolean noencontrado = true;

                // Skip months that do not have this day of month.
                while (noencontrado)
                {
                    c.set(y, m+ultimototal, w);
                    if (c.get(Calendar.DAY_OF_MONTH)==w){
                        noencontrado= false;
                    }
                    else{
                        ultimototal += repeats;
                    }
                }

                copy.setInicioDias(CalendarUtils.daysSinceEpoch(c));
                copy.setFinalDias(copy.getInicioDias()
                        + elemento.getFinalDias() - elemento.getInicioDias());

            }else if(copy.getRepeticiones().contains(("YEAR"))) {
                Calendar c = new GregorianCalendar(1973, Calendar.JANUARY, 1);
                c.add(Calendar.DAY_OF_YEAR, elemento.getInicioDias());
                int w = c.get(Calendar.DAY_OF_MONTH);
                int m = c.get(Calendar.MONTH);
                int y = c.get(Calendar.YEAR);
                int ultimototal = repeats;
                boolean noencontrado = true;

                // Skip years that do not have this date.
                while (noencontrado)
                {
                    c.set(y+ultimototal, m, w);
                    if (c.get(Calendar.DAY_OF_MONTH)==w){
                        noencontrado= false;
                    }
                    else{
                        ultimototal += repeats;
                    }
                }

                copy.setInicioDias(CalendarUtils.daysSinceEpoch(c));
                copy.setFinalDias(copy.getInicioDias()
                        + elemento.getFinalDias() - elemento.getInicioDias());

            }

            // The earlier series is kept only if it still has instances.
            if(existing.getInicioDias() <= existing.getNumReps()) {
                repository.updateEvent(existing, existing.getId());
            } else {
                repository.deleteEvent(existing.getId());
            }

            // The new series is inserted only if it has instances.
            if(copy.getInicioDias() <= copy.getNumReps() || copy.getNumReps() == -1) {
                repository.insertEvent(copy);
            }
        }
        // Handle all repeats: delete the whole series.
        if(scope == 2) {
            repository.deleteEvent(elemento.getId());
        }
        if(scope == 1){
            Elemento existing = repository.getEventById(elemento.getId());
            if(existing == null) return;
            existing.setNumReps(elemento.getInicioDias()- 1);
            if(existing.getInicioDias() <= existing.getNumReps()) {
                repository.updateEvent(existing, existing.getId());
            } else {
                repository.deleteEvent(existing.getId());
            }
        }
    }

    static int parseRepeatValue(String str) {
        if (str.length()==0) {
            return 1;
        }
        else {
            return Integer.valueOf(str);
        }

    }


    /**
     * Removes one instance, this and the following instances, or the whole series of a provider event.
     * @param scope - 0 for this instance, 1 for this and following, 2 for all
     */
    public static void deleteEventInstance(final Context context, Elemento elemento, int scope) {

        // Only this instance: mark it as canceled.
        if (scope == 0) {
            ContentValues values = AccountsProvider.queryEventValues(context, elemento.id);

            String syncId = values.getAsString("_sync_id");
            ContentValues originalValues = new ContentValues();
            originalValues.put("originalInstanceTime", elemento.inicioOriginal);
            originalValues.put("eventStatus", CalendarContract.Events.STATUS_CANCELED);
            originalValues.put("original_sync_id", syncId);
            AccountsProvider.updateEventValues(context, originalValues, elemento.id);

            if(syncId == null || syncId.length() == 0 || syncId.equals("0")) {
                // event not in server
                // avoid some concurrency issue
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CalendarUtils.sendRefreshBroadcast(context);
                    }
                }, 1800L);
            } else {

                CalendarUtils.sendRefreshBroadcast(context);
            }
        }

        // If it is this and all following, we set the UNTIL value of the RRULE.
        else if (scope == 1) {
            ContentValues values = AccountsProvider.queryEventValues(context, elemento.id);

            RRule rrule =new RRule();
            rrule.parse(elemento.rrule);

            Time endTime = new Time();

            if(elemento.allDay > 0) {
                endTime.timezone = "UTC";
            }

            endTime.set(elemento.inicioOriginal);
            endTime.second--; // subtract one second from start of this instance for UNTIL.
            endTime.normalize(false);

            // RRULE UNTIL is given in UTC.
            endTime.switchTimezone("UTC");
            rrule.until = endTime.format2445();

            ContentValues updateValue = new ContentValues();
            updateValue.put("dtstart", values.getAsLong("dtstart"));
            updateValue.put("rrule", rrule.toString());

            AccountsProvider.updateEventRecurrence(context, updateValue, elemento.id);
            CalendarUtils.sendRefreshBroadcast(context);
        }

        // If it is all, we just remove it by its id.
        else if (scope == 2) {
            AccountsProvider.deleteEventFromProvider(context, elemento.id, elemento.accountType);
            CalendarUtils.sendRefreshBroadcast(context);
        }
    }
}
