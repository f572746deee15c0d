/*
 * Tracks one data store's part of a sync session; the data type, sync type, anchors and database
 * names all live in a wrapped DataStoreItem. The constructor looks up the server database name for
 * that type in the profile selected for the given Context. initializeSync prepares the item and
 * handler, and initData fills the outgoing list from a DBHandler according to the sync type.
 * getNumberOfChanges reports that list's size, processServerData turns handler results for server
 * commands into status codes and counters, and finishSync passes the item back to the handler.
 * Media types count as streamed whatever the streaming flag says.
 */
package com.cylevan.core.syncml.datatypes;

import android.content.Context;

import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.cylevan.core.syncml.SyncML;
import com.cylevan.core.syncml.handler.DBHandler;

import java.util.Enumeration;
import java.util.Vector;

/**
 * @mobile
 */
public class SCLEngine extends Vector {
    
    /**
     * Flag - Sync Item data - no sync
     */
    public static final int fDummy = 0;    
    /**
     * Flag - Sync Item data - Contacts
     */    
    public static final int fContacts = 1;
    /**
     * Flag - Sync Item data - Appointments
     */    
    public static final int fAppointments = 2;
    /**
     * Flag - Sync Item data - Tasks
     */    
    public static final int fTasks = 4;
    /**
     * Flag - Sync Item data - SMS
     */    
    public static final int fSMS = 8;
    /**
     * Flag - Sync Item data - eMails   
     */    
    public static final int fMail = 16;
    /**
     * Flag - Sync Item data - Images
     */    
    public static final int fImages = 32;
    /**
     * Flag - Sync Item data - Video
     */    
    public static final int fVideo = 64;
    /**
     * Flag - Sync Item data - Audio
     */    
    public static final int fAudio = 128;
    /**
     * Flag - Sync Item data - Bookmarks
     */
    public static final int fBookmarks = 256;
    /**
     * Flag - Sync Item data - Notes
     */
    public static int fNotes = 512;
    /**
     * Flag - Sync Type - Non Destructive Restore
     */    
    public static final int fNonDestructiveRestore = 240;
    
    /**
     * Flag - Sync Type - Fast Sync
     */    
    public static final int fFastSync = 200;
    /**
     * Flag - Sync Type - Slow Sync
     */    
    public static final int fSlowSync = 201;
    /**
     * Flag - Sync Type - One Way Client
     */
    public static final int fOneWayClient = 202;
    /**
     * Flag - Sync Type - Refresh Client
     */
    public static final int fRefreshClient = 203;
    /**
     * Flag - Sync Type - One Way Server
     */
    public static final int fOneWayServer = 204;
    /**
     * Flag - Sync Type - Refresh Server
     */
    public static final int fRefreshServer = 205;
    
    // no space for saving
    public static final int ECO_NOSPACE = 10021;
    
    /**
     * Vector holding the items selected from the data base
     */
    private Vector m_DataList;
    
    /**
     * Every getter and setter for type, anchors, databases and sync type delegates to this item,
     * so it must be set before any of them runs; the constructor sets it first.
     */
    private DataStoreItem m_DataStoreItem;
    
    /**
     * These three are reset by the constructor and are otherwise only stored and returned through
     * their accessors; no logic in this class reads them.
     */
    private boolean m_StartSentData;
    private SyncItem m_MoreItem;
    private boolean m_AllDataSent;
    
    /**
     * @mobile
     */
    public static SCLEngine getSCLEngine(DataStoreItem dataStoreItem, Context context) {
        
        // Returns a new engine on every call, so the profile lookup in the constructor runs each
        // time.
        return new SCLEngine(dataStoreItem, context);
    }
    
    /**
     * @mobile
     */
    public SCLEngine(DataStoreItem dataStoreItem, Context context) {
        
        // The item is stored first because the switch below reads its data type through
        // getDataStoreItem.
        setDataStoreItem(dataStoreItem);
        setDataList(new Vector());
        setStartSentData(false);
        setAllDataSent(false);
        setMoreItem(null);
        
        // Read once per construction from the profile currently selected for this Context.
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
        
        // Only appointments, contacts, images, audio, video, mail, bookmarks and tasks get a
        // server database from the profile; fDummy and any other value, such as fSMS, leave the
        // item's server database as it was.
        switch (getDataStoreItem().getDataType()) {
            case SCLEngine.fDummy:
                break;
            case SCLEngine.fAppointments:
                getDataStoreItem().setServerDB(profile.getAppointmentServerDBName());
                break;
            case SCLEngine.fContacts:
                getDataStoreItem().setServerDB(profile.getContactServerDBName());
                break;
            case SCLEngine.fImages:
                getDataStoreItem().setServerDB(profile.getImageServerDBName());
                break;
            case SCLEngine.fAudio:
                getDataStoreItem().setServerDB(profile.getAudioServerDBName());
                break;
            case SCLEngine.fVideo:
                getDataStoreItem().setServerDB(profile.getVideoServerDBName());
                break;
            case SCLEngine.fMail:
                getDataStoreItem().setServerDB(profile.getEMailServerDBName());
                break;
            case SCLEngine.fBookmarks:
                getDataStoreItem().setServerDB(profile.getBookmarksServerDBName());
                break;
            case SCLEngine.fTasks:
                getDataStoreItem().setServerDB(profile.getTaskServerDBName());
                break;
        }
    }
    
