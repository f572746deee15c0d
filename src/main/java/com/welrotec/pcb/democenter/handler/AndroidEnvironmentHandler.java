package com.welrotec.pcb.democenter.handler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.localization.Defaults;
import com.welrotec.pcb.democenter.services.BatteryWatchdog;
import com.welrotec.pcb.democenter.services.DataChangeListener;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.EnvironmentHandler;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The Class AndroidEnvironmentHandler.
 */
public class AndroidEnvironmentHandler implements EnvironmentHandler
{

	/** The context. */
	private Context context;

	/**
	 * Instantiates a new android environment handler.
	 * 
	 * @param context the context
	 */
	public AndroidEnvironmentHandler(Context context)
	{
		// Kept for the instance methods that implement EnvironmentHandler.
		this.context = context;
	}

	/**
	 * Gets the version name.
	 * 
	 * @param context the context
	 * 
	 * @return the version name
	 */
	public static String getVersionName(Context context)
	{
		String version = "unknown";

		try
		{
			// If the package cannot be found, "unknown" is returned.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;

		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return version;
	}

	/**
	 * Gets the version code.
	 * 
	 * @param context the context
	 * 
	 * @return the version code
	 */
	public static int getVersionCode(Context context)
	{
		// -1 is returned when the package info cannot be read.
		int version = -1;

		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionCode;

		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		return version;
	}

	/**
	 * This method returns the IMEI on the device. The IMEI is used at SyncML
	 * level as device id, so the number is used to identify a user.
	 * 
	 * @return imei the IMEI
	 */
	@Override
	public String getIMEI()
	{
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId();

		// getDeviceId returns null on devices without telephony; the fallback then becomes the
		// device id.
		if (imei == null) {
			imei = Defaults.FALLBACK_IMEI;
		}

		Log.debug("DEVICE IMEI: " + imei);

		return imei;
	}

	/**
	 * Gets the model.
	 * 
	 * @return the model
	 */
	@Override
	public String getModel()
	{
		String vendor;
		// Build.VERSION.SDK is a string, parsed on every call. Build.MANUFACTURER only exists from
		// API level 4, so it is read through a separate interface only above level 3.
		if (new Integer(Build.VERSION.SDK).intValue() > 3)
		{
			vendor = AndroidBuildHelper.MANUFACTURER;
		}
		else
		{
			vendor = AndroidBuildHelperOld.MANUFACTURER;
		}

		Log.debug("------------- DEVICE INFORMATION ----------------");
		Log.debug("DEVICE: " + Build.DEVICE);
		Log.debug("MANUFACTURER: " + vendor); 
		Log.debug("MODEL: " + Build.MODEL);
		Log.debug("FIRMWARE: " + Build.VERSION.RELEASE);
		Log.debug("-------------------------------------------------");

		// Result has the form "<vendor> - <model>".
		return vendor + " - " + Build.MODEL;
	}

	
	/**
	 * Checks if is new sdk.
	 * 
	 * @return true, if is new sdk
	 */
	public static boolean isNewSDK()
	{
		return new Integer(Build.VERSION.SDK).intValue() >= 5;
	}

	@Override
	public String getVendor(SyncProfile profile)
	{
		// The profile is not used; the value comes from RConf with a fixed default.
		return RConf.getStr("Manufacturer", "ExampleVendor - Android2");
	}

	@Override
	public String getVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/**
	 * This method is checking if the device has an external storage (sdcard) where it is possible to read and write.
	 * 
	 * @return true or false
	 */
	public static boolean hasStorage()
	{
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		// Only a read/write mount counts; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			mExternalStorageAvailable = true;
			Log.debug("SD Card mounted with read/write access? " + mExternalStorageAvailable);
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// We can only read the media
			mExternalStorageAvailable = false;
			Log.debug("SD Card mounted with read/write access? " + mExternalStorageAvailable);
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = false;
			Log.debug("SD Card mounted with read/write access? " + mExternalStorageAvailable);
		}

		return mExternalStorageAvailable;
	}

	/**
	 * Checks if device is connected to WiFi base station.
	 * 
	 * @return true, if device is connected to WiFi base station
	 */
	public static boolean isWiFiConnected(Context context) {
		boolean result = false;

		// Check if the WiFi is even on...
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// With WiFi switched off, the connectivity service is not queried.
		if (!wifi.isWifiEnabled()) {
			Log.debug("WiFi connected? false");
		} else {
			// So we know the wifi is enabled, however have we reached the access point yet? 
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

			// getActiveNetworkInfo returns null when there is no network; only a connected active
			// network of type WIFI counts.
			if (networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
				result = true;
				Log.debug("WiFi connected? true");
			} else {
				result = false;
				Log.debug("WiFi connected? false");
			}
		}

		return result;
	}

