/*
 * Turns a billing JSON reply into a BillingInfo from three sources: the top-level iserror,
 * requestid and timestamp; a nested data object copied into a BillingData; and the numeric code
 * inside a nested error object. Keys are read only when present, so missing ones leave their
 * fields unset.
 */
package com.cylevan.core.syncmedia.parsers;

import com.welrotec.pcb.democenter.billing.modelobjects.BillingData;
import com.welrotec.pcb.democenter.billing.modelobjects.BillingInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingResponseParser extends ResponseParser<BillingInfo> {
    private static final String TAG_ERROR = "error";
    private static final String TAG_CODE = "code";
    private static final String TAG_IS_ERROR = "iserror";
    private static final String TAG_REQUEST_ID = "requestid";
    private static final String TAG_TIMESTAMP = "timestamp";
    private static final String TAG_DATA = "data";
    private static final String TAG_MODE = "mode";
    private static final String TAG_FREE_PASS_EXPIRY =  "freePassExpiry";
    private static final String TAG_CUSTOM_MESSAGE = "customMessage";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_COST = "cost";

    @Override
    public BillingInfo parseResponse(String responseString){
        BillingInfo billingInfo = null;
        // A null body yields null; any body that parses as a JSON object yields a non-null
        // BillingInfo, even an empty {}.
        if (responseString != null) {
            try {
                JSONObject jSonResponse = new JSONObject(responseString);
                if (jSonResponse != null) {
                    billingInfo = new BillingInfo();
                    if(jSonResponse.has(TAG_IS_ERROR)) {
                        billingInfo.setIsError(jSonResponse.getBoolean(TAG_IS_ERROR));
                    }
                    if(jSonResponse.has(TAG_REQUEST_ID)) {
                        billingInfo.setRequestId(jSonResponse.getString(TAG_REQUEST_ID));
                    }
                    if(jSonResponse.has(TAG_TIMESTAMP)) {
                        billingInfo.setTimeStamp(jSonResponse.getString(TAG_TIMESTAMP));
                    }
                    // For {"requestid":"r1","data":{"mode":"paid","cost":2.5,"currency":"USD"}}
                    // the BillingData gets mode paid, cost 2.5 and currency USD, while
                    // freePassExpiry and customMessage stay unset.
                    if(jSonResponse.has(TAG_DATA)) {
                        JSONObject jSonData = jSonResponse.getJSONObject(TAG_DATA);
                        if (jSonData != null) {
                            BillingData billingData = new BillingData();
                            if(jSonData.has(TAG_MODE)) {
                                billingData.setMode(jSonData.getString(TAG_MODE));
                            }
                            if(jSonData.has(TAG_COST)) {
                                billingData.setCost(jSonData.getDouble(TAG_COST));
                            }
                            if(jSonData.has(TAG_CURRENCY)) {
                                billingData.setCurrency(jSonData.getString(TAG_CURRENCY));
                            }
                            if(jSonData.has(TAG_FREE_PASS_EXPIRY)) {
                                billingData.setFreePassExpiry(jSonData.getLong(TAG_FREE_PASS_EXPIRY));
                            }
                            if(jSonData.has(TAG_CUSTOM_MESSAGE)) {
                                billingData.setCustomMessage(jSonData.getString(TAG_CUSTOM_MESSAGE));
                            }
                            // Billing data is attached only when a data key exists; otherwise it
                            // is left at the BillingInfo default.
                            billingInfo.setBillingData(billingData);
                        }
                    }
                    // The error object is read last, and its code goes onto BillingInfo itself
                    // rather than into BillingData.
                    if(jSonResponse.has(TAG_ERROR)) {
                        JSONObject jSonError = jSonResponse.getJSONObject(TAG_ERROR);
                        if (jSonError != null) {
                            if(jSonError.has(TAG_CODE)) {
                                billingInfo.setCode(jSonError.getInt(TAG_CODE));
                            }
                        }
                    }

                }
            } catch (JSONException e) {
                // Because billingInfo is created before any field is read, a failure partway
                // through returns the partly filled object rather than null, for example when data
                // holds a string. Only a body that is not a JSON object gives null.
                e.printStackTrace();
            }
        }
        return billingInfo;
    }

}
