package com.welrotec.pcb.democenter.media.strategies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.welrotec.pcb.democenter.R;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaStateHandler;

public abstract class MediaStrategy
{
    private final MediaItem media;

    protected MediaStateHandler stateHandler;
    /**
     * Shared by all subclasses. It stays Integer.MAX_VALUE, so no item counts as too big, until a
     * subclass loads the configured limit.
     */
    protected static int MAX_OBJ_SIZE = Integer.MAX_VALUE;

    public MediaStrategy(MediaItem media)
    {
        this.media = media;
    }

    /*
     * Create a new view to display in the GridView
     */
    public View createMediaView(Context context)
    {
        // Inflated without a parent, so the root's layout parameters from the XML are not applied
        // here.
        return LayoutInflater.from(context).inflate(R.layout.view_gallery_item, null);
    }

    /*
     * Set the view with the correct formatting, state indicators and media display
     */
    public void displayMediaView(Context context, View view, boolean selected)
    {
        // Must run first; the state checks below use stateHandler and MAX_OBJ_SIZE.
        init(context);

        ImageView imgView = (ImageView) view.findViewById(R.id.imgView);
        ImageView imgIndicatorSelected = (ImageView) view.findViewById(R.id.imgIndicatorSelected);
        ImageView imgIndicatorBackedUp = (ImageView) view.findViewById(R.id.imgIndicatorBackedUp);
        View imgOverlayTooBig = view.findViewById(R.id.imgTooBigOverlay);

        view.setBackgroundResource(R.drawable.bg_media_border);
        imgIndicatorSelected.setImageResource(R.drawable.checkbox_normal);

        // Update the state/icons
        if (media.getSize() > MAX_OBJ_SIZE) // too big
        {
            imgIndicatorBackedUp.setVisibility(View.INVISIBLE);
            imgIndicatorSelected.setVisibility(View.INVISIBLE);
            imgOverlayTooBig.setVisibility(View.VISIBLE);
            // 80 of 255 dims the thumbnail; the selectable branch restores full opacity for
            // recycled views.
            imgView.setAlpha(80);
        }
        else if (stateHandler.isMediaSynced(media)) // already synced
        {
            imgIndicatorBackedUp.setVisibility(View.VISIBLE);
            imgIndicatorSelected.setVisibility(View.INVISIBLE);
            imgOverlayTooBig.setVisibility(View.INVISIBLE);
            imgView.setAlpha(80);
        }
        else // allow selecting
        {
            imgIndicatorBackedUp.setVisibility(View.INVISIBLE);
            imgIndicatorSelected.setVisibility(View.VISIBLE);
            imgOverlayTooBig.setVisibility(View.INVISIBLE);
            imgView.setAlpha(255);

            if (selected)
            {
                imgIndicatorSelected.setImageResource(R.drawable.checkbox_tick);
                view.setBackgroundResource(R.drawable.bg_media_border_selected);
            }
        }

        // No tag implies no thumbnail has been loaded into the ImageView yet, so set a default icon
        if (imgView.getTag() == null)
        {
            imgView.setImageResource(R.drawable.icon);
        }
        // Runs for every state, including oversized items, so each cell still gets its thumbnail.
        fetchToView(media.getId(), context, imgView);
    }

    // Initialise objects
    protected abstract void init(Context context);

    // Fetch a thumbnail of the media and display it in the {@link ImageView}
    protected abstract void fetchToView(String id, Context context, ImageView imageView);
}
