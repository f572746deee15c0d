/*
 * Talks to a remote settings server over HTTP POST: builds a plain-text parameter body, sends it,
 * parses the returned name/value lines and writes the resulting per-data-type states into the
 * selected sync profile. A static factory picks one concrete subclass from a configured format
 * version and, at the same time, rewrites the shared static separators that every request builder
 * and response parser in the hierarchy then uses. The read path runs retrieveSettings, then the
 * subclass's getPostParams, then getServerSettings, which adds the API id, then sendRequest for
 * the network I/O, then the subclass's buildResponseObject to parse and save. Session id, SIM
 * identity and authentication state persist in one private SharedPreferences file used by both
 * static and instance helpers.
 */
package com.welrotec.pcb.democenter.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrotec.pcb.democenter.SyncApp;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.datatypes.AndroidDataStoreItem;
import com.welrotec.pcb.democenter.datatypes.AndroidSyncProfile;
import com.welrotec.pcb.democenter.localization.Defaults;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.welrotec.pcb.democenter.util.SettingsResponseObject;
import com.squareup.okhttp.OkHttpClient;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.mobile.util.SimpleDateFormat;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.DataStoreItemFactory;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.datatypes.SyncProfileFactory;
import com.cylevan.core.syncml.handler.StorageHandlerFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;

public abstract class SyncSettingsHandler {

	/**
	 * Fixed separator for parsing response lines and detecting the exception code, independent of
	 * the version-specific paramNameValueSeparator; a response line looks like "ExceptionCode: 1".
	 */
	protected static final String RESPONSE_NAME_VALUE_SEPARATOR = ": ";
	protected static final String PARAM_NAME_APIID = "APIID";
	protected static final String PARAM_NAME_TYPE = "Type";
	private static final String PARAM_NAME_LOGIN = "Login";
	private static final String PARAM_NAME_PASSWORD = "Password";
	private static final String PARAM_MOBILE_APP_ID = "MobileAppID";
	// this state has a special meaning - anything !=1 will be considered as not allowed state
	protected static final String STATE_NOT_ALLOWED_STR = String.valueOf(DataStoreItem.SERVER_STATE_NOT_ALLOWED);
	private static final String APIIP_SETTINGS_UPDATE = "AUTH-SETTINGS-UPDATE";
	protected static final String APIIP_SETTINGS_RETRIEVE = "AUTH-SETTINGS-RETRIEVE";
	protected static final String RESP_PARAM_NAME_EXCEPTIONCODE = "ExceptionCode";
	
	/**
	 * Values for SettingsResponseObject.returnCode: the negatives are client-side outcomes (no
	 * body received, or no URL or an unusable body), 0 is success, and 1 matches the server
	 * exception code that the version 0 parser treats as failed authentication.
	 */
	public static final int NETWORK_ERROR = -2;
	public static final int GENERAL_ERROR = -1;
	public static final int SUCCESS = 0;
	public static final int AUTHENTICATION_FAILED = 1;
	
	/**
	 * Authentication scheme ids held in currentAuth and persisted under the "auth" preference key
	 * by setLastAuthScheme.
	 */
	public static final int AUTH_MSISDN_ONLY = 1;
	public static final int AUTH_CREDENTIALS = 2;
	public static final int AUTH_SEAMLESS = 3;

	
	/**
	 * Created lazily by getInstance; its context is replaced on every getInstance call, so the
	 * most recent caller's context is the one later requests use.
	 */
	protected static SyncSettingsHandler instance;
	protected static final String PATAM_TYPE_VALUE = "client";
	
	protected Context context;
	
	/**
	 * Set by subclasses' saveSettings from the server's message backup value.
	 */
	protected int currentMessageBackupInfo;
	
	/**
	 * Network snapshot taken just before each request, passed to the HTTPS error logger if an
	 * SSLException follows.
	 */
	private boolean wasWiFi = false;
	private boolean wasRoaming = false;
	
