/*
 * Stand-in for the device browser's bookmarks provider (Browser.BOOKMARKS_URI, content://browser/bookmarks), which
 * Robolectric lacks. Bookmarks are kept as written; a new one is stamped with its creation time, as on a device.
 */
package stubdevice;

public class BookmarksProvider extends TableProvider {

    @Override
    protected void create() {
        sql("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
                + " bookmark INTEGER DEFAULT 0, visits INTEGER DEFAULT 0, date INTEGER,"
                + " created INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER) * 1000))");
        map("bookmarks", "bookmarks", null);
    }
}
