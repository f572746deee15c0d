/*
 * Requests and applies version 1 sync settings for the selected sync profile. The POST parameters
 * combine the login parameters with the version, the device vendor and model, the encryption value
 * and the client type. The server response is split into lines. A failing authentication code ends
 * processing early. Otherwise, buildResponseObject turns the lines into a table and passes it to
 * saveSettings, which writes each data store state and profile flag and then persists the profile
 * through the storage handler.
 */
package com.welrotec.pcb.democenter.handler;

import android.content.Context;

import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.SettingsResponseObject;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.EnvironmentHandler;

import java.util.Hashtable;

/**
 * Implementation of the SyncSettingsHandler for the settings version 1
 *
 */
public class SyncSettingsHandlerVersion1 extends SyncSettingsHandler
{
    // - CONSTANT DECLARATION ----------------------------------------------------------------------
    private static final int    VERSION = 1;
    /**
     * Class-of-service values below 10 let a data store take the state the server sends. For
     * example, a COS of 3 uses the state from the response, while 10 or 12 forces the not-allowed
     * state.
     */
    protected static final int  INACTIVE_LIMIT_START = 10;
    protected static final String PARAM_NAME_VERSION     = "Version";
    protected static final String PARAM_NAME_SYNCML_INFO = "SyncMLDevInfo";
    protected static final String PARAM_NAME_ENCRYPTION  = "Encryption";
    protected static final String PARAM_ENCRYPTION_VALUE = "None";

    // - MEMBERS DECLARATION -----------------------------------------------------------------------
    protected String syncMLDevInfo       = "";

    /**
     * Constructor
     *
     * @param aContext Application context
     */
    public SyncSettingsHandlerVersion1(Context aContext)
    {
        // The superclass is initialised first because the storage handler below is looked up with
        // the inherited context.
        super(aContext);
        EnvironmentHandler envHandler = new AndroidEnvironmentHandler(aContext);
        AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = storageHandler.getSelectedProfile();
        // Stored as vendor and model joined by a semicolon. The vendor depends on the profile that
        // is selected when the handler is built, so it is not refreshed if the selection changes
        // later.
        syncMLDevInfo = envHandler.getVendor(profile) + ";" + envHandler.getModel();
    }

    /**
     * Process the response and create the response object. If everything is fine (no errors), saves the settings.
     *
     * @param responseContent
     *            The content of the server response
     * @return The response object
     */
    @Override
    protected SettingsResponseObject buildResponseObject(String responseContent)
    {
        Log.debug("SyncSettingsHandlerVersion1 :: SETTINGS_RETRIEVE response: " + responseContent);

        // Extract information from the server response
        SettingsResponseObject response = new SettingsResponseObject();

        // No null check comes before this split, so a null response throws a NullPointerException
        // here. The separator is treated as a regular expression.
        String[] lines = responseContent.split(responseParamSeparator);

        for (String line : lines)
        {
            // Every line mentioning ExceptionCode is checked. A response with no such line falls
            // through to saving and reports success.
            if (line.contains("ExceptionCode"))
            {
                String result[] = line.split(": ");
                // A code line that does not split into exactly one key and one value on ": " is
                // treated as an authentication failure.
                if (result.length != 2)
                {
                    response.returnCode = AUTHENTICATION_FAILED;
                    return response;
                }
                // The match is a substring test, so any value containing the digits of
                // AUTHENTICATION_FAILED returns early without saving anything.
                if (result[1].trim().contains(String.valueOf(AUTHENTICATION_FAILED)))
                {
                    response.returnCode = AUTHENTICATION_FAILED;
                    return response;
                }
            }
        }

        // keep the settings given by the server
        saveSettings(buildSettingsTable(lines, response));

        // SUCCESS is only reached after the settings were saved. A number-parsing failure in
        // saveSettings propagates instead of returning a code.
        response.returnCode = SUCCESS;
        return response;
    }

    /**
     * Build and returns the POST parameters String that is used to make the request with the http protocol.
     *
     * @return The SETTINGS_RETRIEVE POST parameters, used to build the HTTP request.
     */
    @Override
    protected StringBuffer getPostParams()
    {
        // The login parameters come first, so each parameter below is prefixed with the separator.
        StringBuffer params = getLoginParams();

        params.append(paramSeparator).append(PARAM_NAME_VERSION).append(paramNameValueSeparator).append(VERSION);
        // add the syncml info
        params.append(paramSeparator).append(PARAM_NAME_SYNCML_INFO).append(paramNameValueSeparator)
        .append(syncMLDevInfo);
        params.append(paramSeparator).append(PARAM_NAME_ENCRYPTION).append(paramNameValueSeparator)
        .append(PARAM_ENCRYPTION_VALUE);
        // add the device type
        params.append(paramSeparator).append("Type").append(paramNameValueSeparator).append("client");

        return params;
    }

