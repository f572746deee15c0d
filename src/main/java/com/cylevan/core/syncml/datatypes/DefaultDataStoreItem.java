package com.cylevan.core.syncml.datatypes;

/**
 * This class is a database abstraction for holding statistics about one synced database.
 * 
 */
class DefaultDataStoreItem
	implements DataStoreItem 
{

	// Database type
	private int dataType;
	/**
	 * Only lastSyncStatus has an explicit initial value. Strings start null and ints and flags
	 * start 0 or false until DataStoreItemFactory or a setter fills them.
	 */
	private String login;
	private String password;
	private boolean active;
	private String mimeType;
	private String clientDB;
	private String serverDB;
	private String lastAnchor;
	private String nextAnchor;
	/**
	 * Set per data type by DataStoreItemFactory. DefaultSyncProfile.setSyncType may overwrite it
	 * for active stores.
	 */
	private int m_SyncType;
	private int m_AddClient;
	private int m_UpdClient;
	private int m_DelClient;
	private int m_AddServer;
	private int m_UpdServer;
	private int m_DelServer;
	private int m_FailClient;
	private int m_FailServer;
	/**
	 * Starts at 0, equal to DataStoreItem.SERVER_STATE_DEACTIVATED, until setServerState is
	 * called.
	 */
	private int m_serverState;
	private boolean m_refresh;
	/**
	 * Stays -1 until setLastSyncStatus is called.
	 */
	private int lastSyncStatus=-1;
	private boolean includedInLastSync;
	

	
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getClientDB()
	 */
	public String getClientDB() {
		return clientDB;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getLastAnchor()
	 */
	public String getLastAnchor() {
		return lastAnchor;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getNextAnchor()
	 */
	public String getNextAnchor() {
		return nextAnchor;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getServerDB()
	 */
	public String getServerDB() {
		return serverDB;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#init()
	 */
	public void init() {
		// Only the per-sync counters are reset. Anchors, sync type, database names, credentials
		// and flags are left as they are.
		m_AddServer = 0;
		m_UpdServer = 0;
		m_DelServer = 0;
		m_AddClient = 0;
		m_UpdClient = 0;
		m_DelClient = 0;
		m_FailClient = 0;
		m_FailServer = 0;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setDataType(int)
	 */
	public void setDataType(int m_DataType) {
		this.dataType = m_DataType;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getDataType()
	 */
	public int getDataType() {
		return dataType;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setLogin(java.lang.String)
	 */
	public void setLogin(String m_Login) {
		this.login = m_Login;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getLogin()
	 */
	public String getLogin() {
		return login;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setPassword(java.lang.String)
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getPassword()
	 */
	public String getPassword() {
		return password;
	}


	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setLastSyncStatus(int)
	 */
	public void setLastSyncStatus(int lastSyncStatus) {
		this.lastSyncStatus = lastSyncStatus;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getLastSyncStatus()
	 */
	public int getLastSyncStatus() {
		return lastSyncStatus;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setActive(boolean)
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#isActive()
	 */
	public boolean isActive() {
		return active;
	}
	

	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setIncludedInLastSync(boolean)
	 */
	public void setIncludedInLastSync(boolean includedInLastSync) {
		this.includedInLastSync = includedInLastSync;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#isIncludedInLastSync()
	 */
	public boolean isIncludedInLastSync() {
		return includedInLastSync;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setMimeType(java.lang.String)
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getMimeType()
	 */
	public String getMimeType() {
		return mimeType;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setClientDB(java.lang.String)
	 */
	public void setClientDB(String clientDB) {
		this.clientDB = clientDB;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setServerDB(java.lang.String)
	 */
	public void setServerDB(String serverDB) {
		this.serverDB = serverDB;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setLastAnchor(java.lang.String)
	 */
	public void setLastAnchor(String lastAnchor) {
		this.lastAnchor = lastAnchor;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setNextAnchor(java.lang.String)
	 */
	public void setNextAnchor(String nextAnchor) {
		this.nextAnchor = nextAnchor;
	}
	

	
	/**
	 * Returns the remote database name.
	 * @return Name of the remote database.
	 */
	public String getRemoteDatabaseName() {
		// Reads the same field as getServerDB. A change through either setter is seen by both
		// getters.
		return serverDB;
	}
	
	/**
	 * Sets the remote database name.
	 * @param m_DatabaseName Name of the remote database.
	 */
	public void setRemoteDatabaseName(String m_DatabaseName) {
		// Writes the same field as setServerDB.
		serverDB = m_DatabaseName;
	}
	
	/**
	 * Returns the local database name.
	 * @return Name of the local database.
	 */
	public String getLocalDatabaseName() {
		// Reads the same field as getClientDB. A change through either setter is seen by both
		// getters.
		return clientDB;
	}
	
	/**
	 * Sets the local database name.
	 * @param m_DatabaseName Name of the local database.
	 */
	public void setLocalDatabaseName(String m_DatabaseName) {
		// Writes the same field as setClientDB.
		clientDB = m_DatabaseName;
	}

	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_FailServer()
	 */
	public int getM_FailServer() {
		return m_FailServer;
	}
	
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setM_FailServer(int)
	 */
	public void setM_FailServer(int failServer) {
		m_FailServer = failServer;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_AddServer()
	 */
	public int getM_AddServer() {
		return m_AddServer;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setM_AddServer(int)
	 */
	public void setM_AddServer(int addServer) {
		m_AddServer = addServer;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_UpdServer()
	 */
	public int getM_UpdServer() {
		return m_UpdServer;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setM_UpdServer(int)
	 */
	public void setM_UpdServer(int updServer) {
		m_UpdServer = updServer;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_DelServer()
	 */
	public int getM_DelServer() {
		return m_DelServer;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setM_DelServer(int)
	 */
	public void setM_DelServer(int delServer) {
		m_DelServer = delServer;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_FailClient()
	 */
	public int getM_FailClient() {
		return m_FailClient;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_AddClient()
	 */
	public int getM_AddClient() {
		return m_AddClient;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setM_AddClient(int)
	 */
	public void setM_AddClient(int addClient) {
		m_AddClient = addClient;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_UpdClient()
	 */
	public int getM_UpdClient() {
		return m_UpdClient;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setM_UpdClient(int)
	 */
	public void setM_UpdClient(int updClient) {
		m_UpdClient = updClient;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_DelClient()
	 */
	public int getM_DelClient() {
		return m_DelClient;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setM_DelClient(int)
	 */
	public void setM_DelClient(int delClient) {
		m_DelClient = delClient;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#getM_SyncType()
	 */
	public int getM_SyncType() {
		return m_SyncType;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setM_SyncType(int)
	 */
	public void setM_SyncType(int syncType) {
		m_SyncType = syncType;
	}
	/* (non-Javadoc)
	 * @see com.cylevan.core.syncml.datatypes.DataStoreItem#setM_FailClient(int)
	 */
	public void setM_FailClient(int failClient) {
		m_FailClient = failClient;
	}

	
	/**
	 * @param refresh sets the refresh flag
	 */
	public void setRefresh(boolean refresh) {
		this.m_refresh = refresh;
	}
	
	/**
	 * Any int is accepted. The value is not checked against the SERVER_STATE constants.
	 */
	public void setServerState(int value) {
		m_serverState = value;
	}
	
	public int getServerState() {
		return this.m_serverState;
	}
	

	@Override
	public long getLastSyncDate() {
		return 0;
	}
	@Override
	public void setLastSyncDate(long currentTimeMillis) {
		
	}

	@Override
	public int getM_TotalSyncItems() {
		return 0;
	}

	@Override
	public void setM_TotalSyncItems(int total_items) {
	}
	
	
}
