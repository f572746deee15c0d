/*
 * Converts one calendar event between the device calendar provider and vCalendar 1.0 text.
 * serialize reads the event row by id through a content resolver, plus its first reminder row when
 * the alarm flag is set, and writes a VCALENDAR block with one VEVENT for each returned row.
 * deserialize walks vCal text line by line and maps the recognised properties back into
 * ContentValues keyed by the same provider column names. Every column name and URI comes from the
 * shared ADAPTER, picked once by API level in the static initializer. Times are shifted by the
 * device default zone offset in both directions, and recurring events trade DTEND for a duration
 * string that millisToDuration builds and durationToMillis reads.
 */
package com.welrotec.pcb.democenter.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.cylevan.core.mobile.util.DateUtil;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.utils.SerialFormat;

import java.util.Date;
import java.util.TimeZone;

public class VCalFormat
{

	/**
	 * Lines are ended with CR LF, and deserialize only recognises a line end as that exact pair.
	 */
	public static final String EOL = "\r\n";
    public static final char FIELD_DELIM = ':';
    public static final char ELEMENT_DELIM = ';';
    private static final String EMPTY_STR = "";

    private static final String VCAL_BEGIN = "BEGIN:VCALENDAR";
    private static final String VCAL_END = "END:VCALENDAR";
    private static final String OBJ_EVENT_BEGIN = "BEGIN:VEVENT";
    private static final String OBJ_TODO_BEGIN = "BEGIN:VTODO";
    private static final String OBJ_EVENT_END = "END:VEVENT";
    private static final String OBJ_TODO_END = "END:VTODO";
    private static final String OBJ_BEGIN = "BEGIN";
    private static final String OBJ_END = "END";
    
    private static final String VERSION_LABEL = "VERSION";
    private static final String VERSION_SUPPORTED = "1.0";

    private static final String FIELD_TITLE = "SUMMARY";
    private static final String FIELD_LOCATION = "LOCATION";
    private static final String FIELD_DTSTART = "DTSTART";
    private static final String FIELD_DTEND = "DTEND";
    private static final String FIELD_DESCRIPTION = "DESCRIPTION";
    private static final String FIELD_STATUS = "STATUS";
    private static final String FIELD_RDATE = "RDATE";
    private static final String FIELD_RRULE = "RRULE";
    private static final String FIELD_REMINDER = "AALARM";
    private static final String FIELD_DURATION = "DURATION";

    private static final String STATUS_NOT_STARTED = "NEEDS ACTION";
    private static final String STATUS_IN_PROGRESS = "ACCEPTED";
    private static final String STATUS_COMPLETED = "COMPLETED";
    private static final String STATUS_WAITING = "DELEGATED";
    private static final String STATUS_DEFERRED = "DEFERRED";
    
    private static final String CLASS_PUBLIC = "PUBLIC";
    private static final String CLASS_PRIVATE = "PRIVATE";
    private static final String CLASS_CONFIDENTIAL = "CONFIDENTIAL";

    private static final String AND = " AND ";
    
    /**
     * Written as the reminder method column whenever a non-empty AALARM line is imported.
     */
    private static final int methodAlert = 1;
    
    /**
     * Set only in the static block below and read by every method here for provider column names
     * and URIs.
     */
    private static CalendarApiAdapter ADAPTER;
    
    private static final char EQUALS = '=';
    private static final char SEMICOLON = ';';
    private static final char SPACE = ' ';
	
	static

	{

        // The newest adapter wins: level 14 and up, then 8 to 13, and the base adapter for
        // anything below 8.
        int sdk = AndroidEnvironmentHandler.getApiLevel();
        if (sdk >= 14)
        {
            ADAPTER = new CalendarApiAdapter40();
        }
        else if (sdk >= 8)
        {
            ADAPTER = new CalendarApiAdapter22();
        }
        else
        {
            ADAPTER = new CalendarApiAdapter();
        }
    }

