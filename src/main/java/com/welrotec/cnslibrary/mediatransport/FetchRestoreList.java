/*
 * Fetches the list of media files that can be restored. fetchMediaList turns a bit mask of media
 * types into query parameters and stores them in mParams; it then builds a GET to the files/filter
 * path with the session cookies and sends it with retries. A 200 body is parsed into FileMetaData
 * objects, and the outcome status goes to the listener even when an exception is caught. Because
 * the request builder reads mParams, generateMediaFilterParameter must run before createRequest.
 */
package com.welrotec.cnslibrary.mediatransport;

import android.content.Context;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.modelobjects.MediaSyncStatusCode;
import com.welrotec.cnslibrary.parser.MediaListResponseParser;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FetchRestoreList extends BaseCnsEndpoint {

	private static final String FILE_FILTER_URL = "files/filter";
	private static final String PARAMSEPARATOR = "&";
	private static final String PARAMDELIMETER = "?";

	private static final String MUSIC_URL = "music=true";
	private static final String MOVIE_URL = "movie=true";
	private static final String PICTURE_URL = "picture=true";
	/**
	 * Query string for the current fetch; when it is empty, the URL is the bare files/filter path
	 * with no filter.
	 */
	private String mParams = "";

	/**
	 * Parameterized Constructor
	 * 
	 * @param context
	 *            Calling class context
	 * @param CnSBaseRequestURL
	 *            baseURL
	 */
	public FetchRestoreList(Context context, String CnSBaseRequestURL) {
		super(context, CnSBaseRequestURL);
	}

	/**
	 * Method to fetch restore media list
	 * 
	 * @param accept
	 *            bit flags of the media types to list
	 * @return list of media file meta data objects
	 */
	public List<FileMetaData> fetchMediaList(byte accept) {
		List<FileMetaData> mediaItems = null;
		// 0 = success, 1 = error, 3 = session forbidden
		int resultStatus = MediaSyncStatusCode.FAILURE;
		try {
			generateMediaFilterParameter(accept);
			Request request = createRequest(RequestType.INITIATE_RESTORE);
			Log.debug("Fetch Media List request sent");
			Response response = processRequest(request, true);

			// Only 200 counts as success; a 200 with a null body still reports success but returns
			// a null list.
			if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
				resultStatus = MediaSyncStatusCode.SUCCESS;
				String responseData = response.getResponseBody();
				if (responseData != null) {
					Log.debug("Fetch Media List Response" + responseData);
					MediaListResponseParser parser = new MediaListResponseParser();
					mediaItems = parser.parseResponse(responseData);
				}
			} else if (response.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				// A 403 maps to session expired; any other code keeps the failure status.
				resultStatus = MediaSyncStatusCode.SESSION_EXPIRED;
			}
		} catch (Exception exception) {
			Log.debug("Failed while fetching Media List" + exception + " "
					+ exception.getMessage());
			exception.printStackTrace();
		} finally {
			// Runs in finally, so the status is reported even after a caught exception; the
			// listener must implement MediaRestoreListener for this cast to work.
			if (mProgressListener != null) {
				Log.debug("restoreListFetched method of MediaSyncListener is called");
				((MediaRestoreListener) mProgressListener)
						.restoreListFetched(resultStatus);
			}
		}
		// Stays null unless a 200 response with a body was parsed.
		return mediaItems;
	}

	/**
	 * Method to generate parameters for media list api call as per what user
	 * has selected for backup
	 * 
	 * @param accept
	 *            accept range value
	 */
	private void generateMediaFilterParameter(byte accept) {
		String filters[] = new String[] { MUSIC_URL, MOVIE_URL, PICTURE_URL };
		StringBuffer urlParams = new StringBuffer();
		// Bit 0 selects music, bit 1 movie and bit 2 picture, and higher bits add nothing. Since
		// byte is signed, a mask with the top bit set is negative and, like zero, gives an empty
		// string.
		if (accept > 0) {
			for (int i = 0; i < filters.length; i++) {
				if ((accept & (1 << i)) != 0) {
					urlParams.append(PARAMSEPARATOR).append(filters[i]);
				}
			}
			// Each selected filter was prefixed with "&", so replacing the first character with
			// "?" starts the query. For example, accept 5 (binary 101) gives
			// "&music=true&picture=true", then "?music=true&picture=true". If only bits above bit
			// 2 are set, nothing was appended and the result is just "?".
			urlParams.replace(0, 1, PARAMDELIMETER);
		}
		mParams = urlParams.toString();
	}

	@Override
	protected Request createEndPointRequest(RequestType requestType) {
		Request request = null;
		switch (requestType) {
		case INITIATE_RESTORE:
			request = createInitiateRestoreRequest();
			Log.debug("Setting Request Parameter for Fetch Media List");
			break;

		default:
			// nothing to do
			break;
		}
		return request;
	}

	private Request createInitiateRestoreRequest() {
		Request request = new Request();
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put(
				"Cookie",
				SessionManager.getInstance().getCookieHeader());

		// mBaseRequestURL is joined without a separator, so it must end with "/" for files/filter
		// to form its own path segment.
		request.setUrl(mBaseRequestURL + FILE_FILTER_URL + mParams);
		request.setMethodType("GET");
		request.setHeaders(requestHeaders);
		return request;
	}

	@Override
	protected RequestType handleResponse(Response resp,
			RequestType currentRequestType) {
		// The list fetch is a single request, so no follow-up type is chained.
		return RequestType.NONE;
	}

}
