package com.cylevan.core.syncml;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.cnslibrary.mediatransport.MediaDownload;
import com.welrotec.cnslibrary.modelobjects.MediaSyncStatusCode;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * MediaRestore implements the logic for downloading Media files from CnS. After
 * initiating the instance with MediaSyncEngine interface, setTotalItemsToRestore
 * has to be invoked and then doMediaDownload with File metadata has to be
 * called to start the restore from CnS server. Download requests get an
 * X-Part header with the current item index and the total item count.
 */
public class MediaRestore extends MediaDownload {

	private static final String TRANSACTION_STATUS_COMPLETE = "complete";

	private static final String TRANSACTION_STATUS_CANCELLED = "cancel";

	private static final String TRANSACTION_STATUS_POST_DATA_ERROR_MESSAGE = "errormessage=";

	private static final String TRANSACTION_STATUS_POST_DATA = "status=";

	private static final String TRANSACTION_STATUS_ERROR = "error";

	/**
	 * Transaction status required to notify CNS Server about end of the
	 * restore.
	 */
	private static final String TRANSACTION_STATUS_URL = "transaction";

	/**
	 * Indicates which item is processed currently in the list of restore items
	 */
	private int mCurrentItemIndex = 0;

	/**
	 * Total items to restore
	 */
	private int mTotalItems = 0;

	/**
	 * Default Error Message Used in case of Transaction status request send
	 * with error status
	 */
	private static final String DEFAULT_ERROR_MESSAGE = "Network Error";

	/**
	 * Used in case of Transaction status request send with error status
	 */
	String mErrorMessage = DEFAULT_ERROR_MESSAGE;

	/**
	 * Invokes MediaDownload(Context ctx, String baseURL) constructor
	 * 
	 * @param ctx
	 * @param baseURL
	 */
	public MediaRestore(Context ctx, String baseURL) {

		super(ctx, baseURL);
	}

	/**
	 * Set the total number of items to restore
	 * 
	 * @param totalItems
	 */
	public void setTotalItemsToRestore(int totalItems) {

		this.mTotalItems = totalItems;
	}

	/**
	 * Sets the index of the current item to restore .
	 * 
	 * @param index
	 *            Index of the current item being restored i.e. it can be any
	 *            number between 0 and the total number of items to restore - 1
	 */
	public void setCurrentItemIndex(int index) {

		this.mCurrentItemIndex = index;
	}

	/**
	 * API to set error message for transmitting end of the transaction error
	 * status
	 * 
	 * @param errorMessage
	 *            Error Message to send in case of error transaction
	 */
	public void setErrorMesage(String errorMessage) {

		// The message is used only by error status requests. It stays "Network Error" until set
		// and then persists for later requests on this instance.
		this.mErrorMessage = errorMessage;
	}

	/**
	 * Creates a transaction status POST request to notify CNS Server about
	 * complete of the Transaction.
	 * 
	 * @param statusCode
	 *            Transaction status cancelled / complete
	 * @param totalFilesRestored
	 *            Total number of files download till that point
	 * @return Transaction Status POST request
	 * @see #setErrorMesage for error message send in case of Error
	 *      Transaction Status
	 */
	private Request createSendTransactionStatusRequest(int statusCode,
			int totalFilesRestored) {

		Request request = new Request();
		Map<String, String> requestHeaders = new HashMap<String, String>();
		// The request carries the current SessionManager cookie header.
		requestHeaders.put("Cookie", SessionManager.getInstance()
				.getCookieHeader());

		// No separator is inserted, so mBaseRequestURL must already end where "transaction" can
		// follow directly.
		request.setUrl(mBaseRequestURL + TRANSACTION_STATUS_URL);
		request.setMethodType("POST");

		// Populate POST data body
		StringBuffer postData = new StringBuffer(TRANSACTION_STATUS_POST_DATA);
		// Only 0 sends "status=complete" and only 9 sends "status=cancel". Any other code sends,
		// for example, "status=error&errormessage=Network%20Error".
		if (statusCode == MediaSyncStatusCode.SUCCESS) {
			postData.append(TRANSACTION_STATUS_COMPLETE);
		} else if (statusCode == MediaSyncStatusCode.CANCELLED) {
			postData.append(TRANSACTION_STATUS_CANCELLED);
		} else {
			// error case
			postData.append(TRANSACTION_STATUS_ERROR);
			postData.append("&");
			postData.append(TRANSACTION_STATUS_POST_DATA_ERROR_MESSAGE);
			postData.append(Uri.encode(mErrorMessage));
		}
		// getBytes() without an argument encodes with the platform default charset.
		request.setPostData(postData.toString().getBytes());

		// Populate X-Part header
		String headerXPartTransStatus = String.format("%1$s/%2$s",
				totalFilesRestored, mTotalItems);
		requestHeaders.put("X-Part", headerXPartTransStatus);

		// populate header
		String version = Build.VERSION.RELEASE;
		String versionStr = String.format(
				"Acme CloudConvergenceClient 1.0 / Android %1$s", version);
		requestHeaders.put("User-Agent", versionStr);

		// Now set the requestHeaders in the request.
		request.setHeaders(requestHeaders);

		return request;
	}

	/**
	 * Notifies CNS Server about completion of Restore
	 * 
	 * @param statusCode
	 *            Status of the Transaction complete / cancelled
	 * @param totalFilesRestored
	 *            Total number of files download till that point
	 * @see #setErrorMesage for error message send in case of Error
	 *      Transaction Status
	 */
	public void sendTransactionStatus(int statusCode, int totalFilesRestored) {

		Request request = createSendTransactionStatusRequest(statusCode,
				totalFilesRestored);
		Log.debug("Sending transaction status Request");
		// The response code is only logged. The caller gets no result back.
		Response response = processRequest(request, true);
		Log.debug("Send Transaction request returned response code: "
				+ response.getResponseCode());
	}

	/**
	 * Process the endPointRequest generated from super class to insert headers
	 * specific to the implementing class.
	 */
	@Override
	protected Request createEndPointRequest(RequestType requestType) {
		Request req = super.createEndPointRequest(requestType);

		// Only starting or resuming a download gets the X-Part header. The index is zero-based, so
		// index 0 of 3 items gives "1/3".
		switch (requestType) {
		case START_FILE_DOWNLOAD:
		case RESUME_FILE_DOWNLOAD: {
			Map<String, String> headers = req.getHeaders();
			String headerXPartForStatus = String.format("%1$s/%2$s",
					mCurrentItemIndex + 1, mTotalItems);
			headers.put("X-Part", headerXPartForStatus);
		}
			break;
		}
		return req;
	}
}
