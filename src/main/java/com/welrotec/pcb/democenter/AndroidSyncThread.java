/*
 * Runs one synchronization attempt on its own thread. It records a start statistic, turns the sync
 * trigger off, loads settings if the caller has not already done so, and saves the profile. It
 * then asks BlacklistHandler for a blacklist update and polls until onCompletion reports back, and
 * only then calls performSync. performSync runs the SyncMLClient and then restores content
 * observation and cleans up. It reads the final status from ScreenSync, records statistics, calls
 * the Callback and turns the trigger back on. Every path that reaches a sync or an error clears
 * the Syncher synchronizing flag.
 */
package com.welrotec.pcb.democenter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidHttpHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.BlacklistHandler;
import com.welrotec.pcb.democenter.handler.BlacklistHandlerCallback;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.handler.Syncher;
import com.welrotec.pcb.democenter.services.BackgroundSync;
import com.welrotec.pcb.democenter.services.ContactHashCalculator;
import com.welrotec.pcb.democenter.services.DataChangeListener;
import com.welrotec.pcb.democenter.util.BackgroundSyncThread;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.welrotec.pcb.democenter.util.SettingsResponseObject;
import com.cylevan.core.mobile.datatypes.StringHolder;
import com.cylevan.core.syncml.Status;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

public class AndroidSyncThread extends Thread implements BlacklistHandlerCallback
{
    /**
     * Receives the status read from ScreenSync at the end of performSync; it is not called when
     * run() returns early on a settings or blacklist failure.
     */
    public interface Callback {
        void onResult(int status);
    }

	StringHolder updateURL = new StringHolder();
	private boolean refreshSync = false;
	/**
	 * Checked once in performSync; when false, that method returns after its finally cleanup and
	 * skips status reporting and the callback.
	 */
	private boolean running = true;
	private SyncTriggerHandler sth = null;
	private SyncProfile profile = null;
	/**
	 * Reset to false just before the blacklist request and set true by onCompletion; run() spins
	 * on it, so volatile makes the write from the callback visible to the polling loop.
	 */
	private volatile boolean blacklistUpdCompleted = false;
	/**
	 * Written by onCompletion before the completed flag, so once the loop sees completion it also
	 * sees this value.
	 */
	private volatile boolean blacklistUpdSuccessfully = false;
	private boolean noMedia = false;
	private SyncMLClient syncClient;
	private Context context;
	/**
	 * When true, run() skips retrieveSettings and its network error exit.
	 */
	private boolean hasAlreadyLoadedSettings;
	private int type;
	/**
	 * Base for the elapsed milliseconds passed to statistics, computed as currentTimeMillis minus
	 * this value.
	 */
	private long startTime;
	private Callback fallback;

	public AndroidSyncThread(SyncMLClient syncClient, boolean refreshSync, boolean noMedia, Context context,
				boolean hasAlreadyLoadedSettings, int type, long startTime, Callback fallback) 
	{
		Log.debug("SYNC THREAD CREATED. Options: RefreshSync->" + refreshSync + ", NoMedia->" + noMedia);
		this.syncClient = syncClient;
		this.refreshSync = refreshSync;
		this.noMedia = noMedia;
		this.context = context;
		this.hasAlreadyLoadedSettings = hasAlreadyLoadedSettings;
		this.type = type;
		this.startTime = startTime;
		this.fallback = fallback;
	}
	
