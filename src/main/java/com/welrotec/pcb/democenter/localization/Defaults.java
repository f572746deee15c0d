/*
 * Holds the client's fixed default settings as static constants: feature switches paired with
 * default values, names of cross-reference, hash, history and per-data-type databases, MIME types,
 * size limits and pieces for building file names. Two mutable static paths and two methods that
 * read the system proxy sit among them. Nothing is instantiated; callers read the members
 * statically. Many numeric defaults are stored as Strings, so each reader must parse them.
 * PROXY_PORT asks AndroidEnvironmentHandler whether WiFi is connected before reporting a port.
 */
package com.welrotec.pcb.democenter.localization;

import android.content.Context;

import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;

/**
 * This class contains default values for the client settings.
 */

public class Defaults {
    
    
    /**
     * Not final and not initialized here, so this and FILE_ROOT hold null until some code assigns
     * them; any reader must cope with null or with a value set at runtime.
     */
    public static String IMAGE_SYNC_PATH;
    public static String FILE_ROOT;
    /**
     * An absolute path that ends in a slash, so a bare file name can be appended directly, e.g.
     * DEFAULT_PATH + "a.jpg".
     */
    public static final String DEFAULT_PATH = "/mnt/sdcard/DCIM/Camera/";
    public static final String SYNCML_LOGIN = "";
    public static final String SYNCML_PASSWORD = "";
   
    public static final String REMOTE_CUSTOMIZATION_URL = "";
    /**
     * Both suffixes start with a slash, so they are meant to follow a base URL that has no
     * trailing slash; joining one to a base that ends in "/" gives a double slash.
     */
    public static final String REMOTE_CUSTOMIZATION_SETIINGS_SUFFIX = "/settings_upd.oja";     // Suffix for remote customization settings files
    public static final String REMOTE_CUSTOMIZATION_CUSTOMERS_SUFFIX = "/customizations.oja";  // Suffix for remote customization CUSTOMER files
    /**
     * The folder name ends in a slash and the two file names below do not, so folder +
     * REMOTE_CUSTO_SETTINGS_FILE yields "o3sis/settings.xml".
     */
    public static final String O3SIS_REMOTE_CUSTO_FOLDER = "o3sis/";
    public static final String REMOTE_CUSTO_SETTINGS_FILE = "settings.xml";
    public static final String REMOTE_CUSTO_CUSTOMERS_FILE = "customers.xml";
    
    // Possible values:
    // true: only first sync action enabled is done automatically
    // false: all sync actions enabled are done automatically
    public static final boolean FIRST_SYNC_PIM_ONLY = true;
    
    /**
     * Ports are kept as Strings, so any code that opens a socket with them has to parse them to
     * int first.
     */
    public static final String O3SIS_SMS_SEAMLESS_AUTH_PORT = "2013";
    public static final String O3SIS_SMS_SAS_PORT = "2009";
         
    public static final boolean FEATURE_WLAN_WARNING = true;
    public static final boolean FEATURE_MSISDN_AUTH_ONLY = false;
    
    /**
     * Path of the auto update page
     */
    public static final String AUTO_UPDATE_URL = "/syncml_client/android/o3sis_androidsyncml_updatepackages.html";
   
    
    /**
     * Passes through android.net.Proxy.getDefaultHost, which returns null when no default proxy is
     * set, so callers must handle a null host.
     */
    public static String PROXY_HOST()   
    {
        return android.net.Proxy.getDefaultHost();
    }

    /**
     * Returns -1 (no proxy port) while connected via WiFi.
     */
    public static int PROXY_PORT(Context context)   
    {
        // WiFi is checked first so that any default proxy port the system reports is ignored on
        // WiFi. PROXY_HOST does no such check, so on WiFi a caller can see a non-null host with
        // port -1 and should treat -1 as "no proxy".
        if (AndroidEnvironmentHandler.isWiFiConnected(context) == true)
        {
            return -1;
        }
	
        // getDefaultPort itself returns -1 when no default proxy is configured, so -1 means "no
        // proxy" on both paths of this method.
        return android.net.Proxy.getDefaultPort();
    }
    
    
    /**
     * Relative paths that begin with a slash; they are appended to a server address rather than
     * used as complete URLs.
     */
    public static final String DEFAULT_HELP_URL = "/syncml_client/android/";
    public static final String DEFAULT_HELP_FILE = "/help.html";
    
