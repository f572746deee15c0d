/*
 * Turns app events such as sync, restore, settings, gallery, notifications and errors into
 * statistics actions sent through the WelrotecStatistics base class. init reads the token, server
 * and tuning values from RConf and the selected sync profile, then builds the single instance.
 * Most record methods first check isEnable(), then pick an action path from their arguments and
 * may fill a Hashtable of custom fields keyed "1" and "2". They then call recordAction with the
 * path, the path with actionPrefix_ prepended, the fields and a duration. The duration is 0
 * wherever no duration is passed in.
 */
package com.welrotec.pcb.democenter.util;

import android.content.Context;

import com.welrotec.pcb.democenter.ScreenGallery;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.services.SyncPrecautions;
import com.ralvinix.statistics.WelrotecStatistics;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;

/**
 * Singleton over WelrotecStatistics; init must run first, because getInstance returns null until
 * then and every record method sends through it.
 */
public class PCBStatistics extends WelrotecStatistics {
	/**
	 * In the shown code this is used only to ask SyncPrecautions whether Wi-Fi is connected, for
	 * the Network and Big-operation fields.
	 */
	private Context context_;
	/**
	 * Prepended to each action path to form recordAction's second argument, for example prefix
	 * plus "mobileapp/app/open".
	 */
	private String actionPrefix_;
	
	private static PCBStatistics instance = null;
	
	/**
	 * Type codes accepted by recordActionNotification.
	 */
	public static final int NOTIFICATION_LOGIN = 1;
	public static final int NOTIFICATION_REMINDME = 2;
	public static final int NOTIFICATION_ROAMING = 3;
	
	/**
	 * Protected, so instances come from init. Everything except the context and the prefix goes to
	 * the base class; those two are also kept here.
	 */
	protected PCBStatistics(Context context, String authToken, String urlServer, String actionPrefix, int siteId, int maxMessageBuffer, int maxConnectionRetry, int dispatchInterval)
	{
		super(context, authToken, urlServer, siteId, maxMessageBuffer, maxConnectionRetry, dispatchInterval);
		context_ = context;
		actionPrefix_ = actionPrefix;
	}
	
	/**
	 * Does nothing once the instance exists, so later changes to RConf or to the selected profile
	 * are not picked up. Absent numeric settings fall back to site 1, buffer 10, retries 3 and
	 * interval 60. A value that is present but not numeric makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static void init(Context context)
	{
		if (instance == null) 
		{
			SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();
			
			String authToken = RConf.getStr("StatisticsAuthToken", "");
			// The statistics server comes from the "Statistics" feature of the selected profile,
			// with empty text as the fallback.
			String urlServer = RConf.getFeatureValue("Statistics", profile, "");
			String actionPrefix = RConf.getStr("StatisticsActionURLPrefix", "");
			int siteId = Integer.valueOf(RConf.getStr("StatisticsSiteID", "1"));
			int maxMessageBuffer = Integer.valueOf(RConf.getStr("StatisticsMaxBuffer", "10"));
			int maxConnectionRetry = Integer.valueOf(RConf.getStr("StatisticsMaxConnectionRetry", "3"));
			int dispatchInterval = Integer.valueOf(RConf.getStr("StatisticsDispatchInterval", "60"));
			instance = new PCBStatistics(context, authToken, urlServer, actionPrefix, siteId, maxMessageBuffer, maxConnectionRetry, dispatchInterval);
		}
	}
	
	public static PCBStatistics getInstance()
	{
		return instance;		
	}

	/**
	 * Field "1" records Wifi or MNO. Field "2" carries the same kind of value, but only for large
	 * data. SAS, automatic and manual types have their own paths, and every other type, remind-me
	 * included, maps to mobileapp/sync/start/remindme.
	 */
	public void recordActionSyncStart(int syncType, boolean isLargeData)
	{
		if ( isEnable() )
		{
			String actionUrl = null;
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"Network", SyncPrecautions.isWifiConnected(context_) ? "Wifi" : "MNO"});
			
			if ( isLargeData ) {
				// Wi-Fi state is queried again here rather than reused from field "1".
				customFields.put("2", new String[] {"Big-operation", SyncPrecautions.isWifiConnected(context_) ? "Wifi" : "MNO"});
			}
			
