package com.welrotec.pcb.democenter.services;

import android.content.Context;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.SyncSettingsHandler;
import com.welrotec.pcb.democenter.handler.Syncher;
import com.welrotec.pcb.democenter.handler.db.AndroidAudioDB;
import com.welrotec.pcb.democenter.handler.db.AndroidImageDB;
import com.welrotec.pcb.democenter.handler.db.AndroidVideoDB;
import com.welrotec.pcb.democenter.util.SettingsResponseObject;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class provides all necessary methods to be able to answer the most questions related to synchronisation
 * eg: Does it need to synchronise now? Is it possible?
 */
public class SyncPrecautions {
	
	/**
	 * Unlike getMediaSize, this does not create a profile when none is selected, so callers may
	 * pass a null profile on.
	 */
	private static SyncProfile getProfile(Context ctx){
		return AndroidProfileStorageHandler.getInstance(ctx).getSelectedProfile();
	}
	
	/**
	 * This method checks if the battery is currently currently powered enough to allow and sync
	 * @param ctx
	 * @return true if the battery level is sufficient for the selected profile, false if not
	 */
	public static boolean isBatteryOK(Context ctx){
		return AndroidEnvironmentHandler.isBatteryOkay(ctx, getProfile(ctx));
	}
	
	/**
	 * This method always returns false
	 * @param ctx
	 * @return false 
	 */
	public static boolean isRoamingOK(Context ctx){
		return false;
	}
	
	/**
	 * This method Test if the roaming precheck is enabled in the application.
	 * @return true if the precheck is enabled, false if not.
	 */
	public static boolean isRoamingEnabled() {
		return RConf.isFeatureEnabled("SyncOnRoaming", true);
	}
	
	/**
	 * This method Test if syncing on roaming is enabled by default for the selected profile.
	 * @param ctx
	 * @return true if enabled by default, false if not
	 */
	public static boolean isRoamingDefaultEnabled(Context ctx) {
		return RConf.isFeatureDefaultEnabled("SyncOnRoaming", getProfile(ctx), true);
	
	}
	
	/**
	 * This method checks if the phone is currently roaming
	 * @param ctx
	 * @return true if the phone is roaming, false if not
	 */
	public static boolean isRoaming(Context ctx){
		return AndroidEnvironmentHandler.isRoaming(ctx);
	}
	
	/**
	 * This method checks if the phone is currently connected to an Wifi Access Point
	 * @param ctx
	 * @return true if connected, false if not
	 */
	public static boolean isWifiConnected(Context ctx){
		return AndroidEnvironmentHandler.isWiFiConnected(ctx);
	}
	
	/**
	 * This method calculates the size of the currently changed media files on the handset and compares it with the predefined
	 * file size limit.
	 * @param ctx
	 * @return true if the sync would exceed the limit, false if not.
	 */
	public static boolean isMediaSizeExceeded(Context ctx) {
		// Size in bytes of changed items in the enabled, active media stores.
		long size = getMediaSize(ctx);
		String tempDefault = "4000000";

		// The limit comes from the "WLanTest" feature value of the selected profile, defaulting to
		// 4000000. Long.parseLong throws NumberFormatException if the value is not a plain
		// integer.
		String value = RConf.getFeatureValue("WLanTest", AndroidProfileStorageHandler.getInstance(ctx).getSelectedProfile(), tempDefault);
		// A size equal to the limit is allowed: with the default, 4000000 bytes returns false and
		// 4000001 returns true.
		if(size > Long.parseLong(value)) {
			return true;
		}
		return false;
	}
	
	/**
	 * This method Tests if the large WLAN precheck is enable in the application.
	 * @return true if enabled, false if not
	 */
	public static boolean isWlanWarningEnabled() {
		return RConf.isFeatureEnabled("WLanTest", true);
	}
	
	/**
	 * This method Tests if the large GPRS precheck is enable in the application.
	 * @return true if enabled, false if not
	 */
	public static boolean isLargeGprsWarningEnabled() {
		return RConf.isFeatureEnabled("AllowLargeGPRSSync", false);
	}
	
	/**
	 * This method check if the autosync setting is enable in the application
	 * @return true if enabled, false if not
	 */
	public static boolean isAutoSyncEnabled() {
		return RConf.isFeatureEnabled("AutoSync", true);
	}
	
	/**
	 * This method check if the autosync setting is enable as default in the application
	 * @return true if enabled, false if not
	 */
	public static boolean isAutoSyncDefaultEnabled(Context ctx) {
	    SyncProfile profile = AndroidProfileStorageHandler.getInstance(ctx).getSelectedProfile();
		return RConf.isFeatureDefaultEnabled("AutoSync", profile, false);
	}
	
