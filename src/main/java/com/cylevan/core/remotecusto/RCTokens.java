/*
 * Defines the string keys used to look up entries in the remote customization tables, and the
 * suffixes added to a feature or database ID to build composite keys. Code that holds those tables
 * matches its keys against these constants. For example, an ID "Contacts" plus SUFFIX_ENABLED
 * gives "Contacts.Enable". A static map, filled once when the class loads, turns the numeric
 * database IDs of SCLEngine into the database names used as key prefixes.
 */
package com.cylevan.core.remotecusto;

import com.cylevan.core.syncml.datatypes.SCLEngine;

import java.util.Hashtable;

/**
 * Holds only constants and one shared lookup table; nothing here is created per instance.
 */
public class RCTokens {

	// Version
	public final static String	VERSION_GRAPHICS	= "RemoteCustomizationGraphicsVersion";
	/**
	 * Keys for the graphics and document version entries of a customization document.
	 */
	public final static String	VERSION_DOCUMENT	= "RemoteCustomizationDocumentVersion";

	// URLs
	public final static String	CNS_URL				= "MediaSyncURL";
	/**
	 * Each URL constant is a key name, not a URL; the address itself is the value stored under
	 * that key.
	 */
	public final static String	PRICING_URL			= "PricingInfoURL";
	public final static String	SAML_URL			= "SAMLConsumerUrl";
	public final static String	REMOTE_CUSTO_URL	= "RemoteCustomizationURL";

	/**
	 * Suffixes start with a dot so that ID + suffix gives a dotted key, e.g. "Tasks" + ".Enable"
	 * gives "Tasks.Enable".
	 */
	public final static String	SUFFIX_ENABLED			= ".Enable";
	/**
	 * The interval names Daily, Weekly, Monthly and Hourly are plain words with no dot, so they
	 * serve as values or names rather than suffixes.
	 */
	public final static String	DAILY					= "Daily";
	public final static String	WEEKLY					= "Weekly";
	public final static String	MONTHLY					= "Monthly";
	public final static String	SUFFIX_CALLBACK			= ".Callback";
	public final static String	SUFFIX_DEFAULT_ENABLE	= ".DefaultEnable";
	/**
	 * The upper-case text "YES", as opposed to the suffixes and key names around it.
	 */
	public final static String	TOKEN_YES				= "YES";
	/**
	 * Used as a suffix even though its name lacks SUFFIX_: RemoteCustoHandler stores a DB's
	 * FileTypes under ID + ".FileTypes".
	 */
	public final static String	VALID_FILE_TYPES		= ".FileTypes";
	public final static String	DATE_FORMAT				= "DateFormat";
	public final static String	SETTINGS_SAVED_REMOTELY	= "SettingsSavedRemotely";
	/**
	 * RemoteCustoHandler adds this to a feature ID to key the text of that feature's Value
	 * element.
	 */
	public final static String	SUFFIX_VALUE			= ".Value";
	public final static String	HOURLY					= "Hourly";
	/**
	 * RemoteCustoHandler adds this to a DB ID to key the text of its ServerDB element.
	 */
	public final static String	SUFFIX_SERVERDB			= ".ServerDB";
	/**
	 * Keys for the chunk size settings: a start size bounded by a minimum and a maximum, plus the
	 * increment pattern and the point after which it applies.
	 */
	public final static String	CHUNK_INCREMENT_AFTER	= "ChunkIncrementAfter";
	public final static String	CHUNK_PATTERN			= "ChunkIncrementPattern";
	public final static String	START_CHUNK_SIZE		= "StartChunkSize";
	public final static String	MAX_CHUNK_SIZE			= "MaxChunkSize";
	public final static String	MIN_CHUNK_SIZE			= "MinChunkSize";
	/**
	 * Matches the key RemoteCustoHandler builds for a DB with ID "Images" and a DefaultPath
	 * element: "Images" + ".DefaultPath".
	 */
	public final static String	DEFAULT_PATH_IMGS		= "Images.DefaultPath";
	public final static String	DEFAULT_PATH_VIDS		= "Videos.DefaultPath";	

	//	Feature
	public final static String FEATURE_UPDATE_URL					= "AutoUpdate";
	/**
	 * These three constants hold the same string, so all of them read and write one table entry.
	 */
	public final static String	FEATURE_CONFIRMAUTOSYNC				= "ConfirmAutoSync";
	public final static String	FEATURE_CONFIRMAUTOSYNC_SWITCH		= "ConfirmAutoSync";
	public final static String	FEATURE_CONFIRM_SERVER_PUSH_SWITCH	= "ConfirmAutoSync";
	/**
	 * Dialog-scoped keys carry a "DlgSettings." prefix, unlike the bare feature keys near them.
	 */
	public final static String	FEATURE_DIRECTSYNC					= "DlgSettings.DirectOutboxSync";
	public final static String	FEATURE_MAX_OBJ_SIZE				= "MaxObjSize";
	public final static String	FEATURE_MAX_MSG_SIZE	= "MaxMsgSize";

