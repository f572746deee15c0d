/*
 * Builds and sends the billing-info GET request, and turns a billing response body into a display
 * message. getBillingInfo stores the SID in the sidValue field before calling createRequest, and
 * createEndPointRequest reads that field to build the URL, so the field must be set first.
 * createBillingMessage works apart from the request path: it parses the string with
 * BillingResponseParser and picks a message from the custom message, the billing mode, a free-pass
 * expiry or the cost and currency.
 */
package com.welrotec.pcb.democenter.billing;

import android.content.Context;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;
import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.billing.modelobjects.BillingData;
import com.welrotec.pcb.democenter.billing.modelobjects.BillingInfo;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.util.DateTimeFormatter;
import com.cylevan.core.syncmedia.parsers.BillingResponseParser;

import java.util.Date;
import java.util.Locale;

public class Billing extends BaseCnsEndpoint {
	private static final String SID = "SID";
	private static final String MODE_SUBSCRIPTION = "subscription";
	private static final String MODE_TRANSACTION = "transaction";
	private static String paramDelimiter = "?";
	private static String nameValueSeperator = "=";
	/**
	 * Set on each getBillingInfo call and read when the request URL is built; it is kept per
	 * instance, so the SID from the most recent call is the one used.
	 */
	private String sidValue ;

	public Billing(final Context context, final String baseRequestURL) {
		super(context, baseRequestURL);
	}

	public Response getBillingInfo(final String sid) {
		sidValue = sid ;
		Request req = createRequest(null) ;
		Log.debug("BillingInfo request sent");
		Response resp  = processRequest(req);
		// The override ignores the response and returns NONE, so the caller receives the raw
		// response to inspect.
		handleResponse(resp, null) ;
		return resp;
	}

	@Override
	protected RequestType handleResponse(Response resp, RequestType currentRequestType) {
		return RequestType.NONE;
	}

	@Override
	protected Request createEndPointRequest(RequestType requestType) {
		StringBuffer sb = new StringBuffer();
		// For base URL B and SID abc123 this yields B?SID=abc123, with the SID appended exactly as
		// given.
		sb.append(mBaseRequestURL)
		.append(paramDelimiter)
		.append(SID)
		.append(nameValueSeperator)
		.append(sidValue);
		Request request = new Request();
		request.setUrl(sb.toString());
		request.setMethodType("GET");
		Log.debug("Setting Request Parameter for BillingInfo");
		return request;
	}

	/**
	 * Returns null when parsing yields nothing, when the response is an error, or when there is no
	 * custom message and the mode is missing or is neither subscription nor transaction; mode
	 * matching ignores case.
	 */
	public String createBillingMessage(String responseString){
		Log.debug("billing response"+responseString);
		BillingResponseParser billingResponseParser = new BillingResponseParser();
		BillingInfo billingInfo = billingResponseParser.parseResponse(
				responseString);
		String billingMessage = null ;
		if(billingInfo != null && !billingInfo.isError()){
			BillingData billingData = billingInfo.getBillingData() ;
			billingMessage = billingData.getCustomMessage();
			if(billingMessage == null)	{

				if(billingData != null &&  billingData.getMode() != null){


					String mode = billingData.getMode() ;
					if(mode.equalsIgnoreCase(MODE_SUBSCRIPTION)){



						billingMessage = MODE_SUBSCRIPTION ;

					} else if(mode.equalsIgnoreCase(MODE_TRANSACTION)){


						String currency ;
						long expiry =0;
						double cost = 0d;
						// A non-zero free-pass expiry, taken by Date as epoch milliseconds, takes
						// precedence over cost, and the date is formatted in the language of the
						// device locale.
						if(billingData.getFreePassExpiry() !=0) {
							expiry = billingData.getFreePassExpiry();
							Date date = new Date(expiry);
							Locale locale = mContext.getResources().getConfiguration().locale;
							String language = locale.getLanguage();
							DateTimeFormatter.setLanguage(language);
							String dateString = DateTimeFormatter.getDate(date);
							String stringFormat = RConf.getStr(R.string.billing_free_pass_text);
							billingMessage =String.format(stringFormat,dateString)  ;
						} else {
							if(null != billingData.getCurrency()) {
								currency = billingData.getCurrency();
							}else{
								currency = null;
							}

							// A zero cost leaves cost at its initial 0, so the transaction text is
							// formatted with a cost of 0 and the currency, which may be null.
							if(billingData.getCost() != 0){
								cost = billingData.getCost();

							}
							String stringFormat = RConf.getStr(R.string.billing_transaction); 
							billingMessage = String.format(stringFormat,cost,currency);
						}


					}
				}
			}

		}
		return billingMessage ;
	}

}