	/**
	 * Checks if device is connected to APN base station.
	 * 
	 * @return true, if device is connected to APN base station
	 */
	public static boolean isAPNConnected(Context context) {
		boolean result = true;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		// Only the active network is checked, so a connected mobile network that is not the active
		// one gives false.
		if (networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
			Log.debug("Are we connected to an APN? true");
		} else {
			result = false;
			Log.debug("Are we connected to an APN? false");
		}
		return result;
	}
	
	/**
	 * Checks if device has a network available
	 * 
	 * @return true, if device has a network available
	 */
	public static boolean isNetworkAvailable(Context context) {
		// The mobile network is checked first; each check logs its result.
		return isAPNConnected(context) || isWiFiConnected(context);
	}
	
	@Override
	@Deprecated
	public boolean isWiFiConnected()
	{
		// Delegates to the static check using the stored context.
		return isWiFiConnected(context);
	}

	@Override
	@Deprecated
	public boolean isAPNConnected()
	{	
		return isAPNConnected(context);
	}

	/**
	 * Try to retrieve the phones current screen brightness value.
	 * Returns a value between 0 & 255 - however if -1 is returned 
	 * there was an android problem. 
	 * 
	 * @param context
	 * @return int value 0-255 
	 */
	public static int getScreenBrightness (Context context) {
		int result = -1;
		
		try { 
			// A missing setting leaves -1.
			result = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			// fall out, do nothing
		}
		
		return result;
	}

	/**
	 * Notify status bar.
	 * 
	 * @param iconSet the icon
	 * @param context the context
	 * @param id the notification id
	 * @param title the title
	 * @param description the description
	 * @param myClass the class started from the notification
	 * @param findStatusItem true if the class is a service, false if it is an activity
	 */
	public static void notifyStatusBar(int iconSet, Context context, int id, String title, String description, Class myClass, boolean findStatusItem)
	{
		notifyStatusBar(iconSet, context, id, title, description, myClass, null, findStatusItem);
	}

