/*
 * Supplies the MediaStore video query for the local media loader, listing external videos
 * newest-first and wrapping each id in a LocalVideoHolder.
 */
package com.welrotec.pcb.democenter.media.loaders;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrotec.pcb.democenter.media.LocalVideoHolder;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaLoader;

public class LocalVideosLoader extends AbstractMediaLoader {

    public LocalVideosLoader(Context context, MediaLoader.MediaLoadedListener listener) {
        super(context, listener);
    }

    @Override
    protected int getDatabaseId() {
        // Key passed to RConf.getDatabaseFileTypes to look up the allowed video extensions.
        return 64;
    }

    @Override
    protected Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected String[] getProjection() {
        // The base loader reads columns by index, so this order of id, date, path, size must be
        // kept.
        return new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE,
        };
    }

    @Override
    protected String getSelection() {
        StringBuffer selection = new StringBuffer();
        // The placeholder is bound to getMaxMediaSize, so only videos strictly smaller than that
        // value are returned.
        selection.append(MediaStore.Video.Media.SIZE).append(" < ? ");
        return selection.toString();
    }

    @Override
    protected String[] getSelectionArgs() {
        return new String[] {String.valueOf(getMaxMediaSize())};
    }

    @Override
    protected String getSortBy() {
        // Orders rows by DATE_TAKEN, newest first.
        return MediaStore.Video.Media.DATE_TAKEN + " DESC";
    }

    @Override
    protected MediaItem instantiateMediaItem(String id) {
        return new LocalVideoHolder(id);
    }
}