    /**
     * Parse the settings hashtable and store them in the corresponding objects.
     *
     * @param settingsList
     */
    @Override
    protected void saveSettings(Hashtable settingsList)
    {
        // retrieving datastore items list
        AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = storageHandler.getSelectedProfile();
        Hashtable dsItemList = profile.getDataStoreItemList();
        // All data stores are disabled first. Each of them is then given an explicit state below.
        setDisabledDataStoreItems(dsItemList);

        // The profile value and the cached field are both set to 2 so they stay consistent.
        profile.setMessageBackup(2);
        currentMessageBackupInfo = 2;

        // Contacts
        String contactCOS = (String)settingsList.get("COSContacts");
        // A COS value that is not numeric throws NumberFormatException before saveProfile runs, so
        // the profile changes made so far are not persisted.
        if ((contactCOS != null) && (Integer.parseInt(contactCOS) < INACTIVE_LIMIT_START))
        {
            String currentState = (String)settingsList.get("Contacts");
            if (currentState == null)
            {
                // A store allowed by its COS but missing a state in the response is still marked
                // as not allowed.
                currentState = STATE_NOT_ALLOWED_STR;
            }
            saveDataStoreItem(dsItemList, SCLEngine.fContacts, currentState);
        }
        else
        {
            saveDataStoreItem(dsItemList, SCLEngine.fContacts, STATE_NOT_ALLOWED_STR);
        }

        // Calendar
        String calendarCOS = (String)settingsList.get("COSCalendar");
        // The calendar also requires the platform calendar API. Without it, the store is not
        // allowed whatever the server sends.
        if ((calendarCOS != null) && (Integer.parseInt(calendarCOS) < INACTIVE_LIMIT_START) && (AndroidEnvironmentHandler.isCalendarApiSupported() == true))
        {
            String currentState = (String)settingsList.get("Calendar");
            if (currentState == null)
            {
                currentState = STATE_NOT_ALLOWED_STR;
            }
            saveDataStoreItem(dsItemList, SCLEngine.fAppointments, currentState);
        }
        else
        {
            saveDataStoreItem(dsItemList, SCLEngine.fAppointments, STATE_NOT_ALLOWED_STR);
        }

        // Todo
        saveDataStoreItem(dsItemList, SCLEngine.fTasks, STATE_NOT_ALLOWED_STR);

        // Images
        String imagesCOS = (String)settingsList.get("COSImages");
        if ((imagesCOS != null) && (Integer.parseInt(imagesCOS) < INACTIVE_LIMIT_START))
        {
            String currentState = (String)settingsList.get("Images");
            if (currentState == null)
            {
                currentState = STATE_NOT_ALLOWED_STR;
            }
            saveDataStoreItem(dsItemList, SCLEngine.fImages, currentState);
        }
        else
        {
            saveDataStoreItem(dsItemList, SCLEngine.fImages, STATE_NOT_ALLOWED_STR);
        }

        // Videos
        String videosCOS = (String)settingsList.get("COSVideos");
        if ((videosCOS != null) && (Integer.parseInt(videosCOS) < INACTIVE_LIMIT_START))
        {
            String currentState = (String)settingsList.get("Videos");
            if (currentState == null)
            {
                currentState = STATE_NOT_ALLOWED_STR;
            }
            saveDataStoreItem(dsItemList, SCLEngine.fVideo, currentState);
        }
        else
        {
            saveDataStoreItem(dsItemList, SCLEngine.fVideo, STATE_NOT_ALLOWED_STR);
        }

        // save COS SyncType
        String syncTypeCOS = (String)settingsList.get("COSSyncType");
        // The sync type is only overwritten when the server sends it. Otherwise the stored value
        // is kept.
        if (syncTypeCOS != null)
        {
            profile.setSyncType(Integer.parseInt(syncTypeCOS));
        }

        // store the background sync flag
        String backgroundSyncFlag = (String)settingsList.get("BackgroundSync");
        if (backgroundSyncFlag == null)
        {
            // The default is parsed as an integer below, so STATE_NOT_ALLOWED_STR must hold a
            // numeric string.
            backgroundSyncFlag = STATE_NOT_ALLOWED_STR;
        }
        profile.setBackgroundSync(Integer.parseInt(backgroundSyncFlag));

        // store the NDR flag
        String ndrFlag = (String)settingsList.get("NDR-FLAG");
        if (ndrFlag == null)
        {
            // A missing NDR flag is stored as 0.
            ndrFlag = String.valueOf(0);
        }
        profile.setNDRFlag(Integer.parseInt(ndrFlag));

        // store accounts priorities
        String tiger_priorities = (String)settingsList.get("AccountPriorityList");
        // The account priorities, phone account and maximum object size are optional. When absent,
        // the profile keeps its previous values.
        if (tiger_priorities != null)
        {
            profile.setAccountsPriorities(tiger_priorities);
        }

        // store phone account
        String localAccountType = (String)settingsList.get("LocalAccountType");
        if (localAccountType != null)
        {
            profile.setPhoneAccount(localAccountType);
        }

        // store the max size of a synchroniable object
        String maxObjSize = (String)settingsList.get("SyncMLMaxObjSize");
        if (maxObjSize != null)
        {
            profile.setMaxObjSize(maxObjSize);
        }

        // commit the settings on the storage
        storageHandler.saveProfile(profile);
    }

}
