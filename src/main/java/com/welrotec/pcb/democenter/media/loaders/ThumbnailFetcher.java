package com.welrotec.pcb.democenter.media.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.welrotec.cnslibrary.MediaSyncListener;
import com.welrotec.cnslibrary.util.Log;
import com.welrotec.cnslibrary.util.Utility;
import com.welrotec.pcb.democenter.customization.RConf;
import com.cylevan.core.syncml.MediaSyncEngine;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Fetches media from URLs to an ImageView
 */
public class ThumbnailFetcher implements MediaSyncListener {
    private final Context context;
    /**
     * Size code chosen by the last two-argument fetch on this instance; the boolean overload
     * reuses it.
     */
    private String thumbnailSize;


    /**
     * Instantiate a new ThumbnailFetcher
     *
     * @param context Context of the application
     */
    public ThumbnailFetcher(Context context) {
        this.context = context;
    }

    /**
     * Fetch the thumbnail of the supplied id and display it in the specified
     * ImageView. This call is asynchronous, it will return immediately and
     * download the bitmap in the background. If the file is found in the cache,
     * it will be retrieved from the cache instead.
     *
     * @param id              Id of the item on the server
     * @param imageView       Target ImageView to download the image to
     * @param thumbnailSize   Size of the thumbnail, one of ThumbnailsConstants#SMALL, #MEDIUM or #LARGE
     */

    public synchronized void fetch(String id, ImageView imageView, String thumbnailSize) {
        fetch(id, imageView, thumbnailSize, false);
    }

    /**
     * Picks the size code from the view's layout width in pixels: 400 gives "l", 200 gives "m",
     * 100 gives "s". MATCH_PARENT and WRAP_CONTENT are negative, so they also give "s".
     */
    public synchronized void fetch(String id, ImageView imageView) {

        thumbnailSize = "m";

        LayoutParams params = imageView.getLayoutParams();
        int layoutWidth = params.width;
        if (layoutWidth >= ThumbnailsConstants.LARGE_IMAGE_SIZE) {
            thumbnailSize = "l";
        } else {
            if (layoutWidth < ThumbnailsConstants.LARGE_IMAGE_SIZE && layoutWidth >= ThumbnailsConstants.MEDIUM_IMAGE_SIZE) {
                thumbnailSize = "m";

            } else {
                if (layoutWidth < ThumbnailsConstants.MEDIUM_IMAGE_SIZE)
                    thumbnailSize = "s";
            }
        }

        fetch(id, imageView, thumbnailSize, false);
    }


    /**
     * Fetch the thumbnail of the supplied id and display it in the specified
     * ImageView. This call is asynchronous, it will return immediately and
     * download the bitmap in the background. If the file is found in the cache,
     * it will be retrieved from the cache instead.
     *
     * @param imageView   Target ImageView to download the image to
     * @param bPlayVideo  whether the item is a video
     */

    public synchronized void fetch(String id, ImageView imageView, boolean bPlayVideo) {
        // Uses the size code last chosen by the two-argument fetch on this instance.
        fetch(id, imageView, thumbnailSize, bPlayVideo);
    }