	/**
	 * Shared mutable statics; getCurrentSettingsHandler overwrites all three when the singleton is
	 * built, so every subclass formats and parses with the same values. The initial values match
	 * the version 0 form encoding.
	 */
	protected static String paramSeparator = "&", paramNameValueSeparator = "=", responseParamSeparator = "\n";
	
	/**
	 * Seamless by default; the constructor drops to credentials when the SeamlessAuthentication
	 * feature is off.
	 */
	private int currentAuth = AUTH_SEAMLESS;
	
	/**
	 * Registers the Android implementations with the core factories so that later profile, storage
	 * and data store item creation through those factories yields the Android classes; every
	 * subclass gets this through super.
	 */
	protected SyncSettingsHandler(Context context) {
		StorageHandlerFactory.setStorageHandlerClass(AndroidPersistentStorageHandler.class);
		SimpleDateFormat.setImplementation(SimpleDateFormat.class);
		SyncProfileFactory.setImplementation(AndroidSyncProfile.class);
		DataStoreItemFactory.setImplementation(AndroidDataStoreItem.class);
		if (!RConf.isFeatureEnabled("SeamlessAuthentication", true)) {
			currentAuth = AUTH_CREDENTIALS;
		}
	}
	
	/**
	 * Get the SyncSettingsHandler according to configuration
	 */
	public static SyncSettingsHandler getInstance(Context context) {
		// Only the first call resolves the subclass and checks the SIM; later calls reuse the same
		// handler.
		if (instance == null) {
			String imsi = AndroidEnvironmentHandler.getIMSI(context);
			// A missing IMSI, or one that differs from the stored one, clears the saved session id
			// and MSISDN, so a SIM change starts without the old session.
			if (imsi == null || (imsi != null && isNewSIM(context, imsi))) {
				resetSIDAndIMSI(context, imsi);
			}
			instance = getCurrentSettingsHandler(context);
		}
		instance.context = context;
		return instance;
	}
	
	private static SyncSettingsHandler getCurrentSettingsHandler(Context context) {
		SyncSettingsHandler handler = null;
		// Format version is a feature value for the selected profile, defaulting to "version0";
		// any value other than "version1" or "version2" also takes the version 0 branch.
		String version = RConf.getFeatureValue("SettingsSavedRemotely", AndroidProfileStorageHandler.getInstance(context).getSelectedProfile(), "version0");
		if (version.equals("version1") || version.equals("version2")) {
			// Versions 1 and 2 use a header-like body, e.g. "Login: u\r\nPassword: p\r\n", and
			// split responses on CRLF.
			paramSeparator = "\r\n";
			responseParamSeparator = paramSeparator;
			paramNameValueSeparator = ": ";		

			handler = version.equals("version2") ? new SyncSettingsHandlerVersion2(context) : new SyncSettingsHandlerVersion1(context);
		} else {
			// Version 0 uses form-style pairs, e.g. "Login=u&Password=p", and splits responses on
			// a bare newline.
			paramSeparator = "&";
			responseParamSeparator = "\n";
			paramNameValueSeparator = "=";

			handler = new SyncSettingsHandlerVersion0(context);
		}

		return handler;
	}
	
	
	
	/**
	 * Retrieve the sync settings from the server
	 * @return the SettingsResponse object
	 */
	public SettingsResponseObject retrieveSettings(int reason) {
		Log.debug("SyncSettingsHandler => SETTINGS_RETRIEVE");

		SettingsResponseObject responseObj;
		
		// Without a configured server URL no request is made and GENERAL_ERROR is returned.
		String urlString = RConf.getStr("SSOManagerURL", null);
		if (urlString != null) {
			urlString = getSSOManagerURL(urlString);
		
			String responseContent = getServerSettings(urlString, getPostParams());
			// getServerSettings swallows every exception and returns null, so null here means no
			// body was read and maps to NETWORK_ERROR.
			if (responseContent == null) {
				responseObj = new SettingsResponseObject();
				responseObj.returnCode = NETWORK_ERROR;
			} else 
			{
				// A body with no ExceptionCode text anywhere is treated as unusable; only bodies
				// containing it reach the subclass parser.
				if (!responseContent.contains(RESP_PARAM_NAME_EXCEPTIONCODE)) {
					responseObj = new SettingsResponseObject();
					responseObj.returnCode = GENERAL_ERROR;
				} else {
					responseObj = buildResponseObject(responseContent);
				}
			}
		} else {
			responseObj = new SettingsResponseObject();
			responseObj.returnCode = GENERAL_ERROR;
		}
		return responseObj;
	}
	
