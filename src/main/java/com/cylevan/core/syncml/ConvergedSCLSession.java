/*
 * Runs one sync session that can do a SyncML exchange for PIM data and then either backs up image
 * and video files or restores them through MediaSyncEngine. performSync runs either the inherited
 * PIM steps or initMediaSync. It then calls syncMedia for uploads or restoreMedia for downloads,
 * depending on refreshSync, and follows with finishSync, a CnS logout and a screen status built
 * from the per-type media status codes. The upload and download listener methods share
 * m_MediaEngineList, m_CurrentSCLEngine and the three index fields with syncMedia and
 * restoreMedia. They use these to map a file position counted across all media to an item in one
 * engine's data list, and to count successes in each engine's DataStoreItem. Both transfer paths
 * authenticate with CnS first and, on an expired session, fetch a fresh SAML assertion and retry
 * once.
 */
package com.cylevan.core.syncml;

import android.content.Context;
import android.os.Environment;

import com.welrotec.cnslibrary.authenticate.MediaAuthenticateListener;
import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.cnslibrary.mediatransport.MediaDownloadListener;
import com.welrotec.cnslibrary.mediatransport.MediaUploadListener;
import com.welrotec.cnslibrary.mediatransport.UploadConfig;
import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.modelobjects.MediaSyncStatusCode;
import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.cnslibrary.modelobjects.UploadMetaDeta;
import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.ScreenSummary;
import com.welrotec.pcb.democenter.ScreenSync;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidEnvironmentHandler;
import com.welrotec.pcb.democenter.media.MediaRestoreStateHandler;
import com.welrotec.pcb.democenter.util.Log;
import com.welrotec.pcb.democenter.util.PerfLogger;
import com.cylevan.core.syncmedia.MediaAuthenticate;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SCLEngine;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class extends the SCLSession class and handles the media synchronization in
 * addition to the other syncing methods.
 * 
 */
