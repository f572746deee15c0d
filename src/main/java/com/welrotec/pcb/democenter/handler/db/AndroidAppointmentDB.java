/*
 * Connects the device calendar provider to the sync engine as the item store for appointments. It
 * lists and hashes only events that start after a cutoff 30 days back. A version-specific adapter,
 * picked once in the static block, supplies every provider URI and column name used here. Outgoing
 * changes are found by hashing each event's columns and reminders (Util.getHash) and comparing
 * them with hashes kept in a local table through HashDBAdapter; add, upd, del and finalizeItem
 * keep that table in step with the device. init must run before any hash work and finish closes
 * the table, while removeAllItems fills a title-to-calendar map that add consults until
 * processItems clears it.
 */
package com.welrotec.pcb.democenter.handler.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.welrotec.pcb.democenter.datatypes.CalendarAccount;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.sql.HashDBAdapter;
import com.welrotec.pcb.democenter.util.CalendarApiAdapter;
import com.welrotec.pcb.democenter.util.CalendarApiAdapter22;
import com.welrotec.pcb.democenter.util.CalendarApiAdapter40;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.VCalFormat;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.SyncML;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.ItemDBHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This is the class, that handles all interactions between android calendars &
 * the sync-engine
 */
public class AndroidAppointmentDB implements ItemDBHandler {

    /**
     * Table in HashDBAdapter's store that holds one hash per event id for this handler; every hash
     * read and write below passes this name.
     */
    private static final String TABLE_NAME = "O3SISAppointmentHashes";
    public static final String SELECTED_CALENDAR = "selectedCalendar";
    public static final String DEFAULT_CALENDAR = "defaultCalendar";
    /**
     * SharedPreferences file that holds both the calendar selection string under SELECTED_CALENDAR
     * and the default calendar under DEFAULT_CALENDAR.
     */
    public static final String NEW_CALENDAR_SELECTION_STORAGE = "selectedCalendarStorageNew";
    /**
     * Account type compared case-insensitively in removeAllItems and used as an exact query
     * argument in loadDefaultCalendar.
     */
    private static final String ACC_GOOGLE_ID = "com.google";

    /**
     * Set once in the static block and shared by all instances and by Util. When colNameDeleted is
     * null, the provider has no deleted flag, and the queries and hashes below leave that column
     * out.
     */
    private static CalendarApiAdapter ADAPTER;
    /**
     * 30 days in milliseconds: 30×24×60×60×1000 = 2,592,000,000, which is above the int maximum
     * 2,147,483,647, so the L suffixes keep the product in long arithmetic.
     */
    private static final long MAX_APPOINTMENT_AGE = 30L * 24L * 60L * 60L * 1000L;