	/**
	 * Retrieve the server side settings
	 * @param urlString
	 * @param postParams
	 * @return the retrieved settings
	 */
	protected String getServerSettings(String urlString,
			StringBuffer postParams) {
		
		// Appends to the caller's buffer in place; with no caller parameters the body starts
		// directly with the API id.
		StringBuffer _params = postParams;
		String responseContent = null;
		if (_params != null) {
			_params.append(SyncSettingsHandler.paramSeparator).append(PARAM_NAME_APIID)
					.append(SyncSettingsHandler.paramNameValueSeparator)
					.append(APIIP_SETTINGS_RETRIEVE);
		} else {
					_params = new StringBuffer();
					_params.append(PARAM_NAME_APIID)
					.append(SyncSettingsHandler.paramNameValueSeparator)
					.append(APIIP_SETTINGS_RETRIEVE);
		}
		// MobileAppID is sent only when statistics exist, are enabled and have a non-empty CID.
		if (PCBStatistics.getInstance() != null && PCBStatistics.getInstance().isEnable() && PCBStatistics.CID != null 
				&& PCBStatistics.CID.length() > 0) {
				_params
					.append(SyncSettingsHandler.paramSeparator).append(PARAM_MOBILE_APP_ID)
					.append(SyncSettingsHandler.paramNameValueSeparator)
					.append(PCBStatistics.CID);
				
			}
		
		// Trailing separator closes the last pair, so a version 0 body ends like
		// "...&APIID=AUTH-SETTINGS-RETRIEVE&".
		_params.append(paramSeparator);
		if (SyncApp.isDebuggable()) {
			Log.debug("SyncSettingsHandler POST data NOT Encoded: " + _params.toString());
		}
		IntHolder responseCode = new IntHolder();
		try{
			// Applying getSSOManagerURL to an already suffixed URL leaves it unchanged, since it
			// only appends when the suffix is missing.
			responseContent = sendRequest(getSSOManagerURL(urlString), _params, responseCode);
		}catch (ClientProtocolException ex) {
			Log.debug("HTTP ERROR: message => " + ex.getMessage() + " Exception => " + ex);
	    		if ((responseCode.value != -1) && (responseCode.value != 200)) {
	    			PCBStatistics.getInstance().recordActionRetrieveSettingsError(responseCode.value, responseContent);
	    		}
			
		} catch (IOException ex) {
			Log.debug("HTTP ERROR: message => " + ex.getMessage() + " Exception => " + ex);
			// TLS failures are also sent to the server logger together with the WiFi and roaming
			// state captured in sendRequest.
			if (ex instanceof SSLException){
				ServerLoggingHandler.getInstance(context, this).sendHTTPSErrorLogs((SSLException)ex, wasWiFi, wasRoaming);
			}
			if ((responseCode.value != -1) && (responseCode.value != 200)) {
    			PCBStatistics.getInstance().recordActionRetrieveSettingsError(responseCode.value, responseContent);
    		}
		} catch (Exception ex) {
			Log.debug("HTTP ERROR: message => " + ex.getMessage() + " Exception => " + ex);
			if ((responseCode.value != -1) && (responseCode.value != 200)) {
    			PCBStatistics.getInstance().recordActionRetrieveSettingsError(responseCode.value, responseContent);
    		}
			
		}
		
		Log.debug("RETURNING RESPONSE CONTENT: " + responseContent);
		
		return responseContent;
	}
	
	protected String sendRequest(String urlString, StringBuffer postParams, IntHolder responseCode) throws IOException{
		return sendRequest(urlString, postParams, null, responseCode);
	}
	
