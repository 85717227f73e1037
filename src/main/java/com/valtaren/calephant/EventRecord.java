/*
 * Holds one scheduled alarm occurrence and turns it into a ContentValues row for
 * EventosDbHelper.AlarmTable. It keeps both the alarm's own day and minute and the event's start
 * day and minute. Records sort by day, then by minute of day.
 */
package com.valtaren.calephant;

import android.content.ContentValues;

public class EventRecord implements Comparable {

	long eventId;
	int startDay;
	int startMinute;
	int eventStartDay;
	int type;
	int eventStartMinute;
	String notificationSound = "";
	String alarmSound = "";
	long timestamp;
	int status;
	int alarmIndex;
	
	/**
	 * Returns -1, 0 or 1, comparing startDay first and then startMinute. Day 10 minute 30 against
	 * day 10 minute 45 gives -1; equal day and minute give 0.
	 */
	public int compareWith(EventRecord otherRecord) {
		
		int compare = -1;
		
		if (this.startDay >= otherRecord.startDay) {
			
			if (this.startDay > otherRecord.startDay)
			{
				compare = 1;
			}
			else
			{
				if (this.startMinute >= otherRecord.startMinute) 
				{
					if (this.startMinute <= otherRecord.startMinute) 
					{
						compare = 0;
					}
					else
					{
						compare = 1;
					}
				}
			}
		}
		
		return compare;
	}
	
	public ContentValues toContentValues ()
	{
		ContentValues values = new ContentValues();
		
		values.put(EventosDbHelper.AlarmTable.eventId, eventId);
		values.put(EventosDbHelper.AlarmTable.day, startDay);
		values.put(EventosDbHelper.AlarmTable.originalDay, eventStartDay);
		values.put(EventosDbHelper.AlarmTable.minute, startMinute);
		values.put(EventosDbHelper.AlarmTable.originalMinute, eventStartMinute);
		values.put(EventosDbHelper.AlarmTable.type, type);
		values.put(EventosDbHelper.AlarmTable.notif, notificationSound);
		values.put(EventosDbHelper.AlarmTable.alarm, alarmSound);
		// status goes into the used column and alarmIndex into alarmNumber.
		values.put(EventosDbHelper.AlarmTable.used, status);
		values.put(EventosDbHelper.AlarmTable.alarmNumber, alarmIndex);
		
		return values;
	}

	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException when given anything other than an EventRecord.
		return compareWith((EventRecord) another);
	}
}
