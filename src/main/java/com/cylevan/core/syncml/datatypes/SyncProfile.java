package com.cylevan.core.syncml.datatypes;

import android.content.Context;

import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;

import java.util.Date;
import java.util.Hashtable;

/**
 * This interface define the available values of a sync profile.
 */
public interface SyncProfile {
    
    /**
     * Defines all the constants on the SyncProfile
     */
    //DEFAULT PROFILE NAME
    public static final String
    DEFAULT_PROFILE_NAME = "Default";
    
    // sync type
    /**
     * @mobile
     */
    public static final int 
    SYNC_TYPE_UNDEFINED = 0;            // not defined
    /**
     * These profile sync-type codes 0 to 4 are separate from SCLEngine's protocol sync types 200
     * to 205 and must not be mixed with them.
     */
    public static final int
    SYNC_TYPE_AUTOMATIC = 1;            // Auto sync
    public static final int
    SYNC_TYPE_REMINDME = 2;             // RemindMe sync
    public static final int
    SYNC_TYPE_MANUAL = 3;               // Manual sync
    /**
     * The getSyncType and setSyncType docs list only four values. This code is a fifth in the same
     * range.
     */
    public static final int 
    SYNC_TYPE_SAS = 4;                  // Slow-Sync-After-Sync
    
    //Scheduled Sync Type
    public static final int
    SCHEDULED_SYNC_TYPE_HOURLY = 0;
    /**
     * The scheduled codes 0 to 3 reuse the numbers of the sync-type codes above, so a value alone
     * does not say which set it belongs to.
     */
    public static final int
    SCHEDULED_SYNC_TYPE_DAILY = 1;
    public static final int
    SCHEDULED_SYNC_TYPE_WEEKLY = 2;
    public static final int
    SCHEDULED_SYNC_TYPE_MONTHLY = 3;    
    
    
    /**
     * DEFAULT_PROFILE_NAME above is the name constant declared for this.
     */
    String getProfileName();
    void  setProfileName(String profileName);
    
    
    /**
     * Return the message backup setting.
     * 
     * @return the message backup setting
     */
    int getMessageBackup();
    
    /**
     * Set the message backup setting.
     * 
     * @param pmessageBackup
     *            the message backup setting
     */
    void  setMessageBackup(int pmessageBackup);
    
    /**
     * Return the NDR setting flag. To reset the flag, use setNDRFlag(0);
     * 
     * @return the NDR flag
     */
    int getNDRFlag();
    
    /**
     * Set the NDR setting flag. To reset this flag, simply pass a zero.
     * 
     * @param pndrFlag
     *            the NDR flag
     */
    void  setNDRFlag(int pndrFlag);
    
    /**
     * @mobile
     * @return
     */
    String getIPPushToken();
    
    /**
     * @mobile
     * @return
     */
    String getIPPushLastReturnCode();
    
    /**
     * @mobile
     * @return
     */
    String getIPPushSanHoldTime();
    
    /**
     * @mobile
     * @return
     */
    String getIPPushFrequency();
    
    /**
     * @mobile
     * @param token
     */
    void setIPPushToken(String token);
    
    /**
     * @mobile
     * @param returnCode
     */
    void setIPPushLastReturnCode(String returnCode);
    
    /**
     * @mobile
     * @param sanHoldTime
     */
    void  setIPPushSanHoldTime(String sanHoldTime);
    
    /**
     * @mobile
     * @param pushFrequency
     */
    void  setIPPushFrequency(String pushFrequency);
    
    /**
     * Return the currently selected synchronisation type.
     * 
     * @return AUTOMATIC, REMINDME, MANUAL or NOT_DEFINED
     */
    int getSyncType();
    
    /**
     * Set the synchronisation type.
     * 
     * @param psyncType
     *            AUTOMATIC, REMINDME, MANUAL or NOT_DEFINED
     */
    void  setSyncType(int psyncType);
    
    /**
     * Return the available dataStores of the profile.
     * 
     * @return Table with all available data stores.
     */
    Hashtable getDataStoreItemList();
    
    /**
     * Set the dataStoreItemTable.
     * 
     * @param plist
     *            Table with all available data stores
     */
    void  setDataStoreItemList(Hashtable plist);
    
    /**
     * Return the accounts priorities of the profile.
     * 
     * @return Table with the accounts priorities.
     */
    Hashtable<String, Integer> getAccountsPriorities();
    
    /**
     * Set the accountsPriorities. This string represents how the accounts
     * priorities will be handled.
     * 
     * @param plist
     *            the accounts priorities
     */
    void  setAccountsPriorities(String plist);
    
    /**
     * @return String The file path of the All Contacts Folder in the OMA-DS
     *         server.
     */
    String getContactServerDBName();
    
    /**
     * @param pcontactServerDBName
     *            The file path of the All Contacts Folder in the OMA-DS server.
     */
    void setContactServerDBName(String pcontactServerDBName);
    
    /**
     * @return String The file path of the All imgaes group in the OMA-DS
     *         server.
     */
    String getImageServerDBName();
    