    /**
     * A two-letter ISO 639-1 language code, used as the fallback when no other language is chosen.
     */
    public static final String DEFAULT_LANGUAGE = "en";
   
    
    /**
     * Cross reference database names
     */
    public static final String CROSS_REFERENCE_DB_CONTACTS = "SyncXRefCon";
    /**
     * Each synced data type has its own cross-reference store name, so contacts, appointments and
     * tasks never share mappings.
     */
    public static final String CROSS_REFERENCE_DB_APPOINTMENTS = "SyncXRefApp";
    public static final String CROSS_REFERENCE_DB_TASKS = "SyncXRefTas";
    public static final String HASHDB_CONTACTS = "contactHashDB";
        
    /**
     * History database names
     */
    public static final String HISTORY_CONTACT = "contact_history";
    public static final String HISTORY_TASK = "task_history";
    public static final String HISTORY_APP = "app_history";
    /**
     * Storage names for the sync profile and for remote customization data; renaming either one
     * leaves previously saved data under the old name.
     */
    public static final String SYNCPROFILE_STORAGE = "O3SISSyncProfile";
    public static final String REMOTE_CUSTOMIZATION_STORAGE = "remoteCustomizationStore";
    

    /**
     * DeviceInfo
     */
    public static final String SOFTWARE_VENDOR = "O3SIS";
    public static final String FEATURE_MANUFACTURER = "O3SIS - Android2";
    public static final String CLIENT_MODEL = "SyncML Client - Android";
    public static final String SAS_SERVER_NAME = "O3SIS SyncML Server";
    
    /**
     * WLAN
     */
    public static final String FEATURE_WLAN_WARNING_DEFAULT_VALUE = "4000000";
    
    
    /**
     * FEATURE ALLOW COS
     */
    public static final boolean  FEATURE_ALLOW_COS= false;
    /**
     * Each FEATURE_X boolean has a matching FEATURE_X_VALUE String with the same prefix; the pair
     * has to be changed together when a feature is configured.
     */
    public static final String FEATURE_ALLOW_COS_VALUE= "http://www.vendor.example";
    
    
    /**
     * GENERIC ACTION
     */
    public static final boolean  FEATURE_GENERIC_ACTION= false;
    public static final String FEATURE_GENERIC_ACTION_VALUE= "http://www.vendor.example";
    
    /**
     * FEATURE USER REGISTRATION
     */
    public static final boolean  FEATURE_USER_REGISTRATION= false;
    public static final String FEATURE_USER_REGISTRATION_VALUE= "http://www.vendor.example";
    
    /**
     * FEATURE SPLASH SETUP
     */
    public static final boolean  FEATURE_SPLASH_SETUP= true;
    public static final String FEATURE_SPLASH_SETUP_VALUE= "http://splash.provider.example/index.xhtml";
    
    /**
     * FEATURE TELEPHONE COUTRY CODE
     */
    public static final boolean  FEATURE_TELEPHONE_COUNTRY_CODE= true;
    public static final String FEATURE_TELEPHONE_COUNTRY_CODE_VALUE= "";
    
    
    /**
     * FEATURE CROSS_PROMOTIONAL
     */
    public static final boolean  FEATURE_CROSS_PROMOTIONAL_DEFAULT= true;
    public static final String FEATURE_CROSS_PROMOTIONAL_VALUE= "com.welrotec.pcb.democenter";
    
    /**
     * FEATURE FORCED_SYNC
     */
    public static final boolean  FEATURE_FORCED_SYNC= true;
    /**
     * Numeric default kept as a String, like most numeric defaults in this class; readers must
     * parse it and handle a NumberFormatException.
     */
    public static final String FEATURE_FORCED_SYNC_VALUE= "5";
    /**
     * FEATURE LARGE SYNC
     */
    public static final boolean  FEATURE_LARGE_SYNC_GPRS= false;
    
    /**
     * FEATURE RESTORE
     */
    public static final boolean FEATURE_RESTORE= true;
    public static final boolean FEATURE_RESTORE_ENABLED=true;
   
    
    /**
     * SYNC STATUS
     */
    public static final String FEATURE_MANUAL_TIMER_INTERVAL = "30";
    /**
     * Interval and count defaults are Strings holding whole numbers, so they parse with
     * Integer.parseInt, e.g. "7" gives 7.
     */
    public static final String FEATURE_REMINDME_TIMER_INTERVAL = "7";
    public static final String FEATURE_REMINDME_NO_OF_CHANGES = "15";
    
