/*
 * Implements the version 0 exchange: posts login, password and Type=client, parses "name: value"
 * reply lines, and writes the known data types and the message backup value into the selected
 * profile, defaulting each absent one to not allowed.
 */
package com.welrotec.pcb.democenter.handler;

import android.content.Context;

import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.SettingsResponseObject;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Hashtable;

public class SyncSettingsHandlerVersion0 extends SyncSettingsHandler {
	
	public SyncSettingsHandlerVersion0(Context context) {
		super(context);
	}
	
	@Override
	protected SettingsResponseObject buildResponseObject(String retrievedObject) {
		Log.debug("SyncSettingsHandlerVersion0 :: SETTINGS_RETRIEVE response: " + retrievedObject);

		SettingsResponseObject responseObj = new SettingsResponseObject();
		
		/*
		 * No exception code means we have valid settings to process
		 */
		String[] lines = retrievedObject.split(responseParamSeparator);				
		// Authentication failure is detected by the substring "ExceptionCode: 1" anywhere in the
		// body; any other ExceptionCode value leads to parsing, saving and SUCCESS.
		if (retrievedObject.indexOf(RESP_PARAM_NAME_EXCEPTIONCODE + RESPONSE_NAME_VALUE_SEPARATOR + AUTHENTICATION_FAILED) != -1) {
				    responseObj.returnCode = AUTHENTICATION_FAILED;
		} else 
		{
		
		Hashtable<String, String> settingsList = buildSettingsTable(lines, responseObj);
				    

		/*
		 * Save the settings in the profile
		 */
		saveSettings(settingsList);

			    responseObj.returnCode = SUCCESS;
				
		}
		return responseObj;
	}
	
	@Override
	protected void saveSettings(Hashtable settingsList) {

		AndroidProfileStorageHandler storage = AndroidProfileStorageHandler
				.getInstance(context);
		SyncProfile selectedProfile = storage.getSelectedProfile();
		// Items are changed in place in the profile's own table and persisted together by
		// saveProfile at the end.
		Hashtable dataStoreItems = selectedProfile.getDataStoreItemList();

		// Set the not allowed state as default
		setDisabledDataStoreItems(dataStoreItems);

		/*
		 * Set the other new values
		 */
		String item = "Appointments";
		String settingStrValue = (String) settingsList.get(item);
		// Appointments are forced to not allowed when the platform calendar API is unsupported,
		// whatever the server sent.
		if (settingStrValue == null || !AndroidEnvironmentHandler.isCalendarApiSupported()) 
			settingStrValue = STATE_NOT_ALLOWED_STR;

		saveDataStoreItem(dataStoreItems,
				SCLEngine.fAppointments, settingStrValue);

		// Tasks are always not allowed in this version.
		saveDataStoreItem(dataStoreItems, SCLEngine.fTasks,
				STATE_NOT_ALLOWED_STR);

		item = "Contacts";
		settingStrValue = (String) settingsList.get(item);
		if (settingStrValue == null)
			settingStrValue = STATE_NOT_ALLOWED_STR;

		saveDataStoreItem(dataStoreItems,
				SCLEngine.fContacts, settingStrValue);

		item = "Images";
		settingStrValue = (String) settingsList.get(item);
		if (settingStrValue == null)
			settingStrValue = STATE_NOT_ALLOWED_STR;

		saveDataStoreItem(dataStoreItems,
				SCLEngine.fImages, settingStrValue);

		item = "Videos";
		settingStrValue = (String) settingsList.get(item);
		if (settingStrValue == null)
			settingStrValue = STATE_NOT_ALLOWED_STR;

		saveDataStoreItem(dataStoreItems,
				SCLEngine.fVideo, settingStrValue);

		item = "Messages";
		settingStrValue = (String) settingsList.get(item);
		if (settingStrValue == null)
			settingStrValue = STATE_NOT_ALLOWED_STR;

		// A missing Messages value parses the not-allowed state string; the value goes both into
		// the profile and into the field read by getMessageBackupInfo.
		selectedProfile.setMessageBackup(Integer.parseInt(settingStrValue));
		currentMessageBackupInfo=Integer.parseInt(settingStrValue);
		/*
		 * Save the sync type
		 */
		selectedProfile.setSyncType(0);
		
		storage.saveProfile(selectedProfile);
	}
	
	@Override
	protected StringBuffer getPostParams(){
		// Yields e.g. "Login=u&Password=p&Type=client"; getServerSettings or updateServerSettings
		// then appends the API id and a trailing separator.
		StringBuffer _params = getLoginParams();
		
		_params.append(SyncSettingsHandler.paramSeparator).append(PARAM_NAME_TYPE).append(SyncSettingsHandler.paramNameValueSeparator).append(PATAM_TYPE_VALUE);
		
		return _params;
	}
}
