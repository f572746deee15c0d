/*
 * Runs one background synchronisation per start request, after deciding from intent extras and the
 * selected profile which kind of sync it is and whether its preconditions hold. handleCommand
 * picks a SAS, auto-retry, automatic or remind-me sync. Each path runs its checks (roaming, remote
 * settings, media over mobile data, user dialogs) and stops the service on any refusal. SAS syncs
 * start at once; the others first pass through the hashChecker handler, which skips the sync when
 * only contacts are active and none changed. An optional callback shows result notifications and
 * relaunches the sync through BackgroundSyncThread with a higher retry index until the delay array
 * is used up.
 */
package com.welrotec.pcb.democenter.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.pcb.democenter.AndroidSyncThread;
import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.ScreenMain;
import com.welrotec.pcb.democenter.ScreenRegistrationLogin;
import com.welrotec.pcb.democenter.ScreenRestoreDB;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.handler.Syncher;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;
import com.welrotec.pcb.democenter.sql.HashDBAdapter;
import com.welrotec.pcb.democenter.util.BackgroundSyncThread;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.media.MediaStateHandler;
import com.cylevan.core.syncmedia.MediaAuthenticate;
import com.cylevan.core.syncml.ProgressListener;
import com.cylevan.core.syncml.Status;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * perform a background sync.
 * 
 */
public class BackgroundSync extends Service implements SyncTriggerHandler, ProgressListener {
	public static final int STATUS_BACKGROUND_SYNC_FAILED = 98233;

	public static final int AUTO_SYNC_PROMOTION_NOTIF_ID = 43653;

	public static final int AUTO_RETRY__NOTIF_ID = 1402121151;

	public static final String REMIND_ME_NOTIF_TEXT_ID = "remind_me_notif_text_id";

	public static final String NO_OF_AUTO_RETRY = "try_again";

	public static final String DELAY_SECOND = "backgroundsync_delay_second";

	public static final String IS_REFRESH = "isRefresh";

	public static final String IS_SAS = "isSas";

	public final static String NO_MEDIA = "noMedia";

	public final static String TYPE = "type";

	public final static String TRIGGER = "trigger";

	public final static String IS_REFRESH_OPTIONS = "isRefresh_options";

	private SyncProfile profile;

	private Context context;

	private boolean noMedia;

	/**
	 * TRIGGER extra, -1 when not given; values 1 and 2 set the wifi-media marker when media is
	 * held back for lack of WiFi.
	 */
	private int trigger;

	private String remindMeNotificationText;

	/**
	 * Index of the current attempt into delaySecond; 0 for a first run, raised by one in
	 * trySyncAgain.
	 */
	private int noOfAutoRetry = -1;

	/**
	 * Per-attempt delays from the intent; null turns off the retry branch in handleCommand and all
	 * work in the retry callback.
	 */
	private int[] delaySecond;

	private boolean isRefresh;
	/**
	 * Restore choices keyed by SCLEngine data type; whenever isRefresh is set, it must hold
	 * entries for contacts, appointments, images and video.
	 */
	private HashMap<Integer, Boolean> isRefreshOptions;

	private boolean isSas;

	private int progress;

	private int progressMax;

	/**
	 * Raw TYPE extra from the intent, separate from the sync type chosen in handleCommand; values
	 * 3 and 4 enable result notifications, and 4 skips the contact change check.
	 */
	private int type;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		Log.debug("BackgroundSync::onStart()");
		// Same handling as onStartCommand, on a separate thread for each call.
		Thread handleCommand = new Thread() {
			public void run() {
				handleCommand(intent);
			}
		};
		handleCommand.start();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.debug("BackgroundSync::onStartCommand()");

		// Each start request gets its own thread, so two requests may overlap; the
		// SyncPrecautions.isSyncRunning check inside handleCommand is what turns the later one
		// away.
		Thread handleCommand = new Thread() {
			public void run() {
				handleCommand(intent);
			}
		};
		handleCommand.start();

