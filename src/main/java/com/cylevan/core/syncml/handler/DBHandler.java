package com.cylevan.core.syncml.handler;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncItem;

import java.util.Vector;

/**
 * Contract for a local datastore used by the sync engine. The String constants are keys; keep
 * their text unchanged, since anything stored under a key is found only by that exact text.
 */
public interface DBHandler {
    /*****PROFILE CONSTANTS START*****/
    public final static String PROFILE_AVAILABLE_PROFILES = "AvailableProfiles";
    public final static String PROFILE_SELECTED = "SelectedProfile";
    /*****PROFILE CONSTANTS END*****/

    /*****SYNCML CONSTANTS START*****/
    public final static String SYNCML_URL = "SyncMLURL";
    /**
     * Account credentials for the SyncML server; DATABASE_LOGIN and DATABASE_PASSWD further down
     * are a separate pair.
     */
    public final static String SYNCML_LOGIN = "AccountLogin";
    public final static String SYNCML_PASSWORD = "AccountPasswd";
    /**
     * In SyncML a session ID identifies one sync session, so a stored value belongs to a single
     * session.
     */
    public final static String SYNCML_SESSIONID = "SessionID";
    public final static String SYNCML_PROFILE_NAME = "ProfileName";
    /*****SYNCML CONSTANTS END*****/

    /*****DATABASE CONSTANTS START*****/
    public final static String DATABASE_MIME_TYPE = "DataBaseMIMEType";
    public final static String DATABASE_DATATYPE = "DataBaseDataType";
    /**
     * Holds the SyncML sync type (two-way, slow, one-way and so on) for this datastore.
     */
    public final static String DATABASE_SYNCTYPE = "DataBaseSyncType";
    public final static String DATABASE_NAME_REMOTE = "DataBaseNameRemote";
    public final static String DATABASE_NAME_LOCAL = "DataBaseNameLocal";
    /**
     * SyncML anchors: after a successful sync the next anchor becomes the last one; if the
     * server's stored last anchor does not match, SyncML calls for a slow sync.
     */
    public final static String DATABASE_LAST_ANCHOR = "DataBaseLastAnchor";
    public final static String DATABASE_NEXT_ANCHOR = "DataBaseNextAnchor";
    /**
     * The text is just "Active", without the DataBase prefix the neighbouring keys use.
     */
    public final static String DATABASE_ACTIVE = "Active";
    /**
     * use this key if you want to update the Item counters (number of failed, number of added, number of deleted)
     */
    public final static String CLIENT_FAILED = "FailClient";
    public final static String CLIENT_ADDED = "AddClient";
    public final static String CLIENT_DELETED = "DelClient";
    /**
     * Also a counter key, for updated items.
     */
    public final static String CLIENT_UPDATED = "UpdClient";
    /**
     * use this key if you want to update the Item counters (number of failed, number of added, number of deleted)
     */
    public final static String SERVER_FAILED = "FailServer";
    public final static String SERVER_ADDED = "AddServer";
    public final static String SERVER_DELETED = "DelServer";
    public final static String SERVER_UPDATED = "UpdServer";

    /**
     * In SyncML, MaxMsgSize is the largest message, in bytes, a peer accepts.
     */
    public final static String MAX_MSG_SIZE = "MaxMsgSize";
    public final static String DATABASE_LOGIN = "DatabaseLogin";
    public final static String DATABASE_PASSWD = "DatabasePassword";
    /*****DATABASE CONSTANTS END*****/

    /**
     * Flag indicating if this database was included in the last sync.
     * True indicates included, False indicates not included.
     */
    public final static String LAST_SYNC_WAS_INCLUDED = "IncludedInLastSync";

    /**
     * Start time of last sync
     */
    public final static String LAST_SYNC_START = "LastSyncStart";

    /**
     * End time of last sync
     */
    public final static String LAST_SYNC_END = "LastSyncEnd";

    /**
     * Duration of last sync
     */
    public final static String LAST_SYNC_DURATION = "LastSyncDuration";

    /**
     * Result of last sync
     */
    public final static String LAST_SYNC_STATUS = "LastSyncStatus";

    /**
     * Open and initialize the DB
     */
    public void initialize(DataStoreItem datastore);

    /**
     * Close and finish the DB (Should be called after each initialize)
     */
    public void finish(DataStoreItem datastore);

    /**
     * Delete all items in the database
     */
    public void removeAllItems(DataStoreItem datastore);

    /**
     * Select all items of a database. This function could be async. So the Vector "items" could not contain all items of
     * the datastore, after calling this function.
     * @param d Datastore
     * @param module Reservation for other functions. Can be ignored
     * @param deletedItems Change all items in the database, which have the DBC_DELETED_FLAGS = true to false, and return all (also the items, which have before that flag on true)
     * @param items Vector will be filled with items of the datastore.
     * @return Return true, if the operation finished successful
     */
    public boolean select(DataStoreItem d, int module, boolean deletedItems, Vector items);

    /**
     * Add an item to the datastore. This function must set the SyncItem-Status to OK, if the item was added successful.
     * It returns false, if any error was detected. For async operation, you must set the Status also, see select.
     */
    public boolean add(int module, SyncItem item);

    /**
     * Delete an item from the datastore. This function must set the SyncItem-Status to OK, if the item was removed successful
     */
    public boolean del(int module, SyncItem item);

    /**
     * Send an update operation to the datastore. This function must set the SyncItem-Status to OK, if the item was updated successful
     */
    public boolean upd(int module, SyncItem item);

    /**
     * Move an item in the datastore. This function must set the SyncItem-Status to OK, if the item was moved successful
     */
    public boolean mov(int module, SyncItem item);

    /**
     * Load data from datastore. This function must load the data into the buffer and set the SyncItem-Status to OK, if the item was loaded successful
     */
    public boolean loadData(int module, SyncItem item);

    /**
     * Process all results returned from server. This function will be called after a session finished successful,
     * so that your datastore can do some processing after the session.
     */
    public void processServerData( int module, Vector items );

    /**
     * finalize Handler. This function will be called after a syncstep finished (if you made an add, del, or mod operation, with this SyncItem)
     */
    public void finalizeitem( int module, SyncItem item );

    /**
     * Returns the item store for module; select, add, del, upd, mov and loadData take the same
     * module argument.
     */
    public ItemDBHandler getItemDB(int module);
}
