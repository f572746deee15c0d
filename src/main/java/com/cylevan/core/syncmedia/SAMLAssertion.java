/*
 * Requests a SAML assertion for a session id by posting a form-style body to the base request URL,
 * then turns the reply into a SAMLAssertionResponse. execute builds the request with
 * createSamlAssertionRequest, sends it through the inherited processRequest, and, unless the call
 * was cancelled, passes the reply to handleSamlAssertionResponse, which uses
 * AuthenticateResponseParser. Every failure path ends in a null result, so callers must check for
 * null.
 */
package com.cylevan.core.syncmedia;

import android.content.Context;
import android.os.Build;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.syncmedia.parsers.AuthenticateResponseParser;
import com.cylevan.core.syncmedia.parsers.ResponseParser;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * SAMLAssertion class has code for SAML assertion for the CUSTOMER ID. OSP Call is made in this class.
 *
 */
public class SAMLAssertion extends BaseCnsEndpoint {

    /**
     * Keys and separators for the POST body that createSamlAssertionRequest assembles.
     */
    private final static String SID_KEY = "SID";
    private final static String paramNameValueSeparator = "=";
    private final static String paramSeparator = "&";
    private final static String APIID_KEY = "APIID";
    private final static String APIID_VALUE_FOR_SAMLASSERTION = "AUTH-SAML-ASSERTION";
    private static final String ACCEPT_KEY = "Accept";
    private static final String ACCEPT_VALUE = "*/*";

    public SAMLAssertion(Context context, String baseRequestURL) {
        super(context, baseRequestURL);
    }

    /**
     * Requests a SAML assertion for the given session id
     *
     * @param sID session id
     * @return SAML Assertion, or null if canceled or failed
     */
    public SAMLAssertionResponse execute(final String sID) {
        Request request = createSamlAssertionRequest(sID);
        Response response = null;
        SAMLAssertionResponse serverResponse = null;

        Log.debug("SAML Assertion request sent");
        response = processRequest(request, true);
        // When the request was cancelled, the abort flag is reset and null is returned without
        // looking at the response.
        if (isCanceled()) {
            resetAbortFlag();
        }  else {
            serverResponse = handleSamlAssertionResponse(response);
        }
        return serverResponse;
    }

    private Request createSamlAssertionRequest(final String sID) {
        Request request = new Request();
        Map<String, String> requestHeaders = new HashMap<String, String>();
        // The URL is the base URL alone, with no path added; the operation is chosen by the APIID
        // field in the body.
        request.setUrl(mBaseRequestURL);
        request.setMethodType("POST");
        StringBuffer postData = new StringBuffer();
        // For sID "abc" the body is APIID=AUTH-SAML-ASSERTION&SID=abc; the session id is appended
        // exactly as given, with no encoding.
        postData.append(APIID_KEY).append(paramNameValueSeparator).append(APIID_VALUE_FOR_SAMLASSERTION)
                .append(paramSeparator).append(SID_KEY).append(paramNameValueSeparator).append(sID);
        request.setPostData(postData.toString().getBytes());
        // Only Accept and User-Agent headers are set, and the User-Agent carries the device's
        // Android release string.
        requestHeaders.put(ACCEPT_KEY, ACCEPT_VALUE);
        String osVersion = Build.VERSION.RELEASE;
        String userAgent = String.format("Welrotec CloudConvergenceClient 1.0 / Android %1$s", osVersion);
        requestHeaders.put("User-Agent", userAgent);
        request.setHeaders(requestHeaders);
        return request;
    }

    /**
     * execute does not use either of these hooks; both return null.
     */
    @Override
    protected Request createEndPointRequest(RequestType currentRequestType) {
        return null;
    }

    @Override
    protected RequestType handleResponse(Response resp, RequestType currentRequestType) {
        return null;
    }

    private SAMLAssertionResponse handleSamlAssertionResponse(final Response response){
        SAMLAssertionResponse samlResponse = null;
        ResponseParser<SAMLAssertionResponse> parser = new AuthenticateResponseParser();
        // Any status other than HTTP 200 is logged and yields null.
        if(response.getResponseCode() != HttpURLConnection.HTTP_OK) {
            Log.debug("SAML assertion failed:Response Code=" + response.getResponseCode());
        }
        else
        {
            String responseString = response.getResponseBody();
            samlResponse = parser.parseResponse(responseString);
            if(samlResponse != null) {
                // A parsed reply counts as success only when its error field is exactly "0"; for
                // example, data.error "5" is logged and the result is discarded to null.
                if(!samlResponse.getError().equals("0")) {
                    Log.debug("SAML assertion error = " + samlResponse.getError());
                    samlResponse = null;
                }
            } else {
                // Reached when the body does not parse or lacks a data object; the logged value is
                // always null here.
                Log.debug("SAML assertion response parsing failed:SAMLResponse=" + samlResponse);
            }
        }
        return samlResponse;
    }
}