    /**
     * IP-PUSH
     */
    public static final boolean IP_PUSH_DEFAULT_VALUE = false;
    /**
     * Both IP-push defaults are Strings of digits, and "0" is a valid value that parsing has to
     * accept.
     */
    public static final String IP_PUSH_DEFAULT_FREQUENCY = "200";
    public static final String IP_PUSH_DEFAULT_SAN_HOLD_TIME = "0";
    
    /**
     * SPLASH SCREEN
     */
    public static final boolean FEATURE_SPLASH_ACCEPT = true;
    public static final boolean FEATURE_SPLASH_ACCEPT_DEFAULT_ENABLED = false;
    public static final boolean FEATURE_SPLASH_INFO = true;
    
    /**
     * IDLE TIME
     */
    public static final boolean FEATURE_IDLE_TIME_SWITCH = true;
    /**
     * A start-end range written as HH:mm-HH:mm; a parser splits on '-' first and then on ':', so
     * "16:00-17:00" gives 16,00 and 17,00.
     */
    public static final String FEATURE_IDLE_TIME_VALUE = "16:00-17:00";
    
    
    /**
      * TNC
      */
    public static final boolean TNC_FEATURE_ACTIVATION = true; 
    public static final boolean TNC_FEATURE_IMG_HEADER = true; 
    public static final boolean TNC_FEATURE_TEXT_HEADER = false;
    public static final boolean TNC_FEATURE_DEFAULT_CHECKED =false;
    
    /**
     * REMIND_ME_OF_SYNC
     */
    public static final boolean REMIND_ME_OF_SYNC_SWITCH = false;
    /**
     * Each _SWITCH flag is separate from its _DEFAULT_VALUE; here the switch is false while the
     * default value is true, so the two must not be read as the same setting.
     */
    public static final boolean REMIND_ME_OF_SYNC_DEFAULT_VALUE = true;
    
    /**
     * SYNC_ON_CHANGE
     */
    public static final boolean SYNC_ON_CHANGE_SWITCH = true;
    public static final boolean SYNC_ON_CHANGE_DEFAULT_VALUE = false;
   
    /**
     * SYNC_ON_ROAMING
     */
    public static final boolean SYNC_ON_ROAMING_SWITCH = true;
    public static final boolean SYNC_ON_ROAMING_DEFAULT_VALUE = true;
    
  
    /**
     * SCHEDULED_SYNC
     */
    public static final boolean SCHEDULED_SYNC_SWITCH = true;
    public static final boolean SCHEDULED_SYNC_DEFAULT_VALUE = false;
    /**
     * A text token rather than a number, so code must compare it as a String, e.g. with
     * equals("Hourly").
     */
    public static final String SCHEDULED_SYNC_DEFAULT_INTERVAL = "Hourly";
    
     
    /**
     * RESTORE
     */
    public static final boolean RESTORE_SWITCH = true;
    
    /**
     * SKIN_CHANGE
     */
    public static final boolean SKIN_CHANGE_SWITCH = true;
    
    /**
     * CUSTOM_SERVER_SETTINGS
     */
    public static final boolean CUSTOM_SERVER_SETTINGS_SWITCH = true;
    public static final boolean ENABLE_CUSTOM_SERVER_SETTINGS = true;
    public static final boolean ENABLE_CUSTOM_APN_SETTINGS = false;
    public static final String APN_SETTINGS = "";
   
    
    /**
     * BATTERY_LOW
     */
    public static final boolean BATTERY_LOW_SWITCH = true;
    /**
     * A digit String like the other numeric defaults; parse it before comparing it with a numeric
     * battery level.
     */
    public static final String BATTERY_LOW_DEFAULT_VALUE = "10";
    
    /**
     * BATTERY_LOW_WARNING
     */
    public static final boolean BATTERY_LOW_WARNING_SWITCH = true;
    
    
    /**
     * DIRECT_OUTBOX_SYNC
     */
    public static final boolean DIRECT_OUTBOX_SYNC_DEFAULT_VALUE = false;
    
    /**
     *     media content provider
     */
    public static final String VALID_IMAGE_SYNC_FILETYPES = ".jpg;.png;.jpeg;.gif;.bmp";
    /**
     * Extensions are separated by semicolons, have a leading dot and are lower-case. This list
     * ends with a semicolon, and String.split(";") drops trailing empty strings, so it still
     * yields four entries with no empty one.
     */
    public static final String VALID_AUDIO_SYNC_FILETYPES = ".mp3;.wav;.mid;.ogg;";
    /**
     * Matching a name such as "CLIP.MP4" against these lower-case entries needs the name
     * lower-cased first, because String comparisons are case-sensitive.
     */
    public static final String VALID_VIDEO_SYNC_FILETYPES = ".avi;.3gp;.3g2;.mp4;.mov;.wmv;.mpg;.mpeg";

