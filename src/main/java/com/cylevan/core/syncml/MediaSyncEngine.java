package com.cylevan.core.syncml;

import android.content.Context;

import com.welrotec.cnslibrary.MediaSyncListener;
import com.welrotec.cnslibrary.authenticate.MediaServerAuthenticate;
import com.welrotec.cnslibrary.mediatransport.FetchRestoreList;
import com.welrotec.cnslibrary.mediatransport.FetchThumbnailsApi;
import com.welrotec.cnslibrary.mediatransport.UploadConfig;
import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.cnslibrary.modelobjects.UploadMetaDeta;
import com.welrotec.cnslibrary.util.Log;
import com.welrotec.cnslibrary.util.Utility;

import java.util.List;

/**
 * Modules required to upload, download files from Cloud. Provides the
 * following operation <br>
 * a) Authentication with CnS <br>
 * b) Backup Media files to CnS<br>
 * c) Retrieve backed up Media file metadata from CnS <br>
 * d) Retrieve Thumbnails of Media file<br/>
 * e) Restore Media files from CnS <br>
 * All the APIs are designed to be called from different threads to run the
 * operations in parallel. However parallel restore/backup/restore media list
 * calls are blocked using synchronization containers.
 */

public final class MediaSyncEngine {

	/**
	 * Used by the overloads that take no retry count. Authentication always uses this value.
	 * Thumbnail fetches set no retry count here.
	 */
	private static final int DEFAULT_RETRY_COUNT = 3;
	
	/**
	 * Default thumb nail size
	 */
	private static final String DEFAULT_THUMBNAIL_SIZE = "m";

	/**
	 * MediaSyncEngine instance
	 */
	private static MediaSyncEngine mInstance;

	/**
	 * Authentication Instance
	 */
	private MediaServerAuthenticate mMediaServerAuthenticate;

	/**
	 * Backup or Upload Instance
	 */
	private MediaBackUp mMediaUpload;

	/**
	 * Restore or Download Instance
	 */
	private MediaRestore mMediaDownload;

	/**
	 * FetchRestoreList Instance to fetch the file list
	 */
	private FetchRestoreList mFetchRestoreList;

	/**
	 * Application Context
	 */
	private Context mContext;

	/**
	 * Used to serialize upload calls when parallel calls are made from threads
	 */
	private Object mMediaUploadMutex;

	/**
	 * Used to serialize download call when parallel download
	 */
	private Object mMediaDownLoadMutex;

	/**
	 * Used to serialize authentication calls made in parallel
	 */
	private Object mAuthenticationMutex;

	/**
	 * Used to serialize Fetch Restore List calls made in parallel
	 */
	private Object mFetchRestoreListMutex;

	/**
	 * Used to serialize Fetch Thumbnail calls made in parallel
	 */
	private Object mThumbnailsMutex;
	
	/**
	 * FetchThumbnailsApi instance
	 */
	private FetchThumbnailsApi mFetchThumbnailsApi;

	/**
	 * Method used to get the instance of the MediaSyncEngine
	 * 
	 * @param context
	 *            Application context to be passed from the library
	 * @return Returns a MediaSyncEngine Instance
	 */
	public static synchronized MediaSyncEngine getInstance(Context context) {

		// Only the first call's context is stored. Contexts passed later are ignored because the
		// existing instance is returned.
		if (mInstance == null) {
			mInstance = new MediaSyncEngine(context);
			Log.debug("MediaSyncEngine class initiated.");
		}

		return mInstance;
	}

	/**
	 * Private construtor of MediaSyncEngine
	 * 
	 * @param context
	 */
	private MediaSyncEngine(Context context) {

		mContext = context;
		// Each kind of operation has its own lock. Calls of the same kind run one after another,
		// while uploads, downloads, authentication, list fetches and thumbnail fetches can overlap
		// each other.
		mMediaUploadMutex = new Object();
		mMediaDownLoadMutex = new Object();
		mAuthenticationMutex = new Object();
		mFetchRestoreListMutex = new Object();
		mThumbnailsMutex = new Object();
	}

