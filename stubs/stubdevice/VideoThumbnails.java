/*
 * Stand-in for the media store's video thumbnails (MediaStore.Video.Thumbnails), which under Robolectric can't be
 * decoded from a provider on this SDK: a video that the media store holds gives a still, a plain dark frame; one
 * it doesn't hold gives none. robolectric.properties registers it for the start and the tests.
 */
package stubdevice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaStore.Video.Thumbnails.class)
public class VideoThumbnails {

    @Implementation
    protected static Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options) {
        try (Cursor c = cr.query(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, origId), null, null, null, null)) {
            if (c == null || c.getCount() == 0) {
                return null;
            }
        }
        Bitmap still = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        still.eraseColor(Color.DKGRAY);
        return still;
    }
}
