/*
 * Reuses all of the gallery's selection logic but hands it the restore state handler, so marks,
 * saves and reverts act on the restore state.
 */
package com.welrotec.pcb.democenter.adapters;

import android.content.Context;
import android.view.View;

import com.welrotec.pcb.democenter.media.MediaRestoreStateHandler;

public class RestoreGalleryAdapter extends GalleryAdapter implements View.OnClickListener {

    public RestoreGalleryAdapter(Context context, int viewWidth) {
        super(context, viewWidth, MediaRestoreStateHandler.getInstance(context));
    }
}
