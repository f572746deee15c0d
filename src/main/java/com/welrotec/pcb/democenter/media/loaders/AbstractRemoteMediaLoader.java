/*
 * Lists media stored on a remote sync server and delivers it to a MediaLoadedListener from a
 * background task. doInBackground first authenticates, by trading the selected profile's SSO
 * session id for a SAML assertion and passing that to MediaSyncEngine.authenticateWithCnS. Only
 * when that returns SUCCESS does it fetch the restore list, filtered by the subclass's filter
 * byte. It hands the list to setMediaList and publishes one MediaItem per entry. No extension
 * filtering applies, because isFileAllowed returns true for every path.
 */
package com.welrotec.pcb.democenter.media.loaders;

import android.content.Context;
import android.util.Log;

import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.cnslibrary.modelobjects.MediaSyncStatusCode;
import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.handler.AndroidProfileStorageHandler;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaLoader;
import com.cylevan.core.syncmedia.MediaAuthenticate;
import com.cylevan.core.syncml.MediaSyncEngine;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.List;

public abstract class AbstractRemoteMediaLoader extends AsyncTaskEx<Void, MediaItem, Void> implements MediaLoader {

    private MediaLoadedListener listener;
    protected Context context;

    public AbstractRemoteMediaLoader(Context context, MediaLoadedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    public void start() {
        execute();
    }

    public void stop() {
        cancel(true);
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Authentication has to precede the list request; any non-SUCCESS status leaves filesList
        // null, so nothing is published.
        int statusCode = doCompleteCnsAuthentication();

        String url = RConf.getMediaLibValue("MediaSyncURL", null);

        List<FileMetaData> filesList = null;

        if (statusCode == MediaSyncStatusCode.SUCCESS) {
            // The media sync URL comes from configuration and may be null when the key is absent;
            // that value is passed on as is.
            filesList = MediaSyncEngine.getInstance(context).fetchMediaRestoreList(url, null, getFilterParameter());
            // The subclass receives the fetched list, which may be null, before any item is
            // published.
            setMediaList(filesList);
        }

        // For a null or empty list no items are published, yet onPostExecute still calls
        // onAllMediaLoaded.
        if (filesList != null && filesList.size() > 0) {
            for (int i = 0; i < filesList.size(); i++) {

                FileMetaData fileData = filesList.get(i);
                String mediaID = fileData.getId();
                String path = fileData.getFilePath();
                long size = fileData.getFileSize();
                // Remote entries carry only id, path and size; no modified date is set, unlike the
                // local loader.
                MediaItem media = instantiateMediaItem(mediaID);
                media.setPath(path);
                media.setSize(size);
                publishProgress(media);
            }
        }
        return null;
    }

    @Override
    public void onProgressUpdate(MediaItem... value) {
        // Unlike the local loader, this loader publishes no null end marker, so listeners see the
        // end only through onAllMediaLoaded.
        for (MediaItem item : value) {
            listener.onMediaLoaded(item);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        listener.onAllMediaLoaded();
    }

    @Override
    protected void onCancelled() {
        super.cancel(true);
        super.onCancelled();
    }

    public long getMaxMediaSize() {
        return Long.MAX_VALUE;
    }
    public void setMaxMediaSize(long maxMediaSize) {
        Log.w("Media Size", "No maximum media size is set");
    };

    protected final boolean isFileAllowed(String path) {
        return true;
    }

    public final String[] getAllowedFileTypes() {
        return null;
    }
    protected abstract int getDatabaseId();
    protected abstract byte getFilterParameter();
    protected abstract MediaItem instantiateMediaItem(String id);
    protected abstract void setMediaList(List<FileMetaData> list);

    /**
     * Returns MediaSyncStatusCode.FAILURE unless a non-empty SSO session id yields a SAML
     * assertion. In that case it returns whatever status authenticateWithCnS reports for the SSO
     * manager URL and SAML consumer URL taken from configuration.
     */
    private int doCompleteCnsAuthentication() {
        int statusCode = MediaSyncStatusCode.FAILURE;
        AndroidProfileStorageHandler storageHandler = AndroidProfileStorageHandler.getInstance(context);
        SyncProfile profile = storageHandler.getSelectedProfile();
        String sid = profile.getSSOSessionID(context);

        if (sid != null && sid.length() > 0) {
            String urlString = RConf.getStr("SSOManagerURL", null);
            MediaAuthenticate mediaAuthenticate = new MediaAuthenticate(context, urlString);
            SAMLAssertionResponse resp = mediaAuthenticate.requestSAMLAssertion(sid);
            if (resp != null) {
                String samlConsumerUrl = RConf.getMediaLibValue("SAMLConsumerUrl", null);

                statusCode = MediaSyncEngine.getInstance(context).authenticateWithCnS(urlString,
                        samlConsumerUrl, null, resp);
            }
        }
        return statusCode;
    }
}
