/*
 * Lists local media from an Android content provider on a background task and delivers each
 * accepted row to a MediaLoadedListener. doInBackground runs one query built from the subclass
 * hooks: content URI, projection, selection, selection arguments and sort order. It then turns
 * every row whose path ends in an allowed extension into a MediaItem from instantiateMediaItem and
 * publishes it. After the rows it publishes a null marker. onPostExecute finally calls
 * onAllMediaLoaded. start() and stop() simply execute and cancel the task.
 */
package com.welrotec.pcb.democenter.media.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.welrotec.pcb.democenter.customization.RConf;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaLoader;

public abstract class AbstractMediaLoader extends AsyncTaskEx<Void, MediaItem, Void> implements MediaLoader {

    private MediaLoadedListener listener;
    protected Context context;

    public AbstractMediaLoader(Context context, MediaLoadedListener listener) {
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
        Uri uri = getContentUri();
        String[] projection = getProjection();
        String selection = getSelection();
        String[] selectionArgs = getSelectionArgs();
        String sortBy = getSortBy();

        // With a null cursor or zero rows nothing is published, not even the null marker, but
        // onPostExecute still reports onAllMediaLoaded.
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortBy);
        if ((cursor != null) && (cursor.getCount() > 0)) {
            for (int i = 0; i < cursor.getCount(); i++) {

                try {
                    // Columns are read by index, so getProjection must return id, date, path, size
                    // in exactly that order. Any exception on a row closes the cursor and aborts
                    // the whole load with IllegalStateException.
                    cursor.moveToPosition(i);
                    String mediaID = cursor.getString(0);
                    long dateAdded = cursor.getLong(1);
                    String path = cursor.getString(2);
                    long size = cursor.getLong(3);

                    if (isFileAllowed(path)) {
                        MediaItem media = instantiateMediaItem(mediaID);
                        media.setModifiedDate(dateAdded);
                        media.setPath(path);
                        media.setSize(size);
                        publishProgress(media);
                    }
                } catch (Exception ise) {
                    cursor.close();
                    throw new IllegalStateException("Projection has to be in this order : id, date, path, size");
                }
            }
            // Passing a null array makes onProgressUpdate receive value == null, which it forwards
            // as onMediaLoaded(null) to mark the end of the rows.
            publishProgress((MediaItem[]) null);
        }

        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    @Override
    public void onProgressUpdate(MediaItem... value) {
        if (value == null) {
            listener.onMediaLoaded(null);
        } else {
            for (MediaItem item : value) {
                listener.onMediaLoaded(item);
            }
        }
    };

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

    /**
     * Subclasses bind this into their "size < ?" selection, so Long.MAX_VALUE admits every size;
     * setMaxMediaSize only logs and stores nothing.
     */
    public long getMaxMediaSize() {
        return Long.MAX_VALUE;
    }
    public void setMaxMediaSize(long maxMediaSize) {
        Log.w("Media Size", "No maximum media size is set");
    };

    protected final boolean isFileAllowed(String path) {
        boolean allowed = false;

        // Matching is case-insensitive on the path suffix. With configured types "jpg;png",
        // "/sdcard/DCIM/A.JPG" becomes "/sdcard/dcim/a.jpg", which ends with "jpg", so the file is
        // allowed.
        for (String ext : getAllowedFileTypes()) {
            if (path.toLowerCase().endsWith(ext.toLowerCase())) {
                allowed = true;
                break;
            }
        }
        return allowed;
    }

    public final String[] getAllowedFileTypes() {
        // The extension list is looked up per subclass through getDatabaseId and split on
        // semicolons.
        return RConf.getDatabaseFileTypes(getDatabaseId(), "").split(";");
    }
    protected abstract int getDatabaseId();
    protected abstract Uri getContentUri();
    protected abstract String[] getProjection();
    protected abstract String getSelection();
    protected abstract String[] getSelectionArgs();
    protected abstract String getSortBy();
    protected abstract MediaItem instantiateMediaItem(String id);
}
