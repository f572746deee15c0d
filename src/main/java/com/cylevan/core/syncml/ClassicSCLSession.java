/*
 * Runs one classic sync session over HTTP to m_SyncMLURL and reports the outcome through
 * ScreenSync's current sync status. After a successful connect, the four phases initialize,
 * sendData, receiveData and finishSync run strictly in that order, and each later phase runs only
 * if the one before returned true. Before each phase the code calls pump() and checks whether the
 * trigger handler has aborted the sync.
 */
package com.cylevan.core.syncml;

import android.content.Context;

import com.welrotec.pcb.democenter.ScreenSync;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

class ClassicSCLSession extends SCLSession {

	public ClassicSCLSession(SyncTriggerHandler triggerHndlr,
            Context context, boolean clearDurAct,int trID) {
        super(triggerHndlr, context, clearDurAct, trID);
    }

    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean performSync(boolean overrideSyncAlreadyRunning, boolean updateTimer) {

        // default: sync failed
        boolean retVal = false;

        // Read once into a local so the same URL is used for the whole session.
        final String URL = m_SyncMLURL;

        // A failed connect sets fNetworkError and skips every phase, so the method returns false.
        if (!m_Http.connect(URL)) {

            // we couldn't even connect to the server
            ScreenSync.setCurrentSyncStatus(Status.fNetworkError);

        } else {

            // initialize all fields
            initializeSync();

            // Only this first check also treats the profile's ABORTING action as an abort. An
            // abort returns false without touching the sync status.
            pump();
            if(syncTriggerHandler.isSyncAborted() || profile.getCurrentAction()==SYNC_ACTION_ABORTING) {
            	return retVal;
            }

            // The -1 data type goes with the AUTHENTICATING action, as it does again before
            // FINALIZING.
            profile.setCurrentAction(SYNC_ACTION_AUTHENTICATING);
            profile.setCurrentDataType(-1);

            // first sync phase initialize
            if (!initialize()) {

                // something went wrong during authentication or it was canceled
                Log.debug("initialize() failed");

            } else {
            	
                // second sync phase: send data
            	pump();
            	if(syncTriggerHandler.isSyncAborted()) {
            		return retVal;
            	}
                
                
                // A failed phase is only logged and ends the chain. retVal stays false and the
                // status set before this point is kept.
                if (!sendData()) {

                    Log.debug("sendData failed");

                } else {
                	pump();
                	if(syncTriggerHandler.isSyncAborted()) {
                		return retVal;
                	}
                    // third sync phase: receive data
                    if (!receiveData()) {

                        Log.debug("receiveData() failed");

                    } else {

                        // fourth sync phase: finish
                    	pump();
                    	if(syncTriggerHandler.isSyncAborted()) {
                    		return retVal;
                    	}
                        // The status becomes fOK and retVal becomes true only after finishSync
                        // returns, so this is the only success path.
                        profile.setCurrentAction(SYNC_ACTION_FINALIZING);
                        profile.setCurrentDataType(-1);

                        finishSync();
                        ScreenSync.setCurrentSyncStatus(Status.fOK);                                               
                        retVal = true;
                    }                    
                }
            }
        }
        
        return retVal;
    }

}