	/**
	 * Returns the vCal text for the event with the given row id, or null when the query returns no
	 * rows. The id is appended to the events URI as a path segment and is reused as-is in the
	 * reminders query.
	 */
	public static StringBuffer serialize(Context context, String id)
	{
        Date currDate = new Date();

		// Build columns to retrieve from DB
        String[] eventColumns = { ADAPTER.colNameId,
                ADAPTER.colNameCalendarId, ADAPTER.colNameTitle,
                ADAPTER.colNameEventLocation, ADAPTER.colNameDescription,
                ADAPTER.colNameDTStart, ADAPTER.colNameDTEnd,
                ADAPTER.colNameEventTimezone, ADAPTER.colNameRRule,
                ADAPTER.colNameRDate, ADAPTER.colNameDuration,
                ADAPTER.colNameHasAlarm, ADAPTER.colNameAllDay };

        String[] reminderFields = { ADAPTER.colNameReminderMethod,
                ADAPTER.colNameReminderMinutes };

		// Init returned string
		StringBuffer buf = new StringBuffer();
		buf.append(VCAL_BEGIN).append(EOL);
		buf.append(VERSION_LABEL).append(FIELD_DELIM).append(VERSION_SUPPORTED)
           .append(EOL);

		// Retrieve the event with the given id
		Uri eventUri = ADAPTER.eventsUri;
		eventUri = Uri.withAppendedPath(eventUri, id);

		ContentResolver cr = context.getContentResolver();
		Cursor myCursor = cr.query(eventUri, eventColumns, null, null, null);
        // With no matching row the buffer is discarded, so callers get null rather than a calendar
        // without events.
        if (myCursor.getCount() == 0)
        {
			buf = null;
            myCursor.close();
		}
		else
		{
            while (myCursor.moveToNext())
            {
				buf.append(OBJ_EVENT_BEGIN).append(EOL);
								
				int col, eid;
				long eventID;
				long dtstart;
				long delta;
				long timestamp;
                TimeZone eventTimezone;
                long delta2;
				String str;
				
                col = myCursor.getColumnIndex(ADAPTER.colNameId);
				eventID = myCursor.getInt(col);
								
				// Title
                col = myCursor.getColumnIndex(ADAPTER.colNameTitle);
				str = myCursor.getString(col);
                // A missing title, like a missing location or description below, still writes the
                // property with an empty value.
                str = str == null ? EMPTY_STR : str;
                buf.append(FIELD_TITLE).append(FIELD_DELIM).append(str)
                   .append(EOL);
				
				// Location
                col = myCursor.getColumnIndex(ADAPTER.colNameEventLocation);
				str = myCursor.getString(col);
                str = str == null ? EMPTY_STR : str;
                buf.append(FIELD_LOCATION).append(FIELD_DELIM).append(str)
                   .append(EOL);

				// Event date and time
                col = myCursor.getColumnIndex(ADAPTER.colNameAllDay);
                // Non-zero marks an all-day event; eid is reused later to hold reminder minutes.
                eid = myCursor.getInt(col);
				
                // DateUtil writes the times in the device default zone, so its offset is the one
                // taken off, whatever zone the event is stored with.
                eventTimezone = TimeZone.getDefault();
				
                col = myCursor.getColumnIndex(ADAPTER.colNameDTStart);
				timestamp = myCursor.getLong(col);
                dtstart = timestamp;
                // Worked example: with a default zone at UTC+2 the offset is 7,200,000 ms, so a
                // timed event is written two hours earlier and an all-day event four hours
                // earlier. delta is kept because the alarm time uses the same shift.
                delta = eventTimezone.getOffset(timestamp)
                   * (eid > 0 ? 2 : 1);

                str = DateUtil.timestampToDateStr(timestamp - delta);
                buf.append(FIELD_DTSTART).append(FIELD_DELIM).append(str)
                   .append(EOL);

                col = myCursor.getColumnIndex(ADAPTER.colNameDTEnd);
				timestamp = myCursor.getLong(col);
				// A zero end, as for events stored with a duration, is replaced by start plus the
				// parsed duration; with no duration either, the end equals the start.
				if (timestamp == 0)
                {
                    // No end date: derive it from the start date and duration
                    col = myCursor.getColumnIndex(ADAPTER.colNameDuration);
					str = myCursor.getString(col);
                    timestamp = dtstart + (str != null ? durationToMillis(str) : 0);
				}

                delta2 = eventTimezone.getOffset(timestamp);
                // All-day ends take off twice the offset plus one minute, so with a UTC+1 default
                // zone the end is written 7,260,000 ms (2 h 1 min) earlier.
                delta2 = eid > 0 ? 2 * delta2 + 60 * 1000 : delta2;
				str = DateUtil.timestampToDateStr(timestamp - delta2);
                buf.append(FIELD_DTEND).append(FIELD_DELIM).append(str)
                   .append(EOL);

				// Description
                col = myCursor.getColumnIndex(ADAPTER.colNameDescription);
				str = myCursor.getString(col);
                str = str == null ? EMPTY_STR : str;
                buf.append(FIELD_DESCRIPTION).append(FIELD_DELIM).append(str)
                   .append(EOL);

				// Repetition
                col = myCursor.getColumnIndex(ADAPTER.colNameRRule);
				str = myCursor.getString(col);
                // Recurrence text is converted with the current date as reference; an event
                // without a rule still gets an empty RRULE line, which deserialize skips.
                str = str == null ? EMPTY_STR : AndroidRRuleParser
                   .parseToVCal10Format(str, currDate);
                buf.append(FIELD_RRULE).append(FIELD_DELIM).append(str)
                   .append(EOL);
				
				// Reminder
                col = myCursor.getColumnIndex(ADAPTER.colNameHasAlarm);
                if (myCursor.getInt(col) > 0)
                {
                    Uri remUri = ADAPTER.remindersUri;
                    // Reminders are matched on the id string passed to this method, not on the id
                    // read from the event row.
                    Cursor remCursor = cr.query(remUri, reminderFields,
                       ADAPTER.colNameReminderEventId + "=?", new String[] { id }, null);

                    // Only the first reminder row is written, as the alarm time that many minutes
                    // before the start. If the alarm flag is set but there are no rows, no AALARM
                    // line is written at all.
                    if (remCursor.getCount() > 0)
                    {
						remCursor.moveToFirst();
                        col = remCursor
                           .getColumnIndex(ADAPTER.colNameReminderMinutes);
						eid = remCursor.getInt(col);
						// The alarm is shifted by the start's delta, so deserialize can recover
						// the minutes from the gap to DTSTART; 15 minutes gives a time 900,000 ms
						// before the written start.
						buf.append(FIELD_REMINDER).append(FIELD_DELIM)
						   .append(DateUtil.timestampToDateStr(dtstart - delta - eid * 60000L)).append(EOL);
					}
                    remCursor.close();
                }
                else
                {
                    str = EMPTY_STR;
                    // No alarm writes an empty AALARM, which deserialize ignores because it
                    // requires a non-empty value.
                    buf.append(FIELD_REMINDER).append(FIELD_DELIM).append(str)
                       .append(EOL);
				}
				
				// End of event
				buf.append(OBJ_EVENT_END).append(EOL);
			}
			
			// Closing of the cursor for the event
            myCursor.close();
			
			// End of export
            buf.append(VCAL_END);
            buf.append(EOL);

            System.currentTimeMillis();
        }

		return buf;
	}
	
