package com.welrotec.pcb.democenter.handler;

import android.content.Context;
import android.content.Intent;

import com.welrotec.pcb.democenter.ScreenSeamlessAuthWaiting;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PCBStatistics;
import com.welrotec.pcb.democenter.util.SettingsResponseObject;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;

/**
 * Implementation of the SyncSettingsHandler for the settings version 2
 *
 */
public class SyncSettingsHandlerVersion2 extends SyncSettingsHandlerVersion1
{
    // - CONSTANT DECLARATION ----------------------------------------------------------------------
    private static final int    VERSION = 2;
    protected static final String PARAM_NAME_OTP         = "OTP";
    protected static final String PARAM_NAME_SID         = "SID";
    protected static final String AUTH_MSISDN_MOBILEAPP  = "AUTH-MSISDN-MOBILEAPP";

    // - MEMBERS DECLARATION -----------------------------------------------------------------------
    private Context context;
    private SyncProfile profile;

    /**
     * Constructor
     *
     * @param aContext Application context
     */
    public SyncSettingsHandlerVersion2(Context aContext)
    {
        super(aContext);
        context = aContext;
        AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
        profile = storageHandler.getSelectedProfile();
    }


    /**
     * Request the settings from the server and update the related fields.
     * The SID, the home network MSISDN, the login / password credentials and the seamless
     * authentication are tried in turn.
     *
     * @return The return code of the operation.
     * @param aType  the type of operation
     */
    @Override
    public SettingsResponseObject retrieveSettings(int aType)
    {
        Log.debug("SyncSettingsHandlerVersion2 => SETTINGS_RETRIEVE");
        String responseContent = null;
        SettingsResponseObject responseObj;
        String ssoAccountMgr = RConf.getStr("SSOManagerURL", null);
        if(ssoAccountMgr != null)
        {
            // first check if the SID is available
            String sid = profile.getSSOSessionID(context);
            if(sid != null)
            {
                // SID is possibly valid so try using it
                Log.debug("SyncSettingsHandlerVersion2 :: SID available => request settings using SID");
                StringBuffer params = getPostParams();
                params.append(paramSeparator).append(PARAM_NAME_SID).append(paramNameValueSeparator).append(sid);
                ssoAccountMgr = getSSOManagerURL(ssoAccountMgr);
                responseContent = getServerSettings(ssoAccountMgr, params);
                responseObj = buildResponseObject(responseContent);
                if(responseObj.returnCode == SUCCESS)
                    return responseObj;
            }

            // SID did not work => try the home network MSISDN
            if(isHomeNetwork() == true)
            {
                // HOME Network
                Log.debug("SyncSettingsHandlerVersion2 :: HOME Network => request settings using MSISDN");
                responseContent = getSettingsUsingMSISDN(ssoAccountMgr);
                responseObj = buildResponseObject(responseContent);
                if(responseObj.returnCode == SUCCESS)
                    return responseObj;
            }

            // Check the current authentication scheme

            SyncSettingsHandler settingsHandler = SyncSettingsHandler.getInstance(context);
            int authScheme = settingsHandler.getCurrentAuthScheme();
            if((authScheme != AUTH_SEAMLESS)
                && (hasLoginCredentials() == true))
            {
                // there are login / password credentials
                Log.debug("SyncSettingsHandlerVersion2 :: has login credentials => request settings using login/pw");
                responseContent = getSettingsUsingCredentials(ssoAccountMgr);
                responseObj = buildResponseObject(responseContent);
                if(responseObj.returnCode == SUCCESS)
                    return responseObj;
            }

            if(authScheme != AUTH_CREDENTIALS)
            {
                AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
                SyncProfile profile = storageHandler.getSelectedProfile();

                String countryCode = AndroidEnvironmentHandler.getCountryCode(context, profile);
                String completeMSISDN = AndroidEnvironmentHandler.getMSISDN(context, null);
                if(completeMSISDN != null && completeMSISDN.trim().length() > 0)
                {
                    if (completeMSISDN.startsWith(countryCode) == false)
                    {
                        completeMSISDN = new StringBuilder().append(countryCode).append(completeMSISDN).toString();
                    }
                }
                else
                {
                    // We do not have any MSISDN, so the seamless authentication cannot be performed
                    responseObj = new SettingsResponseObject();
                    responseObj.returnCode = AUTHENTICATION_FAILED;
                    return responseObj;
                }

                // Send 'seamless authentication' request
                // => update the auth request ID and key in the profile
                Log.debug("SyncSettingsHandlerVersion2 :: has login credentials => request settings using Seamless Auth");
                ssoAccountMgr = getSSOManagerURL(ssoAccountMgr);

                responseContent = getSettingsUsingSeamlessAuth(ssoAccountMgr);
                // only the status code is checked here, the settings are not saved
                responseObj = buildResponseObject(responseContent, false);
                if(responseObj.returnCode == SUCCESS)
                {
                    // extract AuthRequestId and AuthRequestKey parameters
                    String[] lines = responseContent.split(responseParamSeparator);
                    for(int i=0; i<lines.length; i++)
                    {
                        String kvarg[] = StringUtil.split(lines[i], ": ", 2);
                        if (kvarg.length >= 2)
                        {
                            String key = kvarg[0].trim();
                            String value = kvarg[1].trim();
                            if(key.equals("AuthKey"))
                                setAuthKey(context, value);
                            else if(key.equals("AuthRequestID"))
                                setAuthReqId(context, value);
                        }
                    }

                    if((aType != 1)
                            && (authScheme == AUTH_SEAMLESS))
                    {
                        // Display the waiting screen if needed
                        Intent i = new Intent(context, ScreenSeamlessAuthWaiting.class);
                        // started from a non-activity context
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }

                    // test succeeded => return response object
                    return responseObj;
                }
            }

            // no more options to test => return the error
            responseObj = buildResponseObject(responseContent);
        }
        else
        {
            // the SSO account manager URL does not exist
            responseObj = new SettingsResponseObject();
            responseObj.returnCode = GENERAL_ERROR;
        }

        return responseObj;
    }


