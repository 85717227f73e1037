package com.valtaren.calephant;

/**
 * One reminder of a device-calendar event (CalendarContract.Reminders row), made by AccountsProvider.
 */
public class Alarm {
    public long id;
    // Reminders.METHOD (1 alert, 2 email, 3 sms, 4 alarm).
    public int method;
    public int minutes;
}