	/**
	 * Notify status bar.
	 * 
	 * @param iconSet the icon
	 * @param context the context
	 * @param id the notification id
	 * @param title the title
	 * @param description the description
	 * @param myClass the class started from the notification
	 * @param value the extras passed to the intent
	 * @param findStatusItem true if the class is a service, false if it is an activity
	 */
	@SuppressWarnings("deprecation")
	public static void notifyStatusBar(int iconSet, Context context, int id, String title, String description, Class myClass, Hashtable<String, Object> value, boolean findStatusItem)
	{
		Log.debug("ADDING NOTIFICATION BAR ITEM: id=" + id + ", title=" + title + ", message=" + description);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try
		{
			// Clears both this id and the remind-me id 23565255 before posting, so a new
			// notification replaces the remind-me one. Any failure here is ignored.
			mNotificationManager.cancel(id);
			mNotificationManager.cancel(DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID);
		}
		catch (Exception ee)
		{
		}

		long when = System.currentTimeMillis();

		Notification notification = new Notification(iconSet, description, when);

		Intent notificationIntent = new Intent(context, myClass);

		// Pass values to notification.
		if (value != null)
		{
			Iterator<String> i = value.keySet().iterator();

			while (i.hasNext())
			{
				String key = i.next();
				Object val = value.get(key);

				// Only Integer, Boolean and int[] values are copied; any other type is dropped
				// without notice.
				if (val instanceof Integer)
					notificationIntent.putExtra(key, ((Integer) val).intValue());
				else if (val instanceof Boolean)
					notificationIntent.putExtra(key, ((Boolean) val).booleanValue());
				else if (val instanceof int[])
					notificationIntent.putExtra(key, (int[]) val);
			}
		}

		// 23565255 is the id of the remind-me notification
		if (id == DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID)
		{
			notificationIntent.putExtra("remind_me_notif_text_id", description);
		}

		PendingIntent contentIntent;
		if (findStatusItem) {
			// Request code 0 is shared by every notification. FLAG_UPDATE_CURRENT replaces the
			// extras of an existing matching PendingIntent.
			contentIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
		} else {
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		notification.setLatestEventInfo(context, title, description, contentIntent);

		mNotificationManager.notify(id, notification);

		if (id == DataChangeListener.REMIND_ME_SYNC_PROMOTION_NOTIF_ID)
		{
			// Records when the last remind-me notification was posted, in milliseconds since the
			// epoch.
			SharedPreferences settings = context.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastNotification", new Date().getTime());
			editor.commit();
		}
	}

	/**
	 * Checks if the storage access is okay.
	 * 
	 * @param context the context
	 * 
	 * @return true, if successful
	 */
	public static boolean storageAccessOkay(Context context)
	{
		boolean fine = true;

		// Only the data types 32, 64 and 128 take part in the storage check; otherwise the result
		// is true.
		if (RConf.isDatabaseEnabled(SCLEngine.fImages) || RConf.isDatabaseEnabled(SCLEngine.fVideo)
				|| RConf.isDatabaseEnabled(SCLEngine.fAudio))
		{
			// At least one of the data types 32, 64 or 128 is enabled, so external storage may be needed.
			SyncProfile profile = AndroidProfileStorageHandler.getInstance(context).getSelectedProfile();

			// Side effect: when no profile is selected, a new empty "Default" profile is created
			// and selected.
			if (profile == null)
			{
				// No profile selected: create an empty default profile and select it.
				profile = AndroidProfileStorageHandler.getInstance(context).createEmptySyncProfile("Default");
				AndroidProfileStorageHandler.getInstance(context).setSelectedProfile(profile);
			}

			Hashtable dataStoreItemList = profile.getDataStoreItemList();
			Enumeration pos = dataStoreItemList.elements();

			while (pos.hasMoreElements())
			{
				DataStoreItem dsi = (DataStoreItem) pos.nextElement();
				// A single active item of these types without writable external storage makes the
				// result false.
				if (dsi.getDataType() == SCLEngine.fImages || dsi.getDataType() == SCLEngine.fVideo
						|| dsi.getDataType() == SCLEngine.fAudio)
				{
					if (dsi.isActive())
					{
						if (!hasStorage())
							fine = false;
					}
				}
			}
		}

		Log.debug("Do we have storage access? " + fine);
		return fine;
	}



	/**
	 * Checks if the phone is currently used whilst being abroad (i.e. outside it's home country) 
	 * 
	 * @return true, if successful
	 */
	public static boolean isRoaming(Context context)
	{
		boolean result = false;
		
		// Check if we're on WiFi first (we're not roaming then)
		if (isWiFiConnected(context)) {
			Log.debug("Are we roaming? NO, using WiFi");
		} else {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (!tm.isNetworkRoaming()) {
				Log.debug("Are we roaming? NO");
			} else if (tm.getSimCountryIso().equals(tm.getNetworkCountryIso())) {
				Log.debug("Are we roaming? NO");
			} else if (tm.isNetworkRoaming()) {
				result = true;
				Log.debug("Are we roaming? YES");
			}
		}

		return result;
	}

	/**
	 * This method is checking if the battery is okay (enough energy) to start a sync session.
	 * 
	 * @param ctx the context
	 * @param profile the sync profile
	 * 
	 * @return true, if is battery okay
	 */
	public static boolean isBatteryOkay(Context ctx, SyncProfile profile)
	{
		// Start the battery watchdog service.
		boolean okay = true;
		Intent intent = new Intent(ctx, BatteryWatchdog.class);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startService(intent);
		// startService returns before the service runs, so the sticky battery state is read here.
		Intent battery = ctx.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null)
			BatteryWatchdog.batteryInfo.onReceive(ctx, battery);

		boolean batteryLowEnabled = RConf.isFeatureEnabled("LowBattery", true);

		if (batteryLowEnabled)
		{
			// Threshold in percent, 10 by default; a non-numeric value makes parseInt throw.
			String value = RConf.getFeatureValue("LowBattery", profile, "10");

			int val = 10;
			if (value != null)
				val = Integer.parseInt(value);

			Log.debug(BatteryWatchdog.percentage + " battery left..");
			Log.debug("Battery charging? - " + BatteryWatchdog.isCharging);
			Log.debug("Battery Level Threshold: " + val);

			// The comparison is strict: with a threshold of 10 and 10% left, sync is allowed only
			// while charging.
			if (BatteryWatchdog.percentage > val)
				Log.debug("Battery Level is okay for sync");
			else
			{
				Log.debug("Battery Level is too low for sync");
				if (BatteryWatchdog.isCharging == true)
					Log.debug("Battery Level is too low for sync but the device is charging. okay for next synchronization.");
				else
				{
					okay = false;
				}
			}
		}

		return okay;
	}

