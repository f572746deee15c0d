/*
 * Drives one sync run on screen and shows how it ends. On creation it reads the refresh and
 * manual-start extras, starts two timers that post animation and progress updates to the main
 * thread, and passes itself to the shared Syncher. If no sync is running yet, it works through a
 * chain of checks, any of which may stop at a dialog: optional remote settings (answered in
 * httpDone), an optional SAML assertion request, checkWLAN, checkRoaming, checkSelectMediaMsg and
 * checkMediaSize. The chain ends in launchSync, which either asks for billing info first or calls
 * startSynchronisation. The progress fields set through the listener methods are what the timers
 * display. enableSyncTrigger and the error paths end in finishSync, which maps the static
 * currentSyncStatus to a result dialog, a login screen or ScreenEndOfSync.
 */
package com.welrotec.pcb.democenter;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.RCEventMessage;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.handler.Syncher;
import com.welrotec.pcb.democenter.handler.async.AsyncBillingInfo;
import com.welrotec.pcb.democenter.handler.async.AsyncCallBack;
import com.welrotec.pcb.democenter.handler.async.AsyncSAMLAssertion;
import com.welrotec.pcb.democenter.handler.async.AsyncSettingsLoader;
import com.welrotec.pcb.democenter.handler.db.AndroidAudioDB;
import com.welrotec.pcb.democenter.handler.db.AndroidImageDB;
import com.welrotec.pcb.democenter.handler.db.AndroidVideoDB;
import com.welrotec.pcb.democenter.localization.Defaults;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;
import com.welrotec.pcb.democenter.media.MediaRestoreStateHandler;
import com.welrotec.pcb.democenter.services.AsyncContactHasher;
import com.welrotec.pcb.democenter.services.ContactHashCalculator;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.media.MediaStateHandler;
import com.cylevan.core.syncml.MediaSyncEngine;
import com.cylevan.core.syncml.ProgressListener;
import com.cylevan.core.syncml.SCLSession;
import com.cylevan.core.syncml.Status;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class ScreenSync extends PCBBaseActivity implements SyncTriggerHandler, ProgressListener, AsyncCallBack {

	/**
	 * Flags to indicate if 'finishSync()' was already called
	 */
	private static boolean iWasAlreadyFinished;
	/**
	 * Static so it is shared across screen instances; onBackPressed uses it to run the cancel
	 * steps only once, and onCreate clears it for each new screen.
	 */
	private static boolean iWasAlreadyCancelled;
	/**
	 * Boolean extra asking for a refresh (restore) run; it only takes effect when the options
	 * extra below is also present and non-null.
	 */
	public final static String INTENT_DO_REFRESH = "doRefresh";
	/**
	 * Serializable extra holding a map of Integer to Boolean; it is cast back in onCreate and
	 * forwarded unchanged to ScreenEndOfSync.
	 */
	public final static String INTENT_DO_REFRESH_OPTIONS = "doRefreshOptions";
	/**
	 * True for a restore run: it selects restore messages, MediaRestoreStateHandler, the
	 * ConvergedMediaSync check for media selection, ScreenRestoreDB and download cancelling.
	 */
	private boolean refreshSync;
	/**
	 * Stays null unless onCreate saw a refresh request with options.
	 */
	private HashMap<Integer, Boolean> refreshSyncOptions;
	/**
	 * onActivityResult handles this code: RESULT_OK restarts the timers if needed and reloads
	 * settings; any other result closes the screen.
	 */
	private final static int REQ_CODE_LOGIN = 11; // for intent when activated account not logged in yet
	/**
	 * Flag for connection error
	 */
	private boolean connectionErrorFlag;
	/**
	 * Your handler for the background sync
	 */
	private Handler handler;

	private final String EMPTY_STR = "";
	/**
	 * Resolved when the field is initialised, which happens during construction, before onCreate
	 * runs.
	 */
	private final String PLEASE_WAIT_TXT = RConf.getStr(R.string.please_wait);
	/**
	 * Read in onCreate; the value is forwarded to ScreenEndOfSync as "screenendofsync_is_manual",
	 * but only when it is true.
	 */
	public static final String IS_STARTED_MANUALLY = "screensync_is_manual";

	/**
	 * The minimal profile for sync operations
	 */
	private SyncProfile profile;

	private ProgressBar progressBar;

	private boolean flagSyncAbort;
	/**
	 * Upper bound set by setProgressMaximum; updateProgress shows "progress of progressMax" only
	 * while progress does not exceed it.
	 */
	private int progressMax;
	/**
	 * Running count changed by setCurrentProgressValue and incCurrentProgressValue, and read on
	 * the main thread by the 50 ms timer.
	 */
	private int progress;


	private ImageView imgAni;
	private TextView txtSyncInfo;
	private TextView txtSyncInfo2;
	private RCEventMessage dlgMsg;

	/**
	 * Frame index for updateAnimation, kept in the range 0 to 11.
	 */
	private int syncAni;

	/**
	 * Fires every 100 ms for the animation; it is set to null after cancelling, which
	 * onActivityResult uses to decide whether to restart the timers.
	 */
	private Timer uiUpdateTimer;
	/**
	 * Fires every 50 ms for the labels and progress bar; it is created and cancelled together with
	 * uiUpdateTimer.
	 */
	private Timer uiUpdateTimer2;

	/**
	 * Created with the activity on the main thread, so runnables posted here from the timer
	 * threads may touch views.
	 */
	final Handler mHandler = new Handler();
	final Handler mHandler2 = new Handler();

	/**
	 * This thread is used for handling the online synchronisation progress.
	 * Attention: Threads are not allowed to do UI modifications. They have to
	 * use "mHandler"
	 */
	private AndroidSyncThread syncThread;
	/**
	 * Flag to indicate "manually" user finish (doesn't happen when background
	 * sync is finished)
	 */
	private boolean manualFinish;
	/**
	 * Advances the busy animation.
	 */
	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			updateAnimation();
		}
	};

	/**
	 * Updates the progress bar and the status labels.
	 */
	final Runnable mUpdateResults2 = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};

	/**
	 * Displays the alerts
	 */
	private AlertDialog dialog;

	/**
	 * Shared singleton that runs the actual synchronisation; isSynchronizing on it decides in
	 * onCreate whether a new run is started.
	 */
	private Syncher syncher;
	/**
	 * Snapshot of the SettingsSavedRemotely feature, taken only when no sync is already running.
	 */
	private boolean loadRemoteSettings;
	private boolean isStartedManually;
	private boolean isSynchronizing;
	/**
	 * Computed in checkWLAN and read later in checkSelectMediaMsg, which may run only after the
	 * roaming dialog has been answered.
	 */
	private boolean showSelectMediaMsg;


	/**
	 * Listener for alert dialog button
	 */
	private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int id) {
			// Negative button of the URL result dialog. When the dialog came from finishSync, the
			// finish guard is already set, so this call only resets the current data type.
			finishSync();
		}
	};
	private boolean noMedia;
	/**
	 * Static, so the status outlives the screen instance and can be set from other classes;
	 * showSyncResult and finishSync read it to choose the outcome.
	 */
	private static int currentSyncStatus;
	private DecimalFormat decimalFormat = new DecimalFormat("#.#");
	/**
	 * Drawable id of the last speed icon; -1 means no speed has been measured yet, so an empty
	 * bottom label leaves the icon alone.
	 */
	private int lastConnectionStatus = -1;
	private static final String MODE_SUBSCRIPTION = "subscription";
	/**
	 * Set by a runnable posted with a 5000 ms delay in onCreate; until then changeLabels hides the
	 * speed icon instead of rating the connection.
	 */
	private boolean isScreenShown5Secs = false;
	private static final int MENU_ABORT = Menu.FIRST;

	/**
	 * The profile is fetched during construction, using this activity as context; resetProfile and
	 * the storage handler may replace it later.
	 */
	public ScreenSync() {
		super();
		profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();
	}

	/**
	 * Sets up the sync screen and starts the sync flow
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {

	    Handler delayHandler = new Handler();
	    // Posted before super.onCreate, so the 5000 ms count starts at the very beginning of
	    // creation.
	    delayHandler.postDelayed(new Runnable() {

	        @Override
	        public void run()
	        {
	            isScreenShown5Secs = true;
	        }
	    }, 5000);

		isSlideMenuSupported = false;
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.screen_sync);

	    // no upper navigation/switch icon back allowed -> sync in background
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// Clears any insufficient-storage notification when a new sync screen opens; any failure
		// while cancelling it is ignored.
		NotificationManager man = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		try {
			man.cancel(ScreenSummary.STATUS_INSUFFICIENT_STORAGE);
		}
		catch (Exception e) {}

	    Log.debug("onCreate");
	    // The static flags outlive earlier screens, so every new screen has to clear them before
	    // finishSync or onBackPressed can act again.
	    iWasAlreadyFinished = false;
	    iWasAlreadyCancelled = false;
	    connectionErrorFlag = false;

		// -------------------------------------------------------------
		// Reset the progress bars ...
		// -------------------------------------------------------------
		progress = 0;
		progressMax = 0;

		handler = new Handler();

		// Get extra data from intent

		refreshSync = false;

	    // All three conditions must hold. For example, doRefresh=true without an options map still
	    // gives a normal backup run with refreshSync false.
	    if(getIntent().getExtras() != null &&
	    	getIntent().getExtras().getBoolean(INTENT_DO_REFRESH) &&
	    	getIntent().getExtras().getSerializable(INTENT_DO_REFRESH_OPTIONS) != null ) {
	    	refreshSync = true;
	    	Serializable refreshOptions = getIntent().getExtras().getSerializable(INTENT_DO_REFRESH_OPTIONS);
	    	// Unchecked cast; the extra must really be a HashMap<Integer, Boolean>.
	    	refreshSyncOptions = (HashMap<Integer, Boolean>) refreshOptions;
	    }

         this.isStartedManually = false;
         if(getIntent().getExtras() != null && getIntent().getExtras().containsKey(IS_STARTED_MANUALLY))
         {
            this.isStartedManually = getIntent().getExtras().getBoolean(IS_STARTED_MANUALLY, false);
         }

		// True makes finishSync show the result directly; enableSyncTrigger and the error paths
		// set it to false so that finishSync first stops the timers on the main thread.
		manualFinish = true;

		syncAni = 0;
		imgAni = (ImageView) findViewById(R.id.SyncAni1);

		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		txtSyncInfo = (TextView) findViewById(R.id.txtSyncInfo);
		txtSyncInfo2= (TextView) findViewById(R.id.txtSyncInfo2);
		imgConnectionStatus = (ImageView) findViewById(R.id.imgConnectionStatus);
		// Blanks both labels; with lastConnectionStatus still -1, the connection icon keeps its
		// layout state.
		changeLabels(EMPTY_STR, EMPTY_STR);

		// -------------------------------------------------------------
		// Start the timer for updating the clock image ...
		// -------------------------------------------------------------
		startTimer();

		syncher = Syncher.getInstance();
		// The activity is passed in all three roles, presumably as context, trigger handler and
		// progress listener, matching the interfaces it implements.
		syncher.setup(this, this, this);

	    flagSyncAbort = false;

	    iWasAlreadyFinished = false;
	    iWasAlreadyCancelled = false;
	    connectionErrorFlag = false;


		// When a sync is already running, the screen only attaches; the timers then show the
		// shared progress and hashing state.
		if(!syncher.isSynchronizing()) {
			 loadRemoteSettings = RConf.isFeatureEnabled("SettingsSavedRemotely", false);

			 // Refresh runs never load remote settings. Otherwise, with the feature on, the rest
			 // of the chain continues from httpDone once the loader answers.
			 if(!refreshSync && loadRemoteSettings) {
				// Load your settings from remote ...
				loadSettings();
			 }
			 else {
				// Don't load remote settings...
                String sid = profile.getSSOSessionID(this);

                Log.debug("----------------sid value-------------"+sid);
                if(sid!=null) {
                    // The SAML assertion is requested first only for a backup with media enabled,
                    // at least one marked media item and ConvergedMediaSync on. Otherwise the
                    // chain goes straight to checkWLAN. A null session id starts nothing here.
                    if (!refreshSync && profile.isMediaEnabled() && MediaBackupStateHandler.getInstance(this).getMarkedMediaCount() > 0 && RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
                        requestSAMLAssertion();
                    } else {
                        checkWLAN();
                    }
                }
			 }
		 }
		else {
			// Sync thread is already running -> Update UI!
			Log.debug("ATTACHED TO RUNNING BACKGROUND SYNC!!!");
		}
	}

	@Override
	protected void onDestroy()
	{
	    Log.debug("ScreenSync::ondestroy");
	    // Both timers are stopped so that no more updates are posted to views of a destroyed
	    // screen.
	    if (uiUpdateTimer != null) {
	        uiUpdateTimer.cancel();
	        uiUpdateTimer = null;
	    }
	    if (uiUpdateTimer2 != null) {
	        uiUpdateTimer2.cancel();
	        uiUpdateTimer2 = null;
	    }
	    super.onDestroy();
	}

    @Override
	protected void onPause()
	{
        Log.debug("ScreenSync::onpause");
	    super.onPause();
	}

	@Override
	protected void onRestart()
	{
        Log.debug("ScreenSync::onrestart");

	    super.onRestart();
	}

	@Override
	protected void onResume()
	{
        Log.debug("ScreenSync::onresume");
        super.onResume();
	}

	@Override
	protected void onStart()
	{
        Log.debug("ScreenSync::onstart");
	    super.onStart();
	}

	/**
	* Implementation for "onActivityResult()" method
	*/
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == REQ_CODE_LOGIN) {
			if (resultCode == RESULT_OK) {

				// The guard was set by the finish that launched login, so it has to be cleared or
				// the next result would be ignored.
				iWasAlreadyFinished = false;
				// The engine-driven finish stopped the timers of this screen.
				if (uiUpdateTimer == null) {
					startTimer();
				}
				// Reloads settings after login even when SettingsSavedRemotely is off, so the
				// chain restarts through httpDone.
				loadSettings();

			} else {
				finish();
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	private void loadSettings() {

       // The loader receives this activity as callback; its answer comes back through the
       // ACTION_LOAD_SETTINGS branch of httpDone.
       isSynchronizing = true;
		// Start the async task for loading the settings ...
		AsyncSettingsLoader loader = new AsyncSettingsLoader(this, this);
		loader.execute();
	}

	/**
     * Start the timer for updating the clock image ...
     */
    private void startTimer() {
    	 // -------------------------------------------------------------
        // Start the timer for updating the clock image ...
        // -------------------------------------------------------------
        this.uiUpdateTimer = new Timer();
        ImageTimerTask imageUpdate = new ImageTimerTask();

        // First run after 100 ms, then every 100 ms; at 12 frames one full turn of the animation
        // takes 1.2 s.
        this.uiUpdateTimer.schedule(imageUpdate, 100, 100);

	    // -------------------------------------------------------------
	    // Start the timer for updating the progress bar of the sync...
	    // -------------------------------------------------------------

        this.uiUpdateTimer2 = new Timer();
        ImageTimerTask2 imageUpdate2 = new ImageTimerTask2();

        // The labels refresh twice as often as the animation, every 50 ms after a first delay of
        // 50 ms.
        this.uiUpdateTimer2.schedule(imageUpdate2, 50, 50);
    }

	private class ImageTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// TimerTask runs on the timer's own thread, so the view update is handed to the
			// main-thread handler instead of being done here.
			mHandler.post(mUpdateResults);
		}
	}

	private class ImageTimerTask2 extends TimerTask
	{
		@Override
		public void run()
		{
			mHandler2.post(mUpdateResults2);
		}
	}

	/**
	 * Change animation periodically
	 */
    private void updateAnimation()
	{

		// Each index from 0 to 11 selects frame 1 to 12; any other value changes no image.
		switch (syncAni)
		{
			case 0:
				imgAni.setImageResource(R.drawable.sincro_giro_grande1);
				break;
			case 1:
				imgAni.setImageResource(R.drawable.sincro_giro_grande2);
				break;
			case 2:
				imgAni.setImageResource(R.drawable.sincro_giro_grande3);
				break;
			case 3:
				imgAni.setImageResource(R.drawable.sincro_giro_grande4);
				break;
			case 4:
				imgAni.setImageResource(R.drawable.sincro_giro_grande5);
				break;
			case 5:
				imgAni.setImageResource(R.drawable.sincro_giro_grande6);
				break;
			case 6:
				imgAni.setImageResource(R.drawable.sincro_giro_grande7);
				break;
			case 7:
				imgAni.setImageResource(R.drawable.sincro_giro_grande8);
				break;
			case 8:
				imgAni.setImageResource(R.drawable.sincro_giro_grande9);
				break;
			case 9:
				imgAni.setImageResource(R.drawable.sincro_giro_grande10);
				break;
			case 10:
				imgAni.setImageResource(R.drawable.sincro_giro_grande11);
				break;
			case 11:
				imgAni.setImageResource(R.drawable.sincro_giro_grande12);
				break;

		}

		// After frame index 11 the counter wraps to 0, so the frames loop 1..12 without end.
		syncAni++;

		if (syncAni == 12) {
			syncAni = 0;
		}

	}

	/**
	 * Updates the sync status labels
	 */
	private void updateProgress() {

		// Checked in priority order: a pending cancel, then contact hashing, then the normal
		// per-type progress.
		if (flagSyncAbort) {
			changeLabels(RConf.getStr(R.string.sync_cancelling_sync), EMPTY_STR);
		}
		else if (AsyncContactHasher.getHashCount() > 0) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(AsyncContactHasher.getHashCount());
			progressBar.setProgress(AsyncContactHasher.getCurrentHashIndex());
			changeLabels(RConf.getStr(R.string.sync_preparing), null);
		}
		else {
			// Clears the top label but keeps the bottom one until a branch below sets it.
			changeLabels(EMPTY_STR, null);
			progressBar.setVisibility(View.GONE);


			try {
				// The profile is read again on every 50 ms tick, so changes made by the sync run
				// show up at once.
				int currentAction = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile().getCurrentAction();
				String verb = resolveAction(currentAction);

				int currentDataType = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile().getCurrentDataType();
				String type = resolveDataType(currentDataType);

				// Task syncs show no text at all, whatever the progress values are.
				if (currentDataType == SCLEngine.fTasks) {

					changeLabels(EMPTY_STR, EMPTY_STR);

				}
				else if (progress > progressMax) {

					// Clears the labels when the count overshoots, instead of showing something
					// like "7 of 5".
					changeLabels(EMPTY_STR, EMPTY_STR);

				}
				else if ( (type != null) && (currentAction == 2 || currentAction == 3) && (progress != 0 || progressMax != 0)) {
					// Only action codes 2 and 3 with a known type and a non-zero count or maximum
					// show text. For example, contacts with progress 3 and maximum 10 give
					// "<contacts> <verb>" and "3 of 10".
					StringBuffer s = new StringBuffer();
					s.append(type).append(" ").append(verb);
					String st1 = s.toString();

					StringBuffer s2 = new StringBuffer();
					s2.append(progress).append(" ").append(RConf.getStr(R.string.of)).append(" ").append(progressMax);

					String st2 = s2.toString();

					changeLabels(st1, st2);
				}
				else {
					// Covers unknown types, other actions and the 0-of-0 state before the maximum
					// is known.
					changeLabels(PLEASE_WAIT_TXT, EMPTY_STR);
				}
			} catch ( IllegalStateException e ) {
				// ignored
			}

		}

	}

    private ImageView imgConnectionStatus;

	/**
	 * Change label texts of sync info string
	 * @param topText
	 * @param bottomText
	 */
    private void changeLabels(final String topText, final String bottomText) {

		// A null argument leaves that label as it is, so callers can update just one line.
		if (topText != null) {
			txtSyncInfo.setText(topText);
		}

		if (bottomText != null) {
			txtSyncInfo2.setText(bottomText);

			// An empty bottom label brings back the last rated speed icon, if there has been one.
			if (bottomText.length() <= 0) {
                // If no bottom text is set: Display last connection type!
                if ( lastConnectionStatus != -1 ) {
                    imgConnectionStatus.setVisibility(View.VISIBLE);
                    imgConnectionStatus.setImageResource(lastConnectionStatus);
                }
            }
			else {
				float speed = 0.0f;
				// Integer division by 1000, so a networkDuration below 1000 gives 0 and the icon
				// is hidden instead of dividing by zero.
				long duration = syncher.networkDuration() / 1000;

				if (duration > 0.0f && isScreenShown5Secs) {

                    imgConnectionStatus.setVisibility(View.VISIBLE);
                    speed = (float) syncher.size() / (float) duration;

					// Both thresholds are read as text and parsed with Integer.valueOf, so the
					// configured values must be integer strings.
					int slowThreshold = Integer.valueOf( RConf.getStr("SlowConnectionNetworkThreshold", String.valueOf(Defaults.SLOW_CONNECTION_NETWORK_THRESHOLD)));
					int normalThreshold = Integer.valueOf( RConf.getStr("NormalConnectionNetworkThreshold", String.valueOf(Defaults.NORMAL_CONNECTION_NETWORK_THRESHOLD)));

					// With a slow threshold of 100 and a normal threshold of 500, a size of 900
					// over a duration of 3 gives 300, which selects the second icon.
					if ( speed <= slowThreshold ) {
									// slow connection
									lastConnectionStatus = R.drawable.ic_connection1;
                    } else if ( speed <= normalThreshold ) {
                                    // normal connection
                                    lastConnectionStatus = R.drawable.ic_connection2;
                    } else {
                                    // fast connection
                                    lastConnectionStatus = R.drawable.ic_connection3;
                    }

                    imgConnectionStatus.setImageResource(lastConnectionStatus);
                }
                else {
					imgConnectionStatus.setVisibility(View.INVISIBLE);
                }
			}
		}
	}

	@Override
	public void abortSync() {
        // Marks the run as aborted, which updateProgress shows as cancelling, and records fCancel
        // for the later result.
        flagSyncAbort = true;
        isSynchronizing = false;

		ScreenSync.setCurrentSyncStatus(Status.fCancel);

        // Any thread reference is interrupted and dropped so it is not cancelled a second time.
        if (this.syncThread != null) {
			// Cancel the background thread...
			this.syncThread.interrupt();
			this.syncThread = null;
		}
	}

	@Override
	public void abortDueToDeactivation() {
		launchLogin();
	}

	public void launchLogin() {
		isSynchronizing = false;
		//Remove deactivation notification if needed
		NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the synchronizing notification, blanks the stored credentials and waits for the
		// login result in onActivityResult.
		notifManager.cancel(Syncher.STATUS_SYNCHRONIZING);
		resetProfile();
		Intent intent = new Intent(this, ScreenRegistrationLogin.class);
		startActivityForResult(intent, REQ_CODE_LOGIN);
	}

	/**
	 * Resets your sync profile and saves it
	 */
	public void resetProfile() {

		AndroidProfileStorageHandler mStorage = AndroidProfileStorageHandler.getInstance(this);

		profile = mStorage.getSelectedProfile();

		// Only login and password are blanked; the rest of the profile is saved back unchanged.
		profile.setLogin("");
        profile.setPassword("");
		mStorage.setSelectedProfile(profile);
	}

	@Override
	public void disableSyncTrigger() {
		flagSyncAbort = false;
	}

	@Override
	public void enableSyncTrigger(Context context) {
		// Routes finishSync through the handler path, which stops the timers and dismisses any
		// open dialog before showing the result.
		manualFinish = false;
		finishSync();
	}


	@Override
	public boolean isSyncAborted() {
		return flagSyncAbort;
	}

	@Override
	public void setAbortSync(final boolean flag) {
		flagSyncAbort = flag;
		isSynchronizing = false;
	}

	@Override
	public int getCurrentProgressValue()
	{
		return progress;
	}

	@Override
	public int getProgressMaximum()
	{
		return progressMax;
	}

	@Override
	public void incCurrentProgressValue(int value)
	{
		// Adds to the running count; for example, progress 4 and value 3 give 7.
		progress += value;
	}

	@Override
	public void setCurrentProgressValue(int value)
	{
		progress = value;
	}

	@Override
	public void setProgressMaximum(int noOfChanges)
	{
		progressMax = noOfChanges;

	}

	/**
	 * Do the finish stuff (external invoked commands -> server/client)
	 */
	public void finishSync() {

		/**
		 * Reset the current data type
		 */
		AndroidProfileStorageHandler mStorage = AndroidProfileStorageHandler.getInstance(this);
		// Runs before the guard, so every call resets the data type, even one that shows nothing.
		mStorage.getSelectedProfile().resetCurrentDataType();

	 	// Static guard: only the first call after onCreate, or after a successful login result,
	 	// shows a result.
	 	if (!iWasAlreadyFinished) {
			iWasAlreadyFinished = true;

			// -------------------------------------------------------------
			// Display message and finish screen
			// -------------------------------------------------------------
			if (manualFinish == true) {
				// Auth and missing-credential results start the login screen, so the screen stays
				// open to receive that result in onActivityResult.
				showSyncResult();
				manualFinish = false;
				if (getCurrentSyncStatus() != Status.fAuthFail && getCurrentSyncStatus() != Status.fNoCreds) {
					finish();
				}

			}
			else if (manualFinish == false) {

				// Posting to the handler moves the timer and dialog work onto the main thread,
				// whichever thread called finishSync.
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// Only uiUpdateTimer is null-checked because startTimer always creates
							// both timers together.
							if (uiUpdateTimer!=null) {
								 uiUpdateTimer.cancel();
								 uiUpdateTimer2.cancel();
								 uiUpdateTimer.purge();
								 uiUpdateTimer2.purge();
								 uiUpdateTimer = null;
								 uiUpdateTimer2 = null;
							}


							// Errors while dismissing are swallowed; the finally block still shows
							// the result and closes the screen unless login was started.
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
						//sometimes we will get an view not attached exception here ignore and continue with result screen.
						catch(Exception ex)
						{
						}
						finally {
							showSyncResult();
							if (getCurrentSyncStatus() != Status.fAuthFail && getCurrentSyncStatus() != Status.fNoCreds) {
								finish();
							}
						}
					}
				});

		   }
		}

	}

	/**
	 * Display synchronization result alerts
	 */
	private void showSyncResult() {

		try {
			changeLabels(EMPTY_STR, EMPTY_STR);
			dlgMsg = null;
			boolean showInvCredentialsAlert = false;

			switch (getCurrentSyncStatus()) {
				case Status.fOK: {
					// A successful restore gets its own success message; a successful backup gets
					// the general one.
					if(refreshSync) {
						dlgMsg = RConf.getEvent(null, R.string.restore_result_success);
					}
					else {
						dlgMsg = RConf.getEvent(null, R.string.sync_result_success);
					}
					break;
				}
				case Status.fAuthFail: {
					dlgMsg = RConf.getEvent(null, R.string.sync_result_invalid_credentials);
					// For credential failures no dialog is built; the flag sends the flow to
					// launchLogin below.
					showInvCredentialsAlert = true;
					break;
				}

				case Status.fNoCreds: {
					dlgMsg = RConf.getEvent(null, R.string.sync_result_empty_credentials);
					showInvCredentialsAlert = true;
					break;
				}

				case Status.fCancel:
				case Status.fAbort: {
					dlgMsg = RConf.getEvent(null, R.string.sync_result_cancelled);
					break;
				}

				case Status.fNetworkError: {
					dlgMsg = RConf.getEvent(null, R.string.sync_result_connection_error);
					break;
				}

				case Status.fServerError: {
					dlgMsg = RConf.getEvent(null, R.string.sync_result_server_error);
					break;
				}

				case Status.fPartial: {
					dlgMsg = RConf.getEvent(null, R.string.sync_result_partially_success);
					break;
				}

				case Status.fBillingError: {
					dlgMsg = RConf.getEvent(null, R.string.sync_result_billing_error);
					break;
				}

				case Status.fHaveNoDB: {
					dlgMsg = RConf.getEvent(null, R.string.sync_result_no_db_selected);
					break;
				}
				case Status.fSyncAlreadyRunning :
					dlgMsg = RConf.getEvent(null, R.string.sync_result_sync_already_running);
					break;

				case Status.fDBFail:
				case Status.fWrongMIMEType:
				case Status.fFail:
				case Status.fWrongVersion: {
					dlgMsg = RConf.getEvent(null, R.string.sync_result_general_error);
					break;
				}

				case Status.fBlocked :
					dlgMsg = RConf.getEvent(null, R.string.sync_result_blocked);
					break;

				case Status.fNoStorage :
					dlgMsg = RConf.getEvent(null, R.string.sync_result_no_storage);
					break;

				default: break;
			}

			if (showInvCredentialsAlert) {
				launchLogin();

			}
			else {

				// A message carrying a URL becomes a yes/no dialog where yes opens the URL. Every
				// other message is shown on ScreenEndOfSync.
				if (dlgMsg.url != null) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					dialog = builder.setMessage(dlgMsg.message)
								.setCancelable(false)
								.setNegativeButton(RConf.getStr(R.string.btn_no), okClickListener)
								.setPositiveButton(RConf.getStr(R.string.btn_yes),new DialogInterface.OnClickListener() {

		                           public void onClick(DialogInterface arg0, int arg1) {
		                        	   openURL();
		                           }}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				else {
					showEndOfSyncScreen(dlgMsg.message, getCurrentSyncStatus());
				}
			}
		}
		catch(Exception e) {

		}
	}


	/** Opens the URL in a web browser
	 *  needs dlgMsg != null !!!
	 */
	private void openURL() {
		if(dlgMsg != null && dlgMsg.url != null) {
			// Opens the message's URL with a generic VIEW intent; it does nothing when there is no
			// message or no URL.
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(dlgMsg.url));
			startActivity(intent);
		}
	}

	private void showEndOfSyncScreen(String msg, int status) {
		Intent e = new Intent(this, ScreenEndOfSync.class);

		// Passes the text, status, refresh flag and refresh options on, so ScreenEndOfSync can
		// show the outcome and repeat a restore.
		e.putExtra("textToDisplay", msg);
		e.putExtra("syncStatus", status);
		e.putExtra("screenendofsync_refresh", refreshSync);
		e.putExtra("screenendofsync_refresh_options", this.refreshSyncOptions);

		if(this.isStartedManually){
            e.putExtra("screenendofsync_is_manual", this.isStartedManually);
        }

		// fOK keeps sync_ok, fPartial selects sync_partial, and any other status selects sync_nok.
		int syncResultImageId = R.drawable.sync_ok;
		if(status == Status.fPartial) {
			syncResultImageId = R.drawable.sync_partial;
		}
		else if(status != Status.fOK) {
			syncResultImageId = R.drawable.sync_nok;
		}
		e.putExtra("syncResultImageId", syncResultImageId);

		changeLabels(EMPTY_STR, EMPTY_STR);

		startActivity(e);
		// Closes this screen right after starting the result screen, so back navigation does not
		// return to it.
		super.finish();
	}


	// ------------------------------------------------------------------------
	// Menu
	// ------------------------------------------------------------------------

	/**
	 * Activate the menu
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;

	    switch (item.getItemId()) {

		    // Cancel sync
		    case MENU_ABORT: {
		    	// The menu abort uses the same cancel path as the back key, but marks the later
		    	// finish as manual.
		    	manualFinish = true;
		    	onBackPressed();
		    	break;
		    }

		    default: result = false;
	    }

        return result;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// No options menu on the sync screen
		return false;
    }


	// ------------------------------------------------------------------------
	// SyncTriggerHandler  implementation
	// ------------------------------------------------------------------------
    /**
	 * Start synchronisation
	 */
	@Override
	public void startSync() {
		// Only clears the abort flag; this method starts no work of its own.
		flagSyncAbort = false;

	}

	/**
	 * Get information for progress bar ("what is currently synchronized?")
	 */

	private String resolveAction(final int currentAction) {
		String verb;
		// Any action other than sending or receiving yields an empty verb.
		switch (currentAction) {

 			case SCLSession.SYNC_ACTION_SENDING: {
 			    verb = RConf.getStr(R.string.sync_to_server);
 			    break;
			}
			case SCLSession.SYNC_ACTION_RECEIVING: {
			    verb = RConf.getStr(R.string.sync_to_client);
			    break;
			}
			default: verb = EMPTY_STR;
		}

		return verb;
	}

	/**
	 * Get information for progress bar ("what is currently synchronized?")
	 */

	private String resolveDataType(final int currentDataType) {
		String type;
		// Unknown types return null, which makes updateProgress fall back to the please-wait text.
		switch (currentDataType) {

			case SCLEngine.fBookmarks: {
				type = RConf.getStr(R.string.bookmarks);
				break;
			}

			case SCLEngine.fAppointments: {
				type = RConf.getStr(R.string.appointments);
				break;
			}
			case SCLEngine.fContacts: {
				type = RConf.getStr(R.string.contacts);
				break;
			}
			case SCLEngine.fTasks: {
				type = RConf.getStr(R.string.tasks);
				break;
			}
			case SCLEngine.fImages: {
				type = RConf.getStr(R.string.images);
				break;
			}
			case SCLEngine.fAudio: {
				type = RConf.getStr(R.string.audios);
				break;
			}
			case SCLEngine.fVideo: {
				type = RConf.getStr(R.string.videos);
				break;
			}

			case SCLEngine.fMail: {
				type = RConf.getStr(R.string.email);
				break;
			}
			default: type = null;
		}

		return type;

	}

	// Do when callback method is called (executed from async worker)
	@Override
	public void httpDone(final int action, final String response, int retCode) {

		// An abort already requested wins over any async answer; the run ends as cancelled.
		if (isSyncAborted()) {
			//Abort sync if set (should not happen)
             ScreenSync.setCurrentSyncStatus(Status.fCancel);

			finishSync();
		}
		else if(action == AsyncCallBack.ACTION_BILLING_INFO) {
			// Get Billing Info...
			showBillingInfo(response);

		} else if (action == AsyncCallBack.ACTION_LOAD_SETTINGS) {

			Log.debug("action == AsyncCallBack.ACTION_LOAD_SETTINGS ");

			// The settings answer must be integer text; it is matched against the
			// SyncSettingsHandler result codes.
			Integer resCode = Integer.parseInt(response);

			switch (resCode) {
			// Connection error
			case  SyncSettingsHandler.GENERAL_ERROR :
			// Both errors are reported as a network error through the handler path of finishSync.
			case  SyncSettingsHandler.NETWORK_ERROR :
				connectionErrorFlag = true;
				manualFinish = false;
				ScreenSync.setCurrentSyncStatus(Status.fNetworkError);
				finishSync();
				break;
			// No Login / Login failed
			case  SyncSettingsHandler.AUTHENTICATION_FAILED :
			// The code -3 is handled the same way as an authentication failure and opens the login
			// screen.
			case  -3 :
				launchLogin();
				break;
			default :

                // Any other code counts as settings loaded, and the chain continues exactly as in
                // onCreate.
                String sid = profile.getSSOSessionID(this);

                Log.debug("----------------sid value-------------"+sid);
								if(sid!=null) {
									if (!refreshSync && profile.isMediaEnabled() && MediaBackupStateHandler.getInstance(this).getMarkedMediaCount() > 0 && RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
										requestSAMLAssertion();
									} else {
										checkWLAN();
									}
								}
				break;
			}

		} else if (action == AsyncCallBack.ACTION_REQ_SAML_ASSERTION) {

			// Only a successful assertion continues to the connection checks; anything else ends
			// the run with fFail.
			if (retCode == AsyncCallBack.RETCODE_SUCCESS) {
				checkWLAN();
			} else {
				connectionErrorFlag = true;
				manualFinish = false;
				ScreenSync.setCurrentSyncStatus(Status.fFail);
				finishSync();
			}
		}
	}

	private void checkWLAN() {
        // This local profile hides the field. If no profile is selected, a "Default" profile is
        // created and stored as selected.
        SyncProfile profile = AndroidProfileStorageHandler.getInstance(this).getSelectedProfile();

        if ( profile == null ) {
            profile = AndroidProfileStorageHandler.getInstance(this).createEmptySyncProfile("Default");
            AndroidProfileStorageHandler.getInstance(this).setSelectedProfile(profile);
        }

		MediaStateHandler mediaStateHandler;
        // Marked media are counted from the restore handler for refresh runs and from the backup
        // handler otherwise.
        if ( this.refreshSync ) {
            mediaStateHandler = MediaRestoreStateHandler.getInstance(this) ;
        } else {
            mediaStateHandler = MediaBackupStateHandler.getInstance(this);
        }


		if (profile.isPIMEnabled() || profile.isMediaEnabled()) {

            String feature;
            // For example, a backup with SelectiveBackup on, media enabled and 0 marked items asks
            // the user to pick media first.
            if ( this.refreshSync ) {
                feature = "ConvergedMediaSync";
            } else {
                feature = "SelectiveBackup";
            }

            /**
             * Ask the user to select media if:
             *    (a) the feature for the current mode is enabled
             *    AND
             *    (b) at least one multimedia is enabled
             *    AND
             *    (c) no media is marked
             */
            this.showSelectMediaMsg = RConf.isFeatureEnabled(feature, false)
                                        && profile.isMediaEnabled()
                                        && (mediaStateHandler.getMarkedMediaCount() <= 0);

			// On Wi-Fi the roaming and size checks are skipped; without storage the sync starts
			// with media excluded.
			if (AndroidEnvironmentHandler.isWiFiConnected(this)) {          // wifi connected
					if ( showSelectMediaMsg ) {
                        displaySelectMediaDialog();
                    }
                    else if ( AndroidEnvironmentHandler.hasStorage() ) {
						launchSync(false, 0);
					}
					else {
						launchSync(true, 0);
	   				}
			} else checkRoaming(profile);				// no wifi
		} else {
			// Neither PIM nor media is enabled, so the result is shown at once, without going
			// through finishSync.
			ScreenSync.setCurrentSyncStatus(Status.fHaveNoDB);
			showSyncResult();
		}
	}


	private void displaySelectMediaDialog() {
		// Yes opens the screen for choosing media and closes this one; No syncs PIM without media,
		// or reports fHaveNoDB when PIM is off; dismissing closes the screen.
		AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(RConf.getStr(R.string.conf_selective_backup_question))
                .setPositiveButton(RConf.getStr(R.string.btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface arg0, final int arg1) {

				Intent intent;
                if(refreshSync) {
                	intent = new Intent(ScreenSync.this, ScreenRestoreDB.class);
                }
                else {
                	intent = new Intent(ScreenSync.this, ScreenSettings.class);
                }
                startActivity(intent);

				finish();
			}
		}).setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface arg0, final int arg1) {
                if ( ScreenSync.this.profile.isPIMEnabled() ) {
                    launchSync(true, 0);
                }
                else {
					setCurrentSyncStatus(Status.fHaveNoDB);
                    showSyncResult();
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void checkSelectMediaMsg() {
		// Reuses the decision made in checkWLAN, so a roaming confirmation does not recompute it.
		if(showSelectMediaMsg) {
			displaySelectMediaDialog();
		}
		else {
			checkMediaSize();
		}
	}

	private void checkMediaSize() {
		// Reached only without Wi-Fi. WLanTest defaults to on, AllowLargeGPRSSync to off.
		boolean isSizeTooBig = isSizeTooBig(profile);
		boolean gprs_permitted = RConf.isFeatureEnabled("AllowLargeGPRSSync", false);
		boolean wlanTestOn = RConf.isFeatureEnabled("WLanTest", true);

		if (isSizeTooBig && ( gprs_permitted || wlanTestOn ) ) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			String message;

			// With WLanTest on, a PIM profile may sync without media (big flag 1) or go to Wi-Fi
			// settings. Without PIM the only choice is Wi-Fi settings.
			if ( wlanTestOn ) {
				if (this.profile.isPIMEnabled()) {
					message = RConf.getStr(R.string.conf_wlan_warning);

					dialog = builder.setMessage(message).setCancelable(false)
							.setNegativeButton(RConf.getStr(R.string.btn_no),
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int which) {

											Intent i = new Intent("android.settings.WIFI_SETTINGS");
											startActivity(i);
											ScreenSync.super.finish();
										}
									})
							.setPositiveButton(RConf.getStr(R.string.btn_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int which) {
											launchSync( true, 1 );
										}
									}).create();
					dialog.setCanceledOnTouchOutside(false);
				}
				else {
					message = RConf.getStr(R.string.alert_wlan_warning_no_pim);
					dialog = builder.setMessage(message).setCancelable(false)
                            .setNeutralButton(RConf.getStr(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int which) {

											Intent i = new Intent("android.settings.WIFI_SETTINGS");
											startActivity(i);
											ScreenSync.super.finish();
										}
									}).create();

					dialog.setCanceledOnTouchOutside(false);
				}
			}
			else if ( gprs_permitted ) {
				// With only large mobile syncs allowed, Yes syncs everything with the big flag
				// set, and No aborts the engine and records fAbort.
				message = RConf.getStr(R.string.conf_wlan_gprs_warning);
				dialog = builder.setMessage(message).setCancelable(false)
						.setNegativeButton(RConf.getStr(R.string.btn_no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										Syncher.getInstance().abortSync();
                                        setCurrentSyncStatus(Status.fAbort);
										ScreenSync.super.finish();
									}
								})
						.setPositiveButton(RConf.getStr(R.string.btn_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										launchSync( false, 1 );
									}
								}).create();
			}

			// A bad window token, such as when the activity is no longer shown, is logged instead
			// of crashing.
			try {
				dialog.show();
			}
			catch(WindowManager.BadTokenException e ) {
				Log.debug("bad token exception :/ " + e.getMessage() + e.toString() );
			}

		}
		else {
			// Small transfers, or no warning feature enabled, start the full sync directly.
			launchSync( false, 0 );
		}
	}


	private void launchSync(boolean noMedia, int isBigOperation) {
		// With ConvergedMediaSync on, the sync starts only after the billing answer reaches
		// showBillingInfo, which passes its own arguments.
		if (RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
			checkBilling();
		} else {
			syncher.startSynchronisation(refreshSync, noMedia, true, SyncProfile.SYNC_TYPE_MANUAL, isBigOperation, null);
		}
	}


	private boolean isSizeTooBig(final SyncProfile profile) {
		// A restore uses the size of the marked restore items. A backup sums the changed-item
		// sizes of active, enabled image, video and audio stores.
		Hashtable storeItems = profile.getDataStoreItemList();
		Enumeration iter = storeItems.elements();
		long mediaSize = 0;

		if (this.refreshSync) {
			MediaRestoreStateHandler stateHandler = (MediaRestoreStateHandler) MediaRestoreStateHandler.getInstance(this);
			mediaSize = stateHandler.getMarkedMediaItemsSize();
		} else {

			while (iter.hasMoreElements()) {
				DataStoreItem item = (DataStoreItem) iter.nextElement();
				if (item.getDataType() == SCLEngine.fImages) {
					if (RConf.isDatabaseEnabled(SCLEngine.fImages) && item.isActive()) {
						mediaSize += AndroidImageDB.getChangedItemsSize(this);
					}
				} else if (item.getDataType() == SCLEngine.fVideo) {
					if (RConf.isDatabaseEnabled(SCLEngine.fVideo) && item.isActive()) {
						mediaSize += AndroidVideoDB.getChangedItemsSize(this);
					}
				} else if (item.getDataType() == SCLEngine.fAudio) {
					if (RConf.isDatabaseEnabled(SCLEngine.fAudio) && item.isActive()) {
						mediaSize += AndroidAudioDB.getChangedItemsSize(this);
					}
				}
			}
		}

		Log.debug("MULTIMEDIA-DATA-SIZE FOR NEXT SYNC IS :" + mediaSize);

		// The limit comes from the WLanTest feature value, default "4000000". For example, 3000000
		// of images plus 1500000 of video give 4500000, which is too big.
		String s = RConf.getFeatureValue("WLanTest", AndroidProfileStorageHandler.getInstance(this).getSelectedProfile(), "4000000");
		Log.debug("MULTIMEDIA-DATA-MAX-SIZE IS :" + Long.parseLong(s));
		return (mediaSize > Long.parseLong(s));
	}

	private void checkRoaming(final SyncProfile profile) {
		// The first flag says whether the roaming check is active at all; the second says whether
		// this profile allows syncing while roaming.
		boolean on = RConf.isFeatureEnabled("SyncOnRoaming", true);
		boolean roamingPermitted = RConf.isFeatureDefaultEnabled("SyncOnRoaming", profile, true);

		// Roaming with syncing denied: the only choice is OK, which records fAbort and closes the
		// screen.
		if ( AndroidEnvironmentHandler.isRoaming(this) && on && ! roamingPermitted ) {
			AlertDialog dialog = new AlertDialog.Builder(this)
										.setMessage(RConf.getStr(R.string.alert_sync_on_roaming_denied))
										.setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0, int arg1) {
												Log.debug("ROAMING SYNC IS DENIED IN SETTINGS -> ABORT");
                                                setCurrentSyncStatus(Status.fAbort);
												ScreenSync.super.finish();
											}
										}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		else if ( AndroidEnvironmentHandler.isRoaming(this) && on && roamingPermitted ) {

			// Roaming with syncing allowed still asks first; No closes the screen and opens
			// ScreenMain.
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(RConf.getStr(R.string.conf_roaming_question))
					.setPositiveButton(RConf.getStr(R.string.btn_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {

									checkSelectMediaMsg();
								}
							})
					.setNegativeButton(RConf.getStr(R.string.btn_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
							Intent e = new Intent(ScreenSync.this, ScreenMain.class);
							startActivity(e);
						}
					}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		else {
			// Not roaming, or the check is off, so the chain continues straight to the media
			// checks.
			checkSelectMediaMsg();
		}
	}

	// ------------------------------------------------------------------------
	// Additionals methods inherited from interface
	// ------------------------------------------------------------------------
    public static void setCurrentSyncStatus(final int syncStatus ) {
        Log.debug("SETTING SYNC STATUS TO:" + syncStatus);
        // Written from many paths, including dialogs, httpDone and cancel handling; the last write
        // before finishSync decides the message shown.
        currentSyncStatus = syncStatus;
    }

    public static int getCurrentSyncStatus() {
        Log.debug("CURRENT SYNC STATUS:" + currentSyncStatus);
        return currentSyncStatus;
    }

	@Override
	public void abortDueToUpdate(final String errorMsg) {
	}

    @Override
    public void onBackPressed() {

        Log.debug("Back key pressed on ScreenSync");

        // super.onBackPressed is never called, so the back key cancels the sync instead of closing
        // the screen, and only on its first press.
        if ( iWasAlreadyCancelled ) {
            Log.debug("Sync already cancelled...returning...");
        }
        else {
            iWasAlreadyCancelled = true;
            Log.debug("Cancelling Sync...");
            setCurrentSyncStatus(Status.fCancel);
            // Stops contact hashing and sets the abort flag that updateProgress shows as
            // cancelling; media transfers are cancelled by direction.
            ContactHashCalculator.stopHashing();
            setAbortSync(true);

            if(RConf.isFeatureEnabled("ConvergedMediaSync", false)) {
                MediaSyncEngine mediaSyncEngine = MediaSyncEngine.getInstance(this);

                if(refreshSync) {
                    mediaSyncEngine.cancelDownload();
                }
                else {
                    mediaSyncEngine.cancelUpload();
                }
            }
        }
    }


	public void showBillingInfo(String info) {
        // A "subscription" answer starts the sync at once, without asking the user.
        if(MODE_SUBSCRIPTION.equals(info)) {
			syncher.startSynchronisation(refreshSync, noMedia, true, SyncProfile.SYNC_TYPE_MANUAL, 0, null);
        }
        else {
            String okBtn;
            String cancelBtn;

            // A null or blank answer shows a fallback warning with yes/no; other text is shown as
            // HTML with OK/Cancel.
            if(info == null || info.trim().length() <= 0) {
                info = RConf.getStr(R.string.conf_pricing_info_unavailable_warning);
                okBtn = RConf.getStr(R.string.btn_yes);
                cancelBtn = RConf.getStr(R.string.btn_no);
            }
            else {
                okBtn = RConf.getStr(R.string.btn_ok);
                cancelBtn = RConf.getStr(R.string.btn_cancel);
            }

            // The positive button starts the sync; the negative button and back both close the
            // screen without syncing.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(Html.fromHtml(info))
                    .setPositiveButton(okBtn, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface arg0, int arg1) {
                            syncher.startSynchronisation(refreshSync, noMedia, true, SyncProfile.SYNC_TYPE_MANUAL, 0, null);
                        }
                    })
                    .setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface arg0, int arg1) {
                            ScreenSync.super.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ScreenSync.super.finish();
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            try {
                dialog.show();
            }
            catch (RuntimeException e) {
                android.util.Log.d("SyncApp", "Alert", e);
            }
        }
	}


	// ------------------------------------------- MEDIA SYNC (CONVERGED MEDIA SYNC) --------------------------------------



	private void requestSAMLAssertion() {
		// The result comes back through the ACTION_REQ_SAML_ASSERTION branch of httpDone.
		AsyncSAMLAssertion asyncSAMLAssertion = new AsyncSAMLAssertion(this, this);
		asyncSAMLAssertion.execute();
	}

	private void checkBilling() {
		// The answer comes back through the ACTION_BILLING_INFO branch of httpDone, which hands it
		// to showBillingInfo.
		AsyncBillingInfo asyncBillingInfo = new AsyncBillingInfo(this, this);
		asyncBillingInfo.execute();
	}
}