    /**
     *     name of the database of missing images
     */
    public static final String MISSING_IMAGES_DB_NAME      = "missingImages";

    /**
     *     media content provider
     */
    public static final String IMAGE_FORMAT_PNG            = ".png";
    public static final String IMAGE_FORMAT_JPG            = ".jpg";

    /**
     * Includes the leading dot, so appending it to a file name gives e.g. "a.jpg.old".
     */
    public static final String OLD_IMAGE_FORMAT_POSTFIX            = ".old";

    /**
     *    group names excluded from sync
    */
    public static final String UNWANTED_SYNC_GROUPS = "facebook,twitter,flickr,myspace,tuenti";
    
    /**
     *      whether contact pictures are resized
     **/
    public static final boolean FEATURE_CONTACT_PICTURE_RESIZING = false;
    
    /**
     * Limits are kept as digit Strings and have to be parsed to int before they can cap a list.
     */
    public static final String LAUNCHER_APP_MAX_PROPOSALS  = "5";
   
    public static final String LAUNCHER_APP_IMAGES_MAX     = "7";
    public static final String LAUNCHER_APP_VIDEOS_MAX     = "7";
    
    public static final String LAUNCHER_APP_CONTACTS_MAX   = "5";

    
    /**
     * Each media type has three stores: a server database name, a client database name and a hash
     * store name, and each name is distinct.
     */
    public static final String VIDEO_SERVER_DB             = "videobin";
    public static final String IMAGES_SERVER_DB            = "imagebin";
    public static final String AUDIO_SERVER_DB             = "audiobin";
    
    public static final String VIDEO_CLIENT_DB             = "cli_video";
    public static final String IMAGES_CLIENT_DB            = "cli_images";
    public static final String AUDIO_CLIENT_DB             = "cli_audio";
    
    public static final String VIDEO_OLD_HASHES            = "videoHashDB";
    public static final String IMAGES_OLD_HASHES           = "imageHashDB";
    public static final String AUDIO_OLD_HASHES            = "audioHashDB";
   
    /**
     * All three media types share the same generic MIME type, so the MIME type alone cannot tell
     * video, image and audio items apart.
     */
    public static final String VIDEO_MIME_TYPE             = "application/octet-stream";
    public static final String IMAGES_MIME_TYPE            = "application/octet-stream";
    public static final String AUDIO_MIME_TYPE             = "application/octet-stream";
    
    /**
     * Plain int values. The normal threshold (25000) is five times the slow one (5000), so a value
     * between them falls in neither category unless a caller's own comparisons define one.
     */
    public static final int NORMAL_CONNECTION_NETWORK_THRESHOLD  = 25000;
    public static final int SLOW_CONNECTION_NETWORK_THRESHOLD    = 5000;
    public static final int MAX_MESSAGE_SIZE                     = 500000;
    /**
     * 104857600 equals 100 * 1024 * 1024 and fits in an int, but multiplying it by 21 in int
     * arithmetic (2202009600) passes Integer.MAX_VALUE and overflows, so widen it to long before
     * scaling it.
     */
    public static final int MAX_OBJECT_SIZE                      = 104857600;//100MB
    /**
     * 51200 equals 50 * 1024.
     */
    public static final int MAX_CONTACT_IMAGE_SIZE               = 51200;   //50KB
    public static final int MAX_SYNC_ITEM_AMOUNT                 = 50;

    
    public static final boolean FEATURE_PASSWORD_REQUEST      =  false;
    public static final boolean FEATURE_SEAMLESS_AUTHENTICATION = true;
    
    public static final boolean FEATURE_WIFI_AUTO_BACKUP = false;
    
    public static final boolean SETTINGS_SAVED_REMOTELY = false;
    
    public static final boolean FEATURE_CONFIRM_SERVER_PUSH_SWITCH = false;
    public static final boolean FEATURE_CONFIRM_SERVER_PUSH_VALUE = false;
    
