package com.cylevan.core.syncml;

import android.content.Context;

import com.welrotec.pcb.democenter.ScreenSync;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.AutoUpdateHandler;
import com.cylevan.core.syncml.handler.CryptoHandler;
import com.cylevan.core.syncml.handler.CustoUpdateHandler;
import com.cylevan.core.syncml.handler.DBHandler;
import com.cylevan.core.syncml.handler.EnvironmentHandler;
import com.cylevan.core.syncml.handler.FileHandler;
import com.cylevan.core.syncml.handler.HttpHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>
 * The class is a facade to all SyncML session related
 * stuff.
 */
public class SyncMLClient {
    
    private static SyncMLClient instance;
    private SCLSession session;
    private CryptoHandler cryptoHandler;
    private FileHandler fileHandler;
    private HttpHandler httpHandler;
    private EnvironmentHandler environmentHandler;
    private DBHandler dbHandler;

    /** The progress listener. This object is used send/retrieve information about the progress of the sync */
    private ProgressListener progressListener;

    private SyncTriggerHandler syncTriggerHandler;

    private AutoUpdateHandler autoUpdateHandler;
    private CustoUpdateHandler custoUpdateHandler;
    
    private SyncProfile profile;

    
    public static SyncMLClient getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new IllegalStateException("SyncMLClient instance not created");
        }
    }

    
    public int getMaxObjSize() {
    	return session.getM_MaxObjSize();
    }
    
    public int getMaxMsgSize() {
    	return session.getM_MaxMsgSize();
    }
    
    
    /**
     * Returns 0 before the first sync creates a session.
     */
    public long size() {
    	if (session == null) return 0;
    	
    	return session.size();
    }

    /**
     * Returns 0 before the first sync creates a session.
     */
    public long networkDuration() {
    	if (session == null) return 0;
    	
    	return session.networkDuration();
    }
    
    /**
     * <p>
     * Creates a new instance of SyncMLClient that is used for a sync session.
     * The client handles everything that is needed to communicate with the SyncML server.
     * 
     * @param newCryptoHandler
     *            the crypto handler that is used for the sync
     * @param newFileHandler
     *            the file handler that is used for the sync
     * @param newHttpHandler
     *            the http handler that is used for the sync
     * @param newEnvironmentHandler
     *            the environment handler that is used for the sync
     * @param newDbHandler
     *            the DB handler that is used for the sync
     * @param newProgressListener
     *            the listener that will be notified on sync event
     * @param syncTriggerHandler
     *            the sync trigger handler that is used for the sync
     * @param newAutoUpdateHandler
     *            the autoUpdate handler that is used for the sync
     * @param newCustoUpdateHandler
     *            the customization update handler that is used for the sync
     * @param context
     *                         Android runtime context
     */
    public SyncMLClient(CryptoHandler newCryptoHandler,
            FileHandler newFileHandler, HttpHandler newHttpHandler,
            EnvironmentHandler newEnvironmentHandler, DBHandler newDbHandler,
            ProgressListener newProgressListener,
            SyncTriggerHandler syncTriggerHandler,
            AutoUpdateHandler newAutoUpdateHandler, CustoUpdateHandler newCustoUpdateHandler, 
            Context context) {
        // Constructing a client registers it as the process-wide instance, so getInstance() throws
        // until one has been built and then returns the newest one.
        instance    = this;

        cryptoHandler           = newCryptoHandler;
        fileHandler             = newFileHandler;
        httpHandler             = newHttpHandler;
        environmentHandler      = newEnvironmentHandler;
        dbHandler               = newDbHandler;
        progressListener        = newProgressListener;
        this.syncTriggerHandler = syncTriggerHandler;

        autoUpdateHandler = newAutoUpdateHandler;
        custoUpdateHandler = newCustoUpdateHandler;
        	
        profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

        // Ensures a selected profile exists: the selected one, else the stored "Default", else a
        // new empty "Default" that is saved first.
        if (profile == null) {
            
        	// 	No profile selected - try to get the default profile
        	profile = AndroidProfileStorageHandler.getInstance(context).getProfile("Default");
            if (profile == null) {
            	profile = AndroidProfileStorageHandler.getInstance(context).createEmptySyncProfile("Default");
            	AndroidProfileStorageHandler.getInstance(context).saveProfile(profile);
            }
            AndroidProfileStorageHandler.getInstance(context).setSelectedProfile(profile);
        } else {
        	
        	// 	Update the sync profile to the latest structure, if needed.
        	if (AndroidProfileStorageHandler.getInstance(context).profileUpdateRequired(profile)) {
        		AndroidProfileStorageHandler.getInstance(context).updateProfile(profile);
        	}
        	
        }
    }

    
    /**
     * <p>Reset the current active profile by recreating new profile.
     * 
     */    
    public void reset(Context context) {

    	// Replaces the in-memory profile with a new saved "Default" but does not mark it selected;
    	// initiateSync reloads the selected profile anyway.
    	profile = AndroidProfileStorageHandler.getInstance(context).createEmptySyncProfile("Default");
    	AndroidProfileStorageHandler.getInstance(context).saveProfile(profile);
        
    }
    
    /**
     * <p>
     * Initiate a sync session.
     * 
     * @param CheckForOptUpdates   True: optimum parameters for sync (like message sizes) will be fetched from the server;
     *                             False: Default values will be used.
     * @param HasUI                True: Set if UI is supported by client; False: Otherwise
     * @param refreshSync boolean  True: refresh sync; False: Normal sync
     * @param noMedia boolean      True: do not sync media
     * @param context              Android runtime context            
     * @param syncmode             the type passed on to the sync session
     */
    public synchronized void initiateSync(boolean CheckForOptUpdates,
    		                              boolean HasUI, 
    		                              boolean refreshSync,
    		                              boolean noMedia,
    		                              Context context,
    		                              int syncmode)
    {
    	// The selected profile is reloaded on every sync, so edits that exist only on the profile
    	// field are not used.
    	profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

        Hashtable dataStoreItemList = profile.getDataStoreItemList();
        // The start time is set before any check, but it is saved only on the path that reaches
        // performSync; an empty or aborted run does not save the profile.
        profile.setSyncStart(new java.util.Date(System.currentTimeMillis()));

        
        // Feature is off unless configured; a new session replaces the previous one on every call.
        if (RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
        	
        	session = new ConvergedSCLSession(syncTriggerHandler, context, refreshSync, syncmode);
        	
        } else {
        	
        	session = new ClassicSCLSession(syncTriggerHandler, context, refreshSync, syncmode);
        }
        // All handlers are set before any datastore is registered or the sync runs.
        session.setCryptoHandler(cryptoHandler);
        session.setDBHandler(dbHandler);
        session.setHttpHandler(httpHandler);
        session.setProgressListener(progressListener);
        session.setFileHandler(fileHandler);
        session.setEnvironmentHandler(environmentHandler);
        session.setCustoUpdateHandler(custoUpdateHandler);
        
        // 	Initialize progress display
        progressListener.setCurrentProgressValue(0);
        progressListener.setProgressMaximum(0);
        
		// An empty datastore list ends with status 11 without running a session.
		if (dataStoreItemList.isEmpty()) {
	        ScreenSync.setCurrentSyncStatus(Status.fHaveNoDB);
		}
        else
        {
        	int n = 0;
        	for (Enumeration pos = dataStoreItemList.elements(); pos.hasMoreElements();) {
        		DataStoreItem datastore = (DataStoreItem) pos.nextElement();
        		
                if (datastore.isActive()) {
                    
                	// Include this datastore if we are doing full sync or if the actual datastore is not media
		            if (noMedia == false || (datastore.getDataType() != SCLEngine.fAudio
		            		              && datastore.getDataType() != SCLEngine.fVideo
		            		              && datastore.getDataType() != SCLEngine.fImages)) {
	            		
						// n counts the datastores registered with the session.
						session.setAlertDB(datastore, context);            		
	            		n++;
	            	}
                }
            }
        	
			// Nothing selected gives the same status 11 as an empty list.
			if (n == 0) {
				ScreenSync.setCurrentSyncStatus(Status.fHaveNoDB);

			} else if (syncTriggerHandler.isSyncAborted()) {	
				ScreenSync.setCurrentSyncStatus(Status.fCancel);
				
        	} else {
			
			    // Only a successful sync writes the end time, the refresh flag and the
			    // per-datastore results.
			    if (session.performSync(CheckForOptUpdates, HasUI)) {
			        // Standard behaviour
		            profile.setSyncEnd(new java.util.Date());
		            profile.setRefresh(refreshSync);
		            
		            // Find all relevant active databases and set last sync info
		            for (Enumeration pos = dataStoreItemList.elements(); pos.hasMoreElements();) {
		        		DataStoreItem datastore = (DataStoreItem) pos.nextElement();
		                if (datastore.isActive()) {
		                    
		                	// noMedia true && current datastore is media ?
				            if (noMedia && ((datastore.getDataType() == SCLEngine.fAudio)
				            		        || (datastore.getDataType() == SCLEngine.fVideo)
				            		        || (datastore.getDataType() == SCLEngine.fImages))) {
	
				            	//  The current datastore is actually not included in sync.
				            	datastore.setIncludedInLastSync(false);
				            	
				            } else {
				                // The recorded status is whatever ScreenSync reports after
				                // performSync, and the date is taken per datastore, so it can
				                // differ slightly from the profile's end time.
				                datastore.setIncludedInLastSync(true);
				                long dt = new java.util.Date().getTime();
				                datastore.setLastSyncDate(dt);
				                datastore.setLastSyncStatus(ScreenSync
				                                .getCurrentSyncStatus());
				        }
		                } 		                
			        else { 
			        	// Inactive datastores are always marked as not included.
			        	datastore.setIncludedInLastSync(false);
			        	}
			    }
			    } 
		
		        else {
		        	// Reload the stored selected profile
		        	profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
		        }
			    // Saves on both success and failure, and only after performSync has run.
			    AndroidProfileStorageHandler.getInstance(context).saveProfile(profile);
        	}
        }
    }

    /**
     * <p>
     * Returns the crypto handler.
     * 
     * @return the crypto handler
     */
    public CryptoHandler getCryptoHandler() {
        return cryptoHandler;
    }

    /**
     * <p>
     * Returns the file handler.
     * 
     * @return the file handler
     */
    public FileHandler getFileHandler() {
        return fileHandler;
    }

    /**
     * <p>
     * Returns the http handler.
     * 
     * @return the http handler
     */
    public HttpHandler getHttpHandler() {
        return httpHandler;
    }

    /**
     * <p>
     * Returns the environment handler.
     * 
     * @return the environment handler
     */
    public EnvironmentHandler getEnvironmentHandler() {
        return environmentHandler;
    }

    /**
     * <p>
     * Returns the DB handler.
     * 
     * @return the DB handler
     */
    public DBHandler getDbHandler() {
        return dbHandler;
    }


    /**
     * <p>
     * Returns the ProgressListener. 
     * 
     * @return the progress listener
     * 
     */
    public ProgressListener getProgressListener() {
        return progressListener;
    }

    
    public SyncTriggerHandler getSyncTriggerHandler() {
        return syncTriggerHandler;
    }

    public AutoUpdateHandler getAutoUpdateHandler() {
        return autoUpdateHandler;
    }

    public CustoUpdateHandler getCustoUpdateHandler() {
        return custoUpdateHandler;
    }
    
    /**
     * <p>
     * Restore the status of all the data store items from the original state stored in the profile.
     * 
     * @param profile the profile whose data store items are restored
     *          
     */
    public void recoverOriginalDataStoreItemState(SyncProfile profile) {
        
    	// Format is "type#active#syncType" entries joined by '^'. For example,
    	// "32#true#201^64#false#200" makes type 32 active with sync type 200 and type 64 inactive
    	// with sync type 200.
    	String originalState = (String) profile.getConfigValue("DataStoreOriginalState");
        if (originalState != null) {
            
        	// Items are separated by '^', attributes (data type, active, sync type) by '#'
        	String[] dataTypes = StringUtil.split(originalState, "^", 0);
        	for (int i = 0 ; i < dataTypes.length ; i++) {
        		// Each entry needs at least three fields. Fewer throws
        		// ArrayIndexOutOfBoundsException, and a non-numeric type or sync type throws
        		// NumberFormatException.
        		String[] values = StringUtil.split(dataTypes[i], "#", 0);
        		
	            DataStoreItem dsi = getDataStoreItem(profile, Integer.parseInt(values[0]));
	            // Only the exact string "true" activates; any other value, including "True",
	            // deactivates.
	            if (values[1].equals("true")) {
	            	dsi.setActive(true);
	            }
	            else {
	            	dsi.setActive(false);
	            }
	            
	            int syncType = Integer.parseInt(values[2]);
                // 201 is restored as 200; every other value is kept as stored.
                if (syncType == SCLEngine.fSlowSync) {
                    syncType = SCLEngine.fFastSync;
	            }

	            dsi.setM_SyncType(syncType);
        	}
        }
    }

    /**
     * Returns the first item with a matching data type. Otherwise it returns a new factory item,
     * which this method does not add to the profile's list.
     */
    private DataStoreItem getDataStoreItem(SyncProfile syncProfile, int dataType) {
        for (Enumeration pos = syncProfile.getDataStoreItemList().elements(); pos
                        .hasMoreElements();) {
            DataStoreItem dataStoreItem = (DataStoreItem) pos.nextElement();
            if (dataStoreItem.getDataType() == dataType) {
                return dataStoreItem;
            }
        }
        DataStoreItem dataStoreItem = DataStoreItemFactory
                        .getDataStoreItem(dataType);
        return dataStoreItem;
    }

    
    public void setSyncTriggerHandler(SyncTriggerHandler newSyncTriggerHandler) {
        syncTriggerHandler = newSyncTriggerHandler;
        
        // Before the first sync there is no session; the stored handler is passed to the next
        // session when it is created.
        if (session != null) {
            session.setSyncTriggerHandler(syncTriggerHandler);
        }
    }

    public void setProgressListener(ProgressListener newProgressListener) {
        progressListener = newProgressListener;

        // Also updates the current session so progress from a running sync goes to the new
        // listener.
        if (session != null) {
            session.setProgressListener(progressListener);
        }
    }

    
	/*
	 * Clean up all the streams allocated when performing the sync 
	 */
	public void cleanStreams() {
		
		// Only the most recent session is cleaned, since each sync replaces it; this does nothing
		// before the first sync.
		if (session != null)
			session.cleanUp();
	}

}