	@Override
	public void run()
	{
		//Do the sync attempt
		BackgroundSyncThread.cancelTimer();
		Log.debug("SYNC THREAD STARTED");
		
		//Storing PCB Statistics Data
		if (refreshSync) 
			PCBStatistics.getInstance().recordActionRestore(Syncher.getInstance().isBigOperation());
		else
			PCBStatistics.getInstance().recordActionSyncStart(type, Syncher.getInstance().isBigOperation());

		profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
	
    	// The trigger stays off while this attempt runs; it is turned back on in the settings
    	// error branch and after performSync reports its status.
    	sth = syncClient.getSyncTriggerHandler();
		
		if (sth != null)
			sth.disableSyncTrigger();
		
		if (!hasAlreadyLoadedSettings) {
			SettingsResponseObject response = SyncSettingsHandler.getInstance(context).retrieveSettings(type);
			
			// A null response is handled like a network error: the status is set, the trigger is
			// restored, the synchronizing flag is cleared and the thread ends with no sync and no
			// callback.
			if (response == null || response.returnCode == SyncSettingsHandler.NETWORK_ERROR) {
				ScreenSync.setCurrentSyncStatus(Status.fNetworkError);
				if (sth != null) sth.enableSyncTrigger(context);
				Syncher.getInstance().setSynchronizing(false);				
				return;				
			} 
		}
		
		AndroidProfileStorageHandler.getInstance(context).saveProfile(profile);
		
		//non destructive restore is used for a refresh or when the profile asks for it, if enabled in the configuration
		boolean NDREnabled = (refreshSync ||
						 (profile.getNDRFlag() == 1)) &&
						RConf.isFeatureEnabled("NonDestructiveRestore", true);
		
		
		blacklistUpdCompleted = false;
		// Passes the flag computed above; for example, refreshSync false with NDR flag 1 and the
		// feature enabled gives true, while NDR flag 0 without refreshSync gives false whatever
		// the feature setting.
		BlacklistHandler.getInstance(context).updateBlacklistFromServer(this, NDREnabled, refreshSync, type);
				
    	//Wait for the blacklist to finish downloading
		while (!blacklistUpdCompleted)
    	{
    		try
			{
				// Polls every 100 ms with no timeout, so the thread waits until onCompletion is
				// called; an interrupt is only printed and the wait goes on.
				Thread.sleep(100);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
    	}
		
		//Don't abort if we don't have blacklist yet and internet goes down.
		if (blacklistUpdSuccessfully || !AndroidEnvironmentHandler.isNetworkAvailable(context))
		{
			//Call the sync perform method
	    	performSync();
		}
		else
		{
			// Reached only when the blacklist update failed while the network is still up, so the
			// sync is skipped.
			ScreenSync.setCurrentSyncStatus(Status.fNetworkError);
			Syncher.getInstance().setSynchronizing(false);
		}
	}
	
	@TargetApi(8)
	private void performSync()
	{
		// The status starts as failure, so if initiateSync throws, or the status is not changed
		// during the sync, the report below treats the attempt as failed.
		ScreenSync.setCurrentSyncStatus(Status.fFail);	
		
		try
		{
			if (running)
			{
				//Important! Disable the media broadcast receiver while syncing to avoid race conditon biases (ignoring media that we're synchronizing or just recently added)
				DataChangeListener.stopContentObserver();
				// URL and credentials are refreshed from configuration and saved before every
				// sync, so profile values changed elsewhere do not carry over.
				this.profile.setSyncMLURL(RConf.getStr("BaseURL", null));
				this.profile.setLogin(RConf.getCredentialValue("Login", this.profile, ""));
				this.profile.setPassword(RConf.getCredentialValue("Password", this.profile, ""));
				AndroidProfileStorageHandler.getInstance(context).saveProfile(this.profile);
				
				// Resets the shared HTTP counter so it counts requests for this sync only.
				AndroidHttpHandler.syncHttpCount = 0;

				syncClient.initiateSync(false, false, refreshSync, noMedia,context, type);
				
			}
			else
			{
				return;
			}
		}
		catch (Exception e)
		{
			// The exception is swallowed here; cleanup still runs and the status ends as failure,
			// which is reported below.
			Log.debug("Synchronization has failed! - " + e + " " + e.getMessage());
			ScreenSync.setCurrentSyncStatus(Status.fFail);
			e.printStackTrace();
			//Storing PCB Statistics Data
			PCBStatistics.getInstance().recordActionAppError(e.getClass().getName(), e.getMessage());
		}
		finally
		{
			Log.debug("Synchronization has finished!");
			ContactHashCalculator.stopHashing();
			
			//Restart the media CursorHandler (re-enable change monitoring)
			DataChangeListener.restartContentObserver();
			
			//Signal sync ended
			Syncher.getInstance().setSynchronizing(false);
						
			syncClient.cleanStreams();
			
			// After a restore, the profile is reloaded and the external storage root is rescanned.
			// SDK levels above 7 use MediaScannerConnection, which needs API 8, hence the
			// annotation; older ones broadcast ACTION_MEDIA_MOUNTED. Runtime errors from either
			// way are ignored.
			if (refreshSync)
			{
				//Force the Media/Gallery to reload its entries
				this.profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
				
				if(Build.VERSION.SDK_INT > 7) {

					try{
						MediaScannerConnection.scanFile(context, new String[] { Environment.getExternalStorageDirectory().toString() }, null,
								 new MediaScannerConnection.OnScanCompletedListener() {
							        @Override
							        public void onScanCompleted(String path, Uri uri) {
							        }
							 });
					} catch (RuntimeException e){}
				
				} else {
			        try{
			            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, 
			            		Uri.parse("file://"+Environment.getExternalStorageDirectory())));
			        } catch (RuntimeException e) {}				
	
				}
			}
			
			// Uses the reloaded profile after a restore, otherwise the one saved before the sync.
			this.syncClient.recoverOriginalDataStoreItemState(this.profile);
			
		}
		