    /**
     * Computed once when the class is initialized. String.hashCode is defined by the language, so
     * the value is the same on every run and on every device; a negative hash becomes eight hex
     * digits in two's complement.
     */
    public static final String FALLBACK_IMEI = Integer.toHexString(SOFTWARE_VENDOR.hashCode()) ;
    /**
     * Separate parts for building file names: extensions with a leading dot, role words and "_" as
     * the delimiter. Joined as FILE_CLIENT, FILE_DELIM, a name and FILE_BIN, they would give
     * "client_x.bin".
     */
    public static final String FILE_BIN = ".bin";
    public static final String FILE_XML = ".xml";
    public static final String FILE_CLIENT = "client";
    public static final String FILE_SERVER = "server";
    public static final String FILE_DELIM = "_";
    /**
     * 24 * 60 * 60 * 1000 = 86400000. The L suffix keeps the value a long, so adding it to
     * System.currentTimeMillis cannot overflow int.
     */
    public static final long ONE_DAY_MILIS = 86400000L;
    
    /**
     * A page name with no leading slash, so it has to be joined to a base path that already ends
     * in a slash.
     */
    public static final String SNCGW_OWN_VCARD_URL = "sn_prefs_vcard_image_get.osp";
    
    /**
     * Server-side database names for each PIM data type. The client-side names below pair with
     * them by type, not by a fixed prefix rule, because the bookmark client name has no
     * underscore.
     */
    public static final String MAIL_SERVER_DB             = "mail";
    public static final String CONTACT_SERVER_DB           = "contacts";
    public static final String APPOINTMENT_SERVER_DB       = "appointments";
    public static final String TASK_SERVER_DB              = "tasks";
    public static final String SMS_SERVER_DB               = "sms";
    public static final String BOOKMARKS_SERVER_DB         = "bookmark_bin";


    public static final String MAIL_CLIENT_DB             = "cli_mail";
    public static final String CONTACT_CLIENT_DB          = "cli_contacts";
    public static final String APPOINTMENT_CLIENT_DB      = "cli_appointments";
    public static final String TASK_CLIENT_DB             = "cli_tasks";
    public static final String SMS_CLIENT_DB              = "cli_sms";
    public static final String BOOKMARK_CLIENT_DB         = "clibookmarks";

    /**
     * Contacts keep both old and new hash stores, while appointments, tasks and bookmarks have
     * only an old one.
     */
    public static final String CONTACTS_OLD_HASHES         = "con_old_hash";
    public static final String CONTACTS_NEW_HASHES         = "con_new_hash";
    public static final String APPOINTMENTS_OLD_HASHES     = "appHashDB";                                         // APPOINTMENTS
    public static final String TASKS_OLD_HASHES            = "tasHashDB";                                         // TASKS
    public static final String BOOKMARK_OLD_HASHES = "bookmarkOldHashes";

    public static final String MAIL_MIME_TYPE              = "application/vnd.omads-email+xml";
    public static final String MAIL_FOLDER_MIME_TYPE       = "application/vnd.omads-folder+xml";
    public static final String CONTACT_MIME_TYPE           = "text/x-vcard";
    public static final String APPOINTMENT_MIME_TYPE       = "text/x-vcalendar";
    /**
     * Appointments and tasks share "text/x-vcalendar", so an item's type has to come from the
     * database it belongs to, not from its MIME type.
     */
    public static final String TASK_MIME_TYPE              = "text/x-vcalendar";
    public static final String SMS_MIME_TYPE               = "text/plain";
    public static final String BOOKMARK_MIME_TYPE          = "application/octet-stream";
    
    
    /**
     * number of retries in case of repeated sending
     */
    public static final int REQUEST_RETRIES = 1;
    

    /**
     * A comma-separated list compared as text. "NULL" is a literal token in the list, not Java
     * null, so it matches only an account type string that equals "NULL".
     */
    public static final String ACCOUNT_TYPES_WHITELIST = "vnd.sec.contact.phone,NULL,com.motorola.blur.contacts.UNCONNECTED_ACCOUNT,DeviceOnly";
    public static final String ACCOUNT_TYPES_BLACKLIST = "roadsync";
    
    /**
     * <ul>
     * <li>with SYNC_UNGROUPED_INVISIBLE_CONTACTS = false to exclude all invisible contacts without group
     * <li>with SYNC_UNGROUPED_INVISIBLE_CONTACTS = true to include all invisible contacts without group
     * </ul>
     */
    public static final boolean SYNC_UNGROUPED_INVISIBLE_CONTACTS = false;
    
    
    /**
     * Autoretry timer
     */
    public static final int AUTO_RETRY_TIMER = 60;
    
    /**
     * These arrays are null rather than empty, so reading length or looping over them without a
     * null check throws NullPointerException.
     */
    public static final int[] UNSUPPORTED_FIELDS_CONTACTS = null;
    public static final int[] UNSUPPORTED_FIELDS_EVENTS = null;
    public static final int[] UNSUPPORTED_FIELDS_TODOS = null;
}
