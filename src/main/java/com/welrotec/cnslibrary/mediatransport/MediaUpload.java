/*
 * Uploads a list of files to a server in chunks, one file at a time, resuming interrupted uploads
 * where it can. doMediaUpload runs a loop per file: it builds a request for the current request
 * type, sends it, and passes the response to handleResponse, whose per-type handlers pick the next
 * type until NONE. The sequence is quota check, then either a status query (if a stored upload
 * location exists) or a new upload session, then repeated chunk PUTs until the server answers
 * created. Fields hold the state for the current file: path, server location, open stream, byte
 * range, buffer and chunk size. Chunk size moves up a sorted pattern after repeated successes and
 * down after a 503 or a zero code; results and progress go to the listener as a
 * MediaUploadListener.
 */
package com.welrotec.cnslibrary.mediatransport;

import android.content.Context;

import com.welrotec.cnslibrary.BaseCnsEndpoint;
import com.welrotec.cnslibrary.MediaSyncListener;
import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.modelobjects.MediaSyncStatusCode;
import com.welrotec.cnslibrary.modelobjects.UploadMetaDeta;
import com.welrotec.cnslibrary.parser.UploadResponseParser;
import com.welrotec.cnslibrary.request.Request;
import com.welrotec.cnslibrary.request.RequestResponseHeadersConstants;
import com.welrotec.cnslibrary.request.RequestType;
import com.welrotec.cnslibrary.request.Response;
import com.welrotec.cnslibrary.util.Log;
import com.welrotec.cnslibrary.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaUpload extends BaseCnsEndpoint {
		
	
	/**
	 * Relative path appended to mBaseRequestURL when starting a new upload session.
	 */
	private static final String UPLOAD_URL = "files/chunk";
	private static final String QUOTA_URL = "quota/check";
	
	private static final String FILE_NAME="filename";
	private static final String FILE_SIZE="filesize";
	private static final String COPY_MODE="copymode";
	private static final String PARENT_FOLDER_ID="folderid";
	
	/**
	 * Defaults installed by setDefaultConfig when initConfig receives null; how the pattern string
	 * becomes sizes is decided by UploadConfig.getChunkSizeArray.
	 */
	private static final long DEFAULT_UPLOAD_START_CHUNK 		= 1024 * 500;	//500 KB
	private static final long DEFAULT_UPLOAD_MIN_CHUNK			= 1024 * 51;	//51 KB
	private static final long DEFAULT_UPLOAD_MAX_CHUNK			= 1024 * 1024 * 5;//5 MB
	private static final String DEFAULT_UPLOAD_PATTERN			= "1,2,3,5,8,13,21,34,55,89,144";
	/**
	 * Number of accepted chunks in a row before recalculateChunksize steps the chunk size up.
	 */
	private static final int DEFAULT_UPLOAD_REPEAT_COUNT		= 3;
	
	
	/**
	 * Pause before resending a chunk after an internal server error.
	 */
	private static final int SLEEP_TIME	= 1000 * 10; //10 seconds
	
	private int mTotalItemsUploaded	= 0;
	private int mTotalItemsToUpload = 0;
	/**
	 * Final result reported to the listener; it stays FAILURE unless updateUploadStatus records a
	 * success, or a handler sets SESSION_EXPIRED or CANCELLED.
	 */
	private int mMediaSyncStatusCode= MediaSyncStatusCode.FAILURE;
	private long mChunkSize ;
	private long mUploadFileSize;
	/**
	 * Inclusive byte range of the chunk in mReadBuffer: a first chunk of 512000 bytes runs from 0
	 * to 511999.
	 */
	private long mContentRangeFrom;
	private long mContentRangeTo;
	private long mRemainingBytes;
	private byte[] mReadBuffer;
	/**
	 * Bytes actually read by the last readFileChunk; used to find the range end and to advance
	 * mContentRangeFrom.
	 */
	private int mBytesRead;
	private int mCurrIndex;
	private int mRetryCount;
	/**
	 * Count of 206 responses since the chunk size last grew; reset on any change, completion or
	 * 503.
	 */
	private int mSuccessfullUploadCount;
	
	
	private String mCurrentFilePath;
	private String mCurrentFileUploadLocation;
	private UploadMetaDeta mCurrentFileUploadMetadata;
	
	/**
	 * Set by a handler when the list may go on to the next file; if it stays false, the list loop
	 * stops after this file.
	 */
	private boolean uploadNextFile;
	
	private FileInputStream in;
	
	/**
	 * Position in the sorted chunk-size array that recalculateChunksize steps up or down from.
	 */
	private int mCurrentChunkSizeIndex;
	
	private UploadConfig config;
	
	private List<UploadMetaDeta> mFileList ;
	
	/**
	 * Starts with the default upload configuration.
	 */
	public MediaUpload(Context context,String baseRequestURL) {
		super(context,baseRequestURL);
		initConfig(null);
	}
	
	
	private void setDefaultConfig() {
		config = new UploadConfig();
		config.setMaxChunkSize(DEFAULT_UPLOAD_MAX_CHUNK);
		config.setMinChunkSize(DEFAULT_UPLOAD_MIN_CHUNK);
		config.setStartChunkSize(DEFAULT_UPLOAD_START_CHUNK);
		config.setPattern(DEFAULT_UPLOAD_PATTERN);
		config.setSuccessUploadRepeatCount(DEFAULT_UPLOAD_REPEAT_COUNT);
	}
	
	
	/**
	 * A null config restores the defaults. The starting pattern index becomes the largest entry
	 * not above the start chunk size, or 0 if every entry is larger.
	 */
	public void initConfig(UploadConfig uploadConfig) {
		
		// After installing defaults, recurses once with them so the pattern index is computed by
		// the same branch.
		if(uploadConfig == null ) {
			setDefaultConfig();
			initConfig(config);
		}
		else {
			config = uploadConfig;
			long[] chunkSizePatternArray = config.getChunkSizeArray(); // binarySearch requires sorted array
			mCurrentChunkSizeIndex = 0;
			Arrays.sort(chunkSizePatternArray);
			int index = Arrays.binarySearch(chunkSizePatternArray, config.getStartChunkSize());
			if(index>=0){
				mCurrentChunkSizeIndex = index;
			}
			else{
				// binarySearch returns -(insertionPoint)-1 for a missing key; for sorted
				// [1,2,3,5,8] and key 4 it returns -4, so insertionPoint is 3 and the index
				// becomes 2, the entry 3.
				mCurrentChunkSizeIndex = (-index -1) -1; //value probably in between two indices
			}
			
			// A start size below every entry gives insertionPoint 0, i.e. -1 here, so the index is
			// clamped to the first entry.
			if(mCurrentChunkSizeIndex < 0) mCurrentChunkSizeIndex = 0;
		}
		
	}
	
	
	/**
	 * Method to form the Request for the given request type.
	 */
	@Override
	protected Request createEndPointRequest(RequestType requestType) {
		// Types not listed, such as NONE, yield a null request.
		Request request = null;
		switch (requestType) {
		case REQUEST_QUOTA:
			request = createQuotaRequest();
			Log.debug("Setting Request Parameter for Quota-Request");
			break;
		
		case INITIATE_FILE_UPLOAD_SESSION:
			request = createInitiateFileUploadSessionRequest();
			Log.debug("Setting Request Parameter for Initiate File Upload Session");
			break;
			
		case UPLOAD_FILE_CONTENT:
			request = createUploadFileContentRequest();
			Log.debug("Setting Request Parameter for Upload File Content");
			break;

		case CANCEL_FILE_UPLOAD:
			request = createCancelFileUploadRequest();
			break;
			
		case REQUEST_UPLOAD_STATUS:
			request = createUploadStatusRequest();
			Log.debug("Setting Request Parameter for Upload Status Request");
			break;
		default:
			break;
		}
		return request;		
	}

	
	private Request createQuotaRequest() {
		Request request = new Request();
		request.setUrl(mBaseRequestURL + QUOTA_URL);
		request.setMethodType("POST");
		
		Map<String, String> header = new HashMap<String, String>();
		header.put("Cookie", SessionManager.getInstance().getCookieHeader());
		header.put("Content-Type", "application/x-www-form-urlencoded");
		request.setHeaders(header);

		// Size is read from disk when the request is built; the form body looks like
		// "filesize=1048576".
		File filetoUpload = new File(mCurrentFilePath);		
		long fileSizeReq = filetoUpload.length();

		String reqBody = FILE_SIZE + "=" + fileSizeReq;

		request.setPostData(reqBody.getBytes());
		
		return request;
	}

	
	private Request createInitiateFileUploadSessionRequest() {
		Request request = new Request();
		request.setUrl(mBaseRequestURL + UPLOAD_URL);
		request.setMethodType("POST");
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", SessionManager.getInstance().getCookieHeader());
		headers.put("Content-Type", "application/json");
		request.setHeaders(headers);
		
		// Body holds name, size and copy mode, plus the folder id only when one is set; on
		// JSONException the request is returned without post data.
		JSONObject jsonFileData = new JSONObject();		
		
		try {
			jsonFileData.put(FILE_NAME, mCurrentFileUploadMetadata.getFileName());
			jsonFileData.put(FILE_SIZE, mCurrentFileUploadMetadata.getFileSize());
			jsonFileData.put(COPY_MODE, mCurrentFileUploadMetadata.getCopyMode());
			if(mCurrentFileUploadMetadata.getParentFolderId() != null) {
				jsonFileData.put(PARENT_FOLDER_ID, mCurrentFileUploadMetadata.getParentFolderId());
			}

			String jsonString = jsonFileData.toString();
			request.setPostData(jsonString.getBytes());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
	
	
	private Request createUploadFileContentRequest() {
		Request request = new Request();
		
		// The location is a path relative to the base URL, either taken from the Location header
		// or restored from storage.
		String url = mBaseRequestURL + mCurrentFileUploadLocation;
		request.setUrl(url);
		request.setMethodType("PUT");
		
		Map<String, String> uploadReqHeaders = new HashMap<String, String>();
		
		uploadReqHeaders.put("Cookie", SessionManager.getInstance().getCookieHeader());
		
		// Header value has the form "from-to/total", for example "0-511999/2000000".
		String contentRange = String.format("%1$s-%2$s/%3$s", mContentRangeFrom, mContentRangeTo, mUploadFileSize);
		uploadReqHeaders.put("Content-Range", contentRange);
		
		request.setHeaders(uploadReqHeaders);
		
		
		// The chunk must already have been read into mReadBuffer; this method does no file
		// reading.
		request.setPostData(mReadBuffer);
		return request;
	}

	
	/**
	 * Creates the request that cancels the current file upload
	 */
	
	private Request createCancelFileUploadRequest() {
		Request request = new Request();
		// With no location there is nothing to delete, so an empty request without URL or method
		// is returned.
		if(mCurrentFileUploadLocation!=null){
			request.setUrl(mBaseRequestURL + mCurrentFileUploadLocation);
			request.setMethodType("DELETE");
			
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put("Cookie", SessionManager.getInstance().getCookieHeader());
			request.setHeaders(requestHeaders);
			
			Log.debug("Setting Request Parameter for Cancel File Upload");
		}
		return request;
	}
	
	
	
	private Request createUploadStatusRequest() {
		Request request = new Request();
		request.setUrl(mBaseRequestURL + mCurrentFileUploadLocation);
		request.setMethodType("HEAD");				
						
		Map<String, String> reqheaders = new HashMap<String, String>();
		reqheaders.put("Cookie", SessionManager.getInstance().getCookieHeader());
		
		File currfile = new File(mCurrentFilePath);
		long currFileSize = currfile.length();
		
		reqheaders.put("Content-Range", "*/" + currFileSize);
		request.setHeaders(reqheaders);
		
		return request;
	}
	
	/**
	 * Runs synchronously and may sleep on retries. Returns true for an empty or null list after a
	 * NO_CONTENT_SELECTED notice, true when the final status is SUCCESS or PARTIAL, and false on
	 * cancel, suspend or any other result.
	 */
	public boolean doMediaUpload(List<UploadMetaDeta> fileList,MediaSyncListener progressListener) {
		boolean ret = false;
		RequestType type = RequestType.NONE;
		
		if(fileList == null || fileList.size() == 0) {
			sendUploadCompleteNotification(MediaSyncStatusCode.NO_CONTENT_SELECTED);
			return true;
		}
		
		mFileList = fileList;
		
		mTotalItemsUploaded = 0;
		mTotalItemsToUpload = fileList.size();
		mMediaSyncStatusCode = MediaSyncStatusCode.FAILURE;
		
		// Reset once per call, so server-error retries count across all files in the list.
		mRetryCount = 0;
		
		for(int i = 0; i < fileList.size();i++) {
			
			mCurrIndex = i;
			mCurrentFileUploadMetadata = mFileList.get(mCurrIndex);
			mCurrentFilePath = mCurrentFileUploadMetadata.getFilePath();
			uploadNextFile = false; //Set to true when the loop may go on with the next file
			// Cleared so one file's location never carries over; the quota handler may restore a
			// stored location for this file.
			mCurrentFileUploadLocation = null;
			
			type = RequestType.REQUEST_QUOTA;
			File filetoUpload = new File(mCurrentFilePath);
			// File.length() is 0 for empty and missing files; skipped files are not counted as
			// uploaded, so a list containing one cannot end as SUCCESS.
			if(filetoUpload.length()==0){ //skip if file length is '0'
				continue;
			}
			
			// State machine for one file: each handler returns the next request type, and NONE
			// ends the file.
			while(type != RequestType.NONE ) {
				Request request = createRequest(type);				
				
				// Checked before each send. Cancel sends a DELETE for the location and reports
				// CANCELLED; suspend only closes the file, leaving the stored location so a later
				// call can resume through a status query.
				if(isCanceled() || isSuspended()) {
					if(isCanceled()) {
						sendCleanUpRequest();
						sendUploadCompleteNotification(MediaSyncStatusCode.CANCELLED);
					}
					else {
						closeFile();
						sendUploadCompleteNotification(MediaSyncStatusCode.SUSPENDED);
						resetSuspendedFlag();
					}
					return false;
				}
				
				// A null buffer means the read failed or found no bytes, so the file is reported
				// as failed.
				if(type == RequestType.UPLOAD_FILE_CONTENT && mReadBuffer == null) {
					updateUploadStatus(null, MediaSyncStatusCode.FAILURE);
					break;
				}
				
				Response resp;
				if(type != RequestType.UPLOAD_FILE_CONTENT) {
					resp = processRequest(request, true);
				}
				else {
					resp = processRequest(request);
				}
				
				type = handleResponse(resp, type);
			}
			
			
			// The stream is closed after every file, whatever the outcome.
			closeFile();
			
			// Failures such as a failed session start, a 403 or exhausted retries leave
			// uploadNextFile false and stop the whole list.
			if(!uploadNextFile) {
				break;
			}
			
		}
		
		
		// One completion notice per call carrying the last status reached.
		sendUploadCompleteNotification(mMediaSyncStatusCode);
		
		if(mMediaSyncStatusCode == MediaSyncStatusCode.SUCCESS || 
				mMediaSyncStatusCode == MediaSyncStatusCode.PARTIAL) {
			ret = true;
		}
		
		// Flags are cleared so the next call starts unaborted and unsuspended.
		resetAbortFlag();
		resetSuspendedFlag();
		
		return ret;
	}
	
	
	/**
	 * @param seekTo : Indicates the File Seek position from where the content has to be read
	 */
	private long openFileToRead(long seekTo) {
		// Returns the file length, or -1 when no path is set. mContentRangeFrom changes only for a
		// non-zero seek, so callers set it to 0 first; with size 2000000 and seek 600000,
		// mRemainingBytes becomes 1400000.
		Log.debug("openFileToRead method is called");
		long fileSize = -1; 
		if(mCurrentFilePath != null) {
			File file = new File(mCurrentFilePath);
			
			try {
				in = new FileInputStream(file); // Construct input stream
				fileSize = file.length();
				
				if(seekTo != 0) {
					in.skip(seekTo); //Seek
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();			
			}
			
			if(seekTo != 0) {
				mContentRangeFrom = seekTo;
			}
			mUploadFileSize = file.length();
			Log.debug("Uploaded File Size of File" + mUploadFileSize);
			mRemainingBytes = mUploadFileSize - mContentRangeFrom;
			Log.debug("Remaining Bytes of File" + mRemainingBytes);
		}
		return fileSize;
	}
	
	
	
	private void initChunkSize(long fileSize) {
		Log.debug("initChunkSize method is called");
			// Files up to 51 KB go as one chunk of their own size; larger files start at the
			// configured start size, clamped to between 51 KB and 1 GB.
			if(fileSize <= DEFAULT_UPLOAD_MIN_CHUNK) {
				mChunkSize = fileSize;
			}
			else {
				mChunkSize = config.getStartChunkSize(); //start with Start Chunk Size initially
				
				if(mChunkSize < DEFAULT_UPLOAD_MIN_CHUNK ) {
					mChunkSize = DEFAULT_UPLOAD_MIN_CHUNK;
				}
				else if(mChunkSize > (1024 * 1024 * 1024)) { //Restrict upto 1 GB usage for chunk Buffer
					mChunkSize = 1024 * 1024 * 1024;
				}
			
				
			}
			Log.debug("Chunk size = " + mChunkSize);
	}
	
	
	private byte[] readFileChunk() {
		Log.debug("readFileChunk method is called");
		
		long bufferSize =0;
		byte[] readBuffer = null;
		// Buffer size is the smaller of chunk size and remaining bytes: chunk 512000 with 100000
		// left gives a 100000-byte buffer.
		if(mChunkSize < mRemainingBytes) {
			bufferSize = mChunkSize;
		}
		else {
			bufferSize = mRemainingBytes;
		}
		
		if(in != null) {
			// Returns null when no stream is open, when the read yields 0 or -1 bytes, or on
			// IOException.
			readBuffer = new byte[(int) bufferSize];
			
			try {
				mBytesRead = in.read(readBuffer);
				if(mBytesRead == 0 || mBytesRead == -1) {
					return null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return readBuffer;
	}
	
	private void closeFile() {
		if(in != null) {
			try {
				in.close();
				// Nulling the stream lets readFileChunk see that no file is open.
				in	 = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void sendCleanUpRequest() {
		Log.debug("sendCleanUpRequest method is called");
		 // The file is closed before the DELETE; handleResponse then sets CANCELLED and clears the
		 // stored location if the server answers OK.
		 closeFile();
        
        Request cancelReq = createRequest(RequestType.CANCEL_FILE_UPLOAD);
        Log.debug("Cancel File Upload Request sent");
        Response resp = processRequest(cancelReq);
        handleResponse(resp, RequestType.CANCEL_FILE_UPLOAD);

        if(mProgressListener != null) {
    		((MediaUploadListener)mProgressListener).uploadCancelled();
    	}
        
	}
	
	
	/**
	 * A 403 on any request type sets SESSION_EXPIRED and returns NONE, which leaves uploadNextFile
	 * false and ends the whole list.
	 */
	@Override
	protected RequestType handleResponse(Response resp, RequestType currentRequestType) {
		RequestType nextRequestType = RequestType.NONE;
		
		StringBuffer sb = new StringBuffer();
		sb.append("response code = ").append(resp.getResponseCode()).append(" for Request Type = ").append(currentRequestType);
		Log.debug(sb.toString());
		
		if(resp.getResponseCode() == RequestResponseHeadersConstants.FORBIDDEN ) {
			//Session Expired?
			Log.debug("Session Expired...");
			mMediaSyncStatusCode = MediaSyncStatusCode.SESSION_EXPIRED;
		}
		else {
			switch (currentRequestType) {
			case REQUEST_QUOTA:
				nextRequestType  = handleQuotaCheckResponse(resp);
				break;
			
			case INITIATE_FILE_UPLOAD_SESSION:
				nextRequestType  = handleInitiateUploadResponse(resp);
				break;
				
			
			case UPLOAD_FILE_CONTENT:
				nextRequestType   = handleChunkUploadResponse(resp);
				break;

			case CANCEL_FILE_UPLOAD:
				// The stored location is removed only when the server confirms the delete; the
				// status becomes CANCELLED either way.
				if(resp.getResponseCode() == RequestResponseHeadersConstants.OK) {
					clearFileLocationData();
				}
				mMediaSyncStatusCode = MediaSyncStatusCode.CANCELLED;
				
				resetAbortFlag();
				break;
	
				
			case REQUEST_UPLOAD_STATUS:
				nextRequestType  = handleUploadStatusResponse(resp);
				
				break;
			default:
				nextRequestType	= RequestType.NONE;
				break;
			}
		}
		
		return nextRequestType;
	}

	
	private RequestType handleQuotaCheckResponse(Response resp){
				
		RequestType nextRequestType = RequestType.NONE;
		
		// The listener gets an INSUFFICIENT_STORAGE notice and then a FAILURE notice for this
		// file, yet uploadNextFile is set so the next file is still tried.
		if(resp.getResponseCode() == RequestResponseHeadersConstants.INSUFFICIENT_STORAGE){
			if(mProgressListener != null) {
				Log.debug("Quota Check request returned "+resp.getResponseCode());
				((MediaUploadListener)mProgressListener).fileUploaded(mCurrIndex, mFileList.size(), null, MediaSyncStatusCode.INSUFFICIENT_STORAGE);
			}
			uploadNextFile = true;
			nextRequestType	= RequestType.NONE;
			updateUploadStatus(null, MediaSyncStatusCode.FAILURE);
		}
		else if(resp.getResponseCode() == RequestResponseHeadersConstants.OK ) {
			
			//Check if File already exists in Local Storage with Location for resume functionality in case time from last uploaded
			String storedPath = Utility.getLocation(mContext, mCurrentFilePath);
			// A location stored by an earlier interrupted run leads to a status query; the chunk
			// size is set here because the status path does not set it.
			if(storedPath != null) {
				mCurrentFileUploadLocation = storedPath;
				File f = new File(mCurrentFilePath);
				initChunkSize(f.length());
				nextRequestType = RequestType.REQUEST_UPLOAD_STATUS;
			}
			else {
				nextRequestType = RequestType.INITIATE_FILE_UPLOAD_SESSION;
			}
			
		}
		else{
			// Any other code fails the file and returns NONE, stopping the list.
			updateUploadStatus(null, MediaSyncStatusCode.FAILURE);
		}
		return nextRequestType;			
	}
	
	//Response Code 201 - Success
	private RequestType handleInitiateUploadResponse(Response resp){
		RequestType type=RequestType.NONE;
		RequestType nextRequestType;
		if(resp.getResponseCode() == RequestResponseHeadersConstants.CREATED ){
				// Only the first Location header value is used.
				mCurrentFileUploadLocation = (String) resp.getMultiResponseHeaders("Location".toLowerCase()).get(0);
				
				if(mCurrentFileUploadLocation != null) {
					// Drops everything up to and including the first '/', so "/x/y" becomes "x/y"
					// before being appended to the base URL.
					int index =	mCurrentFileUploadLocation.indexOf('/');
					if(index != -1)
						mCurrentFileUploadLocation = mCurrentFileUploadLocation.substring(index+1);
				
					
					Log.debug("Current File Upload Location ="+mCurrentFileUploadLocation);
					
					// Set here because openFileToRead assigns mContentRangeFrom only for a
					// non-zero seek.
					mContentRangeFrom = 0;
					
					
					long fileSize = openFileToRead(mContentRangeFrom);
					initChunkSize(fileSize);
					mReadBuffer = readFileChunk();
					
					// Inclusive end: from 0 with 512000 bytes read gives 511999.
					mContentRangeTo = mContentRangeFrom + (mBytesRead - 1);
					
					// Saved right after the session starts so an interrupted upload can resume on
					// a later run.
					storeFileLocationData();
					
					nextRequestType = RequestType.UPLOAD_FILE_CONTENT;
				}
				else {
					// This path returns NONE without any listener notice.
					Log.debug("File upload " +mCurrIndex+ " failed due to null location"  );
					nextRequestType	= RequestType.NONE;
				}
		}
		else
		{
			nextRequestType	= RequestType.NONE;
			//Send Callback regarding failure
			updateUploadStatus(null, MediaSyncStatusCode.FAILURE);
		}
		return nextRequestType;
	}
	
	
	private RequestType handleChunkUploadResponse(Response resp){
		RequestType nextRequestType = RequestType.NONE;
		if(resp.getResponseCode() == RequestResponseHeadersConstants.PARTIAL_CONTENT){
			// Progress is the next byte offset against the file size, since from plus remaining
			// equals the total.
			updateFileUploadProgress(mCurrIndex, mContentRangeTo + 1, mContentRangeFrom + mRemainingBytes);
			
			//File upload progress is still pending
			mContentRangeFrom = mContentRangeFrom + mBytesRead;
			// Together with the unnumbered line above, moves the range start past the accepted
			// chunk.
			mRemainingBytes = mRemainingBytes-mBytesRead;
			
			//check if considered best suitable chunkSize. If yes increase chunkSize
			mSuccessfullUploadCount++;
						
			// With the default repeat count of 3, every third accepted chunk moves the size one
			// step up the pattern.
			if(mSuccessfullUploadCount >= config.getSuccessUploadRepeatCount() )
			{
				recalculateChunksize(true);
				mSuccessfullUploadCount=0;
			}
			
			// The next chunk is read from the open stream, which already stands right after the
			// previous read.
			mReadBuffer = readFileChunk();
			mContentRangeTo = mContentRangeFrom + (mBytesRead - 1);
			
			nextRequestType = RequestType.UPLOAD_FILE_CONTENT;
			
		}
		else if(resp.getResponseCode() == RequestResponseHeadersConstants.CREATED){
			//File upload completed
			uploadNextFile = true;
			// A 201 means the server holds the whole file: the stored location is cleared and the
			// parsed metadata is reported as a success.
			mSuccessfullUploadCount = 0;
			clearFileLocationData();
			closeFile();
			UploadResponseParser parser = new UploadResponseParser();
			FileMetaData uploadedFileData = parser.parseResponse(resp.getResponseBody());
			updateUploadStatus(uploadedFileData, MediaSyncStatusCode.SUCCESS);
			updateFileUploadProgress(mCurrIndex, mContentRangeFrom + mRemainingBytes, mContentRangeFrom + mRemainingBytes);
			
			nextRequestType = RequestType.NONE;
			
		}
		else if(resp.getResponseCode() == RequestResponseHeadersConstants.SERVICE_UNAVAILABLE || resp.getResponseCode() == 0){
			//Send request for UploadStatus & reduce chunkSize
			recalculateChunksize(false);
			mSuccessfullUploadCount = 0;
			
			// After a 503 or a code of 0 the chunk size shrinks and the server is asked how much
			// it holds, so the upload re-syncs with the server's count.
			nextRequestType = RequestType.REQUEST_UPLOAD_STATUS;
			// Closed because the status handler reopens the file at the offset the server reports.
			closeFile();
		}
		else if(resp.getResponseCode() == RequestResponseHeadersConstants.INTERNAL_SERVER_ERROR){
			// A 500 resends the same buffer and range after a 10-second pause, until mRetryCount
			// reaches mMaxRetryCount.
			mRetryCount++;
			if(mRetryCount < mMaxRetryCount) {
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
				
				nextRequestType = RequestType.UPLOAD_FILE_CONTENT;
			}
			else {
				clearFileLocationData();
				closeFile();
				updateUploadStatus(null, MediaSyncStatusCode.FAILURE);
				nextRequestType = RequestType.NONE;	
			}
		
		}
		else{
			// Any other code fails the file and returns NONE, stopping the list.
			updateUploadStatus(null, MediaSyncStatusCode.FAILURE);
		}
		return nextRequestType;
	}
	
	private RequestType handleUploadStatusResponse(Response resp){
		RequestType type = RequestType.NONE;
		RequestType nextRequestType;
		// The Range header holds "start-end", where end is the last byte index the server has.
		if(resp.getResponseCode() == RequestResponseHeadersConstants.RESUME_INCOMPLETE){
			//Case-Resume Upload from last successfull location till last resume content 
			String range = (String) resp.getMultiResponseHeaders("Range".toLowerCase()).get(0);
			
			Log.debug("Range = "+ range);
			
			int posDash = range.indexOf('-');
			String copied = range.substring(posDash+1);
			
			// For "0-599999" this is 599999, so 600000 bytes are on the server.
			long bytesCopied = Long.parseLong(copied);
			
			File f = new File(mCurrentFilePath);
			long fileSize = f.length();
			
			// If the file is 600000 bytes the upload is complete and is counted as a success with
			// no metadata.
			if(fileSize == (bytesCopied+1)){
				uploadNextFile = true;
				clearFileLocationData();
				closeFile();
				updateUploadStatus(null, MediaSyncStatusCode.SUCCESS);
				nextRequestType = RequestType.NONE;
			}
			else{
				
				
				// Otherwise the stream reopens at the next byte, here 600000, which also becomes
				// mContentRangeFrom.
				openFileToRead(bytesCopied+1); //+1 as bytes copied is '0' indexed
				mRemainingBytes = mUploadFileSize - mContentRangeFrom;
				mReadBuffer = readFileChunk();
				
				mContentRangeTo = mContentRangeFrom + (mBytesRead - 1);
				
				nextRequestType = RequestType.UPLOAD_FILE_CONTENT;
			}
		}
		else if(resp.getResponseCode() == RequestResponseHeadersConstants.NO_CONTENT){
			//Case- Resume Upload from scratch
			mContentRangeFrom = 0;
			// A 204 means the server holds none of the file, so the upload restarts from byte 0 at
			// the same location.
			openFileToRead(mContentRangeFrom); 
			mReadBuffer = readFileChunk();
						
			mContentRangeTo = mContentRangeFrom + (mBytesRead - 1);
			
			nextRequestType= RequestType.UPLOAD_FILE_CONTENT;
			
		}
		else if(resp.getResponseCode() == RequestResponseHeadersConstants.NOT_FOUND){
			//Case-Initiate Resume Upload Session
			clearFileLocationData();
			// A 404 means the session is gone, so the stored location is dropped and a new session
			// is started.
			nextRequestType = RequestType.INITIATE_FILE_UPLOAD_SESSION;
		}
		else {
			// Other codes fail the file and stop the list.
			updateUploadStatus(null, MediaSyncStatusCode.FAILURE);
			nextRequestType = RequestType.NONE;
		}
		return nextRequestType;
	}
	
	/**
	 * Quota check for any size, outside the upload loop; the raw response goes back to the caller
	 * and is not passed to handleResponse.
	 */
	public Response performQuotaCheck(long fileSize){
		Request request = new Request();
		request.setUrl(mBaseRequestURL + QUOTA_URL);
		request.setMethodType("POST");
		
		Map<String, String> header = new HashMap<String, String>();
		header.put("Cookie", SessionManager.getInstance().getCookieHeader());
		header.put("Content-Type", "application/x-www-form-urlencoded");
		request.setHeaders(header);

		String reqBody = "filesize=" + fileSize;

		request.setPostData(reqBody.getBytes());
		
		Log.debug("QuotaRequest sent");
		
		return processRequest(request);
	}
	
	
	/*
	 * Utility Function to store the current file upload location for start of resume upload feature
	 */
	private void storeFileLocationData() {
		// Stored under the file path, so the quota handler finds it for the same path on a later
		// run.
		Utility.setLocation(mContext, mCurrentFilePath, mCurrentFileUploadLocation);
	}
	
	private void clearFileLocationData() {
		Utility.removeLocation(mContext, mCurrentFilePath);
	}
	
	private void updateUploadStatus(FileMetaData data, int status) {
		
		// Only successes are counted; with 3 files and 2 successes the status is PARTIAL, with all
		// 3 it is SUCCESS.
		if(status == MediaSyncStatusCode.SUCCESS) {
			
			mTotalItemsUploaded ++;
			
			if(mTotalItemsUploaded == mTotalItemsToUpload) {
				mMediaSyncStatusCode = MediaSyncStatusCode.SUCCESS;
			}
			else {
				mMediaSyncStatusCode = MediaSyncStatusCode.PARTIAL;
			}
		}
		
		// The listener is told about every status, successes and failures alike.
		if(mProgressListener != null) {
			Log.debug("fileUploaded method of MediaSyncListener is called with FileMetaData = " + data);
			((MediaUploadListener)mProgressListener).fileUploaded(mCurrIndex, mFileList.size(), data, status);
		}
	}
	
	private void sendUploadCompleteNotification(int mediaSyncStatusCode) {
		if(mProgressListener != null) {
			((MediaUploadListener)mProgressListener).uploadComplete(mediaSyncStatusCode);
		}
	}
	
	private void updateFileUploadProgress(int fileNumber, long bytesUploaded, long totalBytes) {
		if(mProgressListener != null) {
			((MediaUploadListener)mProgressListener).onFileUploadProgress(fileNumber, bytesUploaded, totalBytes);
		}
	}
	
	/**
	 * Moves one step along the sorted pattern; if that step is not allowed, index and chunk size
	 * stay unchanged.
	 */
	private void recalculateChunksize(boolean wasLastUpdateSuccessful) {
		long[] chunkSizeArray = config.getChunkSizeArray();
		
		int tempCurrentIndex = mCurrentChunkSizeIndex;
		
		if(wasLastUpdateSuccessful ) {
			tempCurrentIndex++;
			
			// A step up needs a next entry that is strictly below the configured maximum.
			if(tempCurrentIndex < chunkSizeArray.length && chunkSizeArray[tempCurrentIndex] < config.getMaxChunkSize()) {
				
					mCurrentChunkSizeIndex = tempCurrentIndex;
					
					mChunkSize = chunkSizeArray[mCurrentChunkSizeIndex];
			}
		}
		else {
			tempCurrentIndex--;
			
			// A step down needs a previous entry that is at least the configured minimum.
			if(tempCurrentIndex >= 0 && chunkSizeArray[tempCurrentIndex] >= config.getMinChunkSize()) {
				
					mCurrentChunkSizeIndex = tempCurrentIndex;
				
					mChunkSize = chunkSizeArray[mCurrentChunkSizeIndex];
			}
		}
		
		Log.debug("Recalculated Chunk size = " + mChunkSize);
	}
	
	
}
