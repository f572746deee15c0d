/*
 * Backs a four-column media grid and keeps track of which items are marked for sync through a
 * MediaStateHandler. addImage preselects items the handler already marks. Taps, selectAll and
 * selectNone update the local selection vectors and the handler together, and they set the changed
 * flag. saveMediaStates and revertMediaStates pass on to the handler to keep or undo those marks.
 * Each item must be a MediaHolder, whose strategy builds and redraws its cell.
 */
package com.welrotec.pcb.democenter.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welrotec.pcb.democenter.R;
import com.welrotec.pcb.democenter.customization.RConf;
import com.welrotec.pcb.democenter.media.MediaBackupStateHandler;
import com.welrotec.pcb.democenter.media.MediaHolder;
import com.welrotec.pcb.democenter.media.strategies.MediaStrategy;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaStateHandler;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class GalleryAdapter extends BaseAdapter implements View.OnClickListener {

    public static final int SORT_DATE = 0;
    public static final int SORT_EVENT = 1;

    private static final int GRID_NUM_COLUMN = 4;

    /**
     * Positions in this list are the adapter positions and the view tags read in onClick.
     */
    private Vector<MediaItem> mediaList = new Vector<MediaItem>();
    /**
     * selectedMedia and selectedMediaPath are changed together at each add and remove; selectAll
     * checks the path vector to skip items that are already chosen.
     */
    private Vector<MediaItem> selectedMedia = new Vector<MediaItem>();
    private Vector<String> selectedMediaPath = new Vector<String>();

    private Context context;
    private int viewWidth;
    /**
     * Set to true by every selection action; in this code it is set back to false only by the
     * constructor.
     */
    private boolean changed;
    /**
     * Read once when the adapter is built; items larger than this are disabled and skipped by
     * selectAll.
     */
    private final int maxObjSize;
    private final MediaStateHandler handler;

    /**
     * Uses the backup state handler as the default MediaStateHandler.
     */
    public GalleryAdapter(Context context, int viewWidth) {
        this(context, viewWidth, MediaBackupStateHandler.getInstance(context));
    }

    public GalleryAdapter(Context context, int viewWidth, MediaStateHandler handler) {
        this.context = context;
        this.viewWidth = viewWidth;
        this.handler = handler;
        this.maxObjSize = RConf.getMaxObjSize(context);
        this.changed = false;
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaItem media = mediaList.get(position);
        // The cast requires every item added to be a MediaHolder, or it throws ClassCastException.
        MediaStrategy strategy = ((MediaHolder)media).getStrategy();

        if (convertView == null)
            convertView = strategy.createMediaView(context);

        // Square cell edge: for viewWidth 1080 this gives 1080 / 4 - 10 = 260 pixels, using
        // integer division.
        int size = (viewWidth / GRID_NUM_COLUMN) - 10;

        ImageView imgView = (ImageView)convertView.findViewById(R.id.imgView);
        imgView.getLayoutParams().width = size;
        imgView.getLayoutParams().height = size;

        strategy.displayMediaView(context, convertView, selectedMedia.contains(media));

        convertView.setOnClickListener(this);
        // The tag lets onClick map the tapped view back to its list position.
        convertView.setTag(Integer.valueOf(position));

        return convertView;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    /**
     * Does not call notifyDataSetChanged; callers refresh the grid after adding.
     */
    public void addImage(MediaItem media) {
        mediaList.add(media);
        if (handler.isMediaMarkedForSync(media)) {
            selectedMedia.add(media);
            selectedMediaPath.add(media.getPath());
        }
    }

    /**
     * Clears mediaList together with selectedMedia and selectedMediaPath.
     */
    public void removeAllItem() {
        mediaList.clear();
        selectedMedia.clear();
        selectedMediaPath.clear();
    }

    public void sortItem(int sortBy) {
        Collections.sort(mediaList, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem lhs, MediaItem rhs) {
                return 0;
            }
        });
    }

    /**
     * Positions that isEnabled rejects are ignored and leave changed untouched; otherwise the item
     * flips between selected and unselected in both vectors and in the handler.
     */
    public void toggleSelection(int position) {
        MediaItem media = mediaList.get(position);
        if (isEnabled(position)) {
            changed = true;
            if (selectedMedia.contains(media)) {
                selectedMedia.remove(media);
                selectedMediaPath.remove(media.getPath());
                handler.unmarkMediaForSync(media, false);
            } else {
                selectedMedia.add(media);
                selectedMediaPath.add(media.getPath());
                handler.markMediaForSync(media, false);
            }
        }
    }

    /**
     * The progress dialog is shown as soon as the task is built, on the thread that builds it.
     * onPreExecute makes it non-cancellable, and onPostExecute refreshes the grid and then
     * dismisses it.
     */
    private class SelectAllTask extends AsyncTask<Void, Void, Void> {
        final ProgressDialog dialog = ProgressDialog.show(context, "", "");

        @Override
        protected void onPreExecute() {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (MediaItem media : mediaList) {
                // Skips items already selected by path, items already synced, and items whose size
                // is above maxObjSize.
                if (!selectedMediaPath.contains(media.getPath())
                        && !handler.isMediaSynced(media)
                        && (media.getSize() <= maxObjSize)) {
                    selectedMedia.add(media);
                    selectedMediaPath.add(media.getPath());
                    handler.markMediaForSync(media, false);
                }
            }

	    return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            notifyDataSetChanged();

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    public void selectAll() {
        // Set before the task runs, so changed becomes true even when no item qualifies.
        changed = true;
        new SelectAllTask().execute();
    }

    /**
     * Unmarks every selected item in the handler, then empties both vectors and refreshes the
     * grid.
     */
    public void selectNone() {
        changed = true;
        for (MediaItem media : selectedMedia) {
            handler.unmarkMediaForSync(media, false);
        }

        selectedMedia.removeAll(selectedMedia);
        selectedMediaPath.removeAllElements();
        notifyDataSetChanged();
    }

    public void saveMediaStates() {
        handler.saveMediaStates();
    }

    public void revertMediaStates() {
        handler.revertMediaStates();
    }

    public boolean hasChanges() {
        return changed;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because isEnabled differs from item to item.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        MediaItem media = mediaList.get(position);
        // Example: with maxObjSize 10,000,000 an item of 12,000,000 bytes is disabled, and so is
        // any item the handler reports as synced.
        return ((media.getSize() <= maxObjSize) && !handler.isMediaSynced(media));
    }

    @Override
    public void onClick(View v) {
        int position = ((Integer)v.getTag()).intValue();
        MediaItem media = mediaList.get(position);
        MediaStrategy strategy = ((MediaHolder)media).getStrategy();

        toggleSelection(position);
        // Redraws only the tapped view with its new state instead of refreshing the whole grid.
        strategy.displayMediaView(context, v, selectedMedia.contains(media));
    }
}
