/*
 * Bridges the device calendar provider and the app's Elemento model. Every read goes through
 * query, which turns a missing provider or a denied permission into a null cursor, and so into an
 * empty list or a default value. The chosen calendars are a preference string of owners, each
 * followed by ';'. saveSelectedCalendars writes it, and isSelected filters both day events and
 * visible calendars by it. Instance times become day numbers and minutes of day through localTime,
 * and recurring events have their RRULE translated into the app's repeat fields by repeatFields.
 */
package com.valtaren.calephant.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.text.format.Time;
import android.util.SparseBooleanArray;

import com.valtaren.calephant.Alarm;
import com.valtaren.calephant.Elemento;
import com.valtaren.calephant.PipeRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Device calendars (CalendarContract): the user's chosen calendars, their event instances as
 * Elemento, reminders and attendees, and the writes EventUpdater makes. Calendars are keyed by
 * OWNER_ACCOUNT. Without READ_CALENDAR or a calendar provider, reads give empty results.
 */
public class AccountsProvider {

    // Chosen calendars as "owner;owner;".
    private static final String SELECTED_KEY = "calendar_owners";

    // Null when the provider is missing or the permission is denied.
    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] args) {
        try {
            return context.getContentResolver().query(uri, projection, selection, args, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The leading ";" makes only whole owners match. With "a@x;b@x;", owner "b@x" is found as
     * ";b@x;", but owner "x" is not, since ";x;" does not occur.
     */
    private static boolean isSelected(String selected, String owner) {
        return (";" + selected).contains(";" + owner + ";");
    }

    private static String text(Cursor c, String column) {
        // A null column, such as an event without a location, becomes an empty string.
        String s = c.getString(c.getColumnIndex(column));
        return s == null ? "" : s;
    }

    public ArrayList<Elemento> getEventsForDay(Context context, int day) {
        ArrayList<Elemento> list = new ArrayList<>();
        String selected = getSelectedCalendars(context);
        Uri.Builder uri = Instances.CONTENT_URI.buildUpon();
        // Instances are asked for from calendarForDay(day) up to calendarForDay(day + 1). The
        // provider returns every instance overlapping that range, so the checks below narrow the
        // list.
        ContentUris.appendId(uri, CalendarUtils.calendarForDay(day).getTimeInMillis());
        ContentUris.appendId(uri, CalendarUtils.calendarForDay(day + 1).getTimeInMillis());
        Cursor c = query(context, uri.build(), new String[]{Instances._ID, Instances.EVENT_ID, Instances.TITLE,
                Instances.EVENT_LOCATION, Instances.DESCRIPTION, Instances.DISPLAY_COLOR, Instances.BEGIN,
                Instances.END, Instances.ALL_DAY, Instances.HAS_ALARM, Instances.HAS_ATTENDEE_DATA, Instances.RRULE,
                Instances.OWNER_ACCOUNT, Instances.CALENDAR_ACCESS_LEVEL, Instances.DTSTART}, null, null);
        if (c == null) return list;
        while (c.moveToNext()) {
            String owner = text(c, Instances.OWNER_ACCOUNT);
            if (!isSelected(selected, owner)) continue;
            Elemento e = new Elemento();
            e.asunto = text(c, Instances.TITLE);
            e.ubicacion = text(c, Instances.EVENT_LOCATION);
            e.descripcion = text(c, Instances.DESCRIPTION);
            e.color = c.getInt(c.getColumnIndex(Instances.DISPLAY_COLOR));
            // id holds EVENT_ID, which every instance of a series shares; instanceId tells the
            // instances apart.
            e.id = c.getLong(c.getColumnIndex(Instances.EVENT_ID));
            e.instanceId = c.getLong(c.getColumnIndex(Instances._ID));
            e.inicioOriginal = c.getLong(c.getColumnIndex(Instances.BEGIN));
            e.finalOriginal = c.getLong(c.getColumnIndex(Instances.END));
            e.allDay = c.getInt(c.getColumnIndex(Instances.ALL_DAY));
            e.hasAlarm = c.getInt(c.getColumnIndex(Instances.HAS_ALARM)) == 1;
            e.hasAtendee = c.getInt(c.getColumnIndex(Instances.HAS_ATTENDEE_DATA)) == 1;
            e.rrule = text(c, Instances.RRULE);
            e.accountType = owner;
            // Any access level below contributor, such as read or free/busy, marks the event
            // read-only.
            e.readOnly = c.getInt(c.getColumnIndex(Instances.CALENDAR_ACCESS_LEVEL)) < Calendars.CAL_ACCESS_CONTRIBUTOR ? 1 : 0;
            // All-day times are read through their UTC date, so the day numbers below do not move
            // with the device's time zone.
            Calendar start = localTime(e.inicioOriginal, e.allDay > 0);
            Calendar end = localTime(e.finalOriginal, e.allDay > 0);
            e.inicioDias = CalendarUtils.daysSinceEpoch(start);
            e.inicioMins = CalendarUtils.minuteOfDay(start);
            e.finalDias = CalendarUtils.daysSinceEpoch(end);
            e.finalMins = CalendarUtils.minuteOfDay(end);
            // DTSTART is used rather than BEGIN, so the repeat fields describe the start of the
            // series and not this one instance.
            if (e.rrule.length() > 0) repeatFields(e, c.getLong(c.getColumnIndex(Instances.DTSTART)));
            // The range query also returns neighbours that only touch this day.
            if (e.inicioDias > day || e.finalDias < day) continue;
            // An event that ends exactly at 00:00 of this day is left out unless it also starts on
            // it. An all-day event spanning D to D+1 00:00 is listed on D but not on D+1; a
            // zero-length event at 00:00 today is kept.
            if (!(e.finalDias == day && e.finalMins == 0) || e.inicioDias == e.finalDias) {
                list.add(e);
            }
        }
        c.close();
        return list;
    }

    // A series in the app's own repeat fields, which the editor shows and writes back: the keyword, "+"
    // when it ends after COUNT, ".N" for an INTERVAL; the weekdays (digits, 1 = Monday), the nth
    // weekday (5 = last) or the day; the last day an occurrence may start on (-1: no end).
    static void repeatFields(Elemento e, long dtstart) {
        // The RRULE is split into NAME=VALUE pairs; a part with no '=', or with '=' as its first
        // character, is ignored.
        HashMap<String, String> rule = new HashMap<>();
        for (String part : e.rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) rule.put(part.substring(0, eq), part.substring(eq + 1));
        }
        String freq = rule.get("FREQ"), byDay = rule.containsKey("BYDAY") ? rule.get("BYDAY") : "";
        Calendar start = localTime(dtstart, e.allDay > 0);
        // INTERVAL defaults to 1, and a non-numeric value throws NumberFormatException to the
        // caller.
        int interval = rule.containsKey("INTERVAL") ? Integer.parseInt(rule.get("INTERVAL")) : 1;
        if ("DAILY".equals(freq)) {
            e.repeticiones = "EVERYDAY";
        } else if ("WEEKLY".equals(freq)) {
            e.repeticiones = "LISTOFWEEK";
            e.inicio_repeticiones = 0;
            String[] days = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
            for (int d = 0; d < 7; d++) {
                // DAY_OF_WEEK counts Sunday as 1, and (d + 1) % 7 + 1 maps Monday (d 0) to 2 and
                // Sunday (d 6) to 1. BYDAY "MO,WE,FR" gives 135; an empty BYDAY uses the start's
                // weekday.
                if (byDay.contains(days[d]) || (byDay.length() == 0 && start.get(Calendar.DAY_OF_WEEK) == (d + 1) % 7 + 1)) {
                    e.inicio_repeticiones = e.inicio_repeticiones * 10 + d + 1;
                }
            }
        } else if ("MONTHLY".equals(freq) && byDay.length() > 2) {
            e.repeticiones = "WEEKOFMONTH";
            // The number in front of the first BYDAY entry gives the position. "2TU" gives 2,
            // while "-1FR" gives -1, which is stored as 5. A bare "TU" has only two characters, so
            // it falls through to the DAYOFMONTH branch.
            int nth = Integer.parseInt(byDay.substring(0, byDay.split(",")[0].length() - 2));
            e.inicio_repeticiones = nth < 0 ? 5 : nth;
        } else if ("MONTHLY".equals(freq) || "YEARLY".equals(freq)) {
            e.repeticiones = "MONTHLY".equals(freq) ? "DAYOFMONTH" : "YEAR";
            // For YEAR the month goes into final_repeticiones as Calendar.MONTH, which counts from
            // 0.
            e.inicio_repeticiones = start.get(Calendar.DAY_OF_MONTH);
            if ("YEARLY".equals(freq)) e.final_repeticiones = start.get(Calendar.MONTH);
        } else {
            // Any other FREQ, or none at all, leaves the repeat fields as they were.
            return;
        }
        // "+" always comes before ".N". WEEKLY with COUNT=10 and INTERVAL=2 gives "LISTOFWEEK+.2",
        // the exact string passed on to dayOfNthOccurrence.
        if (rule.containsKey("COUNT")) e.repeticiones += "+";
        if (interval > 1) e.repeticiones += "." + interval;
        if (rule.containsKey("COUNT")) {
            e.num_repeticiones = CalendarUtils.dayOfNthOccurrence(Integer.parseInt(rule.get("COUNT")), e.repeticiones,
                    e.inicio_repeticiones, start, interval);
        } else if (rule.containsKey("UNTIL")) {
            // Time.parse sets the time zone to UTC when UTC is written with a trailing Z. Only
            // then, for an all-day event, is the UTC date kept; otherwise the local date of that
            // instant is used.
            Time until = new Time();
            until.parse(rule.get("UNTIL"));
            e.num_repeticiones = CalendarUtils.daysSinceEpoch(localTime(until.toMillis(false),
                    e.allDay > 0 && "UTC".equals(until.timezone)));
        }
    }

    // The local calendar of an instance time; all-day times keep their UTC date at 00:00.
    public static Calendar localTime(long millis, boolean allDay) {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(millis);
        // Without this step, an all-day start at 00:00 UTC would fall on the previous local day in
        // a zone such as UTC-5, where that instant is 19:00.
        if (allDay) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.setTimeInMillis(millis);
            local.clear();
            local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        }
        return local;
    }

    public ArrayList<Alarm> getAlarms(Context context, long eventId) {
        ArrayList<Alarm> list = new ArrayList<>();
        Cursor c = query(context, Reminders.CONTENT_URI, new String[]{Reminders._ID, Reminders.METHOD, Reminders.MINUTES},
                Reminders.EVENT_ID + "=?", new String[]{"" + eventId});
        if (c == null) return list;
        while (c.moveToNext()) {
            Alarm a = new Alarm();
            // Columns are read by position, in the order of the projection above.
            a.id = c.getLong(0);
            a.method = c.getInt(1);
            a.minutes = c.getInt(2);
            list.add(a);
        }
        c.close();
        return list;
    }

    // The organizer is left out: EditActivity writes it again when saving.
    public ArrayList<PipeRecord> getAttendees(Context context, long eventId) {
        ArrayList<PipeRecord> list = new ArrayList<>();
        Cursor c = query(context, Attendees.CONTENT_URI, new String[]{Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL,
                Attendees.ATTENDEE_RELATIONSHIP}, Attendees.EVENT_ID + "=?", new String[]{"" + eventId});
        if (c == null) return list;
        while (c.moveToNext()) {
            if (c.getInt(2) == Attendees.RELATIONSHIP_ORGANIZER) continue;
            // Only the name and email come from the provider; the other two values are fixed.
            list.add(new PipeRecord(-1, text(c, Attendees.ATTENDEE_NAME), text(c, Attendees.ATTENDEE_EMAIL), ""));
        }
        c.close();
        return list;
    }

    // The Events row, every column as text; empty when not found.
    public static ContentValues queryEventValues(Context context, long eventId) {
        ContentValues values = new ContentValues();
        Cursor c = query(context, ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null, null);
        if (c == null) return values;
        if (c.moveToFirst()) DatabaseUtils.cursorRowToContentValues(c, values);
        c.close();
        return values;
    }

    // Adds a cancelled exception for one instance.
    public static void updateEventValues(Context context, ContentValues values, long eventId) {
        if (values.getAsString("original_sync_id") == null) values.remove("original_sync_id");
        // Unlike the reads, the writes here do not go through query, so a missing permission or
        // provider throws to the caller.
        context.getContentResolver().insert(ContentUris.withAppendedId(Events.CONTENT_EXCEPTION_URI, eventId), values);
    }

    public static void updateEventRecurrence(Context context, ContentValues values, long eventId) {
        context.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), values, null, null);
    }

    public static void deleteEventFromProvider(Context context, long eventId, String owner) {
        context.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null);
    }

    // Accounts whose events may be notified: the chosen calendars.
    public static ArrayList<String> getSelectedCalendarList(Context context) {
        ArrayList<String> list = new ArrayList<>();
        // An empty preference splits into a single empty string, which the length check drops,
        // leaving an empty list.
        for (String owner : getSelectedCalendars(context).split(";")) {
            if (owner.length() > 0) list.add(owner);
        }
        return list;
    }

    public static String getSelectedCalendars(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_KEY, "");
    }

    public static void saveSelectedCalendars(Context context, ArrayList<String> owners, SparseBooleanArray checked) {
        String selected = "";
        // Positions in checked line up with the indexes of owners. A null checked writes an empty
        // string, so every choice is cleared.
        for (int i = 0; checked != null && i < owners.size(); i++) {
            if (checked.get(i)) selected += owners.get(i) + ";";
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_KEY, selected).commit();
    }

    // Owners of the device calendars shown, one entry per calendar.
    public static List<String> getVisibleCalendars(Context context) {
        ArrayList<String> list = new ArrayList<>();
        String selected = getSelectedCalendars(context);
        // The list has one entry per calendar, so an owner with two chosen calendars appears
        // twice.
        Cursor c = query(context, Calendars.CONTENT_URI, new String[]{Calendars.OWNER_ACCOUNT}, null, null);
        if (c == null) return list;
        while (c.moveToNext()) {
            String owner = text(c, Calendars.OWNER_ACCOUNT);
            if (isSelected(selected, owner)) list.add(owner);
        }
        c.close();
        return list;
    }

    public static String getAccountLabel(Context context, String owner) {
        String label = owner;
        // The first matching calendar's display name is used; the owner string stays as the label
        // when there is no row or the name is empty.
        Cursor c = query(context, Calendars.CONTENT_URI, new String[]{Calendars.CALENDAR_DISPLAY_NAME},
                Calendars.OWNER_ACCOUNT + "=?", new String[]{owner});
        if (c == null) return label;
        if (c.moveToFirst() && text(c, Calendars.CALENDAR_DISPLAY_NAME).length() > 0) {
            label = text(c, Calendars.CALENDAR_DISPLAY_NAME);
        }
        c.close();
        return label;
    }
}
