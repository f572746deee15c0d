/*
 * Shows a locally stored image as a gallery tile. The base class sets the state indicators, and
 * this class supplies the backup state handler, the size limit and a MediaFetcher to load the
 * thumbnail.
 */
package com.welrotec.pcb.democenter.media.strategies;

import android.content.Context;
import android.widget.ImageView;

import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;
import com.welrotec.pcb.democenter.media.loaders.MediaFetcher;
import com.cylevan.core.media.MediaItem;

public class LocalImageStrategy extends MediaStrategy
{

    public LocalImageStrategy(MediaItem media)
    {
        super(media);
    }

    @Override
    protected void init(Context context)
    {
        if (stateHandler == null)
            stateHandler = MediaBackupStateHandler.getInstance(context);

        // MAX_OBJ_SIZE is static and shared by every MediaStrategy, and Integer.MAX_VALUE means no
        // limit has been loaded yet, so the configured limit is read once for all tiles.
        if (MAX_OBJ_SIZE == Integer.MAX_VALUE)
            MAX_OBJ_SIZE = RConf.getMaxObjSize(context);
    }

    @Override
    protected void fetchToView(String id, Context context, ImageView imageView)
    {
        MediaFetcher fetcher = new MediaFetcher(context);
        fetcher.fetch(id, imageView);
    }
}