		// With this return value the system may restart the service; a null intent then throws
		// inside handleCommand's try block, which ends in stopSelf.
		return START_STICKY_COMPATIBILITY;
	}

	private void handleCommand(Intent intent) {
		PCBStatistics.init(this);
		try {
			// Pending reminder and earlier result notifications are cleared before the new run is
			// evaluated.
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID);
			mNotificationManager.cancelAll();
			if (SyncPrecautions.isSyncRunning()) {
				stopSelf();
				return;
			}
			context = this.getApplicationContext();

			// Local sync type chosen below and handed to startSynchronisation; it shadows the type
			// field, which keeps the raw TYPE extra.
			int type = 0;
			AndroidProfileStorageHandler profileStorageHandler = AndroidProfileStorageHandler.getInstance(this);
			profile = profileStorageHandler.getSelectedProfile();

			// get the settings
			isSas = intent.getBooleanExtra(IS_SAS, false);
			noMedia = intent.getBooleanExtra(NO_MEDIA, false);
			trigger = intent.getIntExtra(TRIGGER, -1);
			noOfAutoRetry = intent.getIntExtra(NO_OF_AUTO_RETRY, 0);
			isRefresh = intent.getBooleanExtra(IS_REFRESH, false);
			isRefreshOptions = (HashMap<Integer, Boolean>) intent.getSerializableExtra(IS_REFRESH_OPTIONS);
			this.type = intent.getIntExtra(TYPE, 0);

			// A failure reading the array is treated like no array, which turns off auto-retry for
			// this run.
			try {
				delaySecond = intent.getIntArrayExtra(DELAY_SECOND);
			} catch (RuntimeException e) {
				delaySecond = null;
			}

			remindMeNotificationText = null;
			remindMeNotificationText = intent.getStringExtra(REMIND_ME_NOTIF_TEXT_ID);

			// started from different triggers, we have different kind of
			// messages and checks
			if (isSas) {
				if (!areSASPreconditionsOK()) {
					stopSelf();
					return;
				}
				type = SyncProfile.SYNC_TYPE_SAS;
			} else if (delaySecond != null && noOfAutoRetry < delaySecond.length
					&& (noOfAutoRetry > 0 || noOfAutoRetry == 0 && delaySecond[noOfAutoRetry] != 0)) {
				// The retry branch is taken when the index lies inside the delay array and is
				// either past the first slot or the first delay is non-zero; with delays {0, 30,
				// 60}, index 0 falls through to the normal checks while 1 or 2 lands here.
				IntHolder holder = new IntHolder();
				// a remote settings state of -2 does not stop the retry
				if (!areAutoSyncPreconditionsOK(holder) && holder.value != SyncSettingsHandler.NETWORK_ERROR) {
					stopSelf();
					return;
				}
				type = SyncProfile.SYNC_TYPE_AUTOMATIC;
			} else if (isAutoSyncType(profile)) {
				// Profiles set to automatic need only the roaming and remote-settings checks.
				if (!areAutoSyncPreconditionsOK(null)) {
					stopSelf();
					return;
				}
				type = SyncProfile.SYNC_TYPE_AUTOMATIC;
			} else {
				// All other starts are remind-me syncs, which ask the user first and may also ask
				// about media over mobile data.
				if (!areRemindMePreconditionsOK()) {
					stopSelf();
					return;
				}
				type = SyncProfile.SYNC_TYPE_REMINDME;
			}
			startSynchronisation(type);
		} catch (final Exception e) {
			e.printStackTrace();
			stopSelf();
		}
	}

	/**
	 * Check if the profile is configured for auto sync
	 * 
	 * @param profile
	 * @return
	 */
	private boolean isAutoSyncType(SyncProfile profile) {
		// if the profile uses auto/reminder sync
		if (profile.getSyncType() != 0) {
			// overriding setting ?
			return (profile.getSyncType() == 1);
		} else {
			// if settings is auto
			if (SyncPrecautions.isAutoSyncEnabled()) {
				// A profile sync type of 0 defers to the global auto-sync setting; any non-zero
				// value overrides it, with 1 meaning automatic and every other value remind-me.
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Auto sync precondition
	 * 
	 * @param holder 
	 * 
	 * @return
	 */
	private boolean areAutoSyncPreconditionsOK(IntHolder holder) {
		// Roaming is checked first, so its dialog can appear before remote settings are loaded;
		// holder, when given, receives the raw remote-settings result.
		return (isRoamingSyncAllowed() && isSettingsStateOK(holder));
	}

	/**
	 * remind me precondition
	 * 
	 * @return
	 */
	private boolean areRemindMePreconditionsOK() {
		// The remind-me dialog comes first, and the media check runs only when an image, video or
		// audio store is active; isMediaSyncAllowed may change noMedia, which the sync start reads
		// later.
		return (isRemindMeSyncAccepted() && isSettingsStateOK(null) && (!isMediaDBSelected() || isMediaSyncAllowed()));
	}

	/**
	 * sas precondition
	 * 
	 * @return
	 */
	private boolean areSASPreconditionsOK() {
		// Checks run in a fixed order and stop at the first failure; only missing terms acceptance
		// produces a notification, and the other failures are silent.
		boolean retVal = false;
		if (!SyncPrecautions.isTandCaccepted(context)) {
			showTnCNotification();
		} else if (!SyncPrecautions.isBatteryOK(context)) {
			// no notification
		} else if (!isRoamingSyncAllowed()) {
			// no notification
		} else if (!isSettingsStateOK(null)) {
			// no notification
		} else if (isMediaDBSelected() && !isMediaSyncAllowed()) {
			// no notification
		} else {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * start sync
	 * 
	 * @param type
	 */
	private void startSynchronisation(int type) {
		Syncher syncher = Syncher.getInstance();
		syncher.setup(this, this, this);
		if (!isSas) {
			// get all possible database changes
			// afterwards run sync in callback
			Message msg = hashChecker.obtainMessage(CHECK_HASHES, null);
			msg.arg1 = type;
			hashChecker.sendMessage(msg);
		} else {
			// SAS syncs skip the change check and apply the media rules here directly; noMedia may
			// already be true from the intent.
			boolean runWithoutMedia = noMedia;
			if (!noMedia && type == SyncProfile.SYNC_TYPE_AUTOMATIC) {
				// On WiFi the wifi-media marker is cleared; off WiFi with a WiFi-only media
				// profile, media is held back and, for triggers 1 and 2, the marker is set to a
				// non-null value.
				if (AndroidEnvironmentHandler.isWiFiConnected(context)) {
					AndroidEnvironmentHandler.setWiFiMedia(context, null);
				} else {
					
					if (profile.isBackgroundSyncMediaWifiOnly()) {
						runWithoutMedia = true;
						if ((trigger == 1 || trigger == 2)) {
							AndroidEnvironmentHandler.setWiFiMedia(context, "something");
						}
					}
				}
			}
			// Throws when a restore has no usable options; the exception reaches handleCommand's
			// catch, which stops the service.
			updateSyncTypeForRestore();
			// Create callback if needed
			syncher.startSynchronisation(isRefresh, runWithoutMedia, true, type, 0, createCallback());
		}
	}

	private void updateSyncTypeForRestore() {
		if (isRefresh) {
			// A restore needs at least one of contacts, calendar, images or video switched on.
			if (isRefreshOptions == null || isRefreshOptions.isEmpty()) {
				throw new IllegalArgumentException("No option for restore");
			}

			boolean contact = isRefreshOptions.get(SCLEngine.fContacts).booleanValue();
			boolean calendar = isRefreshOptions.get(SCLEngine.fAppointments).booleanValue();
			boolean imageSelected = isRefreshOptions.get(SCLEngine.fImages).booleanValue();
			boolean videoSelected = isRefreshOptions.get(SCLEngine.fVideo).booleanValue();

			if (contact == false && calendar == false && imageSelected == false && videoSelected == false) {
				throw new IllegalArgumentException("No option for restore");
			}

			// save this on profile
			ScreenRestoreDB.updateSyncType(context, contact, calendar, imageSelected, videoSelected);
		}
	}

	/**
	 * Without remote settings the state is always OK. Otherwise the settings are loaded: network
	 * and general errors fail, authentication failure fails with a status-bar warning pointing at
	 * the login screen, and success or any other result passes.
	 */
	private boolean isSettingsStateOK(IntHolder holder) {
		boolean retVal = false;
		if (SyncPrecautions.isSettingsSavedRemotelyEnabled(context)) {
			int result = SyncPrecautions.loadRemoteSettings(context);
			if (holder != null) {
				holder.value = result;
			}
			switch (result) {
			case SyncSettingsHandler.NETWORK_ERROR:
			case SyncSettingsHandler.GENERAL_ERROR:
				break;
			case SyncSettingsHandler.SUCCESS:
				// here if media, we check if media is marked, and update the
				// next SAML
				if (profile.isMediaEnabled()) {
					// On success with media enabled and at least one marked media item, a new SAML
					// assertion is requested for the SSO session; it is stored on the profile only
					// when its error field is "0".
					MediaStateHandler backupStateHandler = MediaBackupStateHandler.getInstance(this);
					int markedMediaCount = backupStateHandler.getMarkedMediaCount();
					if (markedMediaCount > 0) {
						String sid = profile.getSSOSessionID(context);
						String serverURL = RConf.getStr("SSOManagerURL", null);
						int req;
						// The request argument comes from the RetryRequest feature value when that
						// feature is on, else 1; a non-numeric value makes Integer.parseInt throw.
						if (RConf.isFeatureEnabled("RetryRequest", false)) {
							String def = String.valueOf(1);
							String value = RConf.getFeatureValue("RetryRequest", profile, def);
							req = Integer.parseInt(value);
						} else {
							req = 1;
						}
						MediaAuthenticate mediaAuthenticate = new MediaAuthenticate(context, serverURL);
						SAMLAssertionResponse samlResponse = mediaAuthenticate.requestSAMLAssertion(sid, req);
						if (samlResponse != null && samlResponse.getError().equalsIgnoreCase("0")) {
							profile.setSamlAssertionResponse(samlResponse);
						}
					}
				}
				retVal = true;
				break;
			case SyncSettingsHandler.AUTHENTICATION_FAILED:
				String title = RConf.getStr(R.string.notification_title);
				String message = RConf.getStr(R.string.conf_auto_sync_warning_message);

				AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_sys_warning, this, STATUS_BACKGROUND_SYNC_FAILED, title, message,
						ScreenRegistrationLogin.class, false);
				break;
			default:
				retVal = true;
			}
		} else {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * True as soon as any active store holds images, video or audio; inactive stores are ignored.
	 */
	private boolean isMediaDBSelected() {
		Hashtable listToSync = profile.getDataStoreItemList();
		boolean retVal = false;
		for (Enumeration pos = listToSync.elements(); pos.hasMoreElements();) {
			DataStoreItem dsi = (DataStoreItem) pos.nextElement();
			if (dsi.isActive()) {
				if (dsi.getDataType() == SCLEngine.fImages) {
					retVal = true;
					break;
				}
				if (dsi.getDataType() == SCLEngine.fVideo) {
					retVal = true;
					break;
				}
				if (dsi.getDataType() == SCLEngine.fAudio) {
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}

	private boolean isRemindMeSyncAccepted() {
		String message = RConf.getStr(R.string.notification_data_changed_text);
		// Roaming swaps in a roaming-specific default text, but a text passed in the intent takes
		// precedence over both.
		if (SyncPrecautions.isRoaming(context)) {
			message = RConf.getStr(R.string.notification_data_changed_text_roaming);
		}
		String checkBoxText = RConf.getStr(R.string.notification_checkbox);
		if (remindMeNotificationText != null) {
			buildYNDialog(remindMeNotificationText);
		} else {
			buildYNDialog(message);
		}

		AlertHelper.setCheckboxLabel(checkBoxText);
		boolean currentCheckboxLabel = AlertHelper.displayChoiceAndCheckbox(this);
		boolean switchToManual = AlertHelper.isLastCheckboxOn();

		// A ticked checkbox switches the profile to manual background sync (value 0) whatever the
		// yes/no answer was.
		if (switchToManual) {
			// set the profile to manual
			int manual = 0;
			profile.setBackgroundSync(manual);
		}

		// What displayChoiceAndCheckbox reports decides whether the remind-me sync goes ahead.
		return currentCheckboxLabel;
	}

	/**
	 * do we need to ask user for being allowed on roaming
	 * 
	 * @return
	 */
	private boolean isRoamingSyncAllowed() {
		boolean retVal = true;
		// The user is consulted only when off WiFi, roaming sync is enabled and the device is
		// roaming; in every other case roaming does not block the sync.
		if (!SyncPrecautions.isWifiConnected(context) && SyncPrecautions.isRoamingEnabled() && SyncPrecautions.isRoaming(context)) {
			// If roaming sync is not enabled by default the answer is no without asking; otherwise
			// the user's answer is also written back to the profile.
			if (SyncPrecautions.isRoamingDefaultEnabled(context)) {
				buildYNDialog(RConf.getStr(R.string.conf_roaming_question));
				retVal = AlertHelper.displayChoice(this);
				setRoamingEnabled(retVal);
			} else {
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * asks wifi media is about to kick in
	 * 
	 * @return
	 */
	private boolean isMediaSyncAllowed() {
		boolean retVal = true;
		// Matters only off WiFi with media above the size limit. With the WLAN warning on and PIM
		// data active, yes syncs without media and no opens WiFi settings and cancels; without PIM
		// data there is only an info message, then WiFi settings and cancel.
		if (!SyncPrecautions.isWifiConnected(context)) {
			if (SyncPrecautions.isMediaSizeExceeded(context)) {
				if (SyncPrecautions.isWlanWarningEnabled()) {
					if (profile.isPIMEnabled()) {
						buildYNDialog(RConf.getStr(R.string.conf_wlan_warning));
						if (!AlertHelper.displayChoice(this)) {
							startWiFiSettings();
							retVal = false;
						} else {
							noMedia = true;
						}
					} else {
						String message = RConf.getStr(R.string.alert_wlan_warning_no_pim);
						AlertHelper.setMessage(message);
						AlertHelper.displayInfo(this.getApplicationContext());
						startWiFiSettings();
						retVal = false;
					}
				} else if (SyncPrecautions.isLargeGprsWarningEnabled()) {
					// Without the WLAN warning, the large mobile-data warning lets the user accept
					// media over mobile data or cancel; if neither warning is enabled the sync
					// goes ahead.
					buildYNDialog(RConf.getStr(R.string.conf_wlan_gprs_warning));
					if (AlertHelper.displayChoice(this)) {
						noMedia = false;
					} else {
						retVal = false;
					}
				}
			}
		}
		return retVal;
	}

	private void startWiFiSettings() {
		Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
		// started from a service, so the activity needs its own task
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Used when terms are not accepted; it targets ScreenMain and is recorded in the statistics as
	 * action notification 2.
	 */
	private void showTnCNotification() {
		String message = RConf.getStr(R.string.notification_auto_sync_text);
		String notificationText = RConf.getStr(R.string.notification_title);
		AndroidEnvironmentHandler.notifyStatusBar(android.R.drawable.stat_notify_sync, this, AUTO_SYNC_PROMOTION_NOTIF_ID, notificationText, message,
				com.welrotec.pcb.democenter.ScreenMain.class, false);

		PCBStatistics.getInstance().recordActionNotification(2);
	}

	/**
	 * Cancels the notification with the Syncher.STATUS_SYNCHRONIZING ID, then clears the stored
	 * credentials through resetProfile.
	 */
	public void abortDueToDeactivation() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(Syncher.STATUS_SYNCHRONIZING);
		resetProfile();
	}

	/**
	 * Empties login and password on the profile field and stores it as the selected profile.
	 */
	public void resetProfile() {
		AndroidProfileStorageHandler profileStorageHandler = AndroidProfileStorageHandler.getInstance(this);
		profile.setLogin("");
		profile.setPassword("");
		profileStorageHandler.setSelectedProfile(profile);
	}

	/**
	 * update the profile
	 * 
	 * @param enable
	 */
	private void setRoamingEnabled(boolean enable) {
		// Reads the selected profile from storage again instead of using the profile field, and
		// stores the answer under SyncOnRoaming.DefaultEnable.
		AndroidProfileStorageHandler profileStorageHandler = AndroidProfileStorageHandler.getInstance(context);
		SyncProfile profile = profileStorageHandler.getSelectedProfile();
		profile.setConfigValue("SyncOnRoaming.DefaultEnable", String.valueOf(enable));
	}

	/**
	 * set labels on dialog
	 * 
	 * @param question
	 */
	private void buildYNDialog(String question) {
		// Only sets labels and message on AlertHelper; the caller then displays the dialog.
		String yes = RConf.getStr(R.string.btn_yes);
		String no = RConf.getStr(R.string.btn_no);
		AlertHelper.setPositiveButtonLabel(yes);
		AlertHelper.setNegativeButtonLabel(no);
		AlertHelper.setMessage(question);
	}

	private AndroidSyncThread.Callback createCallback() {
		// Without the SyncAutoRetry feature no callback is built, so results get neither a
		// notification nor a retry.
		boolean autoretryFeature = RConf.isFeatureEnabled("SyncAutoRetry", false);
		if (!autoretryFeature) {
			return null;
		}

		return new AndroidSyncThread.Callback() {
			@Override
			public void onResult(int result) {
				// Only retry-driven runs act on results. Success with TYPE 3 or 4 shows a restore
				// or sync success notification; on the last slot a failure or network error with
				// TYPE 3 or 4 shows a failure notification; a failure on an earlier slot schedules
				// the next attempt. All notifications share AUTO_RETRY__NOTIF_ID, so each replaces
				// the previous one.
				if (delaySecond != null) {
					if (result == Status.fOK && (type == 3 || type == 4)) {
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

						int icon = android.R.drawable.stat_notify_sync;
						CharSequence tickerText;
						if (isRefresh) {
							tickerText = getResources().getString(R.string.restore_result_success);
						} else {
							tickerText = getResources().getString(R.string.sync_result_success);
						}
						long when = System.currentTimeMillis();

						Notification notification = new Notification(icon, RConf.getStr(R.string.notification_title), when);
						CharSequence contentText = RConf.getStr(R.string.notification_title);

						notification.setLatestEventInfo(context, contentText, tickerText, null);
						mNotificationManager.notify(AUTO_RETRY__NOTIF_ID, notification);
					} else if (noOfAutoRetry == delaySecond.length - 1) {
						if ((result == Status.fFail || result == Status.fNetworkError)
								&& (type == 3 || type == 4)) {
							NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							int icon = android.R.drawable.stat_notify_sync;
							CharSequence tickerText;
							tickerText = getResources().getString(R.string.sync_result_failed);
							long when = System.currentTimeMillis();

							Notification notification = new Notification(icon, RConf.getStr(R.string.notification_title), when);
							CharSequence contentText = RConf.getStr(R.string.notification_title);

							notification.setLatestEventInfo(context, contentText, tickerText, null);
							mNotificationManager.notify(AUTO_RETRY__NOTIF_ID, notification);
						}
					} else if (noOfAutoRetry < delaySecond.length - 1
							&& (result == Status.fFail || result == Status.fNetworkError)) {
						// With delays {0, 30, 60}, a failure at index 0 or 1 retries with the next
						// index, while index 2 is the last slot and only notifies.
						trySyncAgain();
					}
				}
			}
		};
	}

	/**
	 * check all databases for changes
	 */
	private static final int CHECK_HASHES = 1;

	/**
	 * Runs the contact change check for non-SAS syncs, then either starts the sync with the type
	 * carried in arg1 or stops the service.
	 */
	private Handler hashChecker = new Handler() {
		/**
		 * Will receive a callback message from the background thread.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CHECK_HASHES) {
				// TYPE 4 forces the sync without looking at changes.
				if (type == 4 || isSyncNeeded()) {
					Log.debug("We need a sync! databases changed");
					boolean runWithoutMedia = noMedia;
					// Same WiFi-only media rule as the SAS path, except that the wifi-media marker
					// is not cleared when WiFi is connected.
					if (!noMedia && msg.arg1 == SyncProfile.SYNC_TYPE_AUTOMATIC) {
						// do we start with media or not
						if (!AndroidEnvironmentHandler.isWiFiConnected(context) && profile.isBackgroundSyncMediaWifiOnly()) {
							runWithoutMedia = true;
							// "slowly" start media sync
							// set wifi media to anything but null
							if ((trigger == 1 || trigger == 2)) {
								AndroidEnvironmentHandler.setWiFiMedia(context, "something");
							}
						}
					}
					// Restore options are validated on this path too before the sync starts.
					updateSyncTypeForRestore();
					Syncher syncher = Syncher.getInstance();
					syncher.startSynchronisation(isRefresh, runWithoutMedia, true, msg.arg1, 0, createCallback());
				} else {
					Log.debug("No sync needed. only contacts activated & no contacts have changed.");
					stopSelf();
				}
			}
		}
	};

	/**
	 * if contacts are the only active database, compare the current contact
	 * hashes with the stored ones to find out whether anything changed
	 * 
	 * @return
	 */
	private boolean isSyncNeeded() {
		// Any active non-contact store forces a sync. If contacts are the only active store,
		// current contact hashes are compared with those stored through HashDBAdapter; with no
		// active store there is no sync.
		Hashtable listToSync = profile.getDataStoreItemList();
		boolean syncsContacts = false;
		boolean hasMoreDatatypesToSync = false;
		for (Enumeration pos = listToSync.elements(); pos.hasMoreElements();) {
			DataStoreItem dsi = (DataStoreItem) pos.nextElement();
			Log.debug("found datatype: " + dsi.getDataType() + " with active: " + dsi.isActive());
			if (dsi.getDataType() == SCLEngine.fContacts) {
				if (dsi.isActive()) {
					syncsContacts = true;
				}
			} else if (dsi.isActive()) {
				hasMoreDatatypesToSync = true;
			}
		}
		Log.debug("syncsContacts: " + syncsContacts);
		Log.debug("hasMoreDatatypesToSync: " + hasMoreDatatypesToSync);

		boolean retVal;
		if (hasMoreDatatypesToSync) {
			retVal = true;
		} else if (syncsContacts && !hasMoreDatatypesToSync) {
			// Hashes are recomputed before reading, so the comparison sees the current contacts.
			ContactHashCalculator.restartHashing(this);
			Hashtable<Integer, Integer> newHashes = ContactHashCalculator.getHashList(this);
			// A missing hash list stops the service here as well as returning false, and
			// handleMessage then calls stopSelf again.
			if (newHashes == null) {
				Log.debug("checkIfSyncNeeded => No hashes found. no need to sync.");
				stopSelf();
				retVal = false;
			} else {
				Hashtable<Integer, String> changes = new Hashtable<Integer, String>();
				Log.debug("checkIfSyncNeeded checking new hashes");
				HashDBAdapter hashDBAdapter = new HashDBAdapter(this);
				hashDBAdapter.open();

				// new or changed contacts
				for (Enumeration<Integer> keys = newHashes.keys(); keys.hasMoreElements();) {
					Integer contactID = keys.nextElement();
					int hash = newHashes.get(contactID).intValue();
					// A stored hash of -1 counts as a new contact. With stored {5: 100} and new
					// {5: 120, 7: 80}, contact 5 is UPD and 7 is ADD, so a sync is needed.
					int oldHash = hashDBAdapter.getHash(contactID.intValue());
					if (oldHash == -1) {
						changes.put(contactID, "ADD");
					} else if (oldHash != hash) {
						changes.put(contactID, "UPD");
					}
				}

				// deleted contacts
				Cursor oldHashes = hashDBAdapter.getAllHashes();
				// Stored IDs missing from the new list count as deletions.
				while (oldHashes.moveToNext()) {
					int contactID = oldHashes.getInt(oldHashes.getColumnIndex("conID"));
					if (newHashes.get(contactID) == null) {
						changes.put(contactID, "DEL");
					}
				}
				oldHashes.close();
				hashDBAdapter.close();

				// Any single change is enough to require a sync.
				retVal = changes.size() > 0;
			}
		} else if (!syncsContacts && !hasMoreDatatypesToSync) {
			Log.debug("does not sync contacts and no other datatypes activated. sync not needed!");
			retVal = false;
		} else {
			Log.debug("does not sync contacts but other datatypes activated. sync needed!");
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Clears the profile's current action to -1, stores the profile and stops the service.
	 */
	public void enableSyncTrigger(Context context) {
		profile.setCurrentAction(-1);
		AndroidProfileStorageHandler profileStorageHandler = AndroidProfileStorageHandler.getInstance(context);
		profileStorageHandler.setSelectedProfile(profile);
		stopSelf();
	}

	/**
	 * Always reports the sync as not aborted; the abort and trigger methods below do nothing here.
	 */
	public boolean isSyncAborted() {
		return false;
	}

	public void abortDueToUpdate(String message) {
	}

	public void disableSyncTrigger() {
	}

	public void setAbortSync(boolean abort) {
	}

	public void abortSync() {
	}

	public void startSync() {
	}

	/**
	 * Progress values reported through ProgressListener are only stored in these fields.
	 */
	public int getCurrentProgressValue() {
		return progress;
	}

	public int getProgressMaximum() {
		return progressMax;
	}

	public void incCurrentProgressValue(int inc) {
		progress = progress + inc;
	}

	public void setCurrentProgressValue(int progress) {
		this.progress = progress;
	}

	public void setProgressMaximum(int noOfChanges) {
		this.progressMax = noOfChanges;
	}

	/**
	 * check if at least one pim db is active
	 * 
	 * @return
	 */
	private boolean isPIMEnabled() {
		// The loop ends as soon as retVal turns true, so the result is true when any enabled,
		// active store is contacts, appointments or tasks.
		boolean retVal = false;
		Hashtable listToSync = profile.getDataStoreItemList();

		for (Enumeration pos = listToSync.elements(); pos.hasMoreElements() && !retVal;) {
			DataStoreItem dsi = (DataStoreItem) pos.nextElement();
			if (RConf.isDatabaseEnabled(dsi.getDataType()) && dsi.isActive()) {
				if (dsi.getDataType() == SCLEngine.fContacts || dsi.getDataType() == SCLEngine.fAppointments || dsi.getDataType() == SCLEngine.fTasks) {
					retVal = true;
				} else {
					retVal = false;
				}
			}
		}
		return retVal;
	}

	/**
	 * Stops the content observer, moves to the next delay slot and starts a new background sync
	 * with trigger -1 and no warning, passing the same delays, restore options and TYPE.
	 */
	private void trySyncAgain() {
		DataChangeListener.stopContentObserver();
		noOfAutoRetry++;
		boolean showWarning = false;
		int trigger = -1;
		BackgroundSyncThread.start(context, trigger, showWarning, delaySecond, noOfAutoRetry, isRefresh, isRefreshOptions, type);
	}
}
