/*
 * Declares the record kept for one synced database: client and server database names, MIME type,
 * data type, sync type, last and next anchors, credentials, an active flag, the last sync status
 * and counts of items added, updated, deleted and failed on the client and server sides.
 * DataStoreItemFactory creates and presets instances, and DefaultSyncProfile keeps them in a table
 * and reads their type, active flag and sync type.
 */
package com.cylevan.core.syncml.datatypes;

/**
 * This class is a database abstraction for holding statistics about one synced database.
 * 
 */
public interface DataStoreItem {

	public static final String DATASTORE_ORIGINAL_STATE="DataStoreOriginalState";
	/**
	 * Values for setServerState and getServerState; the default implementation holds the state in
	 * an int field that starts at 0, which equals SERVER_STATE_DEACTIVATED.
	 */
	public static final int SERVER_STATE_ACTIVATED=1;
	public static final int SERVER_STATE_DEACTIVATED=0;
	public static final int SERVER_STATE_NOT_ALLOWED=2;
	
	public String getClientDB();
	public int getDataType();
	public String getLastAnchor();
	public long getLastSyncDate();
	public int getLastSyncStatus();
	public String getLogin();
	public int getM_AddClient();
	public int getM_AddServer();
	public int getM_DelClient();
	public int getM_DelServer();
	public int getM_FailClient();
	public int getM_FailServer();
	public int getM_TotalSyncItems();
	/**
	 * Sync type values are SCLEngine constants such as fFastSync, fOneWayClient and
	 * fRefreshClient, as set by the factory and DefaultSyncProfile.
	 */
	public int getM_SyncType();
	public int getM_UpdClient();
	public int getM_UpdServer();
	public String getMimeType();
	public String getNextAnchor();
	public String getPassword();
	public String getServerDB();
	public int getServerState();
	/**
	 * The default implementation zeroes the add, update, delete and fail counters for both sides
	 * and leaves names, anchors and sync type as they are.
	 */
	public void init();
	
	
	/**
	 * Only active stores have their sync type changed by DefaultSyncProfile.setSyncType and are
	 * counted by its isPIMEnabled and isMediaEnabled.
	 */
	public boolean isActive();
	public boolean isIncludedInLastSync();
	public void setActive(boolean m_Active);
	public void setClientDB(String m_ClientDB);
	public void setDataType(int m_DataType);
	public void setIncludedInLastSync(boolean m_IncludedInLastSync);
	public void setLastAnchor(String m_LastAnchor);
	public void setLastSyncDate(long date);
	public void setLastSyncStatus(int lastSyncStatus);
	public void setLogin(String m_Login);
	public void setM_AddClient(int client);
	public void setM_AddServer(int server);
	public void setM_DelClient(int client);
	public void setM_DelServer(int server);
	public void setM_FailClient(int client);
	public void setM_FailServer(int server);
	public void setM_TotalSyncItems(int m_totalSyncItems);
	public void setM_SyncType(int m_SyncType);
	public void setM_UpdClient(int client);
	public void setM_UpdServer(int server);
	public void setMimeType(String m_MimeType);
	public void setNextAnchor(String m_NextAnchor);
	public void setPassword(String m_Password);
	public void setServerDB(String m_ServerDB);
	public void setServerState(int value);
}
