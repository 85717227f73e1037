// Stand-in for the phone's calendar provider (authority com.android.calendar), which belongs to the
// host and which Robolectric lacks. Calendars, Events, Reminders and Attendees are kept in an
// in-memory SQLite database; Instances are expanded from the stored events on each query (RRULE
// FREQ DAILY/WEEKLY/MONTHLY/YEARLY with INTERVAL, COUNT, UNTIL and BYDAY, less the cancelled
// exceptions). Only the URIs and columns the app uses are served. It is registered by the launcher
// and the tests with Robolectric.setupContentProvider, not by the app's manifest, and it sends no
// change broadcast.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {

    private static final int CALENDARS = 1, EVENTS = 2, EVENT = 3, EXCEPTION = 4, INSTANCES = 5, REMINDERS = 6,
            ATTENDEES = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.calendar", "calendars", CALENDARS);
        MATCHER.addURI("com.android.calendar", "events", EVENTS);
        MATCHER.addURI("com.android.calendar", "events/#", EVENT);
        MATCHER.addURI("com.android.calendar", "exception/#", EXCEPTION);
        MATCHER.addURI("com.android.calendar", "instances/when/#/#", INSTANCES);
        MATCHER.addURI("com.android.calendar", "reminders", REMINDERS);
        MATCHER.addURI("com.android.calendar", "attendees", ATTENDEES);
    }

    private static final String[] INSTANCE_COLUMNS = {"_id", "event_id", "title", "eventLocation", "description",
            "displayColor", "begin", "end", "allDay", "hasAlarm", "hasAttendeeData", "rrule", "ownerAccount",
            "calendar_access_level", "calendar_id", "dtstart"};
    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT,"
                + " ownerAccount TEXT, account_name TEXT, account_type TEXT, calendar_color INTEGER,"
                + " calendar_access_level INTEGER DEFAULT 700, maxReminders INTEGER DEFAULT 5,"
                + " allowedReminders TEXT DEFAULT '0,1,2')");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                + " allDay INTEGER DEFAULT 0, rrule TEXT, eventTimezone TEXT, hasAlarm INTEGER DEFAULT 0,"
                + " hasAttendeeData INTEGER DEFAULT 0, eventColor INTEGER, eventStatus INTEGER, _sync_id TEXT,"
                + " original_id INTEGER, originalInstanceTime INTEGER, original_sync_id TEXT)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " method INTEGER, minutes INTEGER)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeType INTEGER,"
                + " attendeeStatus INTEGER)");
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case CALENDARS: return "calendars";
            case EVENTS: case EVENT: case EXCEPTION: return "events";
            case REMINDERS: return "reminders";
            case ATTENDEES: return "attendees";
        }
        throw new IllegalArgumentException("Unknown URI");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == INSTANCES) {
            List<String> path = uri.getPathSegments();
            return instances(projection, Long.parseLong(path.get(2)), Long.parseLong(path.get(3)));
        }
        if (match == EVENT) {
            // The caller's selection, arguments and sort order are dropped for a single event,
            // while the platform provider applies the selection together with the id.
            return db.query("events", projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        return db.query(table(match), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        values = new ContentValues(values);
        if (match == EXCEPTION) {
            // Only cancelled instances are kept as exceptions.
            values.put("original_id", ContentUris.parseId(uri));
            uri = Uri.parse("content://com.android.calendar/events");
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(match), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int match = MATCHER.match(uri);
        if (match == EVENT) {
            // A given selection is dropped in favour of the id alone, whereas the platform
            // provider combines both.
            return db.update("events", values, "_id=?", new String[]{uri.getLastPathSegment()});
        }
        return db.update(table(match), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int match = MATCHER.match(uri);
        if (match == EVENT) {
            String[] id = {uri.getLastPathSegment()};
            db.delete("reminders", "event_id=?", id);
            db.delete("attendees", "event_id=?", id);
            return db.delete("events", "_id=? OR original_id=?", new String[]{id[0], id[0]});
        }
        return db.delete(table(match), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the platform provider answers with the calendar MIME types for
        // its URIs.
        return null;
    }

    private Cursor instances(String[] projection, long begin, long end) {
        if (projection == null) projection = INSTANCE_COLUMNS;
        List<String> columns = Arrays.asList(INSTANCE_COLUMNS);
        MatrixCursor result = new MatrixCursor(projection);
        HashMap<Long, HashSet<Long>> cancelled = new HashMap<>();
        Cursor c = db.rawQuery("SELECT original_id, originalInstanceTime FROM events WHERE original_id IS NOT NULL"
                + " AND eventStatus=2", null);
        while (c.moveToNext()) {
            if (!cancelled.containsKey(c.getLong(0))) cancelled.put(c.getLong(0), new HashSet<Long>());
            cancelled.get(c.getLong(0)).add(c.getLong(1));
        }
        c.close();
        // Only rows without original_id are expanded, so an exception that changes an instance
        // rather than cancelling it never appears, whereas the platform provider lists such a
        // changed instance in place of the original.
        c = db.rawQuery("SELECT e._id, e.title, e.eventLocation, e.description, IFNULL(e.eventColor, c.calendar_color),"
                + " e.dtstart, e.dtend, e.duration, e.allDay, e.hasAlarm, e.hasAttendeeData, e.rrule, c.ownerAccount,"
                + " c.calendar_access_level, e.calendar_id, e.eventTimezone FROM events e JOIN calendars c"
                + " ON e.calendar_id=c._id WHERE e.original_id IS NULL", null);
        long instanceId = 1;
        while (c.moveToNext()) {
            long start = c.getLong(5);
            long length = c.isNull(6) ? duration(c.getString(7)) : c.getLong(6) - start;
            String tz = c.getInt(8) == 1 ? "UTC" : c.getString(15);
            HashSet<Long> skip = cancelled.get(c.getLong(0));
            for (long s : occurrences(start, c.getString(11), TimeZone.getTimeZone(tz == null ? "UTC" : tz), end)) {
                if (s + length < begin || (skip != null && skip.contains(s))) continue;
                Object[] values = {instanceId++, c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getInt(4), s, s + length, c.getInt(8), c.getInt(9), c.getInt(10), c.getString(11),
                        c.getString(12), c.getInt(13), c.getLong(14), start};
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int index = columns.indexOf(projection[i]);
                    row[i] = index < 0 ? null : values[index];
                }
                result.addRow(row);
            }
        }
        c.close();
        return result;
    }

    // An RFC 5545 duration such as "P1D", "PT1H" or "P3600S", in ms.
    private static long duration(String text) {
        long total = 0, n = 0;
        for (char ch : (text == null ? "" : text).toCharArray()) {
            if (Character.isDigit(ch)) {
                n = n * 10 + ch - '0';
                continue;
            }
            if (ch == 'W') total += n * 604800;
            else if (ch == 'D') total += n * 86400;
            else if (ch == 'H') total += n * 3600;
            else if (ch == 'M') total += n * 60;
            else if (ch == 'S') total += n;
            n = 0;
        }
        return total * 1000;
    }

    // The starts of an event's occurrences up to (and including) the given end.
    static List<Long> occurrences(long dtstart, String rrule, TimeZone tz, long end) {
        ArrayList<Long> list = new ArrayList<>();
        if (rrule == null || rrule.length() == 0) {
            if (dtstart <= end) list.add(dtstart);
            return list;
        }
        // Only FREQ, INTERVAL, COUNT, UNTIL, BYDAY and WKST are read, and BYDAY plays no part in
        // YEARLY; parts such as BYMONTHDAY, BYMONTH or BYSETPOS are ignored here, whereas the
        // platform provider expands them.
        HashMap<String, String> rule = new HashMap<>();
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) rule.put(part.substring(0, eq), part.substring(eq + 1));
        }
        String freq = rule.get("FREQ");
        int interval = rule.containsKey("INTERVAL") ? Integer.parseInt(rule.get("INTERVAL")) : 1;
        int count = rule.containsKey("COUNT") ? Integer.parseInt(rule.get("COUNT")) : Integer.MAX_VALUE;
        long until = rule.containsKey("UNTIL") ? until(rule.get("UNTIL"), tz) : Long.MAX_VALUE;
        // Weekdays (Calendar.SUNDAY..SATURDAY) with their ordinal in the month, 0 for every one.
        HashMap<Integer, Integer> byDay = new HashMap<>();
        if (rule.containsKey("BYDAY")) {
            for (String day : rule.get("BYDAY").split(",")) {
                String ordinal = day.substring(0, day.length() - 2);
                byDay.put(Arrays.asList(DAYS).indexOf(day.substring(day.length() - 2)) + 1,
                        ordinal.length() == 0 ? 0 : Integer.parseInt(ordinal.replace("+", "")));
            }
        }
        Calendar first = Calendar.getInstance(tz);
        first.setTimeInMillis(dtstart);
        int found = 0;
        for (int period = 0; found < count && period < 100000; period += interval) {
            ArrayList<Calendar> candidates = new ArrayList<>();
            Calendar base = (Calendar) first.clone();
            if ("DAILY".equals(freq)) {
                base.add(Calendar.DAY_OF_MONTH, period);
                if (byDay.isEmpty() || byDay.containsKey(base.get(Calendar.DAY_OF_WEEK))) candidates.add(base);
            } else if ("WEEKLY".equals(freq)) {
                int weekStart = Arrays.asList(DAYS).indexOf(rule.containsKey("WKST") ? rule.get("WKST") : "MO") + 1;
                base.add(Calendar.DAY_OF_MONTH, 7 * period - (base.get(Calendar.DAY_OF_WEEK) - weekStart + 7) % 7);
                for (int d = 0; d < 7; d++) {
                    Calendar day = (Calendar) base.clone();
                    day.add(Calendar.DAY_OF_MONTH, d);
                    int weekday = day.get(Calendar.DAY_OF_WEEK);
                    if (byDay.isEmpty() ? weekday == first.get(Calendar.DAY_OF_WEEK) : byDay.containsKey(weekday)) {
                        candidates.add(day);
                    }
                }
            } else if ("MONTHLY".equals(freq)) {
                base.set(Calendar.DAY_OF_MONTH, 1);
                base.add(Calendar.MONTH, period);
                int days = base.getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int d = 1; d <= days; d++) {
                    Calendar day = (Calendar) base.clone();
                    day.set(Calendar.DAY_OF_MONTH, d);
                    Integer ordinal = byDay.get(day.get(Calendar.DAY_OF_WEEK));
                    boolean hit = byDay.isEmpty() ? d == first.get(Calendar.DAY_OF_MONTH)
                            : ordinal != null && (ordinal == 0 || ordinal == (d + 6) / 7 || ordinal == -1 - (days - d) / 7);
                    if (hit) candidates.add(day);
                }
            } else if ("YEARLY".equals(freq)) {
                base.add(Calendar.YEAR, period);
                if (base.get(Calendar.DAY_OF_MONTH) == first.get(Calendar.DAY_OF_MONTH)) candidates.add(base);
            } else {
                break;
            }
            for (Calendar candidate : candidates) {
                long s = candidate.getTimeInMillis();
                if (s < dtstart) continue;
                if (s > until || s > end || found >= count) return list;
                found++;
                list.add(s);
            }
        }
        return list;
    }

    // UNTIL as a date, a floating local time (read in the event's zone) or a UTC time.
    private static long until(String text, TimeZone tz) {
        Calendar c = Calendar.getInstance(text.endsWith("Z") ? TimeZone.getTimeZone("UTC") : tz);
        c.clear();
        c.set(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(4, 6)) - 1,
                Integer.parseInt(text.substring(6, 8)), 23, 59, 59);
        if (text.length() >= 15) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(9, 11)));
            c.set(Calendar.MINUTE, Integer.parseInt(text.substring(11, 13)));
            c.set(Calendar.SECOND, Integer.parseInt(text.substring(13, 15)));
        }
        return c.getTimeInMillis();
    }
}
