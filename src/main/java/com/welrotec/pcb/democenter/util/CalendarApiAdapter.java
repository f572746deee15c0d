package com.welrotec.pcb.democenter.util;

import android.net.Uri;

public class CalendarApiAdapter {
    
    public String accountType = "account_type";
    public String accountName = "account_name";
    public String accountDisplayName = "calendar_displayName";
    public String accountAccessLevel = "calendar_access_level";
    public String accountOwner = "ownerAccount";
    public String accountVisibility = "visible";
    public String accountSyncEvents = "sync_events";
    public String callerIsSyncAdapter = "caller_is_syncadapter"; 
    // full access
    public int accessOwner = 700;
    // can respond to requests
    public static final int CAL_ACCESS_RESPOND = 300;

    /**
     * Account type value used for local calendars.
     */
    public String accType = "LOCAL";

    public String colNameId = "_id";    
    public String colNameCalendarId = "calendar_id";
    public String colNameTitle = "title";
    public String colNameEventLocation = "eventLocation";
    public String colNameDescription = "description";
    public String colNameDTStart = "dtstart";
    public String colNameDTEnd = "dtend";
    public String colNameEventTimezone = "eventTimezone";
    public String colNameRRule = "rrule";
    public String colNameRDate = "rdate";
    public String colNameDuration = "duration";
    public String colNameHasAlarm = "hasAlarm";
    public String colNameReminderMinutes = "minutes";
    public String colNameReminderMethod = "method";
    public String colNameAllDay = "allDay";
    /**
     * Null only in this base; both subclasses give it a column name, so code that uses it gets
     * null from this base.
     */
    public String colNameDeleted = null;
    public String colNameReminderEventId = "event_id";
    
    public Uri eventsUri = Uri.parse("content://calendar/events");
    public Uri remindersUri = Uri.parse("content://calendar/reminders");
    public Uri calendarsUri = Uri.parse("content://calendar/calendars");
    
    public String colNameCalendarDisplayName = "displayName"; 
    /**
     * In this layout calendar visibility is read from "selected", while accountVisibility names
     * "visible".
     */
    public String colNameCalendarVisibility = "selected";
    public String colNameCalendarSyncAccount = "_sync_account";
    public String colNameCalendarAccessLevel = "access_level";
    
}