    /**
     * Upload the settings to the server
     *
     * @param settingsToUpload    Hashtable containing the new settings to store
     *
     * @return boolean  Flag indicating if the settings upload was successful or not.
     */
    @Override
    public boolean uploadUserSettings(Hashtable<String, Integer> settingsToUpload)
    {
        boolean result;
        // check the SID
        String sid = profile.getSSOSessionID(context);
        if(sid == null)
        {
            // SID not available => cannot update the settings
            result = false;
        }
        else
        {
            // SID is possibly valid so try using it
             StringBuffer params = getPostParams();
             params.append(paramSeparator).append(PARAM_NAME_SID).append(paramNameValueSeparator).append(sid);
             result = updateServerSettings(settingsToUpload, params);
        }
        return result;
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
        return buildResponseObject(responseContent, true);
    }

    /**
     * Process the response and create the response object. If everything is fine (no errors), 
     * saves the settings if saveSettings flag equals to true
     *
     * @param responseContent       the content of the server response
     * @param saveSettings          if true, save the settings ; otherwise just check the status code
     *
     * @return The response object
     */
    protected SettingsResponseObject buildResponseObject(String responseContent, boolean saveSettings)
    {
        SettingsResponseObject response;
        if(responseContent == null)
        {
            SettingsResponseObject responseObj = new SettingsResponseObject();
            responseObj.returnCode = NETWORK_ERROR;
            response = responseObj;
        }
        else
        {
            if(responseContent.contains("ExceptionCode") == false)
            {
                SettingsResponseObject responseObj = new SettingsResponseObject();
                responseObj.returnCode = GENERAL_ERROR;
                response = responseObj;
            }
            else
            {
                Log.debug("SyncSettingsHandlerVersion2 :: SETTINGS_RETRIEVE response: " + responseContent);

                // Extract information from the server response
                response = new SettingsResponseObject();

                String[] lines = responseContent.split(responseParamSeparator);

                for (String line : lines)
                {
                    if (line.contains("ExceptionCode"))
                    {
                        String result[] = line.split(": ");
                        if (result.length != 2)
                        {
                            response.returnCode = AUTHENTICATION_FAILED;
                            return response;
                        }
                        else
                        {
                            String code = result[1].trim();
                            if (code.contains(String.valueOf(AUTHENTICATION_FAILED)))
                            {
                                response.returnCode = AUTHENTICATION_FAILED;
                                return response;
                            }
                        }
                    }
                }
                
                if(saveSettings == true)
                {
	                // keep the settings given by the server
	                saveSettings(buildSettingsTable(lines, response));
                }
                
                response.returnCode = SUCCESS;
            }
        }
        
        return response;
    }
    
    /**
     * Parse the settings hashtable and store them in the corresponding objects.
     *
     * @param settingsList
     */
    @Override
    protected void saveSettings(Hashtable settingsList)
    {
        super.saveSettings(settingsList);

        //store SID
        String sid = (String)settingsList.get(PARAM_NAME_SID);
        if(sid != null)
        {
            profile.setSSOSessionID(context, sid);
        }
    }

    /**
     * Build and returns the POST parameters String that is used to make the request with the http protocol.
     *
     * @return The SETTINGS_RETRIEVE POST parameters, used to build the HTTP request.
     */
    @Override
    protected StringBuffer getPostParams()
    {
        StringBuffer params = new StringBuffer();

        params.append(PARAM_NAME_VERSION).append(paramNameValueSeparator).append(VERSION);
        // add the syncml info
        params.append(paramSeparator).append(PARAM_NAME_SYNCML_INFO).append(paramNameValueSeparator)
        .append(syncMLDevInfo);
        params.append(paramSeparator).append(PARAM_NAME_ENCRYPTION).append(paramNameValueSeparator)
        .append(PARAM_ENCRYPTION_VALUE);
        // add the device type
        params.append(paramSeparator).append("Type").append(paramNameValueSeparator).append("client");

        return params;
    }

