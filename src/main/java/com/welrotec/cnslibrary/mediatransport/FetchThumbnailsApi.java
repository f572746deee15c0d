package com.welrotec.cnslibrary.mediatransport;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;
import com.welrotec.cnslibrary.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads thumbnails into a local cache folder. It records file IDs whose download returned 302
 * so that they are not requested again.
 */
public class FetchThumbnailsApi extends BaseCnsEndpoint {

	private static final String FILE_THUMBNAIL_URL = "files/%1$s/thumbnail?options=";
	private String mCurrentFileID;
	/**
	 * Constant to be used for saving the thumbnail download response code
	 */
	public static final String THUMBNAIL_RESP_DETAILS = "Thumbnail_Resp_Details";

	private String mThumbnailSize;

	/**
	 * Parametrized Constructor
	 * 
	 * @param context
	 *            Application's context
	 * @param CnSBaseRequestURL
	 *            Base URL
	 */
	public FetchThumbnailsApi(Context context, String CnSBaseRequestURL) {
		super(context, CnSBaseRequestURL);
	}

	/**
	 * Method to fetch Thumbnail
	 * 
	 * @param fileID
	 *            ID of the file
	 * @param thumbnailSize
	 *            thumbnail options appended to the request URL
	 * @return path of the thumbnail file, or null if it is not available
	 */
	public String fetchThumbnail(String fileID, String thumbnailSize) {
		Log.debug("FetchThumbnail method called for file ID: " + fileID);
		String filePath = null;
		// A cached file is returned without a network call, whatever size was asked for.
		String cachedPath = Utility.getThumbnailCachePath(fileID);
		File cachedFile = new File(cachedPath);
		if (cachedFile.exists()) {
			Log.debug("FetchThumbnail found in cache..." + fileID);
			filePath = cachedPath;

		} else {
			Log.debug("FetchThumbnail not found in cache..." + fileID);
			Log.debug("Check if we should retry..." + fileID);
			// Returns null for a file ID whose last recorded response was 302.
			if (!shouldRetryLoadingThumbnail(fileID)) {
				//Server returned 302 status last time, skip downloading
				return filePath;
			}
			// These fields carry the ID and size into createEndPointRequest, which only receives
			// the request type.
			mCurrentFileID = fileID;
			mThumbnailSize = thumbnailSize;
			Request request = createRequest(RequestType.FETCH_THUMBNAIL_IMAGE);
			Log.debug("Fetch Thumbnail Image Request Sent");
			Response resp = processRequest(request);
			// Makes a single attempt with no retries. Only a 200 response with a body is written
			// to disk.
			if (resp.getResponseCode()== HttpURLConnection.HTTP_OK && resp.getResponseData() != null) {
				File thumbnailFolder = new File(
						Utility.getThumbnailCachePath(null));
				makeDirs(thumbnailFolder);
				filePath = thumbnailFolder.getAbsolutePath() + File.separator
						+ mCurrentFileID;
				// An ID with ".." or separators could resolve outside the folder. Such IDs are
				// rejected and null is returned.
				if (!isInsideFolder(thumbnailFolder, new File(filePath))) {
					Log.debug("Thumbnail path outside cache folder for FileId"
							+ mCurrentFileID);
					return null;
				}
				StringBuffer logPath = new StringBuffer();
				logPath.append("Thumbnail Path=").append(filePath)
						.append(" for FileId").append(mCurrentFileID);
				Log.debug(logPath.toString());
				FileOutputStream fos = null;
				try {
					// A failed write removes the partial file and null is returned.
					fos = new FileOutputStream(filePath);
					fos.write(resp.getResponseData());
				} catch (IOException e) {
					e.printStackTrace();
					new File(filePath).delete();
					filePath = null;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (resp.getResponseCode()== HttpURLConnection.HTTP_MOVED_TEMP) {
				// Stores 302 for this file ID so later calls skip the download. No other code is
				// ever stored, so this class never clears a stored 302.
				saveThumbnailDownloadResponseCode(fileID, resp.getResponseCode());
			}
		}

		return filePath;
	}

	/**
	 * Creates the folder if it does not exist yet.
	 * 
	 * @param thumbnailFolder
	 *            folder to create
	 */
	private void makeDirs(File thumbnailFolder) {
		if (!thumbnailFolder.exists()) {
			thumbnailFolder.mkdirs();
		}
	}

	/**
	 * Checks that the file resolves to a location inside the folder.
	 * 
	 * @param folder
	 *            base folder
	 * @param file
	 *            file to check
	 * @return true if the file lies inside the folder
	 */
	private boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			// The trailing separator stops a sibling such as "/cache/thumbs2/x" from matching the
			// folder "/cache/thumbs".
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Method to save response code for thumbnail download call.
	 * 
	 * @param fileId
	 *            ID of the file whose thumbnail is to be downloaded
	 * @param code
	 *            HttpURLConnection code for the Thumbnail download
	 */
	private synchronized void saveThumbnailDownloadResponseCode(String fileId, int code) {
		SharedPreferences settings = mContext.getSharedPreferences(
				THUMBNAIL_RESP_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(fileId, code);
		// commit() writes before it returns, so the next shouldRetryLoadingThumbnail call sees the
		// stored code.
		editor.commit();
	}

	/**
	 * Method to return status whether should proceed with download thumbnail
	 * call. If last download call returned response code 302 then do not makes
	 * the call.
	 * 
	 * @param fileId
	 *            ID of the file whose thumbnail is to be downloaded
	 * @return false if the last download returned 302, true otherwise
	 */
	private synchronized boolean shouldRetryLoadingThumbnail(String fileId) {
		boolean retry = true;
		SharedPreferences settings = mContext.getSharedPreferences(
				THUMBNAIL_RESP_DETAILS, Context.MODE_PRIVATE);
		// A missing key reads as 0, which allows the download.
		int statusCode = settings.getInt(fileId, 0);
		if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
			retry = false;
		}
		StringBuffer logPath = new StringBuffer();
		logPath.append("Response code for last download of ").append(fileId)
				.append(" was ").append(statusCode);
		Log.debug(logPath.toString());
		return retry;
	}

	@Override
	protected Request createEndPointRequest(RequestType requestType) {
		Request request = null;
		switch (requestType) {
		case FETCH_THUMBNAIL_IMAGE:
			request = createFetchThumnailImageRequest();
			Log.debug("Setting Request Parameter for Fetch Thumbnail Image");
			break;

		default:
			// nothing to do
			break;
		}
		return request;
	}

	private Request createFetchThumnailImageRequest() {
		Request request = new Request();
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put(
				"Cookie",
				SessionManager.getInstance().getCookieHeader());
		// The size is appended to the pattern before formatting, so any "%" in it is read as a
		// format specifier. Example: ID "abc" and size "s" give "files/abc/thumbnail?options=s".
		String thumbNailURL = String.format(FILE_THUMBNAIL_URL
				+ mThumbnailSize, mCurrentFileID);

		String reqURL = mBaseRequestURL + thumbNailURL;
		request.setUrl(reqURL);
		request.setMethodType("GET");
		request.setHeaders(requestHeaders);
		return request;
	}

	@Override
	protected RequestType handleResponse(Response resp,
			RequestType currentRequestType) {
		return RequestType.NONE;
	}

}