	/**
	 * Returns Android OS API level as an integer.
	 * 
	 * @return the api level
	 */
	public static int getApiLevel() {
		return new Integer(Build.VERSION.SDK).intValue();
	}

	/**
	 * Gets the imsi.
	 * 
	 * @param context the context
	 * 
	 * @return the imsi
	 */
	public static String getIMSI(Context context)
	{
		// Return the sim of the device.
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getSubscriberId can return null, and that null is returned as is.
		String imsi = mTelephonyMgr.getSubscriberId();

		Log.debug("DEVICE IMEI: " + imsi);

		return imsi;
	}

	/**
	 * Gets the carrier name (e.g. VODAFONE).
	 * 
	 * @param context the context
	 * @return the carrier name
	 */
	public static String getCarrier(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getNetworkOperatorName();
	}

	/**
	 * Gets the MSISDN,on android it is possible to retrieve the number from the device.
	 * 
	 * It is stored in the shared prefs if another value is set via setMSISDN.
	 * 
	 * @param context the context
	 * @param obtainFromPhoneAPI holder
	 * 
	 * @return the MSISDN
	 */
	public static String getMSISDN(Context context, BooleanHolder obtainFromPhoneAPI)
	{
		// A value stored through setMSISDN takes priority over the phone number;
		// obtainFromPhoneAPI is false in that case and true once the phone API has been queried.
		String result = "";
		SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		result = genPrefs.getString("msisdn", "");
		
		if (obtainFromPhoneAPI != null) {
			obtainFromPhoneAPI.value = false;
		}

		if (result != null)
		{
			result = result.trim();
			if (result.length() != 0)
				return result;
		}

		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		result = mTelephonyMgr.getLine1Number();

		if (obtainFromPhoneAPI != null) {
			obtainFromPhoneAPI.value = true;
		}
				
		if (result != null)
		{
			result = result.trim();
			if (result.length() != 0)
				return result;
		}

		// Reached only when both the stored value and the phone number are null or blank; that
		// value is stored and returned.
		setMSISDN(context, result);

		return result;
	}

	/**
	 * Sets the MSISDN in case it could not be obtained via an API.
	 * 
	 * @param context the context
	 * @param msisdn the msisdn
	 */
	public static void setMSISDN(Context context, String msisdn)
	{
		SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = genPrefs.edit();
		editor.putString("msisdn", msisdn);
		editor.commit();
	}
	
	public static void setCountryCode(Context context , String countryCode )
	{
		SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = genPrefs.edit();
		editor.putString("country_code", countryCode);
		editor.commit();		
	}
	
	public static String getCountryCode(Context context , SyncProfile profile) {
		String result = "";
		SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		// The stored code takes priority; otherwise the configured feature value is used, "" by
		// default.
		result = genPrefs.getString("country_code", "");

		if (result == null || result.trim().length() == 0) {
			// Not stored, so fall back to the configured feature value.
			result = RConf.getFeatureValue("TelephoneCountryCode", profile, "");
		}
		
		return result;
	}
	

	/**
	 * Sets the wi fi media, if the user has selected auto backup.
	 * 
	 * @param context the context
	 * @param value the value
	 */
	public static void setWiFiMedia(Context context, String value)
	{
		SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = genPrefs.edit();
		// null removes the key, so getWiFiMedia returns null again.
		if (value == null)
		{
			editor.remove("auto_backup_wifi");
		}
		else
		{
			editor.putString("auto_backup_wifi", value);
		}
		editor.commit();
	}

	/**
	 * Gets the wi fi media, if the user has selected auto backup.
	 * 
	 * @param context the context
	 * 
	 * @return the wi fi media
	 */
	public static String getWiFiMedia(Context context)
	{
		SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		return genPrefs.getString("auto_backup_wifi", null);
	}



	/**
	 * Checks whether the Calendar API is supported.
	 * 
	 * @return true, if is calendar api supported
	 */
	public static boolean isCalendarApiSupported() {
		boolean result = false;
		
		// Calendar API is only supported from Android 2.2
		if (getApiLevel() >= 8) {
			result = true;	
		}
		
		return result;
	}
	
}
