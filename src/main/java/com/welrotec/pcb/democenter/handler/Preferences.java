/*
 * Holds the shared-preference file names and key strings used across the app, so readers and
 * writers of a value agree on one spelling. PREFS_LAUNCHER is the file SMSBroadcastReceiver reads
 * HAS_SUBSCRIBED from.
 */
package com.welrotec.pcb.democenter.handler;

public class Preferences {

	public final static String LAST_CHANGE = "lastChange";
	public final static String FIRST_SYNC = "firstSync";
	public static final String EXISTING_MEDIA_DETECTED = "existing_media_detected";
	public final static String LAST_TIME_NOTIFICATION = "lastNotification";
	public final static String SIM_IMSI="sim_imsi";
	
	public final static String INSTALLATION_ID = "inst_id";
	public final static String LOGGED_IN_USER = "logged_in_user";
	
	// item tags
	public final static String PREF_AUTH = "auth";
	public final static String PREF_AUTH_REQ_ID = "auth_req_id";
	public final static String PREF_AUTH_KEY = "auth_key";
	public final static String PREF_AUTO_BACKUP_WIFI = "auto_backup_wifi";
	public final static String PREF_COUNTRY_CODE = "country_code";
	public final static String PREF_MSISDN = "msisdn";
	
	/**
	 * Names of preference files, passed to getSharedPreferences, as opposed to the keys stored
	 * inside them.
	 */
	public final static String PREFS_LAUNCHER = "O3SISLauncherPrefs";
	public final static String PREFS_GENERAL = "O3SISPrefs";
	
	public final static String AMOUNT_OF_PROPOSALS = "amountofprop";
	public final static String SHOW_AGAIN = "doshowagain";
	public final static String HAS_VERSION = "hasversion";    
	public final static String HAS_SUBSCRIBED = "hassub";
	
	/**
	 * Keys for change records per data type: contacts, images, video and appointments.
	 */
	public final static String CHANGES_CONTACTS = "conchanges";
	public static final String CHANGES_IMAGES = "imgchanges";
	public static final String CHANGES_VIDEO = "vidchanges";
	public static final String CHANGES_APPOINTMENTS = "apptchanges";
	
	public static final String SELECT_MEDIA_SHOWN = "select_media_shown";	
	public final static String HTTPS_CONN_BEFORE = "had_https_conn";
	public final static String HTTPS_SID = "https_sid";	
}
