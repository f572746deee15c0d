/*
 * Shows a locally stored video as a gallery tile. It is set up like LocalImageStrategy, but passes
 * true to the fetcher and also shows a play overlay on the tile.
 */
package com.welrotec.pcb.democenter.media.strategies;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;
import com.welrotec.pcb.democenter.media.loaders.MediaFetcher;
import com.cylevan.core.media.MediaItem;

public class LocalVideoStrategy extends MediaStrategy
{
    public LocalVideoStrategy(MediaItem media)
    {
        super(media);
    }

    @Override
    protected void init(Context context)
    {
        if (stateHandler == null)
            stateHandler = MediaBackupStateHandler.getInstance(context);

        // Loads the shared static size limit only while it still holds the Integer.MAX_VALUE "not
        // loaded" marker.
        if (MAX_OBJ_SIZE == Integer.MAX_VALUE)
            MAX_OBJ_SIZE = RConf.getMaxObjSize(context);
    }

    @Override
    protected void fetchToView(String id, Context context, ImageView imageView)
    {
        MediaFetcher fetcher = new MediaFetcher(context);
        // The extra true argument is the only difference from the image strategy's two-argument
        // fetch.
        fetcher.fetch(id, imageView, true);
    }

    @Override
    public void displayMediaView(Context context, View view, boolean selected)
    {
        super.displayMediaView(context, view, selected);

        // The base display runs first and never changes imgPlayOverlay, so this is the only place
        // it is made visible.
        View imgOverlayVideo = view.findViewById(R.id.imgPlayOverlay);
        imgOverlayVideo.setVisibility(View.VISIBLE);
    }
}