    /**
     * @param pimageServerDBName
     *            The file path of the All imgaes group in the OMA-DS server.
     */
    void setImageServerDBName(String pimageServerDBName);
    
    /**
     * @return String The file path of the All audio files in the OMA-DS server.
     */
    String getAudioServerDBName();
    
    /**
     * @param paudioServerDBName
     *            The file path of the All audio files in the OMA-DS server.
     */
    void setAudioServerDBName(String paudioServerDBName);
    
    /**
     * @return String The file path of the All videos in the OMA-DS server.
     */
    String getVideoServerDBName();
    
    /**
     * @param pvideoServerDBName
     *            The file path of the All videos in the OMA-DS server.
     */
    void setVideoServerDBName(String pvideoServerDBName);
    
    /**
     * 
     * @return String The file path of the All Appointment DB in the OMA-DS
     *         server
     */
    String getAppointmentServerDBName();
    
    /**
     * 
     * @param pappointmentServerDBName
     *            The value of the All Appointment DB in the OMA-DS server
     */
    void setAppointmentServerDBName(String pappointmentServerDBName);
    
         /**
          * 
          * @return String The file path of the All EMail DB in the OMA-DS
          *         server
          */
         String getEMailServerDBName();
    
         /**
          * 
          * @param peMailServerDBName
          *            The value of the All EMail DB in the OMA-DS server
          */
         void setEMailServerDBName(String peMailServerDBName);
    
    /**
     * 
     * @return String The file path of the All Task DB in the OMA-DS server
     */
    String getTaskServerDBName();
    
    /**
     * 
     * @param ptaskServerDBName
     *            The value of the All Task DB in the OMA-DS server
     */
    void setTaskServerDBName(String ptaskServerDBName);
    
    /**
     * 
     * @return String The file path of the All Bookmarks DB in the OMA-DS server
     */
    String getBookmarksServerDBName();
    
    /**
     * 
     * @param pbookmarksServerDBName
     *            The value of the All Bookmarks DB in the OMA-DS server
     */
    void setBookmarksServerDBName(String pbookmarksServerDBName);
    
    /**
     * Return the login name used for authentication.
     * 
     * @return String with the login name
     */
    String getLogin();
    
    /**
     * Set the login name used for authentication.
     * 
     * @param plogin
     *            login name
     */
    void  setLogin(String plogin);
    
    /**
     * Return the password used for authentication.
     * 
     * @return String with the password
     */
    String getPassword();
    
    /**
     * Set the password used for authentication.
     * 
     * @param ppassword
     *            password for authentication
     */
    void  setPassword(String ppassword);
    
    /**
     * Get the SyncMLURL
     * 
     * @return String with the SyncML URL
     */
    String getSyncMLURL();
    
    /**
     * Set the SyncML URL
     * 
     * @param psysnMlURL
     *            the SyncML URL
     */
    void  setSyncMLURL(String psysnMlURL);
    
    /**
     * Return the SSO sessionID
     * 
     * @param context
     * @return sessionID the current SSO sessionID
     */
    String getSSOSessionID(Context context);
    
    /**
     * Return the next sessionID
     * 
     * @return sessionID the currennt next sessionID
     */
    String getNextSessionID();
    
    /**
     * Set the SSO sessionID
     * 
     * @param context
     * @param value
     *            sessionID
     */
    void  setSSOSessionID(Context context, String value);
    
    /**
     * Set the sessionID from sync
     */
    void  setSessionID(String value);
    
    /**
     * Get the sessionID from sync
     * 
     * @return sessionID
     */
    String getSessionID();
    
    /**
     * Indicate if the password should be saved if it changes.
     * 
     * @return boolean
     */
    boolean isSavePassword();
    
    /**
     * Set whether the password should be saved.
     * 
     * @param psavePassword
     *            false if the password change for the profile should not be
     *            saved
     */
    void  setSavePassword(boolean psavePassword);
    
    /**
     * Set the refresh flag, which indicate that a manual refresh should performed.
     * 
     * @param refresh refresh flag to be set
     */
    void  setRefresh(boolean refresh);
    
    /**
     * Return the refresh flag, which indicate if a manual refresh should performed.
     * 
     * @return true if a refresh should be performed.
     */
    boolean isRefresh();
    
    /**
     * Returns the maximum object size the client can handle.
     * 
     * @return The maximum size in bytes.
     */
    int getMaxObjSize();
    
    /**
     * Set the maximum object size the client can handle.
     * 
     * @param pmaxObjSize
     *            Maximum object size
     */
    void setMaxObjSize(String pmaxObjSize);
    
    /**
     * Store the session data for current synchronisation.
     * 
     * @param pkey
     *            String entry for the object
     * @param pvalue
     *            Object to store
     */
    void  setConfigValue(String pkey, Object pvalue);
    
    /**
     * Returns the items value. Remove all items that no longer needed from the
     * local storage with removeConfigValue(key);
     * 
     * @param pkey
     *            key to one item (value)
     * @return The item object with that key
     * @see removeConfigValue
     */
    Object getConfigValue(String pkey);
    