	/**
	 * Method used to login to CNS Server
	 * 
	 * @param baseAuthenticationURL
	 *            used to authenticate with Cns
	 * @param samlConsumerUrl
	 * @param listner
	 *            Client could implement the listener callback and monitor the
	 *            status of the authentication
	 * @param resp
	 *            SAML assertion response
	 * @return Status code of the authentication
	 * @see com.welrotec.cnslibrary.MediaSyncListener#onSyncStatusReceived(int)
	 */
	public int authenticateWithCnS(String baseAuthenticationURL,
			String samlConsumerUrl, MediaSyncListener listner,
			SAMLAssertionResponse resp) {

		// Authentication and logout share one lock. Each call replaces mMediaServerAuthenticate,
		// so cancelAuthetication() acts on the most recent one.
		synchronized (mAuthenticationMutex) {
			// 1. Authentication with CnS
			mMediaServerAuthenticate = new MediaServerAuthenticate(mContext,
					baseAuthenticationURL, samlConsumerUrl);
			mMediaServerAuthenticate.setMaxRetryCount(DEFAULT_RETRY_COUNT);
			mMediaServerAuthenticate.setMediaSyncListener(listner);

			Log.debug("authenticateWithCnS method of MediaSyncEngine is called");
			return mMediaServerAuthenticate.authenticateWithCnS(resp);
		}

	}

	/**
	 * Method used to logout from the CNS server.
	 * 
	 * @param sid
	 * @param baseAuthenticationURL
	 * @param locationUrl
	 * @param listner
	 *            Client could implement the listener callback and monitor the
	 *            status of the logout
	 * @param retryCount
	 */
	public void doLogoutWithCnS(String sid, String baseAuthenticationURL,
			String locationUrl, MediaSyncListener listner, int retryCount) {

		synchronized (mAuthenticationMutex) {
			// Logout from CnS
			mMediaServerAuthenticate = new MediaServerAuthenticate(mContext,
					baseAuthenticationURL, null);
			mMediaServerAuthenticate.setMaxRetryCount(retryCount);
			mMediaServerAuthenticate.setMediaSyncListener(listner);

			mMediaServerAuthenticate.dologoutWithCnS(locationUrl);
		}
	}

	/**
	 * Method used to validate the BaseURL and Uploads the files to the CnS.
	 * 
	 * @param uploadFileMetaDataList
	 *            - File meta data list with path and other key information
	 * @param baseMediaServerURL
	 *            - CnS BaseURL
	 * @param listner
	 *            - Listener used to get the status of the upload
	 * @param uploadConfig
	 *            - Upload configuration
	 * @return Status of the upload call
	 * @see com.welrotec.cnslibrary.MediaSyncListener#onSyncStatusReceived(int)
	 */
	public boolean uploadMedia(
			List<UploadMetaDeta> uploadFileMetaDataList,
			String baseMediaServerURL, MediaSyncListener listner,
			UploadConfig uploadConfig) {

		// Delegates with the default retry count of 3.
		return uploadMedia(uploadFileMetaDataList, baseMediaServerURL, listner,
				uploadConfig, DEFAULT_RETRY_COUNT);
	}