    //
    // SPECIFICS GETTER / SETTER
    //

    /**
     * Retrieve the setting from the server using the home MSISDN
     *
     * @return
     */
    private String getSettingsUsingMSISDN(String setUrl)
    {
        // remove the HTTPS flag from the URL
        setUrl = setUrl.replaceFirst("(?i)^https", "http");
        return getServerSettings(setUrl.toString(), getPostParams());
    }

    /**
     * Retrieve the setting from the server using the login / password credentials
     *
     * @return
     */
    private String getSettingsUsingCredentials(String setUrl)
    {
        StringBuffer params = getLoginParams();
        params.append(paramSeparator).append(getPostParams());
        return getServerSettings(setUrl.toString(), params);
    }

    /**
     * Retrieve the setting from the server using the Seamless Authentication mechanism
     *
     * @return
     */
    private String getSettingsUsingSeamlessAuth(String setUrl)
    {
        return getServerSettingsSeamlessAuth(setUrl, null);
    }

    /**
     * Send the seamless authentication request
     *
     * @return    response text
     */
    private String getServerSettingsSeamlessAuth(String aServerUrl, StringBuffer aPostParams)
    {
        if(aPostParams == null)
            aPostParams = new StringBuffer();
        else
            aPostParams.append(paramSeparator);

        aPostParams.append("APIID").append(paramNameValueSeparator).append(AUTH_MSISDN_MOBILEAPP);
        aPostParams.append(paramSeparator);
        aPostParams.append("Type").append(paramNameValueSeparator).append("client");
        // add also the separator at the end, so later we can add anything to the post parameters (if needed)
        aPostParams.append(paramSeparator);

        String responseContent = null;
        IntHolder responseCode = new IntHolder();
        try
        {
            // build the client specific header
            Map headers = new Hashtable();

            // retrieve the MSISDN and the country code
            String countryCode = AndroidEnvironmentHandler.getCountryCode(context, profile);
            String msisdn = AndroidEnvironmentHandler.getMSISDN(context, null);
            if (msisdn.startsWith(countryCode) == false)
            {
                msisdn = countryCode + msisdn;
            }

            headers.put("X-MSISDN", msisdn);
            headers.put("X-CLIENT-URL-PREFIX", RConf.getFeatureValue("SeamlessAuthentication", profile, ""));
            if(SMSSeamlessAuthReceiver.isBinarySMSMode())
            {
                headers.put("X-SMS-PORT", String.valueOf(SMSSeamlessAuthReceiver.getBinarySMSPort()));
            }

            responseContent = sendRequest(aServerUrl.toString(), aPostParams, headers, responseCode);
        }
        catch (ClientProtocolException e)
        {
            Log.debug("HTTP ERROR: message => " + e.getMessage() + " Exception => " + e);
        }
        catch (IOException e)
        {
            Log.debug("HTTP ERROR: message => " + e.getMessage() + " Exception => " + e);

            // record the request error, unless there is no response code or the response was OK
            if ((responseCode.value != -1) && (responseCode.value != HttpURLConnection.HTTP_OK))
            {
                PCBStatistics.getInstance().recordActionRetrieveSettingsError(responseCode.value, responseContent);
            }
        }
        catch (Exception e)
        {
            Log.debug("HTTP ERROR: message => " + e.getMessage() + " Exception => " + e);

            // record the request error, unless there is no response code or the response was OK
            if ((responseCode.value != -1) && (responseCode.value != HttpURLConnection.HTTP_OK))
            {
                PCBStatistics.getInstance().recordActionRetrieveSettingsError(responseCode.value, responseContent);
            }
        }
        Log.debug("RETURNING RESPONSE CONTENT: " + responseContent);

        return responseContent;
    }


    /**
     * Determine if the device is on its home network, i.e. neither roaming nor connected to WiFi.
     *
     * @return true if the device is on the home network.
     */
    private boolean isHomeNetwork()
    {
        //if the current device is in Roaming, return false.
        boolean isRoaming = AndroidEnvironmentHandler.isRoaming(context);
        if (isRoaming == true)
        {
            return false;
        }
        //if the current device is on WiFi network, return false.
        else if (AndroidEnvironmentHandler.isWiFiConnected(context) == true)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Check if the login and password credentials are present
     *
     * @return    true if yes
     */
    private boolean hasLoginCredentials()
    {
        AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = storageHandler.getSelectedProfile();

        String login = profile.getLogin();
        String password = profile.getPassword();

        return ((login != null) && (password != null));
    }


}