    /**
     * Fetch the thumbnail of the supplied id and display it in the specified
     * ImageView. This call is asynchronous, it will return immediately and
     * download the bitmap in the background. If the file is found in the cache,
     * it will be retrieved from the cache instead.
     *
     * @param id              Id of the item on the server
     * @param imageView       Target ImageView to download the image to
     * @param thumbnailSize   Size of the thumbnail, one of ThumbnailsConstants#SMALL, #MEDIUM or #LARGE
     * @param bPlayVideo      whether the item is a video
     */
    public synchronized void fetch(String id, ImageView imageView, String thumbnailSize, boolean bPlayVideo) {
        // A cache hit replaces the placeholder drawable, which detaches any pending task, so that
        // task's result is dropped later.
        Bitmap bitmap = getThumbnailBitmapfromCache(id, thumbnailSize);
        if (bitmap != null) {

            imageView.setImageBitmap(bitmap);

        } else if (imageView.getTag() == null || (imageView.getTag() != null && !imageView.getTag().equals("Image/" + id))) {
            // Downloads only when the view's tag is not this id and no task for this id is already
            // bound. The tag is set after a finished download.
            if (cancelPotentialFetch(id, imageView)) {

                ThumbnailFetcherTask task = new ThumbnailFetcherTask(imageView, thumbnailSize);
                FetchedDrawable downloadedDrawable = new FetchedDrawable(task);
                // The placeholder holds the task before it starts, so the task can later check
                // that it is still the one bound to this view.
                imageView.setImageDrawable(downloadedDrawable);
                task.execute(id);
            }


        }
    }


    /**
     * Get the thumbnail with a valid file ID from cache if found.
     *
     * @param fileID file ID obtained from server
     * @return bitmap decoded from the cached file with the specified file ID or {@code null} if not
     * found in cache.
     */

    private Bitmap getThumbnailBitmapfromCache(String fileID, String reqSize) {
        Log.debug("Check for thumbnail in cache with file ID: " + fileID);

        // The cache path depends only on the ID, so every size code reads the same file and only
        // the decode scale differs.
        String thumbnailPath = Utility.getThumbnailCachePath(fileID);
        Bitmap thumbnailBitmap = null;

        File thumbFile = new File(thumbnailPath);

        if (thumbFile.exists()) {
            Log.debug("FetchThumbnail found in cache..." + fileID);

            if (thumbnailPath != null) {

                BitmapFactory.Options op = new BitmapFactory.Options();
                //This decodes the image but not to memory (no OOM)
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(thumbnailPath, op);

                op.inSampleSize = calculateInSampleSize(op, reqSize);
                //Decode to memory
                op.inJustDecodeBounds = false;
                thumbnailBitmap = BitmapFactory.decodeFile(thumbnailPath, op);

            }
        }
        return thumbnailBitmap;
    }

