/*
 * Stand-in for the device's media store (MediaStore, authority media: images, video and audio on external storage),
 * which Robolectric lacks. Rows are kept as written; as on a device, a row inserted for a file (_data) gets the
 * file's name, size and times, and opening a row's URI opens its file.
 */
package stubdevice;

import android.content.ContentValues;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends TableProvider {

    @Override
    protected void create() {
        for (String table : new String[] {"images", "video", "audio"}) {
            sql("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER,"
                    + " datetaken INTEGER)");
            map("external/" + table + "/media", table, null);
        }
    }

    @Override
    protected void fill(ContentValues v) {
        String path = v.getAsString("_data");
        if (path == null) {
            return;
        }
        File f = new File(path);
        put(v, "_display_name", f.getName());
        put(v, "_size", f.length());
        put(v, "date_added", System.currentTimeMillis() / 1000);
        put(v, "date_modified", f.lastModified() / 1000);
        put(v, "datetaken", f.lastModified());
    }

    private static void put(ContentValues v, String key, Object value) {
        if (!v.containsKey(key)) {
            v.put(key, value.toString());
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }
}