    /**
     * @mobile
     */
    public int getM_DataType() {
        // Returns the same value as getDataType.
        return m_DataStoreItem.getDataType();
    }
    
    /**
     * @mobile
     */
    public String getClientDB() {
        return m_DataStoreItem.getClientDB();
    }
    
    /**
     * @mobile
     */
    public int getSyncType() {
        return m_DataStoreItem.getM_SyncType();
    }
    
    /**
     * @mobile
     */
    public String getServerDB() {
        return m_DataStoreItem.getServerDB();
    }
    
    /**
     * @mobile
     */
    public String getLastAnchor() {
        return m_DataStoreItem.getLastAnchor();
    }
    
    /**
     * @mobile
     */
    public void setLastAnchor(String anchor) {
        m_DataStoreItem.setLastAnchor(anchor);
    }
    
    /**
     * @mobile
     */
    public String getNextAnchor() {
        return m_DataStoreItem.getNextAnchor();
    }
    
    /**
     * @mobile
     */
    public void setNextAnchor(String anchor) {
        m_DataStoreItem.setNextAnchor(anchor);
    }
    
    /**
     * @mobile
     */
    public void setSyncType(int syncType) {
        m_DataStoreItem.setM_SyncType(syncType);
    }
    
    /**
     * @mobile
     *
     */
    public void initData(DBHandler dataBase) {
        
        boolean changedItemsOnly;
        
        // Fast sync, non-destructive restore and one-way client select only changed items, while
        // slow sync and refresh client select every item. One-way server sends nothing, so the
        // list is emptied. Refresh server also asks the handler to remove all items of the store.
        // Any other sync type is replaced by slow sync and the method returns without selecting,
        // leaving the list as it was.
        switch (getDataStoreItem().getM_SyncType()) {
            case fFastSync:
            case fNonDestructiveRestore:
            case fOneWayClient:
                changedItemsOnly = true;
                break;
            case fSlowSync:
            case fRefreshClient:
                changedItemsOnly = false;
                break;
            case fOneWayServer:
                getDataList().removeAllElements();
                return;
            case fRefreshServer:
                getDataList().removeAllElements();
                dataBase.removeAllItems(getDataStoreItem());
                return;
            default:
                getDataStoreItem().setM_SyncType(fSlowSync);
                return;
        }
        
        // The list passed in is m_DataList itself, so whatever select puts there is what
        // getNumberOfChanges counts.
        dataBase.select(getDataStoreItem(), getDataType(), changedItemsOnly, getDataList());
        
        // changedItemsOnly is false only for slow sync and refresh client, so these branches apply
        // only when select has set the item's sync type to fast sync or one-way client; those
        // become slow sync and refresh client respectively.
        if (!changedItemsOnly) {
            if (getDataStoreItem().getM_SyncType() == fFastSync) {
                getDataStoreItem().setM_SyncType(fSlowSync);
            } else if (getDataStoreItem().getM_SyncType() == fOneWayClient) {
                getDataStoreItem().setM_SyncType(fRefreshClient);
            }
        }
    }
    
    /**
     * @mobile
     *
     */
    public int getNumberOfChanges() {
        
        // Counts the entries initData left in the list: 0 after one-way server or refresh server,
        // and unchanged when an unknown sync type made initData return early.
        return getDataList().size();
    }
    
    /**
     * @mobile
     *
     */
    public void finishSync(DBHandler dataBase) {
        
        dataBase.finish(this.getDataStoreItem());
    }
    
    /**
     * @mobile
     *
     */
    public void initializeSync(DBHandler dataBase) {
        
        // The item's own init runs before the handler receives it.
        getDataStoreItem().init();
        dataBase.initialize(this.getDataStoreItem());
    }
    
    /**
     * @mobile
     */
    public String getMIMEType() {
        return m_DataStoreItem.getMimeType();
    }
    
