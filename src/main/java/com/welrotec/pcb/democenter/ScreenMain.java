/*
 * Entry screen that decides where the user goes at launch and offers manual sync and restore.
 * onCreate restarts the backlight listener, clears a failed-sync notification, builds the layout
 * and sets up statistics once while SyncApp.isLaunched is unset. It then forwards to the terms
 * screen, the welcome wizard or a running sync; otherwise it starts the battery watchdog and, when
 * no sync is running, the data change listener. The sync button runs checks in order (network,
 * storage, battery), each either going on or asking the user in a dialog before ScreenSync opens
 * as a manual sync.
 */
package com.welrotec.pcb.democenter;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.PasswordKeeper;
import com.welrotec.pcb.democenter.handler.Syncher;
import com.welrotec.pcb.democenter.services.BackgroundSync;
import com.welrotec.pcb.democenter.services.BatteryWatchdog;
import com.welrotec.pcb.democenter.services.DataChangeListener;
import com.welrotec.pcb.democenter.util.BacklightListener;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.MessageHandler;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.SyncProfile;

public class ScreenMain extends PCBBaseActivity {

	protected static final int REQ_CODE_LOGIN = 10;
	
	private Button btnSync;
	private Button btnRestore;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.debug("SWITCHING TO MAIN SCREEN");
		
		// (re)start the backlight listener service
		Intent backlightSrv = new Intent(ScreenMain.this, BacklightListener.class);
        // Stopping before starting makes the service come up as a new instance instead of reusing
        // one that is already running.
        stopService(backlightSrv);
        startService(backlightSrv);
		
		// Only a launch from the home launcher resets the password keeper; other ways into this
		// screen leave it as it is.
		if (getIntent().hasCategory("android.intent.category.LAUNCHER")) {
			PasswordKeeper.getInstance().reset();
		}

		NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		/* clear the PCB notification */
		try {
			// Any exception from cancelling is swallowed, so a notification problem cannot stop
			// start-up.
			notifMgr.cancel(BackgroundSync.STATUS_BACKGROUND_SYNC_FAILED);
		} catch (Exception ex) {
		}

		init();

		// The subscription flag lives in a different preferences file from the one read by
		// isToDisplayWelcome and defaults to false.
		SharedPreferences settings2 = getSharedPreferences("O3SISLauncherPrefs", 0);
		boolean userHasSubscribed = settings2.getBoolean("hassub", false);
		boolean isToDisplayTnC = RConf.isFeatureEnabled("TermsAndConditions", true);

		/* init PCBStatistics on first start of the app */
		if (!SyncApp.isLaunched) {
			// SyncApp.isLaunched is a static flag, so statistics are set up and the app-open
			// action is recorded only once until the flag is reset.
			PCBStatistics.init(this);
			if (RConf.isFeatureEnabled("Statistics", false))
				PCBStatistics.getInstance().enable();
			PCBStatistics.getInstance().recordActionAppOpen();
			SyncApp.isLaunched = true;
		}

