/*
 * Keeps one sync profile's settings in a single Hashtable keyed by the string constants below;
 * most scalar values are stored in string form, and the getters parse them back and supply a
 * default when the key is absent. Sync timing is kept as millisecond strings: setSyncStart and
 * then setSyncEnd derive the last duration, and resetSyncEnd clears all three. The data-store item
 * table under its own key is scanned together with RConf by isPIMEnabled and isMediaEnabled.
 * Password lookup falls back to PasswordKeeper when saving is off, and the SSO session ID is kept
 * outside the table in Android SharedPreferences.
 */
package com.welrotec.pcb.democenter.datatypes;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.welrotec.pcb.democenter.handler.PasswordKeeper;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class AndroidSyncProfile implements SyncProfile {

    /**
     * Holds every setting of the profile. Values are Strings except the data-store item table (a
     * Hashtable) and the direct outbox flag (a Boolean). Getters cast without checking, so a value
     * of another type under a key raises ClassCastException. Hashtable rejects null values, so the
     * plain setters throw NullPointerException when given null.
     */
    private Hashtable configTable;

    private static final String DATASTORE_ITEM_LIST = "dataStoreItemList";
    private static final String PROFILE_NAME = "profileName";
    private static final String LOGIN = "Login";
    private static final String PASSWORD = "Password";
    private static final String SYNCML_URL = "BaseURL";
    private static final String SYNC_ON_ROAMING_SWITCH = "SyncOnRoaming";
    private static final String CURRENT_ACTION = "currentAction";
    private static final String SESSION_ID = "sessionID";
    private static final String SYNC_TYPE = "syncType";

    private static final String SYNC_START = "syncStart";
    private static final String SYNC_END = "syncEnd";
    private static final String LAST_SYNC_DURATION = "lastSyncDuration";
    private static final String IP_PUSH_SAN_HOLD_TIME = "ipPushSanHoldTime";
    private static final String IP_PUSH_TOKEN = "ipPushToken";
    private static final String IP_PUSH_FREQUENCY = "ipPushFrequency";
    private static final String UPDATE_CHECK_AMOUNT = "updateChecks";
    private static final String DIRECT_OUTBOX_SYNC_ACTIVATED = "directOutboxSyncActivated";
    private static final String IP_PUSH_LAST_RETURN_CODE = "lastIPPushReturnCode";
    private static final String SERVER_DB_CONTACTS = "contactServerDBName";
    private static final String SERVER_DB_IMAGES = "imagesServerDBName";
    private static final String SERVER_DB_APPOINTMENTS = "appointmentServerDBName";
    private static final String SERVER_DB_AUDIO = "audioServerDBName";
    private static final String SERVER_DB_BOOKMARKS = "bookServerDBName";
    private static final String SERVER_DB_EMAIL = "emailServerDBName";
    private static final String SERVER_DB_VIDEO = "videoServerDBName";
    private static final String SERVER_DB_TASKS = "taskServerDBName";

    private static final String MAX_OBJ_SIZE = "maxObjSize";
    private static final String MESSAGE_BACKUP = "messageBackup";
    private static final String NDR_FLAG = "NDRFlag";
    private static final String AUTO_SYNC = "autoSync";
    private static final String AUTO_SYNC_MEDIA_WIFI_ONLY = "autoSyncMediaWifiOnly";
    private static final String CURRENT_DATA_TYPE = "currentDataType";
    private static final String SCHEDULED_SYNC_TYPE = "ScheduledSync";
    private static final String SAVE_PASSWORD = "savePassword";
    private static final String ACCOUNTS_LIST = "accountsList";

    /**
     * The three SAML keys are written together by setSamlAssertionResponse and read together by
     * getSamlAssertionResponse.
     */
    private static final String SAMLURL = "samlurl";
    private static final String SAMLRESPONSE = "samlresponse";
    private static final String SAMLERROR = "samlerror";

    private static final String PHONE_ACCOUNT = "phoneAccount";

    private static final String REFRESH = "refresh";

    public AndroidSyncProfile() {
        initConfigTable();
    }

    /**
     * Starts with an empty data-store item table, so getDataStoreItemList is non-null right after
     * construction and isPIMEnabled and isMediaEnabled can enumerate it.
     */
    private void initConfigTable() {
        configTable = new Hashtable();
        configTable.put(DATASTORE_ITEM_LIST, new Hashtable());
    }

    /**
     * @return the profileName
     */
    public String getProfileName() {
        return (String) configTable.get(PROFILE_NAME);
    }

    /**
     * @param profileName the profileName to set
     */
    public void setProfileName(String profileName) {
        configTable.put(PROFILE_NAME, profileName);
    }

    /**
     * @return the dataStoreItemList
     */
    public Hashtable getDataStoreItemList() {
        return (Hashtable) configTable.get(DATASTORE_ITEM_LIST);
    }

    /**
     * @param dataStoreItemList the dataStoreItemList to set
     */
    public void setDataStoreItemList(Hashtable dataStoreItemList) {
        configTable.put(DATASTORE_ITEM_LIST, dataStoreItemList);
    }

    public Date getSyncStart() {
        Date syncStart = null;
        // The start time is stored as decimal milliseconds; an absent value or -1 yields null, and
        // "1000" yields a Date 1000 ms after the epoch. A non-numeric value throws
        // NumberFormatException.
        String tmp = (String) configTable.get(SYNC_START);
        if (tmp != null) {
            Long l = new Long(Long.parseLong(tmp));
            if (l.longValue() != -1) {
                syncStart = new Date(l.longValue());
            }
        }
        return syncStart;
    }

    public void setSyncStart(Date dt) {
        // dt must be non-null here, because unlike setSyncEnd there is no null check.
        configTable.put(SYNC_START, new Long(dt.getTime()).toString());
    }

    public Date getSyncEnd() {
        Date syncEnd = null;
        String tmp = (String) configTable.get(SYNC_END);
        if (tmp != null) {
            Long l = new Long(Long.parseLong(tmp));
            if (l.longValue() != -1) {
                syncEnd = new Date(l.longValue());
            }
        }
        return syncEnd;
    }

    /**
     * After this call getSyncStart and getSyncEnd return null and getLastSyncDuration returns 0.
     */
    public void resetSyncEnd() {
        configTable.remove(SYNC_START);
        configTable.remove(SYNC_END);
        configTable.remove(LAST_SYNC_DURATION);
    }

    public void setSyncEnd(Date dt) {
        // A null end is ignored. If a start is stored, the duration becomes end minus start: a
        // start of 1000 and an end of 4500 store "3500". Without a stored start, any earlier
        // duration is left unchanged.
        if (dt != null) {
            Long end = new Long(dt.getTime());
            String tmp = end.toString();
            configTable.put(SYNC_END, tmp);
            if (end.longValue() != -1) {
                Date st = getSyncStart();
                if (st != null && st.getTime() != -1) {
                    tmp = new Long(end.longValue() - st.getTime()).toString();
                    configTable.put(LAST_SYNC_DURATION, tmp);
                }
            }
        }
    }

    public void setSyncMLURL(String url) {
        configTable.put(SYNCML_URL, url);
    }

    public void setLogin(String login) {
        configTable.put(LOGIN, login);
    }

    public String getSyncMLURL() {
        return (String) configTable.get(SYNCML_URL);
    }

    public String getLogin() {
        return (String) configTable.get(LOGIN);
    }

    public String getPassword() {
        String pass = (String) configTable.get(PASSWORD);
//		If saved password==true use standard saving solution
        if ((pass == null || pass.equals("")) && !isSavePassword()) {
            pass = PasswordKeeper.getInstance().getPassword();
        }
        return pass;
    }

    public void setPassword(String password) {
        configTable.put(PASSWORD, password);
    }

    public void setSyncType(int syncType) {
        configTable.put(SYNC_TYPE, String.valueOf(syncType));
    }

    public int getSyncType() {
        String res = (String) configTable.get(SYNC_TYPE);
        // Returns 0 when unset; a non-numeric value throws NumberFormatException.
        return res == null ? 0 : Integer.valueOf(res).intValue();
    }

    public long getLastSyncDuration() {
        long duration = 0;
        String tmp = (String) configTable.get(LAST_SYNC_DURATION);
        // Returns 0 when the duration is absent or stored as -1.
        if (tmp != null) {
            Long l = new Long(Long.parseLong(tmp));
            if (l.longValue() != -1) {
                duration = l.longValue();
            }
        }
        return duration;
    }

    public void setLastSyncDuration(long duration) {
        configTable.put(LAST_SYNC_DURATION, new Long(duration).toString());
    }

    public void setSessionID(String sessionID) {
        configTable.put(SESSION_ID, sessionID);
    }

    public String getSessionID() {
        String sid = (String) configTable.get(SESSION_ID);
        if (sid == null) {
            sid = "0";
        }
        return sid;
    }

    public String getNextSessionID() {
        // Because getSessionID defaults to "0", an unset profile yields "1"; a stored "41" yields
        // "42". A non-numeric session ID throws NumberFormatException.
        return getSessionID() == null ? "0" : Integer.toString(Integer.parseInt(getSessionID()) + 1);
    }

    public void setCurrentAction(int action) {
        configTable.put(CURRENT_ACTION, String.valueOf(action));
    }

    public int getCurrentAction() {
        Object value = configTable.get(CURRENT_ACTION);
        // Defaults to action 1 when none has been stored.
        return value != null ? Integer.parseInt((String) value) : 1;
    }

    public String getIPPushFrequency() {
        String frequency = (String) configTable.get(IP_PUSH_FREQUENCY);
        if (frequency == null) {
            // The frequency defaults to "200" and the hold time below defaults to "0"; both stay
            // strings and are never parsed here.
            frequency = "200";
        }
        return frequency;
    }

    public String getIPPushSanHoldTime() {
        String holdTime = (String) configTable.get(IP_PUSH_SAN_HOLD_TIME);
        if (holdTime == null) {
            holdTime = "0";
        }
        return holdTime;
    }

    public String getIPPushToken() {
        return (String) configTable.get(IP_PUSH_TOKEN);
    }

    public void setIPPushFrequency(String ipPushFrequency) {
        configTable.put(IP_PUSH_FREQUENCY, ipPushFrequency);
    }

    public void setIPPushSanHoldTime(String ipPushSanHoldTime) {
        configTable.put(IP_PUSH_SAN_HOLD_TIME, ipPushSanHoldTime);
    }

    public void setIPPushToken(String ipPushToken) {
        configTable.put(IP_PUSH_TOKEN, ipPushToken);
    }

    public int getUpdateChecks() {
        Object obj = configTable.get(UPDATE_CHECK_AMOUNT);
        return obj == null ? 0 : Integer.parseInt((String) obj);
    }

    public void setUpdateChecks(int updateChecks) {
        configTable.put(UPDATE_CHECK_AMOUNT, String.valueOf(updateChecks));
    }

    public String getIPPushLastReturnCode() {
        return (String) configTable.get(IP_PUSH_LAST_RETURN_CODE);
    }

    public void setIPPushLastReturnCode(String value) {
        configTable.put(IP_PUSH_LAST_RETURN_CODE, value);
    }

    public String getVersion() {
        return null;
    }

    public void setVersion(String value) {
    }

    public boolean getDirectOutboxSyncEnabled() {
        // Unlike the other flags, this one is stored as a Boolean object, so a String under this
        // key would make the cast fail.
        Boolean enabled = (Boolean) configTable.get(DIRECT_OUTBOX_SYNC_ACTIVATED);
        return enabled == null ? false : enabled.booleanValue();
    }

    public void setDirectOutboxSyncEnabled(boolean directOutboxSyncEnabled) {
        configTable.put(DIRECT_OUTBOX_SYNC_ACTIVATED, new Boolean(directOutboxSyncEnabled));
    }

    public String getScheduledSyncType() {
        // The key actually used is "ScheduledSync.Value", and "Hourly" is the default.
        String type = (String) configTable.get(SCHEDULED_SYNC_TYPE + ".Value");
        if (type == null) {
            type = String.valueOf("Hourly");
        }
        return type;
    }

    public void setScheduledSyncType(String v) {
        configTable.put(SCHEDULED_SYNC_TYPE + ".Value", v);
    }

    public boolean isSyncOnRoamingEnabled() {
        String b = (String) configTable.get(SYNC_ON_ROAMING_SWITCH);
        // True when unset. Any stored value other than a case-insensitive "true" reads as false.
        return b == null ? true : (b.equalsIgnoreCase("true"));
    }

    public void setSyncOnRoamingEnabled(boolean b) {
        configTable.put(SYNC_ON_ROAMING_SWITCH, String.valueOf(b));
    }

    public String getAppointmentServerDBName() {
        // Each server database name getter falls back to a fixed name when unset; here the
        // fallback is "appointments".
        String name = (String) configTable.get(SERVER_DB_APPOINTMENTS);
        if (name == null) {
            name = "appointments";
        }
        return name;
    }

    public String getContactServerDBName() {
        String name = (String) configTable.get(SERVER_DB_CONTACTS);
        if (name == null) {
            name = "contacts";
        }
        return name;
    }

    public String getEMailServerDBName() {
        String name = (String) configTable.get(SERVER_DB_EMAIL);
        if (name == null) {
            name = "mail";
        }
        return name;
    }

    public String getTaskServerDBName() {
        String name = (String) configTable.get(SERVER_DB_TASKS);
        if (name == null) {
            name = "tasks";
        }
        return name;
    }

    public void setAppointmentServerDBName(String value) {
        configTable.put(SERVER_DB_APPOINTMENTS, value);
    }

    public void setContactServerDBName(String value) {
        configTable.put(SERVER_DB_CONTACTS, value);
    }

    public void setEMailServerDBName(String value) {
        configTable.put(SERVER_DB_EMAIL, value);
    }

    public void setTaskServerDBName(String value) {
        configTable.put(SERVER_DB_TASKS, value);
    }

    public Object getConfigValue(String key) {
        // A null table is replaced by an empty one, without the data-store item table that
        // initConfigTable adds.
        if (configTable == null) {
            configTable = new Hashtable();
        }
        return configTable.get(key);
    }

    public void setConfigValue(String key, Object object) {
        if (configTable == null) {
            initConfigTable();
        }
        // A null object is ignored rather than deleting the key; removeConfigValue deletes one.
        if (object != null) {
            configTable.put(key, object);
        }
    }

    public Hashtable getConfig() {
        // Returns the live table, not a copy, so changes made by the caller alter this profile.
        return configTable;
    }

    public int getCurrentDataType() {
        Object value = configTable.get(CURRENT_DATA_TYPE);
        // -1 means no current data type; resetCurrentDataType removes the key and so restores -1.
        return value != null ? Integer.parseInt((String) value) : -1;
    }

    public void resetCurrentDataType() {
        removeConfigValue(CURRENT_DATA_TYPE);
    }

    public void setCurrentDataType(int dataType) {
        configTable.put(CURRENT_DATA_TYPE, String.valueOf(dataType));
    }

    public void removeConfigValue(String key) {
        configTable.remove(key);
    }

    public String getAudioServerDBName() {
        String name = (String) configTable.get(SERVER_DB_AUDIO);
        if (name == null) {
            name = "audiobin";
        }
        return name;
    }

    public String getImageServerDBName() {
        String name = (String) configTable.get(SERVER_DB_IMAGES);
        if (name == null) {
            name = "imagebin";
        }
        return name;
    }

    public String getVideoServerDBName() {
        String name = (String) configTable.get(SERVER_DB_VIDEO);
        if (name == null) {
            name = "videobin";
        }
        return name;
    }

    public void setAudioServerDBName(String value) {
        configTable.put(SERVER_DB_AUDIO, value);
    }

    public void setImageServerDBName(String value) {
        configTable.put(SERVER_DB_IMAGES, value);
    }

    public void setVideoServerDBName(String value) {
        configTable.put(SERVER_DB_VIDEO, value);
    }

    public String getBookmarksServerDBName() {
        String name = (String) configTable.get(SERVER_DB_BOOKMARKS);
        if (name == null) {
            name = "bookmark_bin";
        }
        return name;
    }

    public void setBookmarksServerDBName(String value) {
        configTable.put(SERVER_DB_BOOKMARKS, value);
    }

    public void setMessageBackup(int backup) {
        configTable.put(MESSAGE_BACKUP, String.valueOf(backup));
    }

    public void setBackgroundSync(int backup) {
        // The background sync level shares the AUTO_SYNC key, so getBackgroundSync reads back the
        // same integer.
        configTable.put(AUTO_SYNC, String.valueOf(backup));
    }

    public void setBackgroundSyncMediaWifiOnly(boolean wifiOnly) {
        // The flag is stored as "1" or "0"; only "1" reads back as true.
        int val = wifiOnly ? 1 : 0;
        configTable.put(AUTO_SYNC_MEDIA_WIFI_ONLY, String.valueOf(val));
    }

    public int getBackgroundSync() {
        Object value = configTable.get(AUTO_SYNC);
        return value != null ? Integer.parseInt((String) value) : 0;
    }

    public boolean isBackgroundSyncMediaWifiOnly() {
        boolean result = false;
        Object value = configTable.get(AUTO_SYNC_MEDIA_WIFI_ONLY);
        //Default false
        if (value != null) {
            // A non-numeric stored value throws NumberFormatException; an absent value gives
            // false.
            int val = Integer.parseInt((String) value);
            result = val == 1 ? true : false;
        } else {
            result = false;
        }

        return result;
    }

    public void setNDRFlag(int flag) {
        configTable.put(NDR_FLAG, String.valueOf(flag));
    }

    public int getNDRFlag() {
        Object value = configTable.get(NDR_FLAG);
        return value != null ? Integer.parseInt((String) value) : 0;
    }

    public int getMessageBackup() {
        Object value = configTable.get(MESSAGE_BACKUP);
        return value != null ? Integer.parseInt((String) value) : 0;
    }

    public boolean isSavePassword() {
//		If preference was never set -> password wasn`t saved -> save it (default true)
        boolean result = false;
        // Saving defaults to on when never set. Otherwise Boolean.parseBoolean gives true only for
        // a case-insensitive "true".
        if (configTable.get(SAVE_PASSWORD) == null) {
            result = true;
        } else {
            Boolean enabled = Boolean.parseBoolean((String) configTable.get(SAVE_PASSWORD));
            result = (enabled == null) ? true : enabled.booleanValue();
        }
        return result;
    }

    public void setSavePassword(boolean savePassword) {
        configTable.put(SAVE_PASSWORD, String.valueOf(savePassword));
    }

    public static boolean hasStoredCredentials(Context context) {
        // Checks the selected profile, not this instance, and assumes the storage handler returns
        // a non-null profile. The password check goes through getPassword, so a password held by
        // PasswordKeeper also counts.
        AndroidProfileStorageHandler profileHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = profileHandler.getSelectedProfile();
        return (profile.getLogin() != null && !profile.getLogin().equals(""))
                || (profile.getPassword() != null && !profile.getPassword().equals(""));
    }

    public void setAccountsPriorities(String accList) {
        configTable.put(ACCOUNTS_LIST, accList);
    }

    public Hashtable<String, Integer> getAccountsPriorities() {
        // Turns a ";"-separated list into a map from name to position: "a;b;c" gives a=0, b=1,
        // c=2. A duplicate name keeps its last index, so "a;b;a" gives a=2. An unset list gives an
        // empty map.
        String accList = (String) configTable.get(ACCOUNTS_LIST);
        Hashtable<String, Integer> result = new Hashtable<String, Integer>();
        if (accList != null) {
            String[] list = accList.split(";");
            for (int i = 0; i < list.length; i++) {
                result.put(list[i], i);
            }
        }
        return result;
    }

    public void setPhoneAccount(String phoneAcc) {
        configTable.put(PHONE_ACCOUNT, phoneAcc);
    }

    public String getPhoneAccount() {
        return (String) configTable.get(PHONE_ACCOUNT);
    }

    public void setMaxObjSize(String size) {
        configTable.put(MAX_OBJ_SIZE, size);
    }

    public int getMaxObjSize() {
        Object value = configTable.get(MAX_OBJ_SIZE);
        // The size is stored as a string by setMaxObjSize and parsed here; it is -1 when unset.
        return value != null ? Integer.parseInt((String) value) : -1;
    }

    public boolean isPIMEnabled() {
        boolean asyncPIMTask = false;
        Hashtable dataStoreItemList = getDataStoreItemList();
        // Items whose type RConf disables, or that are inactive, are skipped. The loop stops as
        // soon as an enabled, active contacts, appointments or tasks item is found, so the result
        // is true exactly when such an item exists, whatever the Hashtable's enumeration order.
        for (Enumeration elements = dataStoreItemList.elements(); elements.hasMoreElements() && !asyncPIMTask; ) {
            DataStoreItem dsi = (DataStoreItem) elements.nextElement();
            if (!RConf.isDatabaseEnabled(dsi.getDataType()) || !dsi.isActive()) {
                continue;
            } else if (dsi.getDataType() == SCLEngine.fContacts
                    || dsi.getDataType() == SCLEngine.fAppointments
                    || dsi.getDataType() == SCLEngine.fTasks) {
                asyncPIMTask = true;
            } else {
                asyncPIMTask = false;
            }
        }
        return asyncPIMTask;
    }

    public boolean isMediaEnabled() {
        Hashtable dataStoreItemList = getDataStoreItemList();
        for (Enumeration elements = dataStoreItemList.elements(); elements.hasMoreElements(); ) {
            DataStoreItem dsi = (DataStoreItem) elements.nextElement();
            // Returns true for the first enabled, active image or video item; audio items do not
            // count.
            if ((dsi.getDataType() == SCLEngine.fImages
                    || dsi.getDataType() == SCLEngine.fVideo)
                    && RConf.isDatabaseEnabled(dsi.getDataType())
                    && dsi.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the SAML assertion response; it is only stored when URL, response and error are all set.
     * @param samlAssertionResponse - SAMLAssertionResponse object
     */
    public void setSamlAssertionResponse(SAMLAssertionResponse samlAssertionResponse) {
        String samlResponse = samlAssertionResponse.getSamlResponse();
        String samlError = samlAssertionResponse.getError();
        String samlUrl = samlAssertionResponse.getUrl();
        // All three values must be non-null; otherwise the previously stored SAML values stay as
        // they are.
        if (samlResponse != null && samlError != null && samlUrl != null) {
            configTable.remove(SAMLRESPONSE);
            configTable.remove(SAMLERROR);
            configTable.remove(SAMLURL);
            configTable.put(SAMLRESPONSE, samlResponse);
            configTable.put(SAMLERROR, samlError);
            configTable.put(SAMLURL, samlUrl);
        }
    }

    public SAMLAssertionResponse getSamlAssertionResponse() {
        String samlResponse = (String) configTable.get(SAMLRESPONSE);
        String samlError = (String) configTable.get(SAMLERROR);
        String samlUrl = (String) configTable.get(SAMLURL);
        // A new object is always returned; fields that were never stored come back null.
        SAMLAssertionResponse samlAssertionResponse = new SAMLAssertionResponse();
        samlAssertionResponse.setSamlResponse(samlResponse);
        samlAssertionResponse.setError(samlError);
        samlAssertionResponse.setUrl(samlUrl);
        return samlAssertionResponse;
    }

    /**
     * Stores the SSO session ID, or removes it when the given ID is empty.
     */
    public void setSSOSessionID(Context context, String sid) {
        // The ID lives in private shared preferences, not in configTable, so it is absent from
        // getConfig and is shared by all profile instances. A null, empty or whitespace-only ID
        // removes the entry, and commit writes the change synchronously.
        SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        if (sid != null && sid.trim().length() > 0) {
            ed.putString("https_sid", sid);
        } else {
            ed.remove("https_sid");
        }
        ed.commit();
    }

    /**
     * Returns the stored SSO session ID, or an empty string if none is stored.
     */
    public String getSSOSessionID(Context context) {
        SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", android.content.Context.MODE_PRIVATE);
        return settings.getString("https_sid", "");
    }


    public void setRefresh(boolean b) {
        configTable.put(REFRESH, String.valueOf(b));
    }

    public boolean isRefresh() {
        String b = (String) configTable.get(REFRESH);
        // False when unset; only a case-insensitive "true" reads as true.
        return b == null ? false : (b.equalsIgnoreCase("true"));
    }

}