	/**
	 * Method used to validate the BaseURL and Uploads the files to the CnS.
	 * 
	 * @param uploadFileMetaDataList
	 *            - File meta data list with path and other key information
	 * @param baseMediaServerURL
	 *            - CnS BaseURL
	 * @param listner
	 *            - Listener used to get the status of the upload
	 * @param uploadConfig
	 *            - Upload configuration
	 * @param retryCount
	 *            - Number of retries before failing if there is any
	 * @return Status of the upload call
	 * @see com.welrotec.cnslibrary.MediaSyncListener#onSyncStatusReceived(int)
	 */
	public boolean uploadMedia(
			List<UploadMetaDeta> uploadFileMetaDataList,
			String baseMediaServerURL, MediaSyncListener listner,
			UploadConfig uploadConfig, int retryCount) {

		// A new MediaBackUp is made for every call and replaces the field. Index, cancel and
		// suspend calls therefore reach only the latest upload.
		synchronized (mMediaUploadMutex) {
			// Upload of media files to server
			mMediaUpload = new MediaBackUp(mContext, baseMediaServerURL);
			mMediaUpload.setMaxRetryCount(retryCount);
			mMediaUpload.setMediaSyncListener(listner);
			// The list must not be null. Its size() is read here without a check, unlike
			// downloadMedia.
			mMediaUpload
					.setTotalItemsToBackup(uploadFileMetaDataList.size());

			Log.debug("initConfig method of MediaUpload is called");
			// A null config skips initConfig() and leaves the upload instance as constructed.
			if (uploadConfig != null) {
				mMediaUpload.initConfig(uploadConfig);
			}

			Log.debug("doMediaUpload method of MediaUpload is called");
			return mMediaUpload.doMediaUpload(uploadFileMetaDataList, listner);
		}

	}

	/**
	 * Method used to set the file index being uploaded.
	 * 
	 * @param fileIndex
	 *            - File index from the list that is being uploaded
	 */
	public void setCurrentFileUploadIndex(int fileIndex) {
		// Before the first uploadMedia call there is no upload instance, and the index is silently
		// dropped. Pass a zero-based index, because the header adds one.
		if (mMediaUpload != null) {
			mMediaUpload.setCurrentItemIndex(fileIndex);
		}
	}

	/**
	 * Method used to set the file index being restored.
	 * 
	 * @param fileIndex
	 *            - File index from the list that is being restored
	 */
	public void setCurrentFileRestoreIndex(int fileIndex) {
		// Has no effect until downloadMedia has created a restore instance.
		if (mMediaDownload != null) {
			mMediaDownload.setCurrentItemIndex(fileIndex);
		}
	}

	/**
	 * Method used to send transaction status to the CNS
	 * 
	 * @param statusCode
	 *            restore status code
	 * @param totalFilesRestored
	 *            - Number of files restored
	 */
	public void sendTransactionStatusRequest(int statusCode,
			int totalFilesRestored) {
		// Has no effect until downloadMedia has run. The X-Part total comes from the list of the
		// last downloadMedia call.
		if (mMediaDownload != null) {
			mMediaDownload.sendTransactionStatus(statusCode, totalFilesRestored);
		}
	}

	/**
	 * Method used to validate the BaseURL and restores the files from the CnS.
	 * 
	 * @param fileMetaDataList
	 *            - Files meta data list with path and other key information
	 * @param copyMode
	 *            - Restore copy mode
	 * @param defaultPath
	 *            - Default path for Restore
	 * @param baseMediaServerURL
	 *            - CnS BaseURL
	 * @param mediaSyncListener
	 *            - Listener used to get the status of the restore
	 * @return Status of the restore call
	 * @see com.welrotec.cnslibrary.MediaSyncListener#onSyncStatusReceived(int)
	 */
	public boolean downloadMedia(List<String> fileMetaDataList, int copyMode,
			String defaultPath, String baseMediaServerURL,
			MediaSyncListener mediaSyncListener) {
		return downloadMedia(fileMetaDataList, copyMode, defaultPath,
				baseMediaServerURL, mediaSyncListener, DEFAULT_RETRY_COUNT);
	}