	public static String serializeToString(Context context, String id)
	{
        return serialize(context, id).toString();
    }

    public static char[] serializeToChars(Context context, String id)
    {
        return serialize(context, id).toString().toCharArray();
    }

    /**
     * Parses vCal text into ContentValues for the provider, or returns null for null input. Only
     * SUMMARY, DESCRIPTION, LOCATION, DTSTART, DTEND, a non-empty AALARM and a non-empty RRULE are
     * stored; BEGIN, END, VERSION and any other line is split and then dropped.
     */
    public static ContentValues deserialize(String data)
    {
        ContentValues values = new ContentValues();
        String line[];
        String str;
        StringBuffer buf = new StringBuffer();
        char currChar;
        // Holds the raw parsed DTSTART so a later AALARM can be measured against it; AALARM must
        // therefore come after DTSTART, as serialize writes them, or the minutes are counted from
        // zero.
        long timestamp1 = 0;
        long timestamp2;
        long delta;
        long duration = 0;
        boolean hasRecurrence = false;
        TimeZone eventTimezone;
        int reminderMinutes;

        if (data != null)
        {
            eventTimezone = TimeZone.getDefault();

            // The scan stops two characters before the end, and a line is processed only when its
            // CR LF is followed by the start of another line, so the final line of the data is
            // never parsed.
            for (int i = 0; i < data.length() - 2; i++)
            {
                currChar = data.charAt(i);

                if (currChar == '\r' && data.charAt(i + 1) == '\n')
                {
                    // Folded line (or end of data): skip the line break
                    if (i >= data.length() - 3
                       || data.charAt(i + 2) == ' ' || data.charAt(i + 2) == '\t')
                    {
                        // Jumping to the whitespace lets the loop increment step past it too, so
                        // CR, LF and the one leading space or tab are dropped and the continuation
                        // joins the buffer directly.
                        i += 2;
                        if (currChar == '\n' || currChar == '\r')
                        {
                            continue;
                        }
                        buf.append(currChar);
                        continue;
                    }

                    // Skip the LF; the buffer now holds one complete, unfolded line.
                    i++;

                    line = StringUtil.split(buf.toString(),
                       FIELD_DELIM, 2);

                    // A completed line without a colon ends parsing of the whole data, keeping
                    // whatever was stored so far.
                    if (line.length != 2)
                    {
                        break;
                    }
                    line = SerialFormat.decode(line);

                    // After decoding, the name must equal the bare property name, so a name that
                    // carries parameters, such as DTSTART;VALUE=DATE, matches none of these and is
                    // dropped.
                    if (line[0].equals(FIELD_TITLE))
                    {
                        values.put(ADAPTER.colNameTitle, line[1]);
                    }
                    else if (line[0].equals(FIELD_DESCRIPTION))
                    {
                        values.put(ADAPTER.colNameDescription, line[1]);
                    }
                    else if (line[0].equals(FIELD_LOCATION))
                    {
                        values.put(ADAPTER.colNameEventLocation, line[1]);
                    }
                    else if (line[0].equals(FIELD_DTSTART))
                    {
                        timestamp1 = DateUtil.dateStrToTimestamp(line[1]);
                        delta = eventTimezone.getOffset(timestamp1);
                        // Adds back the default zone offset at that instant, the same amount
                        // serialize subtracts for timed events, for example 7,200,000 ms for
                        // UTC+2.
                        values.put(ADAPTER.colNameDTStart,
                           Long.valueOf(timestamp1 + delta));
                    }
                    else if (line[0].equals(FIELD_DTEND))
                    {
                        timestamp2 = DateUtil.dateStrToTimestamp(line[1]);
                        delta = eventTimezone.getOffset(timestamp2);
                        values.put(ADAPTER.colNameDTEnd,
                           Long.valueOf(timestamp2 + delta));
                    }
                    else if (line[0].equals(FIELD_REMINDER) && line[1].length() > 0)
                    {
                        timestamp2 = DateUtil.dateStrToTimestamp(line[1]);
                        // Both values are the unshifted parsed times, so the zone offset cancels
                        // out: DTSTART 10:00 and AALARM 09:45 give 15 minutes.
                        reminderMinutes = (int) ((timestamp1 - timestamp2) / (60 * 1000));

                        values.put(ADAPTER.colNameHasAlarm, Integer.valueOf(1));
                        values.put(ADAPTER.colNameReminderMethod,
                           Integer.valueOf(methodAlert));
                        values.put(ADAPTER.colNameReminderMinutes,
                           Integer.valueOf(reminderMinutes));
                    }
                    else if (line[0].equals(FIELD_RRULE) && line[1].length() > 0)
                    {
                        str = AndroidRRuleParser.parseToICalFormat(line[1]);

                        values.put(ADAPTER.colNameRRule, str);
                        hasRecurrence = true;
                    }
                    // Start the next line with an empty buffer.
                    buf = new StringBuffer();
                }
                else
                {
                    if (currChar == '\n' || currChar == '\r')
                    {
                        continue;
                    }
                    buf.append(currChar);
                }
            }
            // The stored zone is always the device default, matching the offsets applied above.
            values.put(ADAPTER.colNameEventTimezone, eventTimezone.getID());

            if (hasRecurrence)
            {
                // Relies on both DTSTART and DTEND having been read; for example an hour and a
                // half between them becomes duration PT1H30M, and DTEND is then removed.
                timestamp2 = values.getAsLong(ADAPTER.colNameDTEnd);
                timestamp1 = values.getAsLong(ADAPTER.colNameDTStart);
                duration = timestamp2 - timestamp1;

                values.put(ADAPTER.colNameDuration,
                   millisToDuration(duration));
                values.remove(ADAPTER.colNameDTEnd);
            }

            // Absent text fields and the rule are put as explicit nulls, and the alarm flag as 0,
            // so these columns are always present in the result.
            if (values.get(ADAPTER.colNameEventLocation) == null)
            {
                values.put(ADAPTER.colNameEventLocation, (String) null);
            }

            if (values.get(ADAPTER.colNameDescription) == null)
            {
                values.put(ADAPTER.colNameDescription, (String) null);
            }

            if (values.get(ADAPTER.colNameHasAlarm) == null)
            {
                values.put(ADAPTER.colNameHasAlarm, Integer.valueOf(0));
            }

            if (values.get(ADAPTER.colNameRRule) == null)
            {
                values.put(ADAPTER.colNameRRule, (String) null);
            }
        }
        else
        {
            values = null;
        }

        return values;
    }


