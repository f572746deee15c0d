/*
 * Shows image or video thumbnails in ImageViews, decoding off the main thread and caching results
 * in the shared BitmapLruCache. fetch builds a key such as "Image/42" or "Video/42". On a cache
 * hit it sets the bitmap at once. Otherwise it cancels any different fetch still tied to the view
 * and starts a new task. That task is recorded in a placeholder FetchedDrawable set on the view,
 * so that on completion it can check it is still the view's current task. Only then does it cache
 * the bitmap, display it and tag the view with the key.
 */
package com.welrotec.pcb.democenter.media.loaders;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.welrotec.pcb.democenter.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class MediaFetcher {

    /**
     * Static field reassigned by every constructor; it always ends up pointing at the single
     * BitmapLruCache instance.
     */
    private static BitmapLruCache thumbsCache;
    private final Context context;
    /**
     * Used as BitmapFactory inSampleSize, so 4 decodes at a quarter of each dimension. Extra-large
     * screens use 2, which gives half.
     */
    private int sampleSize = 4;

    public MediaFetcher(Context context) {
        this.context = context;
        thumbsCache = BitmapLruCache.getInstance(context);

        int layout = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        if (layout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            sampleSize = 2;
        }
    }

    public synchronized void fetch(String mediaId, ImageView imageView, int reqWidth, int reqHeight) {
        fetch(mediaId, imageView, reqWidth, reqHeight, false);
    }

    public synchronized void fetch(String mediaId, ImageView imageView) {
        fetch(mediaId, imageView, 0, 0, false);
    }

    public synchronized void fetch(String mediaId, ImageView imageView, boolean isVideo) {
        fetch(mediaId, imageView, 0, 0, isVideo);
    }

    public synchronized void fetch(String mediaId, ImageView imageView, int reqWidth, int reqHeight, boolean isVideo) {
        // Prefixing the type keeps image 42 and video 42 under separate cache keys, "Image/42" and
        // "Video/42".
        String localId = (isVideo ? "Video" : "Image") + "/" + mediaId;
        Bitmap bitmap = thumbsCache.get(localId);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setTag(localId);
        } else if (imageView.getTag() == null || !imageView.getTag().equals(localId)) {
            // Returns false when the view's current task already has this same id, so a duplicate
            // request for a key is not started twice.
            if (cancelPotentialFetch(localId, imageView)) {
                BitmapFetcherTask task;
                if (isVideo) {
                    task = new VideoThumbnailFetcherTask(imageView, reqWidth, reqHeight);
                } else {
                    task = new BitmapFetcherTask(imageView, reqWidth, reqHeight);
                }
                // The placeholder drawable is how a later fetch or the task itself finds which
                // task currently owns this view.
                FetchedDrawable downloadedDrawable = new FetchedDrawable(task);
                imageView.setImageDrawable(downloadedDrawable);
                task.execute(mediaId);
            }
        }
    }

    protected synchronized void addCacheEntry(String id, Bitmap bitmap) {
        thumbsCache.addNewEntry(id, bitmap);
    }

    private static boolean cancelPotentialFetch(String url, ImageView imageView) {
        BitmapFetcherTask bitmapDownloaderTask = getBitmapFetcherTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapId = bitmapDownloaderTask.id;
            // The task's id is set only inside doInBackground, so a task that has not started yet
            // has a null id and is cancelled as well.
            if ((bitmapId == null) || (!bitmapId.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active download task (if any) associated with this imageView.
     * null if there is no such task.
     */
    private static BitmapFetcherTask getBitmapFetcherTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof FetchedDrawable) {
                FetchedDrawable downloadedDrawable = (FetchedDrawable)drawable;
                return downloadedDrawable.getBitmapFetcherTask();
            }
        }
        return null;
    }

    private static class FetchedDrawable extends ColorDrawable {
        /**
         * A weak reference lets the view's drawable point back at its task without keeping a
         * finished or abandoned task alive.
         */
        private final WeakReference<BitmapFetcherTask> bitmapDownloaderTaskReference;

        public FetchedDrawable(BitmapFetcherTask bitmapDownloaderTask) {
            bitmapDownloaderTaskReference =
                    new WeakReference<BitmapFetcherTask>(bitmapDownloaderTask);
        }

        public BitmapFetcherTask getBitmapFetcherTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }


    private class BitmapFetcherTask extends AsyncTaskEx<String, Void, Bitmap> {

        protected String id;
        /**
         * Weak so that a recycled or destroyed view can be collected while decoding is still
         * running.
         */
        private final WeakReference<ImageView> imageViewReference;
        int reqImageHeight;
        int reqImageWidth;

        public BitmapFetcherTask(ImageView imageView, int reqWidth, int reqHeight) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            reqImageWidth = reqWidth;
            reqImageHeight = reqHeight;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;

            // The media id must be a numeric string; Long.parseLong throws on anything else.
            long mediaId = Long.parseLong(params[0]);
            id = "Image/" + mediaId;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;;
                // Tries the MediaStore mini thumbnail first. When that returns null, it decodes
                // the full image stream at full size, without the sample size. When any exception
                // occurs, it uses the app icon instead.
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MINI_KIND, options);
                if (bitmap == null) {
                    Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + mediaId);
                    InputStream in = context.getContentResolver().openInputStream(uri);
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Fall back to the default picture
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            }

            // Scaling happens only when both requested sizes are non-zero, which is why the
            // two-argument fetch overloads pass 0, 0. If scaling fails, the unscaled bitmap is
            // kept.
            if (reqImageHeight != 0 && reqImageWidth != 0) {
                try {
                    bitmap = Bitmap.createScaledBitmap(bitmap, reqImageWidth, reqImageHeight, true);
                } catch (Exception e) {
                    // Keep the unscaled bitmap
                }
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                // A cancelled task keeps a reference to the view but does not write to it, since
                // it is no longer the view's current task after cancelPotentialFetch.
                if (isCancelled()) {
                    result = null;
                }
                if (imageViewReference != null) {
                    ImageView imageView = imageViewReference.get();
                    BitmapFetcherTask bitmapDownloaderTask = getBitmapFetcherTask(imageView);
                    // Only the task still recorded in the view's placeholder may publish. A
                    // cleared weak reference yields a null view, and getBitmapFetcherTask then
                    // returns null, so stale or orphaned results are dropped.
                    if (this == bitmapDownloaderTask) {
                        addCacheEntry("" + id, result);
                        imageView.setImageBitmap(result);
                        imageView.setTag(id);
                    }
                }
            }
        }
    }

    private class VideoThumbnailFetcherTask extends BitmapFetcherTask {

        public VideoThumbnailFetcherTask(ImageView imageView, int reqWidth, int reqHeight) {
            super(imageView, reqWidth, reqHeight);
        }

        /**
         * Video thumbnails come only from MediaStore, with no stream or icon fallback. A null
         * thumbnail makes scaling fail, the null result is kept, and onPostExecute then ignores
         * it.
         */
        protected Bitmap doInBackground(String... params) {
            long mediaId = Long.parseLong(params[0]);
            id = "Video/" + mediaId;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;

            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Video.Thumbnails.MINI_KIND, options);

            if (reqImageHeight != 0 && reqImageWidth != 0) {
                try {
                    bitmap = Bitmap.createScaledBitmap(bitmap, reqImageWidth, reqImageHeight, true);
                } catch (Exception e) {
                    // Keep the unscaled bitmap
                }
            }

            return bitmap;
        }
    }
}