	/**
	 * Method used to validate the BaseURL and restores the files from the CnS.
	 * 
	 * @param fileMetaDataList
	 *            - Files meta data list with path and other key information
	 * @param copyMode
	 *            - Restore copy mode
	 * @param defaultPath
	 *            - Default path for Restore
	 * @param baseMediaServerURL
	 *            - CnS BaseURL
	 * @param mediaSyncListener
	 *            - Listener used to get the status of the restore
	 * @param retryCount
	 *            - Number of retries before failing if there is any
	 * @return Status of the restore call
	 * @see com.welrotec.cnslibrary.MediaSyncListener#onSyncStatusReceived(int)
	 */
	public boolean downloadMedia(List<String> fileMetaDataList, int copyMode,
			String defaultPath, String baseMediaServerURL,
			MediaSyncListener mediaSyncListener, int retryCount) {

		// A new MediaRestore is made for every call and replaces the field. Index, transaction
		// status, cancel and suspend calls reach only the latest download.
		synchronized (mMediaDownLoadMutex) {
			// Restore of media files from server
			mMediaDownload = new MediaRestore(mContext, baseMediaServerURL);
			mMediaDownload.setMaxRetryCount(retryCount);
			mMediaDownload.setMediaSyncListener(mediaSyncListener);
			// A null list is passed on to doMediaDownload. The total then stays 0, so X-Part
			// headers read, for example, "1/0".
			if (fileMetaDataList != null) {
				mMediaDownload.setTotalItemsToRestore(fileMetaDataList.size());
			}

			Log.debug("doMediaDownload method of MediaDownload is called");
			return mMediaDownload.doMediaDownload(fileMetaDataList, copyMode,
					defaultPath);
		}
	}

	/**
	 * Method used to validate the BaseURL and fetch the list of files available
	 * in the CnS cloud.
	 * 
	 * @param baseMediaServerURL
	 *            - CnS BaseURL
	 * @param mediaSyncListener
	 *            - Listener used to get the status of the restore
	 * @return List of files available in the cloud
	 * @see com.welrotec.cnslibrary.modelobjects.FileMetaData
	 */
	public List<FileMetaData> fetchMediaRestoreList(String baseMediaServerURL,
			MediaSyncListener mediaSyncListener, byte platformCode) {
		return fetchMediaRestoreList(baseMediaServerURL, mediaSyncListener,
				platformCode, DEFAULT_RETRY_COUNT);
	}

	/**
	 * Method used to validate the BaseURL and fetch the list of files available
	 * in the CnS cloud.
	 * 
	 * @param baseMediaServerURL
	 *            - CnS BaseURL
	 * @param mediaSyncListener
	 *            - Listener used to get the status of the restore
	 * @param retryCount
	 *            - Number of retries before failing if there is any
	 * @return List of files available in the cloud
	 * @see com.welrotec.cnslibrary.modelobjects.FileMetaData
	 */
	public List<FileMetaData> fetchMediaRestoreList(String baseMediaServerURL,
			MediaSyncListener mediaSyncListener, byte platformCode,
			int retryCount) {

		synchronized (mFetchRestoreListMutex) {
			// A new FetchRestoreList replaces the previous one on every call.
			mFetchRestoreList = new FetchRestoreList(mContext, baseMediaServerURL);
			mFetchRestoreList.setMaxRetryCount(retryCount);
			mFetchRestoreList.setMediaSyncListener(mediaSyncListener);

			Log.debug("fetchMediaList method of FetchRestoreList is called");
			return mFetchRestoreList.fetchMediaList(platformCode);
		}

	}

	/**
	 * Initializes logging to the given log location
	 * 
	 * @param logRootDir
	 *            - File path for logging
	 */
	public void init(String logRootDir) {
		Log.init(logRootDir);
		Log.debug("LOG File for MediaSyncLibrary Created");
	}

	/**
	 * Method used for cancelling the upload requests of media files. Client
	 * could call this method from the handler thread if implemented or from the
	 * UI thread directly to cancel the current upload request.
	 * 
	 * @return status of the cancel operation
	 */
	public boolean cancelUpload() {

		boolean ret = false;

		// This takes no lock, so it can run from another thread while uploadMedia holds
		// mMediaUploadMutex. It returns false if no upload has been started.
		if (mMediaUpload != null) {
			Log.debug("cancelUpload method is called");
			ret = mMediaUpload.cancel();
		}

		return ret;
	}

