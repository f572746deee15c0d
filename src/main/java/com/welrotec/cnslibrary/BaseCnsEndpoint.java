package com.welrotec.cnslibrary;

import android.content.Context;
import android.os.Build;

import com.welrotec.cnslibrary.request.HttpHandler;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Base CNS endpoint
 * Provides with additional methods for suspending, canceling endpoints after
 * being initiated
 * 
 */
public abstract class BaseCnsEndpoint {

	protected static final int NO_RETRY = 0;

	protected final String mBaseRequestURL;

	protected MediaSyncListener mProgressListener;

	protected final Context mContext;

	/**
	 * maximum no of retries in case of request fail. Should be set by calling
	 * member
	 */
	protected int mMaxRetryCount;

	private boolean isAbort;

	private boolean isSuspended;

	private HttpHandler httpHandler;

	/**
	 * The abort flag starts cleared. The suspended flag starts false and the retry count starts at
	 * 0 until setMaxRetryCount is called.
	 */
	public BaseCnsEndpoint(Context context, String CnSBaseRequestURL) {
		mBaseRequestURL = CnSBaseRequestURL;
		mContext = context;
		isAbort = false;
	}

	/**
	 * Sets listener to notify progress
	 * 
	 * @param progressListener
	 *            Listener object
	 */
	public void setMediaSyncListener(MediaSyncListener progressListener) {
		mProgressListener = progressListener;
	}

	/**
	 * Sets the max no of retry in case of failure
	 * 
	 * @param maxCount
	 *            maximum number of retries
	 */
	public void setMaxRetryCount(int maxCount) {
		mMaxRetryCount = maxCount;
	}

	/**
	 * Takes the media transport request and process the request.
	 * 
	 * @param request
	 *            to execute
	 * @param numberRetry
	 *            true to retry up to the max retry count on failure
	 * @return response from server
	 */
	protected Response processRequest(Request request, boolean numberRetry) {
		Response resp = null;
		// A new handler is made for each request and kept in a field, so cancel() reaches the
		// request that is running now.
		httpHandler = new HttpHandler();
		httpHandler.setListener(mProgressListener);
		// mMaxRetryCount stays 0 unless it was set, so asking for retries then acts the same as
		// NO_RETRY.
		if (numberRetry) {
			resp = httpHandler.executeRequest(request, mMaxRetryCount);
		} else {
			resp = httpHandler.executeRequest(request, NO_RETRY);
		}
		// Only the handler's cancel flag is cleared here. The endpoint's abort flag stays set, so
		// the caller can still see it through isCanceled().
		httpHandler.resetCancelFlag();
		return resp;
	}

	/**
	 * Makes a single attempt with no retries.
	 */
	protected Response processRequest(Request request) {
		return processRequest(request, false);
	}

	/**
	 * Creates media transport request
	 * 
	 * @param requestType
	 *            type of request to generate
	 * @return request object
	 */
	protected Request createRequest(RequestType requestType) {
		// createEndPointRequest must not return null for a type this endpoint is asked to build,
		// because its headers are read next. The User-Agent added below replaces any value the
		// subclass set.
		Request request = createEndPointRequest(requestType);

		// Example: on release "4.4" the agent string ends in "/ Android 4.4".
		String s = Build.VERSION.RELEASE;
		String userAgentString = String.format(
				"Example CloudConvergenceClient 1.0 / Android %1$s", s);
		Map<String, String> reqHeaders = request.getHeaders();
		if (reqHeaders == null) {
			reqHeaders = new HashMap<String, String>();
			reqHeaders.put("User-Agent", userAgentString);
			request.setHeaders(reqHeaders);
		} else {
			reqHeaders.put("User-Agent", userAgentString);
		}

		return request;
	}

	/**
	 * API for canceling the request. Marks the endpoint as aborted and cancels
	 * the running HTTP request, if any.
	 * 
	 * @return always true
	 */
	public synchronized boolean cancel() {
		// The flag is set even when no request is running, so a subclass that checks isCanceled()
		// can skip its next request.
		isAbort = true;
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		return true;
	}

	protected synchronized void resetAbortFlag() {
		isAbort = false;
	}

	public synchronized boolean isCanceled() {
		return isAbort;
	}

	/**
	 * Marks the endpoint as suspended.
	 * @return always true
	 */
	public synchronized boolean suspend() {
		// This only sets the flag. This class reads it only in isSuspended().
		isSuspended = true;
		return true;
	}

	protected synchronized void resetSuspendedFlag() {
		isSuspended = false;
	}

	public synchronized boolean isSuspended() {
		return isSuspended;
	}

	/**
	 * Derived class should implement this method to create endpoint specific
	 * request
	 * 
	 * @param requestType
	 *            type of request to generate
	 * @return request object
	 */
	protected abstract Request createEndPointRequest(RequestType requestType);

	/**
	 * Based on the request type and server response one can decide if there is
	 * any planned request to be sent. If there is none, then return
	 * RequestType.NONE. This decision is endpoint specific.
	 * 
	 * @param resp
	 *            response received from server
	 * @param currentRequestType
	 *            request type that generated the response
	 * @return the next request type, or RequestType.NONE
	 */
	protected abstract RequestType handleResponse(Response resp,
			RequestType currentRequestType);

}
