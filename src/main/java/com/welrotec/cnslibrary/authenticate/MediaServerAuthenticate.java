/*
 * Signs in to the content notification service with a SAML assertion, and signs out again.
 * authenticateWithCnS stores the assertion, builds a form POST carrying it and a RelayState value,
 * and sends it with retries. handleSamlConsumerResponse then turns the reply into a status and
 * session cookies kept in SessionManager. dologoutWithCnS sends a GET to a given location with
 * those cookies and then drops them. Both outcomes go to the listener, which must implement
 * MediaAuthenticateListener because it is cast to that type; samlResponse and locationUrl carry
 * input from the public methods to the request builders, so they are set before createRequest
 * runs.
 */
package com.welrotec.cnslibrary.authenticate;

import android.content.Context;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.modelobjects.MediaSyncStatusCode;
import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MediaServerAuthenticate extends BaseCnsEndpoint {

	private SAMLAssertionResponse samlResponse = null;
	private static String paramSeparator = "&";
	private static String paramNameValueSeparator = "=";
	/**
	 * Fallback POST target, used when the assertion carries no URL of its own.
	 */
	private String samlConsumerUrl = null;
	// 1 = error, 0 = ok, 3 = forbidden
	private int samlAuthenticationStatus = MediaSyncStatusCode.FAILURE;
	/**
	 * Logout target, set by dologoutWithCnS just before its request is built.
	 */
	private String locationUrl = null;

	/**
	 * Constructor to create an object of MediaServerAuthenticate class.
	 * 
	 * @param context
	 * @param baseRequestURL
	 * @param samlConsumerURL
	 */
	public MediaServerAuthenticate(Context context, String baseRequestURL,
			String samlConsumerURL) {
		super(context, baseRequestURL);
		this.samlConsumerUrl = samlConsumerURL;
	}

	/**
	 * Method to initiate authentication with content notification service
	 * 
	 * @param samlAssertionResponse
	 *            SAMLAssertionResponse object received from federation
	 * @return authentication status, or 9 if the request was cancelled
	 */
	public int authenticateWithCnS(SAMLAssertionResponse samlAssertionResponse) {

		Log.debug("authenticateWithCnS method called");
		int response;
		// Must be assigned before createRequest, because the request builder reads the assertion's
		// URL from this field.
		samlResponse = samlAssertionResponse;
		Request request = createRequest(RequestType.AUTHENTICATE_WITH_CNS);

		StringBuffer postBufferData = new StringBuffer();
		try {
			// Builds the body SAMLResponse=<encoded>&RelayState=<encoded>; both values are
			// URL-encoded so that characters such as +, = and / in the assertion survive form
			// decoding.
			postBufferData.append("SAMLResponse").append(paramNameValueSeparator)
			.append(URLEncoder.encode(samlAssertionResponse.getSamlResponse(), "UTF-8"))
			.append(paramSeparator).append("RelayState").append(paramNameValueSeparator)
			.append(URLEncoder.encode("https://media.example/api/2/files/filter?picture=true", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		request.setPostData(postBufferData.toString().getBytes());
		// If cancel() was called before this point, the network call is skipped; the flag is reset
		// so that the next call on this object runs normally.
		if (isCanceled()) {
			resetAbortFlag();
			response = MediaSyncStatusCode.CANCELLED;
		} else {
			Log.debug("Authentication with CNS request sent");
			// Passing true allows up to mMaxRetryCount retries; the type returned by
			// handleResponse is ignored because authentication chains no follow-up request.
			Response resp = processRequest(request, true);
			handleResponse(resp, RequestType.AUTHENTICATE_WITH_CNS);
			// The status is 1 when the response is neither 302 nor 403.
			response = samlAuthenticationStatus;
		}
		return response;
	}

	public void dologoutWithCnS(String location) {
		// Stored before createRequest because createLogoutWithCnsRequest reads this field.
		locationUrl = location;
		try {
			Request request = createRequest(RequestType.LOGOUT_WITH_CNS);
			Log.debug("Logout CNS request sent");
			Response resp = processRequest(request, true);
			handleResponse(resp, RequestType.LOGOUT_WITH_CNS);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected Request createEndPointRequest(RequestType requestType) {
		Request request = null;
		switch (requestType) {
		case AUTHENTICATE_WITH_CNS:
			request = createAuthenticateWithCnsRequest();
			Log.debug("Setting Request Parameter for Authentication with CNS");
			break;

		case LOGOUT_WITH_CNS:
			request = createLogoutWithCnsRequest();
			Log.debug("Setting Request Parameter for Logout CNS");
			break;
		default:
			// nothing to do
			break;
		}
		// Null for any other type, and createRequest reads the headers of the result, so it must
		// only be given the two types above.
		return request;
	}

	private Request createAuthenticateWithCnsRequest() {

		Request request = new Request();
		Map<String, String> requestHeaders = new HashMap<String, String>();
		String location = getUrlFromSamlResponse(samlResponse);
		request.setUrl(location);
		request.setMethodType("POST");
		requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		requestHeaders.put("Accept", "*/*");
		request.setHeaders(requestHeaders);
		return request;
	}

	private Request createLogoutWithCnsRequest() {

		Request request = new Request();
		Map<String, String> requestHeaders = new HashMap<String, String>();
		request.setUrl(locationUrl);
		request.setMethodType("GET");
		// The Cookie header is read here, before handleLogoutCnS clears the store, so the logout
		// request carries the current session.
		requestHeaders.put("Cookie", SessionManager.getInstance().getCookieHeader());
		request.setHeaders(requestHeaders);
		return request;
	}

	private String getUrlFromSamlResponse(
			SAMLAssertionResponse samlAssertionResponse) {
		// Prefers the URL inside the assertion; for example, when getUrl() returns null, the POST
		// goes to the samlConsumerURL passed to the constructor.
		String location = samlAssertionResponse.getUrl() != null ? samlAssertionResponse
				.getUrl() : samlConsumerUrl;
		return location;
	}

	@Override
	protected RequestType handleResponse(Response resp,
			RequestType currentRequestType) {
		RequestType nextRequestType = RequestType.NONE;
		switch (currentRequestType) {
		case AUTHENTICATE_WITH_CNS:
			handleSamlConsumerResponse(resp);
			break;

		case LOGOUT_WITH_CNS:
			nextRequestType = handleLogoutCnS(resp);
			break;
		default:
			nextRequestType = RequestType.NONE;
			break;
		}
		return nextRequestType;
	}

	/**
	 * Method to handle the authentication response. Here the Session cookie is
	 * extracted from response and save it in Session Manager for further
	 * factory calls. Further status is notified to activity using call back.
	 * 
	 * @param resp
	 *            response object of the SAML Response API
	 */
	private void handleSamlConsumerResponse(Response resp) {
		
		// Old cookies are dropped and the status is reset to failure first, so a failed or
		// unexpected reply never leaves the previous session or a stale success in place.
		SessionManager.getInstance().clearCookie();
		samlAuthenticationStatus = MediaSyncStatusCode.FAILURE;
		// Only a 302 redirect counts as success; every Set-Cookie header it carries is stored in
		// the order the iterator yields them, and later joined into the Cookie header. A 403 maps
		// to session expired, and any other code, 200 included, stays failure.
		if (resp.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
			Log.debug("SAML Response :Response Code=" + resp.getResponseCode());
			Iterator<String> iterator = resp
					.getMultiResponseHeaders("set-cookie".toLowerCase()).iterator();
			while (iterator != null && iterator.hasNext()) {
				String cookie = iterator.next();
				
				SessionManager.getInstance().addCookie(cookie);
			}
			samlAuthenticationStatus = MediaSyncStatusCode.SUCCESS;
		} else if (resp.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
			Log.debug("SAML Response forbidden:Response Code="
					+ resp.getResponseCode());
			samlAuthenticationStatus = MediaSyncStatusCode.SESSION_EXPIRED;
		}
		// Reached on every path through this method, so the listener is told once per reply.
		notifyStatus();
	}

	/**
	 * Method to handle the Logout CnS request response.
	 * 
	 * @param resp
	 *            response object of the logout request
	 */
	private RequestType handleLogoutCnS(Response resp) {
		RequestType nextRequestType = RequestType.NONE;
		// Cookies are cleared whatever the reply, so a failed logout still ends the local session.
		SessionManager.getInstance().clearCookie();

		// Only 200 is success; for example, a 302 reports failure.
		if (resp.getResponseCode() != HttpURLConnection.HTTP_OK) {
			Log.debug("Logout CNS  failed:Response Code="
					+ resp.getResponseCode());
			if (mProgressListener != null) {
				((MediaAuthenticateListener) mProgressListener)
						.logOutWithCnSDone(MediaSyncStatusCode.FAILURE);
			}
		} else {
			Log.debug("Logout CNS  success:Response Code="
					+ resp.getResponseCode());
			if (mProgressListener != null) {
				((MediaAuthenticateListener) mProgressListener)
						.logOutWithCnSDone(MediaSyncStatusCode.SUCCESS);
			}
		}

		// Always NONE, because logout chains no further request.
		return nextRequestType;
	}

	/**
	 * Sends the status last stored in samlAuthenticationStatus; nothing happens when no listener
	 * is set.
	 */
	private void notifyStatus() {
		if (mProgressListener != null) {
			((MediaAuthenticateListener) mProgressListener)
					.authenticationDone(samlAuthenticationStatus);
		}
	}
}
