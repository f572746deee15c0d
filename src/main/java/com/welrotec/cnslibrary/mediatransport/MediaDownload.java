/*
 * Downloads a list of server files one after another into a local folder, resuming any download
 * that was interrupted earlier. For each file, doMediaDownload chooses a start or a resume
 * request, runs it through a fresh HttpDownloadHandler, and lets handleResponse pick the next
 * request type until it returns NONE. A finished temp file is copied to its destination by
 * createFile according to the copy mode, and each outcome updates a shared running status that is
 * reported to the listener. All per-file state lives in fields, so one run must handle its files
 * in order, while the synchronized cancel and suspend set flags that the loop checks before each
 * request.
 */
package com.welrotec.cnslibrary.mediatransport;

import android.content.Context;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.cnslibrary.modelobjects.MediaSyncStatusCode;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestResponseHeadersConstants;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;
import com.welrotec.cnslibrary.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaDownload extends BaseCnsEndpoint {

	private static final String DOWNLOAD_URL = "files/";
	private static final String ATTACH_DOT = ".";

	private static final int BUFFER_SIZE = (1024);
	private static final int SLEEP_TIME = (10 * 1000);

	/**
	 * Holds the handler for the request in flight, so cancel and suspend can abort that transfer
	 * from another thread.
	 */
	private HttpDownloadHandler httpDownloadHandler;
	private int mCurrIndex;
	private String fileDownloadPath;

	private int mCopyMode;

	private List<String> mFileList;

	private String fileId;
	private long mContentLength;
	private String mLastModifiedSince;
	private String mContentType;
	private long mRange;

	private int mTotalItemsDownloaded;
	private int mTotalItemsToDownload;

	/**
	 * Aggregate result of the run; only updateDownloadStatus, the cancel and suspend paths and
	 * session expiry change it, so a plain failure never lowers an earlier PARTIAL.
	 */
	private int mMediaSyncStatusCode = MediaSyncStatusCode.FAILURE;

	/**
	 * Reset only when a run starts, so retries are counted across all files of one run rather than
	 * per file.
	 */
	private int mRetryCount;

	public MediaDownload(Context context, String baseURL) {
		super(context, baseURL);
	}

	public boolean doMediaDownload(List<String> fileList, int copyMode,
			String downloadPath) {

		RequestType requestType = RequestType.NONE;

		boolean ret = false;

		// An empty or null list reports NO_CONTENT_SELECTED and still returns true.
		if ((fileList == null) || (fileList.size() == 0)) {
			if (mProgressListener != null) {
				((MediaDownloadListener) mProgressListener)
						.downloadComplete(MediaSyncStatusCode.NO_CONTENT_SELECTED);
			}
			ret = true;
		} else {
			fileDownloadPath = downloadPath;

			mFileList = fileList;
			mCopyMode = copyMode;
			mTotalItemsDownloaded = 0;
			mTotalItemsToDownload = fileList.size();
			mRetryCount = 0;
			mMediaSyncStatusCode = MediaSyncStatusCode.FAILURE;

			for (int i = 0; i < fileList.size(); i++) {
				mCurrIndex = i;
				fileId = fileList.get(mCurrIndex);
				// The saved details are read back in the order setDownloadData received them:
				// destination folder, content length, then the Last-Modified value.
				String[] fileDetails = Utility.getDownloadData(mContext, fileId);

				if (fileDetails != null) {
					// an earlier download of this file was interrupted, resume it
					requestType = RequestType.RESUME_FILE_DOWNLOAD;
					// A resumed file keeps the folder saved when it began, not the downloadPath
					// passed in now.
					fileDownloadPath = fileDetails[0];
					mContentLength = Long.parseLong(fileDetails[1]);
					mLastModifiedSince = fileDetails[2];
					StringBuffer sb = new StringBuffer();
					sb.append("Current File path=").append(fileDownloadPath)
							.append("  Content Length=").append(mContentLength)
							.append("  Last Modified Since=")
							.append(mLastModifiedSince)
							.append(" for Current FileId=").append(fileId);
					Log.debug(sb.toString());
					File f = new File(Utility.getTempDownloadFilePath(
							mContext, fileId));
					// The resume offset is the size of the temp file; for example, 5000 bytes
					// already on disk gives a Range header of bytes=5000-.
					mRange = f.length();
					Log.debug("Length of File=" + mRange);
				} else {
					requestType = RequestType.START_FILE_DOWNLOAD;
					fileDownloadPath = downloadPath;
					mRange = 0;
					String filePath = Utility.getTempDownloadFilePath(mContext,
							fileId);
					File file = new File(filePath);
					// A fresh start removes any stale temp file, so the later length check against
					// Content-Length is not thrown off.
					deleteFileIfExists(file);
				}

				while (requestType != RequestType.NONE) {
					Request req = createRequest(requestType);
					req.setRequestType(requestType);
					// Checked before every attempt; returning here skips the remaining files and
					// the final notification below, and clearing the flag lets the next run start
					// normally.
					if (isCanceled() || isSuspended()) {
						if (isCanceled()) {
							sendDownloadCompleteNotification(MediaSyncStatusCode.CANCELLED);
							resetAbortFlag();
						} else {
							sendDownloadCompleteNotification(MediaSyncStatusCode.SUSPENDED);
							resetSuspendedFlag();
						}
						return false;
					}

					// A new handler is built for each attempt and kept in the field so that cancel
					// or suspend reach the live one.
					httpDownloadHandler = new HttpDownloadHandler(mContext,
							mCurrIndex, fileDownloadPath, mCopyMode);
					httpDownloadHandler.setListener(mProgressListener);
					Response resp = httpDownloadHandler.executeRequest(req);
					requestType = handleResponse(resp, requestType);
				}
			}

			// Sent once per run with the aggregate status, after every file has had its own
			// fileDownloaded callback.
			sendDownloadCompleteNotification(mMediaSyncStatusCode);
			// For example, with 3 files where 2 succeed and 1 fails, the status stays PARTIAL and
			// this returns true.
			ret = checkMediaSyncStatusCode();
			resetAbortFlag();
			resetSuspendedFlag();
		}

		return ret;
	}

	private void sendDownloadCompleteNotification(int status) {

		if (mProgressListener != null) {
			((MediaDownloadListener) mProgressListener)
					.downloadComplete(status);
		}
	}

	private boolean checkMediaSyncStatusCode() {
		return ((mMediaSyncStatusCode == MediaSyncStatusCode.SUCCESS) || (mMediaSyncStatusCode == MediaSyncStatusCode.PARTIAL))
				? true
				: false;
	}

	private void deleteFileIfExists(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Any request type other than start or resume yields a null request.
	 */
	@Override
	protected Request createEndPointRequest(RequestType requestType) {
		Request request = null;

		switch (requestType) {
		case START_FILE_DOWNLOAD:
			request = createStartFileDownloadRequest();
			Log.debug("Setting Request Parameter for Start File Download");
			break;
		case RESUME_FILE_DOWNLOAD:
			request = createResumeFileDownloadRequest();
			Log.debug("Setting Request Parameter for Resume File Download");
			break;
		default:
			break;
		}
		return request;
	}

	private Request createStartFileDownloadRequest() {

		Request request = new Request();

		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Cookie", SessionManager.getInstance()
				.getCookieHeader());

		// The file is addressed as base URL + "files/" + fileId, with the session cookie for
		// authentication.
		request.setUrl(mBaseRequestURL + DOWNLOAD_URL + fileId);
		request.setMethodType("GET");
		request.setHeaders(requestHeaders);

		return request;
	}

	private Request createResumeFileDownloadRequest() {

		Request request = new Request();

		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Cookie", SessionManager.getInstance()
				.getCookieHeader());

		request.setUrl(mBaseRequestURL + DOWNLOAD_URL + fileId);
		request.setMethodType("GET");

		// Open-ended byte range starting at the current temp file length.
		String range = String.format("bytes=%1$s-", mRange);
		requestHeaders.put("Range", range);

		// Ties the resume to the saved Last-Modified value, so a server whose copy changed answers
		// PRE_CONDITION_FAILED, which restarts the download.
		requestHeaders.put("If-Unmodified-Since", mLastModifiedSince);

		request.setHeaders(requestHeaders);

		return request;
	}

	@Override
	protected RequestType handleResponse(Response resp,
			RequestType currentRequestType) {
		RequestType nextRequestType = RequestType.NONE;
		StringBuffer sb = new StringBuffer();
		sb.append("response code = ").append(resp.getResponseCode())
				.append(" for Request Type = ").append(currentRequestType);
		Log.debug(sb.toString());
		// FORBIDDEN is taken as session expiry for either request type and ends this file's loop;
		// the run then moves on to the next file.
		if (resp.getResponseCode() == RequestResponseHeadersConstants.FORBIDDEN) {
			Log.debug("Session Expired...");
			mMediaSyncStatusCode = MediaSyncStatusCode.SESSION_EXPIRED;
		} else {
			switch (currentRequestType) {
			case START_FILE_DOWNLOAD:
				nextRequestType = handleDownloadResponse(resp);
				break;
			case RESUME_FILE_DOWNLOAD:
				nextRequestType = handleResumeDownloadResponse(resp);
				break;
			default:
				break;
			}
		}
		return nextRequestType;
	}

	private RequestType handleResumeDownloadResponse(Response resp) {
		RequestType nextRequestType = RequestType.NONE;
		// A 206 counts as finished only once the temp file length equals the content length saved
		// when the download first started.
		if (resp.getResponseCode() == RequestResponseHeadersConstants.PARTIAL_CONTENT) {

			String path = Utility.getTempDownloadFilePath(mContext, fileId);
			File f = new File(path);
			long lengthOfFileDownloadedTillNow = f.length();
			if (lengthOfFileDownloadedTillNow == mContentLength) {
				createFile(resp);
				// Dropping the saved resume data makes the next run download this file fresh.
				Utility.removeDownloadData(mContext, mFileList.get(mCurrIndex));
				deleteTempFile(fileId);

			} else {
				if (!isCanceled() && !isSuspended()) {
					if (shouldWeRetryAfterSometime()) {
						nextRequestType = RequestType.RESUME_FILE_DOWNLOAD;
					} else {
						nextRequestType = RequestType.NONE;
						updateDownloadStatus(null, MediaSyncStatusCode.FAILURE);
					}

				} else {
					// A cancel discards the resume data, while a suspend keeps it so that a later
					// run resumes this file.
					handleCancelAndSuspend();
					if (isCanceled()) {
						Utility.removeDownloadData(mContext,
								mFileList.get(mCurrIndex));
					}
					nextRequestType = RequestType.NONE;
				}
			}
		} else if (resp.getResponseCode() == RequestResponseHeadersConstants.PRE_CONDITION_FAILED) {

			// the file changed on the server, download it again from the start
			Utility.removeDownloadData(mContext, mFileList.get(mCurrIndex));
			deleteTempFile(fileId);
			nextRequestType = RequestType.START_FILE_DOWNLOAD;

		} else {
			// Any other response code retries the resume, up to the retry limit.
			if (!(isSuspended()) && !(isCanceled())) {

				if (shouldWeRetryAfterSometime()) {
					nextRequestType = RequestType.RESUME_FILE_DOWNLOAD;
				} else {
					nextRequestType = RequestType.NONE;
					updateDownloadStatus(null, MediaSyncStatusCode.FAILURE);
				}
			} else {
				handleCancelAndSuspend();
			}
		}
		return nextRequestType;
	}

	/**
	 * Only the first header value is used; a null value leaves the previous length in place.
	 */
	private void retrieveContentLengthStr(List<String> headers) {

		String contentLengthStr = headers.get(0);
		if (contentLengthStr != null) {
			mContentLength = Long.parseLong(contentLengthStr);

			Log.debug("Content Length = " + mContentLength);
		}
	}

	private void retrieveLastModifiedStr(List<String> headers) {
		String lastModifiedStr = headers.get(0);
		if (lastModifiedStr != null) {
			mLastModifiedSince = lastModifiedStr;

			Log.debug("Last Modified = " + mLastModifiedSince);
		}
	}

	private void retrieveContentType(List<String> headers) {
		String contentType = headers.get(0);
		if (contentType != null) {
			mContentType = contentType;

			Log.debug("Content Type = " + mContentType);
		}
	}

	/**
	 * A 200 response is treated as complete only when the temp file already holds Content-Length
	 * bytes; otherwise the resume data is saved and a ranged resume follows.
	 */
	private RequestType handleDownloadResponse(Response resp) {
		RequestType nextRequestType = RequestType.NONE;

		if (resp.getResponseCode() == RequestResponseHeadersConstants.OK) {
			List<String> headers = resp
					.getMultiResponseHeaders("Content-Length".toLowerCase());
			retrieveContentLengthStr(headers);

			headers = resp
					.getMultiResponseHeaders("Last-Modified".toLowerCase());
			retrieveLastModifiedStr(headers);

			headers = resp.getMultiResponseHeaders("Content-Type"
					.toLowerCase());
			retrieveContentType(headers);
			// A zero content length does nothing further and returns NONE.
			if (mContentLength != 0) {
				String path = Utility.getTempDownloadFilePath(mContext, fileId);
				File f = new File(path);
				if (mContentLength == f.length()) {
					createFile(resp);
					deleteTempFile(fileId);
					nextRequestType = RequestType.NONE;
				} else {
					if (!(isSuspended()) && !(isCanceled())) {

						// The resume data saved here lets both the retry below and a later run
						// continue from the bytes already received.
						mRange = f.length();

						Utility.setDownloadData(mContext,
								mFileList.get(mCurrIndex), fileDownloadPath,
								mContentLength, mLastModifiedSince);
						if (shouldWeRetryAfterSometime()) {
							nextRequestType = RequestType.RESUME_FILE_DOWNLOAD;
						} else {
							nextRequestType = RequestType.NONE;
							updateDownloadStatus(null, MediaSyncStatusCode.FAILURE);
						}
					} else {
						handleCancelAndSuspend();
						// Only a suspend keeps resume data; a cancel leaves none, so that file
						// starts over next time.
						if (isSuspended()) {
							mRange = f.length();
							Utility.setDownloadData(mContext,
									mFileList.get(mCurrIndex),
									fileDownloadPath, mContentLength,
									mLastModifiedSince);
						}
						nextRequestType = RequestType.NONE;
					}
				}
			}
		} else if (resp.getResponseCode() == MediaSyncStatusCode.FILE_ALREADY_EXISTS) {
			if (!(isCanceled()) && !(isSuspended())) {
				updateDownloadStatus(null, MediaSyncStatusCode.FILE_ALREADY_EXISTS);
			} else {
				handleCancelAndSuspend();
			}
		}

		else {
			if (!(isCanceled()) && !(isSuspended())) {

				if (shouldWeRetryAfterSometime()) {
					// A retry resumes when some bytes were already received and starts over when
					// mRange is still 0.
					if (mRange > 0) {
						nextRequestType = RequestType.RESUME_FILE_DOWNLOAD;
					} else {
						nextRequestType = RequestType.START_FILE_DOWNLOAD;
					}
				} else {
					nextRequestType = RequestType.NONE;
					updateDownloadStatus(null, MediaSyncStatusCode.FAILURE);
				}
			} else {
				handleCancelAndSuspend();
				nextRequestType = RequestType.NONE;
			}
		}

		return nextRequestType;
	}

	/**
	 * Each call consumes one retry; with mMaxRetryCount of 3, the first two calls sleep 10 seconds
	 * and return true, and the third returns false without sleeping.
	 */
	private boolean shouldWeRetryAfterSometime() {
		boolean status = false;

		mRetryCount++;
		if (mRetryCount < mMaxRetryCount) {
			try {
				// Blocks the calling thread; an interrupt is only printed and the retry still goes
				// ahead.
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			status = true;
		}
		return status;
	}

	/**
	 * When both flags are set, suspend takes precedence over cancel.
	 */
	private void handleCancelAndSuspend() {
		if (isSuspended()) {
			mMediaSyncStatusCode = MediaSyncStatusCode.SUSPENDED;
		} else if (isCanceled()) {
			mMediaSyncStatusCode = MediaSyncStatusCode.CANCELLED;
		}
	}

	private void updateDownloadStatus(final String path, final int returnStatus) {

		// Both a real download and a skipped existing file count toward the total; for example, 3
		// files give PARTIAL after the first and second and SUCCESS after the third.
		if ((returnStatus == MediaSyncStatusCode.SUCCESS) || (returnStatus == MediaSyncStatusCode.FILE_ALREADY_EXISTS)) {
			mTotalItemsDownloaded++;

			if (mTotalItemsDownloaded == mTotalItemsToDownload) {
				mMediaSyncStatusCode = MediaSyncStatusCode.SUCCESS;
			} else {
				mMediaSyncStatusCode = MediaSyncStatusCode.PARTIAL;
			}
		}

		// The listener hears about every outcome, failures included, with the current index and
		// the list size.
		if (mProgressListener != null) {
			Log.debug("fileDownloaded method of MediaSyncListener is called");
			((MediaDownloadListener) mProgressListener).fileDownloaded(
					mCurrIndex, mFileList.size(), path, returnStatus);
		}

	}

	private void deleteTempFile(String id) {
		File f = new File(Utility.getTempDownloadFilePath(mContext, id));
		if (f != null && f.exists()) {
			f.delete();
		}
	}

	private void createFile(Response response) {
		Log.debug("CreateFile Method Called");
		String path = null;

		String fileExtension = null;

		List<String> headers1 = response
				.getMultiResponseHeaders("x-storage-filename".toLowerCase());
		// The destination name comes from the first x-storage-filename header value, URL-decoded.
		String fileNameValue = headers1.get(0);

		fileNameValue = URLDecoder.decode(fileNameValue);
		// keep only the last name part so the file stays in the download folder
		fileNameValue = new File(fileNameValue).getName();

		Log.debug("Filename after URL decoding: " + fileNameValue);

		File outputFile = new File(fileDownloadPath);
		if (!outputFile.exists()) {
			outputFile.mkdirs();
		}

		File outputFile1 = new File(outputFile, fileNameValue);

		// A copy mode other than 1, 2 or 3 also leaves path null, so the file is reported as
		// already existing.
		if (outputFile1.exists()) {
			if (mCopyMode == 3) {
				// overwrite the existing file
				path = outputFile1.getAbsolutePath();
				outputFile1.delete();
			} else if (mCopyMode == 2) {
				// keep the existing file and skip this one
				path = null;
			} else if (mCopyMode == 1) {
				// keep both, numbering the new file
				String fileName = null;
				int count = 1;
				// The split is at the last dot: "archive.tar.gz" becomes name "archive.tar" and
				// extension "gz", and a name without a dot gets no extension.
				int index = fileNameValue.lastIndexOf(ATTACH_DOT);

				if (index != -1) {
					fileName = fileNameValue.substring(0, index);
					fileExtension = fileNameValue.substring(index + 1);
				} else {
					fileName = fileNameValue;
				}
				File newFile = null;
				// Numbers are tried from 1 upward until a free name is found: if "photo.jpg" and
				// "photo1.jpg" exist, the copy becomes "photo2.jpg".
				do {
					StringBuffer sb = new StringBuffer();
					sb.append(outputFile.getAbsolutePath())
							.append(File.separator).append(fileName)
							.append(count);
					if (fileExtension != null) {
						sb.append(ATTACH_DOT).append(fileExtension);
					}
					newFile = new File(sb.toString());

					count++;
				} while (newFile.exists());
				path = newFile.getAbsolutePath();
			}
		} else {
			path = outputFile1.getAbsolutePath();

		}

		String tempFilePath = Utility.getTempDownloadFilePath(mContext, fileId);

		// The temp file is copied rather than moved; callers delete it afterwards.
		writeFileToLocation(tempFilePath, path);
	}

	private void writeFileToLocation(String tempFilePath, String path) {
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;

		try {
			// A null path means the copy mode chose to skip, and it is reported as
			// FILE_ALREADY_EXISTS.
			if (path == null) {
				updateDownloadStatus(null, MediaSyncStatusCode.FILE_ALREADY_EXISTS);
				return;
			}
			fileInputStream = new FileInputStream(tempFilePath);
			fileOutputStream = new FileOutputStream(path);
			byte[] buffer = new byte[BUFFER_SIZE];

			int read;

			while ((read = fileInputStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, read);
			}

			updateDownloadStatus(path, MediaSyncStatusCode.SUCCESS);

			Log.debug("Temporary File Path= " + tempFilePath);
			Log.debug("Downloaded File Path= " + path);

		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			updateDownloadStatus(null, MediaSyncStatusCode.FAILURE);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// A partial file would count as already restored on the next restore.
			new File(path).delete();
			updateDownloadStatus(null, MediaSyncStatusCode.FAILURE);
		} finally {
			// Both streams are closed whatever happened, and any error while closing is only
			// printed.
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public synchronized boolean cancel() {
		super.cancel();
		if (httpDownloadHandler != null) {
			httpDownloadHandler.cancelDownload();
		}
		mMediaSyncStatusCode = MediaSyncStatusCode.CANCELLED;
		return true;
	}

	@Override
	public synchronized boolean suspend() {
		super.suspend();
		if (httpDownloadHandler != null) {
			httpDownloadHandler.cancelDownload();
		}
		mMediaSyncStatusCode = MediaSyncStatusCode.SUSPENDED;
		return true;
	}

	@Override
	protected synchronized void resetAbortFlag() {
		super.resetAbortFlag();
		if (httpDownloadHandler != null) {
			httpDownloadHandler.resetDownloadCancelledFlag();
		}
	}
}