			switch (syncType) {
			case SyncProfile.SYNC_TYPE_SAS:
				actionUrl = "mobileapp/sync/start/sas";
				break;
				
			case SyncProfile.SYNC_TYPE_AUTOMATIC:
				actionUrl = "mobileapp/sync/start/auto";
				break;
			
			case SyncProfile.SYNC_TYPE_MANUAL:
				actionUrl = "mobileapp/sync/start/user";
				break;
				
			default:
				actionUrl = "mobileapp/sync/start/remindme";
				break;
			}
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, 0);
		}
	}
	
	/**
	 * The Size field holds syncLength as decimal text, and duration is passed through unchanged.
	 * The type mapping is the same as in recordActionSyncStart.
	 */
	public void recordActionSyncCancel(int syncType, long syncLength, long duration)
	{
		if ( isEnable() )
		{
			String actionUrl = null;
			
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"Size", String.valueOf(syncLength)});
			
			switch (syncType) {
			case SyncProfile.SYNC_TYPE_SAS:
				actionUrl = "mobileapp/sync/cancel/sas";
				break;
				
			case SyncProfile.SYNC_TYPE_AUTOMATIC:
				actionUrl = "mobileapp/sync/cancel/auto";
				break;
			
			case SyncProfile.SYNC_TYPE_MANUAL:
				actionUrl = "mobileapp/sync/cancel/user";
				break;
				
			default:
				actionUrl = "mobileapp/sync/cancel/remindme";
				break;
			}
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, duration);
		}
	}
	
	public void recordActionLogin(boolean isManual)
	{
		if ( isEnable() )
		{
			String actionUrl = null;
			
			if ( isManual ) 
				actionUrl = "mobileapp/login/open/user";
			
			else 
				actionUrl = "mobileapp/login/open/auto";
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}
	
	public void recordActionOpenSettings()
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/settings/open";
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}
	
	/**
	 * Gallery types other than IMAGE and VIDEO return without recording anything.
	 */
	public void recordActionOpenGallery(ScreenGallery.GalleryType galleryType, boolean isAuto)
	{
		if ( isEnable() )
		{
			String actionUrl = null;
		
			switch (galleryType) {
			case IMAGE:
				actionUrl = isAuto ? "mobileapp/gallery/images/open/auto" : "mobileapp/gallery/images/open/user";
				break;
			case VIDEO:
				actionUrl = isAuto ? "mobileapp/gallery/videos/open/auto" : "mobileapp/gallery/videos/open/user";
				break;
	
			default:
				return;
			}
		
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}
	
	/**
	 * Records without an isEnable() check. The path sits under mobileapp/gallery/calendars.
	 */
	public void recordActionOpenCalendar(boolean isAuto)
	{
		String actionUrl = null;
		
		actionUrl = isAuto ? "mobileapp/gallery/calendars/open/auto" : "mobileapp/gallery/calendars/open/user";
		
		getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
	}
	
	
	/**
	 * Adds the same Network and Big-operation fields as recordActionSyncStart, on a fixed restore
	 * path.
	 */
	public void recordActionRestore(boolean isLargeData)
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/restore/start";
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"Network", SyncPrecautions.isWifiConnected(context_) ? "Wifi" : "MNO"});
			
			if ( isLargeData ) {
				customFields.put("2", new String[] {"Big-operation", SyncPrecautions.isWifiConnected(context_) ? "Wifi" : "MNO"});
			}
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, 0);
		}
	}
	
	/**
	 * Maps setting codes 1 to 5 to paths, for example 3 gives mobileapp/settings/auto. Any other
	 * code returns without recording.
	 */
	public void recordActionSettingValue(int setting)
	{
		if (isEnable())
		{
			String actionUrl = null;
			
			switch (setting) {
			case 1:
				actionUrl = "mobileapp/settings/roaming";
				break;

			case 2:
				actionUrl = "mobileapp/settings/nonroaming";
				break;

			case 3:
				actionUrl = "mobileapp/settings/auto";
				break;

			case 4:
				actionUrl = "mobileapp/settings/manual";
				break;

			case 5:
				actionUrl = "mobileapp/settings/remindme";
				break;

			default:
				return;
			}
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}
	
	public void recordActionTNCChecked()
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/tnc/checked";
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}
	
	public void recordActionAppOpen()
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/app/open";
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}
	
	/**
	 * Here REMINDME has its own case and the default goes to sas, the reverse of the start and
	 * cancel mapping. So SYNC_TYPE_SAS and any unknown type both produce
	 * mobileapp/sync/end/sas/success.
	 */
	public void recordActionSyncSuccess(int syncType,long syncLength, long syncDuration)
	{
		if ( isEnable() )
		{
			String actionUrl = "";
			
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"Size", String.valueOf(syncLength)});
			
			switch (syncType) {
			case SyncProfile.SYNC_TYPE_AUTOMATIC:
				
				actionUrl = "mobileapp/sync/end/auto/success";
				break;

			case SyncProfile.SYNC_TYPE_REMINDME:
				
				actionUrl = "mobileapp/sync/end/remindme/success";
				break;

			case SyncProfile.SYNC_TYPE_MANUAL:
				
				actionUrl = "mobileapp/sync/end/user/success";
				break;

			default:
				
				actionUrl = "mobileapp/sync/end/sas/success";
				break;
			}
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, syncDuration);
		}
	}
	
	/**
	 * Uses the same type mapping as recordActionSyncSuccess, ending in fail instead of success.
	 */
	public void recordActionSyncFail(int syncType, long syncLength, long syncDuration)
	{
		if ( isEnable() )
		{
			String actionUrl = "";
			
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"Size", String.valueOf(syncLength)});
			
			switch (syncType) {
			case SyncProfile.SYNC_TYPE_AUTOMATIC:
				
				actionUrl = "mobileapp/sync/end/auto/fail";
				break;

			case SyncProfile.SYNC_TYPE_REMINDME:
				
				actionUrl = "mobileapp/sync/end/remindme/fail";
				break;

			case SyncProfile.SYNC_TYPE_MANUAL:
				
				actionUrl = "mobileapp/sync/end/user/fail";
				break;

			default:
				
				actionUrl = "mobileapp/sync/end/sas/fail";
				break;
			}
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, syncDuration);
		}
	}
	
	/**
	 * Restore success, fail and cancel each send the length as the Size field and the restore
	 * duration as the duration.
	 */
	public void recordActionRestoreSuccess(long restoreLenght, long restoreDuration)
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/restore/end/success";
			
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"Size", String.valueOf(restoreLenght)});
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, restoreDuration);
		}
	}
	
	public void recordActionRestoreFail(long restoreLength, long restoreDuration)
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/restore/end/fail";
			
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"Size", String.valueOf(restoreLength)});
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, restoreDuration);
		}
	}
	
	public void recordActionRestoreCancel(long restoreLength, long restoreDuration)
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/restore/cancel";
			
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"Size", String.valueOf(restoreLength)});
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, restoreDuration);
		}
	}
	
	/**
	 * The HTTP Error field joins code and message with a colon, so 404 with "Not Found" gives
	 * "404:Not Found". A null message becomes the text "null" through string concatenation.
	 */
	public void recordActionSyncError(int syncType, int httpCode, String httpMessage)
	{
		if ( isEnable() )
		{
			String actionUrl = "";
			
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"HTTP Error", httpCode + ":" + httpMessage});
			
			switch (syncType) {
			case SyncProfile.SYNC_TYPE_AUTOMATIC:
				
				actionUrl = "mobileapp/sync/error/auto";
				break;

			case SyncProfile.SYNC_TYPE_REMINDME:
				
				actionUrl = "mobileapp/sync/error/remindme";
				break;

			case SyncProfile.SYNC_TYPE_MANUAL:
				
				actionUrl = "mobileapp/sync/error/user";
				break;

			default:
				
				actionUrl = "mobileapp/sync/error/sas";
				break;
			}
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, 0);
		}
	}
	
	public void recordActionUpdateSettingsError(int httpCode, String httpMessage)
	{
		if ( isEnable() )
		{
			String actionUrl = "";
			
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"HTTP Error", httpCode + ":" + httpMessage});
			
			actionUrl = "mobileapp/settings/update/error";
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, 0);
		}
	}
	
	/**
	 * Records only when the code is not 200, and replaces a null message with empty text first, so
	 * 500 with null gives "500:".
	 */
	public void recordActionRetrieveSettingsError(int httpCode, String httpMessage)
	{
		if ( isEnable() )
		{
			String actionUrl = "";
			
			if ( httpCode != 200 )
			{
				if ( httpMessage == null )
					httpMessage = "";
				
				Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
				customFields.put("1", new String[] {"HTTP Error", httpCode + ":" + httpMessage});
				
				actionUrl = "mobileapp/settings/retrieve/error";
				
				getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, 0);
			}
		}
	}
	
	public void recordActionRestoreError(int httpCode, String httpMessage)
	{
		if ( isEnable() )
		{
			String actionUrl = "";
			
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"HTTP Error", httpCode + ":" + httpMessage});
			
			actionUrl = "mobileapp/restore/error";
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, 0);
		}
	}
	
	/**
	 * Retry events carry no custom fields.
	 */
	public void recordActionSyncRetry()
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/sync/retry";
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}
	
	public void recordActionRestoreRetry()
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/restore/retry";
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}
	
	public void recordActionNotificationRemindme()
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/notification/remindme";
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}
	
	public void recordActionNotificationLargeDataSynced()
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/notification/largedatasynced";
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}

	/**
	 * NOTIFICATION_LOGIN, NOTIFICATION_REMINDME and NOTIFICATION_ROAMING select their paths. The
	 * remind-me path is the same one recordActionNotificationRemindme sends.
	 */
	public void recordActionNotification(int type)
	{
		if ( isEnable() )
		{
			String actionUrl = null;
			
			switch (type) {
			
			case NOTIFICATION_LOGIN:
				actionUrl = "mobileapp/notification/login";
				break;
			
			case NOTIFICATION_REMINDME:
				actionUrl = "mobileapp/notification/remindme";
				break;
				
			case NOTIFICATION_ROAMING:
				actionUrl = "mobileapp/notification/roaming";
				break;

			default:
				break;
			}
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, null, 0);
		}
	}
	
	/**
	 * The Exception field joins the exception name and message with a colon.
	 */
	public void recordActionAppError(String exName, String exMessage)
	{
		if ( isEnable() )
		{
			String actionUrl = "mobileapp/app/error";
			
			Hashtable<String, String[]> customFields = new Hashtable<String, String[]>();
			customFields.put("1", new String[] {"Exception", exName + ":" + exMessage});
			
			getInstance().recordAction(actionUrl, actionPrefix_ + actionUrl, customFields, 0);
		}
	}
}