	/**
	 * Opens the connection through OkHttpClient, using an HTTP proxy unless the configured port is
	 * -1, POSTs the body as text/plain, then reads the whole reply with each byte appended as one
	 * char. The status is written into responseCode even when the method later throws, which lets
	 * callers log it.
	 */
	protected String sendRequest(String urlString, StringBuffer postParams, Map<String,String> headers, IntHolder responseCode) throws IOException {
		OkHttpClient httpClient = new OkHttpClient();
		String proxyHost = Defaults.PROXY_HOST();
		int proxyPort = Defaults.PROXY_PORT(context);
		
		URL url = new URL(urlString);
		HttpURLConnection con;
		
		Log.debug("SyncSettingsHandler:: send request to: " + url);
		
		// Captured before connecting so an SSLException handler can report the conditions of this
		// attempt.
		wasWiFi = AndroidEnvironmentHandler.isWiFiConnected(context);
		wasRoaming = AndroidEnvironmentHandler.isRoaming(context);
		
		if (proxyPort != -1) {
			Log.debug("SyncSettingsHandler using Proxy HOST: " + proxyHost);
			Log.debug("SyncSettingsHandler using Proxy PORT: " + proxyPort);

			InetSocketAddress proxyAddr = new InetSocketAddress(proxyHost, proxyPort);

			Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
			
			httpClient.setProxy(proxy);
		} else {
			Log.debug("SyncSettingsHandler not using Proxy");
		}
		con = httpClient.open(url);
		
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("X-O3SIS-CLIENT-POST", String.valueOf(1));
		con.setRequestProperty("Content-Type", "text/plain");
		
		// Caller headers are set after the fixed ones, so setRequestProperty lets them replace
		// Content-Type or the client marker.
		if (headers != null && headers.size() > 0) {
			Iterator<String> iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				con.setRequestProperty(key, headers.get(key));
			}
		}	
		
