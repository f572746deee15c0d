/*
 * Downloads one media file over HTTP into a temporary file and reports progress and the final byte
 * count to a listener. executeRequest drives the flow: openConnection records fileId from the URL
 * and applies request headers, the response headers fill the expected total size, a same-name
 * check against the target folder may skip the body, and otherwise writeToTempFile streams the
 * body to the temp path built from fileId. Cancellation is a synchronized flag checked after each
 * chunk and stays set until resetDownloadCancelledFlag is called. Progress callbacks cast the
 * listener to MediaDownloadListener, so the listener set must be of that type.
 */
package com.welrotec.cnslibrary.mediatransport;

import android.content.Context;

import com.welrotec.cnslibrary.MediaSyncListener;
import com.welrotec.cnslibrary.modelobjects.MediaSyncStatusCode;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;
import com.welrotec.cnslibrary.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

class HttpDownloadHandler {

	private static final int CONNECTION_TIMEOUT = 60 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;

	private static final int BUFFER_SIZE = 1024 * 50;

	private Context mContext;

	/**
	 * Running byte count for this handler, reset only by the constructor, so it keeps growing
	 * across repeated executeRequest calls.
	 */
	private long mBytesDownloaded;

	private int mCurrentFileIndex;

	/**
	 * Expected size taken from the first response's Content-Length; later responses do not change
	 * it once it is non-zero.
	 */
	private long mTotalBytes;

	private MediaSyncListener mListener;

	private String mFileDownloadPath;

	/**
	 * Only mode 2 can skip a download (same name and same size already in the target folder);
	 * modes 1 and 3 always download.
	 */
	private int mCopymode;

	private boolean cancelDownload;
	
	private String fileId;

	public HttpDownloadHandler(Context context, int currentFileIndex,
			String downLoadPath, int copymode) {
		mContext = context;
		mCurrentFileIndex = currentFileIndex;
		mBytesDownloaded = 0;
		mTotalBytes = 0;
		mFileDownloadPath = downLoadPath;
		mCopymode = copymode;
		cancelDownload = false;
	}

	public void setListener(MediaSyncListener listener) {
		this.mListener = listener;
	}

