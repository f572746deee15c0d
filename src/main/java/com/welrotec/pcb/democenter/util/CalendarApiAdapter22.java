/*
 * Provider layout that switches all three URIs to the "com.android.calendar" authority and renames
 * several calendar columns. The constructor reassigns the fields after super() has set the base
 * values, so only accountName keeps its base value "account_name".
 */
package com.welrotec.pcb.democenter.util;

import android.net.Uri;

public class CalendarApiAdapter22 extends CalendarApiAdapter{
    
    public CalendarApiAdapter22(){
        
        super();
        
        // The account type column here is "_sync_account_type", where the base has "account_type".
        accountType = "_sync_account_type";
        accountDisplayName = "displayName";
        accountAccessLevel = "access_level";
        accountOwner = "ownerAccount";
        // Differs from the base's "visible"; colNameCalendarVisibility stays "selected".
        accountVisibility = "hidden";
        accountSyncEvents = "sync_events";
        callerIsSyncAdapter = "caller_is_syncadapter"; 
        accessOwner = 700;
        accType = "LOCAL";

        colNameId = "_id";    
        colNameCalendarId = "calendar_id";
        colNameTitle = "title";
        colNameEventLocation = "eventLocation";
        colNameDescription = "description";
        colNameDTStart = "dtstart";
        colNameDTEnd = "dtend";
        colNameEventTimezone = "eventTimezone";
        colNameRRule = "rrule";
        colNameRDate = "rdate";
        colNameDuration = "duration";
        colNameHasAlarm = "hasAlarm";
        colNameReminderMinutes = "minutes";
        colNameReminderMethod = "method";
        colNameAllDay = "allDay";
        // Unlike the base, deleted events can be told apart through this column.
        colNameDeleted = "deleted";
        colNameReminderEventId = "event_id";
        colNameReminderMethod = "method";
        colNameReminderMinutes = "minutes";
        
        // Same paths as the base, but under the "com.android.calendar" authority.
        eventsUri = Uri.parse("content://com.android.calendar/events");
        remindersUri = Uri.parse("content://com.android.calendar/reminders");
        calendarsUri = Uri.parse("content://com.android.calendar/calendars");
        
        colNameCalendarDisplayName = "displayName"; 
        colNameCalendarVisibility = "selected";
        colNameCalendarSyncAccount = "_sync_account";
        colNameCalendarAccessLevel = "access_level";
        
    }
    
}
