/*
 * Turns a JSON reply body into a SAMLAssertionResponse by reading the error, url and SAMLResponse
 * strings from its data object.
 */
package com.cylevan.core.syncmedia.parsers;

import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.pcb.democenter.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateResponseParser extends ResponseParser<SAMLAssertionResponse> {

    private static final String TAG_DATA = "data";
    private static final String TAG_ERROR = "error";
    private static final String TAG_URL = "url";
    private static final String TAG_SAMLRESPONSE = "SAMLResponse";

    @Override
    public SAMLAssertionResponse parseResponse(String responseString){
        SAMLAssertionResponse samlAssertionResponse = null;
        try {
            JSONObject jSonResponse = new JSONObject(responseString);

            // Without a top-level data key the result stays null; for example, {"error":"1"}
            // yields null.
            if (jSonResponse.has(TAG_DATA)) {
                JSONObject jSonData = jSonResponse.getJSONObject(TAG_DATA);
                samlAssertionResponse = new SAMLAssertionResponse();
                // Each field is copied only when present, so absent keys are left unset on the
                // response object.
                if (jSonData.has(TAG_ERROR)) {
                    samlAssertionResponse.setError(jSonData.getString(TAG_ERROR));
                }
                if (jSonData.has(TAG_URL)) {
                    samlAssertionResponse.setUrl(jSonData.getString(TAG_URL));
                }
                if (jSonData.has(TAG_SAMLRESPONSE)) {
                    samlAssertionResponse.setSamlResponse(jSonData.getString(TAG_SAMLRESPONSE));
                }
            }
        }
        catch(JSONException e) {
           // A malformed body or a data value that is not an object gives null, since the
           // exception is thrown before the object is created.
           Log.debug("Failed to parse response for SAML Assertion in AuthenticateResponseParser" + e + " " + e.getMessage());
            e.printStackTrace();

        }
        return samlAssertionResponse;
    }
}