    static {
        // Newest adapter first: API level 14 (Ice Cream Sandwich) and above gets the 40 adapter,
        // levels 8 to 13 get the 22 adapter, and anything older gets the base one.
        int sdk = AndroidEnvironmentHandler.getApiLevel();
        if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ADAPTER = new CalendarApiAdapter40();
        } else if (sdk >= Build.VERSION_CODES.FROYO) {
            ADAPTER = new CalendarApiAdapter22();
        } else {
            ADAPTER = new CalendarApiAdapter();
        }
    }

    /* Android Context */
    protected Context context;

    /* ContentResolver - needed for all database operations */
    protected ContentResolver cr;

    /*
     * SyncTriggerHandler - is needed to check if user aborted the synchronization
     */
    private SyncTriggerHandler syncTriggerHandler;

    /**
     * Null until init opens it, so every method that reads or writes hashes needs init called
     * first; finish closes it again.
     */
    private HashDBAdapter hashDBAdapter;

    /**
     * Maps an event title to a calendar id, both as strings. removeAllItems fills it and
     * processItems clears it, so it only steers the add calls that run in the processItems pass
     * after a removeAllItems.
     */
    private Hashtable<String, String> ev2calId = new Hashtable<String, String>();
    private Vector<String> gglCalIds = new Vector<String>();
    /**
     * Read once at construction, so calendars added later are not considered until a new instance
     * is made; stays -1 when no visible calendar exists.
     */
    private int defaultCalId = -1;

    public AndroidAppointmentDB(Context context) {
        this.context = context;
        this.cr = this.context.getContentResolver();

        defaultCalId = Util.loadDefaultCalendar(context);
    }

    /**
     * Return calendar ID if this event should put in any other calendar except
     * default calendar
     * 
     * @param evTitle
     *            event title
     * @return calendar ID
     */
    private int calIdFromEvent(String evTitle) {
        String calId = null;
        if (evTitle != null) {
            calId = ev2calId.get(evTitle);
        }

        // Example: with ev2calId {"Meeting"→"7"} and defaultCalId 3, the title "Meeting" gives 7,
        // while "Lunch" or a null title gives 3.
        return calId == null ? defaultCalId : Integer.parseInt(calId);
    }

    /**
     * Inserts an incoming vCalendar item as a new event, plus a reminder row when it has an alarm,
     * then stores the new id in m_ClientID and writes a hash row. Returns false when the title
     * maps to a Google calendar, when no calendar id is known, or when the provider call fails.
     */
    @Override
    public boolean add(SyncItem item) {
        boolean ret = false;

        ContentValues details = VCalFormat.deserialize(String.valueOf(item.m_Data));
        int calId = defaultCalId;

        // The title is looked up only after removeAllItems has filled the map; otherwise the
        // default calendar is used.
        if (ev2calId.size() > 0) {
            String colName = details.getAsString(ADAPTER.colNameTitle);
            calId = calIdFromEvent(colName);
            // gglCalIds holds ids as strings read from a cursor, hence the conversion. Only a title
            // mapped to a Google calendar is refused; an unmatched title goes to defaultCalId.
            boolean isGglEvent = colName != null && ev2calId.containsKey(colName) && gglCalIds.contains(String.valueOf(calId));
            if (isGglEvent) { /* ggl calendar events cannot be updated */
                return ret;
            }
        }

        // -1 means neither a title mapping nor a default calendar exists, so nothing is written.
        if (calId != -1) {
            boolean hasReminder = false;
            ContentValues reminderDetails = null;

            // Reminder columns arrive mixed into the event values but belong to the reminders
            // table, so they are copied out and removed before the event insert.
            if (details.containsKey(ADAPTER.colNameHasAlarm)
                    && details.getAsInteger(ADAPTER.colNameHasAlarm).intValue() > 0) {
                hasReminder = true;
                reminderDetails = new ContentValues();
                reminderDetails.put(ADAPTER.colNameReminderMethod,
                        details.getAsInteger(ADAPTER.colNameReminderMethod));
                reminderDetails.put(ADAPTER.colNameReminderMinutes,
                        details.getAsInteger(ADAPTER.colNameReminderMinutes));

                details.remove(ADAPTER.colNameReminderMethod);
                details.remove(ADAPTER.colNameReminderMinutes);
            }
            try {
                // The calendar id chosen above overrides any calendar id in the deserialized
                // values.
                details.put(ADAPTER.colNameCalendarId, calId);
                Uri uri = cr.insert(ADAPTER.eventsUri, details);
                // The provider returns the new row's URI ending in its id, for example
                // .../events/42 gives 42, which becomes the client id for this item.
                int eventID = Integer.parseInt(uri.getLastPathSegment());
                item.m_ClientID = String.valueOf(eventID);

                if (hasReminder) {
                    // The reminder insert must follow the event insert because it needs the new
                    // event id.
                    reminderDetails.put(ADAPTER.colNameReminderEventId, eventID);
                    cr.insert(ADAPTER.remindersUri, reminderDetails);
                }

                // onlyAdd is true because a new id has no hash row yet; a zero m_hashCode makes
                // updateHashlist compute the hash from the stored event.
                updateHashlist(item.m_ClientID, true, item.m_hashCode);
                ret = true;
            } catch (Exception e) {
                ret = false;
                e.printStackTrace();
                Log.debug("ADD FAILED: " + e);
            }
        } else {
            Log.debug("User has not selected default calendar nor calendar to sync. Cannot add the new appointment");
        }

        return ret;
    }

    @Override
    public void close(SyncItem syncItem, boolean copy, String fileName) {

    }

    /**
     * Deletes the event whose id is m_ClientID. A non-numeric client id throws
     * NumberFormatException out of this method.
     */
    @Override
    public boolean del(SyncItem item) {
        boolean ret = false;
        Uri entryUri = ContentUris.withAppendedId(ADAPTER.eventsUri,
                Long.parseLong(item.m_ClientID));
        int deletedRows = cr.delete(entryUri, null, null);
        // The hash row is removed only when the provider actually deleted a row, so an already
        // missing event keeps its hash entry.
        if (deletedRows > 0) {
            ret = true;
            hashDBAdapter.deleteHash(Integer.parseInt(item.m_ClientID), TABLE_NAME);
        }

        return ret;
    }

    @Override
    public void finalizeItem(SyncItem item) {
        // For deletes and for the command values 200 and 211 the hash row is dropped; every other
        // command refreshes it.
        if (item.m_Command != SyncML.fDel && item.m_Command != 200 && item.m_Command != 211) {
            updateHashlist(item.m_ClientID, false, item.m_hashCode);
        }else{
            hashDBAdapter.deleteHash(Integer.parseInt(item.m_ClientID), TABLE_NAME);
        }
    }

    /**
     * Stores a hash for an event id. A hash of 0 is treated as unknown and recomputed from the
     * device. It tries an update first unless onlyAdd is set, and inserts when the update reports
     * no row, so it works whether or not a row exists.
     */
    private void updateHashlist(String id, boolean onlyAdd, int hash) {

        if (hash == 0) {
            hash = Util.getHash(id, cr);
        }

        boolean updated = false;
        if (!onlyAdd) {
            updated = hashDBAdapter.updateHash(Integer.parseInt(id), hash, TABLE_NAME);
        }
        if (!updated) {
            hashDBAdapter.insertHash(Integer.parseInt(id), hash, TABLE_NAME);
        }
    }

    @Override
    public void finish() {
        // After this, init has to run again before the next hash operation.
        hashDBAdapter.close();
    }

    /**
     * Lists every event in the selected calendars that starts after the cutoff as an add. Returns
     * false if the user aborts the sync.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean getAllItems(Vector dataList, DataStoreItem refDataStoreItem) {
        List<String> calToSync = Util.getSyncCalendarIds(context, cr);
        if (calToSync.size() <= 0) {
            // Keeps the OR group below non-empty so the selection string stays well formed; -999
            // is then the only calendar id queried.
            calToSync.add("-999");
        }

        boolean ret = false;
        Log.debug("getAllItems - AndroidAppointmentDB");
        SyncItem itemData;
        // All stored hashes are dropped because every listed event goes out as an add; hash rows
        // come back item by item through add, upd or finalizeItem.
        hashDBAdapter.deleteAllHashes(TABLE_NAME);
        long begin = System.currentTimeMillis() - MAX_APPOINTMENT_AGE;
        //date (time) selection
        String[] selectionArgs;
        // Slot 0 holds the start cutoff, slot 1 holds "0" when the provider has a deleted flag,
        // and each calendar id gets one of the remaining slots.
        if (ADAPTER.colNameDeleted == null){
            selectionArgs = new String[calToSync.size()+1];
        }else{
            selectionArgs = new String[calToSync.size()+2];  
        }
        // index of the first calendar id argument
        int argOffset = selectionArgs.length - calToSync.size();
        StringBuffer SELECTION = new StringBuffer();
        SELECTION.append(ADAPTER.colNameDTStart).append(" > ?");
        selectionArgs[0] = String.valueOf(begin);
        
        if (ADAPTER.colNameDeleted!=null){
            SELECTION.append(" AND ").append(ADAPTER.colNameDeleted).append(" = ?");
            selectionArgs[1] = "0";//we want events not marked as deleted only
        }

        SELECTION.append(" AND ( ");
        /*
         * filling together SELECTION string. Needed for selecting events, which
         * belongs to calendars, selected by user for synchronization
         */
        for (int i = 0; i < calToSync.size() - 1; ++i) {
            // Example: with a deleted column and calendars 2, 5 and 9, the args are [cutoff, "0",
            // "2", "5", "9"] and argOffset is 2. The loop fills slots 2 and 3, and the closing "=
            // ? )" takes slot 4, giving "start > ? AND deleted = ? AND ( cal = ? OR cal = ? OR cal
            // = ? )".
            SELECTION.append(ADAPTER.colNameCalendarId).append(" = ? OR ");
            selectionArgs[i+argOffset] = calToSync.get(i);
        }
        SELECTION.append(ADAPTER.colNameCalendarId).append(" = ? )");
        selectionArgs[selectionArgs.length-1] = calToSync.get(calToSync.size() - 1);
        final String selection = SELECTION.toString();

        String[] proj = {ADAPTER.colNameId, ADAPTER.colNameCalendarId, ADAPTER.colNameDTStart};
        Cursor cur = cr.query(ADAPTER.eventsUri, proj, selection, selectionArgs, null);
        int count = cur.getCount();
        Log.debug("found " + count + " events");
        while (cur.moveToNext()) {
            // On abort the cursor and hash store are closed and false is returned, with dataList
            // only partly filled.
            if (syncTriggerHandler.isSyncAborted()) {
                Log.debug("sync is aborted while processing getAllItems - AndroidAppointmentDB");
                cur.close();
                finish();
                return false;
            }

            // Looks the column up by the literal "_id" rather than through the adapter. A negative
            // index means the column is absent and the row is skipped; the variable is then reused
            // for the id value.
            int id = cur.getColumnIndex("_id");
            if (id >= 0) {
                id = cur.getInt(id);
                // The data is not loaded here; the engine fills it later through loadData using
                // this client id.
                itemData = new SyncItem(SyncML.fAdd, String.valueOf(id),
                        "text/x-vcalendar", SCLEngine.fAppointments, this);
                dataList.add(itemData);
            }
        }

        cur.close();
        ret = true;

        Log.debug("getAllItems DONE!");
        return ret;
    }

    /**
     * Finds adds, updates and deletes since the last hash snapshot by comparing current hashes
     * with stored ones. It does not write hashes itself; those are written later by finalizeItem,
     * add or upd.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean getChangedItems(Vector dataList) {
        List<String> calToSync = Util.getSyncCalendarIds(context, cr);
        if (calToSync.size() <= 0) {
            calToSync.add("-999");
        }

        boolean ret = false;
        Log.debug("getChangedItems - AndroidAppointmentDB");
        SyncItem itemData = null;

        // Get all new Appointments from db and generate Hashcode
        Hashtable<Integer, Integer> newHashes = new Hashtable<Integer, Integer>();
        
        long begin = System.currentTimeMillis() - MAX_APPOINTMENT_AGE;
        
        // Unlike getAllItems, there is no deleted-flag condition here. Flagged rows are returned
        // and getHash marks them with -1. Slot 0 holds the cutoff and slots 1 to n hold the
        // calendar ids.
        String[] selectionArgs = new String[calToSync.size()+1];
        selectionArgs[0] = String.valueOf(begin);
        StringBuffer SELECTION = new StringBuffer();
        SELECTION.append(ADAPTER.colNameDTStart).append(" > ?");
        SELECTION.append(" AND ( ");
        /*
         * filling together SELECTION string. Needed for selecting events, which
         * belongs to calendars, selected by user for synchronization
         */
        for (int i = 1; i < calToSync.size(); ++i) {
            // Example: for calendars 2, 5 and 9 the loop runs for i=1 and i=2, filling slots 1 and
            // 2 with "2" and "5"; the final line puts "9" into slot 3.
            SELECTION.append(ADAPTER.colNameCalendarId).append(" = ? OR ");
            selectionArgs[i] = calToSync.get(i-1);
        }
        SELECTION.append(ADAPTER.colNameCalendarId).append(" = ? )");
        selectionArgs[calToSync.size()] = calToSync.get(calToSync.size() - 1);
        final String selection = SELECTION.toString();

        Log.debug("Calculating all current events' hashes");

        // A null projection fetches all columns, though only the id is read. Each id is then
        // queried again inside getHash, so the cost grows with the number of events.
        Cursor cur = cr.query(ADAPTER.eventsUri, null, selection, selectionArgs, null);
        while (cur.moveToNext()) {
            int id = cur.getColumnIndex(ADAPTER.colNameId);
            id = cur.getInt(id);
            int hash = Util.getHash(String.valueOf(id), cr);
            newHashes.put(id, hash);
        }

        cur.close();
        Log.debug("all current events' hashes calculation finished");

        // Compare Hashes with local DB and get changes
        Enumeration<Integer> e = newHashes.keys();
        Hashtable<Integer, String> h = new Hashtable<Integer, String>();

        Log.debug("Finding all updated/added events");
        while (e.hasMoreElements()) {

            // while iterating over potentially many entries we need to check
            // for termination in sync
            if (syncTriggerHandler.isSyncAborted()) {
                // On abort nothing has been added to dataList yet; the hash store is closed and
                // false is returned.
                finish();
                return ret;
            }

            Integer eventID = e.nextElement();
            int hash = newHashes.get(eventID);

            int hashOld = hashDBAdapter.getHash(eventID, TABLE_NAME);
            // Decision table: no stored hash (-1) and a real current hash gives ADD; a current -1
            // (flagged deleted) with a stored hash gives DEL; two different real hashes give UPD.
            // Equal values, including both -1, give nothing.
            if (hashOld != hash) {
                if (hashOld == -1) {
                    h.put(eventID, "ADD");
                    Log.debug("event Id = "+eventID+" is added");
                } else if (hash == -1) {
                    h.put(eventID, "DEL");
                    Log.debug("event Id = "+eventID+" is marked as deleted");
                } else {
                    h.put(eventID, "UPD");
                    Log.debug("event Id = "+eventID+" is updated");
                }
            }
        }
        Log.debug("Finding all updated/added events has finished");

        // get deleted appointments
        Log.debug("Finding all deleted events");
        // Second pass: any stored id that the current query did not return becomes DEL. This
        // covers events removed from the device and also events that fell behind the cutoff or
        // whose calendar was deselected.
        Cursor curOldHashes = hashDBAdapter.getAllHashes(TABLE_NAME);
        int colID;
        while (curOldHashes.moveToNext()) {

            // while iterating over potentially many entries we need to check
            // for termination in sync
            if (syncTriggerHandler.isSyncAborted()) {
                curOldHashes.close();
                finish();
                return ret;
            }

            colID = curOldHashes.getColumnIndex("conID");
            int eventId = curOldHashes.getInt(colID);
            if (newHashes.get(eventId) == null) {
                h.put(eventId, "DEL");
                Log.debug("event Id = "+eventId+" is deleted");
            }
        }

        curOldHashes.close();
        Log.debug("Finding all deleted events has finished");
        // Add Actions to the ItemData

        try {
            // Hashtable enumeration order is unspecified, so items reach dataList in no particular
            // order.
            Enumeration<Integer> historyEnumeration = h.keys();
            while (historyEnumeration.hasMoreElements()) {
                // while iterating over potentially many entries we need to
                // check for termination in the sync
                if (syncTriggerHandler.isSyncAborted()) {
                    // An abort here leaves the items already added in dataList while returning
                    // false.
                    finish();
                    return ret;
                }

                int tmpID = historyEnumeration.nextElement();
                String tmpValue = h.get(tmpID);

                if (tmpValue.equals("DEL")) {
                    itemData = new SyncItem(SyncML.fDel, String.valueOf(tmpID), "text/x-vcalendar", SCLEngine.fAppointments, this);
                } else if (tmpValue.equals("ADD")) {
                    itemData = new SyncItem(SyncML.fAdd, String.valueOf(tmpID), "text/x-vcalendar", SCLEngine.fAppointments, this);
                } else if (tmpValue.equals("UPD")) {
                    itemData = new SyncItem(SyncML.fUpd, String.valueOf(tmpID), "text/x-vcalendar", SCLEngine.fAppointments, this);
                }
                Log.debug("Appointment ID " + tmpID + " WILL BE INCLUDED IN THIS SYNC WITH ACTION "
                        + tmpValue);
                dataList.addElement(itemData);
            }

            Log.debug("getChangedItems DONE!");
            ret = true;
        } catch (Exception ex) {
            // An exception reports false, but the items added before it stay in dataList.
            ret = false;
        }

        return ret;
    }

    @Override
    public long getOverallLength(SyncItem item, boolean forceRecalc) {
        // The length is counted in chars of m_Data, which loadData filled; a null m_Data throws
        // here.
        return item.m_Data.length;
    }

    @Override
    public void init() {
        syncTriggerHandler = SyncMLClient.getInstance().getSyncTriggerHandler();

        // A repeated init closes the previous adapter before opening a new one, so each call
        // leaves exactly one open store.
        if (hashDBAdapter != null) {
            hashDBAdapter.close();
        }
        hashDBAdapter = new HashDBAdapter(context);
        hashDBAdapter.open();
    }

    @Override
    public boolean loadData(SyncItem item) {
        // Renders the event with this client id as vCalendar text; read then serves m_Data to the
        // engine in chunks.
        String data = VCalFormat.serializeToString(context, item.m_ClientID);
        //hash code is calculated from the current state of the event
        item.m_hashCode = Util.getHash(item.m_ClientID, cr);
        item.m_Data = data.toCharArray();

        return true;
    }

    @Override
    public boolean mov(SyncItem item) {
        // Moves are not applied to the calendar but are still reported as successful.
        return true;
    }

    @Override
    public void notifyEvent(int eventID, int param1, int param2, Object obj1, Object obj2) {
    }

    @Override
    public boolean open(SyncItem syncItem, String clientID, String serverID) {
        return false;
    }

    /**
     * Applies each pending ProcessItem addressed to this store by dispatching on its command,
     * records the result in success and marks it done. Every element must be a ProcessItem, or the
     * cast throws ClassCastException.
     */
    @Override
    public void processItems(Vector dataList) {
        SyncItem syncMe;
        ProcessItem pi;

        Enumeration trav = dataList.elements();
        while (trav.hasMoreElements()) {

            pi = (ProcessItem) trav.nextElement();
            syncMe = pi.syncItem;

            // now process the item ONLY if this item is addressed to this DB and if
            // item was not already processed
            if (pi.processItem && !pi.done) {

                // process the possible commands
                if (syncMe.m_Command == SyncML.fAdd) {

                    // if there is no data provided with this add cmd, its only a dummy
                    // and is only used to get the temp msid -> hence we dont process this
                    // item further
                    if(syncMe.m_Data == null )
                        continue ;
                    
                    pi.success = add(syncMe);
                } else if (syncMe.m_Command == SyncML.fUpd) {
                    pi.success = upd(syncMe);
                } else if (syncMe.m_Command == SyncML.fDel) {
                    pi.success = del(syncMe);
                } else if (syncMe.m_Command == SyncML.fMov) {
                    pi.success = mov(syncMe);
                } else {
                    // An unknown command is marked as failed but still counts as processed for
                    // progress and done.
                    pi.success = false;
                }

                // the update of the progress bar happens~ independant from the
                // success, since the item was processed
                SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);
                // done keeps a later processItems call from applying the same item twice; skipped
                // dataless adds stay not done.
                pi.done = true;
            } else
                Log.debug(pi.source + " not processed or done");
        }
        // Clearing both collections after the pass means a later add without a fresh
        // removeAllItems uses only the default calendar.
        ev2calId.clear();
    	gglCalIds.clear();
    }

    @Override
    public char[] read(SyncItem item, long dataLen) {
        char[] readContent = null;
        // Example: with 1000 chars in m_Data, 800 already read and dataLen 500, toRead becomes
        // 200; chars 800 to 999 are copied, m_OverallBytesRead becomes 1000, and the next call
        // returns an empty array.
        long toRead = item.m_Data.length - item.m_OverallBytesRead;

        // Check how much was really read
        if (toRead > dataLen)
            toRead = dataLen;

        // Create buffer fitting to remaining length
        readContent = new char[(int) toRead];

        // read bytes from source to buffer
        System.arraycopy(item.m_Data, (int) item.m_OverallBytesRead, readContent, 0, (int) toRead);

        item.m_LastBytesRead = toRead;
        item.m_OverallBytesRead = item.m_OverallBytesRead + toRead;

        return readContent;
    }

    @Override
    public void removeAllItems() {
    	// Deletes events starting after the 30-day cutoff in every calendar, not only the selected
    	// ones. Rows with a null title and rows of Google accounts are kept. Before deleting, each
    	// title is mapped to its calendar id so that add can put a returned event back into the
    	// same calendar; with duplicate titles the last deleted row read wins, and a kept Google row
    	// counts only for a title that no deleted row has. Google calendar ids are recorded so that
    	// add refuses to write a kept event again.
    	ev2calId.clear();
    	gglCalIds.clear();
    	
        int i = 0;
        final String T_LIMIT = String.valueOf(System.currentTimeMillis() - MAX_APPOINTMENT_AGE);
        final String WHERE = ADAPTER.colNameDTStart + " >?";
        // The query filters only by the cutoff, with no calendar condition, and reads the account
        // type through the events URI.
        final Cursor c = context.getContentResolver().query(ADAPTER.eventsUri, new String[] {
        		ADAPTER.colNameId, ADAPTER.colNameTitle, ADAPTER.colNameCalendarId, ADAPTER.accountType, ADAPTER.colNameDTStart
        		}, WHERE, new String[] { T_LIMIT }, null);
        // Deletion waits until the cursor has been fully read, rather than deleting rows during
        // the iteration.
        if(c.getCount() > 0) {
        	final ArrayList<String> eventIds = new ArrayList<String>();
        	while(c.moveToNext()) {
        		final String eventId = c.getString(0);
        		final String calTitle = c.getString(1);
        		if(calTitle != null) {
        			final String calId = c.getString(2);
        			final String calAccType = c.getString(3);
    				if(ACC_GOOGLE_ID.equalsIgnoreCase(calAccType)) {
        				gglCalIds.add(calId);
        				if(!ev2calId.containsKey(calTitle)) {
        					ev2calId.put(calTitle, calId);
        				}
        			}else {
	        			eventIds.add(eventId);
	        			ev2calId.put(calTitle, calId);
    				}
        		}
        	}
        	for(final String eventId : eventIds) {
        		// Appending the id string to the path gives the same row URI that del builds with
        		// ContentUris.
        		final Uri uri = Uri.withAppendedPath(ADAPTER.eventsUri, eventId);
        		context.getContentResolver().delete(uri, null, null);
        		Log.debug("Deleting event with Id = "+eventId);
        		i++;
        	}
        }
        c.close();
        Log.debug("Number of deleted events = "+i);
    }

    /**
     * Overwrites the event named by m_ClientID with the incoming values and brings its reminders
     * in line. Unlike add, it sets no calendar id and returns true whether or not a row changed.
     */
    @Override
    public boolean upd(SyncItem item) {
        boolean ret = false;
        ContentValues details = VCalFormat.deserialize(String.valueOf(item.m_Data));
        boolean hasReminder = false;
        ContentValues reminderDetails = null;

        if (details.containsKey(ADAPTER.colNameHasAlarm)
                && details.getAsInteger(ADAPTER.colNameHasAlarm).intValue() > 0) {
            hasReminder = true;
            reminderDetails = new ContentValues();
            reminderDetails.put(ADAPTER.colNameReminderMethod,
                    details.getAsInteger(ADAPTER.colNameReminderMethod));
            reminderDetails.put(ADAPTER.colNameReminderMinutes,
                    details.getAsInteger(ADAPTER.colNameReminderMinutes));

            details.remove(ADAPTER.colNameReminderMethod);
            details.remove(ADAPTER.colNameReminderMinutes);
        }

        Uri updUri = Uri.withAppendedPath(ADAPTER.eventsUri, item.m_ClientID);
        // The update count is ignored, so a missing event still goes on to the reminder and hash
        // steps.
        cr.update(updUri, details, null, null);

        if (hasReminder) {
            updUri = ADAPTER.remindersUri;
            String whereClause = ADAPTER.colNameReminderEventId + "=?";
            String[] whereArgs = new String[] {
                item.m_ClientID
            };
            // Updating by event id gives every reminder row of the event the same method and
            // minutes; when none exist, one row is inserted.
            if (cr.update(updUri, reminderDetails, whereClause, whereArgs) == 0) {
                reminderDetails.put(ADAPTER.colNameReminderEventId, Integer.parseInt(item.m_ClientID));
                cr.insert(updUri, reminderDetails);
            }
        } else {
            // Without an alarm in the incoming data, all reminders of the event are removed so the
            // device matches the item.
            cr.delete(ADAPTER.remindersUri, ADAPTER.colNameReminderEventId + "=?", new String[] { item.m_ClientID });
        }
        
        // A hash of 0 forces a recompute from the updated event, so the next getChangedItems sees
        // no change for it.
        updateHashlist(item.m_ClientID, false, 0);

        ret = true;

        return ret;
    }

    @Override
    public boolean write(SyncItem syncItem, char[] data, int len) {
        // Accepts the data without storing anything and reports success.
        return true;
    }

    @Override
    public void closeStreams() {
        // nothing to do here
    }

    /**
     * Get CONTENT_URI for Calendar Events
     * 
     * @return CONTENT_URI
     */
    public static Uri getEventsUri() {
        return ADAPTER.eventsUri;
    }
    
    /**
     * Static helpers for calendar selection, the default calendar and event hashing, callable
     * without an instance; all of them use the shared ADAPTER.
     */
    public static class Util {
        /**
         * Get IDs of calendars with user state "true" (calendar is selected for sync)
         * 
         * @param context
         * @param cr ContentResolver
         * @return List with IDs of the selected calendars
         */
        public static List<String> getSyncCalendarIds(Context context, ContentResolver cr) {
            // Calendars missing from the saved states count as selected through isSelected, so a
            // new calendar syncs until the user deselects it. Saved ids that are no longer visible
            // simply never appear in the result.
            final List<CalendarAccount> availableCals = getAllAvailableCalendars(cr);
            final Map<String, Boolean> calendarStates = loadCalendarStates(context);
            final List<String> calToSync = new ArrayList<String>();
            
            for(final CalendarAccount account : availableCals) {
                if(isSelected(calendarStates, account.id)) {
                	calToSync.add(account.id);
                }
            }
            return calToSync;
        }
        
        /**
         * Scans user's Android and get accounts who are supported visible calendars and visible for user
         * 
         * @param cr ContentResolver
         * @return List of calendars accounts
         */
        public static List<CalendarAccount> getAllAvailableCalendars(ContentResolver cr) {
            final List<CalendarAccount> retval = new ArrayList<CalendarAccount>();
            final String[] proj = new String[] {
            	ADAPTER.colNameId,
                ADAPTER.colNameCalendarDisplayName,
                ADAPTER.colNameCalendarSyncAccount,
                ADAPTER.colNameCalendarAccessLevel
            };
            
            // Only calendars whose visibility column equals 1 are returned.
            String whereClause = ADAPTER.colNameCalendarVisibility + "=?";
            String[] whereArgs = new String[] { String.valueOf(1) };
            
            // This cursor is used without a null check, unlike the one in calendarsAvailable.
            Cursor calendarCursor = cr.query(ADAPTER.calendarsUri, proj, whereClause, whereArgs, null);
            
            if (calendarCursor.getCount() > 0) {
                while (calendarCursor.moveToNext()) {
                    CalendarAccount account = new CalendarAccount();
                    account.id = calendarCursor.getString(0);
                    account.displayName = calendarCursor.getString(1);
                    account.accountName = calendarCursor.getString(2);
                    // An access level above CAL_ACCESS_RESPOND counts as writeable.
                    account.isWriteable = calendarCursor.getInt(3) > CalendarApiAdapter.CAL_ACCESS_RESPOND;
                    
                    retval.add(account);
                }
            }
            
            calendarCursor.close();
            return retval;
        }
        
    	public static boolean calendarsAvailable(ContentResolver cr) {
    		String whereClause = ADAPTER.colNameCalendarVisibility + "=?";
    		String[] whereArgs = new String[] { String.valueOf(1) };
    		// All columns are fetched, though only the row count is used; a null cursor yields
    		// false.
    		Cursor calendarCursor = cr.query(ADAPTER.calendarsUri, null, whereClause, whereArgs, null);
    		boolean result = false;
    		if(calendarCursor != null) {
    			result = calendarCursor.getCount()>0?true:false;
    			calendarCursor.close();
    		}
    		return result;
    	}

        /**
         * Restore states of calendars of user
         * 
         * @param context
         * @return States of calendars. If "true" - calendar is selected for sync; if "false" - otherwise.
         */
        public static Map<String, Boolean> loadCalendarStates(Context context) {
            Map<String, Boolean> calendarIds = new HashMap<String, Boolean>();

            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences settings = context.getSharedPreferences(NEW_CALENDAR_SELECTION_STORAGE, 0);
            String data = settings.getString(SELECTED_CALENDAR, null);
            if (data != null) {
                // Expects the format written by saveCalendarStates, for example "3#true;5#false"
                // gives {3→true, 5→false}. Each pair must contain '#', and Boolean.valueOf turns
                // anything other than "true" (ignoring case) into false.
                String[] pairs = StringUtil.split(data, ";", 0);
                for (String s : pairs) {
                    String[] p = StringUtil.split(s, "#", 0);
                    calendarIds.put(p[0], Boolean.valueOf(p[1]));
                }
            }

            return calendarIds;
        }

        /**
         * Save states of calendars of user
         * 
         * @param context
         * @param calendarToSync Calendars of user. If "true" - calendar is selected for sync; if "false" - otherwise.
         */
        public static void saveCalendarStates(Context context, Map<String, Boolean> calendarToSync) {
            StringBuffer buf = new StringBuffer();
            // HashMap iteration order varies, so the pair order in the string can differ between
            // saves; loading does not depend on it.
            for (Map.Entry<String, Boolean> entry : calendarToSync.entrySet()) {
                buf.append(entry.getKey());
                buf.append("#");
                buf.append(entry.getValue());
                buf.append(";");
            }
            if (buf.length() > 0) {
                // Drops the trailing ';' so that loading produces no empty pair; an empty map
                // stores an empty string.
                buf.deleteCharAt(buf.length() - 1);
            }
            
            SharedPreferences settings = context.getSharedPreferences(NEW_CALENDAR_SELECTION_STORAGE, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(SELECTED_CALENDAR, buf.toString());
            // commit writes the change synchronously before returning.
            editor.commit();
        }
        
        /**
         * Determine the default calendar: the first visible Google calendar, otherwise
         * the first available calendar
         * 
         * @param context
         * @return ID of the default calendar. If no calendar is found it returns "-1"
         */
        public static int loadDefaultCalendar(Context context) {
			String[] projection = { ADAPTER.colNameId };
			// Matches calendars whose account type equals the Google id and whose visibility is 1.
			final String orderedAndWritable = ADAPTER.accountType + "=? AND " +
					ADAPTER.colNameCalendarVisibility + "=?";
			String[] whereArgs = new String[] {ACC_GOOGLE_ID, String.valueOf(1) };

			int defaultCalendarId = -1;
			Cursor calendarCursor = context.getContentResolver().query(ADAPTER.calendarsUri, projection, orderedAndWritable, whereArgs, null);
			if(calendarCursor != null) {
				// Takes the first row in the provider's default order, since no sort order is
				// given.
				if (calendarCursor.moveToFirst()) {
					defaultCalendarId = calendarCursor.getInt(0);
					Log.debug("Use as defaultCalendar a Google calendar with ID: "+defaultCalendarId);
				}
				calendarCursor.close();
			}
			
			if(defaultCalendarId == -1) {
				List<CalendarAccount> availableCals = getAllAvailableCalendars(context.getContentResolver());
				if(availableCals.size() > 0) {
					// Calendar ids are held as strings, so a non-numeric id would throw here.
					defaultCalendarId = Integer.parseInt(availableCals.get(0).id);
					Log.debug("Use as defaultCalendar a NON-Google calendar with ID: "+defaultCalendarId);
				}
			}

			return defaultCalendarId;
		}

        /**
         * Save default calendar for assigning it to new events
         * 
         * @param context
         * @param defaultCalendar
         */
		public static void saveDefaultCalendar(Context context, int defaultCalendar) {
            SharedPreferences settings = context.getSharedPreferences(NEW_CALENDAR_SELECTION_STORAGE, 0);
            SharedPreferences.Editor editor = settings.edit();
            // Stores the id under DEFAULT_CALENDAR in the same file as the selection string.
            editor.putInt(DEFAULT_CALENDAR, defaultCalendar);
            editor.commit();
		}
		
        /**
         * Generate event's string and return it's hash code
         * 
         * @param id
         *            Event id
         * @param cr ContentResolver
         * @return Hash code
         */
        public static int getHash(String id, ContentResolver cr) {
            String[] remindersProjection = new String[] {
                    ADAPTER.colNameReminderEventId,
                    ADAPTER.colNameReminderMethod,
                    ADAPTER.colNameReminderMinutes,
            };
            String[] eventProjection;
            // The deleted column is added only when the adapter has one, which lets a flagged
            // event be recognised below.
            if (ADAPTER.colNameDeleted != null){
                eventProjection = new String[] {
                        ADAPTER.colNameId, ADAPTER.colNameTitle, ADAPTER.colNameEventLocation,
                        ADAPTER.colNameDescription, ADAPTER.colNameDTStart, ADAPTER.colNameDTEnd,
                        ADAPTER.colNameEventTimezone, ADAPTER.colNameRRule, ADAPTER.colNameRDate,
                        ADAPTER.colNameDuration, ADAPTER.colNameHasAlarm, ADAPTER.colNameAllDay,
                        ADAPTER.colNameDeleted
                };
            } else {
                eventProjection = new String[] {
                        ADAPTER.colNameId, ADAPTER.colNameTitle, ADAPTER.colNameEventLocation,
                        ADAPTER.colNameDescription, ADAPTER.colNameDTStart, ADAPTER.colNameDTEnd,
                        ADAPTER.colNameEventTimezone, ADAPTER.colNameRRule, ADAPTER.colNameRDate,
                        ADAPTER.colNameDuration, ADAPTER.colNameHasAlarm, ADAPTER.colNameAllDay
                };
            }
            
            String reminderSelection = ADAPTER.colNameReminderEventId + " = ? ";
            String[] reminderSelectionArgs = new String[] {id};
            long startTmp = System.currentTimeMillis();
            StringBuffer n = new StringBuffer();
            Uri uri = Uri.withAppendedPath(ADAPTER.eventsUri, id);
            // A single-row query, made by appending the id to the events URI.
            Cursor c = cr.query(uri, eventProjection, null, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                if (ADAPTER.colNameDeleted != null) {
                    int isDeleted = c.getColumnIndex(ADAPTER.colNameDeleted);
                    // Flagged events hash to -1, which getChangedItems reads as deleted.
                    if (c.getInt(isDeleted) > 0) {
                        c.close();
                        return -1;
                    }
                }
                // Column order follows the projection, so the concatenation is stable between
                // calls. Changing the projection changes every hash and makes all events look
                // updated on the next getChangedItems.
                String[] colNames = c.getColumnNames();
                for (int j = 0; j < colNames.length; j++) {
                    String data;
                    try {
                        // StringBuffer appends a null value as the text "null", so empty columns
                        // still affect the hash.
                        data = c.getString(c.getColumnIndex(colNames[j]));
                    }catch(Exception e) {//some fields can be saved as blob
                        // Falls back to reading the column as a blob when getString fails on it.
                        data = new String(c.getBlob(c.getColumnIndex(colNames[j])));
                    }
                    n.append(data);
                }
                c.close();
                // Reminder rows are appended in the provider's order, with no sort order given.
                c = cr.query(ADAPTER.remindersUri, remindersProjection, reminderSelection, reminderSelectionArgs, null);
                if (c.getCount()>0) {
                    c.moveToFirst();
                    do {
                        colNames = c.getColumnNames();
                        for (int j = 0; j < colNames.length; j++) {
                            String data = c.getString(c.getColumnIndex(colNames[j]));
                            n.append(data);
                        }
                    } while (c.moveToNext());
                }
            }
            c.close();
            long endTmp = System.currentTimeMillis();
            Log.debug("VCalFormat->getHash " + (endTmp - startTmp) + "ms");
            // Returns String.hashCode of the concatenation. When no event row exists, the reminder
            // query is skipped and the buffer stays empty.
            return n.toString().hashCode();
        }
        
        /**
         * Check (SYNC) status of event's calendar
         * 
         * @param calendarStates States of all user's calendars
         * @param calendarId Calendar Id, who need to check
         * @return True - calendar is selected for sync. False - otherwise
         */
        public static boolean isSelected(Map<String, Boolean> calendarStates, String calendarId) {
            // Example: with states {"3"→false}, calendar 3 gives false and calendar 5 gives true
            // because it is missing; a null map makes every calendar selected.
            return calendarStates == null || !calendarStates.containsKey(calendarId)
                    || (calendarStates.containsKey(calendarId) && calendarStates.get(calendarId));
        }

    }
}