	/**
	 * This method check if the remindme setting is enable in the application
	 * @return true if enabled, false if not
	 */
	public static boolean isRemindMeEnabled() {
		return RConf.isFeatureEnabled("RemindMeOfSync", false);
	}
	
	/**
	 * This method check if the remindme setting is enable as default  in the application
	 * @return true if enabled, false if not
	 */
	public static boolean isRemindMeDefaultEnabled(Context ctx) {
	    SyncProfile profile = AndroidProfileStorageHandler.getInstance(ctx).getSelectedProfile();
		return RConf.isFeatureDefaultEnabled("RemindMeOfSync", profile, true);
	}
	
	/**
	 * This method check if the setting to save settings remotely is enable in the application
	 * @return true if enabled, false if not
	 */
	public static boolean isSettingsSavedRemotelyEnabled(Context ctx) {
		return RConf.isFeatureEnabled("SettingsSavedRemotely",false);
	}
	
	/**
	 * This method test if the Terms and Conditions are accepted
	 * @param ctx 
	 * @return true if the user has subscribed or no Terms and Conditions have to be displayed
	 */
	public static boolean isTandCaccepted(Context ctx) {
		// Defaults to false, so on a fresh install the terms count as accepted only when the
		// TermsAndConditions feature is disabled.
		boolean userHasSubscribed = ctx.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE).getBoolean("hassub", false);
		boolean isToDisplayTnC = RConf.isFeatureEnabled("TermsAndConditions", true);
		// True when no terms are shown or the user has subscribed.
		return ( !isToDisplayTnC || userHasSubscribed );
	}
	
	/**
	 * This method is checking if a sync is currently running.
	 * @return true if a sync is running, false if not
	 */
	public static boolean isSyncRunning() {  
		Syncher syncher = Syncher.getInstance();
		return syncher.isSynchronizing(); 
	}
	
	/**
	 * This method checks if the stored login credentials are correct
	 * @param ctx
	 * @return True if the login was successfully
	 */
	public static boolean isAuthOK(Context ctx) {
		int retCode = loadRemoteSettings(ctx);
		// Only return code 0 counts as a successful login; every other code means false.
		return (retCode == SyncSettingsHandler.SUCCESS ? true : false);
	}
	
	/**
	 * This method retrieves the settings from the syncserver and returns a return code.
	 * @param ctx
	 * @return the returncode of the settings object
	 */
	public static int loadRemoteSettings(Context ctx) {
		SettingsResponseObject srObj = SyncSettingsHandler.getInstance(ctx).retrieveSettings(-1);
		return srObj.returnCode;

	}

	/**
	 * This method reads out the changed files of the media stores that are enabled and active in the sync-profile and sums up their sizes.
	 * @param ctx
	 * @return the size of the changes in bytes
	 */
	private static long getMediaSize(Context ctx) {
		long size = 0;
		//Get the active sync profile
		SyncProfile selectedProfile = AndroidProfileStorageHandler.getInstance(ctx).getSelectedProfile();
		// With no profile selected, an empty "Default" profile is created and selected as a side
		// effect, so later getProfile calls return it.
		if(selectedProfile==null){
			selectedProfile = AndroidProfileStorageHandler.getInstance(ctx).createEmptySyncProfile("Default");
			AndroidProfileStorageHandler.getInstance(ctx).setSelectedProfile(selectedProfile);
		}
		// Only data types 32, 64 and 128 are counted, and each only when enabled in RConf and
		// active in the profile; all other stores add nothing.
		Hashtable dataStoreItemList = selectedProfile.getDataStoreItemList();
		Enumeration pos = dataStoreItemList.elements();
		while(pos.hasMoreElements()) {
			DataStoreItem dsi = (DataStoreItem) pos.nextElement();
			// 32 = pictures, 64 = videos, 128 = audio
			if(dsi.getDataType()==SCLEngine.fImages){
				if(RConf.isDatabaseEnabled(SCLEngine.fImages) && dsi.isActive()){
					// Summed as a long; a profile whose list holds the same data type twice adds
					// that store's size twice.
					size+=AndroidImageDB.getChangedItemsSize(ctx);
				}
			}else if(dsi.getDataType()==SCLEngine.fVideo){
				if(RConf.isDatabaseEnabled(SCLEngine.fVideo) && dsi.isActive()){
					size+=AndroidVideoDB.getChangedItemsSize(ctx);
				}
			}else if(dsi.getDataType()==SCLEngine.fAudio) {
				if(RConf.isDatabaseEnabled(SCLEngine.fAudio) && dsi.isActive()) {
					size+=AndroidAudioDB.getChangedItemsSize(ctx);
				}
			}
		}
		return size;
	}
	
}
