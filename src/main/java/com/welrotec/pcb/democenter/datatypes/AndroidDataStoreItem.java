/*
 * Holds one data store's sync settings and statistics: mime type, data type, client and server
 * database names, sync anchors, credentials, requested sync type, server state, last status and
 * date, and counts of items added, updated, deleted and failed on each side. Accessors store and
 * return values as given, except getServerDB, which derives the server-facing name from the data
 * type. init prepares the item for a new run by zeroing the counters and replacing the slow and
 * refresh-client sync types.
 */
package com.welrotec.pcb.democenter.datatypes;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;

/**
 * Sync settings and statistics of a single data store.
 */ 
public class AndroidDataStoreItem implements DataStoreItem {
    
    private boolean isIncludedInLastSync;
    private boolean isActive;
    /**
     * Stays at -1 until a status is set.
     */
    private int lastSyncStatus = -1;
    private String mimeType;
    private int dataType;
    private String serverDB;
    private String clientDB;
    /**
     * Anchors are stored and returned as set, and nothing in this class copies nextAnchor into
     * lastAnchor.
     */
    private String lastAnchor;
    private String nextAnchor;
    private String login;
    private String password;
    private boolean refresh = false;
    /**
     * Per-run change counters for the server and client sides; init sets all of them, and the
     * total, to 0.
     */
    private int m_AddServer;
    private int m_DelServer;
    private int m_UpdServer;
    private int m_FailServer;
    private int m_AddClient;
    private int m_DelClient;
    private int m_UpdClient;
    private int m_FailClient;
    private int m_TotalSyncItems;
    private int m_SyncType;
    private int m_serverState;
    /**
     * Holds 0 until setLastSyncDate is called.
     */
    private long m_last_sync_date;
    
    @Override
    public String getClientDB() {
        return clientDB;
    }

    @Override
    public String getLastAnchor() {
        return lastAnchor;
    }

    @Override
    public String getNextAnchor() {
        return nextAnchor;
    }

    @Override
    public String getServerDB() {
            // these data types use a separate server database with a "bin" suffix
            if ((dataType == SCLEngine.fImages) ||
                    (dataType == SCLEngine.fVideo) ||
                    (dataType == SCLEngine.fAudio) ||
                    (dataType == SCLEngine.fBookmarks)) {
                return serverDB + "bin";
            } else {
                return serverDB;
            }
    }

    @Override
    public void init() {
        // The chained assignment zeroes all nine counters, the total included, before the next
        // run.
        m_AddServer =
        m_UpdServer =
        m_DelServer =
        m_AddClient =
        m_UpdClient =
        m_DelClient =
        m_FailClient =
        m_FailServer =
        m_TotalSyncItems =0;
        // A slow sync is requested only once: after init the stored type becomes fast sync, a
        // refresh-client type becomes one-way-client, and any other type is kept.
        if (m_SyncType == SCLEngine.fSlowSync) {
            m_SyncType = SCLEngine.fFastSync;
        } 
        if (m_SyncType == SCLEngine.fRefreshClient) {
            m_SyncType = SCLEngine.fOneWayClient;
        }
    }

    @Override
    public void setDataType(int m_DataType) {
        this.dataType = m_DataType;
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    @Override
    public void setLogin(String m_Login) {
        this.login = m_Login;
        
    }

    @Override
    public String getLogin() {
        return login;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setLastSyncStatus(int lastSyncStatus) {
        this.lastSyncStatus = lastSyncStatus;
    }

    @Override
    public int getLastSyncStatus() {
        return lastSyncStatus;
    }

    @Override
    public void setActive(boolean active) {
        this.isActive = active;
    }

    @Override
    public boolean isActive() {
        return isActive;
    }

    @Override
    public void setIncludedInLastSync(boolean includedInLastSync) {
        this.isIncludedInLastSync = includedInLastSync;
    }

    @Override
    public boolean isIncludedInLastSync() {
        return isIncludedInLastSync;
    }

    @Override
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }
    
    @Override
    public void setClientDB(String clientDB) {
        this.clientDB = clientDB;
    }

    @Override
    public void setServerDB(String serverDB) {
        this.serverDB = serverDB;
    }

    @Override
    public void setLastAnchor(String lastAnchor) {
        this.lastAnchor = lastAnchor;
    }

    @Override
    public void setNextAnchor(String nextAnchor) {
        this.nextAnchor = nextAnchor;
    }

    @Override
    public int getM_FailServer() {
        return m_FailServer;
    }

    @Override
    public void setM_FailServer(int failServer) {
        m_FailServer = failServer;
    }

    @Override
    public int getM_AddServer() {
        return m_AddServer;
    }

    @Override
    public void setM_AddServer(int addServer) {
        m_AddServer = addServer;
    }

    @Override
    public int getM_UpdServer() {
        return m_UpdServer;
    }

    @Override
    public void setM_UpdServer(int updServer) {
        m_UpdServer = updServer;
    }

    @Override
    public int getM_DelServer() {
        return m_DelServer;
    }

    @Override
    public void setM_DelServer(int delServer) {
        m_DelServer = delServer;
    }

    @Override
    public int getM_FailClient() {
        return m_FailClient;
    }

    @Override
    public void setM_FailClient(int failClient) {
        m_FailClient = failClient;
    }

    @Override
    public int getM_AddClient() {
        return m_AddClient;
    }

    @Override
    public void setM_AddClient(int addClient) {
        m_AddClient = addClient;
    }

    @Override
    public int getM_UpdClient() {
        return m_UpdClient;
    }

    @Override
    public void setM_UpdClient(int updClient) {
        m_UpdClient = updClient;
    }

    @Override
    public int getM_DelClient() {
        return m_DelClient;
    }

    @Override
    public void setM_TotalSyncItems(int totalSyncItems) {
        m_TotalSyncItems = totalSyncItems;
    }

    @Override
    public int getM_TotalSyncItems() {
        return m_TotalSyncItems;
    }

    @Override
    public void setM_DelClient(int delClient) {
        m_DelClient = delClient;
    }

    @Override
    public int getM_SyncType() {
        return m_SyncType;
    }

    @Override
    public void setM_SyncType(int syncType) {
        m_SyncType = syncType;
    }
    
    /**
     * Returns the stored name without the bin suffix that getServerDB adds for image, video, audio
     * and bookmark stores.
     */
    public String getInternalServerDB(){
        return serverDB;
    }

    @Override
    public void setServerState(int value) {
        m_serverState = value;
        
    }

    @Override
    public int getServerState() {
        return m_serverState;
    }

    @Override
    public long getLastSyncDate() {
        return m_last_sync_date;
    }

    @Override
    public void setLastSyncDate(long currentTimeMillis) {
        m_last_sync_date = currentTimeMillis;
    }
    
    
}
