/*
 * Plain holder for the three strings read from an authentication reply: an error message, a URL
 * and a SAML response; each field stays null until its setter is called.
 */
package com.welrotec.cnslibrary.modelobjects;

/**
 * This class holds the SAML Assertion details
 */
public class SAMLAssertionResponse {

    private String mError;
    private String mUrl;
    private String mSamlResponse;

    public String getError() {
        return mError;
    }

    public void setError(String error) {
        this.mError = error;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getSamlResponse() {
        return mSamlResponse;
    }

    public void setSamlResponse(String samlResponse) {
        this.mSamlResponse = samlResponse;
    }
}
