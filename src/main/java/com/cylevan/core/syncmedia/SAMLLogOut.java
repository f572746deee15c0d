package com.cylevan.core.syncmedia;

import android.content.Context;
import android.os.Build;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.pcb.democenter.util.Log;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SAMLLogout class has code for SAML logout for the Customer ID. OSP Call is made in this class.
 *
 */
public class SAMLLogOut extends BaseCnsEndpoint {


    private final static String SID_KEY = "SID";
    private final static String paramNameValueSeparator = "=";
    private final static String paramSeparator = "&";
    private final static String APIID_KEY = "APIID";
    private final static String APIID_VALUE_FOR_SAMLLOGOUT = "AUTH-SAML-LOGOUT";

    public SAMLLogOut(Context context, String baseRequestURL) {
        super(context, baseRequestURL);
    }

    /**
     * Sends the SAML logout request for the given session id
     *
     * @param sID session id
     * @return the redirect location, or null on failure
     */
    public String execute(final String sID) {
        Request request = createSAMLLogOutRequest(sID);
        Log.debug("Logout SAML request sent");
        Response response = processRequest(request, true);
        return handleLogoutSAMLAssertionResponse(response);
    }

    /**
     * Creates the logout Request URL and the logout Post data
     *
     * @param sID session id
     * @return Postdata Request Object Containing the logout url and the post data
     */
    private Request createSAMLLogOutRequest(final String sID){
        Request request = new Request();
        Map<String, String> requestHeaders = new HashMap<String, String>();
        // The request goes to the base URL itself. The APIID form field selects the logout
        // operation.
        request.setUrl(mBaseRequestURL);
        request.setMethodType("POST");
        StringBuffer postData = new StringBuffer();
        // For example, sID "abc" gives "APIID=AUTH-SAML-LOGOUT&SID=abc".
        postData.append(APIID_KEY).append(paramNameValueSeparator).append(APIID_VALUE_FOR_SAMLLOGOUT)
                .append(paramSeparator).append(SID_KEY).append(paramNameValueSeparator).append(sID);
        request.setPostData(postData.toString().getBytes());
        // This header matches the name=value&name=value layout of the body.
        requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        String osVersion = Build.VERSION.RELEASE;
        String userAgent = String.format("Welrotec CloudConvergenceClient 1.0 / Android %1$s", osVersion);
        requestHeaders.put("User-Agent", userAgent);
        request.setHeaders(requestHeaders);
        return request;
    }


    /**
     * This endpoint builds and sends its request in execute, so these base-class hooks just return
     * null.
     */
    @Override
    protected Request createEndPointRequest(RequestType currentRequestType) {
        return null;
    }

    @Override
    protected RequestType handleResponse(Response resp,
                                         RequestType currentRequestType) {
        return null;
    }

    /**
     * Handles the SAML Logout Response and returns the redirect location of a 302 response
     *
     * @param response server response
     * @return the Location header value, or null if the response was not a redirect
     */
    private String handleLogoutSAMLAssertionResponse(final Response response){
        String responseString = null;

        // Success is a 302 redirect, not 200. Any other status, including 200, yields null.
        if(response.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
            Log.debug("Logout SAML Response failed:Response Code=" + response.getResponseCode());
        }
        else
        {
            // The header name is looked up in lower case as "location". When several values are
            // present, only the first is returned.
            List<?> headerValues = response.getMultiResponseHeaders("Location".toLowerCase());
            responseString = (String) headerValues.get(0);
        }
        return responseString;
    }
}