		try {
		DataOutputStream os = new DataOutputStream(con.getOutputStream());
		try {
			os.write(postParams.toString().getBytes());
		} finally {
			os.close();
		}

		int chr;
		// Reset to -1 so callers can tell "no status read" apart from a real HTTP status.
		responseCode.value = -1;
		try {
			responseCode.value = con.getResponseCode();
		} catch (IOException ex) {
			// response code stays -1 if it cannot be read
		}
		// HttpURLConnection.getInputStream throws for statuses of 400 and above, so those reach
		// the caller as an IOException with responseCode already set.
		InputStream is = con.getInputStream();
		StringBuffer retVal = new StringBuffer();
		String response;
		try {
			while ((chr = is.read()) != -1)
				retVal.append((char) chr);
			response = retVal.toString();
			if ((responseCode.value != -1) && (responseCode.value != 200)) {
    			PCBStatistics.getInstance().recordActionRetrieveSettingsError(responseCode.value, response);
    		}
		} finally {
			is.close();			
		}
		// A completed exchange over an https URL sets a persistent flag; nothing in this class
		// clears it.
		if (url.getProtocol().contains("https"))
			setWasHttpsBefore(true);
		
		return response;
		} finally {
			// Outer finally disconnects on both the success path and every exception path.
			con.disconnect();
		}
	}
	
	
	
	/**
	 * Upload the user settings to the server
	 * @param settings
	 * @return true in case of successful result.
	 */
	public boolean uploadUserSettings(Hashtable<String, Integer> settings) {
		
		// Starts from the subclass's login parameters, the same base as the retrieve request.
		return updateServerSettings(settings, getPostParams());
	}
	
	/**
	 * Posts to the configured URL exactly as stored, without the ssomanager.osp suffix used for
	 * retrieval. Returns true once a reply body is read and false on any exception; a missing URL
	 * makes new URL throw, which also ends in false.
	 */
	protected boolean updateServerSettings(Hashtable<String, Integer> settings, StringBuffer _params) {

		OkHttpClient httpClient = new OkHttpClient();

		Log.debug("SyncSettingsHandler => HTTP SAVE_SETTINGS");
		int responseCode = -1;
		String response = null;
		try {
			URL url = new URL(RConf.getStr("SSOManagerURL", null));
			HttpURLConnection con;

			String proxyHost = Defaults.PROXY_HOST();
			int proxyPort = Defaults.PROXY_PORT(context);

			wasWiFi = AndroidEnvironmentHandler.isWiFiConnected(context);
			wasRoaming = AndroidEnvironmentHandler.isRoaming(context);

			if (proxyPort != -1) {

				Log.debug("SessionHandler using Proxy HOST: "
						+ proxyHost);
				Log.debug("SessionHandler using Proxy PORT: "
						+ proxyPort);

				InetSocketAddress proxyAddr = new InetSocketAddress(proxyHost,
						proxyPort);

				Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
			
				httpClient.setProxy(proxy);
			
				con = httpClient.open(url);
			} else {
				Log.debug("SessionHandler not using Proxy");
				con = httpClient.open(url);
			}
		
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("X-O3SIS-CLIENT-POST", String.valueOf(1));
			con.setRequestProperty("Content-Type", "text/plain");

			// Example version 0 body:
			// "Login=u&Password=p&Type=client&APIID=AUTH-SETTINGS-UPDATE&Contacts=1&"; the
			// settings follow in Hashtable enumeration order, which is unspecified.
			_params.append(paramSeparator).append(PARAM_NAME_APIID).append(
					paramNameValueSeparator).append(APIIP_SETTINGS_UPDATE);
			
			//append settings to post parameters
			Enumeration<String> e = settings.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				Integer value = settings.get(key);

				_params.append(paramSeparator).append(key).append(
						paramNameValueSeparator).append(value);
			}

			_params.append(paramSeparator);
			// POST data contains the login credentials
			if (SyncApp.isDebuggable()) {
				Log.debug("HTTP SAVE_SETTINGS POST data: "
						+ _params);
			}

			try {
			DataOutputStream os = new DataOutputStream(con.getOutputStream());
			try {
				os.write(_params.toString().getBytes());
			} finally {
				os.close();
			}

			int chr;

			try {
				responseCode = con.getResponseCode();
			} catch (IOException ex) {
				// response code stays -1 if it cannot be read
			}
			
			InputStream is = con.getInputStream();
			StringBuffer retVal = new StringBuffer();
			try {
				while ((chr = is.read()) != -1)
					retVal.append((char) chr);
				response = retVal.toString();
				if ((responseCode != -1) && (responseCode != 200)) {
	    			PCBStatistics.getInstance().recordActionUpdateSettingsError(responseCode, response);
	    		}				

			Log.debug("HTTP SAVE_SETTINGS REPLY: " + response);
				
				if (url.getProtocol().contains("https"))
					setWasHttpsBefore(true);
				
			// True only says a body was read; a non-200 status below 400 is merely recorded in
			// statistics, while 400 and above already threw at getInputStream.
			return true;
		} finally {
			is.close();
		}
			} finally {
				con.disconnect();
			}
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if ((responseCode != -1) && (responseCode != 200)) {
    			PCBStatistics.getInstance().recordActionRetrieveSettingsError(responseCode, response);
    		}
		} catch (IOException e) {
			e.printStackTrace();
			
			if (e instanceof SSLException){
				ServerLoggingHandler.getInstance(context, this).sendHTTPSErrorLogs((SSLException)e, wasWiFi, wasRoaming);
			}
			if ((responseCode != -1) && (responseCode != 200)) {
    			PCBStatistics.getInstance().recordActionUpdateSettingsError(responseCode, response);
    		}
			
		} catch (Exception e) {
			e.printStackTrace();
			if ((responseCode != -1) && (responseCode != 200)) {
    			PCBStatistics.getInstance().recordActionRetrieveSettingsError(responseCode, response);
    		}
		}
		return false;
	}
	
	/**
	 * Splits each line at the first ": " only and skips lines without it; alert keys go into the
	 * response, everything else, including the ExceptionCode line, into the table. For
	 * "ServerAlertMessage: T" followed by "ServerAlertMessage: B", T becomes alertTitle and B
	 * alertMessage, and any further one overwrites alertMessage. A non-numeric ServerAlertType
	 * throws NumberFormatException to the caller.
	 */
	protected Hashtable<String, String> buildSettingsTable(String[] lines, SettingsResponseObject response) {
		Hashtable<String, String> settingsList = new Hashtable<String, String>();
		
		// Fill the settings table
		boolean firstRowDone=false;
		for (int i = 0; i < lines.length; i++) {
			final String[] kvarg = StringUtil.split(lines[i], SyncSettingsHandler.RESPONSE_NAME_VALUE_SEPARATOR, 2);
			if(kvarg.length<2){
				continue;//unable to parse key value pair
			}
			String key = kvarg[0].trim();
			String value = kvarg[1].trim();

			if(key.equals("ServerAlertType")){
				response.alertType=Integer.parseInt(value);
			} else if(key.equals("ServerAlertMessage")) {
				if(!firstRowDone)
					response.alertTitle= value;
				else
					response.alertMessage=value;
				firstRowDone=true;
			} else if(key.equals("ServerAlertURL")) {
				response.alertURL=value;
			}else{ //object part
				settingsList.put(key, value);
			}
		}
		return settingsList;
	}
	
	
	/**
	 * Null login or password are sent as empty values; no trailing separator is added, so callers
	 * append the next pair directly.
	 */
	protected StringBuffer getLoginParams(){
		StringBuffer _params = new StringBuffer();
		
		/*
		 * Get the SyncProfile and its login
		 */
		AndroidProfileStorageHandler storage = AndroidProfileStorageHandler
				.getInstance(context);
		SyncProfile selectedProfile = storage.getSelectedProfile();
		String username = selectedProfile.getLogin();
		String password = selectedProfile.getPassword();

		_params.append(PARAM_NAME_LOGIN).append(paramNameValueSeparator).append((username == null) ? "" : username)
				.append(paramSeparator).append(PARAM_NAME_PASSWORD)
				.append(paramNameValueSeparator).append((password == null) ? "" : password);
		
		return _params;
	}
	
	/**
	 * Null value is a no-op. Otherwise the item is looked up by Integer type, created through the
	 * factory and inserted if absent, and marked active only when the state equals
	 * SERVER_STATE_ACTIVATED. A non-numeric value throws NumberFormatException.
	 */
	protected void saveDataStoreItem(Hashtable dataStoreItems, int type, String value){
		if (value != null) {
			int settingIntValue = Integer.parseInt(value);
			Integer profileDataStoreItemKey = new Integer(type);
			DataStoreItem currentItem = (DataStoreItem) dataStoreItems
					.get(profileDataStoreItemKey);
			if (currentItem == null) {
				currentItem = DataStoreItemFactory.getDataStoreItem(type);
				dataStoreItems.put(profileDataStoreItemKey, currentItem);
			}
			currentItem.setServerState(settingIntValue);

			if (settingIntValue == DataStoreItem.SERVER_STATE_ACTIVATED) {
				currentItem.setActive(true);
			} else {
				currentItem.setActive(false);
			}
		}
	}
	
	/**
	 * Marks audio, bookmarks and notes as not allowed; subclasses call this before applying server
	 * values so these types stay disabled.
	 */
	protected void setDisabledDataStoreItems(Hashtable dataStoreItems){
		int type = SCLEngine.fAudio;
		saveDataStoreItem(dataStoreItems, type, STATE_NOT_ALLOWED_STR);
		type = SCLEngine.fBookmarks;
		saveDataStoreItem(dataStoreItems, type, STATE_NOT_ALLOWED_STR);
		type = SCLEngine.fNotes;
		saveDataStoreItem(dataStoreItems, type, STATE_NOT_ALLOWED_STR);		
	}
	
	/**
	 * Save the server side setting values into the SyncProfile
	 * @param settingsList
	 */
	abstract protected void saveSettings(Hashtable settingsList);
	/**
	 * @return the StringBuffer containing the POST data
	 */
	abstract protected StringBuffer getPostParams();
	/**
	 * Build the response object
	 * @param retrievedObject
	 */
	abstract protected SettingsResponseObject buildResponseObject(String retrievedObject);
	
	public int getMessageBackupInfo(){
		return currentMessageBackupInfo;
	}
	
	public void setMessageBackupInfo(int messageBackupInfo){
		currentMessageBackupInfo = messageBackupInfo;
	}
	
	private void setWasHttpsBefore(boolean result){
		SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = genPrefs.edit();
		editor.putBoolean("had_https_conn", result);
		editor.commit();
	}
	
	/**
	 * Drops the session id and MSISDN; stores the new IMSI, or removes the stored one when none is
	 * available.
	 */
	private static void resetSIDAndIMSI(Context context, String imsi) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("https_sid");
		editor.remove("msisdn");
		if(imsi == null){
			editor.remove("sim_imsi");
		} else {
			editor.putString("sim_imsi", imsi);
		}
		editor.commit();
	}
	
	/**
	 * Empty-string default means a real IMSI on a first run counts as new, which triggers the
	 * reset in getInstance.
	 */
	private static boolean isNewSIM(Context context, String imsi) {
		String exImsi = context.getSharedPreferences("O3SISPrefs",Context.MODE_PRIVATE).getString("sim_imsi", "");
		return !exImsi.equals(imsi == null? "" : imsi);
	}
	
	/**
	 * Clears the authentication key and request id together so neither is left without the other.
	 */
	public void removeReqId_Key(Context context) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();	
		editor.remove("auth_key");
		editor.remove("auth_req_id");
		editor.commit();
	}

	public void setAuthReqId(Context context, String reqId) {
		SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = genPrefs.edit();
		editor.putString("auth_req_id", reqId);
		editor.commit();
	}
	
	public String getAuthReqId(Context context) {
		return context.getSharedPreferences("O3SISPrefs",Context.MODE_PRIVATE).getString("auth_req_id", "");
	}
	
	public int getCurrentAuthScheme() {
		return currentAuth;
	}
	
	public void setCurrentAuthScheme(int scheme) {
		currentAuth = scheme;
	}
	
	/**
	 * -1 marks "never stored"; the fallback follows the same feature rule the constructor applies
	 * to currentAuth.
	 */
	public int getLastAuthScheme(Context context) {
		int auth = context.getSharedPreferences("O3SISPrefs",Context.MODE_PRIVATE).getInt("auth", -1);
		
		if(auth == -1){
			if(RConf.isFeatureEnabled("SeamlessAuthentication", true)){
				auth = AUTH_SEAMLESS;
			}else{
				auth = AUTH_CREDENTIALS;
			}
		}		
		
		return auth;
	}
	
	public void setLastAuthScheme(Context context, int auth) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("auth", auth);
		editor.commit();		
	}
	
	public String getAuthKey() {
		return context.getSharedPreferences("O3SISPrefs",Context.MODE_PRIVATE).getString("auth_key", "");
	}
	
	public void setAuthKey(Context context, String key) {
		SharedPreferences genPrefs = context.getSharedPreferences("O3SISPrefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = genPrefs.edit();
		editor.putString("auth_key", key);
		editor.commit();
		android.util.Log.d("o3sis", "key saved");
	}
	
	/**
	 * Null when no session id has been stored or after a SIM reset.
	 */
	protected String getSID() {
		return context.getSharedPreferences("O3SISPrefs",Context.MODE_PRIVATE).getString("https_sid", null);
	}
	
	public void setSID(String SID) {
		SharedPreferences settings = context.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("https_sid", SID);		
		editor.commit();
	}
	
	protected String getSSOManagerURL(String urlString){
			StringBuffer httpsURL = new StringBuffer(urlString);
			if (!urlString.endsWith("ssomanager.osp")){
				if (urlString.endsWith("/")) 
					httpsURL.append("ssomanager.osp");
				else
					httpsURL.append("/ssomanager.osp");
			}
			return httpsURL.toString();
	}
	
}