class ConvergedSCLSession extends SCLSession implements MediaUploadListener, MediaDownloadListener,
        MediaAuthenticateListener {
    /* Constants */
    private static final int NO_RETRY = 0;

    /**
     * Passed as the copy mode argument to every downloadMedia call in restoreMedia.
     */
    private static final int COPYMODE_DONT_CREATE = 2;

    /* Media sync non-PIM member variables */
    private int m_CurrentMediaDBIndex = 0;

    /**
     * One past the last file position that belongs to the current engine. For example, with 3
     * images and 2 videos it starts at 3; when position 2 is reported it moves to 5 as the video
     * engine becomes current.
     */
    private int m_NextMediaStartIndex = 0;

    /**
     * File position of the current engine's first item. It is subtracted from a reported position
     * to index that engine's data list, so video position 4 in the example above maps to list
     * index 1.
     */
    private int m_CurrentMediaStartIndex = 0;

    /**
     * Image and video engines in m_EngineList order, rebuilt by syncMedia and restoreMedia; file
     * positions follow this order.
     */
    private ArrayList<SCLEngine> m_MediaEngineList = null;

    /**
     * Engine receiving per-file results; uploadComplete also uses its data type to decide which
     * status field gets the final code.
     */
    private SCLEngine m_CurrentSCLEngine = null;

    /**
     * Appended to the external storage root, both to check for existing files and as the download
     * destination.
     */
    private static final String DEFAULT_RESTORE_LOCATION = "/DCIM/Camera";

    /**
     * Starts as SUCCESS and is overwritten by uploadComplete or downloadComplete; performSync
     * turns it into the overall screen status, and restoreMedia checks it for SESSION_EXPIRED.
     */
    private int m_ImagesSyncStatusCode = MediaSyncStatusCode.SUCCESS;

    private int m_VideosSyncStatusCode = MediaSyncStatusCode.SUCCESS;

    private int m_AuthenticationStatusCode = 0;

    /**
     * IDs of media marked for restore that are not already on the device at the expected size, in
     * the order their SyncItems were added to the engines.
     */
    private ArrayList<String> m_MediaRestoreList = null;

    /**
     * Set only when there is at least one file to upload or restore; it gates the CnS logout, and
     * in syncMedia it also gates authentication and upload.
     */
    private boolean m_IsMediaIncludedInSync = false;

    /**
     * Counts downloads reported with a non-null file path, including FILE_ALREADY_EXISTS results;
     * downloadComplete sends it with the transaction status.
     */
    int mFilesSuccessfullyRestored;

    /**
     * Set by fileUploaded when any file fails for lack of storage; uploadComplete then posts a
     * status bar notification.
     */
    boolean showInsufficientStorageNotification = false;

    /**
     * The constructor
     * 
     * @param sCH The SyncTriggerHandler object
     * @param ctx The Context object
     * @param doRefresh The flag for doRefresh
     * @param requestID The session type
     */
    public ConvergedSCLSession(SyncTriggerHandler sCH, Context ctx, boolean doRefresh,
            int requestID) {
        super(sCH, ctx, doRefresh, requestID);
    }

    /**
     * Called to insert the sync items. Overrides SCLSession.insertSyncItems() method.
     */
    @Override
    protected boolean insertSyncItems(SCLEngine engine, Vector primaryIDs) {
        // Returning true lets the base class treat image and video inserts as done, while their
        // items stay in the engine data lists for the media transfer.
        if ((engine.getDataType() != SCLEngine.fImages)
                && (engine.getDataType() != SCLEngine.fVideo)) {
            //image and video items are not inserted here
            return super.insertSyncItems(engine, primaryIDs);
        } else {
            return true;
        }
    }

    /**
     * Called to agree on the sync parameters from both device and server and then
     * start the performSync: sending and receiving.
     * 
     * @param checkForOptUpdates The flag for checkForOptUpdates
     * @param hasUI The flag for hasUI
     */
    @Override
    public boolean performSync(boolean checkForOptUpdates, boolean hasUI) {
        // With PIM enabled, each SyncML step is followed by pump and an abort check; any failure
        // returns false before media is touched.
        if (profile.isPIMEnabled()) {
            String URL = m_SyncMLURL;

            // A failed connection reports a network error and skips media sync entirely.
            if (!m_Http.connect(URL)) {
                ScreenSync.setCurrentSyncStatus(Status.fNetworkError);

                return false;
            }

            initializeSync();
            pump();

            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            // An aborting action stops the sync even when the trigger handler has not flagged an
            // abort.
            if (profile.getCurrentAction() == SYNC_ACTION_ABORTING) {
                return false;
            }

            // The data type is cleared to -1 because authentication does not belong to any one
            // engine.
            profile.setCurrentAction(SYNC_ACTION_AUTHENTICATING);
            profile.setCurrentDataType(-1);
            if (!initialize()) {
                Log.debug("initialize() failed");
                return false;
            }
            pump();

            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            if (!sendData()) {
                Log.debug("sendData failed");
                return false;
            }
            pump();

            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

            if (!receiveData()) {
                Log.debug("receiveData() failed");
                return false;
            }

            pump();

            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }

        } else // PIM sync is disabled => media only
        {
            // Media only: local changes are gathered without any SyncML exchange with the server.
            if (!initMediaSync()) {
                Log.debug("initMediaSync() failed");
                return false;
            }
        }

        // Now perform the sync for media files
        if (refreshSync) {
            // A refresh sync restores files from the server; otherwise local changes are uploaded.
            // On failure the session still logs out of CnS, but finishSync and the status update
            // are skipped.
            if (!restoreMedia()) {
                Log.debug("restoreMedia() failed");
                performLogOutWithCnSIfRequired();
                return false;
            }
        } else {
            if (!syncMedia()) {
                Log.debug("syncMedia() failed");
                performLogOutWithCnSIfRequired();
                return false;
            }
        }

        profile.setCurrentAction(SYNC_ACTION_FINALIZING);

        profile.setCurrentDataType(-1);

        //Finish sync happens only once per sync (PIM and media)
        finishSync();

        // Logout comes after finishSync and only does anything when media took part in this
        // session.
        performLogOutWithCnSIfRequired();

        // If either type is CANCELLED, the result is fCancel. Otherwise any code other than
        // SUCCESS or NO_CONTENT_SELECTED gives fPartial: images SUCCESS with videos
        // NO_CONTENT_SELECTED gives fOK, and images FAILURE with videos SUCCESS gives fPartial.
        if ((m_ImagesSyncStatusCode != MediaSyncStatusCode.CANCELLED)
                && (m_VideosSyncStatusCode != MediaSyncStatusCode.CANCELLED)) {
            if (((m_ImagesSyncStatusCode != MediaSyncStatusCode.SUCCESS) && (m_ImagesSyncStatusCode != MediaSyncStatusCode.NO_CONTENT_SELECTED))
                    || ((m_VideosSyncStatusCode != MediaSyncStatusCode.SUCCESS) && (m_VideosSyncStatusCode != MediaSyncStatusCode.NO_CONTENT_SELECTED))) {
                ScreenSync.setCurrentSyncStatus(Status.fPartial);
            } else {
                ScreenSync.setCurrentSyncStatus(Status.fOK);
            }
        } else {
            ScreenSync.setCurrentSyncStatus(Status.fCancel);
        }

        // Partial and cancelled media results still return true; they show up only in the screen
        // status.
        return true;
    }

    /**
     * Checks if it is required to logout with CnS and if so performs the logout
     * 
     */
    private void performLogOutWithCnSIfRequired() {
        // Needs a non-empty SSO session ID. A logout SAML request made with NO_RETRY yields a
        // location URL, which is handed to doLogoutWithCnS with this object as listener, so
        // logOutWithCnSDone receives the response.
        if (m_IsMediaIncludedInSync) {
            String sid = profile.getSSOSessionID(context);
            if (sid != null && sid.length() > 0) {
                String urlString = RConf.getStr("SSOManagerURL", null);
                MediaAuthenticate mediaAuthenticate = new MediaAuthenticate(context, urlString);

                String locationURL = mediaAuthenticate.requestLogOutSAMLAssertion(sid,
                        NO_RETRY);
                if (locationURL != null) {
                    MediaSyncEngine.getInstance(context).doLogoutWithCnS(sid, urlString,
                            locationURL, this, 0);
                } else {
                    Log.debug("Retrieving location URL failed in SAML Logout Request");
                }
            }
        }
    }

    /**
     * Called during initialization of the media sync process.
     * 
     */
    private boolean initMediaSync() {
        /*
         * First this goes through all the engines in the list and gets the changes from the
         * local database. As a result of this operation the engine on finishing the process
         * will have the "dataList" in it populated for further processing.
         */
        boolean ret = false;

        // Each engine that has not yet sent its data gets its changes from the local database and
        // is then marked as fully sent, with m_EngineCount decremented, so finishSync sees every
        // engine as done even though nothing went to a SyncML server.
        this.initializeSync();
        Enumeration pos = m_EngineList.elements();
        while (pos.hasMoreElements()) {
            // Pump and the abort check run before each engine, so an abort stops between engines
            // and returns false.
            pump();
            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }
            SCLEngine engine = (SCLEngine) (pos.nextElement());
            if (!engine.isAllDataSent()) // changes were not sent yet, get changes
            {
                if (!engine.isStartSentData()) {
                    profile.setCurrentAction(SYNC_ACTION_WORKING);
                    profile.setCurrentDataType(engine.getDataType());

                    //Init data request. Will update the request with filters as configured in the profile
                    engine.initData(m_DataBase);

                    int noOfChanges = engine.getNumberOfChanges();

                    setProgressMaximum(noOfChanges);
                    setProgressValue(0);

                    profile.setCurrentAction(SYNC_ACTION_SENDING);
                    profile.setCurrentDataType(engine.getDataType());
                }

                // For engines whose sync type is neither refresh-from-server nor
                // one-way-from-server, the progress maximum is set to the number of local changes.
                if ((engine.getSyncType() != SCLEngine.fRefreshServer) && (engine.getSyncType() != SCLEngine.fOneWayServer)) {
                    int noOfChanges = engine.getNumberOfChanges();
                    setProgressMaximum(noOfChanges);
                    profile.setCurrentAction(SYNC_ACTION_SENDING);
                    profile.setCurrentDataType(engine.getDataType());
                    if (engine.isAllDataSent()) {
                        setProgressValue(0);
                    }
                }
                // Progress is reset after each engine so the media transfer starts from zero.
                m_EngineCount--;
                engine.setAllDataSent(true);
                setProgressMaximum(0);
                setProgressValue(0);
            }
        }
        // The only false results come from aborts; empty engines still give true.
        ret = true;

        return ret;
    }

    /**
     * Called to sync the media files.
     * 
     */
    private boolean syncMedia() {
        // Starts as true so a session with no media files to upload counts as successful.
        boolean ret = true;

        ArrayList<UploadMetaDeta> uploadMetaDataList = null;
        // The indices are reset so a repeated call starts counting file positions from the first
        // media engine.
        m_CurrentMediaDBIndex = 0;
        m_NextMediaStartIndex = 0;
        m_CurrentMediaStartIndex = 0;

        m_MediaEngineList = new ArrayList<SCLEngine>();

        //Note : insertSyncItems call has been overridden in this class, so that the
        // image and videos sync item are not added to the DB

        Enumeration pos = m_EngineList.elements();
        while (pos.hasMoreElements()) {
            SCLEngine engine = (SCLEngine) (pos.nextElement());
            // Each image or video item's m_ClientID becomes an upload entry, images and videos in
            // m_EngineList order. The list stays null when no engine has items.
            if ((engine.getDataType() == SCLEngine.fImages)
                    || (engine.getDataType() == SCLEngine.fVideo)) {
                m_MediaEngineList.add(engine);

                Vector dataList = engine.getDataList();
                Enumeration dataPos = dataList.elements();

                while (dataPos.hasMoreElements()) {
                    SyncItem item = (SyncItem) (dataPos.nextElement());
                    String filePath = item.m_ClientID;
                    Log.debug("Media file to sync: " + filePath);
                    if (uploadMetaDataList == null) {
                        uploadMetaDataList = new ArrayList<UploadMetaDeta>();
                    }
                    UploadMetaDeta uploadMetaDeta = new UploadMetaDeta(filePath);
                    uploadMetaDataList.add(uploadMetaDeta);
                }
            }
        }

        // The first media engine with changes becomes current. Its start index stays 0 and the
        // next start index becomes its change count, which the listener methods rely on, and which
        // assumes that count matches its data list size.
        for (int i = 0; i < m_MediaEngineList.size(); i++) {
            m_CurrentSCLEngine = m_MediaEngineList.get(i);
            if (m_CurrentSCLEngine.getNumberOfChanges() > 0) {
                m_CurrentMediaDBIndex = i;
                m_NextMediaStartIndex = m_CurrentSCLEngine.getNumberOfChanges();

                //Reset the total sync items for the current engine
                m_CurrentSCLEngine.getDataStoreItem()
                        .setM_TotalSyncItems(m_CurrentSCLEngine.getNumberOfChanges());

                profile.setCurrentAction(SYNC_ACTION_SENDING);
                profile.setCurrentDataType(m_CurrentSCLEngine.getM_DataType());
                int progressMax = m_CurrentSCLEngine.getNumberOfChanges();
                setProgressMaximum(progressMax);
                int currentProgress = 0;
                // Progress starts at 1 so the first file shows as in progress; fileUploaded adds
                // one per success except at the last position, so 3 files go 1, 2, 3.
                if (progressMax > 0) {
                    currentProgress = 1;
                }

                setProgressValue(currentProgress);

                break;
            }
        }

        String url = RConf.getMediaLibValue("MediaSyncURL", null);

        // May be null when any chunk setting is missing or not a number; it is passed to
        // uploadMedia as it is.
        UploadConfig config = getUploadConfig();

        if (syncTriggerHandler.isSyncAborted()) {
            return false;
        }
        if ((uploadMetaDataList != null) && (uploadMetaDataList.size() > 0)) {
            m_IsMediaIncludedInSync = true;
        }

        if (m_IsMediaIncludedInSync) {
            // The first attempt uses the SAML assertion cached in the profile. SESSION_EXPIRED
            // leads to a new assertion and one more attempt, and any other failure code ends the
            // backup with false.
            int statusCode = autheticateWithCnS();

            if (syncTriggerHandler.isSyncAborted()) {
                return false;
            }
            if (statusCode == MediaSyncStatusCode.SUCCESS) {
                ret = MediaSyncEngine.getInstance(context).uploadMedia(uploadMetaDataList, url,
                        this, config);
                // When an upload fails because either type was cancelled, the sync still counts as
                // successful if at least one file reached the server.
                if (!ret
                        && ((m_ImagesSyncStatusCode == MediaSyncStatusCode.CANCELLED) || (m_VideosSyncStatusCode == MediaSyncStatusCode.CANCELLED))) {
                    ret = isAnyMediaBackedUp();
                }
            } else if (statusCode == MediaSyncStatusCode.SESSION_EXPIRED) {
                if (syncTriggerHandler.isSyncAborted()) {
                    return false;
                }
                statusCode = doCompleteCnsAuthentication();
                if (syncTriggerHandler.isSyncAborted()) {
                    return false;
                }
                if (statusCode == MediaSyncStatusCode.SUCCESS) {
                    ret = MediaSyncEngine.getInstance(context).uploadMedia(uploadMetaDataList, url,
                            this, config);
                    if (!ret
                            && ((m_ImagesSyncStatusCode == MediaSyncStatusCode.CANCELLED) || (m_VideosSyncStatusCode == MediaSyncStatusCode.CANCELLED))) {
                        ret = isAnyMediaBackedUp();
                    }
                } else {
                    ret = false;
                }

            } else {

                ret = false;
            }
        }
        return ret;
    }

    /**
     * Checks if there is an already existing file
     * 
     */
    private boolean fileExists(FileMetaData fileMetaData) {
        // True only when a file with the same name exists in the restore folder and its length
        // equals the metadata size; a 1000-byte local copy of a 1024-byte file returns false and
        // is downloaded again. Null metadata returns false.
        boolean ret = false;

        if (fileMetaData != null) {
            String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + DEFAULT_RESTORE_LOCATION;

            File outputFile = new File(directoryPath, fileMetaData.getFileName());
            if (outputFile.exists()) {
                if (outputFile.length() == fileMetaData.getFileSize()) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Called to restore the media files.
     * 
     */
    private boolean restoreMedia() {
        // Builds the restore list from media marked in MediaRestoreStateHandler, adds a SyncItem
        // for each file still needed, then downloads all of them in one call.
        m_CurrentMediaDBIndex = 0;
        m_NextMediaStartIndex = 0;
        m_CurrentMediaStartIndex = 0;

        m_MediaEngineList = new ArrayList<SCLEngine>();

        Enumeration pos = m_EngineList.elements();
        m_MediaRestoreList = new ArrayList<String>();
        String mediaId = null;
        FileMetaData fileMetaData = null;
        while (pos.hasMoreElements()) {
            SCLEngine engine = (SCLEngine) (pos.nextElement());
            if ((engine.getDataType() == SCLEngine.fImages)
                    || (engine.getDataType() == SCLEngine.fVideo)) {
                m_MediaEngineList.add(engine);
                MediaRestoreStateHandler restoreStateHandler = (MediaRestoreStateHandler) MediaRestoreStateHandler
                        .getInstance(context);

                Set<String> list = null;
                if (engine.getDataType() == SCLEngine.fImages) {
                    list = restoreStateHandler.getMarkedImagesForRestore();
                } else {
                    list = restoreStateHandler.getMarkedVideosForRestore();
                }
                if (list != null) {
                    Iterator<String> itr = list.iterator();

                    while (itr.hasNext()) {
                        mediaId = itr.next();
                        fileMetaData = restoreStateHandler.getFileMetaDataForID(mediaId,
                                engine.getDataType());
                        // Media already present is unmarked and left out of both the data list and
                        // the restore list.
                        if (fileExists(fileMetaData)) {
                            restoreStateHandler.unmarkMediaForSync(mediaId, true);
                        } else {
                            // A replacing add item is appended to the engine's data list, and its
                            // ID is added to the restore list in the same order, so download
                            // positions map to these items.
                            Vector dataList = engine.getDataList();
                            SyncItem syncItem = new SyncItem(SyncML.fAdd, mediaId,
                                    "application/octet-stream", engine.getDataType(),
                                    true, // replace
                                    m_DataBase.getItemDB(engine.getDataType()));
                            syncItem.setStreamingItem(false);
                            dataList.addElement(syncItem);

                            m_MediaRestoreList.add(mediaId);
                        }
                    }
                }
            }
        }
        // Selects the first engine with changes, the same way syncMedia does, but with the
        // receiving action.
        for (int i = 0; i < m_MediaEngineList.size(); i++) {
            m_CurrentSCLEngine = m_MediaEngineList.get(i);
            if (m_CurrentSCLEngine.getNumberOfChanges() > 0) {
                m_CurrentSCLEngine = m_MediaEngineList.get(i);
                m_CurrentMediaDBIndex = i;

                m_NextMediaStartIndex = m_CurrentSCLEngine.getNumberOfChanges();

                m_CurrentSCLEngine.getDataStoreItem()
                        .setM_TotalSyncItems(m_CurrentSCLEngine.getNumberOfChanges());

                profile.setCurrentAction(SYNC_ACTION_RECEIVING);
                profile.setCurrentDataType(m_CurrentSCLEngine.getM_DataType());
                int progressMax = m_CurrentSCLEngine.getNumberOfChanges();
                setProgressMaximum(progressMax);
                int currentProgress = 0;
                if (progressMax > 0) {
                    currentProgress = 1;
                }

                setProgressValue(currentProgress);

                break;
            }
        }

        String url = RConf.getMediaLibValue("MediaSyncURL", null);
        boolean ret = false;
        // Only a non-empty restore list marks media as part of the session, which enables the
        // later logout.
        if ((m_MediaRestoreList != null) && (m_MediaRestoreList.size() > 0)) {
            m_IsMediaIncludedInSync = true;
        }

        if (syncTriggerHandler.isSyncAborted()) {
            return false;
        }

        // Without a session cookie a full authentication runs first; its result is not checked,
        // and the download is attempted anyway.
        String jSessionID = SessionManager.getInstance().getCookieHeader();
        if (jSessionID == null) {
            doCompleteCnsAuthentication();
        }
        if (syncTriggerHandler.isSyncAborted()) {
            return false;
        }
        ret = MediaSyncEngine.getInstance(context).downloadMedia(m_MediaRestoreList,
                COPYMODE_DONT_CREATE,
                Environment.getExternalStorageDirectory().getAbsolutePath()
                        + DEFAULT_RESTORE_LOCATION, url, this);

        // After a failed download, an abort returns whether at least one file was restored.
        // Otherwise an expired session, as set by downloadComplete, leads to new authentication
        // and exactly one retry.
        if (!ret) {
            if (syncTriggerHandler.isSyncAborted()) {
                return isAnyMediaRestored();
            }
            // A status of 3 triggers re-authentication and one more download attempt.
            if (m_ImagesSyncStatusCode == MediaSyncStatusCode.SESSION_EXPIRED) {
                int retCode = doCompleteCnsAuthentication();//Need to authenticate and retry for download again

                if (syncTriggerHandler.isSyncAborted()) {
                    return false;
                }
                if (retCode == MediaSyncStatusCode.SUCCESS) {
                    ret = MediaSyncEngine.getInstance(context).downloadMedia(m_MediaRestoreList,
                            COPYMODE_DONT_CREATE,
                            Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + DEFAULT_RESTORE_LOCATION, url,
                            this);
                } else {
                    ret = false;
                }
            }
            if (syncTriggerHandler.isSyncAborted()) {
                return isAnyMediaRestored();
            }
        }

        return ret;
    }

    /**
     * True as soon as any image or video engine has counted a file added on the server;
     * fileUploaded maintains that counter.
     */
    private boolean isAnyMediaBackedUp() {
        boolean ret = false;
        DataStoreItem di;
        Enumeration pos = m_EngineList.elements();
        while (pos.hasMoreElements()) {
            SCLEngine engine = (SCLEngine) (pos.nextElement());
            if ((engine.getDataType() == SCLEngine.fImages)
                    || (engine.getDataType() == SCLEngine.fVideo)) {
                di = engine.getDataStoreItem();
                if (di.getM_AddServer() > 0) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * True as soon as any image or video engine has counted a file added on the client, as counted
     * by fileDownloaded.
     */
    private boolean isAnyMediaRestored() {
        boolean ret = false;
        DataStoreItem di;
        Enumeration pos = m_EngineList.elements();
        while (pos.hasMoreElements()) {
            SCLEngine engine = (SCLEngine) (pos.nextElement());
            if ((engine.getDataType() == SCLEngine.fImages)
                    || (engine.getDataType() == SCLEngine.fVideo)) {
                di = engine.getDataStoreItem();
                if (di.getM_AddClient() > 0) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Authenticates against the media sync URL with the assertion cached in the profile; syncMedia
     * compares the returned status code.
     */
    private int autheticateWithCnS() {
        SAMLAssertionResponse assertionResponse = profile.getSamlAssertionResponse();
        String defaultSamlConsumerUrl = RConf.getMediaLibValue("SAMLConsumerUrl", null);
        String url = RConf.getMediaLibValue("MediaSyncURL", null);
        return MediaSyncEngine.getInstance(context).authenticateWithCnS(url,
                defaultSamlConsumerUrl, this, assertionResponse);
    }

    /**
     * Requests a SAML assertion for the SSO session and uses it to authenticate with CnS.
     * 
     */
    private int doCompleteCnsAuthentication() {
        // Returns FAILURE when there is no SSO session ID, no assertion comes back, or the sync
        // was aborted. Otherwise it returns the code from authenticateWithCnS, called with the SSO
        // manager URL and the new assertion.
        int statusCode = MediaSyncStatusCode.FAILURE;
        String sid = profile.getSSOSessionID(context);
        if (sid != null) {

            String urlString = RConf.getStr("SSOManagerURL", null);
            MediaAuthenticate mediaAuthenticate = new MediaAuthenticate(context, urlString);

            SAMLAssertionResponse resp = mediaAuthenticate.requestSAMLAssertion(sid);
            if (!syncTriggerHandler.isSyncAborted() && resp != null) {
                String samlConsumerUrl = RConf.getMediaLibValue("SAMLConsumerUrl", null);

                statusCode = MediaSyncEngine.getInstance(context).authenticateWithCnS(urlString,
                        samlConsumerUrl, this, resp);
            }
        }
        return statusCode;
    }

    /**
     * Reads four numeric chunk settings and one pattern string. If any numeric value is missing or
     * not a number, Integer.parseInt throws, and the whole config becomes null instead of a
     * partial one.
     */
    private UploadConfig getUploadConfig() {
        UploadConfig config = new UploadConfig();

        try {
            int maxChunkSize = Integer
                    .parseInt(RConf.getMediaLibValue("MaxChunkSize", null));
            config.setMaxChunkSize(maxChunkSize);

            int minChunkSize = Integer
                    .parseInt(RConf.getMediaLibValue("MinChunkSize", null));
            config.setMinChunkSize(minChunkSize);

            int startChunkSize = Integer.parseInt(RConf.getMediaLibValue("StartChunkSize",
                    null));
            config.setStartChunkSize(startChunkSize);

            String value = RConf.getMediaLibValue("ChunkIncrementPattern", null);
            config.setPattern(value);

            int successUploadRepeatCount = Integer.parseInt(RConf.getMediaLibValue(
                    "ChunkIncrementAfter", null));
            config.setSuccessUploadRepeatCount(successUploadRepeatCount);

        } catch (Exception e) {
            e.printStackTrace();
            config = null;
        }

        return config;
    }

    /**
     * Records the next file position on the engine. A success advances progress, finalizes the
     * item in the database and adds one to the server-add counter; insufficient storage sets the
     * notification flag; any other status is only logged.
     */
    @Override
    public void fileUploaded(int filePosition, int totalFiles, FileMetaData fileMetaData,
            int statusCode) {
        MediaSyncEngine.getInstance(context).setCurrentFileUploadIndex(filePosition + 1);
        if (statusCode == MediaSyncStatusCode.SUCCESS) {
            // The increment is skipped only for the final position of the whole transfer, since
            // progress started at 1.
            if ((filePosition) < (totalFiles - 1)) {
                incCurrentProgressValue(1);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("File: ").append(filePosition).append(" of ").append(totalFiles).append(
                    " uploaded successfully");
            Log.debug(sb.toString());

            // The reported position counts across all media files, so the current engine's start
            // index turns it into a data list index.
            Vector itemList = m_CurrentSCLEngine.getDataList();
            SyncItem currentItem = (SyncItem) itemList
                    .get(filePosition - m_CurrentMediaStartIndex);

            //add status to the DB
            m_DataBase.finalizeitem(m_CurrentSCLEngine.getDataType(), currentItem);

            m_CurrentSCLEngine.getDataStoreItem()
                    .setM_AddServer(m_CurrentSCLEngine.getDataStoreItem()
                            .getM_AddServer() + 1);
        } else if (statusCode == MediaSyncStatusCode.INSUFFICIENT_STORAGE) {
            showInsufficientStorageNotification = true;
            StringBuffer sb = new StringBuffer();
            sb.append("File: ").append(filePosition).append(" of ").append(totalFiles).append(
                    " could not be uploaded due to insufficient storage");
            Log.debug(sb.toString());
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("File: ").append(filePosition).append(" of ").append(totalFiles).append(
                    " could not be uploaded due to network error");
            Log.debug(sb.toString());
        }

        // After the current engine's last position, the next media engine with changes becomes
        // current. With 3 images and 2 videos, position 2 switches to videos with start index 3
        // and next index 5, and progress restarts at 1.
        if (filePosition == (m_NextMediaStartIndex - 1)) {
            //All the media of the current media type have been either uploaded or failed.
            //Move on to the next media type
            m_CurrentMediaDBIndex++;

            // Engines with no changes are skipped. If none remains, the last engine checked stays
            // current.
            for (int i = m_CurrentMediaDBIndex; i < m_MediaEngineList.size(); i++) {
                m_CurrentSCLEngine = m_MediaEngineList.get(i);
                if (m_CurrentSCLEngine.getNumberOfChanges() > 0) {
                    m_CurrentMediaDBIndex = i;

                    m_CurrentMediaStartIndex = m_NextMediaStartIndex;

                    m_NextMediaStartIndex = m_NextMediaStartIndex
                            + m_CurrentSCLEngine.getNumberOfChanges();

                    m_CurrentSCLEngine.getDataStoreItem()
                            .setM_TotalSyncItems(m_CurrentSCLEngine.getNumberOfChanges());

                    profile.setCurrentDataType(m_CurrentSCLEngine.getM_DataType());
                    int progressMax = m_CurrentSCLEngine.getNumberOfChanges();
                    setProgressMaximum(progressMax);
                    int currentProgress = 0;
                    if (progressMax > 0) {
                        currentProgress = 1;
                    }

                    setProgressValue(currentProgress);

                    break;
                }
            }

        }
    }

    /**
     * Handles each downloaded file the same way as fileUploaded. FILE_ALREADY_EXISTS counts as
     * success: the item gets the path and is closed, but the restored count and client-add counter
     * grow only when a path was given.
     */
    @Override
    public void fileDownloaded(int filePosition, int totalFiles, String downloadFilePath,
            int statusCode) {
        MediaSyncEngine.getInstance(context).setCurrentFileRestoreIndex(filePosition + 1);
        if ((statusCode == MediaSyncStatusCode.SUCCESS)
                || (statusCode == MediaSyncStatusCode.FILE_ALREADY_EXISTS)) {
            if ((filePosition) < (totalFiles - 1)) {
                incCurrentProgressValue(1);
            }
            Vector itemList = m_CurrentSCLEngine.getDataList();
            SyncItem currentItem = (SyncItem) itemList
                    .get(filePosition - m_CurrentMediaStartIndex);
            currentItem.m_fileName = downloadFilePath;
            currentItem.close(false);

            if (downloadFilePath != null) {
                mFilesSuccessfullyRestored++;
                StringBuffer sb = new StringBuffer();
                sb.append("File: ").append(filePosition).append(" of ").append(totalFiles)
                        .append(" downloaded successfully");
                Log.debug(sb.toString());
                m_CurrentSCLEngine.getDataStoreItem()
                        .setM_AddClient(m_CurrentSCLEngine.getDataStoreItem()
                                .getM_AddClient() + 1);
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append("File: ").append(filePosition).append(" of ").append(totalFiles)
                        .append(" already exists");
                Log.debug(sb.toString());
            }

        } else {
            StringBuffer sb = new StringBuffer();
            sb.append("File: ").append(filePosition).append(" of ").append(totalFiles).append(
                    " could not be downloaded");
            Log.debug(sb.toString());
        }

        // Moves to the next media engine exactly as fileUploaded does, using the same index
        // fields.
        if (filePosition == (m_NextMediaStartIndex - 1)) {
            //All the media of the current media type have been either downloaded or failed.
            //Move on to the next media type
            m_CurrentMediaDBIndex++;

            for (int i = m_CurrentMediaDBIndex; i < m_MediaEngineList.size(); i++) {
                m_CurrentSCLEngine = m_MediaEngineList.get(i);
                if (m_CurrentSCLEngine.getNumberOfChanges() > 0) {
                    m_CurrentMediaDBIndex = i;

                    m_CurrentMediaStartIndex = m_NextMediaStartIndex;

                    m_NextMediaStartIndex = m_NextMediaStartIndex
                            + m_CurrentSCLEngine.getNumberOfChanges();

                    m_CurrentSCLEngine.getDataStoreItem()
                            .setM_TotalSyncItems(m_CurrentSCLEngine.getNumberOfChanges());

                    profile.setCurrentDataType(m_CurrentSCLEngine.getM_DataType());
                    int progressMax = m_CurrentSCLEngine.getNumberOfChanges();
                    setProgressMaximum(progressMax);
                    int currentProgress = 0;
                    if (progressMax > 0) {
                        currentProgress = 1;
                    }

                    setProgressValue(currentProgress);

                    break;
                }
            }

        }
    }

    /**
     * Only the type of the engine that is current when the upload ends gets the code. The other
     * type keeps its previous value, SUCCESS at first.
     */
    @Override
    public void uploadComplete(int statusCode) {
        Log.debug("uploadComplete in SCLSession called with status code: " + statusCode);
        if (m_CurrentSCLEngine != null) {
            if (m_CurrentSCLEngine.getDataType() == SCLEngine.fImages) {
                m_ImagesSyncStatusCode = statusCode;
            } else if (m_CurrentSCLEngine.getDataType() == SCLEngine.fVideo) {
                m_VideosSyncStatusCode = statusCode;
            }
        }

        // At most one notification per upload, however many files failed for lack of storage.
        if (showInsufficientStorageNotification) {
            String appName = RConf.getStr(R.string.notification_title);
            String message = RConf
                    .getStr(R.string.alert_media_backup_no_quota);

            AndroidEnvironmentHandler.notifyStatusBar(
                    android.R.drawable.stat_notify_sync,
                    context,
                    ScreenSummary.STATUS_INSUFFICIENT_STORAGE,
                    appName,
                    message, ScreenSummary.class, false);
        }

    }

    @Override
    public void downloadComplete(int statusCode) {
        Log.debug("downloadComplete in SCLSession called with status code: " + statusCode);

        // The status code and the count of restored files are reported to the server before the
        // session records the code.
        MediaSyncEngine.getInstance(context).sendTransactionStatusRequest(statusCode,
                mFilesSuccessfullyRestored);

        if (m_CurrentSCLEngine != null) {
            // One download covers the restore list of both media types, so its status, sent to
            // the server above, is recorded for both.
            m_ImagesSyncStatusCode = statusCode;
            m_VideosSyncStatusCode = statusCode;
        }

    }

    /**
     * Byte counts are forwarded to PerfLogger for performance tracking.
     */
    @Override
    public void dataExchanged(long byteCount, boolean send) {
        PerfLogger.dataExchanged(byteCount, send);
    }

    /**
     * The file number is logged counting from 1.
     */
    @Override
    public void onFileDownloadProgress(int fileNumber, long bytesDownloaded, long totalBytes) {
        Log.debug(bytesDownloaded + " of " + totalBytes + " downloaded for file "
                + (fileNumber + 1));
    }

    @Override
    public void onFileUploadProgress(int fileNumber, long bytesUploaded, long totalBytes) {
        Log.debug(bytesUploaded + " of " + totalBytes + " uploaded for file " + (fileNumber + 1));
    }

    /**
     * The code is kept in m_AuthenticationStatusCode.
     */
    @Override
    public void authenticationDone(int errorCode) {
        m_AuthenticationStatusCode = errorCode;

    }

    /**
     * Only logs the response; the session does not wait on the logout.
     */
    @Override
    public void logOutWithCnSDone(int responseCode) {
        Log.debug("SCLSession::logOutWithCnSDone with status code: " + responseCode);
    }

    /**
     * Only logged; cancelled uploads are detected through the status code passed to
     * uploadComplete.
     */
    @Override
    public void uploadCancelled() {
        Log.debug("SCLSession::uploadCancelled notifier called");
    }
}
