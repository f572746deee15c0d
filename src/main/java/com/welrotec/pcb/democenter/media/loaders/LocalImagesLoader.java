/*
 * Supplies the MediaStore image query for the local media loader, covering all external images
 * newest-first and wrapping each id in a LocalImageHolder.
 */
package com.welrotec.pcb.democenter.media.loaders;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrotec.pcb.democenter.media.LocalImageHolder;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaLoader;

public class LocalImagesLoader extends AbstractMediaLoader {

    public LocalImagesLoader(Context context, MediaLoader.MediaLoadedListener listener) {
        super(context, listener);
    }

    @Override
    protected int getDatabaseId() {
        // Key passed to RConf.getDatabaseFileTypes to look up the allowed image extensions.
        return 32;
    }

    @Override
    protected Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String[] getProjection() {
        // The order of items has to be respected: id, date, path, size
        return new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE
        };
    }

    @Override
    protected String getSelection() {
        StringBuffer selection = new StringBuffer();
        // The placeholder is bound to getMaxMediaSize, so the query keeps images strictly smaller
        // than that value, which is Long.MAX_VALUE unless overridden.
        selection.append(MediaStore.Images.Media.SIZE).append(" < ? ");
        return selection.toString();
    }

    @Override
    protected String[] getSelectionArgs() {
        return new String[] {String.valueOf(getMaxMediaSize())};
    }

    @Override
    protected String getSortBy() {
        // Orders rows by DATE_TAKEN, newest first; that same column feeds setModifiedDate in the
        // base loader.
        return MediaStore.Images.Media.DATE_TAKEN + " DESC";
    }

    @Override
    protected MediaItem instantiateMediaItem(String id) {
        return new LocalImageHolder(id);
    }
}