    /**
     * @mobile
     *
     * returns true if data was handled ok
     */
    public boolean processServerData(Vector vctProcessItems, DBHandler dataBase) {
        
        // The handler is called first; the loop then reads each ProcessItem's processItem and
        // success flags, which that call may have set.
        dataBase.processServerData(getDataType(), vctProcessItems);
        
        ProcessItem pi;
        SyncItem syncMe;
        for (Enumeration e = vctProcessItems.elements(); e.hasMoreElements();) {
            
            pi = (ProcessItem) e.nextElement();
            syncMe = pi.syncItem;
            
            // Items with processItem false are skipped and keep their rcCode and status. For the
            // others, every failure adds one to the client fail counter, and each success adds one
            // to the add, update or delete counter for its command. A successful move raises no
            // counter. Example: two successful adds and one failed delete raise AddClient by 2 and
            // FailClient by 1, and the delete gets fDelItemNotFound.
            if (pi.processItem) {
                
                if (syncMe.m_Command == SyncML.fAdd) {
                    if (!pi.success) {
                        getDataStoreItem().setM_FailClient(getDataStoreItem().getM_FailClient() + 1);
                        syncMe.m_Status = SyncML.fDBFailed;
                    } else {
                        getDataStoreItem().setM_AddClient(getDataStoreItem().getM_AddClient() + 1);
                        syncMe.m_Status = SyncML.fAddUpdSuccess;
                    }
                    pi.rcCode = syncMe.m_Status;
                } else if (syncMe.m_Command == SyncML.fUpd) {
                    if (!pi.success) {
                        getDataStoreItem().setM_FailClient(getDataStoreItem().getM_FailClient() + 1);
                        syncMe.m_Status = SyncML.fDBFailed;
                    } else {
                        getDataStoreItem().setM_UpdClient(getDataStoreItem().getM_UpdClient() + 1);
                        syncMe.m_Status = SyncML.fAddUpdSuccess;
                    }
                    pi.rcCode = syncMe.m_Status;
                } else if (syncMe.m_Command == SyncML.fDel) {
                    if (!pi.success) {
                        getDataStoreItem().setM_FailClient(getDataStoreItem().getM_FailClient() + 1);
                        // A failed delete reports item-not-found, unlike the database-failed code
                        // used for add, update and move.
                        syncMe.m_Status = SyncML.fDelItemNotFound;
                    } else {
                        getDataStoreItem().setM_DelClient(getDataStoreItem().getM_DelClient() + 1);
                        syncMe.m_Status = SyncML.fDelSuccess;
                    }
                    pi.rcCode = syncMe.m_Status;
                } else if (syncMe.m_Command == SyncML.fMov) {
                    if (!pi.success) {
                        getDataStoreItem().setM_FailClient(getDataStoreItem().getM_FailClient() + 1);
                        syncMe.m_Status = SyncML.fDBFailed;
                    } else {
                        syncMe.m_Status = SyncML.fAddUpdSuccess;
                    }
                    pi.rcCode = syncMe.m_Status;
                } else {
                    // Unknown commands only get rcCode 500; the item's m_Status and the counters
                    // stay untouched.
                    pi.rcCode = 500;
                }
                
                // Checked after the command branch, so a folder item ends with rcCode 500 even
                // when its command succeeded and a counter was raised; m_MIMEType must be non-null
                // here.
                if (syncMe.m_MIMEType.equals("application/vnd.omads-folder+xml")) {
                    pi.rcCode = 500;
                }
            }
        }
        // Returns true in every case; per-item outcomes are found only in rcCode and m_Status.
        return true;
    }
    
    
    
    /**
     * @mobile
     * @param allSent
     */
    public void setAllDataSent(boolean allSent) {
        m_AllDataSent = allSent;
    }
    
    /**
     * @mobile
     * @return
     */
    public boolean isAllDataSent() {
        return m_AllDataSent;
    }
    
    /**
     * @mobile
     * @param started
     */
    public void setStartSentData(boolean started) {
        m_StartSentData = started;
    }
    
    /**
     * @mobile
     * @return
     */
    public boolean isStartSentData() {
        return m_StartSentData;
    }
    
    /**
     * @mobile
     * @param dataList
     */
    public void setDataList(Vector dataList) {
        m_DataList = dataList;
    }
    
    /**
     * @mobile
     * @return
     */
    public Vector getDataList() {
        return m_DataList;
    }
    
    /**
     * @mobile
     * @param moreItem
     */
    public void setMoreItem(SyncItem moreItem) {
        m_MoreItem = moreItem;
    }
    
    /**
     * @mobile
     * @return
     */
    public SyncItem getMoreItem() {
        return m_MoreItem;
    }
    
    
    /**
     * @mobile
     * @param dataStoreItem_
     */
    void setDataStoreItem(DataStoreItem dataStoreItem_) {
        m_DataStoreItem = dataStoreItem_;
    }
    
    /**
     * @mobile
     * @return
     */
    public DataStoreItem getDataStoreItem() {
        return m_DataStoreItem;
    }
    
    /**
     * Consulted only for data types other than images, video and audio; see isStreaming.
     */
    private boolean isStreaming;
    
    /**
     * @mobile
     * @return
     */
    public int getDataType() {
        return m_DataStoreItem.getDataType();
    }
    
    
    /**
     * @mobile
     * @param isStreaming
     */
    public void setStreaming(boolean isStreaming) {
        this.isStreaming = isStreaming;
    }
    
    /**
     * @mobile
     * @return
     */
    public boolean isStreaming() {
        
        // media contents are always streamed
        if (getDataType() == SCLEngine.fImages || getDataType() == SCLEngine.fVideo || getDataType() == SCLEngine.fAudio) {
            return true;
        } else {
            // Images, video and audio return true before reaching here, so setStreaming only
            // affects other data types.
            return isStreaming;
        }
    }
    
    /**
     * @mobile
     * reads a SyncItem from data base
     * @param syncItem
     * @return
     */
    public boolean getItemData(SyncItem syncItem, DBHandler dataBase) {
        // The handler loads the item's content for this store's data type, and its return value is
        // passed straight back.
        return dataBase.loadData(getDataType(), syncItem);
    }
}
