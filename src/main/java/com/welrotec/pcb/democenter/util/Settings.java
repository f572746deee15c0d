/*
 * String constants used as settings keys: the local account type, the account priority list, data
 * group names, sync-related flags and limits, and settings version tags. Nothing in this class
 * reads them, so their meaning comes from the code that looks them up.
 */
package com.welrotec.pcb.democenter.util;

public class Settings {
	
	/* LOCAL ACCOUNT INFORMATION */
	public final static String LOCAL_ACCOUNT = "LocalAccountType";
	
    /* ACCOUNT PRIORITY LIST: ordered list of account types according to priority */
    public final static String ACC_PRIORITY_LIST = "AccountPriorityList";

    /* Data groups */
	public final static String VIDEO    = "Videos";
    public final static String AUDIO    = "Audios";
    public final static String IMAGES   = "Images";
    public final static String CONTACTS = "Contacts";
    public final static String CALENDAR = "Calendar";
    public final static String MESSAGES = "Messages";
    public final static String APPOINTMENTS = "Appointments";
    public final static String TASKS        = "Tasks";
    public final static String BOOKMARKS    = "Bookmarks";
    public final static String NOTES        = "Notes";
    /**
     * These keys name sync behaviour and limits rather than data groups.
     */
    public final static String BACKGROUND_SYNC = "BackgroundSync";
    public final static String AUTOSYNC        = "AutoSync";
    public final static String SYNCML_MAX_OBJ_SIZE = "SyncMLMaxObjSize";
    public final static String NDR_FLAG = "NDR-FLAG";
        
    /* SETTINGS VERSIONS */
    public static final String SETTINGS_VERSION_0 = "version0";
    /**
     * Version tags are separate String values, so compare them with equals rather than ==.
     */
    public static final String SETTINGS_VERSION_1 = "version1";
    public static final String SETTINGS_VERSION_2 = "version2";
}
