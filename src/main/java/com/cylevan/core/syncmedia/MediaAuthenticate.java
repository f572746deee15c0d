package com.cylevan.core.syncmedia;

import android.content.Context;

import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;

/**
 * MediaAuthenticate Helper Class contains public api request for SAMLAssertion and SAMLLogout and sets max
 * retry count
 */
public class MediaAuthenticate {

    /**
     * The one-argument overloads use this default, so they make a single attempt with no retries.
     */
    private static final int NO_RETRY = 0;
    private String mBaseRequestURL;
    private Context mContext;


    public MediaAuthenticate(final Context context, final String baseRequestURL) {
        super();
        mContext = context;
        mBaseRequestURL = baseRequestURL;
    }

    /**
     * Does nothing.
     */
    public void setMaxRetryCount() {

    }

    /**
     * Request SAML Assertion from Sync Media Authenticate server
     * @param sID session id
     * @param maxRetryCount maximum number of retries
     * @return the parsed SAML assertion, or null on failure
     */
    public SAMLAssertionResponse requestSAMLAssertion(final String sID, final int maxRetryCount) {
        // A new endpoint is created for each call. The retry count set here applies to this
        // request only, and no state carries over between calls.
        SAMLAssertion samlAssertion = new SAMLAssertion(mContext, mBaseRequestURL);
        samlAssertion.setMaxRetryCount(maxRetryCount);
        return samlAssertion.execute(sID);
    }

    public SAMLAssertionResponse requestSAMLAssertion(final String sID) {
        return requestSAMLAssertion(sID, NO_RETRY);
    }
    /**
     * Request Logout from Sync Media Authenticate Server
     * @param sID session id
     * @param maxRetryCount maximum number of retries
     * @return the redirect location, or null on failure
     */
    public String requestLogOutSAMLAssertion(final String sID, final int maxRetryCount) {
        SAMLLogOut samlLogout = new SAMLLogOut(mContext, mBaseRequestURL);
        samlLogout.setMaxRetryCount(maxRetryCount);
        return samlLogout.execute(sID);
    }

    /**
     * Same as the two-argument form, with a retry count of zero.
     */
    public String requestLogOutSAMLAssertion(final String sID) {
        return requestLogOutSAMLAssertion(sID, NO_RETRY);
    }
}