	// Credentials
	public final static String	CREDENTIALS_URL			= "BaseURL";
	/**
	 * RemoteCustoHandler stores Credentials/Login and Credentials/Password under these two keys.
	 */
	public final static String	CREDENTIALS_LOGIN		= "Login";
	public final static String	CREDENTIALS_PASSWORD	= "Password";

	// Misc
	public final static String	CUSTOMER_NAME			= "Name";
	public final static String	SKIN_CHANGER_DEFAULT	= "Default";
	public final static String	SKIN_CHANGER_STATUS		= "Status";
	public final static String	SKIN_CHANGER_TITLE		= "Title";
	public final static String	SKIN_CHANGER_NAME		= "Name";
	public final static String	SKIN_CHANGER_URL		= "URL";
	public final static String	TNC_FEATURE_ACTIVATION	= "TermsAndConditions";

	//	settings SCREEN
	public final static String	SETTINGS_SCREEN_LOGIN				= "DlgSyncSettings.Login";
	public final static String	FEATURE_STATISTICS					= "Statistics";
	public final static String	FEATURE_RESTORE_ENABLED				= "AllowRestore";
	public final static String	FEATURE_SYNCONCHANGE_SWITCH			= "AutoSync";
	public final static String	FEATURE_REMIND_ME_OF_SYNC_SWITCH	= "RemindMeOfSync";
	public final static String	FEATURE_BATTERY_LOW_SWITCH			= "LowBattery";
	/**
	 * Two separate keys for roaming: one prefixed with "DlgSettings.", and the bare
	 * "SyncOnRoaming" switch.
	 */
	public final static String	FEATURE_SYNCONROAMING				= "DlgSettings.SyncOnRoaming";
	public final static String	FEATURE_SYNCONROAMING_SWITCH		= "SyncOnRoaming";
	
	//	Settings
	public final static String	VALUE_REMINDME_NO_OF_CHANGES	= "RemindMeNoOfChanges";
	public static final String	VALUE_REMINDME_TIMER_INTERVAL	= "RemindMeTimerInterval";
	public final static String	VALUE_MANUAL_TIMER_INTERVAL		= "ManualTimerInterval";
	public final static String	DATABASES_CONTACTS				= "Contacts";
	public final static String	DATABASES_APPOINTMENTS			= "Appointments";

	public final static String	DATABASES_TASKS			= "Tasks";
	public final static String	DATABASES_EMAILS		= "E-Mail";
	/**
	 * Precomputed database key + SUFFIX_ENABLED, the same strings the handler builds from DB IDs
	 * such as "E-Mail" + ".Enable".
	 */
	public final static String	DATABASES_CONTACTS_ENABLE = "Contacts.Enable";
	public final static String	DATABASES_APPOINTMENTS_ENABLE = "Appointments.Enable";
	public final static String	DATABASES_TASKS_ENABLE = "Tasks.Enable";
	public final static String	DATABASES_EMAIL_ENABLE = "E-Mail.Enable";

	/**
	 * Private because they are used only to fill DATABASE_IDS below; outside code reaches these
	 * names through that map.
	 */
	private final static String	DATABASES_AUDIO			= "Audios";
	private final static String	DATABASES_VIDEO			= "Videos";
	private final static String	DATABASES_IMAGES		= "Images";
	private final static String	DATABASES_BOOKMARKS		= "Bookmarks";

	// Menu
	public final static String	FEATURE_WELCOME_SCREEN				= "WelcomeScreen";
	public final static String	FEATURE_PASSWORD_REQUEST			= "AllowPasswordRequest";
	public final static String	FEATURE_RETRY_REQUEST				= "RetryRequest";
	public final static String	VALUE_SLOW_CONNECTION_NETWORK_THRESHOLD = "SlowConnectionNetworkThreshold";
	public final static String	FEATURE_WLAN_WARNING				= "WLanTest";
	public final static String	FEATURE_NON_DESTRUCTIVE_RESTORE		= "NonDestructiveRestore";
	public final static String	VALUE_CONTACT_PICTURE_RESIZING		= "ContactPictureResizing";
	public final static String	FEATURE_WIFI_AUTO_BACKUP			= "WifiAutoBackup";
	public final static String	FEATURE_RETRY_SYNC_TIMER			= "SyncAutoRetry";
	public final static String	FEATURE_NOTIFICATION_BAR_AUTOSYNC_WARNING = "AutoSyncWarning";
	public final static String	FEATURE_SCHEDULED_SYNC_DEFAULT_INTERVAL = "ScheduledSync";
	public final static String	VALUE_HELP_URL						= "HelpURL";
	public final static String	VALUE_MANUFACTURER					= "Manufacturer";
	public final static String	FEATURE_LARGE_SYNC_GPRS				= "AllowLargeGPRSSync";
	public final static String	FEATURE_USER_REGISTRATION			= "AllowUserRegistration";
	public final static String	FEATURE_TELEPHONE_COUNTRY_CODE		= "TelephoneCountryCode";
	public final static String	FEATURE_SEAMLESS_AUTHENTICATION		= "SeamlessAuthentication";
	public final static String	FEATURE_GENERIC_ACTION				= "AllowGenericAction";
	public final static String	FEATURE_CONVERGED_MEDIA_SYNC		= "ConvergedMediaSync";
	public final static String	FEATURE_MEDIA_RESTORE				= "MediaRestore";
	
