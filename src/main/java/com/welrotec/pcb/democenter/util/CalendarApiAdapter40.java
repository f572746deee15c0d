/*
 * Provider layout that takes every field from the platform's CalendarContract constants instead of
 * string literals, so the names and URIs match the provider API from Ice Cream Sandwich on.
 * TargetApi only suppresses lint warnings and adds no runtime guard, so callers must pick this
 * class only on that API level or later. Unlike the 2.2 variant, it also sets accountName.
 */
package com.welrotec.pcb.democenter.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.provider.CalendarContract;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarApiAdapter40 extends CalendarApiAdapter{
    
    public CalendarApiAdapter40(){
        super();
        
        accountType = CalendarContract.Calendars.ACCOUNT_TYPE;
        accountName = CalendarContract.Calendars.ACCOUNT_NAME;
        accountDisplayName = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME;
        accountAccessLevel = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL;
        accountOwner = CalendarContract.Calendars.OWNER_ACCOUNT;
        // Both visibility fields map to Calendars.VISIBLE, where the 2.2 variant used "hidden" and
        // "selected".
        accountVisibility = CalendarContract.Calendars.VISIBLE;
        accountSyncEvents = CalendarContract.Calendars.SYNC_EVENTS;
        callerIsSyncAdapter = CalendarContract.CALLER_IS_SYNCADAPTER;
        // The owner level comes from the contract here; the static CAL_ACCESS_RESPOND keeps the
        // base literal.
        accessOwner = CalendarContract.Calendars.CAL_ACCESS_OWNER;
        accType = CalendarContract.ACCOUNT_TYPE_LOCAL;

        colNameId = CalendarContract.Events._ID;    
        colNameCalendarId = CalendarContract.Events.CALENDAR_ID;
        colNameTitle = CalendarContract.Events.TITLE;
        colNameEventLocation = CalendarContract.Events.EVENT_LOCATION;
        colNameDescription = CalendarContract.Events.DESCRIPTION;
        colNameDTStart = CalendarContract.Events.DTSTART;
        colNameDTEnd = CalendarContract.Events.DTEND;
        colNameEventTimezone = CalendarContract.Events.EVENT_TIMEZONE;
        colNameRRule = CalendarContract.Events.RRULE;
        colNameRDate = CalendarContract.Events.RDATE;
        colNameDuration = CalendarContract.Events.DURATION;
        colNameHasAlarm = CalendarContract.Events.HAS_ALARM;
        colNameAllDay = CalendarContract.Events.ALL_DAY;
        colNameDeleted = CalendarContract.Events.DELETED;
        colNameReminderEventId = CalendarContract.Reminders.EVENT_ID;
        colNameReminderMinutes = CalendarContract.Reminders.MINUTES;
        colNameReminderMethod = CalendarContract.Reminders.METHOD;
        
        // Content URIs come from the contract instead of parsed strings.
        eventsUri = CalendarContract.Events.CONTENT_URI;
        remindersUri = CalendarContract.Reminders.CONTENT_URI;
        calendarsUri = CalendarContract.Calendars.CONTENT_URI;
        
        colNameCalendarDisplayName = CalendarContract.Calendars.CALENDAR_DISPLAY_NAME; 
        colNameCalendarVisibility = CalendarContract.Calendars.VISIBLE;
        // The sync account column is ACCOUNT_NAME, the same column as accountName.
        colNameCalendarSyncAccount = CalendarContract.Calendars.ACCOUNT_NAME;
        colNameCalendarAccessLevel = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL;
        
    }

}
