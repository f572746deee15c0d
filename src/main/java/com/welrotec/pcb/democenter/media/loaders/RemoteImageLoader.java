/*
 * Remote loader for pictures: it asks the sync server for files that match the HAS_PICTURE filter
 * byte and records the fetched list as the restore state's image list.
 */
package com.welrotec.pcb.democenter.media.loaders;

import android.content.Context;

import com.welrotec.cnslibrary.modelobjects.FileMetaData;
import com.welrotec.pcb.democenter.media.MediaRestoreStateHandler;
import com.welrotec.pcb.democenter.media.RemoteImageHolder;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaLoader;

import java.util.List;

public class RemoteImageLoader extends AbstractRemoteMediaLoader {

    /**
     * Filter byte passed unchanged to MediaSyncEngine.fetchMediaRestoreList.
     */
    private static final byte HAS_PICTURE = 0x04;

    public RemoteImageLoader(Context context, MediaLoader.MediaLoadedListener listener) {
        super(context, listener);
    }

    @Override
    protected MediaItem instantiateMediaItem(String id) {
        return new RemoteImageHolder(id);
    }

    @Override
    protected byte getFilterParameter() {
        return HAS_PICTURE;
    }

    @Override
    protected int getDatabaseId() {
        return 32;
    }

    @Override
    protected void setMediaList(List<FileMetaData> list) {
        // The fetched list, possibly null, replaces the images list held by the restore-state
        // handler singleton before any item is published.
        MediaRestoreStateHandler handler = (MediaRestoreStateHandler) MediaRestoreStateHandler.getInstance(context);
        handler.setImagesList(list);
    }
}