    /**
     * Adds up the digits before each unit letter times that unit in ms, skipping P and T: PT1H30M
     * gives 3,600,000 + 1,800,000 = 5,400,000. M always means minutes, even before T, and a unit
     * letter with no digits before it makes parseInt throw.
     */
    private static long durationToMillis(String duration)
    {
        StringBuffer buf = new StringBuffer();
        long retval = 0;
        long multiplier;

        for (char c : duration.toCharArray())
        {
            switch (c)
            {
                case 'W':
                    multiplier = 7 * 24 * 60 * 60 * 1000;
                    break;
                case 'D':
                    multiplier = 24 * 60 * 60 * 1000;
                    break;
                case 'P':
                case 'T':
                    continue;
                case 'H':
                    multiplier = 60 * 60 * 1000;
                    break;
                case 'M':
                    multiplier = 60 * 1000;
                    break;
                case 'S':
                    multiplier = 1000;
                    break;
                default:
                    try
                    {
                        // Only single digits pass; any other character is dropped, and the digits
                        // gathered so far carry over to the next unit letter.
                        Integer.parseInt(c + "");
                        buf.append(c);
                    }
                    catch (Exception e)
                    {
                        multiplier = 0;
                    }
                    continue;
            }
            // multiplier is a long, so the product is computed in long even though each constant
            // fits in an int.
            retval += Integer.parseInt(buf.toString()) * multiplier;
            buf = new StringBuffer();
        }

        return retval;
    }

    /**
     * Splits the millis greedily from weeks down to seconds and writes only the non-zero parts:
     * 90,000,000 ms is 1 day with 3,600,000 ms left, giving P1DT1H, which durationToMillis reads
     * back to the same value. Leftover milliseconds are dropped, and zero or negative input gives
     * PT.
     */
    private static String millisToDuration(long duration)
    {
        long[] denominator = { 7 * 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000,
                60 * 60 * 1000, 60 * 1000, 1000 };
        char[] units = { 'W', 'D', 'H', 'M', 'S' };
        StringBuffer buf = new StringBuffer();
        int amount;

        buf.append('P');
        for (int i = 0; i < denominator.length; i++)
        {
            amount = (int) (duration / denominator[i]);
            duration %= denominator[i];

            // T is always written before the hours, even when no time part follows, so exactly one
            // day becomes P1DT.
            if (i == 2)
            {
                buf.append('T');
            }

            if (amount > 0)
            {
                buf.append(amount).append(units[i]);
            }
        }
        return buf.toString();
    }
    
}