	public Response executeRequest(Request request) {
		Response response = null;
		InputStream inputStream = null;

		HttpURLConnection connection = (HttpURLConnection) openConnection(request);

		try {
			response = new Response();
			int status = connection.getResponseCode();
			response.setResponseCode(status);

			Log.debug("RESPONSE:");
			Log.debug("RESPONSE CODE: " + status);

			setResponseHeaders(connection, response);

			// Runs before getInputStream so a skipped file's body is never read; the HTTP status
			// is replaced by FILE_ALREADY_EXISTS.
			boolean statusOfFile = checkIfFileAlreadyExists(response);
			if (statusOfFile) {
				// file already present locally
				response.setResponseCode(MediaSyncStatusCode.FILE_ALREADY_EXISTS);
				return response;
			}
			inputStream = connection.getInputStream();

			writeToTempFile(inputStream);
			// A cancelled download returns the HTTP status unchanged and leaves the partial temp
			// file in place.
			boolean downloadCancelStatus = isDownloadCancelled();
			if (downloadCancelStatus == true) {
				return response;
			}

		} catch (IOException e) {
			Log.debug("Failed while reading inputStream=" + e + " "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.debug("Exception occured during reading Response data=" + e
					+ " " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {

					inputStream.close();

				}
				if (connection != null) {
					connection.disconnect();
				}
				// Reported on every exit path, including skip and error, using whatever length the
				// temp file currently has.
				String downloadPath = Utility.getTempDownloadFilePath(
						mContext, fileId);
				File DowloadedFile = new File(downloadPath);
				if (mListener != null) {
					mListener.dataExchanged(DowloadedFile.length(), false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return response;
	}

	private void writeToTempFile(InputStream inputStream) {

		FileOutputStream tempFile = null;
		try {
			byte data[] = new byte[BUFFER_SIZE];
			int nRead =0;
		
					
			String downloadPath = Utility.getTempDownloadFilePath(mContext,
					fileId);

			// Opened in append mode, so bytes from an earlier attempt under the same fileId are
			// kept and new data is added after them.
			tempFile = new FileOutputStream(downloadPath, true);
			while ((nRead = inputStream.read(data)) != -1) {
				// Each read returns at most BUFFER_SIZE (51200) bytes, so progress is reported
				// once per chunk, e.g. two callbacks for a 60000-byte body.
				mBytesDownloaded += nRead;
				tempFile.write(data, 0, nRead);
				if (mListener != null) {
					((MediaDownloadListener)mListener).onFileDownloadProgress(mCurrentFileIndex,mBytesDownloaded,mTotalBytes);
				}
				// Checked after the chunk is written, so at most one more buffer lands in the file
				// after cancelDownload is called.
				if (isDownloadCancelled()) {
					if (tempFile != null) {
						tempFile.close();
					}
					return;
				}
			}

			

		} catch (Exception ex) {
			Log.debug("Socket time-out while reading response input stream");
			ex.printStackTrace();
		} finally {
			if (tempFile != null) {
				try {
					tempFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	@SuppressWarnings("unchecked")
	private void setResponseHeaders(HttpURLConnection connection,
			Response response) {
		for (Map.Entry<String, List<String>> header : connection
				.getHeaderFields().entrySet()) {
			response.addMultiResponseHeader(header);
		}
		// Header lookup uses the lowercased name, matching the key passed to
		// getMultiResponseHeaders.
		String contentlengthKey = "Content-Length";
		List<String> headersList = (List<String>) response
				.getMultiResponseHeaders(contentlengthKey.toLowerCase());
	
		if (mTotalBytes == 0) {
			mTotalBytes = Long.parseLong(headersList.get(0));
		}
	}

	private HttpURLConnection openConnection(Request request) {
		URL url = null;
		HttpURLConnection connection = null;
		OutputStream outputStream = null;

		try {

			if (request.getUrl() != null) {
				
				// The segment after the last separator becomes fileId before the URL is parsed.
				int fileIdindex = request.getUrl().lastIndexOf(File.separator);
				if (fileIdindex != -1) {
					fileId = request.getUrl().substring(fileIdindex);
				}
				url = new URL(request.getUrl());
			}
			connection = (HttpURLConnection) url.openConnection();
			if (request.getMethodType() != null) {
				connection.setRequestMethod(request.getMethodType());
			}

			if (connection != null) { // set connection parameters
				connection.setConnectTimeout(CONNECTION_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				// Redirects are not followed, so a 3xx status is returned as the response code
				// instead of the target's content.
				connection.setInstanceFollowRedirects(false);
			}
			Log.debug("SENDING REQUEST: ");
			Log.debug(request.getMethodType() + " " + request.getUrl());

			setRequestProperties(connection, request);
			

		} catch (MalformedURLException e) {
			Log.debug("Failed while creating URL=" + e + " " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.debug("Failed while making HttpURLConnection=" + e + " "
					+ e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.debug("Request Failed " + e + " " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return connection;
	}

	private void setRequestProperties(HttpURLConnection connection,
			Request request) {

		Map<String, String> requestHeaders = request.getHeaders();
		if (requestHeaders != null) {
			Set<Map.Entry<String, String>> headers = requestHeaders.entrySet();
			for (Map.Entry<String, String> header : headers) {
				final String key = header.getKey();
				final String value = header.getValue();

				Log.debug(key + ": " + value);
				connection.setRequestProperty(key, value);
			}
		}
	}

	/**
	 * Returns true only when mFileDownloadPath exists, copy mode is 2, and it contains a file
	 * named by the URL-decoded x-storage-filename header whose length equals Content-Length; e.g.
	 * "my%20clip.mp4" is checked as "my clip.mp4".
	 */
	private boolean checkIfFileAlreadyExists(Response response) {
		boolean status = false;
		@SuppressWarnings("unchecked")
		List<String> fileNameList = (List<String>) response
				.getMultiResponseHeaders("x-storage-filename"
						.toLowerCase());

		String fileName = fileNameList.get(0);
		fileName = URLDecoder.decode(fileName);
		@SuppressWarnings("unchecked")
		List<String> contentLengthList = (List<String>) response
				.getMultiResponseHeaders("Content-Length"
						.toLowerCase());
		long contentLength = Long.parseLong(contentLengthList.get(0));

		try {
			File fileOut = new File(mFileDownloadPath);

			if (fileOut.exists()) {

				if (mCopymode == 1) {
					status = false;
				} else if (mCopymode == 2) {

					String folderPath = fileOut.getAbsolutePath();
					File fileCheck = new File(folderPath + File.separator
							+ fileName);

					if (fileCheck.exists() && fileCheck.getName().equals(fileName)
							&& fileCheck.length() == contentLength) {

						status = true;
					}
				} else if (mCopymode == 3) {
					status = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Synchronized so a flag set from another thread is seen by the download loop's
	 * isDownloadCancelled checks.
	 */
	synchronized public void cancelDownload() {
		this.cancelDownload = true;
	}

	synchronized public boolean isDownloadCancelled() {
		return this.cancelDownload;
	}
	/**
	 * Must be called before reusing a cancelled handler, otherwise the next download stops after
	 * its first chunk.
	 */
	synchronized public void  resetDownloadCancelledFlag(){
		this.cancelDownload = false;
	}
}
