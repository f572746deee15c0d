/*
 * Shows a video stored on the server as a gallery tile, set up the same way as
 * RemoteImageStrategy.
 */
package com.welrotec.pcb.democenter.media.strategies;

import android.content.Context;
import android.widget.ImageView;

import com.welrotec.pcb.democenter.media.MediaRestoreStateHandler;
import com.welrotec.pcb.democenter.media.loaders.ThumbnailFetcher;
import com.cylevan.core.media.MediaItem;

public class RemoteVideoStrategy extends MediaStrategy
{
    public RemoteVideoStrategy(MediaItem media)
    {
        super(media);
    }

    @Override
    protected void init(Context context)
    {
        // Unlike the local strategies, this never loads MAX_OBJ_SIZE, so the too-big check uses
        // whatever the shared static field currently holds.
        if (stateHandler == null)
            stateHandler = MediaRestoreStateHandler.getInstance(context);
    }

    @Override
    protected void fetchToView(String id, Context context, ImageView imageView)
    {
        ThumbnailFetcher fetcher = new ThumbnailFetcher(context);
        fetcher.fetch(id, imageView);
    }
}