	/**
	 * Keeps the "DlgSyncError." dialog prefix, so it names a dialog entry rather than a bare
	 * feature.
	 */
	public final static String	DLG_SYNC_ERROR_RESTART_SYNC			= "DlgSyncError.RestartSync";
	public final static String	FEATURE_HTTPS_LOGGING				= "HTTPSFailureLogging";
	public final static String	VALUE_NORMAL_CONNECTION_NETWORK_THRESHOLD = "NormalConnectionNetworkThreshold";
	public final static String	FEATURE_ACC_GROUP_BLACKLIST			= "ContactAccountGroupBlacklist";
	public final static String	UNWANTED_SYNC_GROUPS				= "UnwantedSyncGroups";
	public final static String	SYNC_UNGROUPED_INVISIBLE_CONTACTS	= "SyncUngroupedInvisibleContacts";
    public final static String  FEATURE_SELECTIVE_BACKUP            = "SelectiveBackup";
	public final static String	FEATURE_ALLOW_COS					= "AllowCOSChange";
	public final static String	FEATURE_MSISDN_AUTH_ONLY			= "MSISDNAuthOnly";
	public final static String	ACCOUNT_TYPES_BLACKLIST				= "AccountTypeBlackList";
	public final static String	ACCOUNT_TYPES_WHITELIST				= "AccountTypeWhiteList";

	// Statistics
	public final static String VALUE_STATISTICS_AUTH_TOKEN           = "StatisticsAuthToken";
	public final static String VALUE_STATISTICS_SITE_ID              = "StatisticsSiteID";
	public final static String VALUE_STATISTICS_ACTION_URL_PREFIX    = "StatisticsActionURLPrefix";
	public final static String VALUE_STATISTICS_MAX_BUFFER           = "StatisticsMaxBuffer";
	public final static String VALUE_STATISTICS_DISPATCH_INTERVAL    = "StatisticsDispatchInterval";
	public final static String VALUE_STATISTICS_MAX_CONNECTION_RETRY = "StatisticsMaxConnectionRetry";

	public final static String	FEATURE_CROSS_PROMOTIONAL	= "CrossPromotional";

	public final static String VALUE_SSOMANAGER_URL			= "SSOManagerURL";
	public final static String SAS_SERVER_NAME				= "SASServerName";
	
	// Loading dialog
	public final static String SETTINGS_SCREEN_LOADING_MSG 	= "DlgSyncSettings.LoadingDialogMsg";

	/**
	 * Maps the numeric database IDs to their database names.
	 */
	public final static Hashtable<Integer, String> DATABASE_IDS = new Hashtable<Integer, String>();
	static{
		// Integer.valueOf boxes each SCLEngine ID so it can be a Hashtable key; if two IDs were
		// equal, the later put would replace the earlier name.
		DATABASE_IDS.put(Integer.valueOf(SCLEngine.fContacts), DATABASES_CONTACTS);
		DATABASE_IDS.put(Integer.valueOf(SCLEngine.fAppointments), DATABASES_APPOINTMENTS);
		DATABASE_IDS.put(Integer.valueOf(SCLEngine.fTasks), DATABASES_TASKS);
		DATABASE_IDS.put(Integer.valueOf(SCLEngine.fImages), DATABASES_IMAGES);
		DATABASE_IDS.put(Integer.valueOf(SCLEngine.fVideo), DATABASES_VIDEO);
		DATABASE_IDS.put(Integer.valueOf(SCLEngine.fAudio), DATABASES_AUDIO);
		// Contacts, appointments, tasks, images, video, audio and bookmarks are mapped here;
		// E-Mail gets no numeric ID in this map.
		DATABASE_IDS.put(Integer.valueOf(SCLEngine.fBookmarks), DATABASES_BOOKMARKS);
	}
}