    /**
     * Returns the decode scale for a size code; an unknown code falls back to the small size.
     * Example: a 640x480 file at "m" (160) gives a height ratio of 3 and a width ratio of 4, so 3
     * is used. A file no larger than the target in both dimensions gives 1. The decoder may round
     * the value down to a power of two.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, String reqSize) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int reqWidth = ThumbnailsConstants.SMALL_IMAGE_SIZE;
        int reqHeight = ThumbnailsConstants.SMALL_IMAGE_SIZE;
        int inSampleSize = 1;

        if ("s".equalsIgnoreCase(reqSize)) {
            reqWidth = ThumbnailsConstants.SMALL_IMAGE_SIZE;
            reqHeight = ThumbnailsConstants.SMALL_IMAGE_SIZE;
        } else if ("m".equalsIgnoreCase(reqSize)) {
            reqWidth = ThumbnailsConstants.MEDIUM_IMAGE_SIZE;
            reqHeight = ThumbnailsConstants.MEDIUM_IMAGE_SIZE;
        } else if ("l".equalsIgnoreCase(reqSize)) {
            reqWidth = ThumbnailsConstants.LARGE_IMAGE_SIZE;
            reqHeight = ThumbnailsConstants.LARGE_IMAGE_SIZE;
        }

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math
                    .round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * The media being loaded can be interrupted by recycling views. This method returns
     * the task that is currently downloading the media specified in the
     * imageView if any.
     *
     * @param imageView The ImageView whose picture is currently being downloaded
     * @return the task that is in progress, or null if none
     */
    private static ThumbnailFetcherTask getThumbnailFetcherTask(ImageView imageView) {
        // A null view yields null, so callers need not check it first.
        if (imageView != null) {

            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof FetchedDrawable) {
                FetchedDrawable fetchedeDrawable = (FetchedDrawable) drawable;
                // May be null once the weakly held task has been collected.
                return fetchedeDrawable.getThumbnailFetcherTask();
            }
        }
        return null;
    }

    /**
     * Checks if a {@link ThumbnailFetcher} is still required, this method should be
     * called before an image download is to be attempted.
     *
     * @param url       The Url of the image that will potentially be downloaded
     * @param imageView The ImageView to bind the download to
     * @return false if the download is not necessary
     */
    private static boolean cancelPotentialFetch(String url, ImageView imageView) {
        // A bound task for another id is cancelled and the caller proceeds. So is a task whose id
        // is still null, since the id is only set when doInBackground starts. A bound task for the
        // same id makes the caller skip the download.
        ThumbnailFetcherTask thumbnailDownloaderTask = getThumbnailFetcherTask(imageView);
        if (thumbnailDownloaderTask != null) {
            String bitmapId = thumbnailDownloaderTask.id;
            if ((bitmapId == null) || (bitmapId != null && !bitmapId.equals("Image/" + url))) {
                thumbnailDownloaderTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Task that fetches a thumbnail bitmap in the background
     */
    private class ThumbnailFetcherTask extends AsyncTaskEx<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        String reqSize;
        protected String id;

        public ThumbnailFetcherTask(ImageView imageView, String reqSize) {
            // Weak, so the task does not keep a recycled or destroyed view alive.
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.reqSize = reqSize;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Set on the background thread; until then the field is null.
            id = params[0];
            id = "Image/" + id;

            String imgPath;
            Bitmap bitmap = null;
            String mediaURL = RConf.getMediaLibValue("MediaSyncURL", null);
            imgPath = MediaSyncEngine.getInstance(context)
                    .fetchThumbnail(mediaURL, ThumbnailFetcher.this, params[0], reqSize);
            // A null path leaves the result null, so nothing is bound.
            if (imgPath != null) {
                BitmapFactory.Options op = new BitmapFactory.Options();
                //This decodes the image but not to memory (no OOM)
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgPath, op);
                op.inSampleSize = calculateInSampleSize(op, reqSize);
                //Decode to memory
                op.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(imgPath, op);

            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Only a non-null result from a task that was not cancelled and is still bound to the
            // view is shown.
            if (result != null) {
                if (isCancelled()) {
                    result = null;
                }

                if (imageViewReference != null) {
                    ImageView imageView = imageViewReference.get();
                    // If the view was collected this lookup returns null and the identity check
                    // fails, so no null view is touched.
                    ThumbnailFetcherTask thumbnailDownloaderTask = getThumbnailFetcherTask(imageView);
                    if (this == thumbnailDownloaderTask) {

                        if (result != null) {
                            imageView.setImageBitmap(result);
                            imageView.setTag(id);//if same file ID dont call bitmap fetch again.
                        }


                    }
                }
            }
        }

    }

    /**
     * A fake Drawable that will be attached to the imageView while the download is in progress.
     * <p>
     * <p>Contains a reference to the actual download task, so that a download task can be stopped
     * if a new binding is required, and makes sure that only the last started download process can
     * bind its result, independently of the download finish order.</p>
     */
    private static class FetchedDrawable extends ColorDrawable {
        /**
         * Held weakly, so a lookup may find no task after it has been collected.
         */
        private final WeakReference<ThumbnailFetcherTask> thumbnailDownloaderTaskReference;

        public FetchedDrawable(ThumbnailFetcherTask bitmapDownloaderTask) {
            thumbnailDownloaderTaskReference =
                    new WeakReference<ThumbnailFetcherTask>(bitmapDownloaderTask);
        }

        public ThumbnailFetcherTask getThumbnailFetcherTask() {
            return thumbnailDownloaderTaskReference.get();
        }
    }

    /**
     * Transfer progress reported by the sync engine is ignored.
     */
    @Override
    public void dataExchanged(long bytesTransferred, boolean up) {
    }

}
