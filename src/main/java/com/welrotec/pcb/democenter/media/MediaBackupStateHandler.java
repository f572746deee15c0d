/*
 * Tracks backup selection and sync state for local media by file path, as a process-wide singleton
 * that persists its state through PersistentMediaStateHandler. Two sets drive it: paths already
 * backed up, and paths the user excluded; any path not in the excluded set counts as marked. A
 * cached marked count moves with mark and unmark calls. When that count is zero,
 * getMarkedMediaCount rebuilds it from MediaStore image and video totals minus the excluded files
 * that still exist. Mark and unmark change memory only unless saveState is true, and
 * revertMediaStates reloads the last saved state.
 */
package com.welrotec.pcb.democenter.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrotec.pcb.democenter.util.Log;
import com.cylevan.core.media.MediaItem;
import com.cylevan.core.media.MediaStateHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class MediaBackupStateHandler extends PersistentMediaStateHandler implements MediaStateHandler {

    /**
     * These three keys live in the shared preference file named by MEDIA_STATE_STORAGE_NAME.
     */
    private static final String KEY_BACKED_UP_MEDIA = "mediaState.backedUp";
    private static final String KEY_UNMARKED_MEDIA = "mediaState.unmarked";
    private static final String KEY_MARKED_COUNT = "mediaState.markedCount";

    private Set<String> backedUpMedia;
    /**
     * Entries are excluded paths, not chosen ones, so a new file on the device counts as marked by
     * default.
     */
    private Set<String> unmarkedMedia;
    /**
     * Zero is read as "not known". getInstance then reloads the count, and getMarkedMediaCount
     * recomputes it.
     */
    private int markedMediaCount;

    private static MediaBackupStateHandler instance;

    /**
     * Builds the single instance on first use and keeps the context from that first call. Each
     * call refills any set that is still null. It also rereads the count whenever the count is 0,
     * so a stored count of zero costs a preference read on every call.
     */
    public static synchronized MediaStateHandler getInstance(final Context context) {

        if (instance == null) {
            instance = new MediaBackupStateHandler(context);
        }
        if (instance.backedUpMedia == null) {
            instance.backedUpMedia = instance.loadBackedUpMedia();
        }
        if (instance.unmarkedMedia == null) {
            instance.unmarkedMedia = instance.loadUnmarkedMedia();
        }
        if(instance.markedMediaCount ==0){
            instance.markedMediaCount = instance.loadMarkedMediaCount();
        }
        return instance;
    }

    private MediaBackupStateHandler(final Context context) {
        super(context);
    }

    private Set<String> loadBackedUpMedia() {
        return loadStoredMedia(KEY_BACKED_UP_MEDIA);
    }

    private Set<String> loadUnmarkedMedia() {
        return loadStoredMedia(KEY_UNMARKED_MEDIA);
    }

    private int loadMarkedMediaCount(){
        // Returns 0 when the count has never been saved.
        return context.getSharedPreferences(MEDIA_STATE_STORAGE_NAME, Context.MODE_PRIVATE).getInt(KEY_MARKED_COUNT, 0);
    }

    @Override
    public boolean isMediaSynced(final MediaItem media) {
        return backedUpMedia.contains(media.getPath());
    }

    @Override
    public boolean isMediaMarkedForSync(final MediaItem media) {
        return isMediaMarkedForSync(media.getPath());
    }

    @Override
    public boolean isMediaMarkedForSync(String mediaPath){
        // Media is marked if it is not present in the unmarked set
        return !unmarkedMedia.contains(mediaPath);
    }

    @Override
    public void markMediaForSync(final String path, final boolean saveState) {
        // The count goes up only when the path was unmarked before, so marking the same path twice
        // counts it once.
        if (unmarkedMedia.remove(path)) {
            markedMediaCount++;
        }
        if (saveState) {
            saveMediaStates();
        }
    }

    @Override
    public void markMediaForSync(final MediaItem media, final boolean saveState) {
        markMediaForSync(media.getPath(), saveState);
    }

    @Override
    public void unmarkMediaForSync(final String path, final boolean saveState) {
        // A null path changes nothing but still saves when saveState is set. The count goes down
        // only when the path was marked before, and never below zero.
        if(path != null) {
            if (unmarkedMedia.add(path) && markedMediaCount > 0) {
                markedMediaCount--;
            }
        }
        if (saveState) {
            saveMediaStates();
        }
    }

    @Override
    public void unmarkMediaForSync(final MediaItem media, final boolean saveState) {
        unmarkMediaForSync((media == null) ? null : media.getPath(), saveState);
    }

    @Override
    public void setMediaSynced(final String mediaPath) {
        // Unlike mark and unmark, this writes the whole state to storage at once.
        backedUpMedia.add(mediaPath);
        saveMediaStates();
    }

    @Override
    public void setMediaSynced(final MediaItem item) {
        setMediaSynced(item.getPath());
    }

    @Override
    public void saveMediaStates() {

        // The null checks allow a save before the sets are loaded. The count is written in every
        // case.
        if (backedUpMedia != null) {
            final String backedUpMediaStr = serialize(backedUpMedia);
            saveToStorage(KEY_BACKED_UP_MEDIA, backedUpMediaStr);
        }
        if (unmarkedMedia != null) {
            final String unmarkedMediaStr = serialize(unmarkedMedia);
            saveToStorage(KEY_UNMARKED_MEDIA, unmarkedMediaStr);
        }

        saveToStorage(KEY_MARKED_COUNT, markedMediaCount);

    }

    @Override
    public void revertMediaStates(){

        // Unsaved changes made with saveState false are lost here.
        backedUpMedia = loadBackedUpMedia();
        unmarkedMedia = loadUnmarkedMedia();
        markedMediaCount = loadMarkedMediaCount();

    }

    /**
     * A positive cached count is returned as is. Otherwise the count is computed from MediaStore
     * and not stored back. For example, 120 images plus 30 videos, with 10 excluded paths of which
     * 8 still exist on disk, gives 150 - 8 = 142.
     */
    @Override
    public int getMarkedMediaCount() {

        int markedMediaCount = 0;

        if(this.markedMediaCount>0){
            markedMediaCount = this.markedMediaCount;
        }else{
            int totalMediaCount = getTotalMediaCount();
            int unmarkedMediaCount = getUnmarkedMediaCount();
            markedMediaCount = totalMediaCount - unmarkedMediaCount;
            Log.debug("Total Media Count: "+totalMediaCount);
            Log.debug("Unmarked Media Count: "+unmarkedMediaCount);
            Log.debug("Marked Media Count: "+markedMediaCount);
        }

        return markedMediaCount;
    }

    private int getTotalImagesCount() {

        int imagesCount = 0;

        // The projection asks the provider for a single aggregate column, so the first row's
        // column 0 holds the total.
        String colName = "count(*) AS count";
        String[] colNameList = {colName};
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentResolver cr = context.getContentResolver();
        Cursor cc = cr.query(uri, colNameList, null, null, null);

        // A null cursor leaves the total at 0.
        if (cc != null) {
            cc.moveToFirst();
            imagesCount = cc.getInt(0);
            cc.close();
        }

        return imagesCount;
    }

    private int getTotalVideosCount() {

        int videoCount = 0;

        String colName = "count(*) AS count";
        String[] colNameList = {colName};
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        ContentResolver cr = context.getContentResolver();
        Cursor cc = cr.query(uri, colNameList, null, null, null);

        if (cc != null) {
            cc.moveToFirst();
            videoCount = cc.getInt(0);
            cc.close();
        }

        return videoCount;
    }

    private int getTotalMediaCount() {

        return getTotalImagesCount() + getTotalVideosCount();
    }

    /**
     * Counts only excluded paths whose files still exist. Paths of deleted files are dropped from
     * the set, and that change is saved, so the call has a lasting side effect.
     */
    private int getUnmarkedMediaCount(){
        int unmarkedMediaCount =  0;

        ArrayList<String> arrayList = new ArrayList<>();

        if(unmarkedMedia!=null){
            for(String path: unmarkedMedia){
                File file = new File(path);
                if(file.exists()){
                    unmarkedMediaCount++;
                }else{
                    arrayList.add(path);
                }
            }
        }

        // Paths are removed only after the loop ends, because removing from the set while
        // iterating over it would throw ConcurrentModificationException.
        if(arrayList.size()>0){

            for(int i=0;i<arrayList.size();i++){
                unmarkedMedia.remove(arrayList.get(i));
            }

            saveMediaStates();
        }

        return unmarkedMediaCount;
    }

}