	/**
	 * Method used for cancelling the download requests of media files. Client
	 * could call this method from the handler thread if implemented or from the
	 * UI thread directly to cancel the current download request.
	 * 
	 * @return status of the cancel operation
	 */
	public boolean cancelDownload() {

		boolean ret = false;

		// This takes no lock, so it can run while downloadMedia holds mMediaDownLoadMutex. It
		// returns false if no download has been started.
		if (mMediaDownload != null) {
			Log.debug("cancelDownload method is called");
			ret = mMediaDownload.cancel();
		}

		return ret;
	}

	/**
	 * Suspends currently running upload operation
	 * 
	 * @return returns the status of suspend operation
	 */
	public boolean suspendUpload() {

		boolean ret = false;

		// Returns false if uploadMedia has never been called.
		if (mMediaUpload != null) {
			Log.debug("suspendUpload method is called");
			ret = mMediaUpload.suspend();
		}

		return ret;
	}

	/**
	 * Suspends currently running download operation
	 * 
	 * @return returns the status of suspend operation
	 */
	public boolean suspendDownload() {

		boolean ret = false;

		// Returns false if downloadMedia has never been called.
		if (mMediaDownload != null) {
			Log.debug("suspendDownload method is called");
			ret = mMediaDownload.suspend();
		}

		return ret;
	}

	/**
	 * Method used for cancelling the authetication request of media files.
	 * Client could call this method from the handler thread if implemented or
	 * from the UI thread directly to cancel the current authentication request.
	 * 
	 * @return status of the cancel operation
	 */
	public boolean cancelAuthetication() {

		boolean ret = false;

		// This takes no lock, so it can run while authentication holds mAuthenticationMutex. It
		// returns false before any authentication or logout call.
		if (mMediaServerAuthenticate != null) {
			Log.debug("cancelAuthetication method is called");
			ret = mMediaServerAuthenticate.cancel();
		}

		return ret;
	}

	/**
	 * Get the thumbnail of the JPEG image
	 * 
	 * @param baseThumbnailServerURL
	 *            - Thumnail server base URL
	 * @param listener
	 *            - Client implemented listener to get the status of the
	 *            thumnail fetch operation
	 * @param fileID
	 *            - File unique ID generated during the backup of the image
	 * @return Result of the thumbnail fetch
	 */
	public String fetchThumbnail(String baseThumbnailServerURL,
			MediaSyncListener listener, String fileID) {

		return fetchThumbnail(baseThumbnailServerURL, listener,
				fileID, DEFAULT_THUMBNAIL_SIZE);
	}

	/**
	 * Get the thumbnail of the JPEG image
	 * 
	 * @param baseThumbnailServerURL
	 *            - Thumnail server base URL
	 * @param listener
	 *            - Client implemented listener to get the status of the
	 *            thumnail fetch operation
	 * @param fileID
	 *            - File unique ID generated during the backup of the image
	 * @param size
	 *            - Size of the thumbnail
	 * @return Result of the thumbnail fetch
	 */
	public String fetchThumbnail(String baseThumbnailServerURL,
			MediaSyncListener listener, String fileID,
			String size) {
		
		// A new FetchThumbnailsApi is made per call, with no retry count set.
		synchronized (mThumbnailsMutex) {
			mFetchThumbnailsApi = new FetchThumbnailsApi(mContext,
					baseThumbnailServerURL);
			mFetchThumbnailsApi.setMediaSyncListener(listener);

			return mFetchThumbnailsApi.fetchThumbnail(fileID, size);
		}
	}

	/**
	 * {@link Utility} clearThumbnailCache removes all the cached thumbnail
	 * files.
	 */
	public void clearThumbnailCache() {
		
		// This shares the thumbnail lock, so the cache is never cleared while a fetch from this
		// class is running.
		synchronized (mThumbnailsMutex) {
			Utility.clearThumbnailCache();
		}
	}

}
