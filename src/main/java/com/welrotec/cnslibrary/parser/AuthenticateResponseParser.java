/*
 * Turns an authentication reply string into a SAMLAssertionResponse by reading the nested "data"
 * object; parse errors are logged and swallowed, so callers get null rather than an exception.
 */
package com.welrotec.cnslibrary.parser;

import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.cnslibrary.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses response string to SAMLAssertionResponse object
 */
public class AuthenticateResponseParser extends ResponseParser<SAMLAssertionResponse> {
    @Override
    public SAMLAssertionResponse parseResponse(String responseString) {
        JSONObject json;
        // Stays null unless a "data" member is found, so malformed JSON or a reply without "data"
        // both yield null.
        SAMLAssertionResponse samlResponse = null;
        try {
            json = new JSONObject(responseString);
            if (json.has(Tags.TAG_DATA)) {
                JSONObject jsonObject = json.getJSONObject(Tags.TAG_DATA);
                // Created only after getJSONObject succeeds; if "data" is not an object the catch
                // runs first and null is returned.
                samlResponse = new SAMLAssertionResponse();
                // Each key is optional; an absent one leaves that field null.
                if (jsonObject.has(Tags.TAG_ERROR))
                    samlResponse.setError(jsonObject.getString(Tags.TAG_ERROR));
                if (jsonObject.has(Tags.TAG_URL))
                    samlResponse.setUrl(jsonObject.getString(Tags.TAG_URL));
                if (jsonObject.has(Tags.TAG_SAMLRESPONSE))
                    samlResponse.setSamlResponse(jsonObject.getString(Tags.TAG_SAMLRESPONSE));
            }
        } catch (JSONException e) {
            Log.debug("Failed to parse response for SAML Assertion in AuthenticateResponseParser" + e + " " + e.getMessage());
            e.printStackTrace();
        }
        return samlResponse;
    }
}