		try { 
            AndroidProfileStorageHandler.getInstance(context).saveProfile(this.profile);
		
			final SharedPreferences settings;
			SharedPreferences.Editor editor;
			boolean loadRemoteSettings;
			
			// Read after cleanup, so it holds the value left by the sync or by the failure preset.
			int status = ScreenSync.getCurrentSyncStatus(); 
            android.util.Log.d("O3SIS", "statistics: Transaction status: " + status);
			switch (status) 
			{
				// Both full and partial success clear the firstSync preference and record the item
				// count and elapsed time; for example, a start 5000 ms earlier records 5000.
				case Status.fOK:
				case Status.fPartial:
					// the first successful sync, cleans the first sync flag
					settings = context.getSharedPreferences("O3SISLauncherPrefs", 0);
				    editor = settings.edit();
				    editor.putBoolean("firstSync", false);
				    editor.commit();
				    
					//Storing PCB Statistics Data
				    if (refreshSync) 
				    	PCBStatistics.getInstance().recordActionRestoreSuccess(this.syncClient.size(), System.currentTimeMillis() - this.startTime);
				    else
				    	PCBStatistics.getInstance().recordActionSyncSuccess(this.type, this.syncClient.size(), System.currentTimeMillis() - this.startTime);
				    
    				break;
				
				case Status.fAuthFail:
				
					// A notification that opens the login screen is shown only if remote settings
					// are enabled; the default is false.
					loadRemoteSettings = RConf.isFeatureEnabled("SettingsSavedRemotely", false);

	    			//With remote settings enabled, alert the user to log in again so that new settings can be obtained
	    			if (loadRemoteSettings)
	    			{
					    String title = RConf.getStr(R.string.notification_title);
					    String text = RConf.getStr(R.string.conf_auto_sync_warning_message);
						AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_sys_warning, context, BackgroundSync.STATUS_BACKGROUND_SYNC_FAILED, title, text,
								ScreenRegistrationLogin.class, false);				 
	    			}
	    			break;
	    			
			    case Status.fCancel:
			    case Status.fAbort:
                    if (refreshSync)
                        PCBStatistics.getInstance().recordActionRestoreCancel(Syncher.getInstance().size(), System.currentTimeMillis() - this.startTime);
                    else
                    {
                        // This local type comes from Syncher and hides the field; the cancel
                        // statistic is recorded only when it is positive.
                        int type = Syncher.getInstance().getType();
                        if (type > 0)
                            PCBStatistics.getInstance().recordActionSyncCancel(type, Syncher.getInstance().size(), System.currentTimeMillis() - this.startTime);
                    }

                    break;
                case Status.fFail:
                case Status.fHaveNoDB:
                case Status.fBillingError:
                case Status.fSyncAlreadyRunning:
                case Status.fNoStorage:
                case Status.fBlocked:
                case Status.fServerError:

                    // Restores always record the failure; syncs do so only when the Syncher type
                    // is positive. Statuses without a case record nothing.
                    if (refreshSync)
                        PCBStatistics.getInstance().recordActionRestoreFail(Syncher.getInstance().size(), System.currentTimeMillis() - this.startTime);
                    else
                    {
                        int type = Syncher.getInstance().getType();
                        if (type > 0)
                            PCBStatistics.getInstance().recordActionSyncFail(type, Syncher.getInstance().size(), System.currentTimeMillis() - this.startTime);
                    }

                    break;
	    		
			}
			// Runs only when the method gets this far, after the statistics above; the trigger is
			// then turned back on.
			if (this.fallback != null) {
	    		this.fallback.onResult(status);
	    	}
	    	if (sth != null) {
				sth.enableSyncTrigger(context);
	    	}
		} finally {
	    	// the sync proess has finished anyway
	    	Syncher.getInstance().setSynchronizing(false);
		}
	}
	
	/**
	 * Sets the result before the completion flag so the waiting loop in run() never reads a stale
	 * result.
	 */
	@Override
	public void onCompletion(boolean success)
	{
		blacklistUpdSuccessfully = success;
		blacklistUpdCompleted = true;
	}

}
