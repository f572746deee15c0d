/*
 * Stand-in for the device's calendar provider (CalendarContract, authority com.android.calendar), which Robolectric
 * lacks. Calendars, events and reminders are kept as written; events read with their calendar's account, and
 * deleting an event deletes its reminders (a local event is deleted at once, as on a device).
 */
package stubdevice;

public class CalendarProvider extends TableProvider {

    @Override
    protected void create() {
        sql("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " calendar_displayName TEXT, calendar_access_level INTEGER, ownerAccount TEXT,"
                        + " visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1)",
                "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                        + " rrule TEXT, rdate TEXT, duration TEXT, hasAlarm INTEGER DEFAULT 0, allDay INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0)",
                "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
                        + " method INTEGER)",
                "CREATE VIEW view_events AS SELECT Events.*, Calendars.account_name AS account_name,"
                        + " Calendars.account_type AS account_type, Calendars.calendar_displayName AS calendar_displayName"
                        + " FROM Events LEFT JOIN Calendars ON Events.calendar_id = Calendars._id",
                "CREATE TRIGGER event_delete AFTER DELETE ON Events BEGIN"
                        + " DELETE FROM Reminders WHERE event_id = old._id; END");
        map("calendars", "Calendars", null);
        map("events", "Events", "view_events");
        map("reminders", "Reminders", null);
    }
}