		// When the feature is on, users who have not subscribed see the terms screen first; this
		// screen finishes so back does not return to it.
		if (!userHasSubscribed && isToDisplayTnC) {
			Intent i = new Intent(ScreenMain.this, ScreenTermsAndCondition.class);
			startActivity(i);
			finish();
		} else {

			//Check if we need to display the welcome activity (first start or upgrade)
			Boolean isToDisplayWelcome = isToDisplayWelcome();
			// Null means no welcome screen; TRUE marks an upgrade and FALSE a first start, passed
			// to the wizard as the isUpgrade extra.
			if (isToDisplayWelcome != null) {
				Intent intent = new Intent(ScreenMain.this, ScreenWelcomeWizards.class);
				intent.putExtra("ScreenWelcomeWizard.isUpgrade", isToDisplayWelcome.booleanValue());
				startActivity(intent);
				finish();
			}

			else {

				// If synching started, then launch ScreenSync
				if (Syncher.getInstance().isSynchronizing()) {
					// ScreenSync opens only when a trigger handler exists and the sync is not
					// aborted; finish does not end onCreate, so the service starts below still
					// run.
					if (SyncMLClient.getInstance().getSyncTriggerHandler() != null && !SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted()) {
						Intent i = new Intent(ScreenMain.this, ScreenSync.class);
						startActivity(i);
						finish();
					}
				}

				// The battery watchdog is started on every create that is not forwarded to the
				// terms or welcome screens.
				Intent intent = new Intent(ScreenMain.this, BatteryWatchdog.class);
				intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(intent);

				// The data change listener service is started only while no sync is in progress.
				if(!Syncher.getInstance().isSynchronizing()) {
					// Broadcast listener on content changes
					intent = new Intent(ScreenMain.this, DataChangeListener.class);
					intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startService(intent);
				}

				// Register observes on all media tables
				DataChangeListener.restartContentObserver();
			}
		}
	}

	

	private void init() {
		// Also called from onConfigurationChanged, so a rotation rebuilds the layout and listeners
		// and disables the restore button again.
		setContentView(R.layout.screen_main);
		setClickListeners();

		//allow/disallow components
		if (!RConf.isFeatureEnabled("AllowRestore", true))
			btnRestore.setEnabled(false);
	}
	
	@Override
	public void onDestroy()
	{
		// Statistics are flushed whenever this activity is destroyed, which also happens after it
		// finishes to forward to another screen.
		super.onDestroy();
		
		/* before closing PCBDemoCenter, send all saved statistics */
		PCBStatistics.getInstance().forceSend();
	}

	// when the activity is restarted during a running sync, switch to ScreenSync
	@Override
	protected void onRestart() {
		// Runs the same running-sync check as onCreate before the base restart.
		if (Syncher.getInstance().isSynchronizing()) {
			if (SyncMLClient.getInstance().getSyncTriggerHandler() != null && !SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted()) {
				Intent i = new Intent(ScreenMain.this, ScreenSync.class);
				startActivity(i);
				finish();
			}
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// A pending update dialog held by SyncApp is shown again on each resume unless it is
		// already visible.
		AlertDialog dialog = SyncApp.getUpdateDialog();
		if (dialog != null && (!dialog.isShowing())) {
			dialog.show();
		}
		super.onResume();
	}

	private void setClickListeners() {
		// SyncNow
		btnSync = (Button) findViewById(R.id.btnSyncNow);
		btnSync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a network only a toast is shown and the check chain is not entered.
				if (AndroidEnvironmentHandler.isNetworkAvailable(ScreenMain.this)) {
					Log.debug("MANUAL TRIGGERED SYNC! USER PRESSED SYNC_NOW BUTTON!");
					prepareSync();
				} else {
					// Notify user no network available for synchronization
					MessageHandler.showNoConnectionToast(ScreenMain.this);
				}
			}

		});

		// Restore
		btnRestore = (Button) findViewById(R.id.btnRestore);
		btnRestore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (AndroidEnvironmentHandler.isNetworkAvailable(ScreenMain.this)) {
					Intent i = new Intent(ScreenMain.this, ScreenRestoreDB.class);
					startActivity(i);
				} else {
					// Notify user no network available for synchronization
					MessageHandler.showNoConnectionToast(ScreenMain.this);
				}
			}
		});
	}

	private void prepareSync() {
		// If storage access fails, the user can still go on by answering yes; no leaves without
		// syncing.
		if (AndroidEnvironmentHandler.storageAccessOkay(ScreenMain.this)) {
			syncPrecautions();
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(RConf.getStr(R.string.conf_no_sdcard_mounted)).setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					syncPrecautions();
				}
			}).setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					return;
				}
			}).create();
			// Outside touches do not dismiss the dialog, so the user has to pick yes or no.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	private void syncPrecautions() {
		// Prepare Sync
		AndroidProfileStorageHandler mProfileHandler = AndroidProfileStorageHandler.getInstance(ScreenMain.this);
		// The selected profile is passed to the battery check, which decides with it whether to
		// ask the user first.
		SyncProfile mSelectedProfile = mProfileHandler.getSelectedProfile();
		checkBattery(mSelectedProfile);
	}

	private void checkBattery(SyncProfile p)
	{
		// check battery
		boolean batteryOkay = AndroidEnvironmentHandler.isBatteryOkay(ScreenMain.this, p);
		if (batteryOkay) {
			startSync();
		} else {
			AlertDialog dialog = new AlertDialog.Builder(ScreenMain.this).setMessage(RConf.getStr(R.string.conf_low_battery)).setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					startSync();
				}
			}).setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					// cancel sync
					return;
				}
			}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	
	private void startSync() {
		Intent i = new Intent(ScreenMain.this, ScreenSync.class);
		// Unlike the forwards in onCreate and onRestart, this does not finish, so back from
		// ScreenSync returns here.
		i.putExtra("screensync_is_manual", true);
		startActivity(i);
	}

	/**
	 * 
	 * @return true: if user updated app, false: if this is a first start (no update) 
	 * 		   otherwise: null
	 */
	private Boolean isToDisplayWelcome() {
		
		// Stays null when the feature is off, when the installed versionCode is not above the
		// stored one, or when the package lookup fails.
		Boolean retval = null;
		SharedPreferences settings = getSharedPreferences("O3SISPrefs", 0);
		boolean welcomeScreenEnabled = RConf.isFeatureEnabled("WelcomeScreen", true);

		if (welcomeScreenEnabled) {
			// WELCOME SCREEN IS SHOWN ON EVERY FIRST START, AND ON EVERY FIRST
			// START AFTER A UPDATE
			int version = settings.getInt("hasversion", 0);
			// A stored 0, the default, means no version was ever saved; stored 3 with installed
			// versionCode 4 gives TRUE, while stored 4 with installed 4 leaves null.
			if (version > 0) {
				/* version found in prefs (not first start) */

				/* check if version has increased (update) */
				try {
					PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
					int realVersion = pi.versionCode;
					if (realVersion > version) {
						// app has been updated
						retval = Boolean.TRUE;
					}

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// show welcome screen during initial start
				retval = Boolean.FALSE;
			}
		}
		return retval;
	}
	
	/**
	 * used while switching between portrait and landscape mode
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		// init inflates the layout again, so the buttons are set up from scratch after a rotation.
		init();
	
	}
	//-----------------------------------------------------------------------------------------------------------

}
