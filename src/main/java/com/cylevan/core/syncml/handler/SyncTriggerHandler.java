/*
 * Contract that uses an Android Context to enable or disable a sync trigger, start a sync, and set
 * or query the abort state.
 */
package com.cylevan.core.syncml.handler;

import android.content.Context;

public interface SyncTriggerHandler {
	
	public void enableSyncTrigger(Context context);
	
	public void disableSyncTrigger();
	
	public void abortSync();
	
	public void setAbortSync(boolean abort);
	
	public boolean isSyncAborted();
	
	public void startSync();
	
	public void abortDueToUpdate(String optMsg);
	
	public void abortDueToDeactivation();
}
