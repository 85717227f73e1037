/*
 * Drives every scheduled reminder of the app through AlarmManager broadcasts that come back to
 * this receiver. Today's event reminders are copied into table alarmas by refreshAlarms, and one
 * exact alarm is kept at the earliest unused row. When that alarm fires, fireDueAlarms shows every
 * due row, marks it used and arms the next one. Three daily one-shot alarms (rebuild just after
 * midnight, screen refresh at midnight, agenda reminder at remind_hour) each re-arm themselves
 * when handled, and any other broadcast, such as boot or a time change, arms them all again. The
 * methods that touch the table are static synchronized on the class, so a rebuild and a firing
 * never interleave.
 */
package com.valtaren.calephant;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.valtaren.calephant.EventosDbHelper.AlarmTable;
import com.valtaren.calephant.util.AccountsProvider;
import com.valtaren.calephant.util.CalendarUtils;
import com.valtaren.calephant.util.WidgetSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

/**
 * Event reminders: today's rows of table alarmas (rebuilt after every change and just after
 * midnight), with one AlarmManager alarm at the earliest pending row. Also the midnight redraw of
 * screens and widgets, the daily agenda reminder at pref remind_hour, and reminders of
 * device-calendar events (the provider's EVENT_REMINDER broadcast).
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Each action has its own request code in pending(), so the four alarms never replace one
     * another.
     */
    public static final String ACTION_EVENT = "com.valtaren.calephant.ALARM_EVENT";
    public static final String ACTION_DAILY = "com.valtaren.calephant.ALARM_DAILY";
    public static final String ACTION_REFRESH = "com.valtaren.calephant.ALARM_REFRESH";
    public static final String ACTION_REMINDER = "com.valtaren.calephant.ALARM_REMINDER";

    // Event notifications use the event id, or 1 000 000 + id for device events.
    static final int AGENDA_NOTIFICATION_ID = Integer.MAX_VALUE;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Prefixing an empty string turns a null action into the text "null", which falls through
        // to the final branch instead of throwing.
        String action = "" + intent.getAction();
        if (action.equals(ACTION_EVENT)) {
            // fireDueAlarms re-arms the next reminder itself.
            fireDueAlarms(context);
        } else if (action.equals(ACTION_DAILY)) {
            refreshAlarms(context);
            // Alarms are one-shot, so each daily alarm schedules the next day's run when it is
            // handled.
            scheduleDailyAlarm(context);
        } else if (action.equals(ACTION_REFRESH)) {
            CalendarUtils.sendRefreshBroadcast(context);
            CalendarUtils.updateAllWidgets(context);
            scheduleRefreshAlarm(context);
        } else if (action.equals(ACTION_REMINDER)) {
            if (new WidgetSettings().shouldRemind(context)) showAgenda(context);
            updateReminderAlarm(context);
        } else if (action.equals(CalendarContract.ACTION_EVENT_REMINDER)) {
            notifyDeviceReminders(context);
        } else {
            // Boot, clock, time zone or app update: alarms were lost or moved.
            refreshAlarms(context);
            scheduleDailyAlarm(context);
            scheduleRefreshAlarm(context);
            updateReminderAlarm(context);
        }
    }

    /** Rebuilds today's reminder rows and arms the next one. */
    public static synchronized void refreshAlarms(Context context) {
        EventRepository store = CalendarUtils.getEventStore(context);
        SQLiteDatabase db = store.database;
        Calendar now = Calendar.getInstance();
        int today = CalendarUtils.daysSinceEpoch(now);
        int minute = CalendarUtils.minuteOfDay(now);

        // Reminders already fired stay used.
        HashSet<String> fired = new HashSet<>();
        // Rows are keyed by event, reminder number, day and minute, so a reminder that has already
        // fired stays used after the table is rebuilt, even though its row id changes.
        Cursor c = db.query(AlarmTable.tableName, new String[]{AlarmTable.eventId, AlarmTable.alarmNumber,
                AlarmTable.day, AlarmTable.minute}, AlarmTable.used + "=1", null, null, null, null);
        while (c.moveToNext()) {
            fired.add(c.getLong(0) + "/" + c.getInt(1) + "/" + c.getInt(2) + "/" + c.getInt(3));
        }
        c.close();

        // The table holds only today's rows; the whole table is rebuilt from the store every time.
        db.delete(AlarmTable.tableName, null, null);
        for (EventRecord rec : store.getAlarmsForDay(today)) {
            String key = rec.eventId + "/" + rec.alarmIndex + "/" + rec.startDay + "/" + rec.startMinute;
            // Rows whose minute has already passed, or whose key was fired, get status 1; for
            // example, at minute 570 (09:30) a reminder at minute 540 is not shown late, while one
            // at 600 stays pending.
            rec.status = (rec.startMinute < minute || fired.contains(key)) ? 1 : 0;
            db.insert(AlarmTable.tableName, null, rec.toContentValues());
        }
        scheduleEventAlarms(context);
    }

    /** Arms the alarm at the earliest pending reminder row, or cancels it. */
    public static synchronized void scheduleEventAlarms(Context context) {
        // Same action and request code each time, so with FLAG_UPDATE_CURRENT this is always the
        // same PendingIntent: setting it moves the single reminder alarm, cancelling it removes
        // it.
        PendingIntent pi = pending(context, ACTION_EVENT, 1);
        Cursor c = CalendarUtils.getEventStore(context).database.query(AlarmTable.tableName,
                new String[]{AlarmTable.day, AlarmTable.minute}, AlarmTable.used + "=0", null, null, null,
                AlarmTable.day + "," + AlarmTable.minute, "1");
        // Ordered by day then minute with limit 1, so the only row read is the earliest unused
        // one; when none remain the alarm is cancelled.
        if (c.moveToFirst()) {
            setExact(context, AlarmManager.RTC_WAKEUP,
                    CalendarUtils.calendarForDayAtMinute(c.getInt(0), c.getInt(1)).getTimeInMillis(), pi);
        } else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        }
        c.close();
    }

    /** Just after midnight: rebuild the new day's reminder rows. */
    public static void scheduleDailyAlarm(Context context) {
        // Five seconds past midnight, after the refresh alarm at 00:00:00, so the new day has
        // started when the day's rows are rebuilt.
        setExact(context, AlarmManager.RTC_WAKEUP, nextTime(0, 5), pending(context, ACTION_DAILY, 2));
    }

    /** At midnight: redraw screens and widgets for the new day. */
    public static void scheduleRefreshAlarm(Context context) {
        // RTC does not wake the device; the redraw runs at the next moment the device is awake.
        setExact(context, AlarmManager.RTC, nextTime(0, 0), pending(context, ACTION_REFRESH, 3));
    }

    /** The daily agenda reminder at pref remind_hour. */
    public static void updateReminderAlarm(Context context) {
        // The hour is stored as a string preference; for example "8" arms the next 08:00:00.
        int hour = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("remind_hour", "22"));
        setExact(context, AlarmManager.RTC_WAKEUP, nextTime(hour, 0), pending(context, ACTION_REMINDER, 4));
    }

    // Shows the due rows: N notification, A alarm notification, P popup; each event moved to its occurrence.
    static synchronized void fireDueAlarms(Context context) {
        EventRepository store = CalendarUtils.getEventStore(context);
        Calendar now = Calendar.getInstance();
        // Absolute minutes since the epoch day; for example day 19000 at minute 600 gives 19000 *
        // 1440 + 600 = 27,360,600, compared with each row's day * 1440 + minute.
        int nowMinutes = CalendarUtils.daysSinceEpoch(now) * 1440 + CalendarUtils.minuteOfDay(now);
        Cursor c = store.database.query(AlarmTable.tableName, null, AlarmTable.used + "=0 AND " + AlarmTable.day
                + "*1440+" + AlarmTable.minute + "<=CAST(? AS INTEGER)", new String[]{"" + nowMinutes}, null, null, null);
        while (c.moveToNext()) {
            Elemento ev = store.getEventById(c.getLong(c.getColumnIndex(AlarmTable.eventId)));
            if (ev != null) {
                int day = c.getInt(c.getColumnIndex(AlarmTable.originalDay));
                // The stored event holds its first occurrence, so it is moved to the fired
                // occurrence while its span is kept; an event from day 100 to 101 whose reminder
                // is for day 107 becomes 107 to 108.
                ev.finalDias += day - ev.inicioDias;
                ev.inicioDias = day;
                ev.inicioMins = c.getInt(c.getColumnIndex(AlarmTable.originalMinute));
                int type = c.getInt(c.getColumnIndex(AlarmTable.type));
                // Type 2 opens the popup activity; every other type goes to ElementoNotifier with
                // the type passed on.
                if (type == 2) {
                    Intent popup = new Intent(context, PopupHelper.class);
                    popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    popup.putExtra("evAlarma", ev);
                    // The activity is started from a receiver, which has no task, so
                    // FLAG_ACTIVITY_NEW_TASK is needed.
                    context.startActivity(popup);
                } else {
                    ElementoNotifier.showElementoNotification(context, ev, type);
                }
            }
            // The row is marked used even when its event is gone, so it is not matched again and
            // the next alarm moves on past it.
            ContentValues used = new ContentValues();
            used.put(AlarmTable.used, 1);
            store.database.update(AlarmTable.tableName, used, AlarmTable.id + "=?",
                    new String[]{"" + c.getLong(c.getColumnIndex(AlarmTable.id))});
        }
        c.close();
        scheduleEventAlarms(context);
    }

    // One notification listing today's events.
    static void showAgenda(Context context) {
        int today = CalendarUtils.daysSinceEpoch(Calendar.getInstance());
        ArrayList<Elemento> events = CalendarUtils.getEventStore(context).getEventsForDay(today);
        // No events today means no agenda notification at all.
        if (events.isEmpty()) return;
        DateFormatter formatter = new DateFormatter(context);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        StringBuilder subjects = new StringBuilder();
        for (Elemento e : events) {
            style.addLine(formatter.formatEventRange(today,
                    CalendarUtils.calendarForDayAtMinute(e.inicioDias, e.inicioMins),
                    CalendarUtils.calendarForDayAtMinute(e.finalDias, e.finalMins)) + "  " + e.asunto);
            // The collapsed text joins the subjects with commas, while the expanded inbox style
            // shows one line per event with its time range.
            subjects.append(subjects.length() > 0 ? ", " : "").append(e.asunto);
        }
        PendingIntent open = PendingIntent.getActivity(context, AGENDA_NOTIFICATION_ID,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_modelo2)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(subjects)
                .setStyle(style)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(AGENDA_NOTIFICATION_ID, note);
    }

    // Device-calendar reminders due since the last check, for the allowed accounts.
    static void notifyDeviceReminders(Context context) {
        long last = CalendarUtils.takeLastGoogleAlarm(context);
        long now = System.currentTimeMillis();
        // Alerts are read in the window after last up to now, so without a stored time only the
        // last minute is checked.
        if (last == 0) last = now - DateUtils.MINUTE_IN_MILLIS; // first check: only what is just due
        if (!CalendarUtils.isGoogleNotifEnabled(context)) return;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CalendarAlerts.CONTENT_URI,
                    new String[]{CalendarAlerts.EVENT_ID, CalendarAlerts.BEGIN, CalendarAlerts.ALL_DAY},
                    CalendarAlerts.ALARM_TIME + ">? AND " + CalendarAlerts.ALARM_TIME + "<=?",
                    new String[]{"" + last, "" + now}, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed or empty query result leaves no cursor, so nothing is shown.
        if (c == null) return;
        AccountsProvider provider = new AccountsProvider();
        while (c.moveToNext()) {
            long eventId = c.getLong(0), begin = c.getLong(1);
            // CalendarContract stores all-day times in UTC, so the all-day flag is passed on to
            // find the local day before that day's events are listed.
            int day = CalendarUtils.daysSinceEpoch(AccountsProvider.localTime(begin, c.getInt(2) > 0));
            for (Elemento e : provider.getEventsForDay(context, day)) {
                // The same event id can appear on several days of a series; matching the original
                // start time picks the one instance whose alert fired.
                if (e.id == eventId && e.inicioOriginal == begin && CalendarUtils.isAccountAllowed(context, e.accountType)) {
                    ElementoNotifier.showElementoNotification(context, e, 0);
                }
            }
        }
        c.close();
    }

    private static PendingIntent pending(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * From KitKat on, set() may deliver late in a batch; setExact keeps the exact time on those
     * versions.
     */
    private static void setExact(Context context, int type, long when, PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(type, when, pi);
        } else {
            am.set(type, when, pi);
        }
    }

    // The next time today or tomorrow at hour:00:second.
    private static long nextTime(int hour, int second) {
        Calendar now = Calendar.getInstance();
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        // If that time today is not after now, the next day is used; at 22:30, asking for hour 22
        // gives 22:00:00 tomorrow.
        if (!c.after(now)) c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }
}