    /**
     * Removes the stored value with that key.
     * 
     * @param pkey
     *            The key to the item value.
     */
    void  removeConfigValue(String pkey);
    
    /**
     * Indicates whether connect should be established in case of roaming.
     * 
     * @return <b>true</b> if connect should be established, <b>false</b>
     *         otherwise
     */
    boolean isSyncOnRoamingEnabled();
    
    /**
     * Defines if connection should be established also in case of roaming.
     * 
     * @param psyncOnRoamingEnabled
     *            <b>true</b> if connect should be established, <b>false</b>
     *            otherwise
     */
    void  setSyncOnRoamingEnabled(boolean psyncOnRoamingEnabled);
    
    /**
     * Indicate whether background sync is activated
     * 
     * @return the background sync flag
     */
    int getBackgroundSync();
    
    /**
     * Indicates whether directly outbox sync is target for current profile
     * 
     * @return <b>true</b> if enabled, <b>false</b> otherwise
     */
    boolean getDirectOutboxSyncEnabled();
    
    /**
     * Defines if directly outbox sync should be target for current profile
     * 
     * @param pdirectOutboxSyncEnabled
     *            <b>true</b> if should be target, <b>false</b> otherwise
     */
    void  setDirectOutboxSyncEnabled(boolean pdirectOutboxSyncEnabled);
    
    /**
     * Set the background sync flag to the profile
     * 
     * @param pbackgroundSync the background sync flag
     */
    void  setBackgroundSync(int pbackgroundSync);
    
    /**
     * Get the backgroundSyncMediaWifiOnly flag value from the profile
     * 
     * @return boolean
     */
    boolean isBackgroundSyncMediaWifiOnly();
    
    /**
     * Store the backgroundSyncMediaWifiOnly flag value to the profile
     * 
     * @param pbackgroundSyncMediaWifiOnly
     */
    void  setBackgroundSyncMediaWifiOnly(boolean pbackgroundSyncMediaWifiOnly);

     /**
      * @return PhoneNumber
      */
     String getPhoneAccount();

         /**
          * @param ppPhoneAccount_
          */
         void setPhoneAccount(String ppPhoneAccount_);

     /**
     * This method returns the current data type in context (during the sync).
     * 
     * @return the current data type
     */
    int getCurrentDataType();
    
         /**
          * This method sets the current data type in context (during the sync).
          * 
          * @param pcurrentDataType_
          *            the current data type in context
          */
    void  setCurrentDataType(int pcurrentDataType_);
    
    /**
     * Reset the current indicator data type variable during the sync.
     */
    void resetCurrentDataType();
    
    /**
     * 
     * @return the last time a sync session concluded
     */
    Date getSyncEnd();
    
    /**
     * Method resets this sync end to an empty variable.
     */
    void resetSyncEnd();
    
    /**
     * This method sets the last time a sync session concluded
     * 
     * @param psyncEnd
     *            - last time a sync session concluded
     */
    void  setSyncEnd(Date psyncEnd);
    
    /**
     * 
     * @return the time the sync session started
     */
    Date getSyncStart();
    
    /**
     * This method sets the time sync session started
     * 
     * @param psyncStart
     *            - the time sync session started
     */
    void  setSyncStart(Date psyncStart);
    
    /**
     * This method returns the current version number
     * 
     * @return the current version number
     */
    String getVersion();
    
    /**
     * This method sets the current version number
     * 
     * @param pversion
     *            - the current version number
     */
    void  setVersion(String pversion);
    
    /**
     * This method returns if the PIM feature is enabled
     * 
     * @return true if enabled, false otherwise
     */
    boolean isPIMEnabled();
    
    /**
     * This method returns if the media feature is enabled
     * 
     * @return true if enabled, false otherwise
     */
    boolean isMediaEnabled();
    
    /**
     * This method returns the update checks setting
     * 
     * @return the update checks setting
     */
    int getUpdateChecks();
    
    /**
     * This method sets the update checks setting
     * 
     * @param pupdateChecks
     *            the update checks setting
     */
    void  setUpdateChecks(int pupdateChecks);
    
    /**
     * Returns all available profile value settings.
     * 
     * @return Hashtable containing the data of the profile settings
     */
    Hashtable getConfig();
    
    /**
     * @return the SAML assertion response of the profile
     */
    SAMLAssertionResponse getSamlAssertionResponse();
    
    /**
     * @param psamlAssertionResponse
     *            - the SAML assertion response of the profile
     */
    void  setSamlAssertionResponse(SAMLAssertionResponse psamlAssertionResponse);
    
    /**
     * This interface declares no constants for the current action, so its values are set outside
     * it.
     */
    int getCurrentAction();
    
    void  setCurrentAction(int pcurrentAction);
    
         /**
          * The duration is a long. This interface fixes no unit for it.
          */
         long getLastSyncDuration();
    
         void setLastSyncDuration(long lastSyncDuration);
    
         /**
          * Used to get the scheduled sync type
          */
         String getScheduledSyncType();
    
    /**
     * @param scheduledSyncType
     *            Scheduled Sync Type
     */
    void setScheduledSyncType(String scheduledSyncType);
    
}
